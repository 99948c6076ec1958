/*
 * Static and stateless. Any reply that is a JSON object yields an ApiResponse, and its dataObject
 * decides success.
 */
package app.parse;

import org.json.JSONObject;

import app.errors.ApiException;
import app.http.ApiResponse;

/**
 * Reads a JSON reply into an ApiResponse. A reply that is not a JSON object becomes ApiException
 * 9999 carrying the reply text.
 */
public class ResponseParser {

    public static Object parse(String json, ParseType type) {
        try {
            JSONObject object = new JSONObject(json);
            Object data = object.isNull("data") ? null : object.get("data");
            // A missing code reads as 0 and a missing msg as "", so a bare {} parses as code 0
            // with null data.
            return new ApiResponse(object.optInt("code"), object.optString("msg"), data);
        } catch (Exception e) {
            throw new ApiException(9999, e.getMessage(), json);
        }
    }
}
