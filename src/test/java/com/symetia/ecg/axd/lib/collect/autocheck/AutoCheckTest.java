/*
 * Connects the rig's monitor through AutoCheckListener and reconnects it through
 * AutoCheckReceiver. The listener is set on the monitor's device bridge, and the receiver is
 * registered on the rig's host for discovery-finished and ACL-disconnected broadcasts. The test
 * drives a search, a lost link and a finished discovery, then checks the rig's recorded calls and
 * toasts.
 */
package com.symetia.ecg.axd.lib.collect.autocheck;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;

import com.symetia.ecg.axd.lib.collect.btTools.InteractMonitorData;
import com.symetia.ecg.axd.lib.collect.btTools.MonitorRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** collect.autocheck: the listener and receiver drive the caller's one monitor. */
@RunWith(RobolectricTestRunner.class)
public class AutoCheckTest {
    MonitorRig rig = new MonitorRig();

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void listenerConnectsAndReceiverReconnects() throws Exception {
        rig.attach();
        InteractMonitorData monitor = rig.monitor(true, false);
        // Set before startSearch so the first connection reaches the listener.
        InteractMonitorData.getDeviceBridge(monitor).setConnectedResultListener(new AutoCheckListener(monitor, rig.host));
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        rig.host.registerReceiver(new AutoCheckReceiver(monitor, rig.host), filter);
        monitor.startSearch();
        // The first connection comes from startSearch and is announced with a toast.
        assertTrue(rig.until(() -> rig.saw("connected"), 5000));
        assertTrue(rig.run.saw("toast: 连接成功"));
        // connected without the start command: nothing is asked of the recorder
        rig.run.run(600);
        assertTrue(rig.recorder.commands().isEmpty());
        Intent gone = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:83:3A:5C:02"));
        // The lost link of 00:15:83:3A:5C:02 is reported as disconnected.
        rig.host.sendBroadcast(gone);
        assertTrue(rig.until(() -> rig.saw("disconnected"), 2000));
        InteractMonitorData.getDeviceBridge(monitor).disconnectDevice();
        // With the bridge disconnected, a finished discovery makes the receiver reconnect, which
        // gives a second "connected" and the reconnect toast.
        rig.host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(rig.until(() -> Collections.frequency(rig.calls, "connected") == 2, 5000));
        assertTrue(rig.run.saw("toast: 心电设备断开，正在重新连接..."));
    }
}
