/*
 * Runs a Bluetooth serial link to an ECG recorder. It connects to the device, works out its
 * generation and sampling rate, starts streaming, parses data frames, and sends holter, end and
 * firmware-upgrade commands. One ReadThread polls the input stream and passes each chunk to a
 * handler chosen by DATA_READ_TYPE_FLAG, so every command method sets that mode before it writes
 * its request. A reply handler often issues the next command, which chains version query, status
 * query, collect-info query and the start step. Stream bytes pass through two alternating read
 * buffers into the ring buffer mDataReceiveTotal, and the checkAndConstructObject methods cut
 * valid frames out of a byte range and post them to InteractMonitorData's handler. Connection
 * state is also mirrored into static fields of AppBluetoothMsg.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.R;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData250Hz2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageOffestData2;
import com.symetia.ecg.axd.lib.collect.bean.PersonInfoFor24Hours;
import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothIBridgeAdapter;
import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothIBridgeDevice;
import com.symetia.ecg.axd.lib.collect.btConnectBridge.BluetoothIBridgeManager;
import com.symetia.ecg.axd.lib.collect.httputils.OkHttpUtil;
import com.symetia.ecg.axd.lib.collect.userInterface.EcgCollectActivity;
import com.symetia.ecg.axd.lib.settings.AppSettings;
import com.symetia.ecg.axd.lib.upgrade.views.CustomDownLoadDialog;
import com.symetia.ecg.axd.lib.upgrade.views.SelfDialogMix;
import com.symetia.ecg.axd.lib.utils.AndroidUtils;
import com.symetia.ecg.axd.lib.utils.LogUtil;
import com.symetia.ecg.axd.lib.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only write24HoursCmdStatus is abstract; a subclass implements it to learn the outcome of the
 * holter command. Everything else, including the reader thread, the timers and the parsing, is
 * implemented here and keeps its state in instance fields.
 */
public abstract class ReceiveDataFromDevice {

    /**
     * Generation codes stored in mDeviceVersionFlag and AppBluetoothMsg.g_remoteDeviceVersion.
     * releaseReadWriteRelevantProperty and initRelevantProperty compare against the literal values
     * 1 to 4 rather than these names, so a changed value here has to be changed there as well.
     */
    public static final int REMOTE_DEVICE_VERSION_1 = 1;
    public static final int REMOTE_DEVICE_VERSION_2 = 2;
    public static final int REMOTE_DEVICE_VERSION_2_250HZ = 4;
    public static final int REMOTE_DEVICE_VERSION_3_250HZ = 1;
    public static final int REMOTE_DEVICE_VERSION_3 = 3;


    /**
     * Message codes posted to mHandlerEvent. SEND_BIN_DATA_TO_DEVICE carries the block sequence
     * number in arg1. SEND_END_TO_DEVICE follows the last block. SEND_OPEN_BLUE2_CMD follows a
     * successful upgrade reply. The start codes are posted when collection should begin or be
     * retried after an empty collect-info reply.
     */
    private final static int SEND_BIN_DATA_TO_DEVICE = 0xa5;
    private final static int SEND_END_TO_DEVICE = 0xa7;
    private final static int SEND_OPEN_BLUE2_CMD = 0xa8;
    private final static int SEND_RESULT_VERSION_FAIL = 666;
    private final static int SEND_START_CMD_TO_DEVICE = 456;
    private final static int SEND_START_CMD_TO_DEVICE_AVOID_EMPTY_DATA = 457;
    private final static int SEND_START_CMD_TO_DEVICE_AGAIN = 458;

    private static final String TAG = "ReceiveDataFromDevice";
    private static final long TIME_STAMP_D_VALUE = 200L;
    private boolean endTag = false;

    /**
     * Static, so the socket opened by getRemoteDeviceSocket is shared by all instances. It stays
     * open until releaseReadWriteRelevantProperty or disconnectedDevice closes it and sets it to
     * null.
     */
    public static BluetoothConnector.BluetoothSocketWrapper mBTSocket;
    //蓝牙适配器
    public BluetoothAdapter mBTAdapter;
    //蓝牙监听接收器
    public BroadcastReceiver mBTReceiver;
    BluetoothSocket bluetoothSocket;
    //app context
    private Context mContext;
    private EcgCollectActivity activity;
    //当前连接设备的mac地址
    private String mCurBTDevAddr = null;
    //需要自动连接设备mac
    private String mTargetMac;
    private String mTargetModel;
    //需要自动连接设备mac
    private List<String> mTargetMacs = new ArrayList<>();
    //flag，用于判断读线程是否运行
    private boolean mEnRead;
    //蓝牙读线程
    private ReadThread mReadThread;
    //写入文件FileOutputStream
    FileOutputStream fos;
    //蓝牙input stream,从远端设备获取数据
    InputStream mBTInputStream;
    //蓝牙output stream,向远端设备写入数据
    OutputStream mBTOutputStream;

    //处理蓝牙接收and发送事件handler
    Handler mHandlerEvent = new DeviceMessageHandler(this);
    /**
     * destroy removes pending messages with what 1 from cutdownHandler, so nothing queued there
     * runs after teardown.
     */
    int countdown = 0;
    Handler cutdownHandler = new CountdownHandler(this);
    /**
     * Set by sendStartCmdToDeviceAfterReadVersion from the version reply, for example 2.15 or 1.0
     * for a first-generation device, and returned by getRemoteConnectedDeviceVersion.
     */
    float mCurrentVersionDetails;
    float objVersion;
    boolean mReadFlag1;
    /**
     * 双缓冲切换标志
     */
    boolean mFlagWrite;
    /**
     * Reset to zero by initRelevantProperty each time streaming is started for the matching
     * generation.
     */
    int mFreeErrorCount1;
    int mFreeErrorCount2;
    BluetoothIBridgeDevice bluetoothIBridgeDevice;
    int mLastRead1;
    Timer mCheckResultTimer1;
    TimerTask mCheckResultTimerTask1;
    /**
     * 2.0连接设备获取蓝牙的适配器
     */
    BluetoothIBridgeAdapter bluetoothIBridgeAdapter;
    TimerTask mTaskFree1;
    Timer mTimerFree1;
    TimerTask mTaskFree2;
    Timer mTimerFree2;
    int mLastTotal1;
    boolean mReadFlag2;
    int mLastRead2;
    Timer mCheckResultTimer2;
    TimerTask mCheckResultTimerTask2;
    int mLastTotal2;
    boolean mFreeSignal1, mFreeSignal2;
    int mBlockCount1;
    int mBlockCount2;
    String mBinFileAbsolutePath;
    CustomDownLoadDialog mDownLoadFile;
    //升级对话框
    SelfDialogMix mSelectUpgradeDialog;
    //强制升级对话框
    SelfDialogMix mForceUpgradeDialog;
    //不升级对话框
    private SelfDialogMix mNotUpgradeVersionKnows;
    //升级写文件对话框
    CustomDownLoadDialog mWriteBinFileToDeviceDialog;
    //升级进度条
    ProgressBar mProgressBarWrite;
    //升级结束对话框
    CustomDownLoadDialog mNoticeUpgradeFinishDialog;
    /**
     * 设备进入boot后提示对话框
     */
    private SelfDialogMix mDeviceInBootDialog;
    /**
     * 设备查询或升级异常
     */
    SelfDialogMix mUpgradeExceptionDialog;
    /**
     * 设备代码
     */
    private byte device_code;
    /**
     * 读线程处理类型
     */
    private int DATA_READ_TYPE_FLAG;
    //序列号为255的data包总数
    private int mCountOf255 = 0;
    /**
     * Two-byte frame header matched by checkAndConstructObject2 and its 250 Hz variant;
     * mHeadoffest holds the same two bytes for checkAndConstructObject3.
     */
    private byte[] mHead2 = new byte[]{(byte) 0xaa, 0x58};
    /**
     * -1 means no sequence has been checked yet; initRelevantProperty restores -1 whenever
     * generation 2 to 4 streaming starts.
     */
    private int mLastCheckSequenceNum = -1;
    private CompletePackageData mCompletePackageData1;
    private CompletePackageData2 mCompletePackageData2;
    private byte[] mDataToConstructObject1;
    private byte[] mDataToConstructObject2;
    private byte[] mDataToConstructObjectOffest;
    private byte[] mHeadoffest = new byte[]{(byte) 0xaa, 0x58};
    private int mLastCheckSequenceoffestNum = -1;
    //序列号为255的data包总数
    private int mCountoffestOf255 = 0;
    private CompletePackageOffestData2 mCompletePackageDataOffest;
    //丢包列表
    List<LostPackage> mLostPackageArrays = new ArrayList<>();
    boolean mWriteLostCmdFlag = true;
    //1.0设备数据包头
    private byte[] mHead1 = new byte[]{};
    int mFreeErrorMaxCount1 = 30;
    byte[] mFreeCmd1 = new byte[]{};
    int mFreeErrorMaxCount2 = 30;
    byte[] mFreeCmd2 = new byte[]{};
    int mBlockMaxCount1 = 800;
    int mBlockMaxCount2 = 800;
    private byte[] mDataToConstructObject2_250hz;
    //定时发送丢包处理命令
    private Timer mWriteLostCmdTimer;
    //定时发送丢包处理命令
    private TimerTask mTimerTaskSendLostCmd;
    /**
     * Stays 0 until a version or collect-info reply sets it. While it is 0, sendStartCmdToDevice2
     * and releaseReadWriteRelevantProperty match no branch and do nothing.
     */
    int mDeviceVersionFlag = 0;
    private CompletePackageData250Hz2 completePackageData250Hz2;
    //升级时远程设备相应命令计数器
    private int mReceiveUpgradeCmdCount = 0;
    // 升级时包序列号
    int mSequenceNum = 0;
    private boolean mWriteUpgradeEndCmdFlag = false;
    /**
     * Holds the whole bin file in memory. sendUpgradeDeviceVersionCmdToDevice loads it, and
     * mWriteBinFileContentToDevice sends it in 128-byte blocks.
     */
    byte[] mTempAppUpgradeBytes;
    //连接远端设备成功的标志
    private boolean mReceiveRemoteDeviceFlag;
    //连接远端设备action的标志
    private int mReceiveActionIntFlag;
    //升级开始命令字节数组
    byte[] mUpgradeStartCmdBytes = new byte[15];
    //bin文件长度
    private int mUpgradeBinFileLength;
    //判断远程设备处于boot还是app状态，根据app标志进行相应处理
    private boolean mDeviceStatusBootOrApp = true;
    //是否已开始发送bin文件数据
    private boolean mLaunchBinFileToDeviceFlag;

    //发送设备收集信息次数
    private int sendevicecollectinfocount = 0;
    //version str
    private String versionStrAll = "";

    /**
     * Each read asks for at most BUFFER_LENGTH minus 20, that is 780 bytes. This bounds how far
     * one dealReceiveData call can run past the ring's wrap point.
     */
    int BUFFER_LENGTH = 800;
    byte[] mBuffer1 = new byte[BUFFER_LENGTH];
    int mBuffer1Pointer = 0;
    byte[] mBuffer2 = new byte[BUFFER_LENGTH];
    int mBuffer2Pointer = 0;

    boolean isSendstartcmdagain = false;


    /**
     * Wrap point of the receive ring, 700 * 220 = 154000 bytes. Bytes written at or beyond it are
     * also copied to the ring's start.
     */
    int MAX_EFFECTIVE_LENGTH = 700 * 220;

    /**
     * Frame sizes used by the parsers: 265 for generation 1, 267 for generation 2 (266 bytes
     * copied), and 137 for the 250 Hz frames. The 400 for generation 3 is only a look-ahead
     * margin, because those frames carry their own length.
     */
    int ATotalPackageLength = 265;
    int ATotalPackageLength2 = 267;
    int ATotalPackageLength2_250hz = 137;
    /**
     * 2000 bytes larger than MAX_EFFECTIVE_LENGTH. dealReceiveData lets the write index reach
     * 154799, and one read adds at most 780 bytes, so index 155579 is the highest ever touched.
     */
    byte[] mDataReceiveTotal = new byte[156000];
    /**
     * Write position in mDataReceiveTotal. mIndexTotalRead is reset alongside it in
     * initRelevantProperty, and the two long counters total the bytes written and read since the
     * last start.
     */
    int mIndexTotal;
    int mIndexTotalRead;
    long mIndexTotalReadBytes;
    long mIndexTotalWriteBytes;
    int ATotalPackageLength3 = 400;
    /**
     * saveData writes to myfile, which is built from the work-directory path string.
     */
    String pathparent = AppBluetoothMsg.mEcgWorkDirectory + "";
    File myfile = new File(pathparent);

    int mWriteFreeCmdCount = 0;
    String Tag = "ReceiveDataFromDevice";

    /**
     * Only the application context is kept, so the instance does not hold on to an Activity.
     * Clearing the static target MAC, version details and save flag first means values from an
     * earlier instance are not reused. The instance then registers itself in
     * AppBluetoothMsg.g_receiveDataFromDevice.
     */
    public ReceiveDataFromDevice(Context context) {
        mContext = context.getApplicationContext();
        AppBluetoothMsg.mTargetMac = "";
        AppBluetoothMsg.mCurrentVersionDetails = "";
        AppBluetoothMsg.issaveData = false;
        init();
        AppBluetoothMsg.g_receiveDataFromDevice = this;

    }

    private void setTargetMac(String targetMac) {
        mTargetMac = targetMac;
    }

    public String getTargetMac() {
        return mTargetMac;
    }

    //设置需要自动连接设备mac
    public void setTargetMacs(List<String> targetMacs) {
        // startBTSearch connects to the first entry of this list, so it must hold at least one MAC
        // before that call or get(0) throws.
        mTargetMacs = targetMacs;
    }

    //初始化设置
    private void init() {
        // Any exception from adapter setup is logged here rather than escaping the constructor.
        try {
            bluetoothInit();
        } catch (Exception e1) {
            Log.e("", e1.toString());
        }
    }

    public void setModel(String model) {
        mTargetModel = model;
    }

    //蓝牙初始化
    public void bluetoothInit() {
        // getDefaultAdapter returns null on hardware without Bluetooth. The toast reports that
        // case, and mBTAdapter stays null.
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBTAdapter == null) {
            Toast.makeText(mContext, " No devices supporting Bluetooth! ", Toast.LENGTH_SHORT).show();
        }

        boolean isOpen = (mBTAdapter != null) && (mBTAdapter.isEnabled());
        if (isOpen) {
            Log.i("", "-----------bluetooth is open");
        } else {
            Log.i("", "----------bluetooth is not in open status");
        }
    }


    /**
     * 蓝牙2.0连接远端设备
     *
     * @param bluetoothDevice
     * @param tag             标识符
     */
    public void connectTargetDevice(BluetoothDevice bluetoothDevice, String tag) {
        // Wraps the platform device in a bridge device and prepares the bridge adapter. The
        // connection outcome arrives later through ConnectCallback, which receives this instance
        // and the tag.
        LogUtil.log("BtTools", "name" + bluetoothDevice.getName() + "" + bluetoothDevice.getAddress(), 'i');

        bluetoothIBridgeDevice = BluetoothIBridgeManager.getInstance().createDevice(
                bluetoothDevice, BluetoothIBridgeDevice.DEVICE_TYPE_DEFAULT);
        bluetoothIBridgeAdapter = BluetoothIBridgeAdapter
                .getInstance(mContext);
        bluetoothIBridgeAdapter.prepare();
        ConnectCallback mConnectCallback = new ConnectCallback(this, tag);

        bluetoothIBridgeAdapter.setConnectCallback(mConnectCallback);
        bluetoothIBridgeAdapter.connectDevice(bluetoothIBridgeDevice);
    }

    /**
     * 开始搜索设备，并直接连接需要连接的设备队列中的第一个设备
     *
     * @param actionFlag 连接action的标志
     * @return 是否搜索设备请求成功
     */
    public boolean startBTSearch(int actionFlag) {

        // Records the action flag and marks that a remote device is expected. It then starts
        // discovery and connects straight away to the first MAC in mTargetMacs without waiting for
        // discovery results. The returned value only reports whether discovery started.
        mReceiveActionIntFlag = actionFlag;
        mReceiveRemoteDeviceFlag = true;
        boolean isOpen = this.mBTAdapter.isEnabled();
        //开始搜索
        boolean res = this.mBTAdapter.startDiscovery();
        Log.i("", "discovery result:" + res + ", isOpen:" + isOpen);

        //直接进行连接
        mTargetMac = mTargetMacs.get(0);
        AppBluetoothMsg.mTargetMac = mTargetMac;
        connectTargetDevice(this.mBTAdapter.getRemoteDevice(mTargetMacs.get(0)), "onDeviceConnected---");
        return res;
    }

    public boolean cancelSearch() {
        // Returns exactly what cancelDiscovery reports.
        if (mBTAdapter.cancelDiscovery()) {
            return true;
        }
        return false;
    }


    //通过mac address获取设备远程端的socket
    public boolean getRemoteDeviceSocket() {
        // Does nothing when no address was chosen, and then reports whether an earlier socket
        // still exists. On a connect failure the shared static socket is set to null, so the
        // return value is false.
        if (mCurBTDevAddr != null) {
            BluetoothDevice curBTDev = mBTAdapter.getRemoteDevice(mCurBTDevAddr);
            final boolean secure = true;
            BluetoothConnector connector = new BluetoothConnector(mContext,
                    curBTDev, secure, mBTAdapter,
                    null);
            Log.i("", "-----connect before");
            try {
                mBTSocket = connector.connect();
                Log.i("", "------------connect");
            } catch (Exception e) {
                mBTSocket = null;
                Log.i("", "-------get failed");
            }

        }
        return mBTSocket != null;

    }


    private boolean connectTargetDevice(String address) {

        // Discovery is cancelled before connecting, because an ongoing scan is known to slow down
        // or disturb Bluetooth connections.
        if (mBTAdapter.isDiscovering()) {
            mBTAdapter.cancelDiscovery();
        }
        try {
            mCurBTDevAddr = address;
            Log.i("", "-------connect try");
            if (getRemoteDeviceSocket()) {
                // The streams are fetched only after the socket is obtained, because
                // getRemoteStream reads mBTSocket.
                getRemoteStream();
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;

    }

    /**
     * 处理发送给设备的holter命令返回
     *
     * @param mBTInputStream
     */
    private void read24HoursResponse(InputStream mBTInputStream) {
        // Reads one reply of up to 300 bytes in mode 11, turns it into hex, and reports the result
        // through write24HoursCmdStatus. If the read throws, length stays 0 and the hex string is
        // empty.
        final byte[] bytes = new byte[300];
        int length = 0;

        try {
            length = mBTInputStream.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("", "holter read exception:" + e.getMessage());
        }
        String mTemp = bytesToHexString(bytes, length);
        Log.i("", "--------holter bytes response string:" + bytesToHexString(bytes, length));
        if (mTemp.contains("")) {
            write24HoursCmdStatus(true);
            Log.i("", "holter response str:" + mTemp);
        } else {
            write24HoursCmdStatus(false);
        }
    }

    /**
     * Called from the reader thread, not the UI thread, with the result of the holter command
     * reply.
     */
    public abstract void write24HoursCmdStatus(boolean status);

    public void send24HourCmdToDevice(PersonInfoFor24Hours appUserInfo) {
        // Read mode 11 sends the next chunk to read24HoursResponse. Both generations' keep-alive
        // and check timers are stopped first so they do not run while the holter reply is awaited.
        // Each cancel sits in its own try because a timer that was never created is null.
        DATA_READ_TYPE_FLAG = 11;
        /**
         * close task flag
         */
        mFreeSignal1 = false;
        try {
            mTimerFree1.cancel();
        } catch (Exception e) {
            Log.i("", "cancel timer exception");
        }
        mTaskFree1 = null;
        mTimerFree1 = null;
        mReadFlag1 = false;
        try {
            mCheckResultTimer1.cancel();
        } catch (Exception e) {
            Log.i(Tag, "cancel check result timer error");
        }
        mCheckResultTimerTask1 = null;
        mCheckResultTimer1 = null;

        /**
         * close task flag
         */
        mFreeSignal2 = false;
        try {
            mTimerFree2.cancel();
        } catch (Exception e) {
            Log.i("", "cancel timer exception");
        }
        mTaskFree2 = null;
        mTimerFree2 = null;

        mReadFlag2 = false;
        try {
            mCheckResultTimer2.cancel();
        } catch (Exception e) {
            Log.i(Tag, "cancel check result timer error");
        }
        mCheckResultTimerTask2 = null;
        mCheckResultTimer2 = null;


        // 29-byte frame: header 0xaa 0x55, two command bytes, their XOR at index 4, a 10-byte name
        // at 5 to 14, birth date and sex at 15 to 18, current date and time at 19 to 24, two flag
        // bytes, an XOR check at 27 and the trailer 0xcb at 28.
        byte[] sendCmdBytes = new byte[8 + 21];
        sendCmdBytes[0] = (byte) 0xaa;
        sendCmdBytes[1] = (byte) 0x55;
        sendCmdBytes[2] = (byte) 0x07;
        sendCmdBytes[3] = (byte) 0x16;
        // Header check byte: XOR of the two command bytes, 0x07 ^ 0x16 = 0x11.
        sendCmdBytes[4] = (byte) (sendCmdBytes[2] ^ sendCmdBytes[3]);

        final int NAME_LEN = 10;
        byte[] nameBytes = null;
        try {
            nameBytes = appUserInfo.getName().getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Names longer than 10 bytes are cut to 10. For a 4-byte name, bytes 5 to 8 hold the name
        // and 9 to 14 stay zero.
        if (nameBytes != null) {
            System.arraycopy(nameBytes, 0, sendCmdBytes, 5, Math.min(nameBytes.length, NAME_LEN));
            for (int i = nameBytes.length; i < NAME_LEN; i++) {
                sendCmdBytes[i + 5] = 0;
            }
        } else {
            for (int i = 0; i < NAME_LEN; i++) {
                sendCmdBytes[i + 5] = 0;
            }
        }

        // The getters return bytes, so each birth field takes exactly one frame byte.
        sendCmdBytes[15] = appUserInfo.getBirthYear();
        sendCmdBytes[16] = appUserInfo.getBirthMonth();
        sendCmdBytes[17] = appUserInfo.getBirthDay();
        sendCmdBytes[18] = appUserInfo.getSex();

        sendCmdBytes[19] = appUserInfo.getYear();
        sendCmdBytes[20] = appUserInfo.getMonth();
        sendCmdBytes[21] = appUserInfo.getDay();
        sendCmdBytes[22] = appUserInfo.getHour();
        sendCmdBytes[23] = appUserInfo.getMinute();
        sendCmdBytes[24] = appUserInfo.getSecond();

        sendCmdBytes[25] = 0;
        //动态心电是否启动
        sendCmdBytes[26] = 1;
        //校验
        sendCmdBytes[27] = sendCmdBytes[5];
        // The body check byte is the XOR of bytes 5 through 26, seeded with byte 5 and folded with
        // 6 to 26. A receiver that XORs the body together with this byte gets zero.
        for (int i = 6; i < 27; i++) {
            sendCmdBytes[27] ^= sendCmdBytes[i];
        }
        sendCmdBytes[28] = (byte) 0xcb;

        Log.i("", "userBirthYear" + appUserInfo.getBirthYear());
        Log.i("", "userBirthYear" + appUserInfo.getSex());
        Log.i("", "userBirthYear" + appUserInfo.getName());
        try {
            // The write is skipped when no stream is open; an IOException is only logged and not
            // reported to the caller.
            if (mBTOutputStream != null) {
                LogUtils.e("cmd-->" + AndroidUtils.toHexString(sendCmdBytes));
                mBTOutputStream.write(sendCmdBytes);
                Log.i("", "holter start to write holter cmd");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("", "----write user info bytes error");
        }
    }

    public void sendEndCmdToDevice() {
        LogUtils.e("sendEndCmdToDevice");
        // Mode 101 routes replies to readEndCmdToDevice, which sets endTag. The reader is started
        // here if none exists, so the end reply can be seen even if streaming never began.
        DATA_READ_TYPE_FLAG = 101;
        if (mReadThread == null) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
        mEnRead = true;
        LogUtils.e("sendEndCmdToDevice");
        // Generation 1 and generations 2, 3 and 250 Hz write separate end frames; with any other
        // flag value nothing is written.
        if (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_1) {
            try {
                if (mBTOutputStream != null) {
                    mBTOutputStream.write(new byte[]{});
                }
            } catch (Exception e) {
                Log.i("", "write end cmd to device error");
                e.printStackTrace();
            }
            LogUtil.log("sendEndCmdToDevice", "sendEndCmdToDevice 1.0 end= 0xaa, 0x55, (byte) 0xaa, 0x03, 0x00, 0x00, (byte) 0x56", 'i');
        } else if (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2
                || mDeviceVersionFlag == REMOTE_DEVICE_VERSION_3
                || mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2_250HZ) {
            try {
                if (mBTOutputStream != null)
                    mBTOutputStream.write(new byte[]{});
            } catch (IOException e) {
                Log.i("", "write end cmd to device error");
                e.printStackTrace();
            }
            LogUtil.log("sendEndCmdToDevice", "sendEndCmdToDevice 2.0 end=  0xaa, 0x55, 0x02, 0x00, 0x02, (byte) 0xcb", 'i');
        }
    }

    /**
     * endTag becomes true once readEndCmdToDevice matches the end reply, and nothing in this class
     * sets it back to false.
     */
    public boolean isEndTag() {
        return endTag;
    }

    /**
     * 获取远程设备socket的输入和输出流
     */
    public void getRemoteStream() {
        // Needs mBTSocket to be non-null. Otherwise the NullPointerException is caught and logged,
        // and the old stream fields are left unchanged.
        try {
            mBTInputStream = mBTSocket.getInputStream();
            mBTOutputStream = mBTSocket.getOutputStream();
            Log.i("", "----get socket successful:");
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.i("", e1.toString() + "");
        }
    }

    /**
     * 释放读写相关参量，以便后面数据的读取
     */
    public void releaseReadWriteRelevantProperty() {
        // Tears down according to the generation. It closes the shared socket, clears both streams
        // and stops that generation's keep-alive and check timers. Generations 2 to 4 also stop
        // the lost-packet timer and reset the collect-info retry count.
        if (mDeviceVersionFlag == 1) {
            mReadThread = null;

            if (mBTSocket != null) {
                try {
                    mBTSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBTSocket = null;
            }
            mBTInputStream = null;
            mBTOutputStream = null;
            /**
             * close task flag
             */
            mFreeSignal1 = false;
            // cancel is wrapped because the timer is null when streaming was never started; the
            // resulting exception is only logged.
            try {
                mTimerFree1.cancel();
            } catch (Exception e) {
                Log.i("", "cancel timer exception");
            }
            mTaskFree1 = null;
            mTimerFree1 = null;

            mReadFlag1 = false;
            try {
                mCheckResultTimer1.cancel();
            } catch (Exception e) {
                Log.i(Tag, "cancel check result timer error");
            }
            mCheckResultTimerTask1 = null;
            mCheckResultTimer1 = null;
        } else if (mDeviceVersionFlag == 2
                || mDeviceVersionFlag == 3
                || mDeviceVersionFlag == 4) {
            mReadThread = null;
            sendevicecollectinfocount = 0;

            if (mBTSocket != null) {
                try {
                    mBTSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBTSocket = null;
            }
            mBTInputStream = null;
            mBTOutputStream = null;
            /**
             * close task flag
             */
            mFreeSignal2 = false;
            try {
                mTimerFree2.cancel();
            } catch (Exception e) {
                Log.i("", "cancel timer exception");
            }
            mTaskFree2 = null;
            mTimerFree2 = null;

            mReadFlag2 = false;
            try {
                mCheckResultTimer2.cancel();
            } catch (Exception e) {
                Log.i(Tag, "cancel check result timer error");
            }
            mCheckResultTimerTask2 = null;
            mCheckResultTimer2 = null;

            // The finally block clears the lost-packet list and timer fields even when either
            // timer was never created and cancel threw.
            try {
                mWriteLostCmdTimer.cancel();
                mTimerTaskSendLostCmd.cancel();
            } catch (Exception e) {

            } finally {
                mLostPackageArrays.clear();
                mWriteLostCmdTimer = null;
                mTimerTaskSendLostCmd = null;
            }
        }
    }

    /**
     * Resets the double-buffer flag, the buffer pointers and the ring read and write indexes
     * before a new stream starts. Generations 2 to 4 also forget the last checked sequence. The
     * byte counters and keep-alive count reset whatever the generation.
     */
    private void initRelevantProperty() {
        if (mDeviceVersionFlag == 1) {
            mFlagWrite = false;
            mBuffer1Pointer = 0;
            mBuffer2Pointer = 0;
            mIndexTotal = 0;
            mIndexTotalRead = 0;
            mFreeErrorCount1 = 0;
        } else if (mDeviceVersionFlag == 2
                || mDeviceVersionFlag == 3
                || mDeviceVersionFlag == 4) {
            mFlagWrite = false;
            mBuffer1Pointer = 0;
            mBuffer2Pointer = 0;
            mIndexTotal = 0;
            mIndexTotalRead = 0;
            mFreeErrorCount2 = 0;
            mLastCheckSequenceNum = -1;
        }
        mIndexTotalReadBytes = 0;
        mIndexTotalWriteBytes = 0;
        mWriteFreeCmdCount = 0;
    }

    /**
     * send start cmd to device
     * 为了接收设备数据，实际为发送开始命令
     */
    private void sendStartCmdToDevice2() {
        // Mode 0 routes stream data to readData. For the detected generation it resets the ring
        // state, makes sure the reader runs, starts a keep-alive timer (1 s period for generation
        // 1, 4 s otherwise, first run after 1 s) and a check task every 16 ms after 1 s.
        // Generations 2 and up also get a lost-packet resend task every 200 ms after 500 ms.
        DATA_READ_TYPE_FLAG = 0;
        if (mDeviceVersionFlag == 1) {
            try {
                initRelevantProperty();
                if (mReadThread == null) {
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }
                mEnRead = true;

                // The null checks keep repeated start calls from stacking a second keep-alive
                // timer on the first.
                if (mTimerFree1 == null && mTaskFree1 == null) {
                    mTimerFree1 = new Timer();
                    mTaskFree1 = new FreeTimerTask1(this);

                    mTimerFree1.schedule(mTaskFree1, 1000, 1000);
                }
                /**
                 * open task flag
                 */
                mFreeSignal1 = true;
                // The result check runs at a fixed rate, so if the thread falls behind, missed
                // runs are executed back to back rather than skipped.
                mCheckResultTimer1 = new Timer();
                mCheckResultTimerTask1 = new CheckResultTask1(this);
                mReadFlag1 = true;
                mCheckResultTimer1.scheduleAtFixedRate(mCheckResultTimerTask1, 1000, 16);

                LogUtil.log("sendDeviceCollectInfoCmdToDevice REMOTE_DEVICE_VERSION_1：", "", 'i');
                byte[] tag = {};
                mBTOutputStream.write(tag);

            } catch (Exception e) {
                Log.i("", "write start cmd to device error");
            }
        } else if (mDeviceVersionFlag == 2) {
            // Generations 2, 250 Hz and 3 differ only in the check task they schedule, which
            // matches their frame format.
            initRelevantProperty();
            if (mReadThread == null) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            mEnRead = true;
            if (mTimerFree2 == null && mTaskFree2 == null) {
                mTimerFree2 = new Timer();
                mTaskFree2 = new FreeCommandTask(this);
                mTimerFree2.schedule(mTaskFree2, 1000, 4000);
            }
            /**
             * open task flag
             */
            mFreeSignal2 = true;
            mCheckResultTimer2 = new Timer();
            mCheckResultTimerTask2 = new ReadBlockCheckTask(this);
            mReadFlag2 = true;
            mCheckResultTimer2.scheduleAtFixedRate(mCheckResultTimerTask2, 1000, 16);
            //开启定时发送处理包丢失的命令
            mWriteLostCmdTimer = new Timer();
            // Lost-packet entries collected by notifyLostPackageStatusToDevice are handled by this
            // task.
            mTimerTaskSendLostCmd = new LostPackageResendTask(this);
            mWriteLostCmdTimer.schedule(mTimerTaskSendLostCmd, 500, 200);

        } else if (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2_250HZ) {
            LogUtils.e("mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2_250HZ");
            initRelevantProperty();
            if (mReadThread == null) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            mEnRead = true;
            if (mTimerFree2 == null && mTaskFree2 == null) {
                mTimerFree2 = new Timer();
                mTaskFree2 = new FreeCommandTask(this);
                mTimerFree2.schedule(mTaskFree2, 1000, 4000);
            }
            /**
             * open task flag
             */
            mFreeSignal2 = true;
            mCheckResultTimer2 = new Timer();
            mCheckResultTimerTask2 = new CheckResultTask250Hz(this);
            mReadFlag2 = true;
            mCheckResultTimer2.scheduleAtFixedRate(mCheckResultTimerTask2, 1000, 16);
            //开启定时发送处理包丢失的命令
            mWriteLostCmdTimer = new Timer();
            mTimerTaskSendLostCmd = new LostPackageResendTask(this);
            mWriteLostCmdTimer.schedule(mTimerTaskSendLostCmd, 500, 200);

        } else if (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_3) {
            initRelevantProperty();
            if (mReadThread == null) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            mEnRead = true;
            if (mTimerFree2 == null && mTaskFree2 == null) {
                mTimerFree2 = new Timer();
                mTaskFree2 = new FreeCommandTask(this);
                mTimerFree2.schedule(mTaskFree2, 1000, 4000);
            }
            /**
             * open task flag
             */
            mFreeSignal2 = true;
            mCheckResultTimer2 = new Timer();
            mCheckResultTimerTask2 = new CheckResultTask3(this);
            mReadFlag2 = true;
            mCheckResultTimer2.scheduleAtFixedRate(mCheckResultTimerTask2, 1000, 16);
            //开启定时发送处理包丢失的命令
            mWriteLostCmdTimer = new Timer();
            mTimerTaskSendLostCmd = new LostPackageResendTask(this);
            mWriteLostCmdTimer.schedule(mTimerTaskSendLostCmd, 500, 200);

        }
    }

    /**
     * 处理蓝牙2.0的接收到的数据
     *
     * @param dataBytesInWrite 待检测的原始数据
     * @param index            起始指标
     * @param length           数据长度
     * @return 检测结束位置索引
     */
    final int checkAndConstructObject2(byte[] dataBytesInWrite, int index, int length) {
        // Scans from index for a generation 2 frame. A frame starts with the two-byte header, has
        // its check byte at offset 264, and the XOR of bytes 6 to 263 with the check byte must be
        // zero. The first valid frame is posted and the method returns the index just past it. If
        // none is valid, it returns length - 267 so the unscanned tail is looked at again once
        // more data arrives.
        final int LENGTH_TEST = length - ATotalPackageLength2;
        int countOfByteIndex5To_1 = 0;
        int checkByte;

        // Stopping 267 bytes before length keeps every header read and the 266-byte copy inside
        // the written data.
        for (int i = index; i < LENGTH_TEST; i++) {
            if (dataBytesInWrite[i] == mHead2[0] && dataBytesInWrite[i + 1] == mHead2[1]) {
                // 校验位位置
                int testindex = i + 264;
                // Bytes 0 to 5 (header, sequence and the rest of the head) are left out of the
                // check. With a header at i = 10, bytes 16 to 273 are XORed into byte 274.
                countOfByteIndex5To_1 = i + 5 + 1;

                checkByte = dataBytesInWrite[testindex];

                // 包头部分不参与校验
                for (int j = countOfByteIndex5To_1; j < testindex; j++) {
                    checkByte ^= dataBytesInWrite[j];
                }
                // The sequence byte is read as unsigned, 0 to 255, and mCountOf255 counts frames
                // whose sequence is 255.
                int sequenceNum = dataBytesInWrite[i + 2] & 0xff;
                Log.i(Tag, "---------checkBit:" + checkByte + ", sequence num:" + sequenceNum);
                mDataToConstructObject2 = new byte[ATotalPackageLength2 - 1]; //266
                System.arraycopy(dataBytesInWrite, i, mDataToConstructObject2, 0, mDataToConstructObject2.length);
                String s = CompletePackageData.bytesToHexString(mDataToConstructObject2);
                Log.i("", "bytes to hex str head:" + s);

                // A header match whose check fails is only logged, and the scan moves on one byte,
                // so a header pattern inside payload data cannot end the search early.
                if (checkByte == 0) {
                    if (sequenceNum == 255) {
                        mCountOf255++;
                    }


                    mDataToConstructObject2 = new byte[ATotalPackageLength2 - 1];
                    System.arraycopy(dataBytesInWrite, i, mDataToConstructObject2, 0, mDataToConstructObject2.length);
                    String s1 = CompletePackageData.bytesToHexString(mDataToConstructObject2);

                    mCompletePackageData2 = new CompletePackageData2(mDataToConstructObject2);

                    Log.i("", "----------total package data in hex form:" + s1 + ", sequenceNum:"
                            + mCompletePackageData2.getFrameSequence() + ", mCount255:" + mCountOf255);
                    if (InteractMonitorData.mHandlerDigestRealTime != null) {
                        //通知主界面，接收蓝牙数据
                        Message msg01 = InteractMonitorData.mHandlerDigestRealTime.obtainMessage();
                        msg01.what = InteractMonitorData.DEAL_PACKAGE_DATA2;
                        msg01.obj = mCompletePackageData2;
                        InteractMonitorData.mHandlerDigestRealTime.sendMessage(msg01);

                    }


                    // Skips 267 bytes, one more than the 266 copied into the packet object.
                    return i + ATotalPackageLength2;
                } else {
                    Log.i(Tag, "abc test check data inappropriate data, index = " + (i));
                }
            }
        }
        // The logged tail runs from index to length - 267; if index is already past that point the
        // array size is negative and this throws.
        byte[] temp = new byte[length - ATotalPackageLength2 - index];
        System.arraycopy(dataBytesInWrite, index, temp, 0, length - ATotalPackageLength2 - index);
        Log.i(Tag, "abc test check data no head in this length from " + index + "" + (length - ATotalPackageLength2) + ", source:" + bytesToHexString(temp, temp.length));
        return length - ATotalPackageLength2;
    }

    /**
     * 处理250Hz版本的蓝牙2.0的接收到的数据
     *
     * @param dataBytesInWrite
     * @param index
     * @param length
     * @return
     */
    final int checkAndConstructObject2_250hz(byte[] dataBytesInWrite, int index, int length) {
        // Same scheme as checkAndConstructObject2 for 250 Hz frames. The check byte is at offset
        // 136, bytes 6 to 135 are XORed into it, 138 bytes are copied and the scan resumes 137
        // bytes after the header. For a header at i = 0 the check byte is 136 and the return value
        // is 137.
        final int LENGTH_TEST = length - ATotalPackageLength2_250hz;
        final int LENGTH01 = ATotalPackageLength2_250hz - 1;
        int testindex;
        int countOfByteIndex5To_1;
        int checkByte;
        for (int i = index; i < LENGTH_TEST; i++) {
            if (dataBytesInWrite[i] == mHead2[0] && dataBytesInWrite[i + 1] == mHead2[1]) {
                // LENGTH01 is 136, the check byte offset within the frame.
                testindex = i + LENGTH01;
                countOfByteIndex5To_1 = i + 5 + 1;
                checkByte = dataBytesInWrite[testindex];
                for (int j = countOfByteIndex5To_1; j < testindex; j++) {
                    checkByte ^= dataBytesInWrite[j];
                }
                int sequenceNum = dataBytesInWrite[i + 2] & 0xff;
                Log.i(Tag, "---------checkBit:" + checkByte + ", sequence num:" + sequenceNum);
                // 138 bytes are copied, one more than the 137-byte step used for the next scan
                // position.
                mDataToConstructObject2_250hz = new byte[138];
                System.arraycopy(dataBytesInWrite, i, mDataToConstructObject2_250hz, 0, mDataToConstructObject2_250hz.length);
                String s = CompletePackageData.bytesToHexString(mDataToConstructObject2_250hz);
                Log.i("", "bytes to hex str head:" + s);
                if (checkByte == 0) {
                    if (sequenceNum == 255) {
                        mCountOf255++;
                    }
                    mDataToConstructObject2_250hz = new byte[138];
                    System.arraycopy(dataBytesInWrite, i, mDataToConstructObject2_250hz, 0, mDataToConstructObject2_250hz.length);
                    String s1 = CompletePackageData.bytesToHexString(mDataToConstructObject2_250hz);
                    completePackageData250Hz2 = new CompletePackageData250Hz2(mDataToConstructObject2_250hz);
                    Log.i("", "----------total package data in hex form:" + s1 + ", sequenceNum:"
                            + completePackageData250Hz2.getFrameSequence() + ", mCount255:" + mCountOf255);
                    if (InteractMonitorData.mHandlerDigestRealTime != null) {
                        //通知主界面，接收蓝牙数据
                        Message msg01 = InteractMonitorData.mHandlerDigestRealTime.obtainMessage();
                        msg01.what = InteractMonitorData.DEAL_PACKAGE_DATA2_250HZ;
                        msg01.obj = completePackageData250Hz2;
                        InteractMonitorData.mHandlerDigestRealTime.sendMessage(msg01);
                    }

                    return i + ATotalPackageLength2_250hz;
                } else {
                    Log.i(Tag, "abc test check data inappropriate data, index = " + i);
                }
            }
        }
        byte[] temp = new byte[length - ATotalPackageLength2_250hz - index];
        System.arraycopy(dataBytesInWrite, index, temp, 0, length - ATotalPackageLength2_250hz - index);
        Log.i(Tag, "abc test check data no head in this length from " + index + "" + (length - ATotalPackageLength2_250hz) + ", source:" + bytesToHexString(temp, temp.length));
        return length - ATotalPackageLength2_250hz;
    }

    /**
     * 处理蓝牙3.0的接收到的数据，数据包长度由包头中的长度字段给出
     *
     * @param dataBytesInWrite
     * @param index
     * @param length
     * @return
     */
    final int checkAndConstructObject3(byte[] dataBytesInWrite, int index, int length) {
        // Generation 3 frames carry their payload length. The header is followed by a sequence
        // byte, a two-byte big-endian length and one more head byte, then the payload, an XOR
        // check byte and the 0xcb trailer, for 8 + length bytes in all. Unlike the other parsers,
        // any header that fails validation returns i + 2 at once instead of scanning on inside
        // this call.
        final int LENGTH_TEST = length - ATotalPackageLength3;
        int testindex;
        int countOfByteIndex5To_1;

        int checkByte;
        int getLength;
        for (int i = index; i < LENGTH_TEST; i++) {
            //判断包头
            if (dataBytesInWrite[i] == mHeadoffest[0] && dataBytesInWrite[i + 1] == mHeadoffest[1]) {
                // The cast to short makes lengths of 0x8000 and above negative, and the following
                // getLength > 0 test rejects them. Example: bytes 0x00 0x64 give length 100.
                getLength = (short) (((dataBytesInWrite[i + 3] & 0xff) << 8)
                        | ((dataBytesInWrite[i + 4] & 0xff) << 0));
                Log.e("", getLength + "");
                // The trailer byte at i + 7 + length must lie inside the array before it is read.
                // With length 100 and a header at i, that is index i + 107.
                if (getLength > 0 && i + 2 + 1 + 2 + 1 + getLength + 1 < dataBytesInWrite.length) {
                    countOfByteIndex5To_1 = i + 2 + 1 + 2 + 1;
                    testindex = countOfByteIndex5To_1 + getLength;
                    // 校验位之后为包尾0xcb
                    if (dataBytesInWrite[testindex + 1] == (byte) 0xcb) {
                        // The check byte sits at i + 6 + length and covers only the payload. With
                        // length 100 it is at i + 106, and payload bytes i + 6 to i + 105 are
                        // XORed into it.
                        checkByte = dataBytesInWrite[testindex];
                        for (int j = countOfByteIndex5To_1; j < testindex; j++) {
                            checkByte ^= dataBytesInWrite[j];
                        }
                        int sequenceNum = dataBytesInWrite[i + 2] & 0xff;
                        Log.i(Tag, "---------checkBit:" + checkByte + ", sequence num:" + sequenceNum + "---from---" + index);
                        if (checkByte == 0) {
                            LogUtils.v("ReceiveDataFromDevicexyz111111");
                            if (sequenceNum == 255) {
                                mCountOf255++;
                            }

                            // Whole frame including header, check and trailer: 8 + 100 = 108 bytes
                            // for the example.
                            mDataToConstructObjectOffest = new byte[8 + getLength];

                            System.arraycopy(dataBytesInWrite, i, mDataToConstructObjectOffest, 0, mDataToConstructObjectOffest.length);

                            String s4 = CompletePackageData.bytesToHexString1(mDataToConstructObjectOffest);
                            LogUtils.v("hex str head complete:" + s4);
                            mCompletePackageDataOffest = new CompletePackageOffestData2(mDataToConstructObjectOffest);

                            if (InteractMonitorData.mHandlerDigestRealTime != null) {
                                Message msg01 = InteractMonitorData.mHandlerDigestRealTime.obtainMessage();
                                msg01.what = InteractMonitorData.DEAL_PACKAGE_DATA3;
                                msg01.obj = mCompletePackageDataOffest;
                                InteractMonitorData.mHandlerDigestRealTime.sendMessage(msg01);
                            }
                            // Returns the index right after the trailer, for example i + 108.
                            return i + mDataToConstructObjectOffest.length;
                        } else {
                            LogUtils.v("ReceiveDataFromDevicexyznull");
                            // A bad check byte skips just the two header bytes, so a real header
                            // starting inside this frame can still be found by the next call.
                            return i + 2;
                        }

                    }
                }
                // Reached when the length is not positive, runs past the array, or the trailer is
                // missing. Again only the header is skipped.
                return i + 2;

            }
        }
        // No header was found before length - 400, and that point is returned so the last 400
        // bytes are scanned once more data has arrived.
        byte[] temp = new byte[length - ATotalPackageLength3 - index];
        System.arraycopy(dataBytesInWrite, index, temp, 0, length - ATotalPackageLength3 - index);
        Log.i(Tag, "abc test check data no head in this length from " + index + "" + (length - ATotalPackageLength3) + ", source:" + bytesToHexString(temp, temp.length));
        return length - ATotalPackageLength3;
    }

    /**
     * 接收到丢包情况时，标记丢包列表中的标记信息
     *
     * @param flag
     */
    public synchronized void notifyLostPackageStatusToDevice(byte index, boolean flag) {
        // The method is synchronized on the instance and also locks the list, because the
        // lost-packet timer task reads the same list from its own thread.
        synchronized (mLostPackageArrays) {
            // When flag is false the sequence is recorded as missing, unless it is already listed.
            // Entries are only added after a full pass finds no match, so the list never holds the
            // same sequence twice.
            if (!flag) { //丢包没收到时
                int count = 0;
                for (int i = 0; i < mLostPackageArrays.size(); i++) {
                    if (mLostPackageArrays.get(i).getSequence() == index) {
                        Log.i("", "lost information: lost package is in list, index" + i
                                + ", size:" + mLostPackageArrays.size() + ", sequence index:" + index);
                        return;
                    }
                    count++;
                }

                // count equals the list size only when the loop ran to the end without returning,
                // which means no entry matched.
                if (count == mLostPackageArrays.size()) { //如果此丢包不在丢包数组中
                    LostPackage lostPackage = new LostPackage(index);
                    mLostPackageArrays.add(lostPackage);
                    Log.i("", "lost information: lost package not in list, add to list, sequence:" + index
                            + ", size:" + mLostPackageArrays.size());
                }
            } else {  // 丢包收到了，把该丢包索引从丢包数组中移除
                // When flag is true the received sequence is removed. Since a sequence is listed
                // at most once, the index shift caused by remove inside the forward loop leaves no
                // matching entry unchecked.
                for (int i = 0; i < mLostPackageArrays.size(); i++) {
                    if (mLostPackageArrays.get(i).getSequence() == index) {
                        mLostPackageArrays.remove(i);
                        Log.i("", "lost information: remove from lost package list, sequence:" + index
                                + ", size:" + mLostPackageArrays.size() + ", time differ value:");
                    }
                }
            }
        }
    }

    /**
     * 处理蓝牙1.0设备接收到的数据
     *
     * @param dataBytesInWrite
     * @param index
     * @param length
     * @return
     */
    final int checkAndConstructObject1(byte[] dataBytesInWrite, int index, int length) {
        // Generation 1 frames are found by a three-byte header and carry their payload length in
        // bytes 4 and 5. The check byte at i + 6 + length is XORed with every byte from the header
        // on, and the result must be zero. A valid frame of length + 7 bytes is copied, wrapped
        // and posted with arg1 0.
        final int LENGTH_TEST = length - ATotalPackageLength;
        int testindex;
        int countOfByteIndex5To_1;

        int checkByte;
        int getLength;
        for (int i = index; i < LENGTH_TEST; i++) {
            if (dataBytesInWrite[i] == mHead1[0] && dataBytesInWrite[i + 1] == mHead1[1] && dataBytesInWrite[i + 2] == mHead1[2]) {
                // The length bytes are combined as signed Java bytes. A low byte of 0x80 or more
                // is therefore subtracted rather than added: 0x01, 0x90 gives 256 - 112 = 144, not
                // 400.
                getLength = (dataBytesInWrite[i + 4] << 8) + dataBytesInWrite[i + 5];
                Log.i(Tag, "-------getLength:" + getLength + "length 0:" + dataBytesInWrite[i + 4] + ", length 1:" + dataBytesInWrite[i + 5]);
                // Lengths outside 0 to 258 are only logged here; only a negative length changes
                // the flow below.
                if ((getLength < 0) || (getLength > 258)) {
                    Log.v("ReceiveDataFromDevice", "totalLength------->" + getLength);
                }
                // A negative length ends the scan and returns the same position as when no header
                // is found.
                if (getLength < 0) {
                    return length - ATotalPackageLength;
                } else if (i + 5 + getLength + 1 >= dataBytesInWrite.length) {
                    Log.i(Tag, "abc test check data inappropriate data, index = " + (i));
                } else {
                    testindex = i + 5 + getLength + 1;
                    countOfByteIndex5To_1 = i;
                    checkByte = dataBytesInWrite[testindex];
                    // Unlike generations 2 and 3, the header bytes are part of the check.
                    for (int j = countOfByteIndex5To_1; j < testindex; j++) {
                        checkByte ^= dataBytesInWrite[j];
                    }
                    Log.i(Tag, "---------checkBit:" + checkByte);
                    if (checkByte == 0) {
                        // 7 bytes of framing are added to the payload, matching the check byte
                        // position i + 6 + length plus that byte itself.
                        getLength = getLength + 7;
                        mDataToConstructObject1 = new byte[getLength];
                        int index2 = i;
                        for (int index3 = 0; index3 < getLength; index3++) {
                            mDataToConstructObject1[index3] = dataBytesInWrite[index2++];
                        }
                        String s1 = CompletePackageData.bytesToHexString(mDataToConstructObject1);
                        Log.i("", "----------total package data in hex form:" + s1);
                        mCompletePackageData1 = new CompletePackageData(mDataToConstructObject1);
                        if (InteractMonitorData.mHandlerDigestRealTime != null) {
                            //通知主界面，接收蓝牙数据
                            Message msg01 = InteractMonitorData.mHandlerDigestRealTime.obtainMessage();
                            msg01.what = InteractMonitorData.DEAL_PACKAGE_DATA;
                            msg01.obj = mCompletePackageData1;
                            msg01.arg1 = 0;
                            InteractMonitorData.mHandlerDigestRealTime.sendMessage(msg01);
                        }

                        // Advances by the fixed 265 bytes whatever the frame length is.
                        return i + ATotalPackageLength;
                    } else {
                        Log.i(Tag, "abc test check data inappropriate data, index = " + (i));
                    }
                }
            }
        }
        Log.i(Tag, "abc test check data no head in this length from " + index + "" + (length - ATotalPackageLength));
        return length - ATotalPackageLength;
    }


    /**
     * 退出应用时，处理资源释放
     */
    public void destroy() {
        // Streams and timers are released first, then the pending start retry and countdown
        // messages are removed. The receiver unregistration is wrapped because mBTReceiver may
        // never have been registered. The separate bluetoothSocket field is closed last.
        releaseReadWriteRelevantProperty();
        if (mHandlerEvent != null && mHandlerEvent.hasMessages(SEND_START_CMD_TO_DEVICE_AVOID_EMPTY_DATA)) {
            mHandlerEvent.removeMessages(SEND_START_CMD_TO_DEVICE_AVOID_EMPTY_DATA);
        }
        try {
            mContext.unregisterReceiver(mBTReceiver);
        } catch (Exception e) {
            Log.i("", "unregister receiver of bluetooth error, just ignore this exception");
        }
        if (cutdownHandler != null && cutdownHandler.hasMessages(1)) {
            cutdownHandler.removeMessages(1);
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 主动断开设备连接
     */
    public void disconnectDevice() {
        // The bridge is released only when it was created through connectTargetDevice. Clearing
        // the stream fields afterwards stops the writer methods from using them, since each of
        // them checks for null.
        if (bluetoothIBridgeAdapter != null) {
            if (bluetoothIBridgeDevice != null) {
                bluetoothIBridgeAdapter.disconnectDevice(bluetoothIBridgeDevice);
            }
            bluetoothIBridgeAdapter.release();
            mBTInputStream = null;
            mBTOutputStream = null;
        }

    }

    /**
     * 获取远程连接设备版本
     *
     * @return
     */
    public float getRemoteConnectedDeviceVersion() {
        // Returns 0 until a version reply has been parsed.
        return mCurrentVersionDetails;
    }

    /**
     * 判断远程设备是否需要升级
     */
    public void judgeRemoteDeviceVersionUpgradeOrNot() {
        // Mode 6 routes replies to sendStartCmdToDeviceAfterReadVersion, and a new reader is
        // started even if one already exists. UpgradeCheckTask fires at 200 ms, before
        // VersionQueryTask at 300 ms.
        DATA_READ_TYPE_FLAG = 6;
        mEnRead = true;
        mReadThread = new ReadThread();
        mReadThread.start();
        Timer mTaskTimer = new Timer();
        TimerTask mTask = new VersionQueryTask(this);
        mTaskTimer.schedule(mTask, 300);

        Timer mTaskTimer3_0 = new Timer();
        TimerTask mTask3_0 = new UpgradeCheckTask(this);
        mTaskTimer3_0.schedule(mTask3_0, 200);

    }

    /**
     * 升级后向设备发送结束指令
     */
    final void writeUpgradeEndToDevice() {
        // The flag lets the end frame go out once per upgrade; sendUpgradeDeviceVersionCmdToDevice
        // clears it for the next run.
        if (!mWriteUpgradeEndCmdFlag) {
            Log.i("", "---write upgrade end cmd to device");
            try {
                if (mBTOutputStream != null) {
                    byte[] upgradeEndCmd = new byte[]{};
                    mBTOutputStream.write(upgradeEndCmd);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mWriteUpgradeEndCmdFlag = true;
        }
    }

    final int mWriteBinFileContentToDevice(int sequenceNum) {
        // 133-byte block: 0x01 start marker, block number, its bitwise complement, 128 data bytes
        // and a big-endian CRC over the data. Block numbers start at 1, so sequenceNum 0 is sent
        // as block 1.
        byte[] dataBytes = new byte[3 + 128 + 2];
        //bin文件数据开头，SOH = 0x01
        dataBytes[0] = 0x01;
        dataBytes[1] = (byte) (sequenceNum + 1);
        // Complement of the block number, for example block 1 gives 0xfe, which lets the receiver
        // check the number byte on its own.
        dataBytes[2] = (byte) (~dataBytes[1]);
        Log.i("", "upgrade bytes data8");

        // sequenceNum << 7 is the byte offset of the block (sequenceNum * 128). For a 300-byte
        // file: block 0 (offset 0, end 128 <= 300) takes the full-copy branch. Block 2 (offset
        // 256, end 384 > 300) copies 44 bytes and pads 84 with 0x1a. At sequenceNum 3, offset 384
        // is past the end, so the end message is posted instead.
        if (((sequenceNum + 1) << 7) > mTempAppUpgradeBytes.length) {
            if ((sequenceNum << 7) < mTempAppUpgradeBytes.length) {
                System.arraycopy(mTempAppUpgradeBytes, (sequenceNum << 7), dataBytes, 3, mTempAppUpgradeBytes.length - (sequenceNum << 7));
                for (int i = 3 + mTempAppUpgradeBytes.length - (sequenceNum << 7); i < dataBytes.length - 2; i++) {
                    //bin文件数据末尾，EOF = 0x1a,补全128字节
                    dataBytes[i] = 0x1a;
                }
                Log.i("", "upgrade bytes data1");
            } else {
                //如果都读完了，则通过handler发送结束命令
                mHandlerEvent.sendEmptyMessageDelayed(SEND_END_TO_DEVICE, 50);
                Log.i("", "upgrade bytes data2");
                // Nothing is written in this case; the end frame follows 50 ms later through the
                // handler.
                return dataBytes[1] + 1;
            }
        } else {
            System.arraycopy(mTempAppUpgradeBytes, (sequenceNum << 7), dataBytes, 3, 128);
            Log.i("", "upgrade bytes data3");
        }

        //crc校验位计算
        int length = 128;
        // The CRC covers only the 128 data bytes starting at index 3, not the marker or
        // block-number bytes.
        int crc = calCrc16Tool(dataBytes, 3, length);

        // High CRC byte first, then low.
        dataBytes[dataBytes.length - 2] = (byte) (crc >> 8);
        dataBytes[dataBytes.length - 1] = (byte) (crc);

        try {
            if (mBTOutputStream != null) {
                mBTOutputStream.write(dataBytes);
            }
            Log.i("", "upgrade bytes data10write bin data to device successful");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("", "upgrade bytes data9write bin data to device error");
        }

        // The progress bar is looked up here but updated on the UI thread, because views may only
        // be touched there.
        if (mWriteBinFileToDeviceDialog != null && mWriteBinFileToDeviceDialog.isShowing()) {
            //update UI in UI thread otherwise throws exception
            mProgressBarWrite = (ProgressBar) mWriteBinFileToDeviceDialog.findViewById(R.id.wr_download_processBar);
            AppBluetoothMsg.g_reviewActivity.runOnUiThread(new ProgressUpdateRunnable(this));
        }
        Log.i("", "---------upgrade bytes data4:" + bytesToHexString(dataBytes, dataBytes.length));
        // Advances the shared sequence counter, which the ACK handling in
        // readUpgradeResponseInReadThread uses for the next block.
        mSequenceNum++;
        // The block number byte is signed, so the returned value is sequenceNum + 2 only while
        // sequenceNum + 1 is below 128.
        return dataBytes[1] + 1;
    }

    //通知handler发送数据
    private void notifyHandlerSendData(int sequenceNum, int timeMs) {
        // Block writes go through the handler with a delay rather than straight from the reader
        // thread. arg1 carries the sequence number of the block to send.
        Message msg = mHandlerEvent.obtainMessage();
        msg.what = SEND_BIN_DATA_TO_DEVICE;
        msg.arg1 = sequenceNum;
        mHandlerEvent.sendMessageDelayed(msg, timeMs);
        Log.i("", "upgrade bytes data7");
    }

    final void writeOpenBt2CmdToDeviceAfterUpgradeSuccessful() {
        // The AT command text is sent after a successful upgrade, followed by a carriage return
        // (0x0d). The 15 characters plus CR give a 16-byte payload.
        String[] strs = new String[]{"AT+RANDOMADDR=1"};
        byte[] context = strs[0].getBytes();
        //命令字符串末尾加上\r，即0x0d
        byte resultBytes[] = new byte[context.length + 1];
        System.arraycopy(context, 0, resultBytes, 0, context.length);
        resultBytes[context.length] = 0x0d;

        // Frame: 5 header bytes, the payload, an XOR check and the trailer; 16 + 7 = 23 bytes for
        // this command.
        int lengthTotal = resultBytes.length + 5 + 2;
        byte[] writeBytes = new byte[lengthTotal];
        writeBytes[0] = (byte) 0xaa;
        writeBytes[1] = (byte) 0x55;
        writeBytes[2] = 13;
        writeBytes[3] = (byte) (resultBytes.length);
        // Header check: 13 ^ 16 = 29.
        writeBytes[4] = (byte) (writeBytes[2] ^ writeBytes[3]);
        System.arraycopy(resultBytes, 0, writeBytes, 5, resultBytes.length);
        // The payload check is the XOR of payload bytes 5 to 20, stored at index 21, with 0xcb at
        // 22.
        writeBytes[resultBytes.length + 5] = writeBytes[5];
        for (int i = 6; i < resultBytes.length + 5; i++) {
            writeBytes[resultBytes.length + 5] ^= writeBytes[i];
        }
        writeBytes[resultBytes.length + 5 + 1] = (byte) 0xcb;


        try {
            if (mBTOutputStream != null) {
                mBTOutputStream.write(writeBytes);
            }
            if (mWriteBinFileToDeviceDialog != null) {
                mWriteBinFileToDeviceDialog.cancel();
            }
            // Once the command is written, the progress dialog is replaced by a finish notice. The
            // disconnect runs on the UI thread. On a write error neither happens.
            mNoticeUpgradeFinishDialog = new CustomDownLoadDialog(AppBluetoothMsg.g_reviewActivity, false, false);
            mNoticeUpgradeFinishDialog.setMessage("升级完毕，需要重新连接设备，正在断开!");
            AppBluetoothMsg.g_reviewActivity.runOnUiThread(new DisconnectRunnable(this));
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(Tag, "write bluetooth 2.0 cmd switch failed");
            Log.i("", "upgrade bytes data 15");
        }
    }

    private boolean checkUpgradeDataResult(byte[] bytes, int length) {
        // Success is decided by counting 'S' bytes anywhere in the reply; 8 or more mean the
        // upgrade finished.
        int count = 0;
        boolean flag = false;
        for (int i = 0; i < length; i++) {
            if (bytes[i] == 'S') {
                count++;
            }
        }
        if (count >= 8) {
            flag = true;
        }
        return flag;
    }

    private void readUpgradeResponseInReadThread(InputStream mBTInputStream) {
        String mTempStrInThread;
        try {
            byte[] bytesTemp = new byte[200];
            // Reads at most 180 bytes into a 200-byte buffer, so the pattern checks below that
            // look up to 3 bytes ahead stay inside the array.
            int length = mBTInputStream.read(bytesTemp, 0, 180);
            mTempStrInThread = bytesToHexString(bytesTemp, length);
            Log.i("", "----upgrade bytes result:" + mTempStrInThread);
            Log.i("", "upgrade bytes data6");
            if ((length >= 8) && mTempStrInThread.contains("")) {
                disconnectedDevice();
                return;
            }
            // The success check comes before the 'C' and ACK checks, so a final reply with 8 or
            // more 'S' bytes is never taken for a block request. The handler then sends the reopen
            // command after 1.5 s.
            if ((length >= 8) && (checkUpgradeDataResult(bytesTemp, length))) {
                //升级成功后，1.5s后发送恢复蓝牙2.0指令
                mHandlerEvent.sendEmptyMessageDelayed(SEND_OPEN_BLUE2_CMD, 1500);
                return;
            }
            // A leading 'C' starts the block transfer with sequence 0 after 400 ms. The launch
            // flag stops later 'C' bytes from restarting the transfer partway through.
            if (((byte) 'C' == bytesTemp[0]) && (!mLaunchBinFileToDeviceFlag)) {
                //向handler发送事件，而不是直接写命令给蓝牙
                notifyHandlerSendData(mSequenceNum, 400);
                mLaunchBinFileToDeviceFlag = true;
                return;
            }
            // Replies containing three '%' bytes in a row are ignored.
            for (int i = 0; i < length - 3; i++) {
                if ((bytesTemp[i] == (byte) '%') && (bytesTemp[i + 1] == (byte) '%') && (bytesTemp[i + 2] == (byte) '%')) {
                    return;
                }
            }

            // Looks for the upgrade-start acknowledgement pattern in the first 10 bytes. The first
            // sighting schedules SendUpgradeCmdTask after 800 ms, and only when the device
            // reported the app state. The second sighting resets the counter, so the next pair
            // starts over.
            for (int i = 0; i < 10; i++) {
                if ((bytesTemp[i] == (byte) 0x8b) && (bytesTemp[i + 1] == (byte) 0x01) && (bytesTemp[i + 2] == (byte) 0x8a) && (bytesTemp[i + 3] == (byte) 0x00)) {
                    mReceiveUpgradeCmdCount++;

                    if (mReceiveUpgradeCmdCount == 1) {
                        if (mDeviceStatusBootOrApp) {
                            //延迟800ms后执行
                            Timer mSendUpgradeCmdTimer = new Timer();
                            TimerTask mSendUpgradeCmdTask = new SendUpgradeCmdTask(this);
                            mSendUpgradeCmdTimer.schedule(mSendUpgradeCmdTask, 800);
                        }
                        Log.i("", "upgrade bytes data5");
                        return;

                    } else if (mReceiveUpgradeCmdCount == 2) {
                        mReceiveUpgradeCmdCount = 0;
                        return;
                    }

                }
            }

            /**
             * if receive ACK
             */
            if (bytesTemp[0] == 0x06) {
                // A leading 0x06 (ACK) asks for the block at the current mSequenceNum 50 ms later.
                // That value was advanced by the previous block write.
                notifyHandlerSendData(mSequenceNum, 50);
                return;


            }
        } catch (IOException e) {
            Log.i("exception:", e.toString());
            e.printStackTrace();
        }
    }


    /**
     * 发送升级开始命令给远程设备
     */
    public void sendUpgradeDeviceVersionCmdToDevice() {

        // Mode 5 routes replies to readUpgradeResponseInReadThread, and the transfer state is
        // reset before any bytes go out. The start frame is only built for generations 2 and 3;
        // for others the method just switches the reader mode.
        DATA_READ_TYPE_FLAG = 5;
        if (mReadThread == null) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
        mEnRead = true;
        mReceiveUpgradeCmdCount = 0;
        mSequenceNum = 0;
        mWriteUpgradeEndCmdFlag = false;
        mLaunchBinFileToDeviceFlag = false;
        if (mDeviceVersionFlag != REMOTE_DEVICE_VERSION_1
                && ((mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2)
                || (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_3))) {
            //开始升级指令
            mUpgradeStartCmdBytes[0] = (byte) 0xaa;
            mUpgradeStartCmdBytes[1] = (byte) 0x55;
            mUpgradeStartCmdBytes[2] = 11;
            mUpgradeStartCmdBytes[3] = 8;
            mUpgradeStartCmdBytes[4] = (byte) (mUpgradeStartCmdBytes[2] ^ mUpgradeStartCmdBytes[3]);
            InputStream inputStream = null;
            // The bin path is the work directory joined with mBinFileAbsolutePath. A missing file
            // ends the call quietly after logging.
            String binFilePath = AppBluetoothMsg.mEcgWorkDirectory + ReceiveDataFromDevice.this.mBinFileAbsolutePath;
            try {
                inputStream = new FileInputStream(binFilePath);
                Log.i("", "binFilePath:" + mBinFileAbsolutePath + ", length:" + inputStream.available());
            } catch (Exception e) {
                Log.i(Tag, "assert bin file not found exception");
                return;
            }
            try {
                // The buffer is sized from available(), and the actual byte count returned by read
                // is what goes into the start frame as the file length.
                mTempAppUpgradeBytes = new byte[inputStream.available()];
                Log.i("", "-------bin file size:" + mTempAppUpgradeBytes.length);
                mUpgradeBinFileLength = inputStream.read(mTempAppUpgradeBytes);
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
                Log.i(Tag, "read assert file error");
                return;
            }
            //all file check sum value

            int value = calCrc16Tool(mTempAppUpgradeBytes, 0, mTempAppUpgradeBytes.length);
            byte[] bytes = new byte[2];
            bytes[0] = (byte) value;
            bytes[1] = (byte) (value >> 8);
            String s1 = bytesToHexString(bytes, 2);
            Log.i("", "--all file crc result:" + s1);
            //bin文件crc
            mUpgradeStartCmdBytes[5] = bytes[1];
            mUpgradeStartCmdBytes[6] = bytes[0];
            //bin 文件大小
            ByteBuffer buffer = ByteBuffer.allocate(4);

            // ByteBuffer writes big-endian by default. A length of 70000 (0x00011170) becomes 00
            // 01 11 70 in bytes 7 to 10.
            buffer.putInt(mUpgradeBinFileLength);
            byte[] bytes1 = buffer.array();
            mUpgradeStartCmdBytes[7] = bytes1[0];
            mUpgradeStartCmdBytes[8] = bytes1[1];
            mUpgradeStartCmdBytes[9] = bytes1[2];
            mUpgradeStartCmdBytes[10] = bytes1[3];
            mUpgradeStartCmdBytes[11] = 2;
            mUpgradeStartCmdBytes[12] = 12;
            //accumulate xor for check byte
            mUpgradeStartCmdBytes[13] = mUpgradeStartCmdBytes[5];
            // XOR check over bytes 5 to 12 into byte 13, followed by the 0xcb trailer.
            for (int i = 6; i < 13; i++) {
                mUpgradeStartCmdBytes[13] ^= mUpgradeStartCmdBytes[i];
            }
            mUpgradeStartCmdBytes[14] = (byte) 0xcb;
            try {
                // No null check here, so an unopened stream throws a NullPointerException out of
                // this method instead of being logged like the IOException.
                mBTOutputStream.write(mUpgradeStartCmdBytes);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(Tag, "write start upgrade cmd first");
            }
            Log.i(Tag, "upgrade action call, str:"
                    + bytesToHexString(mUpgradeStartCmdBytes, mUpgradeStartCmdBytes.length));
        }
    }

    public void disconnectedDevice() {
        // Each close has its own try, so a failing input close does not leave the output stream or
        // the socket open. Each field is set to null only after its close succeeded.
        try {

            if (mBTInputStream != null) {
                mBTInputStream.close();
                mBTInputStream = null;
            }
        } catch (Exception e1) {
            Log.i(Tag, "close socket exception");
        }
        try {

            if (mBTOutputStream != null) {
                mBTOutputStream.close();
                mBTOutputStream = null;
            }
        } catch (Exception e1) {
            Log.i(Tag, "close socket exception");
        }
        try {
            if (mBTSocket != null) {
                mBTSocket.close();
                mBTSocket = null;
            }
        } catch (Exception e1) {
            Log.i(Tag, "close socket exception");
        }
    }

    /**
     * 升级远程设备版本
     */
    final void upgradeDeviceVersion(String filePath) {
        // The upgrade dialog is shown on the UI thread while UpgradeThread does the work with the
        // file path.
        AppBluetoothMsg.g_reviewActivity.runOnUiThread(new ShowUpgradeDialogRunnable(this));
        mWriteBinFileToDeviceDialog = new CustomDownLoadDialog(AppBluetoothMsg.g_reviewActivity, false, true);
        mWriteBinFileToDeviceDialog.setMessage(
                "升级文件准备完毕，升级中，请勿关闭心电记录仪电源！请勿执行其他操作！");
        new UpgradeThread(this, filePath).start();
    }

    /**
     * 版本升级结果处理
     *
     * @param resultUpgrade
     */
    final void getUpgradeCompareResult(int resultUpgrade, String currentDetails, String version, float newVersionNum, float currentVersionNum) {
        // 0 starts collection through the handler. 1, 2 and 4 show the choice, forced-upgrade and
        // error dialogs on the UI thread. Any other code does nothing.
        if (resultUpgrade == 0) {
            mHandlerEvent.sendEmptyMessage(SEND_START_CMD_TO_DEVICE);
        } else if (resultUpgrade == 1) {
            AppBluetoothMsg.g_reviewActivity.runOnUiThread(new UpgradeChoiceRunnable(this, version, currentVersionNum, newVersionNum, currentDetails));
        } else if (resultUpgrade == 2) {
            AppBluetoothMsg.g_reviewActivity.runOnUiThread(new ForcedUpgradeRunnable(this, version, currentVersionNum, currentDetails));
        } else if (resultUpgrade == 4) {
            AppBluetoothMsg.g_reviewActivity.runOnUiThread(new UpgradeErrorRunnable(this, version, currentDetails));
        }
    }

    /**
     * 请求服务器获取版本数据
     *
     * @param currentVersion
     */
    private void requestServerToGetData(float currentVersion) {
        // If the configured URL cannot be parsed, collection starts anyway instead of waiting for
        // a server answer.
        String mTargetUrlStr = AppSettings.getDeviceVersionUrl();
        URL mTargetUrl = null;
        try {
            mTargetUrl = new URL(mTargetUrlStr);
            new ServerDataThread(this, mTargetUrl, currentVersion).start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mHandlerEvent.sendEmptyMessage(SEND_START_CMD_TO_DEVICE);
        }
    }

    final void requestServerToUpdateData(float currentVersion, String result) {
        // A non-empty result sends only the MAC address. Otherwise the device code and current
        // version are sent. ServerUpdateCallback receives both the result and the version, so it
        // can tell which request was made.
        LogUtils.e("result mac--->" + result);
        HashMap<String, String> params = new HashMap<>();
        String device_Code = "";
        // device_code comes from byte 6 of the version reply and picks the code string sent to the
        // server.
        if (device_code == 0 || device_code == 1) {
            device_Code = "";
        } else if (device_code == 2) {
            device_Code = "";
        }
        if (!"".equals(result)) {
            LogUtils.e("result---mac_addr>" + result);
            params.put("mac_addr", result);
        } else {
            params.put("device_code", device_Code);
            params.put("device_version", String.valueOf(currentVersion));
            LogUtils.e("currentVersion-->" + currentVersion);
        }
        OkHttpUtil.getInstance().post(AppSettings.getDeviceVersionUrl(), params, new ServerUpdateCallback(this, result, currentVersion));

    }

    /**
     * 解析设备状态返回数据
     *
     * @param inputStream
     */
    private void readDeviceStatusInReadThread(InputStream inputStream) {
        // Reads the status reply in mode 4. Depending on what the hex text contains, it marks the
        // device as app-state and not running a holter, or marks a holter as running (both
        // continue with the collect-info query), or marks boot state and starts ReconnectThread.
        String mTempStrInThread;
        try {

            byte[] deviceStatusBytes = new byte[300];
            int length = inputStream.read(deviceStatusBytes);
            mTempStrInThread = ReceiveDataFromDevice.bytesToHexString(deviceStatusBytes, length);
            Log.i("", "----deviceStatusStr:" + mTempStrInThread);
            LogUtil.log("readDeviceStatus " + " return：", mTempStrInThread + "", 'i');
            if (mTempStrInThread.contains("")) {
                mDeviceStatusBootOrApp = true;
                AppBluetoothMsg.isHolterRuning = false;
                sendDeviceCollectInfoCmdToDevice();
                return;
            } else if (mTempStrInThread.contains("")) {
                AppBluetoothMsg.isHolterRuning = true;
                sendDeviceCollectInfoCmdToDevice();
                return;
            } else if (mTempStrInThread.contains("")) {
                mDeviceStatusBootOrApp = false;
                AppBluetoothMsg.isHolterRuning = false;
                ReconnectThread mConnectTask = new ReconnectThread(this);
                mConnectTask.start();
                return;
            }

        } catch (Exception e) {
            Log.i("demo_BTReadThread", "exception in read device status");
        }
    }

    /**
     * 发送查询设备状态命令
     */
    public void sendDeviceStatusCmdToDevice() {
        // Mode 4 routes the reply to readDeviceStatusInReadThread. Only generations 2 and 3 are
        // asked; generation 1 gets no status command, and the chain stops here for it.
        DATA_READ_TYPE_FLAG = 4;
        if (mReadThread == null) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
        mEnRead = true;
        if (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2 || mDeviceVersionFlag == REMOTE_DEVICE_VERSION_3) {
            // 6-byte frame: header, command 12, empty length 0, their XOR (12) and the trailer.
            byte[] test = new byte[6];
            test[0] = (byte) 0xaa;
            test[1] = 0x55;
            test[2] = 12;
            test[3] = 0;
            test[4] = (byte) (test[2] ^ test[3]);
            test[5] = (byte) 0xcb;
            LogUtil.log("sendDeviceStatusCmdToDevice  ：", "" + (byte) (test[2] ^ test[3]) + "", 'i');
            try {
                if (mBTOutputStream != null) {
                    mBTOutputStream.write(test);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(Tag, "write device status error");
            }
        } else {
            LogUtil.log("sendDeviceStatusCmdToDevice  ：", "REMOTE_DEVICE_VERSION_1 不发盒子状态指令", 'i');
        }

    }

    //发送命令来获取采样率和数据类型
    public void sendDeviceCollectInfoCmdToDevice() {
        // Mode 9 routes the reply to readDeviceCollectInfoCmdToDevice. Generation 1 skips the
        // query and starts streaming at once. Other flag values fall through without writing
        // anything.
        DATA_READ_TYPE_FLAG = 9;
        if (mReadThread == null) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
        mEnRead = true;

        if (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2 || mDeviceVersionFlag == REMOTE_DEVICE_VERSION_2_250HZ) {
            byte[] tag = new byte[]{};
            LogUtil.log("sendDeviceCollectInfoCmdToDevice REMOTE_DEVICE_VERSION_2：", "", 'i');
            if (mBTOutputStream != null) {
                try {
                    mBTOutputStream.write(tag);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        } else if (mDeviceVersionFlag == REMOTE_DEVICE_VERSION_1) {
            //如果是1.0，直接发送开始命令
            sendStartCmdToDevice2();
            return;
        }
    }

    /**
     * 解析采样率和获取数据类型命令
     *
     * @param inputStream
     */
    public void readDeviceCollectInfoCmdToDevice(InputStream inputStream) {
        // Parses the collect-info reply into a data type and a sampling rate, sets the generation
        // from them and starts streaming. A read error only logs.
        Log.i("", "----read DeviceCollectInfoCmdToDevice:");
        try {

            byte[] deviceStatusBytes = new byte[20];
            int length = inputStream.read(deviceStatusBytes);
            String mTempStrInThread = ReceiveDataFromDevice.bytesToHexString(deviceStatusBytes, length);
            LogUtil.log(" readDeviceCollectInfoCmdToDevice ：", mTempStrInThread + "", 'i');
            Log.i("", "----collectinfo msg:" + mTempStrInThread);

            //未收到数据时延迟重发，最多两次
            if (TextUtils.isEmpty(mTempStrInThread) && (sendevicecollectinfocount < 2)) {
                // An empty reply is retried through the handler after 800 ms, at most twice.
                // releaseReadWriteRelevantProperty resets the count for the next connection.
                mHandlerEvent.sendEmptyMessageDelayed(SEND_START_CMD_TO_DEVICE_AVOID_EMPTY_DATA, 800);
                sendevicecollectinfocount++;
                return;
            }

            String datatype = null;
            String samplingrate = null;
            // length - i > 8 keeps the trailer byte at i + 8 within the bytes actually read.
            for (int i = 0; i < length - 3 && length - i > 8; i++) {
                if (deviceStatusBytes[i] == (byte) 0xaa && deviceStatusBytes[i + 1] == (byte) 0x55
                        && deviceStatusBytes[i + 2] == (byte) 0x81 && deviceStatusBytes[i + 8] == (byte) 0xcb) {
                    // Each byte is two hex characters, so substring 2i+12 to 2i+14 is frame byte
                    // i+6 (data type) and 2i+14 to 2i+16 is byte i+7 (sampling rate).
                    datatype = mTempStrInThread.substring(2 * i + 12, 2 * i + 14);
                    samplingrate = mTempStrInThread.substring(2 * i + 14, 2 * i + 16);

                    LogUtils.e("datatype--->" + datatype);
                    LogUtils.e("samplingrate--->" + samplingrate);
                }
            }

            // With no matching frame, the defaults "00" and "01" map to plain generation 2.
            if (TextUtils.isEmpty(datatype)) {
                datatype = "00";
            }

            if (TextUtils.isEmpty(samplingrate)) {
                samplingrate = "01";
            }

            LogUtils.e("datatype1--->" + datatype);
            LogUtils.e("samplingrate1--->" + samplingrate);

            // Mapping: type 00 with rate 01 gives generation 2; type 00 with another rate gives
            // the 250 Hz variant; any other type gives generation 3, and a rate other than 01 also
            // sets g_remoteDeviceVersionrate to 1.
            if (datatype.equals("00")) {
                if (samplingrate.equals("01")) {
                    mDeviceVersionFlag = REMOTE_DEVICE_VERSION_2;
                    AppBluetoothMsg.g_remoteDeviceVersion = REMOTE_DEVICE_VERSION_2;
                } else {
                    mDeviceVersionFlag = REMOTE_DEVICE_VERSION_2_250HZ;
                    AppBluetoothMsg.g_remoteDeviceVersion = REMOTE_DEVICE_VERSION_2_250HZ;
                }
            } else {
                if (samplingrate.equals("01")) {
                    mDeviceVersionFlag = REMOTE_DEVICE_VERSION_3;
                    AppBluetoothMsg.g_remoteDeviceVersion = REMOTE_DEVICE_VERSION_3;

                } else {
                    mDeviceVersionFlag = REMOTE_DEVICE_VERSION_3;
                    AppBluetoothMsg.g_remoteDeviceVersion = REMOTE_DEVICE_VERSION_3;
                    AppBluetoothMsg.g_remoteDeviceVersionrate = 1;
                }
            }

            // Streaming starts only after the generation is set, because sendStartCmdToDevice2
            // picks its parser and timers from it.
            sendStartCmdToDevice2();
        } catch (Exception e) {
            Log.i("", "----read version msg error");
        }
    }


    /**
     * 解析设备返回的版本数据
     *
     * @param inputStream
     */
    private void sendStartCmdToDeviceAfterReadVersion(InputStream inputStream) {
        // Reads the version reply in mode 6 and appends its hex text to versionStrAll, so the log
        // keeps every fragment received.
        Log.i("", "----read versionData:");
        String mTempStrInThread;
        try {
            byte[] versionBytes = new byte[300];
            int length = inputStream.read(versionBytes);
            mTempStrInThread = ReceiveDataFromDevice.bytesToHexString(versionBytes, length);
            versionStrAll += mTempStrInThread;
            LogUtil.log("versionStrAll", "" + versionStrAll, 'i');
            Log.i("", "----version msg:" + mTempStrInThread);

            LogUtil.log("ReadStartCmdToDevice return ：", mTempStrInThread, 'i');
            if ((!TextUtils.isEmpty(mTempStrInThread) && (mTempStrInThread.contains(""))) &&
                    !isSendstartcmdagain) {
                LogUtil.log("readData",
                        "", 'i');
                if (mBTOutputStream != null) {
                    mBTOutputStream.close();
                    mBTOutputStream = null;
                }
                if (InteractMonitorData.mHandlerDigestRealTime != null) {
                    Message msg = InteractMonitorData.mHandlerDigestRealTime.obtainMessage();
                    msg.what = 580;
                    return;
                }
            } else {
                if ((!TextUtils.isEmpty(versionStrAll) && versionStrAll.startsWith(""))
                        || (!TextUtils.isEmpty(versionStrAll) && !versionStrAll.startsWith(""))) {
                    if (!TextUtils.isEmpty(versionStrAll) && versionStrAll.startsWith("")) {
                        LogUtil.log("startsWith", "", 'i');
                    } else {
                        LogUtil.log("startsWith", "", 'i');
                    }
                } else {
                    if (mBTOutputStream != null) {
                        mBTOutputStream.close();
                        mBTOutputStream = null;
                    }

                    if (InteractMonitorData.mHandlerDigestRealTime != null) {
                        Message msg = InteractMonitorData.mHandlerDigestRealTime.obtainMessage();
                        msg.what = 580;
                    }
                }

                AppBluetoothMsg.g_remoteDeviceVersionSourceString = mTempStrInThread;
                // Scans for a version frame (header plus 0x86) or a first-generation frame (header
                // plus 0xaa). The first match decides the generation and ends the method.
                if (length > 3) {
                    for (int i = 0; i < length - 3; i++) {
                        if ((versionBytes[i] == (byte) 0xaa)
                                && (versionBytes[i + 1] == (byte) 0x55)
                                && (versionBytes[i + 2] == (byte) 0x86)
                        ) {
                            int index = i;
                            String versionStr;
                            // Both layouts set generation 2 and differ only in where the version
                            // digits sit. A 22-byte read carries three digit bytes.
                            if (length == 22) {
                                LogUtil.log("VersionNum", "length == 22  --> " + length, 'i');
                                Log.i("", "---3.0 remote device is connected");
                                mDeviceVersionFlag = REMOTE_DEVICE_VERSION_2;
                                // The bytes are joined as decimal numbers, so 2, 1, 5 at offsets
                                // 10 to 12 give "2.15", which parses to 2.15f.
                                versionStr = versionBytes[index + 10] + "." + versionBytes[index + 11] + versionBytes[index + 12];
                                device_code = versionBytes[index + 6];
                                AppBluetoothMsg.g_remoteDeviceVersion = REMOTE_DEVICE_VERSION_2;
                            } else {
                                LogUtil.log("VersionNum", "length !=  --> " + length, 'i');
                                Log.i("", "---2.0 remote device is connected");
                                mDeviceVersionFlag = REMOTE_DEVICE_VERSION_2;
                                // Two digit bytes, for example 2 and 1 at offsets 9 and 10, give
                                // "2.1".
                                versionStr = versionBytes[index + 9] + "." + versionBytes[index + 10];
                                device_code = versionBytes[index + 6];
                                AppBluetoothMsg.g_remoteDeviceVersion = REMOTE_DEVICE_VERSION_2;
                            }

                            Log.i("", "-currentVersionDetailsStr" + versionStr);
                            mCurrentVersionDetails = Float.parseFloat(versionStr);
                            AppBluetoothMsg.mCurrentVersionDetails = "" + mCurrentVersionDetails;
                            // Continues the chain with the status query, whose reply handler then
                            // asks for collect info.
                            sendDeviceStatusCmdToDevice();
                            return;
                        } else if ((versionBytes[i] == (byte) 0xaa)
                                && (versionBytes[i + 1] == (byte) 0x55)
                                && (versionBytes[i + 2] == (byte) 0xaa)) {
                            // A first-generation device gets a fixed version of 1.0, and the start
                            // step is posted after 400 ms, skipping the status and collect-info
                            // queries.
                            Log.i("", "---1.0 remote device is connected");
                            mDeviceVersionFlag = REMOTE_DEVICE_VERSION_1;
                            mCurrentVersionDetails = 1.0f;
                            AppBluetoothMsg.mCurrentVersionDetails = "" + mCurrentVersionDetails;
                            AppBluetoothMsg.g_remoteDeviceVersion = mDeviceVersionFlag;
                            mHandlerEvent.sendEmptyMessageDelayed(SEND_START_CMD_TO_DEVICE, 400);
                            return;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.i("", "----read version msg error");
        }
    }

    /**
     * Alternates between two buffers. mFlagWrite flips only after a read returned bytes, so a read
     * returning 0 or -1 leaves the same buffer in use for the next call.
     */
    private void readData(InputStream mBTInputStream) {
        Log.i("", "------read data from device");
        //两个缓冲区交替读取
        if (!mFlagWrite) {
            Log.i("", "-----read one");
            try {
                // At most 780 bytes are read, leaving 20 bytes of each 800-byte buffer unused.
                mBuffer1Pointer = mBTInputStream.read(mBuffer1, 0, mBuffer1.length - 20);
                Log.i("", "-----read one" + mBuffer1Pointer);
            } catch (IOException e) {
                Log.i("exception:", e.toString());
                e.printStackTrace();
            }
            if (mBuffer1Pointer > 0) {

                mFlagWrite = !mFlagWrite;
                String mTest1 = bytesToHexString(mBuffer1, mBuffer1Pointer);
                Log.i("", "------------result1:" + mTest1 + ", realLen:" + mBuffer1Pointer);

                if (!TextUtils.isEmpty(mTest1) && (mTest1.contains("")) &&
                        !isSendstartcmdagain) {
                    LogUtil.log("readData",
                            "", 'i');
                }
                // The chunk is copied into the ring at once, so the buffer can be refilled on the
                // next alternation.
                dealReceiveData(mBuffer1, mBuffer1Pointer);
                mBuffer1Pointer = 0;
            }
        } else {
            Log.i("", "-----read two");
            try {
                mBuffer2Pointer = mBTInputStream.read(mBuffer2, 0, mBuffer2.length - 20);
                Log.i("", "-----read two:" + mBuffer2Pointer);
            } catch (IOException e) {
                Log.i("", e.toString());
                e.printStackTrace();

            }
            if (mBuffer2Pointer > 0) {
                mFlagWrite = !mFlagWrite;
                String mTest2 = bytesToHexString(mBuffer2, mBuffer2Pointer);
                Log.i("", "------------result2:" + mTest2 + ", realLen:" + mBuffer2Pointer);
                if (!TextUtils.isEmpty(mTest2) && (mTest2.contains("")) && !isSendstartcmdagain) {
                    LogUtil.log("readData",
                            "", 'i');
                }
                dealReceiveData(mBuffer2, mBuffer2Pointer);
                mBuffer2Pointer = 0;
            }
        }

    }

    /**
     * Appends a chunk to the receive ring. Bytes landing at or past MAX_EFFECTIVE_LENGTH are also
     * written to the ring's start, so a frame crossing the wrap point can be read in one piece
     * from the tail while the start already holds the same bytes.
     */
    public void dealReceiveData(byte[] buffer, int pointer) {
        String s1 = bytesToHexString(buffer, pointer);
        Log.i("", "-----write index:" + mIndexTotal + ", write string:" + s1);
        // Example: mIndexTotal 153900 and 200 bytes. Positions 153900 to 154099 are written, the
        // last 100 are copied to 0 to 99, and the index becomes 154100.
        if (mIndexTotal < MAX_EFFECTIVE_LENGTH) {//如果当前接收的数据未超限
            for (int i = 0; i < pointer; i++) {
                mDataReceiveTotal[mIndexTotal + i] = buffer[i];
                if (mIndexTotal + i >= MAX_EFFECTIVE_LENGTH) {//如果当前要接收的数据长度会超限
                    //超出部分同时写到缓冲区开头
                    mDataReceiveTotal[mIndexTotal + i - MAX_EFFECTIVE_LENGTH] = buffer[i];
                }
            }
            mIndexTotal = mIndexTotal + pointer;
        } else if (mIndexTotal < MAX_EFFECTIVE_LENGTH + 800) {
            for (int i = 0; i < pointer; i++) {
                mDataReceiveTotal[mIndexTotal + i] = buffer[i];
                mDataReceiveTotal[mIndexTotal + i - MAX_EFFECTIVE_LENGTH] = buffer[i];
            }
            if (mIndexTotal + pointer < MAX_EFFECTIVE_LENGTH + 800) {
                mIndexTotal = mIndexTotal + pointer;
            } else {
                mIndexTotal = (mIndexTotal + pointer) % (MAX_EFFECTIVE_LENGTH);
            }
        } else {
            // Any write starting 800 or more past the wrap point is followed by an immediate wrap.
            // For example, 154850 + 100 becomes 950.
            for (int i = 0; i < pointer; i++) {
                mDataReceiveTotal[mIndexTotal + i] = buffer[i];
                mDataReceiveTotal[mIndexTotal + i - MAX_EFFECTIVE_LENGTH] = buffer[i];
            }
            mIndexTotal = (mIndexTotal + pointer) % (MAX_EFFECTIVE_LENGTH);
            Log.i("", "write data length >= MAX_EFFECTIVE_LENGTH + 800");
        }
        // Counts every byte received since the last start and is not affected by wrapping.
        mIndexTotalWriteBytes += pointer;
    }

    /**
     * Creates the parent directory and the file when missing, then writes each call's bytes.
     * Creation errors are only logged, and the write is still tried.
     */
    public void saveData(byte[] data) {

        try {
            File parent = myfile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (!myfile.exists()) {
                LogUtils.e("---createNewFile()");
                myfile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The stream is opened on the first call and then reused, so later calls append to the
            // same file while this instance lives; the first open replaces any earlier content.
            if (fos == null) {
                fos = new FileOutputStream(myfile);
                LogUtils.e("-----------------------------");
            }
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte-wise 16-bit CRC starting from 0, computed with shifts and masks rather than a lookup
     * table. Each step swaps the two bytes of crc, folds in the next data byte and mixes it with
     * shifts of 4, 12 and 5. The mask keeps the value within 16 bits, and an empty range returns
     * 0.
     */
    private static int calCrc16Tool(byte[] bytes, int index, int length) {
        int crc = 0;
        final int MASK_VALUE = 0xffff;
        for (int i = index; i < index + length; i++) {
            crc = (crc >> 8 | crc << 8) & MASK_VALUE;
            crc ^= bytes[i] & 0xff;
            crc ^= (crc & MASK_VALUE & 0xff) >> 4;
            crc = crc & MASK_VALUE;
            crc ^= (crc & MASK_VALUE) << 12;
            crc = crc & MASK_VALUE;
            crc = (crc ^ ((crc & MASK_VALUE & 0xff) << 5)) & MASK_VALUE;
        }
        return crc;
    }

    /**
     * Returns null for a null or empty array. Otherwise it gives two lowercase hex digits per byte
     * for the first length bytes: {0x0a, 0xff} gives "0aff". A length of 0 or -1, as from a read
     * at end of stream, gives "".
     */
    public static String bytesToHexString(byte[] src, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Debug form that prefixes each byte with its index and ends it with a dot. Index 3 with 0x05
     * and 0xa0 gives "3:05.4:a0.".
     */
    public static String bytesToHexString(byte[] src, int index, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = index; i < index + length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            stringBuilder.append(i + ":");
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(".");
        }
        return stringBuilder.toString();
    }

    public BluetoothIBridgeDevice getBluetoothIBridgeDevice() {
        return bluetoothIBridgeDevice;
    }

    public void setConnectedResultListener(ConnectedResultListener listener) {
        connectedResultListener = listener;
    }

    /**
     * Set through setConnectedResultListener; nothing in this class calls it directly.
     */
    ConnectedResultListener connectedResultListener;


    /**
     * Mode 101 reader. It uses the same double-buffer alternation and ring copy as readData, and
     * also sets endTag when the chunk's hex text matches the end reply. The isEndTag call has no
     * effect here.
     */
    public void readEndCmdToDevice(InputStream mBTInputStream) {
        //两个缓冲区交替读取
        if (!mFlagWrite) {
            try {
                mBuffer1Pointer = mBTInputStream.read(mBuffer1, 0, mBuffer1.length - 20);
            } catch (IOException e) {

                e.printStackTrace();
            }
            if (mBuffer1Pointer > 0) {

                mFlagWrite = !mFlagWrite;
                String mTest1 = bytesToHexString(mBuffer1, mBuffer1Pointer);
                Log.i("readEndcontains", "----readEndCmdToDevice" + mTest1);
                if (mTest1.contains("")) {

                    Log.i("readEndcontains", "----readEndCmdToDevice" + mTest1);
                    LogUtil.log("readEndcontains", "readEndcontains retrun :" + mTest1, 'i');
                    endTag = true;
                    isEndTag();


                }
                dealReceiveData(mBuffer1, mBuffer1Pointer);
                mBuffer1Pointer = 0;
            }
        } else {
            try {
                mBuffer2Pointer = mBTInputStream.read(mBuffer2, 0, mBuffer2.length - 20);
            } catch (IOException e) {

                e.printStackTrace();
            }
            if (mBuffer2Pointer > 0) {
                mFlagWrite = !mFlagWrite;
                String mTest2 = bytesToHexString(mBuffer2, mBuffer2Pointer);
                Log.i("readEndcontains", "----readEndCmdToDevice" + mTest2);

                if (mTest2.contains("")) {

                    Log.i("readEndcontains", "----readEndCmdToDevice" + mTest2);
                    LogUtil.log("readEndcontains", "readEndcontains retrun :" + mTest2, 'i');
                    endTag = true;
                    isEndTag();

                }
                dealReceiveData(mBuffer2, mBuffer2Pointer);
                mBuffer2Pointer = 0;


            }
        }


    }

    /**
     * Callbacks for connection success or failure, the end of discovery (with whether the device
     * uses the 2.0 link) and a failed version query.
     */
    public interface ConnectedResultListener {
        void conncetSuc();

        void connectFail();

        void discoverFinished(boolean is2_0);

        void getVersionFail();
    }


    /**
     * One entry per missing sequence number in mLostPackageArrays. It holds the last request time
     * and whether the resend command was written.
     */
    final class LostPackage {
        private byte sequence;
        private long timeStamp;
        private boolean receiveStatus;
        private boolean writeCmdFlag;
        /**
         * Every time stamp passed to addTimeStamp is kept here, separate from the single value
         * held by setTimeStamp.
         */
        private List<Long> timeStamps = new ArrayList<Long>();

        public LostPackage(byte sequence) {
            this.sequence = sequence;
        }

        public final byte getSequence() {
            return sequence;
        }

        public final void addTimeStamp(long timeStamp) {
            this.timeStamps.add(timeStamp);
        }

        public final void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public final long getTimeStamp() {
            return this.timeStamp;
        }

        public final boolean getReceiveStatus() {
            return this.receiveStatus;
        }

        public final void markWriteCmdSent() {
            this.writeCmdFlag = true;
        }

        public final boolean isWriteCmdFlag() {
            return this.writeCmdFlag;
        }

        @Override
        public final String toString() {
            return "sequence:" + sequence + ", timeStamp:" + this.timeStamp + ", receive status:"
                    + receiveStatus + ", writeCmdFlag:" + writeCmdFlag;
        }
    }



    /**
     * Single polling reader shared by all modes. It copies the stream reference once at start, so
     * a stream opened later needs a new thread. A thread started with no open stream ends
     * immediately.
     */
    final class ReadThread extends Thread {
        private int pollIntervalMs = 50;

        public ReadThread() {
            pollIntervalMs = 50;
        }

        @Override
        public final void run() {
            InputStream mBTInputStream;
            Log.w("loop", "enter capture thread");
            try {
                mBTInputStream = ReceiveDataFromDevice.this.mBTInputStream;
                if (mBTInputStream == null) {
                    return;
                }

                // Runs until mEnRead is cleared. Each chunk goes to the handler for the current
                // DATA_READ_TYPE_FLAG, and the flag is read again on every pass, so a command
                // method can switch the mode while the thread is running.
                while (mEnRead) {
                    try {
                        if (mBTInputStream.available() > 0) {

                            if (DATA_READ_TYPE_FLAG == 0) {
                                readData(mBTInputStream);
                            } else if (DATA_READ_TYPE_FLAG == 6) {
                                sendStartCmdToDeviceAfterReadVersion(mBTInputStream);
                            } else if (DATA_READ_TYPE_FLAG == 4) {
                                readDeviceStatusInReadThread(mBTInputStream);
                            } else if (DATA_READ_TYPE_FLAG == 5) {
                                readUpgradeResponseInReadThread(mBTInputStream);
                            } else if (DATA_READ_TYPE_FLAG == 11) {
                                read24HoursResponse(mBTInputStream);
                            } else if (DATA_READ_TYPE_FLAG == 9) {
                                readDeviceCollectInfoCmdToDevice(mBTInputStream);
                            } else if (DATA_READ_TYPE_FLAG == 101) {

                                readEndCmdToDevice(mBTInputStream);
                            }
                        } else {
                            // Waits 10 ms when no bytes are available instead of blocking in read,
                            // so mEnRead is checked often.
                            sleep(10);
                        }

                    } catch (Exception e) {
                        Log.e("", "-----exception read:" + e.getMessage());
                        e.printStackTrace();
                        // Any read or handler exception ends the thread. mReadThread still refers
                        // to it, so methods that only start a reader when the field is null will
                        // not start a new one until it is cleared.
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
