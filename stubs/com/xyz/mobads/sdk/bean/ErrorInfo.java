/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to AdManager.setAppSid for a zone's ads; a zone without
 * ads ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.bean;

/** Why an ad request failed: a negative code and a message. */
public class ErrorInfo {
    private final int code;
    private final String msg;

    public ErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return code + ": " + msg;
    }
}
