/*
 * Writes raw lead bytes to one file per bound device. prepare creates the work directory,
 * bindDevice opens a new append stream, saveData writes each chunk and stop closes the stream.
 * Only one stream is open at a time, because binding again or calling init first closes the
 * previous one. All stream access is synchronized on the single shared instance, so writes and
 * closes from different threads never overlap. Failures are only logged, and saveData does nothing
 * until a bind succeeds.
 */
package com.symetia.ecg.axd.lib.collect.tutelage;

import com.symetia.ecg.axd.lib.collect.btTools.AppBluetoothMsg;
import com.symetia.ecg.axd.lib.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tutelage mode: while a device is bound, the 12-lead bytes handed in are appended to
 * tutelage_<mac>_<time>.bin in the ECG work directory.
 */
public class TutelageManager {
    private static final String TAG = "TutelageManager";
    private static TutelageManager sInstance;
    /**
     * Static and set only by prepare, so isAvailable reports false until prepare has run.
     */
    private static boolean sAvailable;
    private FileOutputStream mOutput;

    public static synchronized TutelageManager getInstance() {
        if (sInstance == null) {
            sInstance = new TutelageManager();
        }
        return sInstance;
    }

    /**
     * Makes sure the work directory exists; the mode is available only if it does.
     */
    public static void prepare() {
        File directory = new File(AppBluetoothMsg.mEcgWorkDirectory);
        sAvailable = directory.isDirectory() || directory.mkdirs();
    }

    public void init() {
        stop();
    }

    public boolean isAvailable() {
        return sAvailable;
    }

    public synchronized void bindDevice(String mac) {
        stop();
        // String.valueOf turns a null mac into "null" instead of throwing, and the colons are
        // dropped: 00:15:83:3A:5C:01 becomes 0015833A5C01. The timestamp keeps each bind in a
        // separate file.
        File file = new File(AppBluetoothMsg.mEcgWorkDirectory,
                "tutelage_" + String.valueOf(mac).replace(":", "") + "_" + System.currentTimeMillis() + ".bin");
        try {
            // If opening fails, mOutput stays null because stop already cleared it, so later
            // saveData calls write nothing.
            mOutput = new FileOutputStream(file, true);
        } catch (IOException e) {
            LogUtil.log(TAG, "bind failed: " + e, 'e');
        }
    }

    public synchronized boolean isServiceReady() {
        return mOutput != null;
    }

    public synchronized void saveData(byte[] data) {
        if (mOutput == null) {
            return;
        }
        try {
            mOutput.write(data);
        } catch (IOException e) {
            LogUtil.log(TAG, "write failed: " + e, 'e');
        }
    }

    public void notifyState(int state) {
        LogUtil.log(TAG, "device state: " + state, 'w');
    }

    public synchronized void stop() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                LogUtil.log(TAG, "close failed: " + e, 'e');
            }
            mOutput = null;
        }
    }
}
