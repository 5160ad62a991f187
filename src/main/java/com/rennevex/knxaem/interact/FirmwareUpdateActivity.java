package com.rennevex.knxaem.interact;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennevex.knxaem.R;
import com.rennevex.knxaem.bean.DeviceBean;
import com.rennevex.knxaem.tools.FileUtil;
import com.rennevex.knxaem.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateActivity extends Activity {
    private static final String cacheFileName = "MyDevice.txt";
    private List<DeviceBean> datas = new ArrayList<>();
    private TextView tv_sn, tv_check_number, tv_plase_scan, tv_machine,tv_company,tv_version;
    String barcode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDarkStatusBarText(this, true, R.color.new_title_color);
        setContentView(R.layout.activity_firmware_update);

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
        tv_check_number = findViewById(R.id.tv_check_number);
        tv_version= findViewById(R.id.tv_version);
        tv_plase_scan = findViewById(R.id.tv_plase_scan);
        tv_machine = findViewById(R.id.tv_machine);
        tv_company = findViewById(R.id.tv_company);
        tv_machine.setText("机器号：" + getDeviceSN());
        String version="";
        PackageManager manager=getPackageManager();
        try {
            PackageInfo info=manager.getPackageInfo(getPackageName(),0);
            version=info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv_version.setText("版本号："+version);
        if (datas.size() > 0) {
            tv_sn.setText("序列号：" + datas.get(0).getSn());
        } else {
            tv_sn.setText("序列号：未绑定");
        }
    }
    private String getDeviceSN() {
        return Build.SERIAL;
    }
    private void initListener() {

    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            char unicodeChar = (char) event.getUnicodeChar();
            barcode = barcode + unicodeChar;
        }
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { // 判断是否是回车事件
                if (barcode.contains("\u0000")) {
                    barcode = barcode.replace("\u0000", "");
                }
                if (!TextUtils.isEmpty(barcode) ) {
                    if (barcode.contains("\n")) {
                        barcode = barcode.replace("\n", "");
                    }
                    if("fhsy".equals(barcode)){//退出扫描界面
                        setResult(RESULT_OK);
                        finish();
                    }
                    barcode = "";
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
