// Stand-in for the ad SDK's reward video callbacks.
package com.heytap.msp.mobad.api.listener;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onAdFailed(String msg);

    void onAdFailed(int code, String msg);

    void onLandingPageOpen();

    void onLandingPageClose();

    void onVideoPlayStart();

    void onVideoPlayComplete();

    void onVideoPlayError(String msg);

    void onVideoPlayClose(long playPosition);

    void onAdClick(long playPosition);

    void onReward(Object... args);
}
