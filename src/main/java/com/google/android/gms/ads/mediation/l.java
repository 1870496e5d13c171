/*
 * Lets a mediation object hand out its ace through getVideoController.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.ace;

public interface l {

    public ace getVideoController();

}
