/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to AdManager.setAppSid for a zone's ads; a zone without
 * ads ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.bean;

/** Size of an ad pager: as wide as its parent, or a fixed 320x50 dp. */
public enum AdSizeManger {
    MATCH_PARENT,
    SIZE_320x50
}
