/*
 * Fetches material details for a content id through the client registered as "AdMaterial" and maps
 * the response's data object into ApkInfoDetails. The request runs only when the returned
 * Observable is subscribed.
 */
package app.ads;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import app.http.ApiResponse;
import app.parse.ParseType;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class MaterialLoader {

    public Observable loadMaterial(String contentId) {
        return ApiClientRegistry.getInstance()
            .getClient("AdMaterial")
            .getAsync(new ParseType() {}, contentId)
            .map(new Function() {
                @Override
                public Object apply(Object obj) {
                    return parse((ApiResponse) obj);
                }

                public ApkInfoDetails parse(ApiResponse response) {
                    return new ApkInfoDetails(response.dataObject());
                }
            });
    }
}
