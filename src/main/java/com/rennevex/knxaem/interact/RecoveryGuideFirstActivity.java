/*
 * Shows a 30-second countdown with a spoken prompt, then opens RecoveryGuideActivity and closes
 * itself. Like that screen, it broadcasts powerStatus with can_scan "1" on creation. The
 * is_start_Re flag decides whether its own destruction also sends the "0" reset.
 */
package com.rennevex.knxaem.interact;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennevex.knxaem.R;
import com.rennevex.knxaem.tools.Utils;
import com.rennevex.knxaem.tools.tts.SystemTTS;

public class RecoveryGuideFirstActivity extends Activity {
    private CountDownTimer timer;
    private TextView tv1;
    private SystemTTS systemTTS;
    /**
     * Set only in onFinish when the next guide screen is launched, and stays false if this screen
     * ends any other way.
     */
    private boolean is_start_Re=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDarkStatusBarText(this, true, R.color.new_title_color);
        setContentView(R.layout.activity_recovery_guide_first);
        Intent intent = new Intent();
        intent.setAction("powerStatus");
        intent.putExtra("can_scan", "1");
        sendBroadcast(intent);
        //获取单例语音播放类
        systemTTS = SystemTTS.getInstance(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            systemTTS.playText("请打开手机微信  按照页面提示  完成后续流程");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
    }

    private void initView() {
        tv1 = findViewById(R.id.tv1);
        initListener();
    }

    private void initListener() {
        // Ticks once per second; onTick shows whole seconds left, e.g. 29,990 ms left shows 29.
        timer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long s = (millisUntilFinished / 1000);
                tv1.setText("" + s);
            }

            @Override
            public void onFinish() {
                // Set before finish() so that onDestroy skips its reset broadcast.
                is_start_Re=true;
                Intent i = new Intent();
                i.setClass(RecoveryGuideFirstActivity.this, RecoveryGuideActivity.class);
                startActivity(i);
                finish();
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // The next screen sends its own "1" on creation and "0" on destruction, so a "0" from here
        // could arrive after its "1" and clear the value while it is still showing.
        if(!is_start_Re){
            Intent intent = new Intent();
            intent.setAction("powerStatus");
            intent.putExtra("can_scan", "0");
            sendBroadcast(intent);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
