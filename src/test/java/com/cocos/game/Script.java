package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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

    // The script's call_native message for com.cocos.game.<object>.<method>(respMsgKey "key", param).
    static String message(String object, String method, String param, int isSync) {
        return "{\"object\":\"com.cocos.game." + object + "\",\"method\":\"" + method + "\",\"param\":"
                + JSONObject.quote(param) + ",\"respMsgKey\":\"key\",\"isSync\":" + isSync + "}";
    }

    // A synchronous call_native, as the script makes it.
    static String call(String object, String method, String param) {
        return NativeEvent.call_native(message(object, method, param, 1));
    }

    // A 2×2 PNG of the given colours, in base64, as the script hands images over.
    static String png(int... colors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, 2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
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
