/*
 * Application subclass that initialises the game center SDK and the mobile ad SDK in onCreate,
 * before any activity starts. The ad SDK's init result is only logged. The static jumpMoreGame
 * opens the more-games page through the game center SDK.
 */
package com.cocos.game.common;

import android.app.Application;
import android.util.Log;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IInitListener;
import com.nearme.game.sdk.GameCenterSDK;

public class CommonInterface extends Application {

    private static String TAG = "CommonInterface";

    // 游戏道中跳转更多游戏页
    public static void jumpMoreGame() {
        Log.d(TAG, "[oppoSdk log]    jumpLeisureSubject start");
        GameCenterSDK.getInstance().jumpLeisureSubject();
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first, then both SDKs are initialised with this application as their
        // context.
        super.onCreate();
        GameCenterSDK.init("YOUR_GAME_CENTER_APP_SECRET", this);
        Log.d(TAG, "[oppoSdk log]    init finished");
        InitParams params = new InitParams.Builder().setDebug(true).build();
        MobAdManager.getInstance().init(this, "YOUR_MOB_AD_APP_ID", params, new IInitListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "IInitListener onSuccess");
            }

            @Override
            public void onFailed(String msg) {
                Log.d(TAG, "IInitListener onFailed");
            }
        });
    }
}
