/*
 * Static text helpers for code point counts, full-width conversion, counting voiced kana, reading
 * raw text resources and capitalizing a first letter. Each method stands alone and keeps no state.
 */
package com.taltero.mobile.core.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;

public abstract class StringUtils
{

    // More than one character (code point); null and empty are not.
    public static boolean isMultiChar(CharSequence s)
    {
        return s != null && Character.codePointCount(s, 0, s.length()) > 1;
    }

    // Katakana become hiragana, printable ASCII becomes full-width.
    public static String toFullWidth(String s)
    {
        // NFKC runs first, so half-width katakana become full-width before the shift, and
        // full-width ASCII becomes plain ASCII, which the loop then widens again. The loop walks
        // chars, so surrogate halves fall outside both ranges and pass through unchanged.
        String s1 = normalizeNfkc(s);
        StringBuilder stringbuilder = new StringBuilder(s.length());
        for(int i = 0; i < s1.length(); i++)
        {
            int j = s1.charAt(i);
            // Subtracting 0x60 moves 12450..12531 onto the hiragana block; 12449, just below the
            // range, stays as it is.
            if(12450 <= j && j <= 12531)
            {
                j -= 0x60;
            } else
            if(33 <= j && j <= 126)
            {
                // Example: 65 becomes 65313, the full-width A. Space (32) is outside the range and
                // stays.
                j += 0xfee0;
            }
            stringbuilder.append((char)j);
        }

        return stringbuilder.toString();
    }

    private static String normalizeNfkc(String s)
    {
        return Normalizer.normalize(s, Normalizer.Form.NFKC);
    }

    // Length where every kana with a voicing mark counts twice.
    public static int countDakuten(String s)
    {
        int i = s.length();
        // Removing the listed kana and subtracting the lengths counts them; for example, a
        // two-char string holding one listed kana gives 2 + 1 = 3.
        return i + (i - s.replaceAll("[\u304C\u304E\u3050\u3052\u3054\u3056\u3058\u305A\u305C\u305E\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307C\u3071\u3074\u3077\u307A\u307D\u30AC\u30AE\u30B0\u30B2\u30B4\u30B6\u30B8\u30BA\u30BC\u30BE\u30C0\u30C2\u30C5\u30C7\u30C9\u30D0\u30D3\u30D6\u30D9\u30DC\u30D1\u30D4\u30D7\u30DA\u30DD]", "").length());
    }

    public static String loadRawText(Context context, int i)
    {
        StringBuilder stringbuilder = new StringBuilder();
        BufferedReader bufferedreader = null;
        try
        {
            InputStream inputstream = context.getResources().openRawResource(i);
            // Each line gets a newline appended, so CR LF or CR line endings become LF. An
            // IOException only goes to the logger, and the text read so far is returned; the
            // not-found exception from openRawResource is not caught here.
            bufferedreader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));
            String s;
            while((s = bufferedreader.readLine()) != null)
            {
                stringbuilder.append(s);
                stringbuilder.append("\n");
            }
        }
        catch(IOException ioexception)
        {
            Logger.logErrorWithCause("StringUtils#loadRawText", ioexception.getLocalizedMessage(), ioexception);
        }
        finally
        {
            if(bufferedreader != null)
            {
                try
                {
                    bufferedreader.close();
                }
                catch(IOException ioexception)
                {
                    Logger.logErrorWithCause("StringUtils#loadRawText", ioexception.getLocalizedMessage(), ioexception);
                }
            }
        }
        // Drop the trailing line break.
        i = stringbuilder.length();
        // An empty resource returns an empty string, and text ending in a blank line keeps one
        // trailing newline.
        if(i > 0)
        {
            i--;
            stringbuilder.delete(i, i + 1);
        }
        return stringbuilder.toString();
    }

    public static String capitalizeFirst(char ac[])
    {
        // Only ASCII a to z are raised by 32, so "abc" becomes "Abc". ac[0] is restored after the
        // String copies the array, which leaves the caller's array unchanged. An empty array
        // throws.
        char c = ac[0];
        if(97 <= c && c <= 122)
        {
            ac[0] = (char)(c - 32);
        }
        String s = new String(ac);
        ac[0] = c;
        return s;
    }
}
