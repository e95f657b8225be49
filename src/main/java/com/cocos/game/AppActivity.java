/*
 * Sets an empty FrameLayout as the activity's whole content view and passes the activity and that
 * layout to AdManager.init.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        AdManager.init(this, frameLayout);
    }
}
