package com.taltero.mobile.core.view;

import android.view.View;

/**
 * An interface to notify listeners of popup status.
 */
public interface PopupListener {
    /**
     * Called for every listener each time the tracked popup is dismissed.
     */
    void onPopupDismissed(BasePopup popup);
    /**
     * Return null to add nothing to the popup's touch bounds.
     */
    View getAnchorView(BasePopup popup);
}
