/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to AdManager.setAppSid for a zone's ads; a zone without
 * ads ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.listener;

/** Called when a BqProgressbar countdown has run out. */
public interface OnFinishProgressListener {
    void onFinish();
}
