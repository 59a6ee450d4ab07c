/*
 * Stand-in for the Google Mobile Ads listener, whose SDK is not available here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only the failure callback exists; the real class also has onAdLoaded.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
