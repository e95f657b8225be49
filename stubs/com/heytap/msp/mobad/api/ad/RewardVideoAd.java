// Stand-in for the ad SDK's reward video: a shown video plays through to its reward at once.
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

public class RewardVideoAd {
    private final Context context;
    private final IRewardVideoAdListener listener;
    private boolean ready;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        MobAdManager.load(context, () -> {
            ready = true;
            listener.onAdSuccess();
        }, () -> listener.onAdFailed(1, "ad SDK not initialised"));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No video plays here: start, complete and reward fire at once, unlike the SDK's playback.
     */
    public void showAd() {
        ready = false;
        listener.onVideoPlayStart();
        listener.onVideoPlayComplete();
        listener.onReward();
    }
}
