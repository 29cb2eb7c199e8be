/*
 * Stand-in for the Cocos2d-x engine's script bridge, which no registry serves: there is no
 * script engine here, so evalString logs each script and keeps it in the order given, for a run
 * to read, where the engine would run it.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> scripts = new CopyOnWriteArrayList<String>();

    public static int evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", "evalString: " + script);
        scripts.add(script);
        // Always 1 (success), though nothing ran.
        return 1;
    }
}
