// Stand-in for the Cocos engine's GlobalObject: holds the activity that the engine runs in.
package com.cocos.lib;

import android.app.Activity;

public class GlobalObject {
    private static Activity activity;

    static void setActivity(Activity current) {
        activity = current;
    }

    public static Activity getActivity() {
        return activity;
    }
}
