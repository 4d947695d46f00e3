/*
 * Builds keyboard objects on demand and keeps one per keyboard type in a separate map for each
 * orientation. A second request for the same type and orientation reuses the built keyboard and
 * only points it at the view. getKeyboard is the entry point: it picks the orientation bucket and
 * looks up the type. On a miss it builds through one of two factories, chosen by a feature flag;
 * both update the keyboard scale first and then dispatch on the type's family number. clearAll
 * drops every bucket, while evictOrientation drops only five list-style types for one orientation.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.StubFeatureFlags;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.HashMap;
import java.util.Map;

final class KeyboardCache {
    /**
     * Four slots indexed directly by the configuration orientation value. A slot stays null until
     * getKeyboard first uses that orientation. The raw maps key KeyboardType to AtokKeyboardBase.
     */
    private final Map[] cache = new Map[4];

    /**
     * Uses the default constructors. Families 3 and 6 get their own classes, and family 5 is split
     * further by exact type. Family 1, like any unlisted family, gets QwertyKeyboard with the
     * layout type.
     */
    private static AtokKeyboardBase createKeyboard(KeyboardType type, AtokKeyboardView view, int layoutType) {
        Context ctx = view.getContext();
        KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
        // Runs before any constructor is called, so whatever scale it sets is already in place
        // when the keyboard is built.
        AtokKeyboardBase.updateScale(settings, ctx.getResources(), view, type);
        AtokKeyboardBase keyboard;

        Logger.logTrace("createKeyboard : " + type.name() + ", orientation : " + layoutType);

        KeyboardType keyboardType = type;
        switch (keyboardType.family) {
            case 3:
                keyboard = new TenKeyKeyboard(ctx, keyboardType, view, settings);
                break;
            case 1:
                keyboard = new QwertyKeyboard(ctx, keyboardType, view, settings, layoutType);
                break;
            case 5:
                switch (keyboardType) {
                    case CODE_LIST:
                        keyboard = new CharacterCategoryKeyboard(ctx, keyboardType, view, settings);
                        break;
                    case SENTENCE_INPUT:
                        keyboard = new SentenceHistoryView(ctx, keyboardType, view, settings);
                        break;
                    default:
                        keyboard = new SymbolListKeyboard(ctx, keyboardType, view, settings);
                }
                break;
            case 6:
                keyboard = new SymbolKeyboard(ctx, keyboardType, view, settings);
                break;
            default:
                keyboard = new QwertyKeyboard(ctx, keyboardType, view, settings, layoutType);
        }

        return keyboard;
    }

    /**
     * Same dispatch as createKeyboard, but every constructor except SymbolKeyboard in family 6
     * also receives the flag's default count and the display height.
     */
    private static AtokKeyboardBase createSizedKeyboard(KeyboardType type, AtokKeyboardView view, int layoutType) {
        Context ctx = view.getContext();
        KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
        AtokKeyboardBase.updateScale(settings, ctx.getResources(), view, type);

        int defaultCount = StubFeatureFlags.getDefaultCount(view.getContext());
        // Holds DisplayMetrics.heightPixels, a pixel count.
        int heightDp = view.getResources().getDisplayMetrics().heightPixels;
        AtokKeyboardBase keyboard;

        Logger.logTrace("createKeyboard : " + type.name() + ", orientation : " + layoutType);

        KeyboardType keyboardType = type;
        switch (keyboardType.family) {
            case 3:
                keyboard = new TenKeyKeyboard(ctx, keyboardType, view, settings, defaultCount, heightDp);
                break;
            case 1:
                keyboard = new QwertyKeyboard(ctx, keyboardType, view, settings, layoutType, defaultCount, heightDp);
                break;
            case 5:
                switch (keyboardType) {
                    case CODE_LIST:
                        keyboard = new CharacterCategoryKeyboard(ctx, keyboardType, view, settings, defaultCount, heightDp);
                        break;
                    case SENTENCE_INPUT:
                        keyboard = new SentenceHistoryView(ctx, keyboardType, view, settings, defaultCount, heightDp);
                        break;
                    default:
                        keyboard = new SymbolListKeyboard(ctx, keyboardType, view, settings, defaultCount, heightDp);
                }
                break;
            case 6:
                keyboard = new SymbolKeyboard(ctx, keyboardType, view, settings);
                break;
            default:
                keyboard = new QwertyKeyboard(ctx, keyboardType, view, settings, layoutType, defaultCount, heightDp);
        }

        return keyboard;
    }

    /**
     * Nulls every orientation slot instead of emptying the maps. The next getKeyboard call for any
     * orientation therefore starts from a new empty map and builds fresh keyboards.
     */
    void clearAll() {
        int i = 0;
        while (true) {
            Map[] m = cache;
            if (i < m.length) {
                m[i] = null;
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Removes only these five types, so they are built again on next use while every other
     * keyboard in the bucket stays cached. An orientation whose slot was never filled is skipped.
     */
    void evictOrientation(int orientation) {
        Map m = cache[orientation];
        if (m == null) {
            return;
        }
        m.remove(KeyboardType.CODE_LIST);
        m.remove(KeyboardType.SENTENCE_INPUT);
        m.remove(KeyboardType.SYMBOL_PICTOGRAPH);
        m.remove(KeyboardType.SYMBOL_EMOTICON);
        m.remove(KeyboardType.SYMBOL_GENERAL);
    }

    AtokKeyboardBase getKeyboard(AtokKeyboardView view, KeyboardType type) {
        int orientation = view.getResources().getConfiguration().orientation;

        // Any orientation value outside 0..3 falls back to slot 1 and shares that bucket.
        if (orientation < 0 || orientation >= cache.length) {
            orientation = 1;
        }

        Logger.logVerbose(this, "setKeyboard : " + type.name() + ", orientation : " + orientation);
        Map bucket = cache[orientation];

        if (bucket == null) {
            bucket = new HashMap();
            cache[orientation] = bucket;
        }

        AtokKeyboardBase key = (AtokKeyboardBase) bucket.get(type);

        if (key == null) {
            // When the flag reports disabled, the sized constructors are used; otherwise the
            // default ones.
            if (StubFeatureFlags.isDisabled()) {
                key = createSizedKeyboard(type, view, orientation);
            } else {
                key = createKeyboard(type, view, orientation);
            }

            // Stored under the requested type, so the next call for this type and orientation is a
            // cache hit.
            bucket.put(type, key);
        } else {
            // On a hit the cached keyboard is pointed at the view passed in this call before being
            // returned.
            key.setView(view);
        }

        return key;
    }
}
