package com.symetia.ecg.axd.lib.collect.btTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.symetia.ecg.axd.lib.collect.bean.CompletePackageData2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V2FrameRulesTest extends CollectBase {

    @Test
    public void parserPassesFramesWithGoodChecksumAndDecodesThem() throws Exception {
        List<CompletePackageData2> got = new ArrayList<>();
        InteractMonitorData.mHandlerDigestRealTime = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                if (m.what == 613) got.add((CompletePackageData2) m.obj);
            }
        };
        ReceiveDataFromDevice rdd = new HolterDataReceiver2(null, RuntimeEnvironment.getApplication());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int s = 0; s < 6; s++) {
            byte[] f = frame(s, s == 2 ? 0x81 : 0, 3, s);
            if (s == 1) f[100] ^= 1;
            stream.write(f);
            stream.write(0);
        }
        byte[] b = stream.toByteArray();
        // the read thread hands the bytes on in pieces of its buffer size
        for (int i = 0; i < b.length; i += 780) {
            int n = Math.min(780, b.length - i);
            rdd.dealReceiveData(Arrays.copyOfRange(b, i, i + n), n);
        }
        rdd.mReadFlag2 = true;
        ReadBlockCheckTask task = new ReadBlockCheckTask(rdd);
        for (int i = 0; i < 5; i++) task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, 2, 3), got.stream().map(CompletePackageData2::getFrameSequence).collect(java.util.stream.Collectors.toList()));
        CompletePackageData2 p = got.get(1);
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 1}, p.getLeadStatus());
        assertEquals(3, p.getPower());
        short[][] leads = p.getDataFromPackage();
        short[] second = new short[12];
        for (int r = 0; r < 12; r++) second[r] = leads[r][1];
        // sample 1 of frame value 2: channel c holds 14 + 3 * (8 + c); I, II, III, aVR, aVL, aVF, V1..V6
        assertArrayEquals(new short[]{38, 41, 3, -39, 18, 22, 44, 47, 50, 53, 56, 59}, second);
    }

    @Test
    public void gapsAreRequestedAgainResentFramesFillTheirSlotAndLapsCountOnce() throws Exception {
        collect("M1001");
        // the version reply aborts at ReceiveDataFromDevice.java:1733; this is the version it would set
        AppBluetoothMsg.g_remoteDeviceVersion = 2;
        InteractMonitorData m = ((PackageHandler) InteractMonitorData.mHandlerDigestRealTime).monitorData;
        ReceiveDataFromDevice rdd = AppBluetoothMsg.g_receiveDataFromDevice;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rdd.mBTOutputStream = out;
        feed(200, 61, 0, 4);
        feed(262, 1, 0, 4);
        feed(264, 22, 0, 4);
        assertEquals(1, m.mGroup256Count2);
        assertEquals(85, m.mTotalPackageIndex2);
        assertEquals("[5, 7]", lost(rdd));
        LostPackageResendTask task = new LostPackageResendTask(rdd);
        task.run();
        task.run();
        task.run();
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x58, 5, 1, 4, (byte) 0xCB, (byte) 0xAA, 0x58, 7, 1, 6, (byte) 0xCB}, out.toByteArray());
        feed(261, 1, 0, 4);
        feed(256, 1, 0, 4);
        assertEquals(5, m.mCompletePackageDataBuffer2[61].getFrameSequence());
        assertTrue(m.mCompletePackageDataBufferFlag2[61]);
        assertEquals("[7]", lost(rdd));
        assertEquals(85, m.mTotalPackageIndex2);
        feed(286, 1, 0, 4);
        assertEquals(1, m.mGroup256Count2);
        assertEquals(86, m.mTotalPackageIndex2);
    }

    private static String lost(ReceiveDataFromDevice rdd) {
        List<Byte> seqs = new ArrayList<>();
        for (ReceiveDataFromDevice.LostPackage p : rdd.mLostPackageArrays) seqs.add(p.getSequence());
        return seqs.toString();
    }
}
