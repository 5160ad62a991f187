/*
 * Keeps one shared speech engine, built from VoiceTools on the application context and started
 * with initSpeech() before anyone can speak. getInstance is synchronized, so all callers share one
 * engine. A replaced engine is shut down before the new one is built.
 */
package com.rennevex.knxaem.tools.tts;

import android.content.Context;

import com.symetia.ecg.axd.lib.collect.btTools.VoiceTools;

/**
 * One voice for the whole app: speaks through the ECG library's VoiceTools.
 */
public class SystemTTS {
    private static SystemTTS singleton;
    private final Context context;
    private final VoiceTools voiceTools;

    private SystemTTS(Context context) {
        this.context = context;
        voiceTools = new VoiceTools(context);
        voiceTools.initSpeech();
    }

    /**
     * Returns the shared instance, made anew when the application context differs from the one it
     * was made with.
     */
    public static synchronized SystemTTS getInstance(Context context) {
        // Only the application context is stored, so passing an activity does not keep that
        // activity alive through the static singleton.
        Context app = context.getApplicationContext();
        if (singleton == null || singleton.context != app) {
            if (singleton != null) {
                // The old engine is shut down before the new one is built, so two engines are
                // never live at once.
                singleton.voiceTools.shutdown();
            }
            singleton = new SystemTTS(app);
        }
        return singleton;
    }

    public void playText(String text) {
        voiceTools.speakText(text);
    }
}
