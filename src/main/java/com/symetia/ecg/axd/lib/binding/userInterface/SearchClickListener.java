/*
 * Backs the search button: the list of found recorders is emptied and a new Bluetooth search
 * starts.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.view.View;

/**
 * Clears the found list and searches again.
 */
final class SearchClickListener implements View.OnClickListener {
    final BluetoothListActivity activity;

    SearchClickListener(BluetoothListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The adapter is cleared before the new search starts.
        BluetoothListActivity.deviceAdapter.clear();
        activity.startBluetoothSearch();
    }
}
