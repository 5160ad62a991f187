/*
 * Plugs the 250 Hz frame length and parser into ReadBlockCheckTask; parse hands the range of the
 * shared receive buffer to checkAndConstructObject2_250hz and returns its result.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * 250 Hz (version 4) counterpart of ReadBlockCheckTask: the same loop over 138-byte frames.
 */
final class CheckResultTask250Hz extends ReadBlockCheckTask {
    CheckResultTask250Hz(ReceiveDataFromDevice device) {
        super(device);
    }

    @Override
    int frameLength() {
        return device.ATotalPackageLength2_250hz;
    }

    @Override
    int parse(int from, int to) {
        return device.checkAndConstructObject2_250hz(device.mDataReceiveTotal, from, to);
    }
}
