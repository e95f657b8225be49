// Stand-in for the Cocos engine's script bridge: logs the script instead of running it.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.d("CocosJavascriptJavaBridge", script);
    }
}
