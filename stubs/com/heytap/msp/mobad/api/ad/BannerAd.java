// Stand-in for the ad SDK's banner: a plain blue bar, as high as its minimum, that fills once loaded.
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IBannerAdListener;

public class BannerAd {
    private final View adView;
    private IBannerAdListener listener;

    public BannerAd(Context context, String posId) {
        adView = new FrameLayout(context); // measures WRAP_CONTENT as its minimum height
        adView.setMinimumHeight(150);
    }

    public void setAdListener(IBannerAdListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        return adView;
    }

    public void loadAd() {
        MobAdManager.load(adView.getContext(), () -> {
            adView.setBackgroundColor(Color.BLUE);
            listener.onAdReady();
            listener.onAdShow();
        }, () -> listener.onAdFailed(1, "ad SDK not initialised"));
    }
}
