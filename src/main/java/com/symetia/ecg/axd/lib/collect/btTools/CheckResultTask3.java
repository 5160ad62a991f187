/*
 * Plugs the version 3 frame length and parser into ReadBlockCheckTask; parse hands the range of
 * the shared receive buffer to checkAndConstructObject3 and returns its result.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

/**
 * Version 3 counterpart of ReadBlockCheckTask: the same loop over frames of header-given length.
 */
final class CheckResultTask3 extends ReadBlockCheckTask {
    CheckResultTask3(ReceiveDataFromDevice device) {
        super(device);
    }

    @Override
    int frameLength() {
        return device.ATotalPackageLength3;
    }

    @Override
    int parse(int from, int to) {
        return device.checkAndConstructObject3(device.mDataReceiveTotal, from, to);
    }
}
