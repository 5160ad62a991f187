/*
 * Turns ECG data packages from a connected device into filtered display data, heart rate input and
 * buffered records, running on the looper passed to its constructor. Each message is routed by its
 * code and by the device protocol version in AppBluetoothMsg. Each data branch flattens the lead
 * samples, runs the real-time filter, reshapes them, updates power and lead-off status, then feeds
 * the drawing view, the heart rate handler and the shared state held in InteractMonitorData's
 * static fields and in the monitor instance. For versions 2, 3 and 4, a package index is rebuilt
 * from a wrapping 8-bit frame sequence so packages land in ring slots, gaps are reported to the
 * device, and resent packages fill their old slots. Timed capture modes count down and start save
 * threads at zero; the handler waits for the exception saves but not the digest saves.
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

// Handler that processes the different incoming data packages from the remote ECG device
final class PackageReceiveHandler extends Handler {
    /**
     * Every branch reads and updates receive state through this object, and the save threads are
     * built with this handler, so all of them share one set of counters and buffers.
     */
    final InteractMonitorData monitor;

    /**
     * The looper decides which thread runs handleMessage, so every state change made here happens
     * on that one thread, in message order.
     */
    PackageReceiveHandler(InteractMonitorData interactMonitorData, Looper looper) {
        super(looper);
        monitor = interactMonitorData;
    }

    /**
     * Only one branch runs per message. A data branch needs both its message code and the matching
     * g_remoteDeviceVersion. A package sent with a version 1 code while another version is set
     * fails that test and falls through to the later checks, and no data branch processes it.
     */
    @Override
    public final void handleMessage(Message message) {
        // The base Handler implementation does nothing, so this call has no effect on the
        // processing below.
        super.handleMessage(message);

        // Version 1 device data (message 611)
        if (message.what == InteractMonitorData.DEAL_PACKAGE_DATA && AppBluetoothMsg.g_remoteDeviceVersion == 1) {
            // Version 1 packages are handled only while receiving; the other versions check
            // mDigestFlag2 instead.
            if (InteractMonitorData.mDigestFlag1) {
                // arg1 selects the payload kind: 0 means obj is a CompletePackageData, 408 means
                // obj is an ErrorReceiveData, and any other value is ignored.
                if (message.arg1 == 0) {
                    CompletePackageData completePackageData = (CompletePackageData) message.obj;
                    // These unfiltered rows are used again only for their sample count, which
                    // bounds the heart rate loop further down.
                    short[][] sourceDataArray = completePackageData.getDataFromPackage();

                    // filterRealTime takes a single flat array, so the rows are joined here and
                    // split back into [lead][sample] form right after filtering.
                    short[] flattenedData = completePackageData.transformTwoDimensArrayToOneDimenArray(sourceDataArray);
                    // Whether a mains notch is applied comes from need50HZFilter, checked afresh
                    // for every package, so a settings change takes effect on the next package.
                    flattenedData = InteractMonitorData.mBluetoothTools.filterRealTime(flattenedData, InteractMonitorData.need50HZFilter());

                    short[][] filteredData = completePackageData.transformOneDimenArrayToTwoDimensArray(flattenedData);

                    // Both statuses go into static fields before refreshPower_LeadFall runs, so
                    // other readers of InteractMonitorData see the same values the display gets.
                    InteractMonitorData.mLeadFallStatus = completePackageData.getLeadStatus();
                    InteractMonitorData.mPowerStatus = completePackageData.getPower();
                    monitor.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);

                    // The length logged is the number of rows, which is the lead count, not the
                    // sample count.
                    Log.i("lyj", "--------filter result:" + filteredData.length);

                    // Forward the 12-lead bytes when enabled and the receiver is ready
                    if (monitor.isTuelageMode && monitor.tutelageManager != null) {
                        // Forwarding needs both the mode flag and a ready service; while the
                        // service is not ready, this package is skipped, not queued.
                        if (monitor.tutelageManager.isServiceReady()) {
                            // The bytes come from a fresh read of the package's own samples, not
                            // from filteredData, so forwarded data has not passed through
                            // filterRealTime.
                            short[][] sourceData = completePackageData.getDataFromPackage();
                            completePackageData.get12LeadsDataFromSourceArray(sourceData);
                            byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(sourceData);
                            monitor.tutelageManager.saveData(leadBytes);
                        }
                    }

                    // Pass filtered data to the ECG processor
                    if (!monitor.isstopondraw) {
                        // isstopondraw pauses only the drawing. Ring storage, counters and capture
                        // modes below keep running while the view is paused.
                        InteractMonitorData.mCardiograph12View.addData(filteredData, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }

                    // The package goes in at the running index before that index is advanced at
                    // the end of this branch. Everything in between, including totalPackageIndex
                    // and exception capture, therefore sees this package's own index.
                    InteractMonitorData.putInRing(InteractMonitorData.mRealTimeHeartRatePackage,
                            monitor.mReceiveTotalPackageIndex1,
                            completePackageData);
                    // For version 1 the reported index is a plain arrival count, since this
                    // protocol carries no frame sequence to rebuild it from.
                    monitor.totalPackageIndex(monitor.mReceiveTotalPackageIndex1);

                    // Digest capture collects every package in arrival order into the behind list
                    // until the requested seconds are filled.
                    if (monitor.mDigestCatchDataBehind1) {
                        InteractMonitorData.mRealTimeHeartRatePackageBehind.add(completePackageData);
                        // Remaining seconds use integer division, so the display drops one step
                        // only when a full second of packages has arrived. For example, with 25
                        // packages per second, a 30 second request and 740 stored packages, 740/25
                        // is 29 and 1 second shows.
                        monitor.refreshExtraLeftTime(monitor.mDigestTotalTime - InteractMonitorData.mRealTimeHeartRatePackageBehind.size() / monitor.mPackageCountPerSecond);

                        // The test matches the displayed value, so saving starts on the package
                        // that brings the remaining time to 0. Clearing the flag first stops any
                        // further package from being added to the list being saved.
                        if (monitor.mDigestTotalTime - InteractMonitorData.mRealTimeHeartRatePackageBehind.size() / monitor.mPackageCountPerSecond <= 0) {
                            monitor.mDigestCatchDataBehind1 = false;

                            // Hand the collected packages to a background thread
                            Thread saveThread = new SavePackageThread2(this);
                            // The thread is started but not joined, so the looper keeps taking
                            // packages while the collected list is written.
                            saveThread.start();
                        }
                    }

                    // Exception capture records a fixed number of seconds starting at the first
                    // package seen after the flag is set.
                    if (monitor.mCatchExceptionFlag1) {
                        // -1 means no start point yet; the first package fixes the start at its
                        // own index and works out how many more seconds are needed.
                        if (monitor.mCurrentPointerIndex1 == -1) {
                            monitor.mCurrentPointerIndex1 = monitor.mReceiveTotalPackageIndex1;
                            // If enough packages have arrived to cover mExceptionTimeHasCost
                            // seconds, the rest of mDigestTotalTime is needed. Otherwise the
                            // credited time shrinks to what was really received. For example, with
                            // 25 per second, 5 seconds credited and a 10 second total, index 100
                            // is below 125, so credit becomes 4 and 6 more seconds are needed.
                            if (monitor.mReceiveTotalPackageIndex1 >= monitor.mPackageCountPerSecond * monitor.mExceptionTimeHasCost) {
                                monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mExceptionTimeHasCost;
                            } else {
                                monitor.mExceptionTimeHasCost = monitor.mReceiveTotalPackageIndex1 / monitor.mPackageCountPerSecond;
                                monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mReceiveTotalPackageIndex1 / monitor.mPackageCountPerSecond;
                            }
                        }
                        // The version 1 countdown uses its own package counter, which is still 0
                        // on the first package because the counter grows only after this check.
                        monitor.refreshExtraLeftTime(monitor.mExceptionTimeExtraNeeded - monitor.mCatchExceptionPackageCount1 / monitor.mPackageCountPerSecond);

                        // Capture ends once the index passes the start point by the needed
                        // seconds' worth of packages. In the example above that is 100 + 6 × 25 =
                        // 250.
                        if (monitor.mReceiveTotalPackageIndex1 >= monitor.mCurrentPointerIndex1 + monitor.mExceptionTimeExtraNeeded * monitor.mPackageCountPerSecond) {
                            android.util.Log.i("blb", "-----blb try to save data");
                            monitor.mCatchExceptionFlag1 = false;
                            try {
                                // Save the data in a background thread and wait for it
                                Thread saveThread12Leads = new Save12LeadsThread(this);
                                saveThread12Leads.start();
                                // join blocks the looper thread until the save finishes, so
                                // incoming packages wait in the queue. On interruption the flag is
                                // already cleared and the capture is not retried.
                                saveThread12Leads.join();
                            } catch (InterruptedException e) {
                                Log.i("blb", "----blb thread join exception");
                                e.printStackTrace();
                            }
                        }

                        // Counting only while the flag is still set means the package that ends
                        // the capture is not counted.
                        if (monitor.mCatchExceptionFlag1) {
                            monitor.mCatchExceptionPackageCount1++;
                        }
                    }

                    // Factory capture appends each version 1 package in arrival order, with no gap
                    // handling.
                    if (monitor.mFactoryCatchDataBehind1) {
                        monitor.mFactoryCatchDataModeBehind.add(completePackageData);
                    }

                    // The index advances only after ring storage, capture checks and factory
                    // capture have all used the current value.
                    monitor.mReceiveTotalPackageIndex1++;

                    // Heart rate samples are sent from here only when the setting reads "0". Each
                    // sample of the package becomes its own message, so one package yields as many
                    // messages as it has samples per lead.
                    if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                        for (int i = 0; i < sourceDataArray[0].length; i++) {
                            short[][] twoLeadsArray = new short[4][1];

                            // Rows 0, 1, 3 and 6 of the filtered data are picked into a 4×1 array.
                            // filteredData rows must be at least as long as the source rows that
                            // bound the loop.
                            twoLeadsArray[0][0] = filteredData[0][i];
                            twoLeadsArray[1][0] = filteredData[1][i];
                            twoLeadsArray[2][0] = filteredData[3][i];
                            twoLeadsArray[3][0] = filteredData[6][i];

                            // obtainMessage reuses pooled Message objects, and each message gets
                            // its own new array, so later samples do not overwrite earlier ones
                            // still in the queue.
                            Message uiMessage = monitor.mHandleCalHeartRate.obtainMessage();
                            uiMessage.obj = twoLeadsArray;
                            uiMessage.what = 301;
                            monitor.mHandleCalHeartRate.sendMessage(uiMessage);
                        }
                    }

                    // 0 and 8 are View.VISIBLE and View.GONE. The loading image is hidden only
                    // while visible, so connectedSuccess runs once per time the image is shown,
                    // after at least 50 packages are in the ring.
                    if (InteractMonitorData.mRealTimeHeartRatePackage.size() >= 50 && monitor.imgloading != null && monitor.imgloading.getVisibility() == 0) {
                        monitor.imgloading.setVisibility(8);
                        monitor.connectedSuccess();
                    }
                } else if (message.arg1 == 408) {
                    // The error is tagged with the current ring size, tying it to the position of
                    // the packages received so far.
                    ErrorReceiveData errorReceiveData = (ErrorReceiveData) message.obj;
                    errorReceiveData.setErrorIndex(InteractMonitorData.mRealTimeHeartRatePackage.size());
                    monitor.mListErrorData.add(errorReceiveData);
                }
            }
        }
        // Handle ecg processor clear data request
        else if (message.what == InteractMonitorData.DEAL_CLEAR_DATA) {
            // The clear request resets only the drawing view. Counters, rings and capture states
            // are left as they are.
            LogUtil.log("Cardiograph12View", "loading 。。。  mCardiograph12View.resetAllDataDouglas ：true", 'i');
            InteractMonitorData.mCardiograph12View.resetData();
        }
        // Version 2 device data (message 613)
        else if (message.what == InteractMonitorData.DEAL_PACKAGE_DATA2 && AppBluetoothMsg.g_remoteDeviceVersion == 2) {
            Log.i("blb", "----receive data from remote device 2.0");
            // Versions 2, 3 and 4 are all gated by mDigestFlag2. arg1 is not checked, so every
            // message with this code must carry a CompletePackageData2.
            if (InteractMonitorData.mDigestFlag2) {
                CompletePackageData2 completePackageData2 = (CompletePackageData2) message.obj;
                short[][] sourceDataArray = completePackageData2.getDataFromPackage();

                short[] flattenedData = completePackageData2.transformTwoDimensArrayToOneDimenArray(sourceDataArray);
                flattenedData = InteractMonitorData.mBluetoothTools.filterRealTime(flattenedData, InteractMonitorData.need50HZFilter());

                short[][] filteredData = completePackageData2.transformOneDimenArrayToTwoDimensArray(flattenedData);

                InteractMonitorData.mLeadFallStatus = completePackageData2.getLeadStatus();
                InteractMonitorData.mPowerStatus = completePackageData2.getPower();
                monitor.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);

                Log.i("lyj", "--------filter result:" + filteredData.length);

                // This counter grows on every arrival, including resent and duplicate packages.
                // The rollover check below depends on it, unlike the index rebuilt from frame
                // sequences.
                monitor.mTotalReceivePackageCount2++;

                if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                    for (int i = 0; i < sourceDataArray[0].length; i++) {
                        short[][] twoLeadsArray = new short[4][1];

                        twoLeadsArray[0][0] = filteredData[0][i];
                        twoLeadsArray[1][0] = filteredData[1][i];
                        twoLeadsArray[2][0] = filteredData[3][i];
                        twoLeadsArray[3][0] = filteredData[6][i];

                        Message uiMessage = monitor.mHandleCalHeartRate.obtainMessage();
                        uiMessage.obj = twoLeadsArray;
                        uiMessage.what = 301;
                        monitor.mHandleCalHeartRate.sendMessage(uiMessage);
                    }
                }

                // mLastReceiveDataFrameSequence equal to -1 marks that no package has been placed
                // yet. The first sequence seen becomes the offset subtracted from every later
                // index.
                int frameSeq = completePackageData2.getFrameSequence();
                if (monitor.mLastReceiveDataFrameSequence == -1) {
                    monitor.mLastReceiveDataFrameSequence = frameSeq;
                    monitor.mFistPackageDistanceFrom0_2 = frameSeq;

                    if (!monitor.isstopondraw) {
                        InteractMonitorData.mCardiograph12View.addData(filteredData, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }

                    // The index is the group count times 256 plus the sequence, minus the first
                    // sequence. For example, with a first sequence of 200, group 1 and sequence
                    // 10, the index is 256 + 10 - 200 = 66.
                    monitor.mTotalPackageIndex2 = (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2;
                    // A plain modulo is enough here: with the first sequence as offset, this index
                    // is the group count times 256, which is negative only if the group count is.
                    monitor.mCurrentPointerWriteIndex2 = monitor.mTotalPackageIndex2 % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE;
                    // A true flag marks a filled slot. The gap scan below reads these flags to
                    // decide which sequences to ask the device to resend.
                    monitor.mCompletePackageDataBufferFlag2[monitor.mCurrentPointerWriteIndex2] = true;
                    monitor.mCompletePackageDataBuffer2[monitor.mCurrentPointerWriteIndex2] = completePackageData2;

                    monitor.totalPackageIndex(monitor.mTotalPackageIndex2);

                    // Factory capture stores packages by position relative to the first captured
                    // package, not by arrival order, so late packages can fill earlier positions.
                    if (monitor.mFactoryCatchDataBehind2) {
                        if (monitor.mFactoryCatchDataBehindStartIndexDistance == -1) {
                            // The start is the absolute position (group × 256 + sequence) of the
                            // first captured package, fixed once while it is -1.
                            monitor.mFactoryCatchDataBehindStartIndexDistance = (monitor.mGroup256Count2 << 8) + frameSeq;
                        }

                        monitor.mFactoryCatchDataModeBehind2.add((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageData2);
                    }
                } else {
                    // Handle frame sequence wrap-around (8-bit rollover)
                    if (frameSeq == 0) {
                        // A sequence of 0 counts as a new 256 group only if at least 230 arrivals
                        // have passed since the last sequence 0. A resent or repeated sequence 0
                        // soon after a real wrap therefore does not count twice.
                        if (monitor.mGroup256Count2 > 0) {
                            // Once a group has been counted, the spacing is measured purely in
                            // arrivals since the previous sequence 0.
                            if (monitor.mTotalReceivePackageCount2 - monitor.mLastReceive0PackageCountIndex >= 230) {
                                // After this increment, later indexes in this cycle are offset by
                                // another 256.
                                monitor.mGroup256Count2++;
                            }
                        } else if (monitor.mTotalReceivePackageCount2 + monitor.mFistPackageDistanceFrom0_2 - monitor.mLastReceive0PackageCountIndex >= 230) {
                            // In the first group the first sequence is added, because counting
                            // began partway through a cycle. For example, with a first sequence of
                            // 200 and the mark at 0, sequence 0 arrives as the 57th package, and
                            // 57 + 200 = 257 passes 230. Without the offset, 57 would miss the
                            // wrap.
                            monitor.mGroup256Count2++;
                        }
                        // The mark updates on every sequence 0, counted or not, so a repeated 0
                        // also pushes back the next allowed increment.
                        monitor.mLastReceive0PackageCountIndex = monitor.mTotalReceivePackageCount2;
                    }

                    // A package counts as new only if its sequence is 1 to 19 steps past the last
                    // in-order sequence, modulo 256. For example, after 250, sequence 3 is nine
                    // steps ahead and counts as new, while 245, or 250 again, is handled as a
                    // resent package.
                    if (frameSeq != (monitor.mLastReceiveDataFrameSequence + 1) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 2) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 3) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 4) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 5) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 6) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 7) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 8) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 9) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 10) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 11) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 12) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 13) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 14) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 15) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 16) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 17) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 18) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 19) % 256) {
                        // Package resent by the device: store it in its slot and confirm it
                        int insertIndex = ringSlot((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2);
                        // A resent package is placed using the current group count. ringSlot keeps
                        // slots of packages from before the first one within the ring: a first
                        // sequence of 200 and a resend of 198 give index -2, which maps to the
                        // last slot.
                        monitor.mCompletePackageDataBufferFlag2[insertIndex] = true;
                        monitor.mCompletePackageDataBuffer2[insertIndex] = completePackageData2;

                        // true confirms to the device that this sequence has arrived. For
                        // sequences 0 to 255, (frameSeq + 256) % 256 is frameSeq, and the byte
                        // cast keeps its low 8 bits.
                        monitor.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSeq + 256) % 256), true);

                        // Casting to byte here shows sequences above 127 as negative numbers in
                        // the log.
                        Log.i("blb", "lost information: get lost data from device, sequence:" + (byte) frameSeq + ", insert index:" + insertIndex);

                        // Resent packages replace their position in the factory list through
                        // putResent, keeping the list in sequence order.
                        if (monitor.mFactoryCatchDataBehind2) {
                            InteractMonitorData.putResent(monitor.mFactoryCatchDataModeBehind2, (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageData2);
                        }
                    } else {
                        // Jumps of up to 19 are accepted as in order, so skipped sequences leave
                        // their slots unfilled for the gap scan below.
                        monitor.mTotalPackageIndex2 = (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2;
                        monitor.mCurrentPointerWriteIndex2 = ringSlot(monitor.mTotalPackageIndex2);
                        monitor.mCompletePackageDataBufferFlag2[monitor.mCurrentPointerWriteIndex2] = true;
                        monitor.mCompletePackageDataBuffer2[monitor.mCurrentPointerWriteIndex2] = completePackageData2;

                        // The scan starts only at index 20, so index - 20 is never negative and
                        // every modulo below gives a valid slot.
                        if (monitor.mTotalPackageIndex2 >= 20) {
                            for (int k = 1; k <= 20; k++) {
                                // Clearing the 20 slots ahead removes flags left from the previous
                                // lap around the ring. Sequences later skipped by an accepted jump
                                // of up to 19 therefore read as missing, not as filled.
                                monitor.mCompletePackageDataBufferFlag2[(monitor.mTotalPackageIndex2 + k) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE] = false;

                                // Each of the 20 slots behind that is still empty is reported as
                                // missing, with sequence frameSeq - (21 - k). A gap stays in this
                                // window for up to 20 more arrivals, so it is reported again on
                                // each of them until the resend fills it.
                                if (!monitor.mCompletePackageDataBufferFlag2[(monitor.mTotalPackageIndex2 - (21 - k)) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]) {
                                    monitor.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSeq - (21 - k) + 256) % 256), false);
                                }
                            }
                        }

                        // Only in-order packages move the last sequence, so resent packages never
                        // shift the window used to classify the next arrival.
                        monitor.mLastReceiveDataFrameSequence = frameSeq;

                        // Forward the 12-lead bytes when enabled and the receiver is ready
                        if (monitor.isTuelageMode && monitor.tutelageManager != null && monitor.tutelageManager.isServiceReady()) {
                            // The bytes come from the package's unfiltered samples, and only
                            // in-order packages are forwarded; resent ones are not.
                            byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(completePackageData2.getDataFromPackage());
                            monitor.tutelageManager.saveData(leadBytes);

                            // An extra state notice is sent when the power status read from this
                            // package is -1.
                            if (InteractMonitorData.mPowerStatus == -1) {
                                monitor.tutelageManager.notifyState(1);
                            }
                        }

                        // Resent packages are never drawn, so the view shows in-order packages
                        // only, without the gaps being filled later.
                        if (!monitor.isstopondraw) {
                            InteractMonitorData.mCardiograph12View.addData(filteredData, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                        }

                        // The reported index can jump by up to 19 when packages are skipped.
                        monitor.totalPackageIndex(monitor.mTotalPackageIndex2);

                        // In factory mode each in-order package makes the list reach its position,
                        // so the list has no holes.
                        if (monitor.mFactoryCatchDataBehind2) {
                            if (monitor.mFactoryCatchDataBehindStartIndexDistance == -1) {
                                monitor.mFactoryCatchDataBehindStartIndexDistance = (monitor.mGroup256Count2 << 8) + frameSeq;
                            }

                            // The loop starts at the next unfilled sequence within the current
                            // group and stops before this package's sequence. For example, with a
                            // start of 0, group 0, list size 10 and sequence 13, positions 10, 11
                            // and 12 are filled.
                            for (int i = monitor.mFactoryCatchDataModeBehind2.size() + monitor.mFactoryCatchDataBehindStartIndexDistance - (monitor.mGroup256Count2 << 8); i < frameSeq; i++) {
                                // Skipped sequences get packages built by
                                // generateCustomPackageData. A later resend of the real package
                                // replaces them through putResent.
                                monitor.mFactoryCatchDataModeBehind2.add((monitor.mGroup256Count2 << 8) + i - monitor.mFactoryCatchDataBehindStartIndexDistance, monitor.generateCustomPackageData((byte) i));
                            }
                            // Inserting the received package last places it right after any
                            // generated fillers.
                            monitor.mFactoryCatchDataModeBehind2.add((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageData2);
                        }
                    }
                }

                if (monitor.mCatchExceptionFlag2) {
                    // The start point and needed seconds are worked out as in version 1, but from
                    // the rebuilt index, so skipped packages count as elapsed time.
                    if (monitor.mCurrentPointerIndex2 == -1) {
                        monitor.mCurrentPointerIndex2 = monitor.mTotalPackageIndex2;
                        if (monitor.mTotalPackageIndex2 >= monitor.mPackageCountPerSecond * monitor.mExceptionTimeHasCost) {
                            monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mExceptionTimeHasCost;
                        } else {
                            monitor.mExceptionTimeHasCost = monitor.mTotalPackageIndex2 / monitor.mPackageCountPerSecond;
                            monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mTotalPackageIndex2 / monitor.mPackageCountPerSecond;
                        }
                    }
                    // Elapsed seconds come from the distance between the current index and the
                    // start point, not from an arrival counter, so resends do not advance the
                    // countdown.
                    monitor.refreshExtraLeftTime(monitor.mExceptionTimeExtraNeeded - (monitor.mTotalPackageIndex2 - monitor.mCurrentPointerIndex2) / monitor.mPackageCountPerSecond);

                    // The capture ends when the index reaches the start plus the needed seconds'
                    // worth of packages. Clearing the flag first keeps the next packages from
                    // re-entering this block.
                    if (monitor.mTotalPackageIndex2 >= monitor.mCurrentPointerIndex2 + monitor.mExceptionTimeExtraNeeded * monitor.mPackageCountPerSecond) {
                        monitor.mCatchExceptionFlag2 = false;
                        try {
                            // Save the segment in a background thread and wait for it
                            Thread saveThread12Leads2 = new Save12LeadsThread2(this);
                            saveThread12Leads2.start();
                            // The looper thread waits here for the save to finish, holding off the
                            // next package until the ring segment has been written.
                            saveThread12Leads2.join();
                        } catch (InterruptedException e) {
                            Log.i("blb", "----blb thread join exception");
                            e.printStackTrace();
                        }
                    }
                }

                // Version 2 digest capture records a start index and an end index on the ring
                // instead of copying packages into a list.
                if (monitor.mDigestCatchDataBehind2) {
                    // The start is fixed on the first package after the flag is set, and this code
                    // never sets it back to -1.
                    if (monitor.mDigestDataBehindStartIndex == -1) {
                        monitor.mDigestDataBehindStartIndex = monitor.mTotalPackageIndex2;
                    }
                    // For example, with 25 packages per second, a 30 second request and a start
                    // index of 400, index 1150 gives 750 / 25 = 30 elapsed seconds and 0
                    // remaining.
                    monitor.refreshExtraLeftTime(monitor.mDigestTotalTime - (monitor.mTotalPackageIndex2 - monitor.mDigestDataBehindStartIndex) / monitor.mPackageCountPerSecond);
                    if (monitor.mDigestTotalTime - (monitor.mTotalPackageIndex2 - monitor.mDigestDataBehindStartIndex) / monitor.mPackageCountPerSecond <= 0) {
                        monitor.mDigestCatchDataBehind2 = false;
                        // Hand the package range up to the current index to a background thread
                        int receivedEndIndex = monitor.mTotalPackageIndex2;
                        // The end index is copied into a local before the thread is built, so the
                        // thread gets this package's index even though the field keeps changing.
                        Thread saveThread = new SavePackageRangeThread(this, receivedEndIndex);
                        saveThread.start();
                    }
                }

                // Here the 50-package threshold uses the rebuilt index, not a list size, so
                // skipped packages count toward it.
                if (monitor.mTotalPackageIndex2 >= 50 && monitor.imgloading != null && monitor.imgloading.getVisibility() == View.VISIBLE) {
                    monitor.imgloading.setVisibility(View.GONE);
                    Log.v("connectedSuccess1", "connectedSuccess");
                    monitor.connectedSuccess();
                }
            }
        }
        // Version 4 device data (message 615, 250Hz converted to 500Hz)
        else if (message.what == InteractMonitorData.DEAL_PACKAGE_DATA2_250HZ && AppBluetoothMsg.g_remoteDeviceVersion == 4) {
            // This branch repeats the version 2 logic, with different packet types and buffers.
            Log.i("blb", "----receive data from remote device 2.0 _250hz");
            if (InteractMonitorData.mDigestFlag2) {
                CompletePackageData250Hz2 completePackageData250Hz2 = (CompletePackageData250Hz2) message.obj;
                // These are the samples as received; the conversion below produces the arrays used
                // for filtering and heart rate.
                short[][] sourceData250Hz = completePackageData250Hz2.getDataFromPackage();

                // Convert the 250Hz leads to 500Hz
                short[][] sourceDataArray = completePackageData250Hz2.getleadsFrom250Hzto500Hz(sourceData250Hz);

                // After conversion, the heart rate loop bound and the filter input both use the
                // 500Hz sample count.
                short[] flattenedData = completePackageData250Hz2.transformTwoDimensArrayToOneDimenArray(sourceDataArray);
                flattenedData = InteractMonitorData.mBluetoothTools.filterRealTime(flattenedData, InteractMonitorData.need50HZFilter());

                short[][] filteredData = completePackageData250Hz2.transformOneDimenArrayToTwoDimensArray(flattenedData);

                InteractMonitorData.mLeadFallStatus = completePackageData250Hz2.getLeadStatus();
                InteractMonitorData.mPowerStatus = completePackageData250Hz2.getPower();
                monitor.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);

                Log.i("lyj", "--------filter result:" + filteredData.length);

                monitor.mTotalReceivePackageCount2++;

                if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                    for (int i = 0; i < sourceDataArray[0].length; i++) {
                        short[][] twoLeadsArray = new short[4][1];

                        twoLeadsArray[0][0] = filteredData[0][i];
                        twoLeadsArray[1][0] = filteredData[1][i];
                        twoLeadsArray[2][0] = filteredData[3][i];
                        twoLeadsArray[3][0] = filteredData[6][i];

                        Message uiMessage = monitor.mHandleCalHeartRate.obtainMessage();
                        uiMessage.obj = twoLeadsArray;
                        uiMessage.what = 301;
                        monitor.mHandleCalHeartRate.sendMessage(uiMessage);
                    }
                }

                int frameSeq = completePackageData250Hz2.getFrameSequence();
                if (monitor.mLastReceiveDataFrameSequence == -1) {
                    monitor.mLastReceiveDataFrameSequence = frameSeq;
                    monitor.mFistPackageDistanceFrom0_2 = frameSeq;

                    if (!monitor.isstopondraw) {
                        InteractMonitorData.mCardiograph12View.addData(filteredData, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }

                    monitor.mTotalPackageIndex2 = (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2;
                    monitor.mCurrentPointerWriteIndex2 = monitor.mTotalPackageIndex2 % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE;
                    monitor.mCompletePackageDataBufferFlag2[monitor.mCurrentPointerWriteIndex2] = true;
                    // These packages go in their own array but share
                    // mCompletePackageDataBufferFlag2 with the other versions, so the gap scan
                    // reads one flag array whichever version is active.
                    monitor.completePackageData250Hz2s[monitor.mCurrentPointerWriteIndex2] = completePackageData250Hz2;

                    monitor.totalPackageIndex(monitor.mTotalPackageIndex2);

                    if (monitor.mFactoryCatchDataBehind2) {
                        if (monitor.mFactoryCatchDataBehindStartIndexDistance == -1) {
                            monitor.mFactoryCatchDataBehindStartIndexDistance = (monitor.mGroup256Count2 << 8) + frameSeq;
                        }

                        // Factory capture for this version goes into its own list, at the same
                        // relative positions as version 2.
                        monitor.mFactoryCatchDataModeBehind250HZ.add((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageData250Hz2);
                    }
                } else {
                    // Handle frame sequence wrap-around (8-bit rollover)
                    if (frameSeq == 0) {
                        // The rollover rule is the same as version 2 and uses the same counters,
                        // so switching versions mid-stream would carry the group count over.
                        if (monitor.mGroup256Count2 > 0) {
                            if (monitor.mTotalReceivePackageCount2 - monitor.mLastReceive0PackageCountIndex >= 230) {
                                monitor.mGroup256Count2++;
                            }
                        } else if (monitor.mTotalReceivePackageCount2 + monitor.mFistPackageDistanceFrom0_2 - monitor.mLastReceive0PackageCountIndex >= 230) {
                            monitor.mGroup256Count2++;
                        }
                        monitor.mLastReceive0PackageCountIndex = monitor.mTotalReceivePackageCount2;
                    }

                    // The same 1 to 19 step window decides between new and resent packages.
                    if (frameSeq != (monitor.mLastReceiveDataFrameSequence + 1) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 2) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 3) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 4) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 5) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 6) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 7) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 8) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 9) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 10) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 11) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 12) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 13) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 14) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 15) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 16) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 17) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 18) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 19) % 256) {
                        // Resent packages use the same slot mapping as version 2, with ringSlot
                        // wrapping negative indexes.
                        int insertIndex = ringSlot((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2);
                        monitor.mCompletePackageDataBufferFlag2[insertIndex] = true;
                        // The resent package goes in the version 4 array and its shared flag is
                        // set, so the gap scan stops reporting this sequence.
                        monitor.completePackageData250Hz2s[insertIndex] = completePackageData250Hz2;

                        // The confirmation to the device uses the same sequence encoding as
                        // version 2.
                        monitor.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSeq + 256) % 256), true);

                        Log.i("blb", "lost information: get lost data from device, sequence:" + (byte) frameSeq + ", insert index:" + insertIndex);

                        if (monitor.mFactoryCatchDataBehind2) {
                            // The resent package replaces its factory list position the same way
                            // as in version 2.
                            InteractMonitorData.putResent(monitor.mFactoryCatchDataModeBehind250HZ, (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageData250Hz2);
                        }
                    } else {
                        monitor.mTotalPackageIndex2 = (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2;
                        monitor.mCurrentPointerWriteIndex2 = ringSlot(monitor.mTotalPackageIndex2);
                        monitor.mCompletePackageDataBufferFlag2[monitor.mCurrentPointerWriteIndex2] = true;
                        monitor.completePackageData250Hz2s[monitor.mCurrentPointerWriteIndex2] = completePackageData250Hz2;

                        // The look-ahead clearing and look-behind reporting work as in version 2
                        // on the shared flag array.
                        if (monitor.mTotalPackageIndex2 >= 20) {
                            for (int k = 1; k <= 20; k++) {
                                monitor.mCompletePackageDataBufferFlag2[(monitor.mTotalPackageIndex2 + k) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE] = false;

                                if (!monitor.mCompletePackageDataBufferFlag2[(monitor.mTotalPackageIndex2 - (21 - k)) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]) {
                                    monitor.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSeq - (21 - k) + 256) % 256), false);
                                }
                            }
                        }

                        // The window moves only on in-order packages, as in version 2.
                        monitor.mLastReceiveDataFrameSequence = frameSeq;

                        // Forward the 12-lead bytes when enabled and the receiver is ready
                        if (monitor.isTuelageMode && monitor.tutelageManager != null && monitor.tutelageManager.isServiceReady()) {
                            // Forwarded bytes come from the samples as received, before the 500Hz
                            // conversion and the filter.
                            byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(completePackageData250Hz2.getDataFromPackage());
                            monitor.tutelageManager.saveData(leadBytes);

                            if (InteractMonitorData.mPowerStatus == -1) {
                                monitor.tutelageManager.notifyState(1);
                            }
                        }

                        if (!monitor.isstopondraw) {
                            InteractMonitorData.mCardiograph12View.addData(filteredData, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                        }

                        monitor.totalPackageIndex(monitor.mTotalPackageIndex2);

                        if (monitor.mFactoryCatchDataBehind2) {
                            if (monitor.mFactoryCatchDataBehindStartIndexDistance == -1) {
                                monitor.mFactoryCatchDataBehindStartIndexDistance = (monitor.mGroup256Count2 << 8) + frameSeq;
                            }

                            // The skipped positions are filled with the current package itself
                            // instead of generated packages, so each filler holds the same samples
                            // as the package that follows it.
                            for (int i = monitor.mFactoryCatchDataModeBehind250HZ.size() + monitor.mFactoryCatchDataBehindStartIndexDistance - (monitor.mGroup256Count2 << 8); i < frameSeq; i++) {
                                // These fillers can later be replaced by putResent when the real
                                // package is resent.
                                monitor.mFactoryCatchDataModeBehind250HZ.add((monitor.mGroup256Count2 << 8) + i - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageData250Hz2);
                            }
                            // The received package goes at its own position after the fillers.
                            monitor.mFactoryCatchDataModeBehind250HZ.add((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageData250Hz2);
                        }
                    }
                }

                // The exception timing matches version 2, but the save uses a thread made for this
                // version's buffer.
                if (monitor.mCatchExceptionFlag2) {
                    if (monitor.mCurrentPointerIndex2 == -1) {
                        monitor.mCurrentPointerIndex2 = monitor.mTotalPackageIndex2;
                        if (monitor.mTotalPackageIndex2 >= monitor.mPackageCountPerSecond * monitor.mExceptionTimeHasCost) {
                            monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mExceptionTimeHasCost;
                        } else {
                            monitor.mExceptionTimeHasCost = monitor.mTotalPackageIndex2 / monitor.mPackageCountPerSecond;
                            monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mTotalPackageIndex2 / monitor.mPackageCountPerSecond;
                        }
                    }
                    monitor.refreshExtraLeftTime(monitor.mExceptionTimeExtraNeeded - (monitor.mTotalPackageIndex2 - monitor.mCurrentPointerIndex2) / monitor.mPackageCountPerSecond);

                    // When the threshold is reached the flag is cleared before the save, so
                    // exactly one save runs per capture.
                    if (monitor.mTotalPackageIndex2 >= monitor.mCurrentPointerIndex2 + monitor.mExceptionTimeExtraNeeded * monitor.mPackageCountPerSecond) {
                        monitor.mCatchExceptionFlag2 = false;
                        try {
                            // Save the 250Hz segment in a background thread and wait for it
                            Thread saveThread250Hz = new Save12Leads250HzThread(this);
                            saveThread250Hz.start();
                            // The handler waits for the save here, as in the other versions.
                            saveThread250Hz.join();
                        } catch (InterruptedException e) {
                            Log.i("blb", "----blb thread join exception");
                            e.printStackTrace();
                        }
                    }
                }

                // Digest capture for this version uses the same start and end index scheme as
                // version 2.
                if (monitor.mDigestCatchDataBehind2) {
                    if (monitor.mDigestDataBehindStartIndex == -1) {
                        monitor.mDigestDataBehindStartIndex = monitor.mTotalPackageIndex2;
                    }
                    monitor.refreshExtraLeftTime(monitor.mDigestTotalTime - (monitor.mTotalPackageIndex2 - monitor.mDigestDataBehindStartIndex) / monitor.mPackageCountPerSecond);
                    // The same integer-second test as the displayed remaining time decides when to
                    // stop.
                    if (monitor.mDigestTotalTime - (monitor.mTotalPackageIndex2 - monitor.mDigestDataBehindStartIndex) / monitor.mPackageCountPerSecond <= 0) {
                        monitor.mDigestCatchDataBehind2 = false;
                        // Hand the 250Hz package range up to the current index to a background thread
                        int receivedEndIndex = monitor.mTotalPackageIndex2;
                        // A range thread for this version gets the end index and runs without
                        // being joined.
                        Thread saveThread = new SavePackageRange250HzThread(this, receivedEndIndex);
                        saveThread.start();
                    }
                }

                // The loading image rule is the same as version 2.
                if (monitor.mTotalPackageIndex2 >= 50 && monitor.imgloading != null && monitor.imgloading.getVisibility() == View.VISIBLE) {
                    monitor.imgloading.setVisibility(View.GONE);
                    Log.v("connectedSuccess1", "connectedSuccess");
                    monitor.connectedSuccess();
                }
            }
        }
        // Version 3 device data (message 615, offset packages)
        else if (message.what == InteractMonitorData.DEAL_PACKAGE_DATA3 && AppBluetoothMsg.g_remoteDeviceVersion == 3) {
            // This branch uses the same frame-sequence logic as version 2, but with offset
            // packages and their own buffers.
            Log.i("blb", "----receive data from remote device 3.0");
            // Like versions 2 and 4, this branch is gated by mDigestFlag2.
            if (InteractMonitorData.mDigestFlag2) {
                CompletePackageOffestData2 completePackageOffestData2 = (CompletePackageOffestData2) message.obj;
                // These rows may be replaced by converted rows just below, depending on the rate
                // flag.
                short[][] sourceDataArray = completePackageOffestData2.getDataFromPackage();

                // Convert 250Hz leads to 500Hz if the device rate flag is 1
                if (AppBluetoothMsg.g_remoteDeviceVersionrate == 1) {
                    // Only when g_remoteDeviceVersionrate is 1 are the rows converted; any other
                    // value uses them at their received rate.
                    sourceDataArray = completePackageOffestData2.getleadsFrom250Hzto500Hz(sourceDataArray);
                }

                short[] flattenedData = completePackageOffestData2.transformTwoDimensArrayToOneDimenArray(sourceDataArray);
                flattenedData = InteractMonitorData.mBluetoothTools.filterRealTime(flattenedData, InteractMonitorData.need50HZFilter());

                short[][] filteredData = completePackageOffestData2.transformOneDimenArrayToTwoDimensArray(flattenedData);

                // Unlike the other branches, the lead status is passed to setLeadStatusV3, not
                // assigned to mLeadFallStatus directly.
                InteractMonitorData.setLeadStatusV3(completePackageOffestData2.getLeadStatus());
                InteractMonitorData.mPowerStatus = completePackageOffestData2.getPower();
                monitor.refreshPower_LeadFall(InteractMonitorData.mPowerStatus, InteractMonitorData.mLeadFallStatus);

                Log.i("lyj", "--------filter result:" + filteredData.length);

                // The arrival counter is shared with versions 2 and 4 and drives the same rollover
                // rule.
                monitor.mTotalReceivePackageCount2++;

                if ("0".equalsIgnoreCase(ECGGlobalSettings.getCalEcgHR())) {
                    for (int i = 0; i < sourceDataArray[0].length; i++) {
                        short[][] twoLeadsArray = new short[4][1];

                        twoLeadsArray[0][0] = filteredData[0][i];
                        twoLeadsArray[1][0] = filteredData[1][i];
                        twoLeadsArray[2][0] = filteredData[3][i];
                        twoLeadsArray[3][0] = filteredData[6][i];

                        Message uiMessage = monitor.mHandleCalHeartRate.obtainMessage();
                        uiMessage.obj = twoLeadsArray;
                        uiMessage.what = 301;
                        monitor.mHandleCalHeartRate.sendMessage(uiMessage);
                    }
                }

                int frameSeq = completePackageOffestData2.getFrameSequence();
                if (monitor.mLastReceiveDataFrameSequence == -1) {
                    monitor.mLastReceiveDataFrameSequence = frameSeq;
                    monitor.mFistPackageDistanceFrom0_2 = frameSeq;

                    if (!monitor.isstopondraw) {
                        InteractMonitorData.mCardiograph12View.addData(filteredData, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                    }

                    monitor.mTotalPackageIndex2 = (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2;
                    monitor.mCurrentPointerWriteIndex2 = monitor.mTotalPackageIndex2 % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE;
                    monitor.mCompletePackageDataBufferFlag2[monitor.mCurrentPointerWriteIndex2] = true;
                    // Version 3 packages go in mCompletePackageDataBuffer3 while sharing the same
                    // flag array.
                    monitor.mCompletePackageDataBuffer3[monitor.mCurrentPointerWriteIndex2] = completePackageOffestData2;

                    monitor.totalPackageIndex(monitor.mTotalPackageIndex2);

                    if (monitor.mFactoryCatchDataBehind2) {
                        if (monitor.mFactoryCatchDataBehindStartIndexDistance == -1) {
                            monitor.mFactoryCatchDataBehindStartIndexDistance = (monitor.mGroup256Count2 << 8) + frameSeq;
                        }

                        // Factory capture goes into mFactoryCatchDataModeBehind3 at relative
                        // positions, as in the other versions.
                        monitor.mFactoryCatchDataModeBehind3.add((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageOffestData2);
                    }
                } else {
                    // Handle frame sequence wrap-around (8-bit rollover)
                    if (frameSeq == 0) {
                        // The rollover rule matches the other branches, with the 230-arrival
                        // spacing.
                        if (monitor.mGroup256Count2 > 0) {
                            if (monitor.mTotalReceivePackageCount2 - monitor.mLastReceive0PackageCountIndex >= 230) {
                                monitor.mGroup256Count2++;
                            }
                        } else if (monitor.mTotalReceivePackageCount2 + monitor.mFistPackageDistanceFrom0_2 - monitor.mLastReceive0PackageCountIndex >= 230) {
                            monitor.mGroup256Count2++;
                        }
                        monitor.mLastReceive0PackageCountIndex = monitor.mTotalReceivePackageCount2;
                    }

                    // The same 19-step window separates new packages from resent ones.
                    if (frameSeq != (monitor.mLastReceiveDataFrameSequence + 1) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 2) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 3) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 4) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 5) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 6) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 7) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 8) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 9) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 10) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 11) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 12) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 13) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 14) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 15) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 16) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 17) % 256 && frameSeq != (monitor.mLastReceiveDataFrameSequence + 18) % 256
                            && frameSeq != (monitor.mLastReceiveDataFrameSequence + 19) % 256) {
                        // Resent slots use ringSlot, so sequences from before the first package
                        // map to the end of the ring.
                        int insertIndex = ringSlot((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2);
                        monitor.mCompletePackageDataBufferFlag2[insertIndex] = true;
                        monitor.mCompletePackageDataBuffer3[insertIndex] = completePackageOffestData2;

                        monitor.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSeq + 256) % 256), true);

                        Log.i("blb", "lost information: get lost data from device, sequence:" + (byte) frameSeq + ", insert index:" + insertIndex);

                        if (monitor.mFactoryCatchDataBehind2) {
                            // Resent packages replace their position in the version 3 factory
                            // list.
                            InteractMonitorData.putResent(monitor.mFactoryCatchDataModeBehind3, (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageOffestData2);
                        }
                    } else {
                        monitor.mTotalPackageIndex2 = (monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFistPackageDistanceFrom0_2;
                        // In-order slots also go through ringSlot here, so a negative index cannot
                        // occur at this point.
                        monitor.mCurrentPointerWriteIndex2 = ringSlot(monitor.mTotalPackageIndex2);
                        monitor.mCompletePackageDataBufferFlag2[monitor.mCurrentPointerWriteIndex2] = true;
                        monitor.mCompletePackageDataBuffer3[monitor.mCurrentPointerWriteIndex2] = completePackageOffestData2;

                        // The gap scan works as in version 2 on the shared flags, reporting each
                        // empty slot among the previous 20.
                        if (monitor.mTotalPackageIndex2 >= 20) {
                            for (int k = 1; k <= 20; k++) {
                                monitor.mCompletePackageDataBufferFlag2[(monitor.mTotalPackageIndex2 + k) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE] = false;

                                if (!monitor.mCompletePackageDataBufferFlag2[(monitor.mTotalPackageIndex2 - (21 - k)) % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE]) {
                                    monitor.mReceiveDataFromDevice.notifyLostPackageStatusToDevice((byte) ((frameSeq - (21 - k) + 256) % 256), false);
                                }
                            }
                        }

                        // Only in-order packages update the last sequence, as in the other
                        // branches.
                        monitor.mLastReceiveDataFrameSequence = frameSeq;

                        // Forward the 12-lead bytes when enabled and the receiver is ready
                        if (monitor.isTuelageMode && monitor.tutelageManager != null && monitor.tutelageManager.isServiceReady()) {
                            // Forwarded bytes come from the offset package's samples before any
                            // rate conversion.
                            byte[] leadBytes = BluetoothTools.get12LeadDataByteArray(completePackageOffestData2.getDataFromPackage());
                            monitor.tutelageManager.saveData(leadBytes);

                            if (InteractMonitorData.mPowerStatus == -1) {
                                monitor.tutelageManager.notifyState(1);
                            }
                        }

                        if (!monitor.isstopondraw) {
                            InteractMonitorData.mCardiograph12View.addData(filteredData, InteractMonitorData.mBluetoothTools.getMuscleFilterSwitch());
                        }

                        monitor.totalPackageIndex(monitor.mTotalPackageIndex2);

                        if (monitor.mFactoryCatchDataBehind2) {
                            if (monitor.mFactoryCatchDataBehindStartIndexDistance == -1) {
                                monitor.mFactoryCatchDataBehindStartIndexDistance = (monitor.mGroup256Count2 << 8) + frameSeq;
                            }

                            // As in version 4, skipped positions reuse the current package, not
                            // generated fillers.
                            for (int i = monitor.mFactoryCatchDataModeBehind3.size() + monitor.mFactoryCatchDataBehindStartIndexDistance - (monitor.mGroup256Count2 << 8); i < frameSeq; i++) {
                                // Each filler is the same package reference, inserted at
                                // successive relative positions.
                                monitor.mFactoryCatchDataModeBehind3.add((monitor.mGroup256Count2 << 8) + i - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageOffestData2);
                            }
                            monitor.mFactoryCatchDataModeBehind3.add((monitor.mGroup256Count2 << 8) + frameSeq - monitor.mFactoryCatchDataBehindStartIndexDistance, completePackageOffestData2);
                        }
                    }
                }

                if (monitor.mCatchExceptionFlag2) {
                    if (monitor.mCurrentPointerIndex2 == -1) {
                        monitor.mCurrentPointerIndex2 = monitor.mTotalPackageIndex2;
                        if (monitor.mTotalPackageIndex2 >= monitor.mPackageCountPerSecond * monitor.mExceptionTimeHasCost) {
                            monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mExceptionTimeHasCost;
                        } else {
                            monitor.mExceptionTimeHasCost = monitor.mTotalPackageIndex2 / monitor.mPackageCountPerSecond;
                            monitor.mExceptionTimeExtraNeeded = monitor.mDigestTotalTime - monitor.mTotalPackageIndex2 / monitor.mPackageCountPerSecond;
                        }
                    }
                    monitor.refreshExtraLeftTime(monitor.mExceptionTimeExtraNeeded - (monitor.mTotalPackageIndex2 - monitor.mCurrentPointerIndex2) / monitor.mPackageCountPerSecond);

                    if (monitor.mTotalPackageIndex2 >= monitor.mCurrentPointerIndex2 + monitor.mExceptionTimeExtraNeeded * monitor.mPackageCountPerSecond) {
                        monitor.mCatchExceptionFlag2 = false;
                        try {
                            // Save the offset segment in a background thread and wait for it
                            Thread saveThread2 = new Save12LeadsOffsetThread(this);
                            // The offset save thread starts only after the flag has been cleared.
                            saveThread2.start();
                            // The join makes the looper wait until the offset segment has been
                            // saved.
                            saveThread2.join();
                        } catch (InterruptedException e) {
                            Log.i("blb", "----blb thread join exception");
                            e.printStackTrace();
                        }
                    }
                }

                // Digest capture uses the same start index and countdown as versions 2 and 4.
                if (monitor.mDigestCatchDataBehind2) {
                    if (monitor.mDigestDataBehindStartIndex == -1) {
                        monitor.mDigestDataBehindStartIndex = monitor.mTotalPackageIndex2;
                    }
                    monitor.refreshExtraLeftTime(monitor.mDigestTotalTime - (monitor.mTotalPackageIndex2 - monitor.mDigestDataBehindStartIndex) / monitor.mPackageCountPerSecond);
                    // Saving starts on the package that brings the integer remaining seconds to 0
                    // or below.
                    if (monitor.mDigestTotalTime - (monitor.mTotalPackageIndex2 - monitor.mDigestDataBehindStartIndex) / monitor.mPackageCountPerSecond <= 0) {
                        monitor.mDigestCatchDataBehind2 = false;
                        // Hand the package range up to the current index to a background thread
                        int receivedEndIndex = monitor.mTotalPackageIndex2;
                        // The range thread for this version gets the end index and runs in the
                        // background.
                        Thread saveThread = new SavePackageRangeWithRateThread(this, receivedEndIndex);
                        saveThread.start();
                    }
                }

                // The loading image is hidden and connectedSuccess called once, after the rebuilt
                // index reaches 50.
                if (monitor.mTotalPackageIndex2 >= 50 && monitor.imgloading != null && monitor.imgloading.getVisibility() == View.VISIBLE) {
                    monitor.imgloading.setVisibility(View.GONE);
                    Log.v("connectedSuccess1", "connectedSuccess");
                    monitor.connectedSuccess();
                }
            }
        } else if (message.what == 580) {
            // This code is handled for any device version, without checking g_remoteDeviceVersion.
            LogUtil.log("msg.what", "580", 'i');
            // Disconnection is handed to the monitor; this handler does not change its own
            // counters or buffers.
            monitor.disconnectedRemoteDevice();
        }

    }

    // Maps a package index onto the 3000-slot ring, wrapping negative values
    private static int ringSlot(int index) {
        // Java's % keeps the sign of the dividend, so a negative index gives a negative remainder
        // here.
        int slot = index % InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE;
        // Adding the ring size once maps a negative remainder into range. For example, index -2
        // becomes the last slot.
        return slot < 0 ? slot + InteractMonitorData.REAL_TIME_HEART_RATE_PACKAGE_ARRAY_MAX_SIZE : slot;
    }
}
