/*
 * Plays the simulation asset through a monitor built with real false, which reports a connection
 * at construction and feeds packages without a recorder. With either constructor, it records 1 s
 * and saves a 2 s window. record then locates each file inside the asset, checking that the window
 * starts where the recording's timing puts it. Finally, destroying the monitor must stop the
 * package index.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** L3: simulation mode plays the heartSimulation.bin asset, records and saves the 12-lead window. */
@RunWith(RobolectricTestRunner.class)
public class SimulationModeTest {
    MonitorRig rig = new MonitorRig();

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void eightArgumentMonitorPlaysRecordsAndSavesWindow() throws Exception {
        play(null);
    }

    @Test
    public void nineArgumentMonitorPlaysRecordsAndSavesWindow() throws Exception {
        play(true);
    }

    void play(Boolean filter) throws Exception {
        InteractMonitorData monitor = rig.monitor(false, filter);
        // "connected" is logged by the constructor, before startSearch.
        assertEquals("connected", rig.calls.get(0));
        monitor.startSearch();
        assertTrue(rig.until(() -> rig.index >= 64, 4000));
        int recorded = rig.index + 1;
        monitor.startDigestECGAction("sim-rec", 1);
        assertTrue(rig.until(() -> rig.saw("save true sim-rec.bin 0"), 3000));
        int called = rig.index + 1;
        monitor.catchExceptionAction("sim-win", 2);
        assertTrue(rig.until(() -> rig.saw("save true sim-win.bin 1"), 3000));
        assertTrue(rig.saw("success"));
        assertTrue(rig.saw("power 4 [0, 0, 0, 0, 0, 0, 0, 0]"));
        // 1 s = 64 records of 8 samples; the window is 1 s before and 1 s after the call
        int rec = record(MonitorRig.bin("sim-rec"), 64), win = record(MonitorRig.bin("sim-win"), 128);
        // The recording starts at record rec with package recorded, so the call maps to rec +
        // called − recorded and the window starts 64 records earlier. For example, rec 10,
        // recorded 65 and called 130 give 11.
        assertEquals((rec + called - 64 - recorded) % 1250, win);
        int drawn = 0;
        // Row 6 of the view must hold more than 500 drawn samples.
        for (short x : MonitorRig.wave(6)) if (x != 0) drawn++;
        assertTrue(drawn > 500);
        monitor.destroyAction();
        // Cleared so close does not destroy the monitor a second time.
        rig.monitor = null;
        int stopped = rig.index;
        rig.run.run(200);
        // No package is counted in the 200 ms after destroy.
        assertEquals(stopped, rig.index);
    }

    /** The asset record a bin file starts at; the file holds the next n records in order. */
    static int record(byte[] bin, int n) throws Exception {
        byte[] asset = Files.readAllBytes(Paths.get("src/main/assets/heartSimulation.bin"));
        // The asset is doubled so a run that wraps past its end still matches.
        byte[] twice = Arrays.copyOf(asset, 2 * asset.length);
        System.arraycopy(asset, 0, twice, asset.length, asset.length);
        // 128 bytes per record: 8 samples × 8 channels × 2 bytes.
        assertEquals(n * 128, bin.length);
        // Tries each of the 1250 record offsets.
        for (int r = 0; r < 1250; r++) {
            if (Arrays.equals(Arrays.copyOfRange(twice, r * 128, r * 128 + bin.length), bin)) return r;
        }
        throw new AssertionError("not a run of the asset's records");
    }
}
