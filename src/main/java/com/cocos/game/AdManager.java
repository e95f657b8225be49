/*
 * Wires an ad SDK into a game activity through static state shared by every method. init stores
 * the activity and a FrameLayout, then builds a bottom banner and a reward video ad. showNativeAd
 * loads a native template ad and centres it in the same layout; the banner is hidden while that ad
 * is up and shown again when it closes. playVideo records an index and loads a reward video, which
 * is shown once it is ready. On reward, a JSON result carrying that index is sent to the script
 * side on the game thread. init must run first, because the other methods use the fields it sets
 * and the ads it builds.
 */
package com.cocos.game;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.heytap.msp.mobad.api.ad.BannerAd;
import com.heytap.msp.mobad.api.ad.NativeTempletAd;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IBannerAdListener;
import com.heytap.msp.mobad.api.listener.INativeTempletAdListener;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.INativeTempletAdView;
import com.heytap.msp.mobad.api.params.NativeAdError;
import com.heytap.msp.mobad.api.params.NativeAdSize;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    private static String TAG = "AdManager";
    /**
     * Activity that every ad is created with; hideBanner and showBanner also use it to post their
     * view changes to the UI thread.
     */
    private static AppActivity act;
    private static BannerAd mBannerAd;
    /**
     * Container shared by the banner and the native ad views; both are added to it with different
     * gravity.
     */
    private static FrameLayout mFrameLayout;
    private static NativeTempletAd mNativeTempletAd;
    /**
     * Native ad view currently in the layout, kept so it can be removed when a newer ad arrives or
     * when the ad closes.
     */
    private static INativeTempletAdView mINativeTempletAdView;
    /**
     * Size in dp passed to the native ad size builder; as plain static ints these start at 0.
     */
    private static int mWidth;
    private static int mHeight;
    /**
     * Index from the latest playVideo call, echoed in the reward JSON; a second playVideo before a
     * reward overwrites it, so the reward reports the newer index.
     */
    private static int videoIndex = 100;
    private static RewardVideoAd mRewardVideoAd;
    /**
     * Fields must be assigned before initBanner, which reads act and mFrameLayout. Because
     * initBanner adds a view directly, Android requires this call on the UI thread.
     */
    public static void init(AppActivity activity, FrameLayout frameLayout){
        act = activity;
        mFrameLayout = frameLayout;
        // Both ads are built here, so showBanner, hideBanner and playVideo would throw a
        // NullPointerException if called before init.
        initBanner();
        initRewardVideo();
    }

    /**
     * Builds the banner once; its listener only logs events, so a failed load leaves an empty slot
     * with no retry.
     */
    private static void initBanner(){
        final String POSID = "YOUR_BANNER_POS_ID";
        mBannerAd = new BannerAd(act, POSID);
        mBannerAd.setAdListener(new IBannerAdListener() {
            @Override
            public void onAdReady() {
                Log.d(TAG, "onAdReady");
            }

            @Override
            public void onAdFailed(String msg) {
                String errMsg = "";
                if (null != msg) {
                    errMsg = msg;
                }
                Log.d(TAG, "onAdFailed:errMsg=" + errMsg);
            }

            @Override
            public void onAdFailed(int code, String msg) {
                Log.d(TAG, "onAdClose");
            }

            @Override
            public void onAdShow() {
                Log.d(TAG, "onAdShow");
            }

            @Override
            public void onAdClick() {
                Log.d(TAG, "onAdClick");
            }

            @Override
            public void onAdClose() {
                Log.d(TAG, "onAdClose");
            }
        });

        // The view is attached before loadAd, so the ad fills a slot already placed at full width
        // along the bottom. If getAdView returns null, nothing is attached, but the load still
        // runs.
        View view = mBannerAd.getAdView();
        if (null != view) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            mFrameLayout.addView(view, layoutParams);
        }
        mBannerAd.loadAd();
    }

    /**
     * Posted to the UI thread so it can be called from the game thread. GONE frees the layout
     * space; the view stays attached, so showBanner can restore it.
     */
    public static void hideBanner(){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerAd.getAdView().setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reverses hideBanner on the UI thread; it is also called from the native ad close callback.
     */
    public static void showBanner(){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerAd.getAdView().setVisibility(View.VISIBLE);
            }
        });
    }

//*************************************插屏 开始*************************************
    public static void showNativeAd(){
        // Each call starts a new load; nothing appears until the listener's onAdSuccess receives
        // ads.
        initNativeAd();
    }

    public static void hideNativeAd(){
    }

    /**
     * Creates the native ad object only when none exists, then always calls loadAd. onAdClose
     * destroys the object and sets it to null, so the next call builds a fresh one.
     */
    private static void initNativeAd() {
        if (null == mNativeTempletAd) {
            final String POSID = "YOUR_NATIVE_POS_ID";
            // Size comes from mWidth and mHeight in dp at creation time; a later change to them
            // takes effect only after the object is rebuilt.
            NativeAdSize nativeAdSize = new NativeAdSize.Builder().setWidthInDp(mWidth).setHeightInDp(mHeight).build();
            mNativeTempletAd = new NativeTempletAd(act, POSID, nativeAdSize, new INativeTempletAdListener() {
                @Override
                public void onAdSuccess(List<INativeTempletAdView> ads) {
                    String size = "null";
                    if (null != ads) {
                        size = ads.size()+"";
                    }
                    Log.d(TAG, "onAdSuccess size=" + size);

                    // Only the first returned ad is shown; any earlier ad is removed from the
                    // layout and destroyed first so a repeat load does not leak it.
                    if (null != ads && ads.size() > 0) {
                        if (null != mINativeTempletAdView) {
                            mFrameLayout.removeView(mINativeTempletAdView.getAdView());
                            mINativeTempletAdView.destroy();
                        }
                        mINativeTempletAdView = ads.get(0);
                        View view = mINativeTempletAdView.getAdView();
                        if (null != view) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            mFrameLayout.addView(view, layoutParams);
                            // render is called after the view is in the layout; the listener then
                            // reports onRenderSuccess or onRenderFailed.
                            mINativeTempletAdView.render();
                            // Keeps the banner hidden while the native ad covers the screen;
                            // onAdClose shows it again.
                            hideBanner();
                        }
                    }
                }

                @Override
                public void onAdFailed(NativeAdError nativeAdError) {
                    String errMsg = "null";
                    if (null != nativeAdError) {
                        errMsg = nativeAdError.toString();
                    }
                    Log.d(TAG, "onAdFailed nativeAdError=" + errMsg);
                }

                @Override
                public void onRenderSuccess(INativeTempletAdView iNativeTempletAdView) {
                    String adView = "null";
                    if (null != iNativeTempletAdView) {
                        adView = iNativeTempletAdView.toString();
                    }
                    Log.d(TAG, "onRenderSuccess iNativeTempletAdView=" + adView);
                }

                @Override
                public void onRenderFailed(NativeAdError nativeAdError, INativeTempletAdView iNativeTempletAdView) {
                    String errMsg = "null";
                    if (null != nativeAdError) {
                        errMsg = nativeAdError.toString();
                    }
                    String adView = "null";
                    if (null != iNativeTempletAdView) {
                        adView = iNativeTempletAdView.toString();
                    }
                    Log.d(TAG, "onRenderFailed nativeAdError=" + errMsg + ",iNativeTempletAdView=" + adView);
                }

                @Override
                public void onAdClose(INativeTempletAdView iNativeTempletAdView) {
                    String adView = "null";
                    if (null != iNativeTempletAdView) {
                        adView = iNativeTempletAdView.toString();
                    }
                    Log.d(TAG, "onAdClose iNativeTempletAdView=" + adView);

                    // Only the view is removed here; the reference stays set, and the next
                    // onAdSuccess removes and destroys it before storing the new one.
                    if(null != mINativeTempletAdView){
                        mFrameLayout.removeView(mINativeTempletAdView.getAdView());
                    }
                    // Destroying the ad and clearing the field forces initNativeAd to build a new
                    // object on the next showNativeAd.
                    if (null != mNativeTempletAd) {
                        mNativeTempletAd.destroyAd();
                        mNativeTempletAd = null;
                    }
                    showBanner();
                }

                @Override
                public void onAdShow(INativeTempletAdView iNativeTempletAdView) {
                    String adView = "null";
                    if (null != iNativeTempletAdView) {
                        adView = iNativeTempletAdView.toString();
                    }
                    Log.d(TAG, "onAdShow iNativeTempletAdView=" + adView);
                }

                @Override
                public void onAdClick(INativeTempletAdView iNativeTempletAdView) {
                    String adView = "null";
                    if (null != iNativeTempletAdView) {
                        adView = iNativeTempletAdView.toString();
                    }
                    Log.d(TAG, "onAdClick iNativeTempletAdView=" + adView);
                }
            });
        }

        // Runs for both a newly built and a reused object, so repeated showNativeAd calls each
        // request an ad.
        mNativeTempletAd.loadAd();
    }
//*************************************插屏 结束*************************************

//*************************************视频 开始*************************************
    public static void playVideo(final int index) {
        // Stored before loading because onReward reads this static field later, on the SDK's
        // callback.
        videoIndex = index;
        RewardVideoAdParams rewardVideoAdParams = new RewardVideoAdParams.Builder().setFetchTimeout(3000).build();
        // Each call loads a new video; showing happens in onAdSuccess, not here.
        mRewardVideoAd.loadAd(rewardVideoAdParams);
    }

    private static void initRewardVideo(){
        mRewardVideoAd = new RewardVideoAd(act, "YOUR_REWARD_VIDEO_POS_ID", new IRewardVideoAdListener() {
            @Override
            public void onAdSuccess() {
                Log.i(TAG, "请求视频广告成功.");
                // The video is shown only if isReady is true; otherwise nothing plays and no
                // reward follows from this load.
                if(mRewardVideoAd.isReady()){
                    mRewardVideoAd.showAd();
                    Log.i(TAG, "播放视频广告.");
                }
            }

            @Override
            @Deprecated
            public void onAdFailed(String msg) {
                //TODO: 废弃
            }

            @Override
            public void onAdFailed(int code, String msg) {
                Log.i(TAG, "请求视频广告失败. code:" + code + ",msg:" + msg);
            }

            @Override
            public void onLandingPageOpen() {
                Log.i(TAG, "视频广告落地页打开.");
            }

            @Override
            public void onLandingPageClose() {
                Log.i(TAG, "视频广告落地页关闭.");
            }

            @Override
            public void onVideoPlayStart() {
                Log.i(TAG, "视频开始播放.");
            }

            @Override
            public void onVideoPlayComplete() {
                Log.i(TAG, "视频广告播放完成.");
            }

            @Override
            public void onVideoPlayError(String msg) {
                //播放错误
                Log.i(TAG, "视频播放错误，错误信息="+msg);
            }

            @Override
            public void onVideoPlayClose(long playPosition) {
                //视频关闭.playPosition：为当前播放进度，单位为秒
                Log.i(TAG, "视频广告被关闭，当前播放进度 = " + playPosition + " 秒");
            }

            @Override
            public void onAdClick(long playPosition) {
                //广告被点击.playPosition：为当前播放进度，单位为秒
                Log.i(TAG, "视频广告被点击，当前播放进度 = " + playPosition + " 秒");
            }

            // Builds a JSON with code 1 and the stored index; after playVideo(3) the script
            // receives code 1 and videoIndex 3.
            @Override
            public void onReward(Object... args) {
                Log.i(TAG, "给用户发放奖励.");
                JSONObject json = new JSONObject();
                try {
                    json.put("code", 1);
                    json.put("videoIndex", videoIndex);
                } catch (JSONException e) {
                    // If a put throws, the trace is printed and whatever keys were already added
                    // are still sent below.
                    e.printStackTrace();
                }
                videoCallback(json.toString());
            }
        });
    }

    /**
     * Evaluation is posted to the game thread, where the engine's JavaScript runs. The JSON text
     * is inserted directly as the argument, so {"code":1,"videoIndex":3} becomes
     * window.bondSDK.adcallback({"code":1,"videoIndex":3}). onReward is the only caller.
     */
    private static void videoCallback(final String json) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                String callback = "window.bondSDK.adcallback(" + json + ")";
                CocosJavascriptJavaBridge.evalString(callback);
            }
        });

    }
//*************************************视频 结束*************************************
}
