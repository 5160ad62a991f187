/*
 * Closes the unbind dialog without changing the list when No is pressed.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

final class UnbindCancelListener implements SelfDialogs.onNoOnclickListener {
    final UnbindClickListener clickListener;

    UnbindCancelListener(UnbindClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onNoClick() {
        clickListener.owner.activity.unbindDialog.dismiss();
    }
}
