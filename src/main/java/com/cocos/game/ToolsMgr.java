/*
 * Utility bridge calls for script: toasts, opening URLs, locale, saving images and emoji checks.
 * Each takes a JSON string and answers with a string, "" on a parse error. Toasts pass through a
 * Handler created by init, so init must run on a thread with a Looper before toastMessage is
 * called. Emoji checks use either the in-package EmojiFilter or the emoji library.
 */
package com.cocos.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cocos.lib.GlobalObject;
import com.vdurmont.emoji.EmojiManager;
import com.vdurmont.emoji.EmojiParser;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolsMgr {
    public static final String TAG  = "ToolsMgr";

    /**
     * Both fields hold the same handler after init; toastMessage posts through mHandler.
     */
    static  MyHandler  myHandler;
    static  MyHandler mHandler;

    public static void init(){
        myHandler = new MyHandler();
        mHandler = myHandler;
    }
    /**
     * The no-argument constructor binds to the Looper of the creating thread, and that thread then
     * shows the toasts.
     */
    static class MyHandler extends Handler {
        public MyHandler() {
        }
        public MyHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            // Only what 0 is handled, as a toast; other codes are ignored.
            switch(m.what){
                case 0:
                    Bundle data = m.getData();
                    OnToast(data.getString("text"),data.getInt("type"));
            }

        }
    }

    public static final String NativeStringReturnTrue = "true";
    public static final String NativeStringReturnFalse = "false";

    static public void OnToast(String str,int pos) {
        // Duration is always short, whatever value pos holds.
        Toast.makeText(GlobalObject.getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs "toastType" and "content"; the toast is posted rather than shown directly, so this
     * returns "" before it appears.
     */
    public String toastMessage(String functionName, String str) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            int pos = jsonObj.getInt("toastType");
            String msg = jsonObj.getString("content");
            Message message = new Message();
            Bundle data = new Bundle();
            data.putString("text", msg);
            data.putInt("type", pos);
            message.what = 0;
            message.setData(data);
            mHandler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens the "url" value with an ACTION_VIEW intent; a missing key leaves nothing started, and
     * the result is always "".
     */
    public String jumpToUpdateSite(String functionName, String str){
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            String url  = jsonObj.getString("url");
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri               content_url     = Uri.parse(url);
            intent.setData(content_url);
            GlobalObject.getActivity().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same ACTION_VIEW handling as jumpToUpdateSite.
     */
    public String openUrl(String functionName, String str){
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            String url  = jsonObj.getString("url");

            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri               content_url     = Uri.parse(url);
            intent.setData(content_url);
            GlobalObject.getActivity().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSysLanguage(String functionName, String str){
        // Example: "en_US"; an empty country gives "en_".
        String language = Locale.getDefault().getLanguage()+"_";
        return language + Locale.getDefault().getCountry();
    }

    public String saveToAblm(String functionName, String str){
        try {
            JSONObject jsonObj = new JSONObject(str);
            // Passes the base64 "content" to NativeEvent with an empty second argument; the result
            // is always "".
            NativeEvent.saveImageFromBase64(jsonObj.getString("content"), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Answers "true" or "false" from EmojiFilter, and "" when "content" is missing.
     */
    public String isContainsEmoji(String functionName, String str) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            String content = jsonObj.getString("content");
            boolean isContainsEmoji = EmojiFilter.containsEmoji(content);
            return isContainsEmoji ? NativeStringReturnTrue : NativeStringReturnFalse;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String removeAllEmojis(String functionName, String str) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            String content = jsonObj.getString("content");
            String msg = EmojiFilter.filterEmoji(content);
            return msg;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * EmojiManager.isEmoji tests content as a whole rather than searching inside it, so this can
     * differ from isContainsEmoji.
     */
    public String emojiLibIsEmoji(String functionName, String str) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            String content = jsonObj.getString("content");
            boolean isContainsEmoji = EmojiManager.isEmoji(content);
            return isContainsEmoji ? NativeStringReturnTrue : NativeStringReturnFalse;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns content with every emoji the library knows removed, or "" on a parse error.
     */
    public String emojiLibRemoveAllEmojis(String functionName, String str) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(str);
            String content = jsonObj.getString("content");
            String msg = EmojiParser.removeAllEmojis(content);
            return msg;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
