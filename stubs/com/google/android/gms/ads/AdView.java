/*
 * Stand-in for Google Mobile Ads' banner AdView: a plain view that takes its ad unit and size from
 * the layout (attributes in stubs/res/values/attrs.xml) or from code, and keeps the request it was
 * asked to load and whether it is paused or destroyed. No ad server is asked and nothing is drawn;
 * it takes a banner's height of 50dp.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdRequest loadedRequest;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AdView);
        adUnitId = values.getString(R.styleable.AdView_adUnitId);
        // Only SMART_BANNER is read from the layout, and any other size leaves adSize null,
        // whereas the real view parses every named size.
        if ("SMART_BANNER".equals(values.getString(R.styleable.AdView_adSize))) {
            adSize = AdSize.SMART_BANNER;
        }
        values.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int bannerHeight = Math.round(50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(bannerHeight, heightMeasureSpec));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        // The request is only kept here, while the real view fetches an ad with it and shows that
        // ad.
        loadedRequest = request;
    }

    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
