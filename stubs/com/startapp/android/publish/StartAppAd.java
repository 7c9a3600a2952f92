/*
 * Stand-in for the ad SDK's interstitial: it shows no ad, and holds only the members the app
 * calls.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void showAd() {
    }

    public void loadAd() {
    }

    public void onBackPressed() {
    }
}
