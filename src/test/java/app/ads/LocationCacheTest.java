/*
 * Checks that LocationCache serves a fallback location until a real fix is available, and that it
 * keeps the fix over any later fallback. One instance is driven through requestLocation twice,
 * first without location permission and then with it. The result is read through getLocationPair,
 * whose second element is 0 while only the fallback is held.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdLocation;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheTest {

    @Test
    public void fallbackServesUntilAFixArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.appContext = app;
        Constructor<LocationCache> constructor = LocationCache.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // Reflection on the non-public constructor gives this test its own instance.
        LocationCache cache = constructor.newInstance();
        TapAdLocation fallback = new TapAdLocation(1, 2, 3);
        cache.setFallbackLocation(fallback);

        // No permission: the request fails and the fallback stays; the failure frees the next request.
        cache.requestLocation();
        Pair pair = cache.getLocationPair();
        // assertSame checks identity, so the exact fallback object is handed back, not a copy.
        assertSame(fallback, pair.first);
        assertEquals(0L, pair.second);

        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Fine-location permission, an enabled GPS provider and a last-known fix timestamped now
        // let the second request succeed.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        cache.requestLocation();
        TapAdLocation got = (TapAdLocation) cache.getLocationPair().first;
        assertEquals(31.2, got.latitude, 1e-9);
        assertEquals(121.5, got.longitude, 1e-9);

        // After a real fix, a new fallback is ignored and the same fix object is still returned.
        cache.setFallbackLocation(new TapAdLocation(5, 6, 7));
        assertSame(got, cache.getLocationPair().first);
    }
}
