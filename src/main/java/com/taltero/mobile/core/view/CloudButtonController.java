/*
 * Extends the base input-view manager with a cloud button that lives alongside the keyboard and
 * candidate views. The button is created hidden while views are inflated and registered as a popup
 * listener. It is handed to each new input view, then unregistered and dropped when views are
 * removed. Whenever the view is hidden, the button is also hidden and its search cancelled. This
 * manager supplies its own candidate view class in place of the base one.
 */
package com.taltero.mobile.core.view;

import android.view.View;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CandidateView;
import com.taltero.mobile.core.service.CloudButtonView;
import com.taltero.mobile.core.service.PassportCandidateView;

public class CloudButtonController extends InputViewManager {
    /**
     * Created in inflateViews and set to null in removeViews; updateCloudButton and hideView
     * dereference it without a null check, so they rely on inflateViews having run.
     */
    private CloudButtonView cloudButton;

    public CloudButtonController(BaseAtokInputMethodService ime) {
        super(ime);
    }

    @Override
    protected void inflateViews(BaseAtokInputMethodService ime, PopupWindowController popupController) {
        super.inflateViews(ime, popupController);
        cloudButton = new CloudButtonView(ime);
        cloudButton.setVisibility(View.INVISIBLE);
        popupController.addListener(cloudButton);
    }

    /**
     * Does nothing until an input view exists, and acts only while the keyboard is not visible.
     * Visibility changes only when the button has candidates: a true flag hides it and a false
     * flag shows it. A relayout is requested on every call that gets past the keyboard check, even
     * when visibility is left unchanged.
     */
    public void updateCloudButton(boolean visible) {
        if (inputView == null) {
            return;
        }
        if (!isKeyboardVisible()) {
            if (cloudButton.hasCandidates()) {
                if (visible) {
                    cloudButton.setVisibility(View.INVISIBLE);
                } else {
                    cloudButton.setVisibility(View.VISIBLE);
                }
            }
            cloudButton.requestLayout();
        }
    }

    @Override
    protected AtokInputView newInputView(BaseAtokInputMethodService ime) {
        return new AtokInputView(ime, this, keyboardView, candidateView, cloudButton);
    }

    @Override
    protected void removeViews(PopupWindowController popupController) {
        super.removeViews(popupController);
        // The null check makes a second removeViews call skip the listener removal instead of
        // passing null.
        if (cloudButton != null) {
            popupController.removeListener(cloudButton);
            cloudButton = null;
        }
    }

    @Override
    protected CandidateView newCandidateView(BaseAtokInputMethodService ime) {
        return new PassportCandidateView(ime);
    }

    @Override
    protected void hideView(View viewOnWindow) {
        super.hideView(viewOnWindow);
        // Hiding the input view also stops any search the button has running, so no result arrives
        // for a hidden button.
        cloudButton.setVisibility(View.INVISIBLE);
        cloudButton.cancelSearch();
    }
}
