package com.nornenix.ebook.app.tts;

import com.baidu.tts.client.SpeechSynthesizerListener;

/**
 * 朗读回调转换：把语音引擎的回调交给阅读页的 TtsListener（引擎线程上调用）
 */
public class TtsHelper implements SpeechSynthesizerListener {

    public interface TtsListener {
        void onInitFinished(boolean isInitTTS, boolean showTips);

        void onSpeechStart();

        void onSpeechProgress(String id, int position);

        void onSpeechFinish();

        void onError();
    }

    private final TtsListener listener;

    public TtsHelper(TtsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        listener.onSpeechStart();
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        listener.onSpeechProgress(utteranceId, progress);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        listener.onSpeechFinish();
    }
}
