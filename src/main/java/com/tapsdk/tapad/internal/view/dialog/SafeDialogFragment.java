/*
 * Base for dialog fragments that swallows any exception from dismissing or from the parent's
 * activity-created handling, so those failures never propagate.
 */
package com.tapsdk.tapad.internal.view.dialog;

import android.app.DialogFragment;
import android.os.Bundle;

public abstract class SafeDialogFragment extends DialogFragment {
    protected void dismissIfShowing() {
        // Because the failure is ignored, callers cannot tell whether the dialog actually closed.
        try {
            dismissAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignored) {
        }
    }
}
