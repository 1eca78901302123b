// Stand-in for Google Mobile Ads' AdView: an empty view that shows no ad and logs each call
// under tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "loadAd test devices " + request.testDevices);
    }

    public void resume() {
        Log.i("Ads", "resume");
    }

    public void pause() {
        Log.i("Ads", "pause");
    }

    public void destroy() {
        Log.i("Ads", "destroy");
    }
}
