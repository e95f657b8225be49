/*
 * Checks that jumpMoreGame, called once AppActivity has been set up, writes exactly one log entry
 * under the GameCenterSDK tag.
 */
package com.cocos.game.common;

import static org.junit.Assert.assertEquals;

import com.cocos.game.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonInterfaceTest {
    @Test
    public void jumpMoreGameReachesGameCenter() {
        Robolectric.buildActivity(AppActivity.class).setup();
        CommonInterface.jumpMoreGame();
        assertEquals(1, ShadowLog.getLogsForTag("GameCenterSDK").size());
    }
}
