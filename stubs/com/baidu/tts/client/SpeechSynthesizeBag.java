/*
 * Small working replacement of the Baidu speech SDK's SpeechSynthesizeBag (com.baidu.tts, not
 * served): one text of a batch handed to SpeechSynthesizer.batchSpeak.
 */
package com.baidu.tts.client;

public class SpeechSynthesizeBag {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
