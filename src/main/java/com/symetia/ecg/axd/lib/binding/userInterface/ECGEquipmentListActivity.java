/*
 * Shows the bound recorders saved as JSON under "ECGEquipmentHistory" and lets the user unbind
 * them. onCreate loads the list into deviceHistory, and the adapter reads that list live. Each
 * row's unbind button goes through UnbindClickListener and UnbindConfirmListener, which remove an
 * entry and call saveHistory() to write the whole list back and refresh the rows. deviceHistory is
 * the one copy that the adapter and the listeners share.
 */
package com.symetia.ecg.axd.lib.binding.userInterface;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symetia.ecg.axd.lib.R;
import com.symetia.ecg.axd.lib.binding.bean.ECGEquipmentBean;
import com.symetia.ecg.axd.lib.binding.utils.SharedPrefsUtil;
import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 已绑定设备列表，可解除绑定
 */
public class ECGEquipmentListActivity extends AppCompatActivity {
    /**
     * Starts empty, so with nothing saved the screen shows no rows instead of failing.
     */
    ArrayList<ECGEquipmentBean> deviceHistory = new ArrayList<>();
    EquipmentListAdapter adapter;
    /**
     * Held here so the unbind listeners can dismiss it after either answer.
     */
    SelfDialogs unbindDialog;//解绑

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wr_activity_equipment_list);
        findViewById(R.id.wr_activity_return).setOnClickListener(new ReturnClickListener(this));
        // An empty default marks "never saved"; only then is parsing skipped.
        String deviceJSON = SharedPrefsUtil.getString(this, "ECGEquipmentHistory", "");
        if (!"".equals(deviceJSON)) {
            deviceHistory = new Gson().fromJson(deviceJSON, new EquipmentHistoryType().getType());
        }
        adapter = new EquipmentListAdapter(this);
        ((ListView) findViewById(R.id.wr_equipment_list)).setAdapter(adapter);
    }

    /**
     * 保存解绑后的列表
     */
    void saveHistory() {
        // Writes back the full list rather than the removed entry, so the stored JSON always
        // matches what the screen shows.
        SharedPrefsUtil.putString(this, "ECGEquipmentHistory", new Gson().toJson(deviceHistory));
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapts deviceHistory to rows with no copy of its own, so getCount and getView always see the
     * list's current contents.
     */
    static final class EquipmentListAdapter extends BaseAdapter {
        final ECGEquipmentListActivity activity;

        EquipmentListAdapter(ECGEquipmentListActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.deviceHistory.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.deviceHistory.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an earlier entry is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.wr_item_equipment, parent, false);
            }
            ECGEquipmentBean bean = activity.deviceHistory.get(position);
            ((TextView) convertView.findViewById(R.id.wr_item_brand)).setText(bean.getBrand());
            ((TextView) convertView.findViewById(R.id.wr_item_mac)).setText(bean.getMac());
            ((TextView) convertView.findViewById(R.id.wr_item_date)).setText(bean.getDate());
            // A new listener is set on every bind, because a recycled row may now show a different
            // position.
            convertView.findViewById(R.id.wr_item_unbind).setOnClickListener(new UnbindClickListener(this, position));
            return convertView;
        }
    }
}
