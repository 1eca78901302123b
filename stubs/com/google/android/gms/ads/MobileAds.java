// Stand-in for Google Mobile Ads' MobileAds: no ad service here; it logs the call under tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        Log.i("Ads", "initialize " + appId);
    }
}
