/*
 * Checks UninstalledAdInfoCache's save and load round trip. A saved UninstalledAdInfo comes back
 * with its ad fields and APK path while the ad's app is not installed. load returns null once the
 * package manager reports that package as installed. The APK is copied to the path ApkDownloader
 * gives for the ad, so a file exists where the saved record points.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import ad.reward.ApkDownloader;
import ad.reward.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class UninstalledAdInfoCacheTest {

    @Test
    public void savedInfoLoadsBackUntilItsAppIsInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.appContext = app;
        DownloadTestSupport.start();
        AdInfo ad = DownloadTestSupport.appAd();
        // The target path comes from ApkDownloader, and its parent folders may not exist yet,
        // hence mkdirs.
        File apk = ApkDownloader.getApkFile(app, ad);
        apk.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/adserver/apk/skyracer.apk"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Clearing first means an entry left by another test cannot satisfy the first null check.
        UninstalledAdInfoCache.clear();
        assertNull(UninstalledAdInfoCache.load());

        UninstalledAdInfoCache.save(new UninstalledAdInfo(ad, apk.getPath()));
        UninstalledAdInfo loaded = UninstalledAdInfoCache.load();
        assertEquals(ad.trackId, loaded.adInfo.trackId);
        assertEquals(ad.appInfo.apkMd5, loaded.adInfo.appInfo.apkMd5);
        assertEquals(apk.getPath(), loaded.apkFilePath);

        // Installing only the ad's package name is enough for load to return null. The saved
        // record and the APK file are unchanged.
        PackageInfo installed = new PackageInfo();
        installed.packageName = ad.appInfo.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertNull(UninstalledAdInfoCache.load());
    }
}
