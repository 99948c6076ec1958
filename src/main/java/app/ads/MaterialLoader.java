package app.ads;

import com.tapsdk.tapad.ApiClientProvider;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import app.functions.Function;
import app.http.ApiResponse;
import app.reactive.Observable;
import app.typetoken.ResponseTypeToken;

/**
 * Loads material for a content id through the client registered as "AdMaterial".
 */
public class MaterialLoader {

    public Observable loadMaterial(String contentId) {
        return ApiClientProvider.getInstance()
            .getClient("AdMaterial")
            .request(new ResponseTypeToken() {}, contentId)
            .map(new Function() {
                // Runs once for each response from the material request.
                @Override
                public Object apply(Object obj) {
                    android.support.v4.app.h_2.a(obj);
                    return parse(null);
                }

                public ApkInfoDetails parse(ApiResponse jsonObject) {
                    throw null;
                }
            });
    }
}
