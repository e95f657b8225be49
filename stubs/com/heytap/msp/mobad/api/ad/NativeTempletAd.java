// Stand-in for the ad SDK's template ad: a plain green panel whose red "Close" button closes it.
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.INativeTempletAdListener;
import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;
import com.heytap.msp.mobad.api.params.NativeAdSize;

import java.util.Collections;

public class NativeTempletAd {
    private final Context context;
    private INativeTempletAdListener listener;

    /**
     * posId and size are ignored in this stub, and render draws a fixed 600-pixel panel, whereas
     * the SDK requests an ad for that position and renders it at the asked size.
     */
    public NativeTempletAd(Context context, String posId, NativeAdSize size, INativeTempletAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAd() {
        MobAdManager.load(context, () -> listener.onAdSuccess(Collections.singletonList(new TempletView())),
                () -> listener.onAdFailed(new NativeAdError(1, "ad SDK not initialised")));
    }

    public void destroyAd() {
        listener = null;
    }

    private class TempletView implements INativeTempletAdView {
        private final FrameLayout panel = new FrameLayout(context);
        private final TextView close = new TextView(context);

        @Override
        public View getAdView() {
            return panel;
        }

        @Override
        public void render() {
            panel.setMinimumHeight(600);
            panel.setBackgroundColor(Color.GREEN);
            close.setBackgroundColor(Color.RED);
            close.setTextColor(Color.WHITE);
            close.setText("Close");
            close.setOnClickListener(v -> {
                if (listener != null) listener.onAdClose(this);
            });
            panel.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            listener.onRenderSuccess(this);
            listener.onAdShow(this);
        }

        @Override
        public void destroy() {
            close.setOnClickListener(null);
        }
    }
}
