/*
 * Builds a title-less dialog for download messages whose views exist from construction on, so
 * setMessage works both before and after show.
 */
package com.symetia.ecg.axd.lib.upgrade.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.symetia.ecg.axd.lib.R;

/**
 * Message dialog for downloading and writing the firmware, with a progress bar
 * (wr_download_processBar, 0..max) when showProgress is set.
 */
public class CustomDownLoadDialog extends Dialog {

    public CustomDownLoadDialog(Context context, boolean cancelable, boolean showProgress) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wr_dialog_download);
        setCancelable(cancelable);
        // GONE takes the bar out of the layout entirely when no progress is shown.
        findViewById(R.id.wr_download_processBar).setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.wr_dialog_message)).setText(message);
    }
}
