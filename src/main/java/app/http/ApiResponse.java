/*
 * ResponseParser produces it from a raw reply, and dataObject then unwraps success or throws
 * ApiException.
 */
package app.http;

import org.json.JSONObject;

import app.errors.ApiException;

/**
 * A JSON reply of the ad server: {"code": .., "msg": .., "data": ..}.
 */
public class ApiResponse {
    public final int code;
    public final String msg;
    /** A JSONObject, a JSONArray, a plain value or null. */
    public final Object data;

    public ApiResponse(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * The data object of a successful reply; any other reply becomes ApiException with its code
     * and message.
     */
    public JSONObject dataObject() {
        // Code 0 with array or null data also fails: {"code":0,"data":[]} throws ApiException with
        // code 0 and an empty body.
        if (code != 0 || !(data instanceof JSONObject)) {
            throw new ApiException(code, msg, "");
        }
        return (JSONObject) data;
    }
}
