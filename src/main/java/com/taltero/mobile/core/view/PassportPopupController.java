/*
 * Popup controller whose special popup type is any non-null WebDrtPopup instance; the base
 * controller uses that test when passing popups to and from the candidate view.
 */
package com.taltero.mobile.core.view;

import app.popup.WebDrtPopup;

public class PassportPopupController extends PopupWindowController {
    private static final Class passportType = WebDrtPopup.class;

    @Override
    protected boolean isPopupType(Object popup) {
        return popup != null ? passportType.isInstance(popup) : false;
    }
}
