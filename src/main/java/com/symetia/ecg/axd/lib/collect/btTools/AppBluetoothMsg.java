/*
 * Keeps process-wide Bluetooth session state in public static fields, so every class here shares
 * the same receiver instances, target address, device version values, user id and flags without
 * passing them around; nothing here synchronizes access to them.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.app.Activity;
import android.os.Environment;

/* 全局共享的蓝牙相关变量*/
public class AppBluetoothMsg {
    public static ReceiveDataFromDevice g_receiveDataFromDevice=null;
    public static Activity g_reviewActivity = null;
    public static int g_remoteDeviceVersion = 0;
    public static float g_remoteDeviceVersionFloatDetails = 0;
    public static byte g_remoteDeviceVersionrate = 0;
    public static String g_remoteDeviceVersionSourceString = "";
    /**
     * Receiver of the autocheck screens, which use the same ReceiveDataFromDevice type as the
     * field above.
     */
    public static ReceiveDataFromDevice g_receiveDataFromDevice1=null;
    /**
     * Built once when the class loads; the trailing slash lets callers append a file name
     * directly.
     */
    public static final String mEcgWorkDirectory = Environment.getExternalStorageDirectory() + "/ecgDataTest/";//ecg文件工作目录
    public static String mTargetMac = "";
    public static String mCurrentVersionDetails = "";
    public static String user_id = "";
    public static boolean issaveData = false;
    public static final String LIB_VERSION = "1.5.1";
    public static boolean isHolterRuning = false;
}
