package com.nornenix.ebook.app.tts;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

import java.util.List;

/**
 * 朗读管理：初始化语音引擎，朗读、暂停、继续、停止，设置发音人与语速。
 * speak/batchSpeak 返回值小于 0 表示失败（引擎未初始化或文本为空）
 */
public class TtsManager {

    private static TtsManager instance;
    private boolean initialized;

    public static synchronized TtsManager getInstance() {
        if (instance == null) {
            instance = new TtsManager();
        }
        return instance;
    }

    /**
     * Hands the engine's callbacks to listener; showTips is true on the first, engine-starting init.
     */
    public void init(Context context, TtsHelper.TtsListener listener) {
        SpeechSynthesizer engine = SpeechSynthesizer.getInstance();
        engine.setSpeechSynthesizerListener(new TtsHelper(listener));
        boolean first = !initialized;
        if (first) {
            engine.setContext(context.getApplicationContext());
            initialized = engine.initTts(TtsMode.MIX) == 0;
        }
        listener.onInitFinished(initialized, first);
    }

    public int speak(String text) {
        return initialized ? SpeechSynthesizer.getInstance().speak(text) : -1;
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        return initialized ? SpeechSynthesizer.getInstance().batchSpeak(bags) : -1;
    }

    public void pause() {
        SpeechSynthesizer.getInstance().pause();
    }

    public void resume() {
        SpeechSynthesizer.getInstance().resume();
    }

    public void stop() {
        SpeechSynthesizer.getInstance().stop();
    }

    /** "0" female, "1" male voice. */
    public void setSpeaker(String speaker) {
        SpeechSynthesizer.getInstance().setParam(SpeechSynthesizer.PARAM_SPEAKER, speaker);
    }

    public void setSpeed(int speed) {
        SpeechSynthesizer.getInstance().setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(speed));
    }
}
