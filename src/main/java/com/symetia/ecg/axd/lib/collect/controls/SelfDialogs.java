/*
 * Shows a title-less message dialog with a confirm button and an optional cancel button. Callers
 * set the message, button texts and listeners through the setters before the dialog is first
 * shown, because onCreate reads those fields once to fill the views. Setters called after that
 * change nothing on screen. A click only forwards to the registered listener, so closing the
 * dialog is the listener's job.
 */
package com.symetia.ecg.axd.lib.collect.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.symetia.ecg.axd.lib.R;

/**
 * 自定义提示框：消息、确认按钮和可选的取消按钮，确认按钮文字使用传入的颜色
 */
public class SelfDialogs extends Dialog {
    private final boolean showNo;
    /**
     * Colour string given to Color.parseColor for the confirm text; null keeps the layout's own
     * colour.
     */
    private final String color;
    private String message;
    private String yesText;
    private String noText;
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;

    public SelfDialogs(Context context, boolean showNo, String color) {
        super(context);
        this.showNo = showNo;
        this.color = color;
        // The title feature has to be requested before any content is set, so it is done here,
        // ahead of onCreate's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wr_dialog_mix);
        // Touches outside are ignored, but Back still cancels, because cancelable keeps the Dialog
        // default of true.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.wr_dialog_message)).setText(message);
        Button yes = findViewById(R.id.wr_dialog_yes);
        Button no = findViewById(R.id.wr_dialog_no);
        // A null text leaves the label that the layout defines.
        if (yesText != null) yes.setText(yesText);
        if (noText != null) no.setText(noText);
        if (color != null) yes.setTextColor(Color.parseColor(color));
        // GONE rather than INVISIBLE, so a hidden cancel button leaves no empty space.
        no.setVisibility(showNo ? View.VISIBLE : View.GONE);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, the click does nothing.
                if (yesOnclickListener != null) yesOnclickListener.onYesClick();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) noOnclickListener.onNoClick();
            }
        });
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        yesText = text;
        yesOnclickListener = listener;
    }

    public void setNoOnclickListener(String text, onNoOnclickListener listener) {
        noText = text;
        noOnclickListener = listener;
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
