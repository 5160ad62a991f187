/*
 * Gives SelfDialogs a null colour so the confirm text keeps the layout's colour; the caller
 * chooses only whether the cancel button shows.
 */
package com.symetia.ecg.axd.lib.upgrade.views;

import android.content.Context;

import com.symetia.ecg.axd.lib.collect.controls.SelfDialogs;

/**
 * Upgrade prompts: the library's message dialog with the default confirm colour; the cancel
 * button only when showNo is set.
 */
public class SelfDialogMix extends SelfDialogs {

    public SelfDialogMix(Context context, boolean showNo) {
        super(context, showNo, null);
    }
}
