/*
 * Acts on the Yes button of the unbind dialog by removing the entry at the row's position, saving
 * the list and closing the dialog.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

/**
 * Removes the row's device from the bound list and saves the list.
 */
final class UnbindConfirmListener implements SelfDialogs.onYesOnclickListener {
    final UnbindClickListener clickListener;

    UnbindConfirmListener(UnbindClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onYesClick() {
        ECGEquipmentListActivity activity = clickListener.owner.activity;
        // The position was captured when the row was bound; this check skips removal if the list
        // has since shrunk below it.
        if (clickListener.position < activity.deviceHistory.size()) {
            activity.deviceHistory.remove(clickListener.position);
            activity.saveHistory();
        }
        // The dialog is dismissed whether or not an entry was removed.
        activity.unbindDialog.dismiss();
    }
}
