/*
 * Sets up the ad SDK with a fixed media identity and a custom controller that answers the SDK's
 * questions about which device data it may read. Permissions are requested first, then the SDK is
 * built and initialised on the given activity. The controller's answers come from four private
 * static flags read at query time. Only app-list access is enabled; phone state, Android ID and
 * location are refused. IMEI, Wi-Fi state and external-storage writing fall back to the base
 * controller's defaults.
 */
package com.cocos.game.ad;

import android.app.Activity;

import com.tapsdk.tapad.CustomUser;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdSdk;

public class AdInit {

    /**
     * Nothing in this class assigns these flags after they are declared, so the controller's
     * answers stay fixed for the life of the process.
     */
    private static boolean enableGetAppList = true;
    private static boolean enableGetAndroidId = false;
    private static boolean enableGetLocation = false;
    private static boolean enableGetIMEI = false;
    public static void initTapAd(Activity activity) {

        // Permission request comes before init, so any access it grants exists by the time the SDK
        // starts.
        TapAdManager.get().requestPermissionIfNecessary(activity);
        // Debug logging is off and shake interaction is on.
        TapAdSdk.init(activity,new TapAdConfig.Builder()
                .withMediaId(1008635L)
                .withMediaName("拯救哭哭兔")
                .withMediaKey("stand-in-media-key-for-local-run0123456789abcdef")
                .withMediaVersion("1")
                .withTapClientId("YOUR_TAP_CLIENT_ID")
                .enableDebug(false)
                .withGameChannel("taptap2")
                .shakeEnabled(true)
                .withCustomController(new TapAdCustomController() {
                    @Override
                    public CustomUser provideCustomUser() {
                        // Every player gets the same fixed profile values; nothing here reads real
                        // user data.
                        return new CustomUser.Builder()
                                .withRealAge(1)
                                .withRealSex(1)
                                .withAvatarSex(1)
                                .withAvatarLevel(-1)
                                .withNewUserStatus(1)
                                .withPayedUserStatus(1)
                                .withBeginMissionFinished(1)
                                .withAvatarPayedToolCnt(1)
                                .build();
                    }
                    @Override
                    public boolean alist() {
                        return enableGetAppList;
                    }
                    @Override
                    public boolean isCanUsePhoneState() {
                        // The phone-state answer reuses the IMEI flag, so both are refused
                        // together.
                        return enableGetIMEI;
                    }
                    @Override
                    public String getDevImei() {
                        return super.getDevImei();
                    }
                    @Override
                    public String getDevOaid() {
                        return "";//获取oaid
                    }
                    @Override
                    public boolean isCanUseWifiState() {
                        return super.isCanUseWifiState();
                    }
                    @Override
                    public boolean isCanUseWriteExternal() {
                        return super.isCanUseWriteExternal();
                    }
                    // Refused because enableGetAndroidId is false.
                    @Override
                    public boolean isCanUseAndroidId() {
                        return enableGetAndroidId;
                    }
                    @Override
                    public boolean isCanUseLocation() {
                        return enableGetLocation;
                    }
                    @Override
                    public TapAdLocation getTapAdLocation() {
                        return new TapAdLocation(0, 0, 0);
                    }
                })
                .build());
    }

}
