package com.rennevex.knxaem.interact;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.rennevex.knxaem.R;
import com.rennevex.knxaem.bean.DeviceBean;
import com.rennevex.knxaem.tools.FileUtil;
import com.rennevex.knxaem.tools.Urls;
import com.rennevex.knxaem.tools.Utils;
import com.rennevex.knxaem.tools.tts.SystemTTS;
import com.rennevex.knxaem.widget.RibbonEditText;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDeviceActivity extends Activity {
    private static final String cacheFileName = "MyDevice.txt";
    private List<DeviceBean> datas = new ArrayList<>();
    private TextView tv_sn, tv1, tv_machine, tv_company, tv_version, tv_prompting;
    private RibbonEditText tv_check_number;
    String barcode = "";
    private CountDownTimer timer;
    private SystemTTS systemTTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDarkStatusBarText(this, true, R.color.new_title_color);
        setContentView(R.layout.activity_my_device_new);
        systemTTS = SystemTTS.getInstance(getApplicationContext());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            systemTTS.playText("请输入心电采集仪飘带序列号绑定设备");
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initListener();
    }

    private void initView() {
        String sp = FileUtil.getCache(this, cacheFileName);
        Log.e("TAG", "bindList:" + sp);
        if (!TextUtils.isEmpty(sp)) {
            datas.clear();
            try {
                JSONArray j = new JSONArray(sp);
                for (int i = 0; i < j.length(); i++) {
                    JSONObject o = j.optJSONObject(i);
                    String sn = o.optString("sn");
                    String mac = o.optString("mac");
                    String size = o.optString("size");
                    DeviceBean dbn = new DeviceBean();
                    dbn.setSn(sn);
                    dbn.setMac(mac);
                    dbn.setSize(size);
                    datas.add(dbn);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        tv_sn = findViewById(R.id.tv_sn);
        tv_check_number = findViewById(R.id.tv_check_number); //获得输入框焦点
        tv_version = findViewById(R.id.tv_version);
        tv1 = findViewById(R.id.tv1);
        tv_machine = findViewById(R.id.tv_machine);
        tv_company = findViewById(R.id.tv_company);
        tv_prompting = findViewById(R.id.tv_prompting);
        tv_machine.setText("机器号：" + getDeviceSN());
        String version = "";
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv_version.setText("版本号：" + version);
        if (datas.size() > 0) {
            tv_sn.setText("序列号：" + datas.get(0).getSn());
            tv_prompting.setText("您已绑定设备，序列号：" + datas.get(0).getSn());
        } else {
            tv_sn.setText("序列号：未绑定");
            tv_prompting.setText("未绑定设备");
        }
        tv_check_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //隐藏输入法
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    String trim = tv_check_number.getText().toString().trim();
                    if (TextUtils.isEmpty(trim)) {
                        Toast.makeText(MyDeviceActivity.this, "序列号不能为空", Toast.LENGTH_SHORT).show();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            systemTTS.playText("序列号不能为空");
                        }
                    } else {
                        if (trim.contains(" ")) {
                            trim = trim.replace(" ", "");
                        }
                        //请求接口
                        addMac(trim);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private String getDeviceSN() {
        return Build.SERIAL;
    }

    private void initListener() {
        timer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long s = (millisUntilFinished / 1000);
                tv1.setText("" + s);
            }

            @Override
            public void onFinish() {
                setResult(RESULT_OK);
                finish();
            }
        };
        timer.start();
    }

    private void addMac(final String sn) {
        Log.e("TAG", "sn" + sn);
        String sn_ok = sTwoB(sn);
        Log.e("TAG", "sn_ok" + sn_ok);
        if (TextUtils.isEmpty(sn_ok)) {
            Toast.makeText(MyDeviceActivity.this, "SN号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtils
                .post()
                .url(Urls.sn_belt(MyDeviceActivity.this))
                .addParams("sn_belt", sn_ok)
                .build()
                .execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(MyDeviceActivity.this, "网络或服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        String s = response.toString();
                        Log.e("TAG", "addMac:" + s);
                        try {
                            JSONObject object = new JSONObject(s);
                            if ("0".equals(object.optString("code"))) {

                                //保存绑定设备
                                datas.clear();
                                JSONObject j = object.optJSONObject("datas");
                                String mac_addr = j.optString("mac_addr");
                                DeviceBean dbn = new DeviceBean();
                                dbn.setSn(sn_ok);
                                dbn.setMac(mac_addr);
                                datas.add(dbn);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (datas.size() > 0) {
                                            tv_sn.setText("序列号：" + datas.get(0).getSn());
                                            tv_prompting.setText("您已绑定设备，序列号：" + datas.get(0).getSn());
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                                systemTTS.playText("绑定成功");
                                            }
                                            // Closes 3 s later, so the text shows and the speech plays.
                                            tv_sn.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            }, 3000);
                                        } else {
                                            tv_sn.setText("序列号：未绑定");
                                            tv_prompting.setText("未绑定设备");
                                        }
                                    }
                                });
                                //保存本地
                                Log.e("TAG", "json:-----" + new Gson().toJson(datas));
                                FileUtil.setCache(new Gson().toJson(datas), MyDeviceActivity.this,
                                        cacheFileName, Context.MODE_PRIVATE);
                                setResult(RESULT_OK);

                            } else {
                                Toast.makeText(MyDeviceActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MyDeviceActivity.this, "网络或服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private String sTwoB(String str) {
        StringBuffer sb = new StringBuffer();
        char[] array = str.toCharArray();
        for (int index = 0; index < str.length(); index++) {
            if (array[index] >= 'a') {
                sb.append((array[index] + "").toUpperCase());
                continue;
            }
            sb.append(array[index] + "");
        }
        return sb.toString().trim().replace(" ", "");
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        setResult(RESULT_OK);
        super.onDestroy();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            char unicodeChar = (char) event.getUnicodeChar();
            barcode = barcode + unicodeChar;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { // 判断是否是回车事件
                if (barcode.contains("\u0000")) {
                    barcode = barcode.replace("\u0000", "");
                }
                if (!TextUtils.isEmpty(barcode)) {
                    if (barcode.contains("\n")) {
                        barcode = barcode.replace("\n", "");
                    }

                    if ("fhsy".equals(barcode)) {//退出扫描界面
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        tv_check_number.setText(barcode);
                        addMac(barcode);
                    }
                    barcode = "";
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
