/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to AdManager.setAppSid for a zone's ads; a zone without
 * ads ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

public interface OnAdInitListener {
    void onSuccess(String msg);

    void onFailure(ErrorInfo errorInfo);
}
