// Stand-in for the Cocos engine's helper: one thread plays the part of the game thread.
package com.cocos.lib;

import android.os.Handler;
import android.os.HandlerThread;

public class CocosHelper {
    private static Handler gameThread;

    public static synchronized void runOnGameThread(Runnable runnable) {
        if (gameThread == null) {
            HandlerThread thread = new HandlerThread("GameThread");
            thread.start();
            gameThread = new Handler(thread.getLooper());
        }
        gameThread.post(runnable);
    }
}
