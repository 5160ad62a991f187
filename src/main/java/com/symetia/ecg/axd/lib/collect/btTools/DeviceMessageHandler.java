/*
 * Dispatches messages posted for its ReceiveDataFromDevice by their what code: collect-info
 * requests, a resend of the start frame, upgrade steps and a version failure, each forwarded to
 * the device or its listener; other codes are ignored. The no-argument Handler constructor binds
 * to the constructing thread's Looper, so it must be created on a thread that has one.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/*处理设备消息的handle，负责主要的几个接口回调和子线程消息协作任务*/
final class DeviceMessageHandler extends Handler {
    final ReceiveDataFromDevice device;

    DeviceMessageHandler(ReceiveDataFromDevice device) {
        super();
        this.device = device;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Codes 456 and 458 take the same path.
        if(msg.what == 456 || msg.what == 458){
            Log.e("ReceiveDataFromDevice", "handleMessage: ");
            device.sendDeviceCollectInfoCmdToDevice();
        }
        else if(msg.what==457){
            /*再次发送开始指令*/
            byte[] st={(byte) 0xAA, 0x55, 0x01, 0x03, (byte) 0x02, 0x02, 0x00, 0x00, 0x02,
                    (byte) 0xcb};
            try {
                // The frame is written only while an output stream exists; a write failure is
                // logged and dropped.
                if (device.mBTOutputStream!=null) {
                    device.mBTOutputStream.write(st);
                }
            } catch (IOException e) {
                Log.i("blb","------send start cmd twice exception");
            }
        }

        else if(msg.what==165){
            int value=msg.arg1;
            device.mWriteBinFileContentToDevice(value);
        }
        else if (msg.what == 167) {
            device.writeUpgradeEndToDevice();
        }

        else if (msg.what == 168) {
            device.writeOpenBt2CmdToDeviceAfterUpgradeSuccessful();
        }
        else if(msg.what==666){
            /*获取版本号失败*/
            device.connectedResultListener.getVersionFail();
        }


    }
}
