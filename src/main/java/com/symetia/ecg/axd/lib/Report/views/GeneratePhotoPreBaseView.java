/*
 * Abstract View that serves as the report canvas. EcgReport finds it by id, ReportHandler calls
 * drawEcgData with the per-lead points, the per-lead max/min arrays and the print info, and then
 * the view is captured into a bitmap. The constructors only forward to View.
 */
package com.symetia.ecg.axd.lib.Report.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.symetia.ecg.axd.lib.Report.bean.PrintBeanInfo;
import com.symetia.ecg.axd.lib.collect.bean.EffectivePointData;

import java.util.List;

public abstract class GeneratePhotoPreBaseView extends View {

    /*
    * 根据各导有效点、各导最大最小值和打印信息绘制心电报告
    */
    public abstract void drawEcgData(List<EffectivePointData> effectivePoints, float[][] maxMinArrays, PrintBeanInfo printBeanInfo);

    public GeneratePhotoPreBaseView(Context context) {
        super(context);
    }

    public GeneratePhotoPreBaseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GeneratePhotoPreBaseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
