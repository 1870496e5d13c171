/*
 * Small working replacement of the Baidu speech SDK's listener (com.baidu.tts, not served): the
 * callbacks the stand-in SpeechSynthesizer reports each text through.
 */
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
    void onSpeechStart(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);
}
