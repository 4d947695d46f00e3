/*
 * Holds the default histories and the tables of the symbol, emoticon, pictograph and Unicode
 * symbol lists, built by split from strings at class load. It also checks whether a label is
 * half-width.
 */
package com.taltero.mobile.core.keyboard;

/**
 * Helpers on key labels.
 */
public final class LabelUtils {
    /** General symbols: the default symbol history and the symbol list's table. */
    public static final String[] DEFAULT_SYMBOLS = split(
            "、。，．・：；？！゛゜ー―‐／＼～｜…‥‘’“”（）〔〕［］｛｝〈〉《》「」『』【】"
            + "＋－±×÷＝≠＜＞≦≧∞∴♂♀°′″℃￥＄￠￡％＃＆＊＠§☆★○●◎◇◆□■△▲▽▼※〒→←↑↓〓々〆〇");

    /** Emoticons: the default emoticon history and the emoticon list's table. */
    public static final String[] DEFAULT_EMOTICONS = {
            "(^_^)", "(^o^)", "(*^_^*)", "(^_^;)", "(>_<)", "(T_T)", "(;_;)", "(-_-)", "(+_+)",
            "(*_*)", "(^^)v", "m(_ _)m", "\\(^o^)/", "(^-^)/", "(=^・^=)", "(・_・)", "(´・ω・`)",
            "(・∀・)", "(≧▽≦)", "(゜o゜)",
    };

    /** Pictographs (Unicode emoji) first shown in the pictograph history, per carrier. */
    public static final String[] DEFAULT_PICTOGRAPHS_DCM = split(
            "😀😂😍😊😉😢😭😡👍👏🙏💪❤💔✨🎉☀☔🌸🍙🍺🚃✈📱⚽🎵💡⭐⭕❌");
    public static final String[] DEFAULT_PICTOGRAPHS_KDDI = split(
            "😊😀😂😍😉😢😭😡👍👏🙏💪❤💔✨🎉☀☁☔⛄🌸🍰🍺🚗📱🎵💡⭐⭕❌");
    public static final String[] DEFAULT_PICTOGRAPHS_SBM = split(
            "😄😊😍😂😉😢😭😡👍✌👏🙏❤💔✨🎉☀☔🌙🌸🍙🍺🚃📱⚽🎵💡⭐⭕❌");

    /**
     * Pictograph tables in the order of the pictograph category strip after its history and
     * collection tabs: faces, feelings and body, living things, food, nature, play, vehicles and
     * places, tools, symbols, flags.
     */
    static final String[][] PICTOGRAPHS = {
            split("😀😃😄😁😆😅😂😊😇😍😘😋😜😎😏😒😞😢😭😡😱😳😴😷"),
            split("❤💔💕💖💗💘💋👍👎👌✌👊✊👏🙌🙏💪👀👂👃👄💤💦💢"),
            split("🐶🐱🐭🐹🐰🐻🐼🐨🐯🐮🐷🐸🐵🐔🐧🐦🐤🐟🐠🐬🐳🐙🐌🐛"),
            split("🍙🍚🍛🍜🍝🍞🍣🍤🍥🍦🍧🍨🍩🍪🍫🍬🍭🍰🍎🍊🍓🍉☕🍵🍺🍻🍷🍸"),
            split("☀☁☔⛄⚡🌀🌈🌙⭐🌟🌊🌋🌸🌷🌹🌺🌻🍀🍁🍂🍃🌲🌴🌵"),
            split("🎉🎊🎁🎂🎄🎃🎍🎎🎏🎐🎈🎤🎧🎨🎬🎮🎯🎲🎵🎶⚽⚾🏀🎾👕👗👠👜💍🎀"),
            split("🚃🚄🚅🚇🚉🚌🚑🚒🚓🚕🚗🚙🚲⛵🚢✈🚀🏠🏢🏥🏦🏨🏪🏫🗼🗻🏰⛪"),
            split("📱📞📠💻💿📷📺📻🔑🔒🔔📢💡🔦🔧🔨💰💴💳✉📝📖📚✂📌🎒⌚⏰"),
            split("⭕❌❗❓⚠🚫♻✅➡⬅⬆⬇↗↘↙↖🔴🔵⚪⚫💯🆗🆕🆓🆒♈♉♊"),
            split("🏁🚩🎌🇯🇵🇺🇸🇬🇧🇫🇷🇩🇪🇮🇹🇪🇸🇨🇳🇰🇷🇷🇺"),
    };

    /**
     * split drops the spaces in this string, so they never become entries.
     */
    private static final String[] UNICODE_SYMBOLS = split(
            "♡♥♤♠♧♣♢♦☺☻☼☾☽☁☂☃☎✓✔✕✖✿❀❁❤➡⬅⬆⬇"
            + "①②③④⑤⑥⑦⑧⑨⑩Ⅰ Ⅱ Ⅲ Ⅳ Ⅴ ㈱㈲№℡㎝㎏㎡∮∑√⊥∠∟⊿∵∩∪");

    private LabelUtils() {
    }

    /**
     * Unicode symbols outside the general symbol set, first shown in the Unicode symbol history;
     * a fresh copy, as the caller may change it.
     */
    public static String[] getDefaultUnicodeSymbols() {
        // clone copies only the array, and the strings in it are immutable, so a caller changing
        // the copy leaves this table unchanged.
        return UNICODE_SYMBOLS.clone();
    }

    /** One entry per character (code point, or whole flag pair); spaces are skipped. */
    private static String[] split(String chars) {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        for (int i = 0; i < chars.length(); ) {
            // offsetByCodePoints keeps a surrogate pair together, so an emoji outside the BMP
            // stays one entry.
            int end = chars.offsetByCodePoints(i, 1);
            int cp = chars.codePointAt(i);
            // regional indicator letters come in pairs: one flag
            if (cp >= 0x1F1E6 && cp <= 0x1F1FF && end < chars.length()) {
                // The code point after the indicator joins the same entry. An indicator that is
                // the last code point stays alone, since end then equals the length.
                end = chars.offsetByCodePoints(end, 1);
            }
            // Only the ASCII space is skipped.
            if (cp != ' ') {
                list.add(chars.substring(i, end));
            }
            i = end;
        }
        return list.toArray(new String[0]);
    }

    /**
     * True for a label made only of half-width katakana and half-width CJK punctuation
     * (U+FF61 to U+FF9F), which the keys mark with a small "half" sign.
     */
    static boolean isHalfWidthLabel(CharSequence label) {
        // Null or empty gives false, so an empty label never gets the half sign.
        if (label == null || label.length() == 0) {
            return false;
        }
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            // Checks UTF-16 units one by one: "ｱｲ" gives true, while "ｱA" fails at A.
            if (c < '\uFF61' || c > '\uFF9F') {
                return false;
            }
        }
        return true;
    }
}
