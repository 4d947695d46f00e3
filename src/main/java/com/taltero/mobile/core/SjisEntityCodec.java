package com.taltero.mobile.core;

import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public abstract class SjisEntityCodec {
    private static final int PREFIX_LENGTH = "&#x".length();
    private static final String currencyString;
    private static final byte currencyByte;
    private static CharsetEncoder sjisEncoder = Charset.forName("SJIS")
            .newEncoder()
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .onMalformedInput(CodingErrorAction.REPLACE);

    static {
        try {
            byte[] bytes = "\u00a4".getBytes("SJIS");
            currencyByte = bytes[0];
            currencyString = new String(new byte[]{currencyByte});
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isSjisChar(char ch) {
        if (ch == currencyByte) {
            return true;
        }

        byte[] encoded = encodeSjis(Character.toString(ch));

        return encoded[0] != currencyByte;
    }

    static boolean isSjis(String text) {
        if (text == null) {
            return false;
        }

        for (int i = 0; i < text.length(); ++i) {
            String sub = text.substring(i, i + 1);

            if (!sub.equals(currencyString)) {
                byte[] encoded = encodeSjis(sub);

                if (encoded[0] == currencyByte) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Replaces every code point that SJIS cannot encode with a "&#xHHHH;" entity.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        int i = 0;

        for (int len = text.length(); i < len; ++i) {
            int cp = text.codePointAt(i);
            char[] chars = Character.toChars(cp);

            i += chars.length - 1;

            String str = text.substring(i + 1 - chars.length, i + 1);

            if (str.equals(currencyString)) {
                buf.append(str);
            } else {
                byte[] encoded = encodeSjis(str);

                if (encoded[0] == currencyByte) {
                    buf.append("&#x");
                    if (cp > 65535) {
                        buf.append(Integer.toHexString(cp).toUpperCase());
                    } else {
                        buf.append(String.format("%04X", cp));
                    }

                    buf.append(";");
                } else {
                    buf.append(str);
                }
            }
        }

        return buf.toString();
    }

    // Returns the start of the last "&#x" that begins before end.
    private static int findLastEntity(String text, int start, int end) {
        int index = text.indexOf("&#x", start + PREFIX_LENGTH);
        return (index == -1) || (index >= end) ? start : findLastEntity(text, index, end);
    }

    static Word unescapeWord(Word word) {
        if (word == null) {
            return null;
        }
        String txt = unescape(word.getText());
        return new Word(word.getReading(), txt, word.getHinshi());
    }

    /**
     * Turns "&#xHHHH;" entities back into characters; invalid entities are kept as they are.
     */
    static String unescape(String text) {
        if (text == null) {
            return null;
        }
        if (text.indexOf("&#x") == -1) {
            return text;
        }

        StringBuilder bld = new StringBuilder();

        int begin;
        while ((begin = text.indexOf("&#x")) != -1) {
            int end = text.indexOf(";", begin + PREFIX_LENGTH);

            if (end == -1) {
                break;
            }

            begin = findLastEntity(text, begin, end);

            bld.append(text.substring(0, begin));

            String rest = text.substring(begin);

            end = rest.indexOf(";");

            char[] chars = parseCodePoint(rest.substring(PREFIX_LENGTH, end));

            if (chars != null) {
                bld.append(chars);
            } else {
                bld.append(rest.substring(0, end + 1));
            }

            text = rest.substring(end + 1);
        }

        bld.append(text);

        return bld.toString();
    }

    static String[] unescapeAll(String[] texts) {
        int i = 0;

        String[] result;
        for (result = new String[texts.length]; i < result.length; ++i) {
            result[i] = unescape(texts[i]);
        }

        return result;
    }

    private static char[] parseCodePoint(String str) {
        try {
            return Character.toChars(Integer.parseInt(str, 16));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static synchronized byte[] encodeSjis(String text) {
        try {
            return sjisEncoder.encode(CharBuffer.wrap(text + '\u0000')).array();
        } catch (CharacterCodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
