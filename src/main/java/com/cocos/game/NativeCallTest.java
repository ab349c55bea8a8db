/*
 * Sample bridge calls: testCall answers a JSON request synchronously, and testCallAsyn returns an
 * acknowledgement at once and delivers its JSON payload as a script event through NativeEvent.
 */
package com.cocos.game;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeCallTest
{
    public static final String TAG  = "NativeCallTest";

    /**
     * Requires "num" and "title" in str; returns num plus one with fixed sample fields, for
     * example num 4 gives 5, or "" if parsing fails.
     */
    public String testCall(String functionName, String str)
    {
        JSONObject JObj = null;
        String jsonString ="" ;
        try
        {
            JObj = new JSONObject(str);
            int num = JObj.getInt("num");
            String title = JObj.getString("title");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("num", num + 1);
            jsonObj.put("loginname", "testuser");
            jsonObj.put("password", "userpass");
            jsonObj.put("email", "testuser@mail.example");
            jsonObj.put("sign_date", "2008-07-16");
            jsonString = jsonObj.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonString;
    }

    public String testCallAsyn(String functionName, String str)
    {
        String jsonString ="" ;
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ret", 1);
            jsonObj.put("msg", "callback_msg");
            jsonString = jsonObj.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // functionName doubles as the event name, so script receives the payload under the name it
        // called.
        NativeEvent.callback_to_script(functionName, jsonString);
        return "testCallAsyn called";
    }
}
