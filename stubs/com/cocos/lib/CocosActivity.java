// Stand-in for the Cocos engine's CocosActivity: a plain Activity that registers itself with
// GlobalObject; the engine's surface, renderer and game thread are not rebuilt.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
    }
}
