/*
 * Keeps the use-permission and purchase state in one private SharedPreferences file named by the
 * prefname_eternal resource. isAllowUse and setAllowUse read and write a boolean under a key that
 * getAllowUseKey picks from CompatUtils checks, so a writer and a reader see the same value only
 * when both take the same branch. AllowUseFacade is the public entry to the nested helpers:
 * isAllowed reads a separate int flag, and isPurchased combines two stored booleans with
 * isAllowUse.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.justsystems.atokmobile.pv.service.R;

/**
 * 使用許諾情報を扱うユーティリティクラス
 */
public abstract class AllowUsePrefs {
    /**
     * 使用許諾のHelper
     */
    private static abstract class AllowUseChecks {
        static String getIchitaroKey(final Context context) {
            return getIchitaro2023Key(context);
        }

        static boolean isAllowUseFlagged(final Context context) {
            return readAllowUseFlag(context);
        }

        static boolean hasPurchase(final Context context) {
            return hasAnyPurchase(context);
        }

        private static String getIchitaro2023Key(final Context context) {
            return context.getString(R.string.pref_allowtouse_ichitaro_2023);
        }

        private static boolean readAllowUseFlag(final Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            // The flag is stored as an int, not a boolean: a missing entry yields 1, and only a
            // stored 2 counts as allowed, so 0, 1 or any other number returns false.
            return AllowUsePrefs.getPrefs(context).getInt(context.getString(R.string.pref_allowtouse), 1) == 2;
        }

        private static boolean hasAnyPurchase(final Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            // The checks short-circuit in order, so isAllowUse, with its own null check and key
            // selection, runs only when both stored booleans are false or absent.
            return AllowUsePrefs.getPrefs(context).getBoolean(context.getString(R.string.pref_allowtouse_mobile_subscription), false)
                    || AllowUsePrefs.getPrefs(context).getBoolean(context.getString(R.string.pref_allowtouse_ichitaro_2022), false)
                    || AllowUsePrefs.isAllowUse(context);
        }
    }

    /**
     * pref_allowtouse_ga を元にしたキー
     */
    private static abstract class GaKeys {
        static String getGaKey(final Context context) {
            return buildGaKey(context);
        }

        private static String buildGaKey(final Context context) {
            // The suffix is appended to the resource string as is, giving a key distinct from the
            // plain pref_allowtouse key that DefaultKeys returns.
            return context.getString(R.string.pref_allowtouse_ga)
                    + "145";
        }
    }

    /**
     * Defaultのキー
     */
    private static abstract class DefaultKeys {
        static String getDefaultKey(final Context context) {
            return buildDefaultKey(context);
        }

        private static String buildDefaultKey(final Context context) {
            return context.getString(R.string.pref_allowtouse);
        }
    }

    /**
     * 領域：キーボードの使用許諾・購入
     */
    public static abstract class AllowUseFacade {
        public static boolean isAllowed(final Context context) {
            return AllowUseChecks.isAllowUseFlagged(context);
        }

        public static boolean isPurchased(final Context context) {
            return AllowUseChecks.hasPurchase(context);
        }
    }

    /**
     * Package-visible so the nested helper classes read the same file as isAllowUse and
     * setAllowUse.
     */
    static SharedPreferences getPrefs(final Context context) {
       return getEternalPrefs(context);
    }

    private static String getAllowUseKey(final Context context) {
        String key;
        // The branches are tested in this order, so when isMainProcess is true the GA key is never
        // chosen, even if isBetaBuild would also be true.
        if (CompatUtils.isMainProcess()) {
            key = AllowUseChecks.getIchitaroKey(context);
        } else if (CompatUtils.isBetaBuild()) {
            key = GaKeys.getGaKey(context);
        } else {
            key = DefaultKeys.getDefaultKey(context);
        }
        return key;
    }
    
    /**
     * Preferenceファイルを取得する
     * @param context コンテキスト
     * @return Preferenceファイル
     */
    private static SharedPreferences getEternalPrefs(final Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
    }

    /**
     * Preferenceから「利用してよい」のか「まだだめ」のかを読み出す
     * @param context コンテキスト
     * @return 現時点の取り扱い情報
     */
    public static boolean isAllowUse(final Context context) {
    	if (context == null) {
    		throw new IllegalArgumentException("context must not be null");
    	}
        // A key that was never written reads as false, so the state starts as not allowed until
        // setAllowUse stores true.
        return getEternalPrefs(context).getBoolean(getAllowUseKey(context), false);
    }

    /**
     * 「利用してよい」のか「まだだめ」のかを保存する
     * @param context コンテキスト
     * @param isAllow 「利用してよい」はtrue
     */
    public static void setAllowUse(final Context context, final boolean isAllow) {
    	if (context == null) {
    		throw new IllegalArgumentException("context must not be null");
    	}
        // commit writes synchronously on the calling thread; its success result is not checked.
        getEternalPrefs(context).edit()
                .putBoolean(getAllowUseKey(context), isAllow)
                .commit();
    }
}
