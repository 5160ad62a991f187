/*
 * Closes the given activity when the return control is clicked.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.app.Activity;
import android.view.View;

final class ReturnClickListener implements View.OnClickListener {
    final Activity activity;

    ReturnClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
