/*
 * Opens a confirmation dialog for unbinding the device at the given position in the equipment
 * list. Yes goes to UnbindConfirmListener and no goes to UnbindCancelListener. Both receive this
 * listener so they can reach the adapter, its activity and the position.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.view.View;

import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

final class UnbindClickListener implements View.OnClickListener {
    final ECGEquipmentListActivity.EquipmentListAdapter owner;
    final int position;

    UnbindClickListener(ECGEquipmentListActivity.EquipmentListAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }


    @Override
    public final void onClick(View v) {
        // A new dialog replaces the activity's unbindDialog on every click.
        owner.activity.unbindDialog = new SelfDialogs(owner.activity, true, "#6ece74");
        owner.activity.unbindDialog.setMessage("确定解除与12导联心电采集仪的绑定？");
        owner.activity.unbindDialog.setYesOnclickListener("确认", new UnbindConfirmListener(this));
        owner.activity.unbindDialog.setNoOnclickListener("取消", new UnbindCancelListener(this));
        owner.activity.unbindDialog.show();

    }
}
