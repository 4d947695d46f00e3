/*
 * Keeps at most one current popup and shows it above the input view set through setInputView.
 * setPopup2 swaps popups by offset rank and computes the new popup's touch bounds from the
 * listeners' anchor views. It shows the new popup and watches for its dismissal. onDismiss
 * notifies every listener and then either forgets the popup or restores the one held by the
 * candidate view.
 */
package com.taltero.mobile.core.view;

import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.SuggestionPopup;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class PopupWindowController implements PopupWindow.OnDismissListener {

    private BasePopup popup;
    private AtokInputView inputView;
    private ArrayList listeners = new ArrayList();

    /**
     * Without force, a popup that does not allow dismissal stays showing.
     */
    private void dismissPopup(boolean force) {
        if (popup != null && popup.isShowing() && (force || popup.allowsDismiss())) {
            popup.dismissReason = 1;
            Logger.logDebug(this, "hidePopup");
            popup.dismiss();
        }
    }

    public void addListener(PopupListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the current popup only when it allows dismissal, whether or not it is showing.
     */
    public BasePopup getShowingPopup() {
        if (popup != null && popup.allowsDismiss()) {
            return popup;
        }
        return null;
    }

    /**
     * Forcibly dismisses the current popup.
     */
    public void hidePopup() {
        dismissPopup(true);
    }

    protected abstract boolean isPopupType(Object phantom);

    public void removeListener(PopupListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void setInputView(AtokInputView view) {
        inputView = view;
    }

    /**
     * Returns false when no input view has been set yet. Passing null dismisses the current popup
     * if it allows dismissal and clears it.
     */
    public boolean setPopup2(BasePopup newPopup) {
        Logger.logVerbose(this, "setPopupWindow");
        if (inputView == null) {
            return false;
        }
        // Re-setting the showing popup, or null over null, is a no-op. The same popup when not
        // showing falls through and is shown again.
        if (popup == newPopup && (newPopup == null || newPopup.isShowing())) {
            return true;
        }
        if (isPopupType(newPopup)) {
            inputView.getCandidateView().setPopup((SuggestionPopup) popup);
        }
        // A popup with a lower offset cannot displace one with a higher offset. Example: current 2
        // and new 1 is rejected, and the new popup is dismissed if showing; new 2 or 3 replaces
        // it.
        if (popup != null && newPopup != null && popup.getOffset() > newPopup.getOffset()) {
            if (newPopup.isShowing()) {
                newPopup.dismiss();
            }
            return false;
        }
        // The old popup is replaced even when it refuses dismissal and keeps showing.
        dismissPopup(false);
        popup = newPopup;
        if (newPopup != null) {
            // The rectangle starts empty, so its first union takes that anchor's screen rectangle
            // and later ones grow it. With no anchors the touch bounds stay empty.
            Rect bounds = new Rect();
            int[] position = new int[2];
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                final PopupListener listener = (PopupListener) i.next();
                final View anchor = listener.getAnchorView(newPopup);
                if (anchor != null) {
                    anchor.getLocationOnScreen(position);
                    bounds.union(position[0], position[1], position[0] + anchor.getWidth(),
                        position[1] + anchor.getHeight());
                }
            }
            newPopup.setTouchBounds(bounds);
            if (!newPopup.isShowing()) {
                newPopup.showAtView(inputView);
            }
            // The dismiss listener is attached after showing and cleared first in onDismiss, so a
            // later dismissal does not report to this controller again.
            newPopup.setOnDismissListener(this);
        }
        return true;
    }

    @Override
    public void onDismiss() {
        if (popup != null) {
            popup.setOnDismissListener(null);
            popup.dismissBackdrop();
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ((PopupListener) i.next()).onPopupDismissed(popup);
            }
            if (isPopupType(popup) && inputView.isShown()) {
                final BasePopup phantom = inputView.getCandidateView().getPopup();
                BaseAtokInputMethodService.getInstance().showPopup(phantom, false);
                inputView.getCandidateView().setPopup(null);
            } else {
                popup = null;
            }
        }
    }

}
