package com.cocos.game;

/**
 * Finds emoji by code point: pictographs, emoticons, symbols, dingbats, flags and skin tones, with
 * the joiners, variation selectors and tags that bind them into one emoji.
 */
public class EmojiFilter {

    public static boolean containsEmoji(String source) {
        return source.codePoints().anyMatch(EmojiFilter::isEmoji);
    }

    // Returns the text without its emoji and the marks that join them.
    public static String filterEmoji(String source) {
        StringBuilder builder = new StringBuilder(source.length());
        source.codePoints().filter(codePoint -> !isEmoji(codePoint) && !isEmojiMark(codePoint))
                .forEach(builder::appendCodePoint);
        return builder.toString();
    }

    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x203C || codePoint == 0x2049
                || codePoint == 0x2122 || codePoint == 0x2139 || codePoint == 0x3030 || codePoint == 0x303D
                || codePoint == 0x3297 || codePoint == 0x3299;
    }

    // Zero-width joiner, variation selectors, the keycap mark and tag characters.
    private static boolean isEmojiMark(int codePoint) {
        return codePoint == 0x200D || (codePoint >= 0xFE00 && codePoint <= 0xFE0F) || codePoint == 0x20E3
                || (codePoint >= 0xE0020 && codePoint <= 0xE007F);
    }
}
