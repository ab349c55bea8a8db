// Stand-in for the emoji library that ToolsMgr calls: hands on to com.vdurmont:emoji-java.
package emoji;

public class EmojiManager {
    public static boolean isEmoji(String string) {
        return com.vdurmont.emoji.EmojiManager.isEmoji(string);
    }
}
