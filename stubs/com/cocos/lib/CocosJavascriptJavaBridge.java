// Stand-in for the Cocos engine's JavaScript bridge: the script side is the engine's, so the
// JavaScript handed to it is logged under TAG, where a run reads what the script was told.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String js) {
        Log.i(TAG, js);
    }
}
