/*
 * Tests InstalledPackageCache against Robolectric's shadow package manager. Each test builds a new
 * cache through its non-public constructor, installs fake packages, then checks which package
 * names the cache loads and keeps. fetchPackages only loads when its flag is true, and then it
 * leaves out apps flagged FLAG_SYSTEM. With a false flag it emits an empty list and leaves earlier
 * contents in place. When every installed app is a system app, the cache instead returns the
 * packages that own a launcher activity.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.tapsdk.tapad.ContextHolder;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstalledPackageCacheTest {
    private Application app;
    private ShadowPackageManager packages;
    private InstalledPackageCache cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared context points at the Robolectric application before the cache is built, so
        // the cache and the shadow below share one package manager.
        ContextHolder.appContext = app;
        packages = shadowOf(app.getPackageManager());
        // The constructor is opened by reflection so each test starts from a new, empty instance.
        Constructor<InstalledPackageCache> constructor = InstalledPackageCache.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        cache = constructor.newInstance();
    }

    /**
     * Registers a package with the given ApplicationInfo flags. A flags value of 0 makes an
     * ordinary app, and FLAG_SYSTEM makes a system app. The name is set on both PackageInfo and
     * ApplicationInfo.
     */
    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        packages.installPackage(info);
    }

    @Test
    public void flagDecidesWhetherTheListIsLoadedAndSystemAppsAreLeftOut() {
        install("com.example.game", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);

        // A false flag emits an empty list, and it neither marks the cache refreshed nor fills it.
        assertEquals(Collections.emptyList(), cache.fetchPackages(false).blockingFirst());
        assertFalse(cache.isRefreshed());
        assertFalse(cache.hasPackages());

        // A true flag loads the list and reports canQueryAllPackages. The game package is in the
        // list and the system package is not.
        List loaded = (List) cache.fetchPackages(true).blockingFirst();
        int size = loaded.size();
        assertTrue(cache.isRefreshed());
        assertTrue(cache.canQueryAllPackages());
        assertTrue(loaded.contains("com.example.game"));
        assertFalse(loaded.contains("com.example.system"));

        // A later false flag emits nothing new but keeps what is cached.
        assertEquals(Collections.emptyList(), cache.fetchPackages(false).blockingFirst());
        assertFalse(cache.isRefreshed());
        // The size recorded after the real load still holds after the empty emission.
        assertEquals(size, cache.getPackageArray().length);
        // An empty name adds nothing and a new name adds one entry, so the length goes from size
        // to size + 1.
        cache.addPackage("");
        cache.addPackage("com.example.new");
        assertEquals(size + 1, cache.getPackageArray().length);
    }

    @Test
    public void onlySystemAppsFallsBackToLaunchableActivities() throws Exception {
        // The test app's own package is also marked as system, so no installed package counts as a
        // user app.
        packages.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.system";
        launcher.activityInfo.name = "Main";
        // Registered for ACTION_MAIN with CATEGORY_LAUNCHER, so a launcher-activity query finds
        // com.example.system.
        packages.addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

        // the game's own launcher activity (manifest) is launchable too
        Set expected = new TreeSet<>(Arrays.asList("com.cocos.game", "com.example.system"));
        // TreeSets make the comparison ignore order. The loaded list and getPackageArray must
        // agree, which shows that loading also stores what it found.
        assertEquals(expected, new TreeSet<>(cache.loadInstalledPackages()));
        assertEquals(expected, new TreeSet<>(Arrays.asList(cache.getPackageArray())));
    }
}
