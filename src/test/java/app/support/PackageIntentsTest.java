/*
 * Checks PackageIntents' helpers. getFileUri returns a content URI with authority
 * "com.cocos.game.com.tds.ad.fileprovider", or null for a null context. installApkIntent builds an
 * INSTALL_PACKAGE intent with the APK MIME type and the new-task and read-grant flags. An empty
 * package name or a null URI throws IllegalArgumentException, while an unknown package only gives
 * a null launch intent.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PackageIntentsTest {

    @Test
    public void installIntentGrantsReadOnTheApkAndFileUrisGoThroughTheProvider() {
        Uri uri = PackageIntents.getFileUri(RuntimeEnvironment.getApplication(), new File("/data/apk/a.apk"));
        assertEquals("com.cocos.game.com.tds.ad.fileprovider", uri.getAuthority());
        assertNull(PackageIntents.getFileUri(null, new File("/data/apk/a.apk")));

        Intent intent = PackageIntents.installApkIntent(uri);
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.getAction());
        // Flags are compared exactly, so any added or missing flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void emptyPackageNamesAndMissingUrisAreRejected() {
        try {
            PackageIntents.getLaunchIntent(RuntimeEnvironment.getApplication(), "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            PackageIntents.installApkIntent(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // An unknown but non-empty package name returns null instead of throwing. Only the empty
        // name is rejected.
        assertNull(PackageIntents.getLaunchIntent(RuntimeEnvironment.getApplication(), "no.such.app"));
    }
}
