/*
 * Closes the "already bound" notice when its Yes button is pressed; it reaches the dialog through
 * the confirm listener's chain of owners.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

final class BoundNoticeListener implements SelfDialogs.onYesOnclickListener {
    final BindConfirmListener confirmListener;

    BoundNoticeListener(BindConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public final void onYesClick() {
        confirmListener.clickListener.activity.boundDialog.dismiss();
    }
}
