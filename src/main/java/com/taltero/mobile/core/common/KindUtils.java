package com.taltero.mobile.core.common;

public abstract class KindUtils {
    /**
     * 拡張キーボードかどうか
     *
     * @param kind キーボード種別
     * @return 拡張の場合はtrue
     */
    public static boolean isExtendedKind(final int kind) {
        // Kinds 3 to 5 count as extended and 1 to 2 as basic; other values as neither.
        return kind == 3 || kind == 4 || kind == 5;
    }

    /**
     * ベーシックキーボードかどうか
     *
     * @param kind キーボード種別
     * @return ベーシックの場合はtrue
     */
    public static boolean isBasicKind(final int kind) {
        return kind == 1 || kind == 2;
    }
}
