/*
 * Plain stand-in of a Play-services ads internal, the video controller type that
 * com/google/android/gms/ads/mediation/l.java returns; no ad, so no video, is ever served.
 */
package com.google.android.gms.internal;

public class ace {
}
