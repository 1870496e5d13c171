/*
 * Small working replacement of the Baidu speech SDK's engine modes (com.baidu.tts, not served).
 */
package com.baidu.tts.client;

public enum TtsMode {
    MIX
}
