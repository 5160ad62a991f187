/*
 * Wraps Android TextToSpeech. initSpeech must run first, or speakText does nothing; speakText
 * queues text only on API 21 and above. shutdown releases the engine and nulls it, so later calls
 * do nothing until initSpeech runs again.
 */
package com.symetia.ecg.axd.lib.collect.btTools;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class VoiceTools {

    TextToSpeech textToSpeech;
    private static VoiceTools voiceTools;
    private Context mContext;

    public VoiceTools(Context context) {
        mContext = context;
    }

    public void initSpeech() {
        textToSpeech = new TextToSpeech(mContext, new TtsInitListener(this));
    }

    public void speakText(String text) {
        if (textToSpeech != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                Log.e("textToSpeech-----------", "----------" + text);
                // QUEUE_ADD appends to what is already queued instead of interrupting it.
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "xxx");
                textToSpeech.isSpeaking();
            }
        }
    }

    public void shutdown() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    public boolean isSpeaking() {
        // Returns false when no engine exists.
        return textToSpeech != null && textToSpeech.isSpeaking();
    }

    public void stop() {
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }


}
