// Stand-in for the game-center SDK: remembers its init and logs the pages it would open.
package com.nearme.game.sdk;

import android.content.Context;
import android.util.Log;

public class GameCenterSDK {
    private static GameCenterSDK instance;
    private final Context context;

    private GameCenterSDK(Context context) {
        this.context = context;
    }

    public static void init(String appSecret, Context context) {
        instance = new GameCenterSDK(context.getApplicationContext());
    }

    public static GameCenterSDK getInstance() {
        return instance;
    }

    public void jumpLeisureSubject() {
        Log.d("GameCenterSDK", "jumpLeisureSubject from " + context.getPackageName());
    }
}
