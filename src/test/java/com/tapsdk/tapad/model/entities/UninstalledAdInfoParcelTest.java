package com.tapsdk.tapad.model.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UninstalledAdInfoParcelTest {

    @Test
    public void parcelRoundTripKeepsTheAdAndItsDownloadDetails() {
        BidAd bidAd = BidAd.newBuilder()
                .setTrackId("t1")
                .setMediaId(100)
                .setApp(BidAd.App.newBuilder().setPackageName("com.example.game").setApkMd5("abc").setApkSize(2048)
                        .setApkVerifyType(1)
                        .addApkUrls(BidAd.ApkUrl.newBuilder().setUrl("https://ads.example/a.apk")))
                .setMaterial(BidAd.Material.newBuilder().setMaterialType(2)
                        .addVideos(BidAd.Video.newBuilder().setUrl("https://ads.example/v.mp4").setDuration(30)))
                .setRenderStyles(BidAd.RenderStyles.newBuilder().setInstallReminderStyle(3))
                .setClickMonitor(BidAd.Monitor.newBuilder().addUrls("https://ads.example/click")
                        .addHeaders(BidAd.Header.newBuilder().setKey("X-Ad").setValue("1")))
                .putMediaExtra("k", "v")
                .build();
        AdInfo adInfo = new AdInfo(bidAd, new TrackBackData("r1", "b1", 7));
        adInfo.appInfo.apkMd5 = "def";
        adInfo.cachedVideoUri = "/cache/v.mp4";

        Parcel parcel = Parcel.obtain();
        new UninstalledAdInfo(adInfo, "/cache/a.apk").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UninstalledAdInfo copy = UninstalledAdInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        AdInfo ad = copy.adInfo;
        assertEquals("/cache/a.apk", copy.apkFilePath);
        assertEquals("t1", ad.trackId);
        assertEquals(100, ad.mediaId);
        assertEquals(7, ad.spaceId);
        assertEquals("r1", ad.trackBackData.requestId);
        assertEquals("def", ad.appInfo.apkMd5);
        assertEquals(AdAppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY, ad.appInfo.apkVerifyType);
        assertEquals(ApkDownloadType.ApkDownloadType_default, ad.appInfo.apkUrls.get(0).apkDownloadType);
        assertEquals(30, ad.materialInfo.videoInfoList.get(0).duration);
        assertEquals(3, ad.renderStyles.installReminderStyle);
        assertEquals("1", ad.getClickMonitorHeaderListWrapper().headers.get("X-Ad"));
        assertEquals("https://ads.example/click", ad.clickMonitorUrls.get(0));
        assertEquals("v", ad.mediaExtraInfoMap.get("k"));
        assertEquals("/cache/v.mp4", ad.cachedVideoUri);
        assertNull(ad.logoInfo);
        assertNull(ad.btnInteractionInfo);
    }
}
