/*
 * Screen for picking and binding an ECG device over Bluetooth. onCreate loads its layout by
 * resource name, requests permissions, starts a search through BluetoothListBinding with the
 * static handler, and sets up the static device list and adapter. Tapping an entry goes to
 * BluetoothItemClickListener, which shares lastClickTime, the dialogs, bluetoothBinding and
 * deviceHistory with the listeners it creates. onStop clears the list and destroys the binding.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.symetia.ecg.axd.lib.binding.bean.ECGEquipmentBean;
import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;
import com.symetia.ecg.axd.lib.upgrade.tools.BluetoothBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙列表显示，在这里做设备绑定
 */

public class BluetoothListActivity extends AppCompatActivity {

    /**
     * Created once when the class loads and shared by every instance; it is passed to each
     * BluetoothListBinding.
     */
    public static Handler handler = new BluetoothListHandler();
    LinearLayout ecgLayout;
    /**
     * Static, so these outlive an instance; each onCreate replaces them.
     */
    static ListView searchList;
    static List<String> deviceNames;
    static ArrayAdapter<String> deviceAdapter;
    /**
     * Read and written only by BluetoothItemClickListener for its 1500 ms tap guard.
     */
    long lastClickTime; //防止快速点击多次执行函数的时间
    BluetoothBinding bluetoothBinding;
    /**
     * Replaced by BindConfirmListener with the history parsed from shared preferences.
     */
    ArrayList<ECGEquipmentBean> deviceHistory = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name at runtime, so the host package must define
        // them. getIdentifier returns 0 when a name is missing.
        setContentView(getResources().getIdentifier("wr_activity_bluetooth_list", "layout", getPackageName()));
        findViewById(getResources().getIdentifier("wr_activity_return", "id", getPackageName())).setOnClickListener(new ReturnClickListener(this));

        //搜索、读写文件权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Requests do not block; codes 1, 5 and 3 tell the three requests apart in any result
            // callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.BLUETOOTH_PRIVILEGED},
                    5);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS},
                    3);
        }
        // The search starts without waiting for permission results.
        startBluetoothSearch();//开始搜索蓝牙
        searchList = findViewById(getResources().getIdentifier("wr_searchList", "id", getPackageName()));
        ecgLayout = findViewById(getResources().getIdentifier("wr_ecg_linear", "id", getPackageName()));
        // A fresh backing list for each onCreate. The adapter wraps it, so entries added to it
        // show once the adapter is notified.
        deviceNames = new ArrayList<>();         //发现设备
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceNames);
        searchList.setAdapter(deviceAdapter);
        findViewById(getResources().getIdentifier("wr_searchDeice", "id", getPackageName())).setOnClickListener(new SearchClickListener(this));
        // Field initializers run before onCreate, so itemClickListener is already set here.
        searchList.setOnItemClickListener(itemClickListener);
    }

    //绑定选中的蓝牙设备
    private AdapterView.OnItemClickListener itemClickListener = new BluetoothItemClickListener(this);

    /**
     * Builds the binding only on first use, fixing its model to "cc1612", and then starts a search
     * each time.
     */
    public final void startBluetoothSearch() {
        if (bluetoothBinding == null) {
            bluetoothBinding = new BluetoothListBinding(this, this, handler);
            bluetoothBinding.setModel("cc1612");
        }
        bluetoothBinding.startBTSearch();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ArrayAdapter.clear also empties the deviceNames list it wraps.
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();
        if (bluetoothBinding != null) bluetoothBinding.destroy();

    }

    /**
     * Created by BluetoothItemClickListener and dismissed by BindConfirmListener.
     */
    SelfDialogs bindDialog;//绑定
    SelfDialogs boundDialog;//已绑定
}
