package com.rennevex.knxaem.interact;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.settings.ECGGlobalSettings;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rennevex.knxaem.R;
import com.rennevex.knxaem.bean.DeviceBean;
import com.rennevex.knxaem.bean.UpdateVo;
import com.rennevex.knxaem.socket.SocketClient;
import com.rennevex.knxaem.socket.interfaces.SocketClientResponseInterface;
import com.rennevex.knxaem.socket.utils.SocketUtil;
import com.rennevex.knxaem.tools.CleckFastUtils;
import com.rennevex.knxaem.tools.FileUtil;
import com.rennevex.knxaem.tools.Urls;
import com.rennevex.knxaem.tools.Utils;
import com.rennevex.knxaem.tools.tts.SystemTTS;
import com.google.gson.Gson;
import com.king.app.updater.AppUpdater;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends Activity {

    private ImageView iv3;
    private ImageView iv5;
    private PercentRelativeLayout rl_power_low;
    private GifImageView iv_v1_v1;
    private GifImageView iv_v1_v2;
    private GifImageView iv_v1_v3;
    private GifImageView iv_v1_v4;
    private TextView tv_version;
    private TextView tv_machine;
    private TextView tv_sn;
    private boolean is_barcode = false;
    private String can_scan = "0";
    private PowerStatusReceiver powerStatusReceiver;
    private boolean is_Connect = true;

    private SocketClient socketClient;
    private ConnectOkReceiver connectOkReceiver;
    private String client_id = "";
    private String barcode = "";
    private RequestTimerTask requestTimerTask;

    private SystemTTS systemTTS;
    private long cut_time;
    private static final String cacheFileName = "MyDevice.txt";
    private List<DeviceBean> datas = new ArrayList<>();
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    iv5.setVisibility(View.VISIBLE);
                    Toast.makeText(MainActivity.this, "Socket已断开，正在重连，请等待...", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    iv5.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "Socket连接成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    bindSnClient_id(client_id);
                    break;
                case 5:
                    initQrCode(getDeviceSN());
                    break;
            }
        }
    };
    private Timer timer = null;
    private static final int REQUEST_CODE_COLLECT = 1009;
    private String app_version;


    private long duration = 2000;
    private boolean is_left = false;
    private boolean is_right = false;
    private boolean is_down = false;

    long last = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDarkStatusBarText(MainActivity.this, true, R.color.new_title_color);
        setContentView(R.layout.activity_main);
        systemTTS = SystemTTS.getInstance(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            systemTTS.playText("欢迎使用康乃心自助心电");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                    1005);
        }
        updateVersionSilently();
        initView();
        initSocket();

        ECGGlobalSettings.setCalEcgHR("0");//app是否计算ECG通知中的心率值
        ECGGlobalSettings.setAppId("YOUR_APP_ID");                  //设置的appId值
        ECGGlobalSettings.setAppSecret("YOUR_APP_SECRET"); //设置的appSecret值
        ECGGlobalSettings.setEcgCardNo("YOUR_ECG_CARD_NO");                  //设置的卡号
        ECGGlobalSettings.setEcgCardKey("YOUR_ECG_CARD_KEY");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            char aChar = (char) event.getUnicodeChar();
            barcode += aChar;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (barcode.contains("\u0000")) {
                barcode = barcode.replace("\u0000", "");
            }
            Log.e("TAG", "检查单号:" + barcode);
            if (!TextUtils.isEmpty(barcode)) {
                if (barcode.contains("\n")) {
                    barcode = barcode.replace("\n", "");
                }
                if ("bdsb".equals(barcode)) {//绑定设备
                    barcode = "";
                    Intent intent = new Intent(MainActivity.this, MyDeviceActivity.class);
                    startActivityForResult(intent, 10);
                } else if ("xtsz".equals(barcode)) {//系统设置
                    barcode = "";
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                } else if ("gjsj".equals(barcode)) {//高级设置
                    barcode = "";
                    startActivity(new Intent(MainActivity.this, MyDeviceActivity.class));
                } else if ("bbgx".equals(barcode)) {//版本更新
                    barcode = "";
                    updateVersion();
                } else {
                    barcode = "";
                }

            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void initSocket() {
        IntentFilter filter = new IntentFilter("SocketUtil");
        connectOkReceiver = new ConnectOkReceiver();
        // Only this app's own broadcasts reach it: not exported, or before Android 13 guarded by a
        // signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(connectOkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(connectOkReceiver, filter, getPackageName() + ".permission.SOCKET", null);
        }
        new SocketUtil(this);
        socketClient = new SocketClient(new SocketClientResponseInterface() {
            @Override
            public void onSocketConnect() {
                is_Connect = true;
                startTimer();
            }

            @Override
            public void onSocketReceive(Object object, int recvLen) {
                if (object != null && object instanceof InputStream) {
                    InputStream inputStream = (InputStream) object;
                    String s = SocketUtil.readStringFromStream(inputStream);
                    if (!TextUtils.isEmpty(s)) {
                        is_Connect = true;
                        if (s.contains("{") && s.contains("}") && s.contains("notice")) {
                            Intent intent = new Intent();
                            intent.setAction("SocketUtil");
                            intent.setPackage(getPackageName());
                            intent.putExtra("info", s);
                            MainActivity.this.sendBroadcast(intent);
                        }
                        if (s.contains("{") && s.contains("}") && s.contains("client_id")) {
                            Intent intent = new Intent();
                            intent.setAction("SocketUtil");
                            intent.setPackage(getPackageName());
                            intent.putExtra("concent_ok", s);
                            MainActivity.this.sendBroadcast(intent);
                        }
                    }
                }
            }

            @Override
            public void onSocketDisable(String error, int errorNum) {
                handler.sendEmptyMessage(2);
            }
        });

    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer(true);
        }
        if (requestTimerTask != null) {
            requestTimerTask.cancel();
            requestTimerTask = null;
        }
        if (requestTimerTask == null) {
            requestTimerTask = new RequestTimerTask();
        }
        timer.schedule(requestTimerTask, 7000, 7000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (requestTimerTask != null) {
            requestTimerTask.cancel();
            requestTimerTask = null;
        }
    }

    private void initQrCode(String sn) {
        OkHttpUtils
                .post()
                .url(Urls.getQRcode(this))
                .addParams("sn", sn)
                .build()
                .connTimeOut(5000)
                .readTimeOut(5000)
                .writeTimeOut(5000)
                .execute(new Callback<String>() {
                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(MainActivity.this, "二维码超时", Toast.LENGTH_SHORT).show();
                        stopTimer();
                        socketClient.reconnect();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (isDestroyed()) return; // Glide refuses a closed activity
                        String s = response.toString();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                JSONObject datas = jsonObject.optJSONObject("datas");
                                String url = datas.optString("url");
                                Glide.with(MainActivity.this)
                                        .load(url)
                                        .error(R.mipmap.icon_qrcode_fail_new)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(iv3);
                                handler.sendEmptyMessage(3);
                                is_barcode = true;
                            } else {
                                stopTimer();
                                socketClient.reconnect();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void initView() {
        iv3 = findViewById(R.id.iv3);
        iv5 = findViewById(R.id.iv5);
        rl_power_low = findViewById(R.id.rl_power_low);
        iv_v1_v1 = findViewById(R.id.iv_v1_v1);
        GifDrawable gifFromResourceId1 = (GifDrawable) iv_v1_v1.getDrawable();
        gifFromResourceId1.setLoopCount(0);
        iv_v1_v2 = findViewById(R.id.iv_v1_v2);
        GifDrawable gifFromResourceId2 = (GifDrawable) iv_v1_v2.getDrawable();
        gifFromResourceId2.setLoopCount(0);
        iv_v1_v3 = findViewById(R.id.iv_v1_v3);
        GifDrawable gifFromResourceId3 = (GifDrawable) iv_v1_v3.getDrawable();
        gifFromResourceId3.setLoopCount(0);
        iv_v1_v4 = findViewById(R.id.iv_v1_v4);
        GifDrawable gifFromResourceId4 = (GifDrawable) iv_v1_v4.getDrawable();
        gifFromResourceId4.setLoopCount(0);
        tv_version = findViewById(R.id.tv_version);
        tv_machine = findViewById(R.id.tv_machine);
        tv_sn = findViewById(R.id.tv_sn);

        String version = "";
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv_version.setText("版本号：" + version);
        tv_machine.setText("机器号：" + getDeviceSN());
        tv_sn.setText("序列号：" + getMac());
        powerStatusReceiver = new PowerStatusReceiver();
        IntentFilter filter = new IntentFilter("powerStatus");
        this.registerReceiver(powerStatusReceiver, filter);
    }

    private String getMac() {
        String cache = FileUtil.getCache(this, cacheFileName);
        datas.clear();
        if (!TextUtils.isEmpty(cache)) {
            try {
                JSONArray jsonArray = new JSONArray(cache);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.optJSONObject(i);
                    String sn = o.optString("sn");
                    String mac = o.optString("mac");
                    String size = o.optString("size");
                    DeviceBean deviceBean = new DeviceBean();
                    deviceBean.setSn(sn);
                    deviceBean.setMac(mac);
                    deviceBean.setSize(size);
                    datas.add(deviceBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (datas.size() > 0) {
            return datas.get(0).getSn();
        } else {
            return "未绑定";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (tv_sn != null) {
                tv_sn.setText("序列号：" + getMac());
            }
        } else if (requestCode == REQUEST_CODE_COLLECT && resultCode == RESULT_OK) {
            startTimer();
        }
    }

    private String getDeviceSN() {
        return Build.SERIAL;
    }


    @Override
    protected void onDestroy() {
        stopTimer();
        if (socketClient != null) {
            socketClient.stopSocket();
        }
        if (powerStatusReceiver != null) {
            this.unregisterReceiver(powerStatusReceiver);
        }
        if (connectOkReceiver != null) {
            this.unregisterReceiver(connectOkReceiver);
        }
        super.onDestroy();
    }


    private void bindSnClient_id(String client_id) {
        if (TextUtils.isEmpty(client_id)) {
            stopTimer();
            socketClient.reconnect();
            return;
        }
        OkHttpUtils
                .post()
                .url(Urls.bind_userid(this))
                .addParams("sn", getDeviceSN())
                .addParams("method", "aidoctor.bind_userid")
                .addParams("client_id", client_id)
                .build()
                .connTimeOut(5000)
                .readTimeOut(5000)
                .writeTimeOut(5000)
                .execute(new Callback<String>() {
                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        stopTimer();
                        socketClient.reconnect();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String result = response.toString();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                if (is_barcode) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    handler.sendEmptyMessage(5);
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "socket初始化失败，正在重连...", Toast.LENGTH_SHORT).show();
                                stopTimer();
                                socketClient.reconnect();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void updateVersion() {
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            app_version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        OkHttpUtils
                .post()
                .url(Urls.updateVersion(this))
                .addParams("app", "24")
                .addParams("app_version", app_version)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .writeTimeOut(10000)
                .execute(new Callback<String>() {
                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String s = response.toString();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String msg = jsonObject.optString("msg");
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                UpdateVo data = new Gson().fromJson(s, UpdateVo.class);
                                PackageManager pm = MainActivity.this.getPackageManager();
                                PackageInfo pi = null;
                                try {
                                    pi = pm.getPackageInfo(MainActivity.this.getPackageName(), 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                versionname = data.getDatas().getVersion_name();
                                if (!app_version.equals(versionname) && !TextUtils.isEmpty(data.getDatas().getUrl())) {
                                    Toast.makeText(MainActivity.this, "正在更新", Toast.LENGTH_SHORT).show();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        systemTTS.playText("更新中 请等待");
                                    }
                                    AppUpdater appUpdater = new AppUpdater.Builder().setPath(Environment.getExternalStorageDirectory() + "/AEMUpDate").serUrl(data.getDatas().getUrl()).setFilename("KNXAEM.apk").setInstallApk(true).setNotificationIcon(R.mipmap.icon_logo).setShowNotification(true).setReDownload(true).build(MainActivity.this);
                                    appUpdater.start();
                                } else {
                                    Toast.makeText(MainActivity.this, "已是最新版", Toast.LENGTH_SHORT).show();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        systemTTS.playText("已是最新版");
                                    }
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "更新功能已关闭", Toast.LENGTH_SHORT).show();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    systemTTS.playText("更新功能已关闭");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(MainActivity.this, "网络或服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void updateVersionSilently() {
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            app_version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        OkHttpUtils
                .post()
                .url(Urls.updateVersion(this))
                .addParams("app", "24")
                .addParams("app_version", app_version)
                .build()
                .connTimeOut(10000)
                .readTimeOut(10000)
                .writeTimeOut(10000)
                .execute(new Callback<String>() {
                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String s = response.toString();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String msg = jsonObject.optString("msg");
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                UpdateVo data = new Gson().fromJson(s, UpdateVo.class);
                                PackageManager pm = MainActivity.this.getPackageManager();
                                PackageInfo pi = null;
                                try {
                                    pi = pm.getPackageInfo(MainActivity.this.getPackageName(), 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                versionname = data.getDatas().getVersion_name();
                                if (!app_version.equals(versionname) && !TextUtils.isEmpty(data.getDatas().getUrl())) {
                                    Toast.makeText(MainActivity.this, "正在更新", Toast.LENGTH_SHORT).show();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        systemTTS.playText("更新中 请等待");
                                    }
                                    AppUpdater appUpdater = new AppUpdater.Builder().setPath(Environment.getExternalStorageDirectory() + "/AEMUpDate").serUrl(data.getDatas().getUrl()).setFilename("KNXAEM.apk").setInstallApk(true).setNotificationIcon(R.mipmap.icon_logo).setShowNotification(true).setReDownload(true).build(MainActivity.this);
                                    appUpdater.start();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }
                });
    }

    private String versionname;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN: //向下
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    is_down = true;
                    if (System.currentTimeMillis() - cut_time <= duration && System.currentTimeMillis() - cut_time > 0) {//从按左键到按下键在duration之内
                        if (is_left && is_right && is_down) {
                            is_left = false;
                            is_right = false;
                            is_down = false;
                            inputDialog();
                        } else {
                            is_left = false;
                            is_right = false;
                            is_down = false;
                        }
                    } else {
                        is_left = false;
                        is_right = false;
                        is_down = false;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP://向上
                is_left = false;
                is_right = false;
                is_down = false;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT://右
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    is_right = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT://左
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    cut_time = System.currentTimeMillis();
                    is_left = true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                is_left = false;
                is_right = false;
                is_down = false;
                long currentTimeMillis = System.currentTimeMillis();
                if(last==-1){
                    Toast.makeText(this,"请再点击一次退出自助心电",Toast.LENGTH_SHORT).show();
                    last=currentTimeMillis;
                }else{
                    if(currentTimeMillis-last<2000){
                        finish();
                    }else{
                        last=currentTimeMillis;
                        Toast.makeText(this,"请再点击一次退出界面",Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                is_left = false;
                is_right = false;
                is_down = false;
                break;
            case KeyEvent.KEYCODE_MENU:
                is_left = false;
                is_right = false;
                is_down = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                is_left = false;
                is_right = false;
                is_down = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                is_left = false;
                is_right = false;
                is_down = false;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void inputDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_main, null);
        final Button btn_setting = view.findViewById(R.id.btn_setting);
        final Button btn_bdsb = view.findViewById(R.id.btn_bdsb);
        final Button btn_bbgx = view.findViewById(R.id.btn_bbgx);
        final Dialog dialog = new Dialog(this, R.style.common_dialog);
        dialog.setContentView(view);
        dialog.show();
        btn_setting.requestFocus();

        btn_bdsb.setFocusable(true);
        btn_bdsb.setFocusableInTouchMode(true);
        btn_bdsb.requestFocus();
        btn_bdsb.requestFocusFromTouch();

        btn_bbgx.setFocusable(true);
        btn_bbgx.setFocusableInTouchMode(true);
        btn_bbgx.requestFocus();
        btn_bbgx.requestFocusFromTouch();

        btn_setting.setFocusable(true);
        btn_setting.setFocusableInTouchMode(true);
        btn_setting.requestFocus();
        btn_setting.requestFocusFromTouch();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_setting:
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                        break;
                    case R.id.btn_bdsb:
                        dialog.dismiss();
                        Intent bindIntent = new Intent(MainActivity.this, MyDeviceActivity.class);
                        startActivityForResult(bindIntent, 10);
                        break;
                    case R.id.btn_bbgx:
                        dialog.dismiss();
                        updateVersion();
                        break;
                }
            }
        };
        btn_setting.setOnClickListener(onClickListener);
        btn_bdsb.setOnClickListener(onClickListener);
        btn_bbgx.setOnClickListener(onClickListener);


        btn_setting.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btn_setting.setBackgroundColor(Color.parseColor("#6ece74"));
                    btn_bdsb.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    btn_bbgx.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else {
                    btn_setting.setBackgroundColor(Color.parseColor("#bbbbbb"));
                }
            }
        });

        btn_bdsb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btn_bdsb.setBackgroundColor(Color.parseColor("#6ece74"));
                    btn_setting.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    btn_bbgx.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else {
                    btn_bdsb.setBackgroundColor(Color.parseColor("#bbbbbb"));
                }
            }
        });
        btn_bbgx.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btn_bbgx.setBackgroundColor(Color.parseColor("#6ece74"));
                    btn_setting.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    btn_bdsb.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else {
                    btn_bbgx.setBackgroundColor(Color.parseColor("#bbbbbb"));
                }
            }
        });
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

    private void addMac(final String sn) {
        OkHttpUtils
                .post()
                .url(Urls.sn_belt(this))
                .addParams("sn_belt", sn)
                .build()
                .execute(new Callback<String>() {
                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        String s = response.toString();
                        Log.e("TAG", "addMac:" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.optString("code");
                            if ("0".equals(code)) {
                                datas.clear();
                                JSONObject datasJson = jsonObject.optJSONObject("datas");
                                String mac = datasJson.optString("mac_addr");
                                final DeviceBean deviceBean = new DeviceBean();
                                deviceBean.setSn(sn);
                                deviceBean.setMac(mac);
                                datas.add(deviceBean);
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (datas.size() > 0) {
                                            tv_sn.setText("序列号：" + datas.get(0).getSn());
                                        } else {
                                            tv_sn.setText("序列号：" + "未绑定");
                                        }
                                    }
                                });
                                Log.e("TAG", "json:-----" + new Gson().toJson(datas));
                                FileUtil.setCache(new Gson().toJson(datas), MainActivity.this, cacheFileName, Context.MODE_PRIVATE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }
                });
    }

    class PowerStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("can_scan")) can_scan = intent.getStringExtra("can_scan");
                String power = intent.getStringExtra("power");
                if ("0".equals(power)) {
                    if (rl_power_low != null) {
                        rl_power_low.setVisibility(View.VISIBLE);
                    }
                } else if ("1".equals(power)) {
                    if (rl_power_low != null) {
                        rl_power_low.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }


    class ConnectOkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String heart = intent.getStringExtra("heart");
                if (!TextUtils.isEmpty(heart)) {
                    is_Connect = true;
                }
                String concent_ok = intent.getStringExtra("concent_ok");
                if (!TextUtils.isEmpty(concent_ok)) {
                    try {
                        JSONObject jsonObject = new JSONObject(concent_ok);
                        String type = jsonObject.optString("type");
                        client_id = jsonObject.optString("client_id");
                        if ("init".equals(type)) {
                            handler.sendEmptyMessage(4);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String info = intent.getStringExtra("info");//扫一扫添加
                if (!TextUtils.isEmpty(info)) {
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String member = data.optString("member");
                            if (!TextUtils.isEmpty(member)) {
                                if ("0".equals(can_scan)) {
                                    if (CleckFastUtils.isNotFastClick()) {
                                        if (!"未绑定".equals(getMac()) && !TextUtils.isEmpty(getMac())) {//已绑定设备
                                            stopTimer();
                                            can_scan = "1";
                                            Intent collectIntent = new Intent(MainActivity.this, CollectActivity.class);
                                            collectIntent.putExtra("app_user_id", member);
                                            startActivityForResult(collectIntent, REQUEST_CODE_COLLECT);
                                        } else {//未绑定设备
                                            Toast.makeText(MainActivity.this, "未绑定设备", Toast.LENGTH_SHORT).show();

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                systemTTS.playText("未绑定设备");
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, "正在采集中，不能重复启动采集", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "请关注公众号后重新扫码", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(MainActivity.this, "请关注公众号后重新扫码", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class RequestTimerTask extends TimerTask {
        @Override
        public void run() {
            if (is_Connect) {
                is_Connect = false;
            } else {
                socketClient.reconnect();
                stopTimer();
            }
        }
    }
}
