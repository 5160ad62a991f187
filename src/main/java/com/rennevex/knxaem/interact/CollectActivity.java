/*
 * Runs one ECG acquisition session. It turns Bluetooth on if needed and checks location and
 * storage permissions, then builds an InteractMonitorData whose overridden callbacks drive the
 * screen through search, connection, lead-off checks, collection and upload. A two-minute
 * CountDownTimer limits the wait before collection. Once all eight leads read attached for 186
 * reports in a row, message 1 stops the timer and starts collection. The saved bin file is posted
 * as a multipart form with OkHttp, and the numbered Handler messages carry out the finishing and
 * failure steps. The session flags are shared by the callbacks, the timer and the handler, and a
 * disconnect resets them.
 */
package com.rennevex.knxaem.interact;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.collect.bean.ECGData;
import com.symetia.ecg.axd.lib.collect.bean.EcgUserInfo;
import com.symetia.ecg.axd.lib.collect.bean.MeasurParaBean;
import com.symetia.ecg.axd.lib.collect.btTools.AppBluetoothMsg;
import com.symetia.ecg.axd.lib.collect.btTools.InteractMonitorData;
import com.bumptech.glide.Glide;
import com.rennevex.knxaem.R;
import com.rennevex.knxaem.bean.DeviceBean;
import com.rennevex.knxaem.bean.EcgParaBean;
import com.rennevex.knxaem.tools.FileUtil;
import com.rennevex.knxaem.tools.Urls;
import com.rennevex.knxaem.tools.Utils;
import com.rennevex.knxaem.tools.tts.SystemTTS;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Keeps the session state in fields because the monitor callbacks, the CountDownTimer, the OkHttp
 * callback and the Handler all read and change the same flags and counters.
 */
public class CollectActivity extends Activity {

    /**
     * Comes from the intent extra. It is used twice, as the parameter for the upload URL and as
     * the "member" form field.
     */
    private String app_user_id;

    private BluetoothAdapter mBTAdapter;
    private EcgUserInfo userInfo ;
    /**
     * Read from the global AppBluetoothMsg receiver just before each upload and copied into
     * ECGData. It is not set anywhere else, and neither is currentDeviceVersion.
     */
    private String targetMac;
    private String currentDeviceVersion;

    //所有设备列表
    private static final String cacheFileName = "MyDevice.txt";
    /**
     * Filled by getDeviceMac before initEcg runs and passed to the InteractMonitorData
     * constructor. It holds only the mac of each cached entry, in cache order.
     */
    private List<String> datas_mac = new ArrayList<>();//扫描到的所有设备mac

    private ImageView iv_power_status;
    private TextView tv_power_status;
    private TextView tv_v123456; //V1~V6的背景
    /**
     * One status line shared by every stage: search, connection, the list of detached leads, the
     * calm-breathing prompt and error text. Whichever callback writes to it last decides what is
     * shown.
     */
    private TextView tv_content; //导联提示

    private InteractMonitorData interactMonitorData;

    /**
     * Every playText call in this class is guarded by an API 21 check. Below Lollipop the prompts
     * appear only as text and toasts.
     */
    private SystemTTS systemTTS;

    private ImageView iv_bg_reconnect; //重连动画背景
    private ImageView iv_bg;
    private ImageView iv_lt;
    private GifImageView iv_lt_gif;
    private ImageView iv_rt;
    private GifImageView iv_rt_gif;
    private ImageView iv_lb;
    private GifImageView iv_lb_gif;
    private ImageView iv_rb;
    private GifImageView iv_rb_gif;
    private GifImageView iv_show_gif5;
    private GifImageView iv_show_gif6;

    /**
     * The countdown before collection. initListener creates it, message 1 cancels and nulls it
     * when collection starts, and a disconnect during collection creates a new one. onDestroy
     * cancels whichever instance is current.
     */
    private CountDownTimer timer;
    private TextView tv1;
    private TextView tv2;

    private RelativeLayout rl_lead_bg; //导联图片背景

    /**
     * Set to "0" when message 1 is scheduled and back to "" by connectedSuccess.
     * disconnectedRemoteDevice restarts the countdown only while the value is "0".
     */
    private String return_main = "";

    /**
     * 120 000 ms, the length given to each new CountDownTimer. After a disconnect during
     * collection it takes the value of countDownInt_sy, so the new timer continues from the time
     * that was left instead of a fresh two minutes.
     */
    private long countDownInt =  1000 * 60 * 2; //倒计时
    /**
     * Remaining milliseconds of the running timer, updated on every tick. It stops changing when
     * message 1 cancels the timer, so it keeps the time that was left when collection began.
     */
    private long countDownInt_sy = 1000 * 60 * 2;

    /**
     * Blocking overlay shown while the end command goes out and the activity waits for message 8.
     * It stays null if initDialog returned early, which is why every use checks it.
     */
    private Dialog loadDialog;

    /**
     * Lets the voice prompt for detached leads play once per activity. It is cleared after the
     * first play and never set back, so later lead-offs only change the text.
     */
    private boolean is_play_daolian = true;
    /**
     * Gate for the device-not-found voice prompt. It is cleared in onCreate, after each play and
     * in message 8, and set again when the countdown reaches 96 s left and in connectedSuccess.
     */
    private boolean is_play_wssdsb = true;

    /**
     * Last battery level from refreshPower_LeadFall. The value 5 means no level has arrived, and
     * onDestroy then sends no battery broadcast.
     */
    private int power_status = 5; //状态：未回传

    /**
     * Set by message 5 before RecoveryGuideFirstActivity opens, so that onDestroy does not send
     * the can_scan broadcast on that path.
     */
    private boolean is_start_Re = false;


    /**
     * Created during construction on the main thread, so every message below runs there. The
     * OkHttp callback posts numbered messages here instead of touching views from its own thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int code = msg.what;
            switch (code){

                // Cancelling the countdown keeps its onFinish from ending the session while
                // collection runs. Nulling the field tells onDestroy there is no timer left to
                // cancel.
                case 1://开始采集
                    if(timer != null){
                        timer.cancel();
                        timer = null;
                    }
                    // Hides the second countdown label. disconnectedRemoteDevice shows it again if
                    // the link drops during collection.
                    tv2.setVisibility(View.GONE);
                    if(tv_content != null){
                        tv_content.setText("请保持平静状态，正常均匀呼吸，不要说话和移动");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            systemTTS.playText("开始采集  请保持平静");
                        }
                    }

                    if (interactMonitorData != null){
                         interactMonitorData.startDigestECGAction("" + SystemClock.currentThreadTimeMillis(),15 );
                        }
                    break;
                // Plain exit, used 5 s after message 6 has shown its error.
                case 4:

                    setResult(Activity.RESULT_OK);
                    finish();

                    break;
                // Upload accepted. The flag is set before finish because onDestroy, which runs
                // later, reads it to skip the can_scan broadcast while RecoveryGuideFirstActivity
                // takes over.
                case 5:

                    is_start_Re = true;
                    Intent re = new Intent(CollectActivity.this, RecoveryGuideFirstActivity.class);
                    startActivity(re);

                    setResult(Activity.RESULT_OK);
                    finish();

                    break;
                // Expects msg.obj to be a String with the error text. The text is shown, and
                // message 4 finishes the activity 5 s later so the user can read it.
                case 6://业务接口出现问题

                    String text = (String) msg.obj;
                    if (tv_content != null){
                        tv_content.setText(text);
                    }
                    Toast.makeText(CollectActivity.this, "上传失败，请重新扫码采集", Toast.LENGTH_SHORT).show();

                    handler.sendEmptyMessageDelayed(4,5000);

                    break;
                // Upload failure from any check in uploadBin or its callback. Like the countdown's
                // onFinish and the back key, it shows the blocking dialog and asks the device to
                // end. Message 8 closes the activity two seconds later.
                case 9:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        systemTTS.playText("上传失败  请重新扫码");
                    }
                    Toast.makeText(CollectActivity.this, "网络异常，上传失败，请重新扫码采集", Toast.LENGTH_SHORT).show();

                    setResult(Activity.RESULT_OK);
                    if (loadDialog != null){
                        if(!loadDialog.isShowing()) {
                            loadDialog.show();
                        }
                    }

                    Log.e("TAG","readEndcontains----1 ");
                    if(AppBluetoothMsg.g_receiveDataFromDevice != null){
                        AppBluetoothMsg.g_receiveDataFromDevice.sendEndCmdToDevice();
                    }
                    handler.sendEmptyMessageDelayed(8,2000);

                    break;
                // Asks the adapter to turn on. Enabling is asynchronous, so the message posts
                // itself again with no delay until isEnabled reports true, and only then runs the
                // permission check.
                case 7:

                    mBTAdapter.enable();

                    if (!mBTAdapter.isEnabled()) {
                        Log.e("TAG", "!mBTAdapter.isEnabled()------2" );
                        handler.sendEmptyMessage(7);
                    } else {
                        //检测权限
                        handler.removeMessages(7);
                        Log.e("TAG", "checkPermissionBeforeCollect------2" );
                        checkPermissionBeforeCollect();
                    }
                    break;
                // Last step of every ending path. The not-found prompt is silenced first, so a
                // late discoveryFinish stays quiet.
                case 8:

                    is_play_wssdsb = false;

                    Log.e("TAG", "readEndcontains----3 " ) ;

                    // When the receiver reports isEndTag, the monitor and then the global receiver
                    // are destroyed and nulled here; otherwise onDestroy does it. Both branches
                    // finish with RESULT_OK.
                    if (AppBluetoothMsg.g_receiveDataFromDevice != null && AppBluetoothMsg.g_receiveDataFromDevice.isEndTag()) {

                        if (interactMonitorData != null) {
                            interactMonitorData.destroyAction();
                            interactMonitorData = null;

                            Log.e("TAG", "readEndcontains----2 ") ;
                        }
                        if(AppBluetoothMsg.g_receiveDataFromDevice != null){
                            AppBluetoothMsg.g_receiveDataFromDevice.destroy();
                            AppBluetoothMsg.g_receiveDataFromDevice = null;
                        }

                        setResult(Activity.RESULT_OK);

                        finish();

                    }else {

                        setResult(Activity.RESULT_OK);
                        finish();

                    }

                    break;

            }
        }
    };
    /**
     * True until collection starts. While it is true, each lead report feeds the stability
     * counters, and disconnectedRemoteDevice sets it back so the counting starts over.
     */
    private boolean is_first = true;

    /**
     * Builds a loading dialog that cannot be cancelled, with an animated drawable loaded by Glide.
     * Neither back nor an outside touch closes it; it is dismissed only in onDestroy.
     */
    private void initDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.loadingss, null);
        ImageView iv_gif = view.findViewById(R.id.iv_gif);

        // Returning here leaves loadDialog null for the rest of the session.
        if (isFinishing() || isDestroyed()) {
            return;//这里防止 Glide加载图片报错
        }
        Glide.with(this).load(R.drawable.ys).into(iv_gif);

        loadDialog = new Dialog(this, R.style.common_dialog);
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.setCancelable(false);
        loadDialog.setContentView(view);
    }

    /**
     * The dialog, user id and cached macs are prepared before any path can reach initEcg, and the
     * views and timer exist before any monitor callback can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Utils.setDarkStatusBarText(this, true,R.color.new_title_color);

        setContentView(R.layout.activity_collect);

        // Keeps the display on for the whole session, which can span the two-minute wait plus
        // collection and upload.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        systemTTS = SystemTTS.getInstance(getApplicationContext());

        initDialog();

        // Any request made here is answered in onRequestPermissionsResult under code 1005, the
        // same code that checkPermissionBeforeCollect uses.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            //请求权限

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1005);
        }

        getUserInfo();

        //获取扫描到的mac
        getDeviceMac();

        // Keeps the not-found prompt silent at first. The countdown turns it on when 96 s are
        // left.
        is_play_wssdsb = false;

        // initListener starts the two-minute countdown here, before Bluetooth or the device is
        // ready, so the wait for stable leads is counted from launch.
        initView();
        initListener();

        mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the radio is off, message 7 turns it on and then runs the permission check. Either
        // way, initEcg is reached only through checkPermissionBeforeCollect.
        if (!mBTAdapter.isEnabled()) {
            Log.e("TAG", "!mBTAdapter.isEnabled()------1" );
            handler.sendEmptyMessage(7);
        } else {
            //检测权限
            handler.removeMessages(7);
            Log.e("TAG", "checkPermissionBeforeCollect------1" );
            checkPermissionBeforeCollect();
        }
    }

    /**
     * Each lead picture has a static image and an animated twin for the detached state. The twins
     * start hidden, and refreshPower_LeadFall switches visibility within each pair.
     * setLoopCount(0) makes each GIF loop without end.
     */
    private void initView() {

        iv_power_status = findViewById(R.id.iv_power_status);
        tv_power_status = findViewById(R.id.tv_power_status);
        tv_v123456 = findViewById(R.id.tv_v123456);
        iv_bg_reconnect = findViewById(R.id.iv_bg_reconnect);

        iv_bg = findViewById(R.id.iv_bg);

        iv_lt = findViewById(R.id.iv_lt);
        iv_lt_gif = findViewById(R.id.iv_lt_gif);
        GifDrawable gifLt = (GifDrawable) iv_lt_gif.getDrawable();
        gifLt.setLoopCount(0);
        iv_lt_gif.setVisibility(View.GONE);

        iv_rt = findViewById(R.id.iv_rt);
        iv_rt_gif = findViewById(R.id.iv_rt_gif);
        GifDrawable gifRt = (GifDrawable) iv_rt_gif.getDrawable();
        gifRt.setLoopCount(0);
        iv_rt_gif.setVisibility(View.GONE);

        iv_lb = findViewById(R.id.iv_lb);
        iv_lb_gif = findViewById(R.id.iv_lb_gif);
        GifDrawable gifLb = (GifDrawable) iv_lb_gif.getDrawable();
        gifLb.setLoopCount(0);
        iv_lb_gif.setVisibility(View.GONE);

        iv_rb = findViewById(R.id.iv_rb);
        iv_rb_gif = findViewById(R.id.iv_rb_gif);
        GifDrawable gifRb = (GifDrawable) iv_rb_gif.getDrawable();
        gifRb.setLoopCount(0);
        iv_rb_gif.setVisibility(View.GONE);

        iv_show_gif5 = findViewById(R.id.iv_show_gif5);
        GifDrawable gifShow5 = (GifDrawable) iv_show_gif5.getDrawable();
        gifShow5.setLoopCount(0);
        iv_show_gif5.setVisibility(View.GONE);

        // Unlike the other animations, this one is not hidden here. discoveryFinish,
        // connectedSuccess and disconnectedRemoteDevice switch it later.
        iv_show_gif6 = findViewById(R.id.iv_show_gif6);
        GifDrawable gifShow6 = (GifDrawable) iv_show_gif6.getDrawable();
        gifShow6.setLoopCount(0);

        tv_content = findViewById(R.id.tv_content);

        rl_lead_bg = findViewById(R.id.rl_lead_bg);

        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
    }

    private void getUserInfo() {

        userInfo = new EcgUserInfo();

        // An empty or missing "app_user_id" leaves userInfo without a user id, and uploadBin later
        // posts message 9 for it.
        app_user_id =  getIntent().getStringExtra("app_user_id");

        Log.e("TAG", "app_user_id:" + app_user_id );
        if(!TextUtils.isEmpty(app_user_id)) {
            userInfo.setUserId(app_user_id);
        }

    }

    //获取扫描到的mac
    private void getDeviceMac() {
        //获取扫描到的设备列表
        String cache = FileUtil.getCache(this, cacheFileName);
        // An empty or missing cache leaves datas_mac as it is. A non-empty cache replaces its
        // contents.
        if (!TextUtils.isEmpty(cache)) {
            datas_mac.clear();

            try {
                // Expects a JSON array of objects. If the text does not parse, the constructor
                // throws and the list stays cleared and empty. A missing key yields an empty
                // string from optString.
                JSONArray jsonArray = new JSONArray(cache);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Of the three fields read, only mac goes into datas_mac.
                    String sn = jsonObject.optString("sn");
                    String mac = jsonObject.optString("mac");
                    String size = jsonObject.optString("size");

                    DeviceBean deviceBean = new DeviceBean();
                    deviceBean.setSn(sn);
                    deviceBean.setMac(mac);
                    deviceBean.setSize(size);

                    datas_mac.add(mac);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the monitor with this activity, the ids of the views it draws into and the cached
     * macs, and overrides its callbacks to drive this screen. It is reached from
     * checkPermissionBeforeCollect or from onRequestPermissionsResult once the permissions are
     * granted.
     */
    private void initEcg() {


                    interactMonitorData = new InteractMonitorData(this, R.id.rl_disgest_view, true, R.id.rootview, 1,
                            "cc1612", datas_mac,R.id.knx_img_loading) {

                        // Shows the seconds of collection that are left. At 0 the text and voice
                        // switch to the uploading notice, which replaces the countdown text
                        // written just before.
                        @Override
                        public void refreshExtraLeftTime(final int leftTime) {

                            tv2.setVisibility(View.GONE);

                                    if (tv1 != null){
                                          tv1.setText("采集中 "+ leftTime + "  秒");
                                    }

                                    if(leftTime == 0){
                                        tv1.setText("正在上传，请稍候...");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            systemTTS.playText("正在上传");
                                        }
                                    }
                        }

                        // With flag true, the file at binPath is uploaded and index travels into
                        // ECGData. With false, the steps of message 9 run: the UI part inside
                        // runOnUiThread, and the end command and the delayed message 8 from the
                        // calling thread.
                        @Override
                        public void binFileIsAlreadySave(boolean flag, final String binName,
                                                         final String binPath,final int index) {

                            Log.e("TAG", "binFileIsAlreadySave:" + flag + "------" + binName + "---------"  + binPath  + "----------"  + index );

                            if(flag){
                                //构建的上传 bin文件到服务器
                                uploadBin(binName, binPath,index);
                            }else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if ( tv1 != null){
                                            tv1.setText("上传失败，请重新采集");
                                        }
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            systemTTS.playText("上传失败  请重新采集");
                                        }
                                        Toast.makeText(CollectActivity.this, "网络异常，上传失败，请重新扫码采集", Toast.LENGTH_SHORT).show();

                                        setResult(Activity.RESULT_OK);
                                        if (loadDialog != null){
                                            if(!loadDialog.isShowing()) {
                                                loadDialog.show();
                                            }
                                        }
                                    }
                                });

                                Log.e("TAG","readEndcontains----1 ");
                                if(AppBluetoothMsg.g_receiveDataFromDevice != null){
                                    AppBluetoothMsg.g_receiveDataFromDevice.sendEndCmdToDevice();
                                }
                                handler.sendEmptyMessageDelayed(8,2000);
                            }
                        }

                        //回传0-4个数据，0-最低电量，4-最高电量
                        //刷新 导联脱落和电量状态
                        @Override
                        public void refreshPower_LeadFall(int powerSize, int[] lead) {


                            // Each report updates the battery display first. Levels 0 to 4 pick
                            // the label and icon from lowest to full. Any other value, for example
                            // 5 or -1, shows "--" with the default icon.
                            power_status = powerSize;

                            //电量状态
                            if (powerSize == 0) {
                                tv_power_status.setText("超低电");
                                Glide.with(CollectActivity.this).load(R.mipmap.icon_caijixindian_kumedianliang).into(iv_power_status);
                            } else if (1 == powerSize) {
                                tv_power_status.setText("低电量");
                                Glide.with(CollectActivity.this).load(R.mipmap.icon_caijixindian_didianliang).into(iv_power_status);
                            } else if (2 == powerSize) {
                                tv_power_status.setText("中电量");
                                Glide.with(CollectActivity.this).load(R.mipmap.icon_caijixindian_zhongdianliang).into(iv_power_status);
                            } else if (3 == powerSize) {
                                tv_power_status.setText("高电量");
                                Glide.with(CollectActivity.this).load(R.mipmap.icon_caijixindian_gandianliang).into(iv_power_status);
                            } else if (4 == powerSize) {
                                tv_power_status.setText("满电量");
                                Glide.with(CollectActivity.this).load(R.mipmap.icon_caijixindian_mandianliang).into(iv_power_status);
                            } else {
                                tv_power_status.setText("--");
                                Glide.with(CollectActivity.this).load(R.mipmap.icon_caijixindian_morendianliang).into(iv_power_status);
                            }

                            //导联状态
                            if (lead != null && lead.length == 8) {
                                // This block runs only for a non-null array of exactly eight
                                // flags. Any other array skips all lead handling, including the
                                // stability counting.
                                String str_lead = "";

                                //         * lead长度为8，
                                //         * 依次为：LI、LII、V1、V2、V3、V4、V5、V6导联
                                //         * 置1：代表对应导联有脱落，否则为0

                                int lead1 = lead[0]; //LI
                                int lead2 = lead[1]; //LII
                                int lead3 = lead[2]; //V1
                                int lead4 = lead[3]; //V2
                                int lead5 = lead[4]; //V3
                                int lead6 = lead[5]; //V4
                                int lead7 = lead[6]; //V5
                                int lead8 = lead[7]; //V6

                                // While is_first holds, number_status adds up the eight flags. A
                                // zero sum increments number_now, and any non-zero sum resets both
                                // counters.
                                if (is_first){

                                    Log.e("TAG", "" );
                                    // Example: reports 1 to 185 are all zero, so number_now is
                                    // 185. If report 186 has V3 detached, the sum is 1, both
                                    // counters reset, and 186 more clean reports are needed.
                                    // Between reports number_status is always 0.
                                    number_status = number_status + lead1 + lead2 + lead3 + lead4 + lead5 + lead6 + lead7 + lead8;

                                    Log.e("TAG", "总和：" + number_status );

                                    if(number_status == 0){
                                        number_now = number_now + 1;
                                    }else {
                                        number_now = 0;
                                        number_status = 0;
                                    }

                                    // An exact match is enough because counting stops once
                                    // is_first turns false, so number_now never passes
                                    // number_total while counting.
                                    if (number_now == number_total){
                                        is_can_collect = true;
                                    }

                                }

                                if (is_can_collect){

                                    // is_first is cleared before message 1 is posted, so later
                                    // reports neither count nor post it again. return_main "0"
                                    // records that collection has begun, which
                                    // disconnectedRemoteDevice checks.
                                    if (is_first){
                                        is_first = false;
                                        // 显示读秒
                                        handler.sendEmptyMessageDelayed(1,1000);
                                        return_main = "0";
                                    }
                                }

                                // LI drives the top-left picture and LII the bottom-left one. Each
                                // flag of 1 adds its numeral to str_lead and shows the animated
                                // twin.
                                if (lead1 == 1) {
                                    str_lead = str_lead + "Ⅰ ";
                                    iv_lt.setVisibility(View.GONE);
                                    iv_lt_gif.setVisibility(View.VISIBLE);
                                } else {
                                    iv_lt.setVisibility(View.VISIBLE);
                                    iv_lt_gif.setVisibility(View.GONE);
                                }

                                if (lead2 == 1) {
                                    str_lead = str_lead + "Ⅱ ";
                                    iv_lb.setVisibility(View.GONE);
                                    iv_lb_gif.setVisibility(View.VISIBLE);
                                } else {
                                    iv_lb.setVisibility(View.VISIBLE);
                                    iv_lb_gif.setVisibility(View.GONE);
                                }

                                // If both limb leads are detached, the top-right picture animates
                                // too; if both are attached, all three are static. With exactly
                                // one detached, the top-right picture keeps its last state.
                                if (lead1 == 1 && lead2 == 1) {

                                    iv_lt.setVisibility(View.GONE);
                                    iv_lt_gif.setVisibility(View.VISIBLE);

                                    iv_rt.setVisibility(View.GONE);
                                    iv_rt_gif.setVisibility(View.VISIBLE);

                                    iv_lb.setVisibility(View.GONE);
                                    iv_lb_gif.setVisibility(View.VISIBLE);
                                }
                                if (lead1 == 0 && lead2 == 0) { //正常

                                    iv_lt.setVisibility(View.VISIBLE);
                                    iv_lt_gif.setVisibility(View.GONE);

                                    iv_rt.setVisibility(View.VISIBLE);
                                    iv_rt_gif.setVisibility(View.GONE);

                                    iv_lb.setVisibility(View.VISIBLE);
                                    iv_lb_gif.setVisibility(View.GONE);
                                }

                                // If any chest lead is detached, the V1-V6 highlight and its
                                // animation are shown. The individual chest leads appear only in
                                // the text.
                                if (lead3 == 1 || lead4 == 1 || lead5 == 1 || lead6 == 1 || lead7 == 1 || lead8 == 1) {   //V1-V6任一脱落

                                    iv_show_gif5.setVisibility(View.VISIBLE);

                                    tv_v123456.setVisibility(View.VISIBLE);

                                } else {

                                    iv_show_gif5.setVisibility(View.GONE);

                                    tv_v123456.setVisibility(View.GONE);

                                }

                                if (lead3 == 1) {   //v1-v6
                                    str_lead = str_lead + "V1 ";
                                }
                                if (lead4 == 1) {
                                    str_lead = str_lead + "V2 ";
                                }
                                if (lead5 == 1) {
                                    str_lead = str_lead + "V3 ";
                                }
                                if (lead6 == 1) {
                                    str_lead = str_lead + "V4 ";
                                }
                                if (lead7 == 1) {
                                    str_lead = str_lead + "V5 ";
                                }
                                if (lead8 == 1) {
                                    str_lead = str_lead + "V6";
                                }

                                // The bottom-right picture animates only when all eight leads are
                                // detached at once.
                                if (((lead1 == 1) && (lead2 == 1) && (lead3 == 1) && (lead4 == 1) && (lead5 == 1) && (lead6 == 1) && (lead7 == 1) && (lead8 == 1))) {
                                    iv_rb.setVisibility(View.GONE);
                                    iv_rb_gif.setVisibility(View.VISIBLE);
                                } else {
                                    iv_rb.setVisibility(View.VISIBLE);
                                    iv_rb_gif.setVisibility(View.GONE);
                                }

                                // Example: leads I, V1 and V6 detached give "Ⅰ V1 V6", 7
                                // characters, shown on one line before the suffix. All eight
                                // detached give 21 characters, over the limit of 16, so the suffix
                                // moves to a second line.
                                if (!"".equals(str_lead.trim())) {
                                    if (str_lead.length() > 16) {
                                        tv_content.setText(str_lead + "\n" + "导联脱落");
                                    } else {
                                        tv_content.setText(str_lead + "导联脱落");
                                    }

                                    if (is_play_daolian) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            systemTTS.playText("导联异常");
                                        }
                                        is_play_daolian = false;
                                    }

                                } else {
                                    // With no lead detached, the calm-breathing prompt replaces
                                    // any earlier lead text, both before and during collection.
                                    tv_content.setText("请保持平静状态，正常均匀呼吸，不要说话和移动");
                                }
                            }
                        }

                        // Only reports the link in the status line. The lead picture area appears
                        // later, in connectedSuccess.
                        @Override
                        public void connectedRemoteDevice() {

                            Log.e("TAG","connectedRemoteDevice:" );

                            tv_content.setText("连接成功");

                        }

                        //设备断开连接
                        @Override
                        public void disconnectedRemoteDevice() {

                            // Puts the screen into reconnect mode, drops the link, cancels the
                            // current collection and starts the search again.
                            Log.e("TAG","disconnectedRemoteDevice:" );

                            if (tv_content != null){
                                tv_content.setText("正在重连...");
                            }

                            iv_show_gif6.setVisibility(View.GONE);

                            //背景更换为：设备重连
                            iv_bg_reconnect.setVisibility(View.VISIBLE);

                            tv_v123456.setVisibility(View.GONE);

                            // After the reset, the leads must again read attached for 186 reports
                            // in a row before collection restarts.
                            number_status = 0;
                            is_first = true;
                            is_can_collect = false;
                            number_total = 186;
                            number_now = 0;

                            if (tv1 != null){
                                tv1.setText("");
                            }

                            if (AppBluetoothMsg.g_receiveDataFromDevice != null) {
                                AppBluetoothMsg.g_receiveDataFromDevice.disconnectDevice();
                            }

                            if (interactMonitorData != null) {
                                interactMonitorData.cancelCurrentCollectAction();
                                interactMonitorData.startSearch();
                            }

                            // A new countdown starts only if collection had begun. It runs from
                            // countDownInt_sy: if collection began with 80 s left, the new timer
                            // starts from about 80 s, not 120 s.
                            if ("0".equals(return_main)){

                                tv2.setVisibility(View.VISIBLE);
                                tv1.setVisibility(View.VISIBLE);

                                countDownInt = countDownInt_sy;

                                initListener();

                            }

                        }

                        // The radio-state callbacks that follow only log. The screen does not
                        // change when Bluetooth goes off or on during the session.
                        @Override
                        public void bluetoothOffing() {
                            Log.e("TAG","bluetoothOffing:" );
                        }

                        //蓝牙断开
                        @Override
                        public void bluetoothOff() {

                            Log.e("TAG","bluetoothOff:" );
                        }

                        //蓝牙打开中
                        @Override
                        public void bluetoothOning() {
                            Log.e("TAG","bluetoothOning:" );
                        }

                        //蓝牙打开
                        @Override
                        public void bluetoothOn() {
                            Log.e("TAG","bluetoothOn:" );
                        }

                        //设备搜索完毕
                        @Override
                        public void discoveryFinish(int deviceCount) {
                            // A count of 1 is handled as no device found. Any other count shows
                            // the connecting text.
                            Log.e("TAG","discoveryFinish:" + deviceCount );

                            //1:未搜索到设备
                            if (deviceCount == 1) {
                                
                                // The not-found screen and voice prompt appear only while
                                // is_play_wssdsb allows, and then the gate closes.
                                if(tv_content != null && is_play_wssdsb){

                                    tv_v123456.setVisibility(View.GONE);

                                    //背景更换为：设备未搜索到
                                    iv_bg_reconnect.setVisibility(View.GONE);
                                    iv_show_gif6.setVisibility(View.VISIBLE);

                                    tv_content.setText("未搜索到设备，请确认心电仪电源已打开或重新启动心电仪");

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        systemTTS.playText("未搜索到设备  请打开设备电源");
                                    }
                                    is_play_wssdsb = false;
                                }

                                // The search restarts after every such result, even when the
                                // prompt stays silent.
                                if (interactMonitorData != null) {
                                    interactMonitorData.startSearch();
                                }
                            } else {
                                if (tv_content != null) {
                                    tv_content.setText("设备连接中...");
                                }
                            }
                        }

                        // The remaining overrides, apart from connectedSuccess, either log or do
                        // nothing.
                        @Override
                        public void sendHolterCmdResult(boolean isSuccess) {
                            Log.e("TAG", "sendHolterCmdResult:" + isSuccess );
                        }

                        @Override
                        public void heartRateChangeCallBack(int heartRate) {

                        }

                        @Override
                        public void totalPackageIndex(int i) {
                        }

                        // Shows the lead picture area and hides the not-found and reconnect
                        // visuals. Clearing return_main means a disconnect before collection
                        // starts again does not restart the countdown, and the not-found prompt is
                        // armed again.
                        @Override
                        public void connectedSuccess() {
                            rl_lead_bg.setVisibility(View.VISIBLE);
                            iv_show_gif6.setVisibility(View.GONE);
                            //背景更换为：导联正常
                            iv_bg_reconnect.setVisibility(View.GONE);
                            iv_show_gif6.setVisibility(View.GONE);

                            is_play_wssdsb = true;
                            return_main = "";

                        }

                        @Override
                        public void getVersionFailed() {
                            Log.e("TAG","getVersionFailed:" );
                        }

                    };

                // Scanning begins as soon as the monitor exists. discoveryFinish and the
                // connection callbacks carry on from there.
                interactMonitorData.startSearch();

    }

    /**
     * Number of consecutive reports with all leads attached that is needed before collection.
     * disconnectedRemoteDevice sets it to 186 again.
     */
    private int number_total = 186;
    /**
     * Becomes true when number_now reaches number_total and stays true until a disconnect.
     */
    private boolean is_can_collect = false;
    /**
     * Count of consecutive clean reports. It resets on any detached lead and on disconnect.
     */
    private int number_now = 0;
    private int number_status = 0;

    /**
     * 上传bin文件    server数据传输
     *
     * @param binName
     * @param binPath
     * @param index
     */
    private void uploadBin(final String binName, final String binPath, final int index) {

        // Checks network and user id, reads the last location, builds ECGData and the measurement
        // JSON, and posts the file with its form fields. The result comes back as message 5 on
        // acceptance or message 9 on failure.
        Log.e("TAG", "uploadBin------------");

        // judgeNetWorkStatus only confirms that an active network is available. A server that
        // cannot be reached shows up later, in onFailure.
        if (!judgeNetWorkStatus(this)) {
            handler.sendEmptyMessage(9);
            return;
        }

        if (TextUtils.isEmpty(app_user_id)) {
            handler.sendEmptyMessage(9);
            return;
        }

        final String url = Urls.uploadBinFile(CollectActivity.this, app_user_id);

        Log.e("TAG", "url:" + url);

        Location location;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            // Uses the last fix cached by the network provider. This can be null, and then both
            // data objects get empty latitude and longitude.
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Reads the mac and firmware version of the device connected at upload time from the
        // global receiver.
        targetMac = AppBluetoothMsg.g_receiveDataFromDevice.getTargetMac();

        currentDeviceVersion = "" + AppBluetoothMsg.g_receiveDataFromDevice.getRemoteConnectedDeviceVersion();

        ECGData ecgData;
        // The two ECGData constructions differ only in latitude and longitude.
        if (null != location) {
            ecgData = new ECGData(binName,
                    binPath,
                    System.currentTimeMillis(),
                    targetMac,
                    currentDeviceVersion,
                    "" + Build.BRAND,
                    "" + Build.MODEL,
                    "1.5.1",
                    getPackageName(),
                    "Android" + Build.VERSION.RELEASE,
                    "" + location.getLatitude(),
                    "" + location.getLongitude(),
                    getVersionName(this),
                    "" + index);
        } else {
            ecgData = new ECGData(binName,
                    binPath,
                    System.currentTimeMillis(),
                    targetMac,
                    currentDeviceVersion,
                    "" + Build.BRAND,
                    "" + Build.MODEL,
                    "1.5.1",
                    getPackageName(),
                    "Android" + Build.VERSION.RELEASE,
                    "",
                    "",
                    getVersionName(this),
                    "" + index);
        }

        Log.e("TAG", "ecgData:" + new Gson().toJson(ecgData));

        // measure_para is sent with empty interval, axis and heart-rate fields. Only the location
        // can be filled.
        MeasurParaBean measurParaBean = new MeasurParaBean();
        measurParaBean.setPRInt("");
        measurParaBean.setQRSInt("");
        measurParaBean.setPRTAxis("");
        measurParaBean.setQTInt("");
        measurParaBean.setQTCInt("");
        if (null != location) {
            measurParaBean.setLatitude("" + location.getLatitude());
            measurParaBean.setLongitude("" + location.getLongitude());
        } else {
            measurParaBean.setLatitude("");
            measurParaBean.setLongitude("");
        }
        measurParaBean.setAvgHeartRate("");


        File binFile = new File(binPath);

        final String ecgParaJsonStr = getEcgPara(ecgData);

        MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
        // OkHttp reads the file from binPath when the request body is written, so the file must
        // still exist when the call runs.
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_OCTET_STREAM, binFile);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("phys_sign", "")
                .addFormDataPart("ecg", binFile.getName(), fileBody)
                .addFormDataPart("ecg_reason", "2")
                .addFormDataPart("source", "KNX_AEM")
                .addFormDataPart("pacemaker_ind", "-1")
                .addFormDataPart("doctor", "")
                .addFormDataPart("member", "" + app_user_id)
                .addFormDataPart("measure_para", new Gson().toJson(measurParaBean))
                .addFormDataPart("project", "")
                .addFormDataPart("device_para", ecgParaJsonStr)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Each upload builds a new client with 30 s connect and read timeouts.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Log.e("TAG", "IOException:" + e.getMessage());
                // On a timeout, a new call of the same request is queued with this same callback.
                // Any other IO error posts message 9.
                if (e instanceof SocketTimeoutException) {
                    okHttpClient.newCall(call.request()).enqueue(this);
                } else {
                    handler.sendEmptyMessage(9);
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Runs on an OkHttp thread, and results go back through handler. A server "code"
                // of 0 means accepted (message 5), and any other value or a body that is not JSON
                // means failure (message 9).
                String result = response.body().string();

                Log.e("TAG", "" + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e("TAG", "------object result:" + jsonObject.toString());

                    if (jsonObject.optInt("code") == 0) {
                        Log.e("TAG", "code==0");
                        handler.sendEmptyMessage(5);
                    } else {
                        Log.e("TAG", "code==-1");
                        handler.sendEmptyMessage(9);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(9);
                }
            }
        });
    }

    /**
     * The result becomes terminal_sn in device_para. An empty Build.SERIAL is replaced by a fixed
     * not-obtained label.
     */
    private String getDeviceSN() {

        String serial = Build.SERIAL;
        if (!TextUtils.isEmpty(serial)) {
            return serial;
        }
        return "未获取到";
    }

    /**
     * Copies the app version, OS, device mac and version, and phone brand and model from ECGData
     * into an EcgParaBean, adds the serial, and returns the Gson JSON used for the device_para
     * form field.
     */
    private String getEcgPara(ECGData ecgData) {
        EcgParaBean contentJsonObj = new EcgParaBean();
        contentJsonObj.setApp_version(ecgData.getAppVersion());
        contentJsonObj.setTerminal_os(ecgData.getTerminalOs());
        contentJsonObj.setDevice_mac(ecgData.getDeviceMac());
        contentJsonObj.setDevice_version(ecgData.getDeviceVersion());
        contentJsonObj.setTerminal_brand(ecgData.getTerminalBrand());
        contentJsonObj.setTerminal_model(ecgData.getTerminalMode());
        contentJsonObj.setTerminal_sn(getDeviceSN());
        Log.e("TAG", "device_para:" + new Gson().toJson(contentJsonObj));
        return new Gson().toJson(contentJsonObj);
    }

    /**
     * Returns the app's versionName from the package manager, or an empty string if the lookup
     * throws.
     */
    public static synchronized String getVersionName(Context ctx) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }


    /**
     * Starts a new countdown of countDownInt ms with one-second ticks and stores it in timer. Any
     * earlier instance in that field is not cancelled here.
     */
    private void initListener() {

        timer = new CountDownTimer(countDownInt, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                countDownInt_sy = millisUntilFinished;

                long i = millisUntilFinished / 1000;

                // Example: with the default 120 000 ms, i reaches 96 about 24 s in, and from then
                // on the not-found prompt may play once.
                if(i == 96){
                    is_play_wssdsb = true;
                }

                tv1.setText("" + (millisUntilFinished / 1000));
            }

            // Reaching zero before collection starts ends the session with the same sequence as
            // the back key. Message 8 closes it two seconds later.
            @Override
            public void onFinish() {

                if (loadDialog != null){
                    if(!loadDialog.isShowing()) {
                        loadDialog.show();
                    }
                }

                Log.e("TAG","readEndcontains----1 ");
                if(AppBluetoothMsg.g_receiveDataFromDevice != null){
                    AppBluetoothMsg.g_receiveDataFromDevice.sendEndCmdToDevice();
                }
                handler.sendEmptyMessageDelayed(8,2000);

            }
        };
        timer.start();

    }

    @Override
    protected void onDestroy() {

        // Example: a last level of 0 or 1 sends power "0", and a level of 3 sends "1". Any
        // reported value other than 0 or 1 counts as "1".
        if (power_status != 5) {

            Intent intentPower = new Intent();
            intentPower.setAction("powerStatus");
            if (power_status == 0 || power_status == 1) {
                intentPower.putExtra("power", "0");
            } else {
                intentPower.putExtra("power", "1");
            }

            sendBroadcast(intentPower);
        }

        // Uses the same "powerStatus" action. can_scan "0" is sent on every exit except the one
        // through message 5.
        if (!is_start_Re) {
            Intent sendIntent = new Intent();
            sendIntent.setAction("powerStatus");
            sendIntent.putExtra("can_scan", "0");
            sendBroadcast(sendIntent);
        }

        // The timer is cancelled and the monitor destroyed before the global receiver, the same
        // order message 8 uses.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (interactMonitorData != null){
            interactMonitorData.destroyAction();
            interactMonitorData = null;

            Log.e("TAG","readEndcontains----4 ");
        }
        if(AppBluetoothMsg.g_receiveDataFromDevice != null){
            AppBluetoothMsg.g_receiveDataFromDevice.destroy();
            AppBluetoothMsg.g_receiveDataFromDevice = null;
        }

        // A dialog that is still showing is dismissed before the activity's window goes away.
        if (loadDialog != null){
            if(loadDialog.isShowing()) {
                loadDialog.dismiss();
            }
        }
        Log.e("TAG", "onDestroy() " );

        super.onDestroy();
    }

    /**
     * 处理按键，返回键结束采集
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The navigation keys listed here break out of the switch and go to the default handling.
        // Only back is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_SETTINGS:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            // Returning true stops the default back action from finishing at once. The activity
            // closes through message 8 after the end command has been sent.
            case KeyEvent.KEYCODE_BACK:

                setResult(Activity.RESULT_OK);
                if (loadDialog != null){
                    if(!loadDialog.isShowing()) {
                        loadDialog.show();
                    }
                }

                Log.e("TAG","readEndcontains----1 ");
                if(AppBluetoothMsg.g_receiveDataFromDevice != null){
                    AppBluetoothMsg.g_receiveDataFromDevice.sendEndCmdToDevice();
                }
                handler.sendEmptyMessageDelayed(8,2000);

                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 动态申请的权限回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles request code 1005, the code both requests use. If the first four results are
        // granted, acquisition starts. Otherwise the activity finishes, and it first offers the
        // settings dialog when no rationale is to be shown. Empty results are a request cancelled
        // because another one was still open.
        if (requestCode == 1005 && grantResults.length > 0) {

            // Results are read only on API 23 and above. Below that, this callback changes
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                //权限打开成功
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(CollectActivity.this, "打开权限成功", Toast.LENGTH_SHORT).show();
                    initEcg();
                } else {
                    // Only the first permission in the request decides whether the settings dialog
                    // is offered.
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    if (!showRationale) {
                        //用户选择了不再询问
                        showDialogTipUserGoToAppSetting();
                    } else {
                        //打开权限不成功
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * The dialog offers the app settings page, or a cancel that finishes with RESULT_OK. It cannot
     * be dismissed any other way.
     */
    private void showDialogTipUserGoToAppSetting() {
        new AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("请在-应用设置-权限-中，允许自助心电使用定位权限来获取地理位置")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    //启动时，采集前，检测一下权限
    private void checkPermissionBeforeCollect() {
        // If all four permissions are held, or the API level is below 23, initEcg starts at once.
        // Otherwise they are requested, and initEcg waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ){
                initEcg();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1005);
            }
        } else {
            initEcg();
        }
    }



    /**
     * Opens this app's system details screen, where the user can grant the permissions. It is
     * started with request code 123.
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    /**
     * 说明:  检测网络是否可用
     *
     * @param context Activity or service
     * @return
     */
    private boolean judgeNetWorkStatus(Context context) {
        // A null context or no active network gives false. Otherwise the result is the active
        // network's isAvailable value.
        boolean NetWorkFlag = false;
        if (context != null) {
            // 检测本地网络是否连通
            ConnectivityManager mCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = mCM.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {

                NetWorkFlag = activeNetworkInfo.isAvailable();

            }
        }
        return NetWorkFlag;
    }

}
