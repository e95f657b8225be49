// Stand-in for the ad SDK's banner callbacks.
package com.heytap.msp.mobad.api.listener;

public interface IBannerAdListener {
    void onAdReady();

    void onAdFailed(String msg);

    void onAdFailed(int code, String msg);

    void onAdShow();

    void onAdClick();

    void onAdClose();
}
