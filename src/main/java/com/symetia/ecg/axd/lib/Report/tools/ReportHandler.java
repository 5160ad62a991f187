/*
 * Runs the two steps of report generation on the thread that built EcgReport. A draw message has
 * the canvas view render the report's current fields and queues a save 400 ms later. The save
 * message captures and writes the view, then calls the report's result callback with the outcome.
 */
package com.symetia.ecg.axd.lib.Report.tools;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
 * Holds the owning report and reads its package-private fields and methods directly.
 */
final class ReportHandler extends Handler {
    final EcgReport report;

    ReportHandler(EcgReport report) {
        this.report = report;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        //通知绘制view
        if(message.what == report.NOTIFY_DATA_CHANGE)
        {
            report.mGeneratePhotoPreView.drawEcgData(report.mEffectivePointFromCompletePackage, report.Card12MaxMinArrays,
                    report.mPrintBeanInfo);

            // The save runs as a separate message 400 ms later, after this message has finished.
            report.mHandlerDrawView.sendEmptyMessageDelayed(report.SAVE_VIEW_TO_PICTURE, 400);
        } else if(message.what == report.SAVE_VIEW_TO_PICTURE)
        {
            // With a null or empty prefix the save stops silently, and generateTargetPictureResult
            // is never called.
            if(report.mTargetPictureFileNamePrefix == null || report.mTargetPictureFileNamePrefix.length() == 0)
                return;
            //保存文件
            Bitmap viewBitmap = report.convertViewToBitmap(report.mGeneratePhotoPreView);
            File targetPictureFile = report.saveBitmap(viewBitmap, report.mTargetPictureFileNamePrefix);
            if(targetPictureFile != null)
            {
                // Success passes the absolute path of the written PNG.
                report.generateTargetPictureResult(true, targetPictureFile.getAbsolutePath());
            } else
            {
                report.generateTargetPictureResult(false, null);
            }
        }
    }
}
