// Stand-in for the Cocos engine's CocosWebViewHelper: keeps the default background colour that the
// engine's web views would be given.
package com.cocos.lib;

public class CocosWebViewHelper {
    private static String defaultColor;

    public static void setDefaultColor(String color) {
        defaultColor = color;
    }

    public static String getDefaultColor() {
        return defaultColor;
    }
}
