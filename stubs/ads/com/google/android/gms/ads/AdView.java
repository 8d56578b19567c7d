// Stand-in for the Google Mobile Ads SDK (not served here): only what AdsManager calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain view of the banner's size showing a solid placeholder; every load succeeds. */
public class AdView extends View {
    private AdSize size = AdSize.BANNER;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFF5A6B62);
    }

    public void setAdSize(AdSize size) { this.size = size; }
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onAdLoaded();
        });
    }

    public void resume() {}
    public void pause() {}
    public void destroy() { destroyed = true; }

    @Override protected void onMeasure(int w, int h) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(size.width * d), Math.round(size.height * d));
    }
}
