/*
 * Turns an ECG data file into a PNG report image. generateTargetPicture decodes the file with
 * AnalysisEcg into per-lead effective points and per-lead max/min values, then stores them in
 * fields along with the print bean and file name prefix. It then posts NOTIFY_DATA_CHANGE to a
 * ReportHandler bound to this object. The handler has the canvas view draw that data and, in a
 * later message, captures the view with convertViewToBitmap and writes it with saveBitmap. It
 * reports the outcome through the abstract generateTargetPictureResult. destroyAction drops
 * pending messages and nulls the handler, so no generation may be started after it.
 */
package com.symetia.ecg.axd.lib.Report.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.symetia.ecg.axd.lib.Report.bean.PrintBeanInfo;
import com.symetia.ecg.axd.lib.Report.views.GeneratePhotoPreBaseView;
import com.symetia.ecg.axd.lib.collect.bean.ECGData;
import com.symetia.ecg.axd.lib.collect.bean.EffectivePointData;
import com.symetia.ecg.axd.lib.collect.btTools.AppBluetoothMsg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class EcgReport {
    /**
     * Messages that ReportHandler handles.
     */
    final int NOTIFY_DATA_CHANGE = 101;
    /**
     * Queued by ReportHandler 400 ms after drawing, so saving always follows NOTIFY_DATA_CHANGE.
     */
    final int SAVE_VIEW_TO_PICTURE = 102;
    /**
     * Resource id of the canvas view, taken from the constructor argument.
     */
    private int GENERATE_PHOTO_PREVIEW;     //用于绘制打印心电报告的画板
    /**
     * Created with the no-argument Handler constructor, which binds to the creating thread's
     * Looper, so EcgReport must be built on a Looper thread such as the main thread.
     */
    Handler mHandlerDrawView = new ReportHandler(this);

    /**
     * Written by generateTargetPicture and read by ReportHandler when it handles the draw message,
     * not when that message is posted.
     */
    List<EffectivePointData> mEffectivePointFromCompletePackage;
    float Card12MaxMinArrays[][];
    private AnalysisEcg mAnalysisEcg;
    GeneratePhotoPreBaseView mGeneratePhotoPreView;
    private Activity mHostActivity;         //承载用于绘制打印心电报告控件的容器Activity

    /**
     * The canvas view is looked up only once, here, so the activity's layout must already contain
     * canvasResId, and that view must be a GeneratePhotoPreBaseView.
     */
    public EcgReport(Activity activity, int canvasResId) {
        mHostActivity = activity;
        GENERATE_PHOTO_PREVIEW = canvasResId;
        mGeneratePhotoPreView = mHostActivity.findViewById(GENERATE_PHOTO_PREVIEW);
        mAnalysisEcg = new AnalysisEcg();
    }

    /**
     * Default bean, replaced on every generateTargetPicture call.
     */
    PrintBeanInfo mPrintBeanInfo = new PrintBeanInfo();
    private String mBinAbsPath;
    String mTargetPictureFileNamePrefix;  //生成的图片采用的命名规则

    /**
     * 生成打印心电报告图片的接口方法
     */
    public void generateTargetPicture(PrintBeanInfo beanInfo, String binAbsPath, String targetPictureFileNamePrefix) {
        // Each call overwrites the shared fields, so a second call made before the first call's
        // messages run makes both messages use the newer data.
        mPrintBeanInfo = beanInfo;
        mBinAbsPath = binAbsPath;
        mTargetPictureFileNamePrefix = targetPictureFileNamePrefix;
        /*
         * 第一步：解码心电数据，提取各导有效点的值
         */
        mEffectivePointFromCompletePackage = mAnalysisEcg.getEffectivePointFromEcgFile(mBinAbsPath, true, 1, true,
                25f, mSmallGridWidth);
        // Decoding and the max/min pass run synchronously on the calling thread, with a small grid
        // width of 8. Only drawing and saving are deferred to the handler.
        Card12MaxMinArrays = mAnalysisEcg.getMaxMin12(mEffectivePointFromCompletePackage);
        /*
         * 第二步：通知系统绘制view
         */
        mHandlerDrawView.sendEmptyMessage(NOTIFY_DATA_CHANGE);
    }

    /**
     * 生成打印心电报告图片的接口方法
     */
    public void generateTargetPicture(PrintBeanInfo beanInfo, ECGData electrocardiogramData, String targetPictureFileNamePrefix) {
        // Convenience overload that reads the data file path from ECGData and takes the same path
        // as above.
        generateTargetPicture(beanInfo, electrocardiogramData.getEcgDataFile(), targetPictureFileNamePrefix);
    }

    /**
     * 生成图片的后续处理方法，可根据结果判断是否图片生成成功
     *
     * @param isSuccess 是否生成图片成功
     * @param filePath  生成图片的绝对路径
     */
    public abstract void generateTargetPictureResult(boolean isSuccess, String filePath);

    /*
   * -------------------------------------ecg report picture: generate, begin. 流程为：
   *          1.1：通知画板，根据打印Bean 和 心电点信息绘制view
   *          1.2：将View保存为bitmap
   *          1.3：将bitmap保存为文件
   *          1.4：将文件的绝对路径回传客户端
   */

    /**
     * 将生成的view转换为bitmap图片
     */
    final Bitmap convertViewToBitmap(View v) {
        // Size comes from the layout params, not the measured size, so the view needs explicit
        // pixel dimensions. A value such as MATCH_PARAMS (-1) makes createBitmap throw. RGB_565
        // uses 2 bytes per pixel with no alpha, so 2000×1000 takes about 4,000,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height,
                Bitmap.Config.RGB_565);
        Log.i("blb", "-------convert view's height, :" + v.getLayoutParams().height + ", width: " +
                v.getLayoutParams().width + ", getHeight:" + v.getHeight());
        // Renders the view's current state, which is what drawEcgData produced in the earlier
        // message.
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 将生成的bitmap图片保存至心电工作目录
     */
    final File saveBitmap(Bitmap bitmap, String targetPictureFileNamePrefix) {
        Log.e("lyj", "保存图片");
        // Prefix "rpt01" gives rpt01.png in the ECG work directory. FileOutputStream truncates an
        // existing file, so a repeated prefix overwrites the old picture.
        File f = new File(AppBluetoothMsg.mEcgWorkDirectory, targetPictureFileNamePrefix + ".png");
        if (!f.exists()) {
            try {
                // A failed create is only logged; opening the stream below then fails and returns
                // null.
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            Log.i("lyj", "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A null return tells ReportHandler to report failure with no path.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return f;
    }

    /**
     * Removes both pending message kinds and then drops the handler, so a draw or save already
     * queued never runs after this.
     */
    public void destroyAction() {
        if (mHandlerDrawView != null) {
            mHandlerDrawView.removeMessages(NOTIFY_DATA_CHANGE);
            mHandlerDrawView.removeMessages(SAVE_VIEW_TO_PICTURE);
            mHandlerDrawView = null;
        }
    }

    //width of one small grid cell
    private float mSmallGridWidth = 8f;
}
