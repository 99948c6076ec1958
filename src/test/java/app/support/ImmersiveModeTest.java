/*
 * Checks that ImmersiveMode.enableImmersive sets the decor view's system UI visibility to 2. It
 * also checks that the mode reacts to a reported visibility change to 0 by setting 5894. Both
 * exact integers are asserted, so any change to the flag sets breaks this test.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveModeTest {

    @Test
    public void enableImmersiveSetsFlagsAndRestoresThemAfterSystemChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        ImmersiveMode.enableImmersive(activity.getWindow());
        assertEquals(2, decor.getSystemUiVisibility());
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(5894, decor.getSystemUiVisibility());
    }
}
