/*
 * Runs a firmware download off the UI thread. startDownload must be called on the UI thread: it
 * shows the progress dialog before starting the thread. run streams the URL into the work
 * directory and posts progress changes to the dialog's bar. On success it posts
 * upgradeDeviceVersion with the file name; on failure it posts a dismiss and a toast. All UI work
 * goes through AppBluetoothMsg.g_reviewActivity.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.app.Activity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.symetia.ecg.axd.lib.R;
import com.symetia.ecg.axd.lib.upgrade.views.CustomDownLoadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the firmware bin file into the work directory under mDownLoadFile's progress bar,
 * then starts the upgrade with the file's name.
 */
final class BinFileDownloadThread extends Thread {
    final ReceiveDataFromDevice device;
    final String binUrl;

    private BinFileDownloadThread(ReceiveDataFromDevice device, String binUrl) {
        this.device = device;
        this.binUrl = binUrl;
    }

    /** 在UI线程调用：显示下载对话框并开始下载 */
    static void startDownload(ReceiveDataFromDevice device, String binUrl) {
        // The dialog is stored on the device object, so both run and later code reach it through
        // mDownLoadFile.
        device.mDownLoadFile = new CustomDownLoadDialog(AppBluetoothMsg.g_reviewActivity, false, true);
        device.mDownLoadFile.setMessage("正在下载升级文件，请稍候...");
        device.mDownLoadFile.show();
        new BinFileDownloadThread(device, binUrl).start();
    }

    @Override
    public final void run() {
        final Activity activity = AppBluetoothMsg.g_reviewActivity;
        // The file name is the text after the last '/': ".../fw/v2.bin" gives "v2.bin", and a URL
        // with no '/' is used whole.
        final String name = binUrl.substring(binUrl.lastIndexOf('/') + 1);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(binUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getContentLength returns -1 when the server does not give a length. The percent then
            // stays at 0.
            int total = connection.getContentLength();
            File dir = new File(AppBluetoothMsg.mEcgWorkDirectory);
            dir.mkdirs();
            InputStream in = connection.getInputStream();
            // A file of the same name in the directory is overwritten.
            OutputStream out = new FileOutputStream(new File(dir, name));
            byte[] buffer = new byte[4096];
            int done = 0;
            int shown = 0;
            // The loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Multiplying in long avoids int overflow on large files. For example, 2,048 of
                // 8,192 bytes gives 25.
                final int percent = total > 0 ? (int) (done * 100L / total) : 0;
                // The UI is posted only when the whole percent changes, so at most about 100
                // updates reach the UI thread.
                if (percent != shown) {
                    shown = percent;
                    activity.runOnUiThread(() -> ((ProgressBar) device.mDownLoadFile.findViewById(R.id.wr_download_processBar)).setProgress(percent));
                }
            }
            out.close();
            in.close();
            // upgradeDeviceVersion receives only the file name, not the full path.
            activity.runOnUiThread(() -> device.upgradeDeviceVersion(name));
        } catch (IOException e) {
            Log.i("ReceiveDataFromDevice", "download bin file error:" + e);
            activity.runOnUiThread(() -> {
                device.mDownLoadFile.dismiss();
                Toast.makeText(activity, "升级文件下载失败", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
