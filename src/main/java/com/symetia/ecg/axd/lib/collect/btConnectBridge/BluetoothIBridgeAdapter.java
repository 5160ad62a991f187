/*
 * Wraps the platform BluetoothAdapter as a process-wide singleton that connects and disconnects
 * bonded devices through a BluetoothConnectionManager and reports outcomes to registered
 * EventReceivers. The manager is given an EventHandler bound to the main looper. Messages arriving
 * there go to dispatchEvent, which copies the receiver list and calls onDeviceConnected or
 * onDeviceConnectFailed. A connected message for a device that is still bonding is held back by
 * BondWaitThread until bonding ends. destroy clears the singleton, so the next getInstance call
 * with a non-null context builds a fresh adapter.
 */
package com.symetia.ecg.axd.lib.collect.btConnectBridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BluetoothIBridgeAdapter {
    /**
     * Static flags guard construction: busy is set only while the constructor runs, and
     * initialized records that an instance finished setting up until destroy clears it.
     */
    private static BluetoothIBridgeAdapter instance = null;
    private static boolean busy = false;
    private static boolean initialized = false;

    private boolean isInitialized;
    BluetoothAdapter.LeScanCallback scanCallback = null;

    static final int MESSAGE_DEVICE_CONNECTED = 6;

    static final int MESSAGE_DEVICE_CONNECT_FAILED = 8;

    private boolean          bluetoothEnabled = false;

    /**
     * Fields are reset first, so an early return on busy leaves isInitialized false with no
     * handler or manager, and destroy then does nothing for that instance. The initialized flag is
     * only logged and does not stop construction.
     */
    private BluetoothIBridgeAdapter(Context context) {
        isInitialized = false;
        scanCallback = null;
        bluetoothEnabled = false;
        connectionManager = null;
        receivers = null;
        bondStartTime = 0.0D;
        bondEndTime = 0.0D;
        destroyed = false;
        if (initialized) {
            Log.i("BluetoothIBridgeAdapter", "m_IsIbridgeAdapterInit already init");
        }
        if (busy) {
            Log.i("BluetoothIBridgeAdapter", "Is Busy init leave create....");
            return;
        }
        busy = true;
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = new EventHandler(this, context);
        this.connectionManager = new BluetoothConnectionManager(this.handler);
        this.isInitialized = true;
        initialized = true;
        busy = false;
        Log.i("BluetoothIBridgeAdapter", "Leave Create");
    }

    /**
     * A null context never creates an instance, so getInstance(null) only fetches the existing one
     * and returns null after destroy.
     */
    public static BluetoothIBridgeAdapter getInstance(Context context) {
        if (instance == null) {
            synchronized (BluetoothIBridgeAdapter.class) {
                if (instance == null && context != null) {
                    instance = new BluetoothIBridgeAdapter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call after a successful construction does any work; later calls return early
     * on isInitialized. bluetoothAdapter and handler are kept, so methods that use only them still
     * run on a destroyed instance.
     */
    public final void destroy() {
        Log.i("BluetoothIBridgeAdapter", "destroy");
        if (!this.isInitialized) {
            Log.i("BluetoothIBridgeAdapter", "destroy return, mIsIBridgeAdapterInit=false");
            return;
        }
        if (connectionManager != null) {
            connectionManager.destroy();
            connectionManager = null;
        }
        BluetoothIBridgeManager.getInstance().release();
        this.context = null;
        this.isInitialized = false;
        initialized = false;
        instance = null;
        Log.i("BluetoothIBridgeAdapter", "Leave destroy");
    }

    /**
     * Refreshes the cached flag from the platform adapter when there is one. Without an adapter it
     * returns the last cached value, which starts false, so connect, disconnect and socket
     * requests are refused.
     */
    private boolean isBluetoothEnabled() {
        if (bluetoothAdapter != null) {
            bluetoothEnabled = this.bluetoothAdapter.isEnabled();
        }
        return bluetoothEnabled;
    }

    /**
     * Duplicates are found with contains, so registering the same receiver twice leaves one entry,
     * and it is called once per event.
     */
    public final void registerEventReceiver(EventReceiver eventReceiver) {
        Log.i("BluetoothIBridgeAdapter", "registerEventReceiver " + eventReceiver + "...");
        if (receivers == null)
            receivers = new ArrayList<EventReceiver>();
        if (!receivers.contains(eventReceiver))
            this.receivers.add(eventReceiver);
        Log.i("BluetoothIBridgeAdapter", "registerEventReceiver.");
    }

    /**
     * Stops a running discovery before connecting; discovery slows down and disturbs RFCOMM connects.
     */
    public final void prepare() {
        if (bluetoothAdapter != null) {
            cancelDiscovery();
        }
    }

    /**
     * Registers the callback as an EventReceiver so connected and connect-failed events reach it.
     * A callback set earlier is unregistered first, so only the latest one is told.
     */
    public final void setConnectCallback(EventReceiver callback) {
        if (connectCallback != null && receivers != null) {
            receivers.remove(connectCallback);
        }
        connectCallback = callback;
        if (callback != null) {
            registerEventReceiver(callback);
        }
    }

    /**
     * Unregisters the connect callback; the adapter itself stays usable for the next connect.
     */
    public final void release() {
        setConnectCallback(null);
    }

    private EventReceiver connectCallback;

    /**
     * Returns true only when a bonded device has been passed to the connection manager's connect.
     * Bluetooth off, a null device, a non-bonded type or no manager returns false and dispatches
     * CONNECT_FAILED at once with "parameter invalid". If any receiver is registered, that
     * dispatch also tears the adapter down.
     */
    public final boolean connectDevice(BluetoothIBridgeDevice device) {
        Log.i("BluetoothIBridgeAdapter", "connectDevice...");
        Log.i("BluetoothIBridgeAdapter", "bondTime = 30");

        boolean connected = false;
        if (isBluetoothEnabled()) {
            if (device != null) {
                Log.i("BluetoothIBridgeAdapter", "start to connect");
                if (device.getConnectionType() == BluetoothIBridgeDevice.CONNECTION_TYPE_BONDED) {
                    if (connectionManager != null) {
                        connectionManager.connect(device);
                        connected = true;
                    }
                }
            } else {
                Log.e("BluetoothIBridgeAdapter", "device is null");
            }
        } else {
            Log.e("BluetoothIBridgeAdapter", "bluetooth is not enabled");
        }
        Log.i("BluetoothIBridgeAdapter", "connectDevice.");
        if (!connected)
            dispatchEvent(MESSAGE_DEVICE_CONNECT_FAILED, device, "parameter invalid");
        return connected;
    }

    /**
     * Returns null unless Bluetooth is on, the device is bonded-type and a manager exists;
     * otherwise the socket comes from the manager.
     */
    public final BluetoothSocket getSocket(BluetoothIBridgeDevice device) {
        BluetoothSocket socket = null;
        if (isBluetoothEnabled() && device != null && device.getConnectionType() == BluetoothIBridgeDevice.CONNECTION_TYPE_BONDED && connectionManager != null) {
            socket = connectionManager.getSocket(device);
        }
        return socket;
    }

    private void cancelBondProcess()  //关闭绑定
    {
        Log.i("BluetoothIBridgeAdapter", "cancelBondProcess...");
        if (connectionManager != null) {
            connectionManager.cancelBond();
        }
        Log.i("BluetoothIBridgeAdapter", "cancelBondProcess.");
    }

    /**
     * Bluetooth being off, a non-bonded device or a missing manager makes this a no-op apart from
     * logging.
     */
    public final void disconnectDevice(BluetoothIBridgeDevice device) {
        Log.i("BluetoothIBridgeAdapter", "disconnectDevice...");
        if (isBluetoothEnabled()) {
            if (device != null) {
                if (device.getConnectionType() == BluetoothIBridgeDevice.CONNECTION_TYPE_BONDED && connectionManager != null) {
                    connectionManager.disconnect(device);
                }
            } else {
                Log.e("BluetoothIBridgeAdapter", "device is not enabled");
            }
        }
        Log.i("BluetoothIBridgeAdapter", "disconnectDevice.");
    }

    public final void cancelDiscovery() {
        if (this.bluetoothAdapter.isDiscovering())
            this.bluetoothAdapter.cancelDiscovery();
    }

    /**
     * BLE scan calls need API 18 or higher. Event 10 matches no case in dispatchEvent, so no
     * receiver is called for it.
     */
    private void stopBleScan() {
        if (isBluetoothEnabled()) {
            boolean canBleScanned = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                canBleScanned = true;
            } else {
                Log.e("BluetoothIBridgeAdapter", "BLE can not be supported");
            }
            if (canBleScanned) {
                bluetoothAdapter.stopLeScan(scanCallback);
                if (!this.bluetoothAdapter.isDiscovering()) {
                    dispatchEvent(10, null, null);
                }
            }
        }
    }

    /**
     * Iterates over a clone of the receiver list, so a callback may register or unregister
     * receivers without disturbing this loop. For CONNECT_FAILED the teardown runs inside the
     * loop, once per receiver and before that receiver is told. With no receivers nothing is torn
     * down, and codes other than 6 and 8 reach no receiver.
     */
    private void dispatchEvent(int msg, BluetoothIBridgeDevice bluetoothIBridgeDevice, String exception) {
        if (receivers != null) {
            int n = 0;
            ArrayList list = (ArrayList) this.receivers.clone();
            int size = list.size();
            while (n < size) {
                EventReceiver eventReceiver = (EventReceiver) list.get(n);

                switch (msg) {
                    case MESSAGE_DEVICE_CONNECTED:
                        eventReceiver.onDeviceConnected(bluetoothIBridgeDevice);
                        break;
                    case MESSAGE_DEVICE_CONNECT_FAILED:
                        // After its first run destroy returns early, but the scan, discovery and
                        // bond cancellations repeat for each receiver.
                        destroy();
                        stopBleScan();
                        cancelDiscovery();
                        cancelBondProcess();
                        eventReceiver.onDeviceConnectFailed(bluetoothIBridgeDevice, exception);
                        break;
                }
                n++;
            }
        }
    }

    /** 消息编号对应的名称，用于日志*/
    private static String messageName(int what) {
        // Code 7 is named here for logging only; dispatchEvent has no case for it.
        switch (what) {
            case MESSAGE_DEVICE_CONNECTED:
                return "MESSAGE_DEVICE_CONNECTED";
            case 7:
                return "MESSAGE_DEVICE_DISCONNECTED";
            case MESSAGE_DEVICE_CONNECT_FAILED:
                return "MESSAGE_DEVICE_CONNECT_FAILED";
            default:
                return "MESSAGE";
        }
    }

    private BluetoothConnectionManager connectionManager;
    private Context context;
    private ArrayList<EventReceiver> receivers;
    private BluetoothAdapter bluetoothAdapter;

    double bondStartTime;
    double bondEndTime;
    private boolean destroyed;
    private EventHandler handler;

    public static interface DataReceiver {
        void onDataReceived(BluetoothIBridgeDevice bluetoothIBridgeDevice, byte[] data, int length);//心电数据回调
    }

    /** 事件回调*/
    public static interface EventReceiver {
        /** 设备已连接*/
        void onDeviceConnected(BluetoothIBridgeDevice device);
        /** 设备连接失败*/
        void onDeviceConnectFailed(BluetoothIBridgeDevice device, String errorString);
    }

    static final class EventHandler extends Handler {
        /**
         * A weak reference does not keep the adapter alive; if the adapter has been collected,
         * handleMessage drops the event.
         */
        private final WeakReference<BluetoothIBridgeAdapter> adapterRef;

        public EventHandler(BluetoothIBridgeAdapter adapter, Context context) {
            // Bound to the main looper, so events and receiver callbacks run on the UI thread
            // whichever thread sends the message.
            super(context.getMainLooper());
            this.adapterRef = new WeakReference<BluetoothIBridgeAdapter>(adapter);
        }

        /**
         * The exception text comes from the message Bundle under the key "exception" and is null
         * when absent. message.obj must be a BluetoothIBridgeDevice or null, or the cast throws.
         */
        @Override
        public final void handleMessage(Message message) {
            Bundle bundle = message.getData();
            String exception = null;
            if (bundle != null) {
                exception = bundle.getString("exception");
            }
            BluetoothIBridgeAdapter adapter = this.adapterRef.get();
            Log.i("BluetoothIBridgeAdapter", "receive message:" + messageName(message.what));
            BluetoothIBridgeDevice device = (BluetoothIBridgeDevice) message.obj;
            // 设备仍在绑定中时，先等待绑定结束再通知
            if ((message.what == MESSAGE_DEVICE_CONNECTED) && (device != null) && (BluetoothDevice.BOND_BONDING == device.bluetoothDevice.getBondState())) {
                new BluetoothIBridgeAdapter.BondWaitThread(device).start();
                return;
            }
            if (adapter != null)
                adapter.dispatchEvent(message.what, device, exception);
            super.handleMessage(message);
        }
    }

    public static final class BondWaitThread extends Thread {
        private BluetoothIBridgeDevice device;

        public BondWaitThread(BluetoothIBridgeDevice device) {
            this.device = device;
        }

        /**
         * Polls the bond state once a second for at most 30 checks, about 30 seconds, and leaves
         * as soon as bonding stops. It then re-sends CONNECTED only if the device reports
         * connected; if bonding is still running, handling that message starts another wait.
         */
        @Override
        public final void run() {
            int i = 0;
            BluetoothDevice bluetoothDevice = this.device.bluetoothDevice;
            do {
                if (BluetoothDevice.BOND_BONDING != bluetoothDevice.getBondState()) {
                    Log.i("BluetoothIBridgeAdapter", "current device is  not bonding..." + bluetoothDevice.getBondState());
                    break;
                }
                Log.i("BluetoothIBridgeAdapter", "current device is bonding...");
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {

                }
            } while (++i < 30);

            if (!this.device.isConnected()) {
                Log.i("BluetoothIBridgeAdapter", "current device is  not connected...");
                return;
            }
            // getInstance(null) only returns an existing adapter; after destroy it is null and the
            // event is dropped.
            BluetoothIBridgeAdapter adapter = BluetoothIBridgeAdapter.getInstance(null);
            if (adapter != null) {
                Message message = adapter.handler.obtainMessage(MESSAGE_DEVICE_CONNECTED);
                message.obj = this.device;
                adapter.handler.sendMessage(message);
            }
        }
    }

}
