/*
 * Plain stand-in of the Baidu speech synthesizer (com.baidu.tts, not served). This host has no
 * speech engine or audio output, so each text handed to speak or batchSpeak is reported as spoken,
 * in order, on one worker thread: its start, its progress one character at a time, at a fixed pace
 * of MILLIS_PER_CHAR a character, its end, and a log line with the speaker and speed that are set.
 * pause holds the reports, resume goes on, stop drops the text being spoken and those still queued.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_SPEED = "spd";
    /** The time one character takes to speak. */
    private static final long MILLIS_PER_CHAR = 10;

    private static SpeechSynthesizer instance;
    private final Map<String, String> params = new HashMap<>();
    private final LinkedList<String> queue = new LinkedList<>();
    private SpeechSynthesizerListener listener;
    private boolean paused;
    private int generation;
    private int nextId;
    private Thread worker;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
    }

    public synchronized void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public synchronized int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public int initTts(TtsMode mode) {
        return 0;
    }

    public int speak(String text) {
        if (TextUtils.isEmpty(text)) {
            return -1;
        }
        enqueue(text);
        return 0;
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        for (SpeechSynthesizeBag bag : bags) {
            if (TextUtils.isEmpty(bag.getText())) {
                return -1;
            }
        }
        for (SpeechSynthesizeBag bag : bags) {
            enqueue(bag.getText());
        }
        return 0;
    }

    public synchronized int pause() {
        paused = true;
        return 0;
    }

    public synchronized int resume() {
        paused = false;
        notifyAll();
        return 0;
    }

    public synchronized int stop() {
        queue.clear();
        generation++;
        paused = false;
        notifyAll();
        return 0;
    }

    private synchronized void enqueue(String text) {
        queue.add(text);
        notifyAll();
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        report();
                    }
                }
            }, "speech-stand-in");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void report() {
        String text;
        String id;
        int gen;
        SpeechSynthesizerListener l;
        synchronized (this) {
            while (queue.isEmpty() || paused) {
                waitQuietly(0);
            }
            text = queue.removeFirst();
            id = String.valueOf(nextId++);
            gen = generation;
            l = listener;
            Log.i("SpeechSynthesizer", "spoken (speaker " + params.get(PARAM_SPEAKER) + ", speed "
                    + params.get(PARAM_SPEED) + "): " + text);
        }
        if (l == null) {
            return;
        }
        l.onSpeechStart(id);
        for (int i = 1; i <= text.length(); i++) {
            synchronized (this) {
                waitQuietly(MILLIS_PER_CHAR);
                while (paused && gen == generation) {
                    waitQuietly(0);
                }
                if (gen != generation) {
                    return;
                }
            }
            l.onSpeechProgressChanged(id, i);
        }
        l.onSpeechFinish(id);
    }

    private void waitQuietly(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
