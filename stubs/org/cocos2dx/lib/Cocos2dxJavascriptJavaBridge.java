// Stand-in for the cocos2d-x engine's script bridge: no script engine, each script is logged
// under the tag "Cocos2dxJs", where a test or the example sees what reached the game.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJs";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
