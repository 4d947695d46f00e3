/*
 * Lists host app package names and tests an EditorInfo's packageName against them by exact string
 * comparison. matchesAny checks any given subset, and isChromeFamily and isSpecialApp are fixed
 * subsets built on it.
 */
package com.taltero.mobile.core.service;

import android.view.inputmethod.EditorInfo;

/**
 * パッケージ情報を例挙したクラス
 */
public enum EditorPackage {
    // Google / Google-Chrome-Family
    GoogleSearch("com.google.android.googlequicksearchbox"),
    GoogleChrome("com.android.chrome"),
    ChromeBeta("com.chrome.beta"),
    ChromeDev("com.chrome.dev"),
    ChromeCanary("com.chrome.canary"),
    GoogleKeep("com.google.android.keep"),

    Twitter("com.twitter.android"),
    Gmail("com.google.android.gm"),

    GoogleCalendar("com.google.android.calendar"),
    Excel("com.microsoft.office.excel"),
    AndroidBrowser("com.android.browser"),
    AndroidMail("com.android.email"),
    SO_01K_Clock("com.sonyericsson.organizer"),
    ;

    private final String packageName;

    private EditorPackage(String packageName) {
        this.packageName = packageName;
    }

    /**
     * 一つでも例挙したアプリに合致するEditorInfoか判定します。
     *
     * @param packages 例挙されたアプリの一覧
     * @return at least one item was matched
     */
    public static boolean matchesAny(EditorInfo editorInfo, EditorPackage... packages) {
        // A null EditorInfo never matches, and an empty package list also returns false.
        if (editorInfo == null) {
            return false;
        }
        // Stops at the first match, so the order of the arguments only affects how many
        // comparisons run.
        for (EditorPackage pkg : packages) {
            if (pkg.matchesPackage(editorInfo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 特殊対応が必要なアプリかを判定します
     *
     * @param info EditorInfo
     * @return isSpecialApp
     */
    public static boolean isSpecialApp(EditorInfo info) {
        // The Chrome variants plus Twitter, Keep, Gmail, Calendar and Excel count as special.
        // GoogleSearch, AndroidBrowser, AndroidMail and SO_01K_Clock match only when passed
        // explicitly to matchesAny or matchesPackage.
        return isChromeFamily(info) ||
                matchesAny(
                        info,
                        EditorPackage.Twitter,
                        EditorPackage.GoogleKeep,
                        EditorPackage.Gmail,
                        EditorPackage.GoogleCalendar,
                        EditorPackage.Excel
                );
    }

    public static boolean isChromeFamily(EditorInfo info) {
        return matchesAny(
                info,
                EditorPackage.GoogleChrome,
                EditorPackage.ChromeBeta,
                EditorPackage.ChromeDev,
                EditorPackage.ChromeCanary
        );
    }

    /**
     * @param editorInfo 判定対象のEditorInfo（null可）
     * @return isMatchesPackage
     */
    public boolean matchesPackage(EditorInfo editorInfo) {
        if (editorInfo == null) {
            return false;
        }
        // A null packageName on the EditorInfo gives false, because every constant's name is
        // non-null.
        return equalsSafe(this.packageName, editorInfo.packageName);
    }

    private static boolean equalsSafe(Object lhs, Object rhs) {
        // True when both are the same reference, including both null; otherwise lhs.equals
        // decides, and it returns false for a null rhs.
        return (lhs == rhs) || (lhs != null && lhs.equals(rhs));
    }
}
