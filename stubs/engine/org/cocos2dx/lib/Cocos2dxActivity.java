/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which no registry serves: a plain
 * Activity with no GL surface. runOnGLThread runs the task on the UI thread, where the real
 * engine would queue it for its GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
