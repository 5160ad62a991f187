/*
 * Shows a 10-second countdown screen with a spoken prompt, then closes itself. On creation it
 * sends a powerStatus broadcast with can_scan "1". On destruction it sends the same broadcast with
 * "0", so the value is reset however the screen ends.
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

public class RecoveryGuideActivity extends Activity {
    private CountDownTimer timer;
    private TextView tv1;
    private SystemTTS systemTTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDarkStatusBarText(this, true, R.color.new_title_color);
        setContentView(R.layout.activity_recovery_guide);
        Intent intent = new Intent();
        intent.setAction("powerStatus");
        intent.putExtra("can_scan", "1");
        sendBroadcast(intent);
        //获取单例语音播放类
        systemTTS = SystemTTS.getInstance(getApplicationContext());
        // Speech is requested only on API 21 and above, so older devices show the screen silently.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            systemTTS.playText("采集成功  请按指引拆下采集仪");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
    }

    private void initView() {
        tv1 = findViewById(R.id.tv1);
        initListener();
    }

    private void initListener() {
        // Ticks once per second for 10 s; each tick shows whole seconds left by integer division,
        // e.g. 9,990 ms left shows 9.
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long s = (millisUntilFinished / 1000);
                tv1.setText("" + s);
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy() {
        Intent intent = new Intent();
        intent.setAction("powerStatus");
        intent.putExtra("can_scan", "0");
        sendBroadcast(intent);
        // Cancelling stops later ticks and the onFinish call once the screen is gone, e.g. when it
        // is closed before the 10 s run out.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
