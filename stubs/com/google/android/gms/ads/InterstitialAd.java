package com.google.android.gms.ads;

/**
 * Stand-in for the full-screen ad, which can't be had here; Main only declares one.
 */
public class InterstitialAd {
}
