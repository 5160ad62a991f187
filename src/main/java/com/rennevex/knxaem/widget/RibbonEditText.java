/*
 * Provides the input box for a ribbon serial number. Its only constructor is the (Context,
 * AttributeSet) form that XML layout inflation calls.
 */
package com.rennevex.knxaem.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input box for a recorder's ribbon serial number.
 */
public class RibbonEditText extends EditText {

    public RibbonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
