/*
 * Starts AppActivity under Robolectric and checks the ad flow through log messages and the views
 * in the root FrameLayout. It covers the SDK init and ad ready logs, and a bottom banner that
 * game-thread calls hide or show by posting to the UI thread. It also checks that closing a
 * centred native ad brings the banner back, and that a video reward reaches the game as a
 * JavaScript call only when the game thread runs. Posted UI work runs only when idleUi drains the
 * main looper, so tests idle it after each action.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cocos.lib.CocosHelper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private FrameLayout layout;
    private View banner;

    @Before
    public void startApp() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The banner is the root layout's first child, and a native ad is added after it.
        layout = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        banner = layout.getChildAt(0);
        idleUi();
    }

    @Test
    public void startShowsBannerAtBottomAfterSdkInit() {
        assertTrue(messages("CommonInterface").contains("IInitListener onSuccess"));
        assertTrue(messages("AdManager").contains("onAdReady"));
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void bannerHiddenAndShownOnUiThreadWhenGameAsks() throws Exception {
        onGameThread(AdManager::hideBanner);
        // hideBanner has only posted its change, so the banner stays visible until the main looper
        // is idled.
        assertEquals(View.VISIBLE, banner.getVisibility());
        idleUi();
        assertEquals(View.GONE, banner.getVisibility());
        onGameThread(AdManager::showBanner);
        idleUi();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void nativeAdShownCentredThenClosedBringsBannerBack() {
        AdManager.showNativeAd();
        idleUi();
        ViewGroup ad = (ViewGroup) layout.getChildAt(1);
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
        assertEquals(View.GONE, banner.getVisibility());
        // Clicking the ad's first child removes the ad view, leaving only the banner.
        ad.getChildAt(0).performClick();
        idleUi();
        assertEquals(1, layout.getChildCount());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void videoRewardReachesGameOnGameThread() throws Exception {
        // The gate blocks the game thread, so the reward callback from playVideo cannot run until
        // the gate is released.
        CountDownLatch gate = new CountDownLatch(1);
        CocosHelper.runOnGameThread(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        AdManager.playVideo(5);
        idleUi();
        // The logs are copied before the gate opens, which proves that nothing reached the bridge
        // while the game thread was blocked.
        List<String> beforeGameThreadRan = messages("CocosJavascriptJavaBridge");
        gate.countDown();
        // Queued behind the reward, this empty task returns only after the reward has run on the
        // game thread.
        onGameThread(() -> { });
        assertTrue(beforeGameThreadRan.isEmpty());
        assertEquals(List.of("window.bondSDK.adcallback({\"code\":1,\"videoIndex\":5})"),
                messages("CocosJavascriptJavaBridge"));
    }

    @Test
    @Config(application = Application.class)
    public void videoLoadFailureLogsAndCallsNothingBack() throws Exception {
        AdManager.playVideo(5);
        idleUi();
        onGameThread(() -> { });
        assertTrue(messages("AdManager").stream().anyMatch(m -> m.startsWith("请求视频广告失败")));
        assertTrue(messages("CocosJavascriptJavaBridge").isEmpty());
    }

    private static void idleUi() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the task on the game thread and fails the test unless the task finishes within five
     * seconds.
     */
    private static void onGameThread(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CocosHelper.runOnGameThread(() -> {
            runnable.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Collects the message text of each log entry for the tag, in order.
     */
    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
