package app.support;

import android.view.View;
import android.view.Window;

public abstract class ImmersiveMode {
    /**
     * Null windows are ignored. The listener puts 5894 back whenever the system changes the
     * visibility, so the flags return after the system clears them.
     */
    public static void enableImmersive(Window window) {
        final Window w = window;
        if (w != null) {
            w.getDecorView().setSystemUiVisibility(2);
            window
                    .getDecorView()
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int i) {
                            w.getDecorView().setSystemUiVisibility(5894);
                        }
                    });
        }
    }
}
