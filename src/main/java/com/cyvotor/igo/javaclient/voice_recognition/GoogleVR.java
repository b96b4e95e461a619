/*
 * Makes speech recognition reachable from the engine: the constructor registers ASRRecognizer's
 * listen, stopListening and messageProcessed methods under engine functor names.
 */
package com.cyvotor.igo.javaclient.voice_recognition;

import com.cyvotor.igo.javaclient.ASRRecognizer;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Android speech recognition for the engine: registers ASRRecognizer's controls as functors.
 */
public class GoogleVR extends ASRRecognizer {
    public GoogleVR() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.asr.listen", this, "listen");
        androidGo.registerFunctor("android.asr.stopListening", this, "stopListening");
        androidGo.registerFunctor("android.asr.messageProcessed", this, "messageProcessed");
    }
}
