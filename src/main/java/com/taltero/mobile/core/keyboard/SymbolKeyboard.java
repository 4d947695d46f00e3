/*
 * A keyboard whose touch controller is a plain KeyTouchHandler, created on the first
 * createController call and returned unchanged on every later call; construction passes straight
 * to the base class.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public final class SymbolKeyboard extends AtokKeyboardBase {
    private KeyTouchHandler popup;

    SymbolKeyboard(Context context, KeyboardType type,
            AtokKeyboardView view, KeyboardSettings settings) {
        super(context, type, view, settings);
    }

    @Override
    KeyTouchHandler createController(BaseAtokInputMethodService service) {
        if (popup == null) {
            popup = new KeyTouchHandler(service, this);
        }
        return popup;
    }

}
