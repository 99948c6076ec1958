package ad.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import app.support.InstallChecker;

/**
 * What a tap on an ad does: a download ad opens its app when installed; any other ad opens its
 * url.
 */
public class AdActionHandler {

    /**
     * viewClick: the tap was on the ad's view (its view interaction applies), not on its button.
     */
    public static void handleAction(Activity activity, boolean viewClick, AdInfo adInfo) {
        InteractionInfo interaction = viewClick ? adInfo.viewInteractionInfo : adInfo.btnInteractionInfo;
        if (interaction == null) {
            return;
        }
        if (interaction.interactionType == 1 && adInfo.appInfo != null) {
            if (InstallChecker.isAppInstalled(activity, adInfo.appInfo.packageName)) {
                InstallChecker.launchApp(activity, adInfo.appInfo.packageName);
                return;
            }
        }
        openUrl(activity, interaction.url);
    }

    public static void openUrl(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            TapADLogger.e("open url failed: " + url + " " + e);
        }
    }
}
