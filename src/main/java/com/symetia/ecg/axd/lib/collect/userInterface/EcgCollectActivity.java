package com.symetia.ecg.axd.lib.collect.userInterface;

import android.app.Activity;

/**
 * The library's collect screen type; ReceiveDataFromDevice keeps a reference of this type.
 */
public class EcgCollectActivity extends Activity {
}
