package com.symetia.ecg.axd.lib.collect.btTools;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

final class TtsInitListener implements TextToSpeech.OnInitListener {
    final VoiceTools tools;

    TtsInitListener(VoiceTools tools) {
        this.tools = tools;
    }

    /**
     * Applies Chinese locale, pitch 1.0 and speech rate 1.5 whenever VoiceTools already holds an
     * engine, whatever status is passed.
     */
    public final void onInit(int status) {
        if (this.tools.textToSpeech != null) {
            this.tools.textToSpeech.setLanguage(Locale.CHINA);
            this.tools.textToSpeech.setPitch(1.0F);
            this.tools.textToSpeech.setSpeechRate(1.5F);
        }
    }
}
