// Stand-in for the emoji library that ToolsMgr calls: hands on to com.vdurmont:emoji-java.
package emoji;

public class EmojiParser {
    public static String removeAllEmojis(String str) {
        return com.vdurmont.emoji.EmojiParser.removeAllEmojis(str);
    }
}
