/*
 * Connects an Android activity's ECG display to one of two data sources: a live Bluetooth device,
 * or a simulated playback read from an asset file. The constructors pick the source from
 * isRealMode. Real mode sets filters on the shared BluetoothTools singleton, creates a device
 * receiver, registers a Bluetooth broadcast receiver and builds a main-looper handler. Simulation
 * mode loads 128-byte records and starts a timer task. Public actions mostly set flags or clear
 * lists, branching on AppBluetoothMsg.g_remoteDeviceVersion 1 to 4, and subclasses get device
 * events through abstract callbacks. Expected order is construct, startSearch, capture actions,
 * then destroyAction.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetia.ecg.axd.lib.R;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData250Hz2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageOffestData2;
import com.symetia.ecg.axd.lib.collect.bean.ErrorReceiveData;
import com.symetia.ecg.axd.lib.collect.bean.PersonInfoFor24Hours;
import com.symetia.ecg.axd.lib.collect.controls.Cardiograph12View1;
import com.symetia.ecg.axd.lib.collect.controls.GifView;
import com.symetia.ecg.axd.lib.collect.otherTools.RandomIntGenerator;
import com.symetia.ecg.axd.lib.collect.tutelage.TutelageManager;
import com.symetia.ecg.axd.lib.playback.bean.EffectivePackageData;
import com.symetia.ecg.axd.lib.utils.FileSaveUtils;
import com.symetia.ecg.axd.lib.utils.LogUtil;

import heartrate.tools.HeartRateCalculator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the abstract callbacks, and the helper objects built in the constructors
 * receive this instance. Many fields are static, so a second instance shares and overwrites the
 * live lists, the view, the lead status and the handler of the first.
 */
public abstract class InteractMonitorData {
    private static final int CAL_HEART_RATE_SIGNAL = 0x012d;
    public static final int DEAL_PACKAGE_DATA = 0x0263;
    public static final int DEAL_PACKAGE_DATA2 = 0x0265;
    public static final int DEAL_PACKAGE_DATA2_250HZ = 0x0267;
    public static final int DEAL_PACKAGE_DATA3 = 0x0267;
    private static final int GET_SOCKET_FAILED = 1;
    private static final int GET_SOCKET_SUCCESSFUL = 0;
    /**
     * 1500 * 2 = 3000 is the capacity of the package buffers below and of every ring list filled
     * through putInRing.
     */
    static final int REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE = 1500*2;
    private static final int SAVE_HEART_RATE_DATA = 0x0067;
    private static final int SEND_END_CMD_TO_DEVICE_BEFORE_HOLTER = 0x0068;
    private static final int SEND_HOLTER_CMD_TO_DEVICE = 0x0069;
    /**
     * Allocated with LEAD_COUNT (8) slots by each constructor. setLeadStatusV3 later repoints it
     * at row 0 of a two-dimensional status array.
     */
    static int[] mLeadFallStatus;
    private static int[][] mLeadFallStatus3;

    /**
     * Static, so every real-mode construction replaces it. It is built on the activity's main
     * looper, so its messages run on the UI thread.
     */
    public static Handler mHandlerDigestRealTime;

    /**
     * destroyAction removes pending messages with this code, and with DEAL_PACKAGE_DATA, from the
     * simulation handler.
     */
    public static int DEAL_CLEAR_DATA = 0x02BD;

    public abstract void binFileIsAlreadySave(boolean saved, String fileName, String filePath, int type);

    public abstract void bluetoothOff();

    public abstract void bluetoothOffing();

    public abstract void bluetoothOn();

    public abstract void bluetoothOning();

    public abstract void connectedRemoteDevice();

    public abstract void connectedSuccess();

    public abstract void disconnectedRemoteDevice();

    public abstract void discoveryFinish(int result);

    public abstract void getVersionFailed();

    public abstract void heartRateChangeCallBack(int heartRate);

    public abstract void refreshExtraLeftTime(int leftTime);

    /**
     * In simulation mode the constructor fixes the static power value at 4 and every lead status
     * at 0.
     */
    public abstract void refreshPower_LeadFall(int power, int[] leadStatus);

    public abstract void sendHolterCmdResult(boolean isSuccess);

    public abstract void totalPackageIndex(int index);

    /**
     * Static lists shared by all instances. cancelCurrentCollectAction and destroyAction empty
     * them, but do not drop them.
     */
    private static List<CompletePackageData2> mRealTimeHeartRatePackage2 = new ArrayList<>();
    static List<CompletePackageData> mRealTimeHeartRatePackage = new ArrayList<>();
    static List<CompletePackageData> mRealTimeHeartRatePackageBehind = new ArrayList<>();
    static List<CompletePackageData2> mRealTimeHeartRatePackage2Behind = new ArrayList<>();
    static List<CompletePackageOffestData2> mRealTimeHeartRatePackage3Behind = new ArrayList<>();
    static List<CompletePackageData250Hz2> mRealTimeHeartRatePackage250hzBehind = new ArrayList<>();

    /**
     * Static and found by id after the constructor inflates the cardiograph layout, so the last
     * instance built owns it.
     */
    static Cardiograph12View1 mCardiograph12View;
    private Activity activity;
    FileSaveUtils fileSaveUtils;
    HeartRateCalculator mCalculateHeartRate4Leads;
    int mLastReceive0PackageCountIndex;
    static int mPowerStatus;
    /**
     * Both start true in startSearch and turn false in destroyAction. For versions 2 to 4,
     * stopFactoryModeCatchData sets mDigestFlag2 back to true.
     */
    static boolean mDigestFlag1;
    static boolean mDigestFlag2;
    boolean mDigestFlagSimulation;
    boolean mDigestCatchDataBehind1;
    boolean mDigestCatchDataBehind2;
    boolean mDigestCatchDataBehindSimulation;

    List<ErrorReceiveData> mListErrorData;
    GifView imgloading;
    /**
     * Sets the length of mLeadFallStatus in each constructor.
     */
    private static int LEAD_COUNT = 8;
    /**
     * Only startSearch in real mode sets this. It is read from outside through isReceiverEnabled.
     */
    private boolean mReceiveBluetoothAction;
    int mCurrentPointerWriteIndex2;
    int mLastReceiveDataFrameSequence;
    long lastAlarmTime = 0L;
    boolean mCatchExceptionFlag1;
    boolean mCatchExceptionFlag2;
    boolean mCatchExceptionFlagSimulation;
    boolean mFactoryCatchDataBehind1;
    boolean mFactoryCatchDataBehind2;
    int mCatchExceptionPackageCount1;
    private int mCatchExceptionPackageCount2;
    int mCatchExceptionPackageSimulationCount;
    /**
     * A value of -1 means no pointer. cancelCurrentCollectAction restores -1 to both.
     */
    int mCurrentPointerIndex1;
    int mCurrentPointerIndex2;
    List<CompletePackageData> mExceptionPackage1;
    List<CompletePackageData2> mExceptionPackage2;
    List<CompletePackageOffestData2> mExceptionPackage3;
    List<CompletePackageData250Hz2> mExceptionPackage2_250hz;
    static BluetoothTools mBluetoothTools;
    ReceiveDataFromDevice mReceiveDataFromDevice;
    private BroadcastReceiver mStateReceiver;
    /**
     * Each array has 3000 slots, all null after construction. mCompletePackageDataBufferFlag2 runs
     * in parallel with them, one boolean per slot.
     */
    CompletePackageData2[] mCompletePackageDataBuffer2;
    CompletePackageData250Hz2[] completePackageData250Hz2s;
    CompletePackageOffestData2[] mCompletePackageDataBuffer3;
    boolean[] mCompletePackageDataBufferFlag2;
    /**
     * startSearch draws a new value for each search and passes it to startBTSearch.
     */
    private int mDisconnectedRandomInt;
    /**
     * Starts at 32. Neither constructor changes it from this value.
     */
    int mPackageCountPerSecond;
    int mFistPackageDistanceFrom0_2;
    int mGroup256Count2;
    /**
     * True for a live device and false for simulation. Nearly every public method branches on it,
     * and fields tied to one mode stay null in the other (mReceiveDataFromDevice in simulation,
     * the timer in real mode).
     */
    private boolean mRealTime_Simulation;
    int mSimulationDataIndex;
    int mTotalPackageIndex2;
    int mTotalReceivePackageCount2;
    int mReceiveTotalPackageIndex1;
    String mTargetBinFileNamePrefix;
    int mReceiveTotalPackageIndexSimulation;
    /**
     * Final, so each constructor assigns it exactly once (101 and 102).
     */
    private final int NOTIFY_DATA_CHANGE;
    private final int SAVE_VIEW_TO_PICTURE;
    /**
     * Holds a HolterCmdHandler. send24HoursCmdToDevice posts its delayed holter message here.
     */
    Handler mHandlerDrawView;

    Handler mHandleCalHeartRate;
    Handler mHandlerDigestSimulation;
    private LinearLayout dependpopupwin;
    /**
     * Defaults to 15. catchExceptionAction and startDigestECGAction overwrite it.
     */
    int mDigestTotalTime;

    /**
     * Serves as a cache: getDataFromAssets returns it unchanged whenever it is not empty.
     */
    List<EffectivePackageData> mSimulationDataSetSource;

    List<EffectivePackageData> mListDataSetSimulation;
    List<EffectivePackageData> mSimulationHeartRatePackage;
    int mCurrentPointerSimulationIndex;
    List<EffectivePackageData> mExceptionPackageSimulation;
    boolean issave;
    /**
     * startFactoryModeCatchData resets this to -1 before a version 2–4 capture.
     */
    int mFactoryCatchDataBehindStartIndexDistance;
    List<CompletePackageData> mFactoryCatchDataModeBehind;
    List<CompletePackageData2> mFactoryCatchDataModeBehind2;
    List<CompletePackageData250Hz2> mFactoryCatchDataModeBehind250HZ;
    List<CompletePackageOffestData2> mFactoryCatchDataModeBehind3;
    int mDigestDataBehindStartIndex;
    /**
     * Both default to 5. catchExceptionAction recomputes them from the total time it is given.
     */
    int mExceptionTimeHasCost;
    int mExceptionTimeExtraNeeded;
    private Timer mSimulationTimer;
    private TimerTask mSimulationTimerTask;
    /**
     * Bytes per simulation record. getDataFromAssets splits the asset file on this size.
     */
    private int ATotalEffectiveDataLength;
    boolean isTuelageMode;
    boolean isstopondraw;
    private String mRemoteDeviceMac;
    TutelageManager tutelageManager;
    private LayoutInflater mLayoutInflater;
    private ViewGroup mRootView;
    private TextView mCountDown;
    /**
     * The field has the same name as its type. Inside this class the bare name CDownTimeCallback
     * therefore refers to the field where an expression is expected.
     */
    CDownTimeCallback CDownTimeCallback;

    /**
     * Always switches the software filters on. It wires HolterDataReceiver2,
     * ConnectionResultListener2, PackageHandler, PackageDataHandler and PackageSendTask, while the
     * other constructor uses the non-2 variants. imgloadingid must name a GifView in the activity,
     * because the code uses it at once. The layout "cardiograph_view_layout" and the ids
     * "digestView" and "countDownTimer" are resolved by name at run time.
     */
    public InteractMonitorData(Activity g_reviewActivity, int simpleCardiographView, // 心电图布局的父容器id
                               boolean isRealMode,                                   // 是否开启实时模式
                               int cardiographViewRootId,                            // 心图界面id
                               int muscleFilterLevel,                                // 肌电等级
                               String productModel,                                  // 设备型号
                               List<String> listMac,                                 // 目标设备MAC集合
                               int imgloadingid) {
        NOTIFY_DATA_CHANGE = 101;
        SAVE_VIEW_TO_PICTURE = 102;
        mHandlerDrawView = new HolterCmdHandler(this);
        mHandleCalHeartRate = new HeartRateHandler(this);
        mDigestTotalTime = 15;
        mSimulationDataSetSource = new ArrayList<>();
        mListDataSetSimulation = new ArrayList<>();
        mSimulationHeartRatePackage = new ArrayList<>();
        mCurrentPointerSimulationIndex = -1;
        mExceptionPackageSimulation = new ArrayList<>();
        issave = true;
        mFactoryCatchDataBehindStartIndexDistance = -1;
        mFactoryCatchDataModeBehind = new ArrayList<>();
        mFactoryCatchDataModeBehind2 = new ArrayList<>();
        mFactoryCatchDataModeBehind250HZ = new ArrayList<>();
        mFactoryCatchDataModeBehind3 = new ArrayList<>();
        mDigestDataBehindStartIndex = -1;
        mExceptionTimeHasCost = 5;
        mExceptionTimeExtraNeeded = 5;
        ATotalEffectiveDataLength = 128;
        isTuelageMode = false;
        isstopondraw =false;
        mLastReceiveDataFrameSequence = -1;
        mGroup256Count2 = 0;
        mRealTime_Simulation = isRealMode;
        mCurrentPointerIndex1 = -1;
        mCurrentPointerIndex2 = -1;
        mExceptionPackage1 = new ArrayList();
        mExceptionPackage2 = new ArrayList<>();
        mExceptionPackage3 = new ArrayList<>();
        mExceptionPackage2_250hz = new ArrayList<>();
        // Slots stay null until filled elsewhere. The size 3000 matches the ring lists so the same
        // index can address either.
        mCompletePackageDataBuffer2 = new CompletePackageData2[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        completePackageData250Hz2s = new CompletePackageData250Hz2[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        mCompletePackageDataBuffer3 = new CompletePackageOffestData2[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        mCompletePackageDataBufferFlag2 = new boolean[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        mPackageCountPerSecond = 32;
        mFistPackageDistanceFrom0_2 = -1;
        // A process-wide singleton, so the filter settings below also apply to every other user of
        // it.
        mBluetoothTools = BluetoothTools.getBluetoothToolsInstance();
        mLeadFallStatus = new int[LEAD_COUNT];
        mLayoutInflater = LayoutInflater.from(g_reviewActivity);
        mRootView = (ViewGroup) g_reviewActivity.findViewById(cardiographViewRootId);
        dependpopupwin = dependpopupwin;
        imgloading = (GifView) g_reviewActivity.findViewById(imgloadingid);
        imgloading.setMovieResource(R.raw.ys_loading);
        ViewGroup viewGroup = (ViewGroup) g_reviewActivity.findViewById(simpleCardiographView);
        // Inflating with attachToRoot true places the layout inside the activity's view tree. This
        // must come before the findViewById calls for digestView and countDownTimer, or they would
        // return null.
        mLayoutInflater.inflate(
                g_reviewActivity.getResources().getIdentifier("cardiograph_view_layout",
                        "layout", g_reviewActivity.getPackageName()), viewGroup, true);

        mCardiograph12View = (Cardiograph12View1) g_reviewActivity
                .findViewById(g_reviewActivity.getResources().getIdentifier("digestView",
                        "id", g_reviewActivity.getPackageName()));
        mCountDown = g_reviewActivity.findViewById(g_reviewActivity.getResources().getIdentifier("countDownTimer",
                "id", g_reviewActivity.getPackageName()));

        mCalculateHeartRate4Leads = new HeartRateCalculator();
        if (this.mRealTime_Simulation) {
            //实时数据处理
            AppBluetoothMsg.g_reviewActivity = g_reviewActivity;
            this.mBluetoothTools.setBaseFilter(true);
            this.mBluetoothTools.setMuscleFilter(muscleFilterLevel);
            this.mBluetoothTools.setFreFilter(true);
            mReceiveDataFromDevice = new HolterDataReceiver2(this, g_reviewActivity);
            // Published statically so destroyAction can send the end command, destroy the receiver
            // and disconnect it.
            AppBluetoothMsg.g_receiveDataFromDevice = mReceiveDataFromDevice;
            mReceiveDataFromDevice.setModel(productModel);
            // A null list leaves the receiver's target MACs as they were.
            if (listMac != null) mReceiveDataFromDevice.setTargetMacs(listMac);
            mReceiveDataFromDevice.setConnectedResultListener(new ConnectionResultListener2(this, g_reviewActivity));
            // A registration failure is only logged, and construction goes on.
            registerBluetoothReceiver(g_reviewActivity);
            mListErrorData = new ArrayList<ErrorReceiveData>();
            mHandlerDigestRealTime = new PackageHandler(this, g_reviewActivity.getMainLooper());

        } else {
            //模拟数据处理
            AppBluetoothMsg.g_reviewActivity = g_reviewActivity;
            // Calls the subclass's connectedRemoteDevice during this constructor. That runs before
            // the subclass constructor body, so the subclass's override must not rely on its own
            // fields.
            registerBluetoothReceiverSimulation();

            // Simulation reports a fixed power of 4 and every lead as 0, because no device
            // supplies these values.
            mPowerStatus = 4;
            for (int i = 0; i < mLeadFallStatus.length; i++) {
                mLeadFallStatus[i] = 0;
            }

            // The source list was just created empty, so this call always reads the asset rather
            // than returning a cache.
            mSimulationDataSetSource = getDataFromAssets(g_reviewActivity);
            mHandlerDigestSimulation = new PackageDataHandler(this);
            this.mSimulationTimer = new Timer();
            this.mSimulationTimerTask = new PackageSendTask(this);

            // The task first runs after 200 ms and then at a fixed rate of every 16 ms on the
            // Timer's own thread, not the UI thread.
            this.mSimulationTimer.scheduleAtFixedRate(this.mSimulationTimerTask, 200, 16);
        }
    }

    /**
     * Same setup as the first constructor, except that turnoffSoftwareFilter can disable the
     * filters. It also wires HolterDataReceiver, ConnectionResultListener, PackageReceiveHandler,
     * InteractMonitorHandler and PlaybackTimerTask.
     */
    public InteractMonitorData(Activity g_reviewActivity, int simpleCardiographView, // 心电图布局的父容器id
                               boolean isRealMode,                                   // 是否开启实时模式
                               int cardiographViewRootId,                            // 心图界面id
                               int muscleFilterLevel,                                // 肌电等级
                               String productModel,                                  // 设备型号
                               List<String> listMac,                                 // 目标设备MAC集合
                               int imgloadingid, boolean turnoffSoftwareFilter) {
        NOTIFY_DATA_CHANGE = 101;
        SAVE_VIEW_TO_PICTURE = 102;
        mHandlerDrawView = new HolterCmdHandler(this);
        mHandleCalHeartRate = new HeartRateHandler(this);
        mDigestTotalTime = 15;
        mSimulationDataSetSource = new ArrayList<>();
        mListDataSetSimulation = new ArrayList<>();
        mSimulationHeartRatePackage = new ArrayList<>();
        mCurrentPointerSimulationIndex = -1;
        mExceptionPackageSimulation = new ArrayList<>();
        issave = true;
        mFactoryCatchDataBehindStartIndexDistance = -1;
        mFactoryCatchDataModeBehind = new ArrayList<>();
        mFactoryCatchDataModeBehind2 = new ArrayList<>();
        mFactoryCatchDataModeBehind250HZ = new ArrayList<>();
        mFactoryCatchDataModeBehind3 = new ArrayList<>();
        mDigestDataBehindStartIndex = -1;
        mExceptionTimeHasCost = 5;
        mExceptionTimeExtraNeeded = 5;
        ATotalEffectiveDataLength = 128;
        isTuelageMode = false;
        isstopondraw =false;
        mLastReceiveDataFrameSequence = -1;
        mGroup256Count2 = 0;
        mRealTime_Simulation = isRealMode;
        mCurrentPointerIndex1 = -1;
        mCurrentPointerIndex2 = -1;
        mExceptionPackage1 = new ArrayList();
        mExceptionPackage2 = new ArrayList<>();
        mExceptionPackage3 = new ArrayList<>();
        mExceptionPackage2_250hz = new ArrayList<>();
        mCompletePackageDataBuffer2 = new CompletePackageData2[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        completePackageData250Hz2s = new CompletePackageData250Hz2[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        mCompletePackageDataBuffer3 = new CompletePackageOffestData2[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        mCompletePackageDataBufferFlag2 = new boolean[REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE];
        mPackageCountPerSecond = 32;
        mFistPackageDistanceFrom0_2 = -1;
        mBluetoothTools = BluetoothTools.getBluetoothToolsInstance();
        mLeadFallStatus = new int[LEAD_COUNT];
        mLayoutInflater = LayoutInflater.from(g_reviewActivity);
        mRootView = (ViewGroup) g_reviewActivity.findViewById(cardiographViewRootId);
        dependpopupwin = dependpopupwin;
        imgloading = (GifView) g_reviewActivity.findViewById(imgloadingid);
        imgloading.setMovieResource(R.raw.ys_loading);
        ViewGroup viewGroup = (ViewGroup) g_reviewActivity.findViewById(simpleCardiographView);
        mLayoutInflater.inflate(
                g_reviewActivity.getResources().getIdentifier("cardiograph_view_layout",
                        "layout", g_reviewActivity.getPackageName()), viewGroup, true);

        mCardiograph12View = (Cardiograph12View1) g_reviewActivity
                .findViewById(g_reviewActivity.getResources().getIdentifier("digestView",
                        "id", g_reviewActivity.getPackageName()));
        mCountDown = g_reviewActivity.findViewById(g_reviewActivity.getResources().getIdentifier("countDownTimer",
                "id", g_reviewActivity.getPackageName()));

        mCalculateHeartRate4Leads = new HeartRateCalculator();
        if (this.mRealTime_Simulation) {
            //实时数据处理
            AppBluetoothMsg.g_reviewActivity = g_reviewActivity;
            // When turnoffSoftwareFilter is false, the base, muscle and frequency filters are
            // switched on with the given muscle level. When it is true, all three are off and the
            // muscle level is 0.
            if (!turnoffSoftwareFilter) {
                this.mBluetoothTools.setBaseFilter(true);
                this.mBluetoothTools.setMuscleFilter(muscleFilterLevel);
                this.mBluetoothTools.setFreFilter(true);
            } else {
                this.mBluetoothTools.setBaseFilter(false);
                this.mBluetoothTools.setMuscleFilter(0);
                this.mBluetoothTools.setFreFilter(false);
            }
            mReceiveDataFromDevice = new HolterDataReceiver(this, g_reviewActivity);
            AppBluetoothMsg.g_receiveDataFromDevice = mReceiveDataFromDevice;
            mReceiveDataFromDevice.setModel(productModel);
            if (listMac != null) mReceiveDataFromDevice.setTargetMacs(listMac);
            mReceiveDataFromDevice.setConnectedResultListener(new ConnectionResultListener(this, g_reviewActivity));
            registerBluetoothReceiver(g_reviewActivity);
            mListErrorData = new ArrayList<ErrorReceiveData>();
            // Replaces the static handler, so the most recently built instance's handler receives
            // all real-time package messages.
            mHandlerDigestRealTime = new PackageReceiveHandler(this, g_reviewActivity.getMainLooper());

        } else {
            //模拟数据处理
            AppBluetoothMsg.g_reviewActivity = g_reviewActivity;
            registerBluetoothReceiverSimulation();

            mPowerStatus = 4;
            for (int i = 0; i < mLeadFallStatus.length; i++) {
                mLeadFallStatus[i] = 0;
            }

            mSimulationDataSetSource = getDataFromAssets(g_reviewActivity);
            mHandlerDigestSimulation = new InteractMonitorHandler(this);
            this.mSimulationTimer = new Timer();
            this.mSimulationTimerTask = new PlaybackTimerTask(this);

            this.mSimulationTimer.scheduleAtFixedRate(this.mSimulationTimerTask, 200, 16);
        }
    }

    /**
     * In real mode it starts a Bluetooth search with a fresh random token and turns both live
     * flags on. It sets the last frame sequence to -1 and the group count to 0, so the next frame
     * is handled as the first. In simulation it only turns the simulation flag on. The loading
     * animation is shown in both modes.
     */
    public void startSearch() {
        Log.i("blb", "real time mode:" + this.mRealTime_Simulation);

        if (this.mRealTime_Simulation) {
            this.mDisconnectedRandomInt = RandomIntGenerator.getInstance().nextInt();
            mReceiveBluetoothAction = true;
            this.mReceiveDataFromDevice.startBTSearch(this.mDisconnectedRandomInt);
            mDigestFlag1 = true;
            mDigestFlag2 = true;
            mLastReceiveDataFrameSequence = -1;
            mGroup256Count2 = 0;
            Log.i("blb", "start search");
        } else {
            mDigestFlagSimulation = true;
        }

        imgloading.setVisibility(View.VISIBLE);
    }
    /**
     * Does nothing in simulation. In real mode it only asks the receiver to check the remote
     * device version.
     */
    final void sendStartCMDToDevice() {
        if(this.mRealTime_Simulation)
        {
            this.mReceiveDataFromDevice.judgeRemoteDeviceVersionUpgradeOrNot();
        }
    }
    /**
     * Does nothing in simulation, where no device receiver exists.
     */
    public void sendEndCMDToDevice() {

        if(this.mRealTime_Simulation)
        {
            this.mReceiveDataFromDevice.sendEndCmdToDevice();
        }
    }
    /**
     * Listens for device found, discovery started and finished, ACL connect and disconnect, and
     * adapter state changes. All are routed to a BluetoothStateReceiver that holds this instance.
     */
    private void registerBluetoothReceiver(Activity g_reviewActivity) {
        this.mStateReceiver = new BluetoothStateReceiver(this);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.bluetooth.device.action.FOUND");
        localIntentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        localIntentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        localIntentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        localIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        localIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        try {
            g_reviewActivity.registerReceiver(this.mStateReceiver, localIntentFilter);
            return;
        } catch (Exception exception) {
            Log.i("blb", "-------register recevier exception error");
        }
    }

    /**
     * Integer division gives the odd remainder to the extra time. For totalTime 15: cost = 7,
     * extra = 8. The times update in every case. In real mode, though, a version other than 1 to 4
     * (such as 0 before the version is known) stores no prefix and sets no flag, so no capture
     * starts.
     */
    public void catchExceptionAction(String targetBinFileNamePrefix, int totalTime) {
        this.mDigestTotalTime = totalTime;
        this.mExceptionTimeHasCost = this.mDigestTotalTime / 2;
        this.mExceptionTimeExtraNeeded = this.mDigestTotalTime - this.mExceptionTimeHasCost;

        if (this.mRealTime_Simulation) {
            if (AppBluetoothMsg.g_remoteDeviceVersion == 1) {
                this.mTargetBinFileNamePrefix = targetBinFileNamePrefix;
                mCatchExceptionFlag1 = true;
                Log.i("blb", "-----blb run version 1");
            } else if (AppBluetoothMsg.g_remoteDeviceVersion == 2 || AppBluetoothMsg.g_remoteDeviceVersion == 3 ||
                    AppBluetoothMsg.g_remoteDeviceVersion == 4) {
                this.mTargetBinFileNamePrefix = targetBinFileNamePrefix;
                mCatchExceptionFlag2 = true;
            }
        } else {
            this.mTargetBinFileNamePrefix = targetBinFileNamePrefix;
            this.mCatchExceptionFlagSimulation = true;
        }
    }

    /**
     * Stores the person info and, after 400 ms, posts SEND_END_CMD_TO_DEVICE_BEFORE_HOLTER to
     * mHandlerDrawView. The stored mPersonInfoHolter is what later steps can pass to
     * sendHolterCmdToDevice.
     */
    public void send24HoursCmdToDevice(PersonInfoFor24Hours personInfo) {
        this.mPersonInfoHolter = personInfo;
        mHandlerDrawView.sendEmptyMessageDelayed(SEND_END_CMD_TO_DEVICE_BEFORE_HOLTER, 400);
    }

    /**
     * mReceiveDataFromDevice is assigned only in real mode, so call this only in that mode.
     */
    final void sendHolterCmdToDevice(PersonInfoFor24Hours personInfo)
    {
        mReceiveDataFromDevice.send24HourCmdToDevice(personInfo);
        Log.i("blb", "---holter send holter cmd to deivce");
    }
    PersonInfoFor24Hours mPersonInfoHolter;
    /**
     * Ends a factory capture and starts the save thread that matches the device version (1 to 4).
     * Versions 2 to 4 also set mDigestFlag2 back to true. Simulation mode, or any other version,
     * does nothing.
     */
    public void stopFactoryModeCatchData() {

        if (this.mRealTime_Simulation) {

            if (AppBluetoothMsg.g_remoteDeviceVersion == 1) {
                mFactoryCatchDataBehind1 = false;
                new PackageSaveThread(this).start();
            }
            else if (AppBluetoothMsg.g_remoteDeviceVersion == 2) {
                mDigestFlag2 = true;
                mFactoryCatchDataBehind2 = false;
                new CompletePackageSaveThread(this).start();
            }
            else if (AppBluetoothMsg.g_remoteDeviceVersion == 3) {
                mDigestFlag2 = true;
                mFactoryCatchDataBehind2 = false;
                new VersionedPackageSaveThread(this).start();
            }
            else if (AppBluetoothMsg.g_remoteDeviceVersion == 4) {
                mDigestFlag2 = true;
                mFactoryCatchDataBehind2 = false;
                new Hz250PackageSaveThread(this).start();
            }
        }
    }

    /**
     * Returns the current total package index as the capture's starting point. Versions 2 to 4
     * first empty all three of their capture lists and reset the start distance to -1. In
     * simulation or with an unknown version it returns 0 and arms nothing, though the prefix is
     * still stored.
     */
    public int startFactoryModeCatchData(String targetBinFileNamePrefix) {
        this.mTargetBinFileNamePrefix = targetBinFileNamePrefix;
        if (this.mRealTime_Simulation) {

            if (AppBluetoothMsg.g_remoteDeviceVersion == 1) {
                this.mFactoryCatchDataModeBehind.clear();
                mFactoryCatchDataBehind1 = true;
                return mReceiveTotalPackageIndex1;
            } else if (AppBluetoothMsg.g_remoteDeviceVersion == 2 || AppBluetoothMsg.g_remoteDeviceVersion == 3 ||
                    AppBluetoothMsg.g_remoteDeviceVersion == 4) {
                this.mFactoryCatchDataModeBehind2.clear();
                this.mFactoryCatchDataModeBehind3.clear();
                this.mFactoryCatchDataModeBehind250HZ.clear();
                mFactoryCatchDataBehindStartIndexDistance = -1;
                mFactoryCatchDataBehind2 = true;
                return mTotalPackageIndex2;
            }
        }
        return 0;
    }

    /**
     * Stores the time and prefix and arms the capture flag that matches the mode and version. In
     * real mode a version outside 1 to 4 arms nothing.
     */
    public void startDigestECGAction(String targetBinFileNamePrefix, int totalTime) {
        this.mDigestTotalTime = totalTime;
        this.mTargetBinFileNamePrefix = targetBinFileNamePrefix;
        if (this.mRealTime_Simulation) {
            if (AppBluetoothMsg.g_remoteDeviceVersion == 1) {
                mDigestCatchDataBehind1 = true;
            } else if (AppBluetoothMsg.g_remoteDeviceVersion == 2 || AppBluetoothMsg.g_remoteDeviceVersion == 3 ||
                    AppBluetoothMsg.g_remoteDeviceVersion == 4) {
                mDigestCatchDataBehind2 = true;
            }
        } else {
            this.mDigestCatchDataBehindSimulation = true;
        }
    }

    /**
     * Stops digest and exception capture and empties their lists. Pointers go back to -1 and
     * counters to 0. Factory capture flags and lists are not touched. Each clear is guarded so
     * that null or already empty lists are skipped.
     */
    public void cancelCurrentCollectAction() {
        Log.e("----------------", "cancelCurrentCollectAction");
        if (this.mRealTime_Simulation) {
            this.mDigestCatchDataBehind1 = false;
            if (!(this.mRealTimeHeartRatePackageBehind == null || this.mRealTimeHeartRatePackageBehind.size() == 0)) {
                this.mRealTimeHeartRatePackageBehind.clear();
            }
            this.mDigestCatchDataBehind2 = false;
            this.mDigestDataBehindStartIndex = -1;
            if (!(this.mRealTimeHeartRatePackage2Behind == null || this.mRealTimeHeartRatePackage2Behind.size() == 0)) {
                this.mRealTimeHeartRatePackage2Behind.clear();
            }
            if (!(this.mRealTimeHeartRatePackage3Behind == null || this.mRealTimeHeartRatePackage3Behind.size() == 0)) {
                this.mRealTimeHeartRatePackage3Behind.clear();
            }
            if (!(this.mRealTimeHeartRatePackage250hzBehind == null || this.mRealTimeHeartRatePackage250hzBehind.size() == 0)) {
                this.mRealTimeHeartRatePackage250hzBehind.clear();
            }



            this.mCatchExceptionFlag1 = false;
            this.mCatchExceptionPackageCount1 = 0;
            this.mCurrentPointerIndex1 = -1;
            if (!(this.mExceptionPackage1 == null || this.mExceptionPackage1.size() == 0)) {
                this.mExceptionPackage1.clear();
            }
            this.mCatchExceptionFlag2 = false;
            this.mCatchExceptionPackageCount2 = 0;
            this.mCurrentPointerIndex2 = -1;
            if (!(this.mExceptionPackage2 == null || this.mExceptionPackage2.size() == 0)) {
                this.mExceptionPackage2.clear();
            }
            if (!(this.mExceptionPackage3 == null || this.mExceptionPackage3.size() == 0)) {
                this.mExceptionPackage3.clear();

            }
            if (!(this.mExceptionPackage2_250hz == null || this.mExceptionPackage2_250hz.size() == 0)) {
                this.mExceptionPackage2_250hz.clear();

            }

            return;
        }
        this.mDigestCatchDataBehindSimulation = false;
        if (!(this.mListDataSetSimulation == null || this.mListDataSetSimulation.size() == 0)) {
            this.mListDataSetSimulation.clear();
        }
        this.mCatchExceptionFlagSimulation = false;
        this.mCatchExceptionPackageSimulationCount = 0;
        this.mCurrentPointerSimulationIndex = -1;
        if (!(this.mExceptionPackageSimulation == null || this.mExceptionPackageSimulation.size() == 0)) {
            this.mExceptionPackageSimulation.clear();
        }
    }

    /**
     * Real mode cancels collection and stops live digestion. It unregisters the broadcast receiver
     * and sends the end command before destroying and disconnecting the receiver. It then resets
     * the shared version values. Simulation mode cancels the timer and drops pending handler
     * messages.
     */
    public void destroyAction() {
        if (this.mRealTime_Simulation) {
            cancelCurrentCollectAction();
            mDigestFlag1 = false;
            if (!(this.mRealTimeHeartRatePackage == null || this.mRealTimeHeartRatePackage.size() == 0)) {
                this.mRealTimeHeartRatePackage.clear();
            }
            mDigestFlag2 = false;
            this.mLastReceiveDataFrameSequence = -1;
            this.mGroup256Count2 = 0;
            if (!(this.mRealTimeHeartRatePackage2 == null || this.mRealTimeHeartRatePackage2.size() == 0)) {
                this.mRealTimeHeartRatePackage2.clear();
            }
            // The static activity is cleared right after unregistering, so a repeated call skips
            // this block.
            if (AppBluetoothMsg.g_reviewActivity != null) {
                try {
                    AppBluetoothMsg.g_reviewActivity.unregisterReceiver(this.mStateReceiver);
                } catch (Exception exception) {
                    Log.i("blb", "unregister receiver error");
                }
                AppBluetoothMsg.g_reviewActivity = null;
            }
            Log.v("destroyAction", "destroyAction()" + (AppBluetoothMsg.g_receiveDataFromDevice != null));
            if (AppBluetoothMsg.g_receiveDataFromDevice != null) {
                AppBluetoothMsg.g_receiveDataFromDevice.sendEndCmdToDevice();
                AppBluetoothMsg.g_receiveDataFromDevice.destroy();
                AppBluetoothMsg.g_receiveDataFromDevice.disconnectDevice();
                AppBluetoothMsg.g_receiveDataFromDevice = null;
            }
            // With the version back at 0, later version-gated calls such as catchExceptionAction
            // do nothing until a new version is read.
            AppBluetoothMsg.g_remoteDeviceVersion = 0;
            AppBluetoothMsg.g_remoteDeviceVersionrate = 0;
            AppBluetoothMsg.g_remoteDeviceVersionSourceString = "";
            if (mHandlerDigestRealTime != null) {
            }
            return;
        }
        cancelCurrentCollectAction();
        this.mDigestFlagSimulation = false;
        // Any exception from cancel is ignored, and finally clears the field in every case.
        try {
            this.mSimulationTimerTask.cancel();
        } catch (Exception exception2) {
        } finally {
            this.mSimulationTimerTask = null;
        }
        try {
            this.mSimulationTimer.cancel();
        } catch (Exception exception3) {
        } finally {
            this.mSimulationTimer = null;
        }
        // Pending messages are removed before the handler is dropped, so none queued from the
        // timer are handled afterwards.
        this.mHandlerDigestSimulation.removeMessages(DEAL_PACKAGE_DATA);
        this.mHandlerDigestSimulation.removeMessages(DEAL_CLEAR_DATA);
        this.mHandlerDigestSimulation = null;
        if (!(this.mSimulationHeartRatePackage == null || this.mSimulationHeartRatePackage.size() == 0)) {
            this.mSimulationHeartRatePackage.clear();
        }
    }

    /**
     * Ignored in simulation, where no device receiver exists.
     */
    public void setTargetDeviceMacs(List<String> mps) {
        if (this.mRealTime_Simulation) {
            this.mReceiveDataFromDevice.setTargetMacs(mps);
        }
    }

    /**
     * A null version yields false. Otherwise the scan looks for the three-byte marker and reads
     * the two bytes 9 and 10 past it. The i + 10 bound keeps that read inside the array. Only
     * bytes of at least 2 and 14 there yield true.
     */
    public static boolean judgeCurrentDeviceSupportHolter(String version) {
        if (version == null) {
            return false;
        }
        Log.i("blb", "version msg:" + version);
        byte[] arrayOfByte = CompletePackageData.hexStringToByte(version);
        // The bound length - 3 keeps i + 2 inside the array for the marker compare.
        for (int i = 0; i < arrayOfByte.length - 3; i++) {
            if (arrayOfByte[i] == (byte) -86 && arrayOfByte[i + 1] == (byte) 85 && arrayOfByte[i + 2] == (byte) -122) {
                Log.i("blb", "---device version");
                // Java bytes are signed, so stored values above 127 are negative here and fail
                // both >= checks. With the marker at i = 0, the array needs at least 11 bytes for
                // byte 10 to be read.
                if (((i + 9) + 1 < arrayOfByte.length && arrayOfByte[i + 9] >= (byte) 2) && arrayOfByte[(i + 9) + 1] >= (byte) 14) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the MAC from the receiver again on each call and caches it. Simulation returns the
     * empty string.
     */
    public String getRemoteDeviceMac() {
        if (this.mRealTime_Simulation) {
            this.mRemoteDeviceMac = this.mReceiveDataFromDevice.getTargetMac();
            return this.mRemoteDeviceMac;
        }
        return "";
    }

    /**
     * Builds a 266-byte frame: a 6-byte header, 16 groups of 16 bytes at offsets 6 to 261, two
     * fixed bytes at 262 and 263, an XOR check byte at 264 and a fixed end byte at 265. The
     * payload is the same on every call; only the sequence byte and the two check bytes change.
     */
    final CompletePackageData2 generateCustomPackageData(byte frameSequence) {
        byte[] arrayOfByte = new byte[266];
        arrayOfByte[0] = (byte) -86;
        arrayOfByte[1] = (byte) 88;
        arrayOfByte[2] = frameSequence;
        // A new ByteBuffer writes big-endian, so the short 16 becomes bytes 0 then 16 in positions
        // 3 and 4.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.putShort((short) 16);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byte[] arrayOfByte2 = byteBuffer.array();
        arrayOfByte[3] = arrayOfByte2[0];
        arrayOfByte[4] = arrayOfByte2[1];
        // Header check is the XOR of bytes 2, 3 and 4. For sequence 5: 5 ^ 0 ^ 16 = 21.
        arrayOfByte[5] = (byte) (arrayOfByte[4] ^ (arrayOfByte[2] ^ arrayOfByte[3]));
        // 16 groups of 16 bytes each, starting right after the 6-byte header
        for (int i = 0; i < 16; i++) {
            // Group i starts at 6 + 16·i. Group 15 ends at 6 + 255 = 261, right before the two
            // fixed bytes.
            int offset = 6 + (i << 4);
            arrayOfByte[offset + 0] = (byte) 16;
            arrayOfByte[offset + 1] = (byte) 0;
            arrayOfByte[offset + 2] = (byte) 32;
            arrayOfByte[offset + 3] = (byte) 0;
            arrayOfByte[offset + 4] = (byte) 48;
            arrayOfByte[offset + 5] = (byte) 0;
            arrayOfByte[offset + 6] = (byte) 64;
            arrayOfByte[offset + 7] = (byte) 0;
            arrayOfByte[offset + 8] = (byte) 80;
            arrayOfByte[offset + 9] = (byte) 0;
            arrayOfByte[offset + 10] = (byte) 96;
            arrayOfByte[offset + 11] = (byte) 0;
            arrayOfByte[offset + 12] = (byte) 112;
            arrayOfByte[offset + 13] = (byte) 0;
            arrayOfByte[offset + 14] = (byte) -128;
            arrayOfByte[offset + 15] = (byte) 0;
        }
        arrayOfByte[262] = (byte) 0;
        arrayOfByte[263] = (byte) 4;
        // The check covers bytes 6 through 263 (payload plus the two fixed bytes) but not the
        // header. It starts from byte 6 and XORs in each byte after it.
        arrayOfByte[264] = arrayOfByte[6];
        for (int j = 7; j < 264; j++) {
            arrayOfByte[264] = (byte) (arrayOfByte[264] ^ arrayOfByte[j]);
        }
        arrayOfByte[265] = (byte) -53;
        return new CompletePackageData2(arrayOfByte);
    }

    /**
     * Returns the cached list if it already holds records. Otherwise it reads heartSimulation.bin
     * in one piece and cuts it into 128-byte EffectivePackageData records. A partial record at the
     * end is dropped: a 1000-byte file gives 7 records (896 bytes) and skips 104. IO errors are
     * printed, and whatever was loaded is returned.
     */
    private List<EffectivePackageData> getDataFromAssets(Activity g_reviewActivity) {
        EffectivePackageData effectivePackageData;
        int i;
        if (this.mSimulationDataSetSource.size() != 0) {
            return this.mSimulationDataSetSource;
        }
        InputStream inputStream = null;
        try {
            inputStream = g_reviewActivity.getAssets().open("heartSimulation.bin");
        } catch (Exception exception) {
        }
        try {
            byte[] arrayOfByte = new byte[inputStream.available()];
            inputStream.read(arrayOfByte);
            i = 0;
            // The integer division sets the count of whole records. Each byte is copied from
            // offset 128·i + j.
            while (i < arrayOfByte.length / this.ATotalEffectiveDataLength) {
                byte[] arrayOfByte2 = new byte[this.ATotalEffectiveDataLength];
                for (int j = 0; j < arrayOfByte2.length; j++) {
                    arrayOfByte2[j] = arrayOfByte[(this.ATotalEffectiveDataLength * i) + j];
                }
                effectivePackageData = new EffectivePackageData(arrayOfByte2);
                this.mSimulationDataSetSource.add(effectivePackageData);
                i++;
            }
            inputStream.close();
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return this.mSimulationDataSetSource;
    }

    /**
     * Turns monitoring mode on only if the manager reports itself available after init and
     * prepare. It then binds to the current MAC, which is the empty string in simulation. If the
     * manager is not available, isTuelageMode stays false.
     */
    public void startTuelageMode() {
        this.tutelageManager = TutelageManager.getInstance();
        this.tutelageManager.init();
        TutelageManager.prepare();
        Log.e("TAG", "startTuelageMode: " + this.tutelageManager.isAvailable());
        if (this.tutelageManager.isAvailable()) {
            this.tutelageManager.bindDevice(getRemoteDeviceMac());
            this.isTuelageMode = true;
            return;
        }
    }

    /**
     * The flag clears even when no manager was ever obtained. stop is called only if
     * startTuelageMode ran before.
     */
    public void endTulageMode() {
        this.isTuelageMode = false;
        if (this.tutelageManager != null) {
            this.tutelageManager.stop();
        }
    }

    /**
     * Registers nothing. It just reports a connection at once, so simulation follows the same
     * connected path as a live device.
     */
    private void registerBluetoothReceiverSimulation() {
        LogUtil.log("connectedRemoteDevice", "registerBluetoothReceiverSimulation", 'i');
        connectedRemoteDevice();
    }

    private void stopAction() {
    }

    public void setStopOndraw(boolean stop){
        isstopondraw= stop;
    }

    /**
     * Replaces any earlier callback. Passing null clears it.
     */
    public void setCDownTimeCallback(CDownTimeCallback callback) {
        this.CDownTimeCallback = callback;
    }

    /** Appends until the list holds 3000 packages, then replaces the one in slot index % 3000. */
    static <T> void putInRing(List<T> ring, int index, T packageData) {
        // While filling, List.add needs index % 3000 to be at most the current size. With size 10,
        // index 10 appends, but index 12 throws IndexOutOfBoundsException. Once the list is full,
        // index 3005 overwrites slot 5.
        if (ring.size() < REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE) ring.add(index % REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE, packageData);
        else ring.set(index % REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE, packageData);
    }

    /**
     * Reads the frequency-filter setting that the constructor set on the shared BluetoothTools.
     */
    static boolean need50HZFilter() { return mBluetoothTools.isFreFilter(); }
    /**
     * mLeadFallStatus then refers to the same row array, so later writes to status[0] show through
     * it. An empty outer array throws here.
     */
    static void setLeadStatusV3(int[][] status) { mLeadFallStatus3 = status; mLeadFallStatus = status[0]; }
    /** A resent package takes the place kept for it in a factory capture. */
    static <T> void putResent(List<T> list, int index, T item) { if (index >= 0 && index < list.size()) list.set(index, item); }

    /**
     * Static accessors that let code outside this class read the per-instance receive flag and
     * device receiver.
     */
    public static boolean isReceiverEnabled(InteractMonitorData d) { return d.mReceiveBluetoothAction; }
    public static ReceiveDataFromDevice getDeviceBridge(InteractMonitorData d) { return d.mReceiveDataFromDevice; }
}
