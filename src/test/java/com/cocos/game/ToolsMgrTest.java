/*
 * Drives ToolsMgr the way the game's script does, through Script.call. That call sends a
 * synchronous call_native message naming the method and its JSON parameter, and returns the
 * method's string answer. Each test checks what a method leaves behind in Robolectric: a toast, a
 * started view intent, an insert into the media store, or the returned string. Emoji handling is
 * checked both through ToolsMgr and directly on EmojiFilter.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap.compress in Script.png write real PNG bytes for the gallery
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsMgrTest {
    private AppActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(AppActivity.class);
        // Clears the activities started during launch, so the URL test sees only the intents its
        // own calls start.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void toastMessageShowsTheText() {
        // The call answers with an empty string at once, and the toast is checked only after the
        // main looper has been idled.
        assertEquals("", Script.call("ToolsMgr", "toastMessage", "{\"toastType\":0,\"content\":\"hello\"}"));
        ShadowLooper.idleMainLooper();

        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jumpToUpdateSiteAndOpenUrlViewTheUrl() {
        for (String method : new String[] {"jumpToUpdateSite", "openUrl"}) {
            Script.call("ToolsMgr", method, "{\"url\":\"https://example.org\"}");
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("https://example.org"), view.getData());

            // Without a url in the parameter, nothing is started.
            Script.call("ToolsMgr", method, "{}");
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void getSysLanguageGivesLanguageAndCountry() {
        Locale.setDefault(Locale.US);

        // Language and country are joined with an underscore, so Locale.US gives "en_US".
        assertEquals("en_US", Script.call("ToolsMgr", "getSysLanguage", ""));
    }

    @Test
    public void saveToAblmSavesTheImageToTheGallery() throws Exception {
        // Four colours, one for each pixel of the 2×2 bitmap.
        String content = new JSONObject().put("content", Script.png(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)).toString();

        assertEquals("", Script.call("ToolsMgr", "saveToAblm", content));
        assertEquals("image/png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void emojiFilterFindsAndRemovesEmoji() {
        // Answers come back as strings: "true" or "false" for the check, the text without its
        // emoji for removal, and an empty string when content is missing.
        assertEquals("true", Script.call("ToolsMgr", "isContainsEmoji", "{\"content\":\"a😀b\"}"));
        assertEquals("ab", Script.call("ToolsMgr", "removeAllEmojis", "{\"content\":\"a😀b\"}"));
        assertEquals("false", Script.call("ToolsMgr", "isContainsEmoji", "{\"content\":\"plain text\"}"));
        assertEquals("plain text", Script.call("ToolsMgr", "removeAllEmojis", "{\"content\":\"plain text\"}"));
        assertEquals("", Script.call("ToolsMgr", "isContainsEmoji", "{}"));
        assertEquals("", Script.call("ToolsMgr", "removeAllEmojis", "{}"));
    }

    @Test
    public void emojiFilterTakesWholeSequencesAndLeavesOtherScripts() {
        // A family joined by zero-width joiners, a flag, a thumb with a skin tone, a heart with its variation selector.
        assertEquals("ok", EmojiFilter.filterEmoji("👨‍👩‍👧🇫🇷👍🏽❤️ok"));
        // Other scripts, the en dash and accented letters are not emoji and pass through
        // unchanged.
        assertEquals("中文 – ñ", EmojiFilter.filterEmoji("中文 – ñ"));
        assertEquals(false, EmojiFilter.containsEmoji("中文 – ñ"));
    }

    @Test
    public void emojiLibraryFindsAndRemovesEmoji() {
        assertEquals("true", Script.call("ToolsMgr", "emojiLibIsEmoji", "{\"content\":\"😀\"}"));
        assertEquals("false", Script.call("ToolsMgr", "emojiLibIsEmoji", "{\"content\":\"a\"}"));
        assertEquals("ab", Script.call("ToolsMgr", "emojiLibRemoveAllEmojis", "{\"content\":\"a😀b\"}"));
        assertEquals("", Script.call("ToolsMgr", "emojiLibIsEmoji", "{}"));
        assertEquals("", Script.call("ToolsMgr", "emojiLibRemoveAllEmojis", "{}"));
    }
}
