/*
 * Tests NetworkUtils' network-type code and availability check and PermissionUtils' permission
 * helpers under Robolectric. setUp gives the active network cellular transport capabilities, so
 * the type lookup goes on to the telephony radio type. Permissions are granted step by step inside
 * each test to show what each one unlocks, and removing the capabilities shows the no-network
 * result.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndPermissionTest {
    private Application app;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    @Test
    public void networkTypeCodesGroupTheRadioTypes() {
        // Without ACCESS_NETWORK_STATE the code is "0", even though the network is cellular.
        assertEquals("0", NetworkUtils.getNetworkTypeCode(app));
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each pair is {radio type set on TelephonyManager, expected code}. For example, 13 gives
        // "4", and 0 gives "0".
        int[][] cases = {{1, 2}, {3, 3}, {13, 4}, {20, 5}, {0, 0}};
        for (int[] c : cases) {
            shadowOf(telephony).setNetworkType(c[0]);
            assertEquals("type " + c[0], String.valueOf(c[1]), NetworkUtils.getNetworkTypeCode(app));
        }
        // With the phone-state permission the data network type is read instead.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        // Only the data network type is set to 20, and the result "5" shows that it is the value
        // read once READ_PHONE_STATE is granted.
        shadowOf(telephony).setDataNetworkType(20);
        assertEquals("5", NetworkUtils.getNetworkTypeCode(app));
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        // With no capabilities on the active network, the code falls to "0" and the network counts
        // as unavailable.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        assertEquals("0", NetworkUtils.getNetworkTypeCode(app));
        assertFalse(NetworkUtils.isNetworkAvailable(app));
    }

    @Test
    public void permissionChecks() {
        // A null context yields false instead of an exception.
        assertFalse(PermissionUtils.hasPermission(null, "android.permission.INTERNET"));
        assertFalse(PermissionUtils.hasPermission(app, "android.permission.READ_PHONE_STATE"));
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        assertTrue(PermissionUtils.hasPermission(app, "android.permission.READ_PHONE_STATE"));
        // Above API 28 only the precise phone state counts.
        assertFalse(PermissionUtils.hasPhoneStatePermission(app));
        shadowOf(app).grantPermissions("android.permission.READ_PRECISE_PHONE_STATE");
        assertTrue(PermissionUtils.hasPhoneStatePermission(app));
        // The precise permission alone is enough once granted, so denying READ_PHONE_STATE keeps
        // the result true.
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        assertTrue(PermissionUtils.hasPhoneStatePermission(app));
    }
}
