package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

// What the game's script was told: the JavaScript that reached the engine's evalString.
final class Script {
    private static final String CALLBACK = "window?.OnNativeEventCallback?.(\"";

    // Runs what waits on the main looper (the engine's game thread here), then reads the JavaScript.
    static List<String> heard() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            heard.add(item.msg);
        }
        return heard;
    }

    // The JSON handed to OnNativeEventCallback by NativeEvent.callback_to_script, decoded.
    static List<String> callbacks() {
        List<String> callbacks = new ArrayList<>();
        for (String js : heard()) {
            if (js.startsWith(CALLBACK)) {
                callbacks.add(URLDecoder.decode(js.substring(CALLBACK.length(), js.length() - 3), StandardCharsets.UTF_8));
            }
        }
        return callbacks;
    }
}
