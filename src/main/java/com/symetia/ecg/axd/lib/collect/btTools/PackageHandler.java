/*
 * Turns ECG packages that arrive as handler messages into filtered, drawn, buffered and saved
 * data, with one branch for each remote device version in AppBluetoothMsg.g_remoteDeviceVersion.
 * Each branch filters the leads, updates power and lead-fall status, feeds the heart-rate handler,
 * draws to the cardiograph view, and stores the package in ring buffers and capture lists held by
 * the InteractMonitorData given at construction. Versions 2, 3 and 4 rebuild a running package
 * index from a 256-value frame sequence plus a lap count, detect gaps and resent frames, and
 * report missing sequences back to the device. Timed capture modes count down on each package and
 * start save threads when their window closes.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData250Hz2;
import com.symetia.ecg.axd.lib.collect.bean.CompletePackageOffestData2;
import com.symetia.ecg.axd.lib.collect.bean.ErrorReceiveData;
import com.symetia.ecg.axd.lib.settings.ECGGlobalSettings;
import com.symetia.ecg.axd.lib.utils.LogUtil;

/**
 * Runs on whatever looper the caller passes in, so every handleMessage call executes on that
 * looper's thread. The joins on save threads below therefore hold up every later message until the
 * save ends.
 */
final class PackageHandler extends Handler {
    /**
     * All sequence, ring and capture state read or written here lives on this object or in static
     * fields of InteractMonitorData. The handler keeps none of its own between messages; ringIndex
     * is static and stateless.
     */
    final InteractMonitorData monitorData;

    /**
     * The looper decides which thread runs handleMessage. The save threads started below are
     * handed this handler, and through it they can reach the same monitorData.
     */
    PackageHandler(InteractMonitorData data, Looper looper) {
        super(looper);
        monitorData = data;
    }

    /**
     * Dispatches on msg.what, and each package branch also requires the matching device version
     * (1, 2, 4 or 3). A package message whose version does not match falls through to the
     * remaining else-if tests and, if none match, has no effect. Message 580 disconnects the
     * remote device without any version check.
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Version 1 packages carry no frame sequence here. Their position is the running arrival
        // count mReceiveTotalPackageIndex1, with no gap or resend handling.
        if ((msg.what == InteractMonitorData.DEAL_PACKAGE_DATA) && (AppBluetoothMsg.g_remoteDeviceVersion == 1)) {
            // When the static mDigestFlag1 is false, version 1 messages are ignored entirely,
            // error records included.
            if (InteractMonitorData.mDigestFlag1) {
                // arg1 0 is a normal data package and 408 carries an ErrorReceiveData. Any other
                // arg1 is ignored.
                if (msg.arg1 == 0) {
                    CompletePackageData packageData = (CompletePackageData) msg.obj;
                    // Filtering works on one flat array. The leads are flattened, passed through
                    // filterRealTime with the current 50 Hz setting, and reshaped, so filteredData
                    // keeps the row layout of leadsData. After this point leadsData is read only
                    // for its sample count in the heart-rate loop.
                    short[][] leadsData = packageData.getDataFromPackage();
                    short[] flatData = packageData.transformTwoDimensArrayToOneDimenArray(leadsData);
                    short[][] filteredData = packageData.transformOneDimenArrayToTwoDimensArray(monitorData.mBluetoothTools.filterRealTime(flatData, InteractMonitorData.need50HZFilter()));
                    // Power and lead-fall status are static fields, so the latest package of any
                    // version overwrites them. refreshPower_LeadFall is then called with those
                    // same values.
                    InteractMonitorData.mLeadFallStatus = packageData.getLeadStatus();
                    InteractMonitorData.mPowerStatus = packageData.getPower();
                    monitorData.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);
                    Log.i("lyj", "--------filter result:" + filteredData.length);
                    // The save is skipped when the tutelageManager is missing or not ready, and packages
                    // that arrive meanwhile are not saved later by this handler.
                    if (monitorData.isTuelageMode && (monitorData.tutelageManager != null) && (monitorData.tutelageManager.isServiceReady())) {
                        // The bytes handed to the tutelageManager come from a fresh read of the package,
                        // not from filteredData.
                        short[][] sourceData = packageData.getDataFromPackage();
                        packageData.get12LeadsDataFromSourceArray(sourceData);
                        byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(sourceData);
                        monitorData.tutelageManager.saveData(leadBytes);
                    }
                    // isstopondraw stops only the drawing. Buffering, saving, countdowns and
                    // counting below still run for this package.
                    if (!monitorData.isstopondraw) {
                        monitorData.mCardiograph12View.addData(filteredData, monitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }
                    // The count is raised only further down, so this package goes in at the count it
                    // had on arrival.
                    InteractMonitorData.putInRing(monitorData.mRealTimeHeartRatePackage, monitorData.mReceiveTotalPackageIndex1, packageData);
                    // totalPackageIndex gets the same pre-increment count that was used for the
                    // ring, because the count is raised only at the end of this branch.
                    monitorData.totalPackageIndex(monitorData.mReceiveTotalPackageIndex1);
                    // The behind list grows by one package per call, so its size stands for
                    // elapsed packages. The countdown reaches zero once the list holds
                    // mDigestTotalTime * mPackageCountPerSecond packages, for example 15000 for
                    // 300 s at 50 per second.
                    if (monitorData.mDigestCatchDataBehind1) {
                        monitorData.mRealTimeHeartRatePackageBehind.add(packageData);
                        // Seconds left use integer division, e.g. 300 total seconds at 50 packages
                        // per second with 1000 buffered gives 300 - 20 = 280.
                        // mPackageCountPerSecond must not be zero here or in any of the other
                        // countdowns.
                        monitorData.refreshExtraLeftTime(monitorData.mDigestTotalTime - monitorData.mRealTimeHeartRatePackageBehind.size() / monitorData.mPackageCountPerSecond);
                        // The stop test repeats the displayed expression with the same integer
                        // division, so the displayed time and the stop decision always agree.
                        if (monitorData.mDigestTotalTime - monitorData.mRealTimeHeartRatePackageBehind.size() / monitorData.mPackageCountPerSecond <= 0) {
                            monitorData.mDigestCatchDataBehind1 = false;
                            // The flag is cleared before the thread starts, so later packages no
                            // longer grow the list. This save thread is not joined, unlike the
                            // exception save below, so the handler carries on at once.
                            new BufferPackageSaveThread(this).start();
                        }
                    }
                    // mCurrentPointerIndex1 at -1 means no window has been fixed yet. The first
                    // package handled after the flag is set fixes the window start and the extra
                    // seconds still needed.
                    if (monitorData.mCatchExceptionFlag1) {
                        if (monitorData.mCurrentPointerIndex1 == -1) {
                            monitorData.mCurrentPointerIndex1 = monitorData.mReceiveTotalPackageIndex1;
                            // Example with mDigestTotalTime 300, mPackageCountPerSecond 50 and
                            // mExceptionTimeHasCost 60. A start at index 1000 fails 1000 >= 3000,
                            // so mExceptionTimeHasCost becomes 20 and 280 seconds remain. A start
                            // at index 5000 keeps 60 and needs 240 more.
                            if (monitorData.mReceiveTotalPackageIndex1 >= monitorData.mExceptionTimeHasCost * monitorData.mPackageCountPerSecond) {
                                // When the index already covers mExceptionTimeHasCost seconds,
                                // that value is kept and only the rest of mDigestTotalTime is
                                // still needed.
                                monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mExceptionTimeHasCost);
                            } else {
                                monitorData.mExceptionTimeHasCost = (monitorData.mReceiveTotalPackageIndex1 / monitorData.mPackageCountPerSecond);
                                monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mReceiveTotalPackageIndex1 / monitorData.mPackageCountPerSecond);
                            }
                        }
                        // mCatchExceptionPackageCount1 counts packages seen inside the window. It
                        // is raised only after this display, so the first package shows the full
                        // extra time.
                        monitorData.refreshExtraLeftTime(monitorData.mExceptionTimeExtraNeeded - monitorData.mCatchExceptionPackageCount1 / monitorData.mPackageCountPerSecond);
                        // The window closes on the running index, not on
                        // mCatchExceptionPackageCount1. With mCurrentPointerIndex1 1000 and 280
                        // extra seconds at 50 per second, it closes when the index reaches 15000.
                        if (monitorData.mReceiveTotalPackageIndex1 >= monitorData.mCurrentPointerIndex1 + monitorData.mExceptionTimeExtraNeeded * monitorData.mPackageCountPerSecond) {
                            Log.i("blb", "-----blb try to save data");
                            monitorData.mCatchExceptionFlag1 = false;
                            try {
                                Thread thread = new BufferSimulationSaveThread(this);
                                thread.start();
                                // join makes this looper thread wait for the save to finish, so no
                                // further package is handled until then. An interrupt only logs,
                                // and the flag stays cleared either way.
                                thread.join();
                            } catch (InterruptedException e) {
                                Log.i("blb", "----blb thread join exception");
                                e.printStackTrace();
                            }
                        }
                        // The counter is not raised on the closing package, because the flag was
                        // just cleared.
                        if (monitorData.mCatchExceptionFlag1) {
                            monitorData.mCatchExceptionPackageCount1++;
                        }
                    }
                    // Factory capture keeps every version 1 package in arrival order, with no
                    // placement by sequence.
                    if (monitorData.mFactoryCatchDataBehind1) {
                        monitorData.mFactoryCatchDataModeBehind.add(packageData);
                    }
                    // Raised after all uses above, so the ring slot, totalPackageIndex and the
                    // exception window all see the value this package arrived with.
                    monitorData.mReceiveTotalPackageIndex1++;
                    // When the setting is "0", each sample column becomes its own message. Rows 0,
                    // 1, 3 and 6 of filteredData are copied into a 4x1 array and sent with what
                    // 301, so a package with n samples per lead posts n messages to
                    // mHandleCalHeartRate.
                    if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                        for (int i = 0; i < leadsData[0].length; i++) {
                            short[][] hrData = new short[][]{{filteredData[0][i]}, {filteredData[1][i]}, {filteredData[3][i]}, {filteredData[6][i]}};
                            Message hrMessage = monitorData.mHandleCalHeartRate.obtainMessage();
                            hrMessage.obj = hrData;
                            hrMessage.what = 301;
                            monitorData.mHandleCalHeartRate.sendMessage(hrMessage);
                        }
                    }
                    // Once 50 packages are held and the loading image is still visible (0 is
                    // View.VISIBLE), the image is hidden and connectedSuccess runs. Because the
                    // image is then gone, later packages skip this for as long as it stays hidden.
                    if (monitorData.mRealTimeHeartRatePackage.size() >= 50) {
                        if (monitorData.imgloading != null) {
                            if (monitorData.imgloading.getVisibility() == 0) {
                                monitorData.imgloading.setVisibility(View.GONE);
                                monitorData.connectedSuccess();
                            }
                        }
                    }
                } else if (msg.arg1 == 408) {
                    // The error is stamped with the current size of mRealTimeHeartRatePackage,
                    // which places it against the packages already held. Nothing is drawn, counted
                    // or filtered for it.
                    ErrorReceiveData receiveData = (ErrorReceiveData) msg.obj;
                    receiveData.setErrorIndex(monitorData.mRealTimeHeartRatePackage.size());
                    monitorData.mListErrorData.add(receiveData);
                }
            }
        } else if (msg.what == InteractMonitorData.DEAL_CLEAR_DATA) {
            LogUtil.log("Cardiograph12View", "loading 。。。  mCardiograph12View.resetAllDataDouglas ：true", 'i');
            // mCardiograph12View is reached through the class here, so the reset acts on the one shared
            // helper.
            InteractMonitorData.mCardiograph12View.resetData();
        } else if ((msg.what == InteractMonitorData.DEAL_PACKAGE_DATA2) && (AppBluetoothMsg.g_remoteDeviceVersion == 2)) {
            Log.i("blb", "----receive data from remote device 2.0");
            // Versions 2, 3 and 4 all depend on the static mDigestFlag2. While it is false, their
            // packages are dropped before any counter changes.
            if (InteractMonitorData.mDigestFlag2) {
                // Filtering and status steps match version 1. What differs is that the package
                // position comes from the device's frame sequence rather than from arrival order.
                CompletePackageData2 packageData = (CompletePackageData2) msg.obj;
                short[][] leadsData = packageData.getDataFromPackage();
                short[] flatData = packageData.transformTwoDimensArrayToOneDimenArray(leadsData);
                short[][] filteredData = packageData.transformOneDimenArrayToTwoDimensArray(monitorData.mBluetoothTools.filterRealTime(flatData, InteractMonitorData.need50HZFilter()));
                InteractMonitorData.mLeadFallStatus = packageData.getLeadStatus();
                InteractMonitorData.mPowerStatus = packageData.getPower();
                monitorData.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);
                Log.i("lyj", "--------filter result:" + filteredData.length);
                // Counts every package on this path, resent ones included. In this handler only
                // the lap tests read it, as the number of packages since the last sequence-0
                // frame.
                monitorData.mTotalReceivePackageCount2 += 1;
                // The heart-rate samples are sent before the resend test, so resent frames feed
                // mHandleCalHeartRate too.
                if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                    for (int i = 0; i < leadsData[0].length; i++) {
                        short[][] hrData = new short[][]{{filteredData[0][i]}, {filteredData[1][i]}, {filteredData[3][i]}, {filteredData[6][i]}};
                        Message hrMessage = monitorData.mHandleCalHeartRate.obtainMessage();
                        hrMessage.obj = hrData;
                        hrMessage.what = 301;
                        monitorData.mHandleCalHeartRate.sendMessage(hrMessage);
                    }
                }
                // Sequences wrap at 256. The absolute position of a frame is laps * 256 +
                // sequence, taken relative to the first sequence seen.
                int frameSequence = packageData.getFrameSequence();
                // -1 means no frame has arrived since the last reset. The first frame defines
                // mFistPackageDistanceFrom0_2, so its index is mGroup256Count2 << 8, which is 0 before any
                // lap.
                if (monitorData.mLastReceiveDataFrameSequence == -1) {
                    monitorData.mLastReceiveDataFrameSequence = frameSequence;
                    // mFistPackageDistanceFrom0_2 is subtracted from every later position, so
                    // positions count from this frame and not from sequence 0.
                    monitorData.mFistPackageDistanceFrom0_2 = frameSequence;
                    if (!monitorData.isstopondraw) {
                        monitorData.mCardiograph12View.addData(filteredData, monitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }
                    monitorData.mTotalPackageIndex2 = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                    monitorData.mCurrentPointerWriteIndex2 = ringIndex(monitorData.mTotalPackageIndex2);
                    // The flag array is what the lost-package scan reads. Setting it together with
                    // the package marks this slot as filled.
                    monitorData.mCompletePackageDataBufferFlag2[monitorData.mCurrentPointerWriteIndex2] = true;
                    monitorData.mCompletePackageDataBuffer2[monitorData.mCurrentPointerWriteIndex2] = packageData;
                    monitorData.totalPackageIndex(monitorData.mTotalPackageIndex2);
                    if (monitorData.mFactoryCatchDataBehind2) {
                        if (monitorData.mFactoryCatchDataBehindStartIndexDistance == -1) {
                            // mFactoryCatchDataBehindStartIndexDistance is an absolute laps-and-sequence value, so the first
                            // stored lost-data entry lands at index 0.
                            monitorData.mFactoryCatchDataBehindStartIndexDistance = ((monitorData.mGroup256Count2 << 8) + frameSequence);
                        }
                        // Later in-order frames are placed in this list by their distance from the
                        // capture start, so this entry anchors the arithmetic used by the gap fill
                        // further down.
                        monitorData.mFactoryCatchDataModeBehind2.add((monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                    }
                } else {
                    // Sequence 0 opens a new lap of the 256-value counter only if at least 230
                    // packages arrived since the last 0, so a repeated or resent frame 0 does not
                    // add a lap. While mGroup256Count2 is still 0 the start sequence is added,
                    // because the first lap began partway through the counter.
                    if (frameSequence == 0) {
                        // Example: the first sequence is 200 and no lap has been counted. After
                        // sequences 200 to 255 (56 packages), frame 0 is the 57th, so with
                        // mLastReceive0PackageCountIndex still 0 the sum is 57 + 200 = 257. That
                        // passes 230 and makes mGroup256Count2 1. Frame 0 then maps to 256 + 0 -
                        // 200 = 56, right after sequence 255 at 55.
                        if (monitorData.mGroup256Count2 > 0) {
                            if (monitorData.mTotalReceivePackageCount2 - monitorData.mLastReceive0PackageCountIndex >= 230) {
                                monitorData.mGroup256Count2 += 1;
                            }
                        } else if (monitorData.mTotalReceivePackageCount2 + monitorData.mFistPackageDistanceFrom0_2 - monitorData.mLastReceive0PackageCountIndex >= 230) {
                            monitorData.mGroup256Count2 += 1;
                        }
                        // Recorded on every frame 0, whether or not a lap was counted, so the next
                        // lap needs 230 more packages from here.
                        monitorData.mLastReceive0PackageCountIndex = monitorData.mTotalReceivePackageCount2;
                    }
                    // not one of the next 19 frames: a lost package resent by the device
                    if (frameSequence != (monitorData.mLastReceiveDataFrameSequence + 1) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 2) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 3) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 4) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 5) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 6) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 7) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 8) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 9) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 10) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 11) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 12) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 13) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 14) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 15) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 16) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 17) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 18) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 19) % 256) {
                        // A resent frame fills its own ring slot but leaves mTotalPackageIndex2 and
                        // mLastReceiveDataFrameSequence alone, so the running position never moves backward.
                        // The device is then notified for this sequence with the flag true.
                        int lostIndex = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                        // ringIndex is used instead of a plain %, because a resent sequence below
                        // the first one in lap 0 gives a negative position. For example, first 200
                        // and resent 190 give -10.
                        lostIndex = ringIndex(lostIndex);
                        monitorData.mCompletePackageDataBufferFlag2[lostIndex] = true;
                        monitorData.mCompletePackageDataBuffer2[lostIndex] = packageData;
                        // The sequence goes to the device as a value from 0 to 255 in one byte.
                        // The flag is true here, while slots that are still empty are reported
                        // with false in the scan below.
                        monitorData.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSequence + 256) % 256), true);
                        Log.i("blb", "lost information: get lost data from device, sequence:" + (byte) frameSequence + ", insert index:" + lostIndex);
                        if (monitorData.mFactoryCatchDataBehind2) {
                            // Factory capture places the resent frame at its distance from the
                            // capture start through putResent, not through add.
                            InteractMonitorData.putResent(monitorData.mFactoryCatchDataModeBehind2, (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                        }
                    } else {
                        // An in-order frame may skip up to 18 sequences. With last 250, frame 3
                        // passes as (250 + 9) % 256, and sequences 251 to 255 and 0 to 2 stay
                        // empty for the lost-package scan.
                        monitorData.mTotalPackageIndex2 = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                        monitorData.mCurrentPointerWriteIndex2 = ringIndex(monitorData.mTotalPackageIndex2);
                        monitorData.mCompletePackageDataBufferFlag2[monitorData.mCurrentPointerWriteIndex2] = true;
                        monitorData.mCompletePackageDataBuffer2[monitorData.mCurrentPointerWriteIndex2] = packageData;
                        // The guard keeps mTotalPackageIndex2 - 20 non-negative, so plain % 3000 is
                        // enough for the backward slots in this loop.
                        if (monitorData.mTotalPackageIndex2 >= 20) {
                            // Each pass clears one of the 20 slots ahead, so a slot left true from
                            // an earlier trip round the ring reads as empty when its turn comes.
                            // It also checks one of the 20 slots behind. For index 100 with
                            // sequence 44 it checks slots 80 to 99 and reports any empty one as
                            // sequence 24 to 43 with false.
                            for (int offset = 1; offset <= 20; offset++) {
                                monitorData.mCompletePackageDataBufferFlag2[((monitorData.mTotalPackageIndex2 + offset) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE)] = false;
                                if ((monitorData.mCompletePackageDataBufferFlag2[((monitorData.mTotalPackageIndex2 - 21 + offset) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE)] ? false : true)) {
                                    // A gap stays empty until its resend fills it, so it is
                                    // reported again by every in-order frame that has it among the
                                    // 20 slots behind, up to 20 times.
                                    monitorData.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSequence - 21 + offset + 256) % 256), false);
                                }
                            }
                        }
                        // Only in-order frames move mLastReceiveDataFrameSequence, so the 19-frame
                        // acceptance window always trails the newest in-order sequence.
                        monitorData.mLastReceiveDataFrameSequence = frameSequence;
                        // Only in-order frames are saved, so a resent frame never reaches the
                        // tutelageManager. Service readiness is checked in its own step after the
                        // null check.
                        if (monitorData.isTuelageMode && (monitorData.tutelageManager != null)) {
                            if (monitorData.tutelageManager.isServiceReady()) {
                                byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(packageData.getDataFromPackage());
                                monitorData.tutelageManager.saveData(leadBytes);
                                // While mPowerStatus is -1, notifyState(1) is sent on every saved
                                // frame, not just once.
                                if (InteractMonitorData.mPowerStatus == -1) {
                                    monitorData.tutelageManager.notifyState(1);
                                }
                            }
                        }
                        // Resent frames are buffered but never drawn, so the view receives frames
                        // only in sequence order, with gaps where packages were lost.
                        if (!monitorData.isstopondraw) {
                            monitorData.mCardiograph12View.addData(filteredData, monitorData.mBluetoothTools.getMuscleFilterSwitch());
                        }
                        // Reported with the new in-order index after the scan and the draw. Resent
                        // frames never report an index.
                        monitorData.totalPackageIndex(monitorData.mTotalPackageIndex2);
                        if (monitorData.mFactoryCatchDataBehind2) {
                            if (monitorData.mFactoryCatchDataBehindStartIndexDistance == -1) {
                                monitorData.mFactoryCatchDataBehindStartIndexDistance = ((monitorData.mGroup256Count2 << 8) + frameSequence);
                            }
                            // The loop starts at the next list position, translated back to a
                            // sequence in the current lap. With a start of 10 in lap 0 and five
                            // entries stored (positions 0 to 4), frame 17 starts the loop at 15.
                            // It adds generated packages for 15 and 16 at positions 5 and 6, and
                            // the real package goes to 7.
                            for (int frame = monitorData.mFactoryCatchDataModeBehind2.size() + monitorData.mFactoryCatchDataBehindStartIndexDistance - (monitorData.mGroup256Count2 << 8); frame < frameSequence; frame++) {
                                monitorData.mFactoryCatchDataModeBehind2.add((monitorData.mGroup256Count2 << 8) + frame - monitorData.mFactoryCatchDataBehindStartIndexDistance, monitorData.generateCustomPackageData((byte) frame));
                            }
                            monitorData.mFactoryCatchDataModeBehind2.add((monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                        }
                    }
                }
                // Same window rules as the version 1 five-minute check, but measured in
                // mTotalPackageIndex2, so sequence gaps count as elapsed time just like received
                // packages.
                if (monitorData.mCatchExceptionFlag2) {
                    if (monitorData.mCurrentPointerIndex2 == -1) {
                        monitorData.mCurrentPointerIndex2 = monitorData.mTotalPackageIndex2;
                        if (monitorData.mTotalPackageIndex2 >= monitorData.mExceptionTimeHasCost * monitorData.mPackageCountPerSecond) {
                            monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mExceptionTimeHasCost);
                        } else {
                            monitorData.mExceptionTimeHasCost = (monitorData.mTotalPackageIndex2 / monitorData.mPackageCountPerSecond);
                            monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mTotalPackageIndex2 / monitorData.mPackageCountPerSecond);
                        }
                    }
                    monitorData.refreshExtraLeftTime(monitorData.mExceptionTimeExtraNeeded - (monitorData.mTotalPackageIndex2 - monitorData.mCurrentPointerIndex2) / monitorData.mPackageCountPerSecond);
                    // The window ends by index. A start at 2000 with 240 extra seconds at 50 per
                    // second closes at index 14000.
                    if (monitorData.mTotalPackageIndex2 >= monitorData.mCurrentPointerIndex2 + monitorData.mExceptionTimeExtraNeeded * monitorData.mPackageCountPerSecond) {
                        monitorData.mCatchExceptionFlag2 = false;
                        try {
                            // As in version 1, the thread is joined, so this looper waits until
                            // the thread ends before the next message.
                            Thread thread = new SaveTwelveLeadsThread(this);
                            thread.start();
                            thread.join();
                        } catch (InterruptedException e) {
                            Log.i("blb", "----blb thread join exception");
                            e.printStackTrace();
                        }
                    }
                }
                // mDigestDataBehindStartIndex holds the index at which this countdown began, and -1 means it
                // has not begun.
                if (monitorData.mDigestCatchDataBehind2) {
                    if (monitorData.mDigestDataBehindStartIndex == -1) {
                        monitorData.mDigestDataBehindStartIndex = monitorData.mTotalPackageIndex2;
                    }
                    // Example: with the start at 1000, index 4000 and 50 per second, 300 - 3000 /
                    // 50 = 240 seconds remain. The thread starts once 15000 positions have passed,
                    // at index 16000.
                    monitorData.refreshExtraLeftTime(monitorData.mDigestTotalTime - (monitorData.mTotalPackageIndex2 - monitorData.mDigestDataBehindStartIndex) / monitorData.mPackageCountPerSecond);
                    if (monitorData.mDigestTotalTime - (monitorData.mTotalPackageIndex2 - monitorData.mDigestDataBehindStartIndex) / monitorData.mPackageCountPerSecond <= 0) {
                        monitorData.mDigestCatchDataBehind2 = false;
                        int endIndex = monitorData.mTotalPackageIndex2;
                        // endIndex is taken before the thread starts, so the thread gets the index
                        // of the closing frame while later packages keep moving
                        // mTotalPackageIndex2. This thread is not joined.
                        new SavePackageThread(this, endIndex).start();
                    }
                }
                // Counts in mTotalPackageIndex2 rather than a list size, so skipped sequences count
                // toward the 50.
                if (monitorData.mTotalPackageIndex2 >= 50) {
                    if (monitorData.imgloading != null) {
                        if (monitorData.imgloading.getVisibility() == 0) {
                            monitorData.imgloading.setVisibility(View.GONE);
                            Log.v("connectedSuccess1", "connectedSuccess");
                            monitorData.connectedSuccess();
                        }
                    }
                }
            }
        } else if ((msg.what == InteractMonitorData.DEAL_PACKAGE_DATA2_250HZ) && (AppBluetoothMsg.g_remoteDeviceVersion == 4)) {
            Log.i("blb", "----receive data from remote device 2.0 _250hz");
            if (InteractMonitorData.mDigestFlag2) {
                CompletePackageData250Hz2 packageData = (CompletePackageData250Hz2) msg.obj;
                short[][] leadsData = packageData.getDataFromPackage();
                // The leads go through getleadsFrom250Hzto500Hz before flattening. filteredData
                // and the heart-rate loop count therefore both come from the converted array, not
                // from the raw package.
                leadsData = packageData.getleadsFrom250Hzto500Hz(leadsData);
                short[] flatData = packageData.transformTwoDimensArrayToOneDimenArray(leadsData);
                short[][] filteredData = packageData.transformOneDimenArrayToTwoDimensArray(monitorData.mBluetoothTools.filterRealTime(flatData, InteractMonitorData.need50HZFilter()));
                InteractMonitorData.mLeadFallStatus = packageData.getLeadStatus();
                InteractMonitorData.mPowerStatus = packageData.getPower();
                monitorData.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);
                Log.i("lyj", "--------filter result:" + filteredData.length);
                // This branch shares mTotalReceivePackageCount2, mGroup256Count2,
                // mLastReceiveDataFrameSequence and the flag ring with the version 2 and version 3
                // branches.
                monitorData.mTotalReceivePackageCount2 += 1;
                if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                    for (int i = 0; i < leadsData[0].length; i++) {
                        short[][] hrData = new short[][]{{filteredData[0][i]}, {filteredData[1][i]}, {filteredData[3][i]}, {filteredData[6][i]}};
                        Message hrMessage = monitorData.mHandleCalHeartRate.obtainMessage();
                        hrMessage.obj = hrData;
                        hrMessage.what = 301;
                        monitorData.mHandleCalHeartRate.sendMessage(hrMessage);
                    }
                }
                int frameSequence = packageData.getFrameSequence();
                // The first-frame, lap, resend and lost-scan steps below repeat the version 2
                // branch step for step. A change to the index arithmetic in one branch must be
                // carried to the others to keep the shared fields consistent.
                if (monitorData.mLastReceiveDataFrameSequence == -1) {
                    monitorData.mLastReceiveDataFrameSequence = frameSequence;
                    monitorData.mFistPackageDistanceFrom0_2 = frameSequence;
                    if (!monitorData.isstopondraw) {
                        monitorData.mCardiograph12View.addData(filteredData, monitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }
                    monitorData.mTotalPackageIndex2 = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                    monitorData.mCurrentPointerWriteIndex2 = ringIndex(monitorData.mTotalPackageIndex2);
                    monitorData.mCompletePackageDataBufferFlag2[monitorData.mCurrentPointerWriteIndex2] = true;
                    // This branch stores into completePackageData250Hz2s and mFactoryCatchDataModeBehind250HZ; the
                    // index, lap and resend rules are those of the version 2 branch.
                    monitorData.completePackageData250Hz2s[monitorData.mCurrentPointerWriteIndex2] = packageData;
                    monitorData.totalPackageIndex(monitorData.mTotalPackageIndex2);
                    if (monitorData.mFactoryCatchDataBehind2) {
                        if (monitorData.mFactoryCatchDataBehindStartIndexDistance == -1) {
                            monitorData.mFactoryCatchDataBehindStartIndexDistance = ((monitorData.mGroup256Count2 << 8) + frameSequence);
                        }
                        monitorData.mFactoryCatchDataModeBehind250HZ.add((monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                    }
                } else {
                    if (frameSequence == 0) {
                        if (monitorData.mGroup256Count2 > 0) {
                            if (monitorData.mTotalReceivePackageCount2 - monitorData.mLastReceive0PackageCountIndex >= 230) {
                                monitorData.mGroup256Count2 += 1;
                            }
                        } else if (monitorData.mTotalReceivePackageCount2 + monitorData.mFistPackageDistanceFrom0_2 - monitorData.mLastReceive0PackageCountIndex >= 230) {
                            monitorData.mGroup256Count2 += 1;
                        }
                        monitorData.mLastReceive0PackageCountIndex = monitorData.mTotalReceivePackageCount2;
                    }
                    // not one of the next 19 frames: a lost package resent by the device
                    if (frameSequence != (monitorData.mLastReceiveDataFrameSequence + 1) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 2) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 3) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 4) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 5) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 6) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 7) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 8) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 9) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 10) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 11) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 12) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 13) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 14) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 15) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 16) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 17) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 18) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 19) % 256) {
                        int lostIndex = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                        // Positions below the first sequence in lap 0 wrap through ringIndex here
                        // as well.
                        lostIndex = ringIndex(lostIndex);
                        monitorData.mCompletePackageDataBufferFlag2[lostIndex] = true;
                        monitorData.completePackageData250Hz2s[lostIndex] = packageData;
                        monitorData.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSequence + 256) % 256), true);
                        Log.i("blb", "lost information: get lost data from device, sequence:" + (byte) frameSequence + ", insert index:" + lostIndex);
                        if (monitorData.mFactoryCatchDataBehind2) {
                            InteractMonitorData.putResent(monitorData.mFactoryCatchDataModeBehind250HZ, (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                        }
                    } else {
                        monitorData.mTotalPackageIndex2 = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                        monitorData.mCurrentPointerWriteIndex2 = ringIndex(monitorData.mTotalPackageIndex2);
                        monitorData.mCompletePackageDataBufferFlag2[monitorData.mCurrentPointerWriteIndex2] = true;
                        monitorData.completePackageData250Hz2s[monitorData.mCurrentPointerWriteIndex2] = packageData;
                        if (monitorData.mTotalPackageIndex2 >= 20) {
                            for (int offset = 1; offset <= 20; offset++) {
                                // This is the same clear-ahead and report-behind pass over 20
                                // slots as in version 2, on the shared flag array.
                                monitorData.mCompletePackageDataBufferFlag2[((monitorData.mTotalPackageIndex2 + offset) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE)] = false;
                                if ((monitorData.mCompletePackageDataBufferFlag2[((monitorData.mTotalPackageIndex2 - 21 + offset) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE)] ? false : true)) {
                                    monitorData.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSequence - 21 + offset + 256) % 256), false);
                                }
                            }
                        }
                        monitorData.mLastReceiveDataFrameSequence = frameSequence;
                        if (monitorData.isTuelageMode && (monitorData.tutelageManager != null)) {
                            if (monitorData.tutelageManager.isServiceReady()) {
                                // The tutelageManager receives the package's own data without the
                                // 500 Hz conversion, unlike the drawn and filtered data.
                                byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(packageData.getDataFromPackage());
                                monitorData.tutelageManager.saveData(leadBytes);
                                if (InteractMonitorData.mPowerStatus == -1) {
                                    monitorData.tutelageManager.notifyState(1);
                                }
                            }
                        }
                        if (!monitorData.isstopondraw) {
                            monitorData.mCardiograph12View.addData(filteredData, monitorData.mBluetoothTools.getMuscleFilterSwitch());
                        }
                        monitorData.totalPackageIndex(monitorData.mTotalPackageIndex2);
                        if (monitorData.mFactoryCatchDataBehind2) {
                            if (monitorData.mFactoryCatchDataBehindStartIndexDistance == -1) {
                                monitorData.mFactoryCatchDataBehindStartIndexDistance = ((monitorData.mGroup256Count2 << 8) + frameSequence);
                            }
                            // The fill starts at the next list position mapped back to a sequence
                            // in the current lap, as in version 2.
                            for (int frame = monitorData.mFactoryCatchDataModeBehind250HZ.size() + monitorData.mFactoryCatchDataBehindStartIndexDistance - (monitorData.mGroup256Count2 << 8); frame < frameSequence; frame++) {
                                monitorData.mFactoryCatchDataModeBehind250HZ.add((monitorData.mGroup256Count2 << 8) + frame - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                            }
                            monitorData.mFactoryCatchDataModeBehind250HZ.add((monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                        }
                    }
                }
                // The exception and digest windows run on mTotalPackageIndex2 as in version 2. The
                // exception save thread is joined and the digest save thread is not.
                if (monitorData.mCatchExceptionFlag2) {
                    if (monitorData.mCurrentPointerIndex2 == -1) {
                        monitorData.mCurrentPointerIndex2 = monitorData.mTotalPackageIndex2;
                        if (monitorData.mTotalPackageIndex2 >= monitorData.mExceptionTimeHasCost * monitorData.mPackageCountPerSecond) {
                            monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mExceptionTimeHasCost);
                        } else {
                            monitorData.mExceptionTimeHasCost = (monitorData.mTotalPackageIndex2 / monitorData.mPackageCountPerSecond);
                            monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mTotalPackageIndex2 / monitorData.mPackageCountPerSecond);
                        }
                    }
                    monitorData.refreshExtraLeftTime(monitorData.mExceptionTimeExtraNeeded - (monitorData.mTotalPackageIndex2 - monitorData.mCurrentPointerIndex2) / monitorData.mPackageCountPerSecond);
                    if (monitorData.mTotalPackageIndex2 >= monitorData.mCurrentPointerIndex2 + monitorData.mExceptionTimeExtraNeeded * monitorData.mPackageCountPerSecond) {
                        monitorData.mCatchExceptionFlag2 = false;
                        try {
                            Thread thread = new SaveTwelveLeads250HzThread(this);
                            thread.start();
                            thread.join();
                        } catch (InterruptedException e) {
                            Log.i("blb", "----blb thread join exception");
                            e.printStackTrace();
                        }
                    }
                }
                if (monitorData.mDigestCatchDataBehind2) {
                    if (monitorData.mDigestDataBehindStartIndex == -1) {
                        monitorData.mDigestDataBehindStartIndex = monitorData.mTotalPackageIndex2;
                    }
                    monitorData.refreshExtraLeftTime(monitorData.mDigestTotalTime - (monitorData.mTotalPackageIndex2 - monitorData.mDigestDataBehindStartIndex) / monitorData.mPackageCountPerSecond);
                    if (monitorData.mDigestTotalTime - (monitorData.mTotalPackageIndex2 - monitorData.mDigestDataBehindStartIndex) / monitorData.mPackageCountPerSecond <= 0) {
                        monitorData.mDigestCatchDataBehind2 = false;
                        int endIndex = monitorData.mTotalPackageIndex2;
                        // endIndex fixes the closing index for SavePackage250HzThread before the
                        // thread starts.
                        new SavePackage250HzThread(this, endIndex).start();
                    }
                }
                if (monitorData.mTotalPackageIndex2 >= 50) {
                    if (monitorData.imgloading != null) {
                        if (monitorData.imgloading.getVisibility() == 0) {
                            monitorData.imgloading.setVisibility(View.GONE);
                            Log.v("connectedSuccess1", "connectedSuccess");
                            monitorData.connectedSuccess();
                        }
                    }
                }
            }
        } else if ((msg.what == InteractMonitorData.DEAL_PACKAGE_DATA3) && (AppBluetoothMsg.g_remoteDeviceVersion == 3)) {
            Log.i("blb", "----receive data from remote device 3.0");
            if (InteractMonitorData.mDigestFlag2) {
                CompletePackageOffestData2 packageData = (CompletePackageOffestData2) msg.obj;
                short[][] leadsData = packageData.getDataFromPackage();
                // Conversion to 500 Hz happens only when g_remoteDeviceVersionrate is 1. Otherwise
                // the leads are filtered at their own rate, and the heart-rate loop counts the
                // unconverted samples.
                if (AppBluetoothMsg.g_remoteDeviceVersionrate == 1) {
                    leadsData = packageData.getleadsFrom250Hzto500Hz(leadsData);
                }
                short[] flatData = packageData.transformTwoDimensArrayToOneDimenArray(leadsData);
                short[][] filteredData = packageData.transformOneDimenArrayToTwoDimensArray(monitorData.mBluetoothTools.filterRealTime(flatData, InteractMonitorData.need50HZFilter()));
                // Lead status goes through setLeadStatusV3 and is not written directly.
                // refreshPower_LeadFall then reads mLeadFallStatus from the class, so it shows
                // whatever that call left there.
                InteractMonitorData.setLeadStatusV3(packageData.getLeadStatus());
                InteractMonitorData.mPowerStatus = packageData.getPower();
                monitorData.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);
                Log.i("lyj", "--------filter result:" + filteredData.length);
                // Counted before the sequence test, as in versions 2 and 4, so the 230-package lap
                // rule sees every package of this branch.
                monitorData.mTotalReceivePackageCount2 += 1;
                if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                    for (int i = 0; i < leadsData[0].length; i++) {
                        short[][] hrData = new short[][]{{filteredData[0][i]}, {filteredData[1][i]}, {filteredData[3][i]}, {filteredData[6][i]}};
                        Message hrMessage = monitorData.mHandleCalHeartRate.obtainMessage();
                        hrMessage.obj = hrData;
                        hrMessage.what = 301;
                        monitorData.mHandleCalHeartRate.sendMessage(hrMessage);
                    }
                }
                int frameSequence = packageData.getFrameSequence();
                if (monitorData.mLastReceiveDataFrameSequence == -1) {
                    monitorData.mLastReceiveDataFrameSequence = frameSequence;
                    // A -1 in the shared mLastReceiveDataFrameSequence starts the sequence here
                    // too, and mFistPackageDistanceFrom0_2 is fixed from the first version 3
                    // frame.
                    monitorData.mFistPackageDistanceFrom0_2 = frameSequence;
                    if (!monitorData.isstopondraw) {
                        monitorData.mCardiograph12View.addData(filteredData, monitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }
                    monitorData.mTotalPackageIndex2 = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                    monitorData.mCurrentPointerWriteIndex2 = ringIndex(monitorData.mTotalPackageIndex2);
                    monitorData.mCompletePackageDataBufferFlag2[monitorData.mCurrentPointerWriteIndex2] = true;
                    // Version 3 packages go to mCompletePackageDataBuffer3 and
                    // mFactoryCatchDataModeBehind3 under the same ring and lap rules as version 2.
                    monitorData.mCompletePackageDataBuffer3[monitorData.mCurrentPointerWriteIndex2] = packageData;
                    monitorData.totalPackageIndex(monitorData.mTotalPackageIndex2);
                    if (monitorData.mFactoryCatchDataBehind2) {
                        if (monitorData.mFactoryCatchDataBehindStartIndexDistance == -1) {
                            monitorData.mFactoryCatchDataBehindStartIndexDistance = ((monitorData.mGroup256Count2 << 8) + frameSequence);
                        }
                        monitorData.mFactoryCatchDataModeBehind3.add((monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                    }
                } else {
                    // The lap rule is the same as in version 2. It needs 230 packages since the
                    // previous frame 0, and the first lap's start sequence is added while no lap
                    // has been counted.
                    if (frameSequence == 0) {
                        if (monitorData.mGroup256Count2 > 0) {
                            if (monitorData.mTotalReceivePackageCount2 - monitorData.mLastReceive0PackageCountIndex >= 230) {
                                monitorData.mGroup256Count2 += 1;
                            }
                        } else if (monitorData.mTotalReceivePackageCount2 + monitorData.mFistPackageDistanceFrom0_2 - monitorData.mLastReceive0PackageCountIndex >= 230) {
                            monitorData.mGroup256Count2 += 1;
                        }
                        monitorData.mLastReceive0PackageCountIndex = monitorData.mTotalReceivePackageCount2;
                    }
                    // not one of the next 19 frames: a lost package resent by the device
                    if (frameSequence != (monitorData.mLastReceiveDataFrameSequence + 1) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 2) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 3) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 4) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 5) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 6) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 7) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 8) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 9) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 10) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 11) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 12) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 13) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 14) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 15) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 16) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 17) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 18) % 256 && frameSequence != (monitorData.mLastReceiveDataFrameSequence + 19) % 256) {
                        int lostIndex = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                        lostIndex = ringIndex(lostIndex);
                        // A resent version 3 frame sets the shared flag as well as its slot in
                        // mCompletePackageDataBuffer3, so the lost scan stops reporting its
                        // sequence.
                        monitorData.mCompletePackageDataBufferFlag2[lostIndex] = true;
                        monitorData.mCompletePackageDataBuffer3[lostIndex] = packageData;
                        monitorData.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSequence + 256) % 256), true);
                        Log.i("blb", "lost information: get lost data from device, sequence:" + (byte) frameSequence + ", insert index:" + lostIndex);
                        if (monitorData.mFactoryCatchDataBehind2) {
                            InteractMonitorData.putResent(monitorData.mFactoryCatchDataModeBehind3, (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                        }
                    } else {
                        monitorData.mTotalPackageIndex2 = (monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFistPackageDistanceFrom0_2;
                        monitorData.mCurrentPointerWriteIndex2 = ringIndex(monitorData.mTotalPackageIndex2);
                        monitorData.mCompletePackageDataBufferFlag2[monitorData.mCurrentPointerWriteIndex2] = true;
                        monitorData.mCompletePackageDataBuffer3[monitorData.mCurrentPointerWriteIndex2] = packageData;
                        // The lost scan uses the same offsets as version 2. For index 300 with
                        // sequence 44, any empty slot among 280 to 299 is reported as sequence 24
                        // to 43.
                        if (monitorData.mTotalPackageIndex2 >= 20) {
                            for (int offset = 1; offset <= 20; offset++) {
                                monitorData.mCompletePackageDataBufferFlag2[((monitorData.mTotalPackageIndex2 + offset) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE)] = false;
                                if ((monitorData.mCompletePackageDataBufferFlag2[((monitorData.mTotalPackageIndex2 - 21 + offset) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE)] ? false : true)) {
                                    monitorData.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSequence - 21 + offset + 256) % 256), false);
                                }
                            }
                        }
                        monitorData.mLastReceiveDataFrameSequence = frameSequence;
                        // Only in-order version 3 frames reach the tutelageManager, and they send
                        // the package's raw data whether or not it was converted for display.
                        if (monitorData.isTuelageMode && (monitorData.tutelageManager != null)) {
                            if (monitorData.tutelageManager.isServiceReady()) {
                                byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(packageData.getDataFromPackage());
                                monitorData.tutelageManager.saveData(leadBytes);
                                if (InteractMonitorData.mPowerStatus == -1) {
                                    monitorData.tutelageManager.notifyState(1);
                                }
                            }
                        }
                        if (!monitorData.isstopondraw) {
                            monitorData.mCardiograph12View.addData(filteredData, monitorData.mBluetoothTools.getMuscleFilterSwitch());
                        }
                        monitorData.totalPackageIndex(monitorData.mTotalPackageIndex2);
                        if (monitorData.mFactoryCatchDataBehind2) {
                            if (monitorData.mFactoryCatchDataBehindStartIndexDistance == -1) {
                                monitorData.mFactoryCatchDataBehindStartIndexDistance = ((monitorData.mGroup256Count2 << 8) + frameSequence);
                            }
                            // The fill start is the next list position mapped back to a sequence
                            // in the current lap, as in the other two sequence-based branches.
                            for (int frame = monitorData.mFactoryCatchDataModeBehind3.size() + monitorData.mFactoryCatchDataBehindStartIndexDistance - (monitorData.mGroup256Count2 << 8); frame < frameSequence; frame++) {
                                monitorData.mFactoryCatchDataModeBehind3.add((monitorData.mGroup256Count2 << 8) + frame - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                            }
                            monitorData.mFactoryCatchDataModeBehind3.add((monitorData.mGroup256Count2 << 8) + frameSequence - monitorData.mFactoryCatchDataBehindStartIndexDistance, packageData);
                        }
                    }
                }
                // The exception window here ends in SaveTwelveLeadsWithVersionThread, which is
                // joined on this looper like the other exception saves.
                if (monitorData.mCatchExceptionFlag2) {
                    if (monitorData.mCurrentPointerIndex2 == -1) {
                        monitorData.mCurrentPointerIndex2 = monitorData.mTotalPackageIndex2;
                        if (monitorData.mTotalPackageIndex2 >= monitorData.mExceptionTimeHasCost * monitorData.mPackageCountPerSecond) {
                            monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mExceptionTimeHasCost);
                        } else {
                            monitorData.mExceptionTimeHasCost = (monitorData.mTotalPackageIndex2 / monitorData.mPackageCountPerSecond);
                            monitorData.mExceptionTimeExtraNeeded = (monitorData.mDigestTotalTime - monitorData.mTotalPackageIndex2 / monitorData.mPackageCountPerSecond);
                        }
                    }
                    monitorData.refreshExtraLeftTime(monitorData.mExceptionTimeExtraNeeded - (monitorData.mTotalPackageIndex2 - monitorData.mCurrentPointerIndex2) / monitorData.mPackageCountPerSecond);
                    if (monitorData.mTotalPackageIndex2 >= monitorData.mCurrentPointerIndex2 + monitorData.mExceptionTimeExtraNeeded * monitorData.mPackageCountPerSecond) {
                        monitorData.mCatchExceptionFlag2 = false;
                        try {
                            Thread thread = new SaveTwelveLeadsWithVersionThread(this);
                            thread.start();
                            thread.join();
                        } catch (InterruptedException e) {
                            Log.i("blb", "----blb thread join exception");
                            e.printStackTrace();
                        }
                    }
                }
                if (monitorData.mDigestCatchDataBehind2) {
                    if (monitorData.mDigestDataBehindStartIndex == -1) {
                        monitorData.mDigestDataBehindStartIndex = monitorData.mTotalPackageIndex2;
                    }
                    monitorData.refreshExtraLeftTime(monitorData.mDigestTotalTime - (monitorData.mTotalPackageIndex2 - monitorData.mDigestDataBehindStartIndex) / monitorData.mPackageCountPerSecond);
                    if (monitorData.mDigestTotalTime - (monitorData.mTotalPackageIndex2 - monitorData.mDigestDataBehindStartIndex) / monitorData.mPackageCountPerSecond <= 0) {
                        monitorData.mDigestCatchDataBehind2 = false;
                        int endIndex = monitorData.mTotalPackageIndex2;
                        // The digest save hands the closing index to SavePackageWithVersionThread,
                        // which runs without a join.
                        new SavePackageWithVersionThread(this, endIndex).start();
                    }
                }
                // Connection success here also depends on mTotalPackageIndex2, the index shared
                // with versions 2 and 4.
                if (monitorData.mTotalPackageIndex2 >= 50) {
                    if (monitorData.imgloading != null) {
                        if (monitorData.imgloading.getVisibility() == 0) {
                            monitorData.imgloading.setVisibility(View.GONE);
                            Log.v("connectedSuccess1", "connectedSuccess");
                            monitorData.connectedSuccess();
                        }
                    }
                }
            }
        } else if (msg.what == 580) {
            // 580 is handled apart from the device version and goes straight to
            // disconnectedRemoteDevice.
            LogUtil.log("msg.what", "580", 'i');
            monitorData.disconnectedRemoteDevice();
        }
    }

    /**
     * Maps any int position into the range 0 to size - 1 for the package rings. Java's % keeps the
     * sign of the dividend, so -10 stays -10 and is then shifted to size - 10, while a position of
     * size + 5 gives 5 directly.
     */
    private static int ringIndex(int index) {
        int ring = index % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE;
        return ring < 0 ? ring + InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE : ring;
    }
}
