/*
 * Builds, tracks and tears down the keyboard's input view together with its keyboard and candidate
 * views, and works out where they sit on screen. createInputView first destroys any earlier views,
 * then inflates new ones, registers each with the PopupWindowController and hands the keyboard to
 * the KeyboardSwitcher; destroyInputView undoes this and resets all visibility state. Visibility
 * and suppression changes only record pending animation codes and request a layout;
 * animateShowHide later plays those codes once and clears them. Visible-frame rectangles are
 * cached per key position and screen location until a configuration change or destroy, and
 * onComputeInsets reports the insets the input method service needs.
 */
package com.taltero.mobile.core.view;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.taltero.mobile.core.common.AnimationListenerAdapter;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyboardSwitcher;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CandidateView;
import com.taltero.mobile.core.service.EditorPackage;
import com.taltero.mobile.core.theme.ThemeManager;
import com.justsystems.atokmobile.pv.service.R;
import config.AppBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class InputViewManager {

    /**
     * visibleRect starts as an empty Rect, whose width is 0, so the first getVisibleFrame call
     * asks the window for its frame.
     */
    public InputViewManager(BaseAtokInputMethodService service) {
        visible = true;
        visibleRect = new Rect();
        attached = false;
        rectCache = new HashMap();
        lastRect = null;
        animationListener = new AnimationListenerAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The field is read when the animation ends, not when the listener is built, so a
                // candidate view destroyed during the animation is skipped.
                View candidate = candidateView;
                if (candidate != null) {
                    candidate.clearAnimation();
                    candidateView.flushPendingRelayout();
                }
            }

        };
        keyboardState = new KeyboardSwitcher(service);
    }

    /**
     * Moves only along Y; the float duration is cut to whole milliseconds, so 66.67 becomes 66.
     */
    private Animation createTranslateAnimation(int fromY, int toY, float duration, Interpolator animationInterpolator) {
        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, fromY, toY);
        animation.setDuration((long) duration);
        animation.setInterpolator(animationInterpolator);
        return animation;
    }

    /**
     * Returns null until the view exists and attachInputView has run. In landscape the rect last
     * returned by getRectForKey wins. A null visibleRect, set by invalidateRect, means a fresh
     * frame on every call with nothing kept. A zero width, at start or after
     * onConfigurationChanged, means the frame is fetched again and kept only if it is non-empty.
     * The rect handed back is the stored object itself.
     */
    private Rect getVisibleFrame(boolean useLastRect) {
        if (inputView == null || !attached) {
            return null;
        }
        if (AppBridge.isLandscape() && useLastRect && lastRect != null) {
            return lastRect;
        }
        if (visibleRect == null) {
            Rect rect = new Rect();
            inputView.getWindowVisibleDisplayFrame(rect);
            return rect;
        }
        if (visibleRect.width() == 0) {
            Rect rect = new Rect();
            inputView.getWindowVisibleDisplayFrame(rect);
            if (rect.width() > 0 && rect.height() > 0) {
                visibleRect = rect;
            } else {
                return null;
            }
        }
        return visibleRect;
    }

    public void requestInputLayout() {
        if (inputView == null) {
            return;
        } else {
            inputView.requestLayout();
            return;
        }
    }

    public void refreshInputView() {
        if (inputView == null) {
            return;
        } else {
            inputView.refreshHeight();
            return;
        }
    }

    public void resetContentMargins() {
        if (inputView == null) {
            return;
        }
        // Width resizing is switched off on every call, even when no margin needs clearing.
        inputView.setCanResizeWidth(false);
        android.view.ViewGroup.MarginLayoutParams margin = inputView.getContentMargin();
        // The candidate refresh and relayout happen only when a margin really changes.
        if (margin.leftMargin != 0 || margin.rightMargin != 0) {
            margin.leftMargin = 0;
            margin.rightMargin = 0;
            candidateView.refresh();
            inputView.requestLayout();
        }
    }

    public void setDragDistance(float distance) {
        if (inputView == null) {
            return;
        } else {
            DisplayMetrics displayMetrics = inputView.getResources().getDisplayMetrics();
            // Turns pixels into density-independent units, and drops the sign so drag direction
            // does not matter; 600 px at density 2 gives 300, which animateShowHide turns into a
            // 0.9 duration scale.
            swipeDistance = Math.abs(distance) / displayMetrics.density;
            return;
        }
    }

    /**
     * Code 3 leaves the candidate view as it is at the next animateShowHide; code 4 slides it out.
     */
    public void setHideAnimationType(boolean skipAnimation) {
        byte type;
        if (skipAnimation) {
            type = 3;
        } else {
            type = 4;
        }
        hideAnimation = type;
    }

    public void setKeyboardVisible(boolean keyboardVisible) {
        if (inputView == null) {
            return;
        }
        if (visible != keyboardVisible) {
            visible = keyboardVisible;
            byte type;
            // Becoming visible queues code 2, which hides the candidate view at once; becoming
            // hidden queues code 1, which leaves it alone.
            if (keyboardVisible) {
                type = 2;
            } else {
                type = 1;
            }
            hideAnimation = type;
            if (!keyboardVisible) {
                // 0 is View.VISIBLE, so the candidate view is shown again while the keyboard is
                // hidden.
                candidateView.setVisibility(0);
            }
            candidateView.requestLayout();
        }
    }

    public void setSuppressed(boolean suppress) {
        setSuppressedAnimated(suppress, true);
    }

    public void setSuppressedAnimated(boolean suppress, boolean animate) {
        if (inputView == null) {
            return;
        }
        // The flag flips even when animate is false; only the animation code is skipped then.
        if (suppressed != suppress) {
            suppressed = suppress;
            if (animate) {
                byte type;
                // Code 2 makes the keyboard enter from one full height above its place, and code 1
                // from one full height below.
                if (suppress) {
                    type = 2;
                } else {
                    type = 1;
                }
                showAnimation = type;
            }
            candidateView.requestLayout();
        }
    }

    protected void inflateViews(BaseAtokInputMethodService service, PopupWindowController controller) {
        keyboardView = (AtokKeyboardView) service.getLayoutInflater().inflate(R.layout.input, null);
        controller.addListener(keyboardView);
        candidateView = newCandidateView(service);
        // 4 is View.INVISIBLE: the candidate view keeps its layout space but is not drawn until it
        // is made visible.
        candidateView.setVisibility(4);
        controller.addListener(candidateView);
    }

    public boolean isCandidateViewShown() {
        if (inputView == null) {
            return false;
        }
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service.getSettings();
        int orientation = service.getResources().getConfiguration().orientation;
        boolean floating;
        boolean tabletLayout;
        // 1 is Configuration.ORIENTATION_PORTRAIT; every other orientation reads the landscape
        // settings.
        if (orientation == 1) {
            floating = settings.isFloatingPort();
            // The tablet flag follows the active layout: QWERTY mode, then ten-key layout, then
            // the saved mode, where family 1 picks the QWERTY setting and anything else the
            // ten-key one.
            if (keyboardState.isQwertyMode()) {
                tabletLayout = settings.isQwertyTabletPort();
            } else
            if (keyboardState.isTenkeyLayout()) {
                tabletLayout = settings.isTenkeyTabletPort();
            } else
            if (keyboardState.getSavedMode().family == 1) {
                tabletLayout = settings.isQwertyTabletPort();
            } else {
                tabletLayout = settings.isTenkeyTabletPort();
            }
        } else {
            floating = settings.isFloatingLand();
            if (keyboardState.isQwertyMode()) {
                tabletLayout = settings.isQwertyTabletLand();
            } else
            if (keyboardState.isTenkeyLayout()) {
                tabletLayout = settings.isTenkeyTabletLand();
            } else
            if (keyboardState.getSavedMode().family == 1) {
                tabletLayout = settings.isQwertyTabletLand();
            } else {
                tabletLayout = settings.isTenkeyTabletLand();
            }
        }
        boolean floatingKeyboard = settings.isFloatingKeyboard(orientation);
        boolean opening = inputView.getCandidateView().isOpening();
        boolean fullscreen = service.isFullscreenMode();
        // Floating must be on, and a tablet layout counts only with a floating keyboard. Floating
        // on, tablet layout on and floating keyboard off gives false, and so do an opening
        // candidate view and fullscreen mode.
        return floating && (floatingKeyboard || !tabletLayout) && !opening && !fullscreen;
    }

    public void updateLayoutSize(int width, int height) {
        inputView.showRepeatedToast(width, height);
    }

    public void setContentMarginOffset(boolean left, int margin) {
        if (inputView == null) {
            return;
        } else {
            // Only the named side changes; the other margin keeps its value.
            android.view.ViewGroup.MarginLayoutParams contentMargin = inputView.getContentMargin();
            if (left) {
                contentMargin.leftMargin = margin;
            } else {
                contentMargin.rightMargin = margin;
            }
            candidateView.refresh();
            // Width resizing is enabled here and disabled again by resetContentMargins.
            inputView.setCanResizeWidth(true);
            inputView.requestLayout();
            return;
        }
    }

    void animateShowHide() {
        // Both codes at 0 means no change is pending.
        if (hideAnimation == 0 && showAnimation == 0) {
            return;
        }
        if (inputView == null) {
            return;
        }
        CandidateView candidate = candidateView;
        View keyboard = keyboardView;
        // longer drags shorten the animation, down to a third of its length
        float durationScale = Math.max(1000F, 3000F - swipeDistance) / 3000F;
        Animation animation = null;
        if (showAnimation == 2) {
            animation = createTranslateAnimation(-keyboard.getMeasuredHeight(), 0, 200F * durationScale, interpolator);
        } else
        if (showAnimation == 1) {
            animation = createTranslateAnimation(keyboard.getMeasuredHeight(), 0, 200F * durationScale, interpolator);
        }
        if (animation != null) {
            keyboard.clearAnimation();
            keyboard.startAnimation(animation);
        }
        // A pending candidate relayout waits for the keyboard animation to end, through the
        // listener set in the constructor, so it does not run in the middle of it; with no
        // animation it runs now.
        if (candidate.isLayoutPending()) {
            if (animation != null) {
                animation.setAnimationListener(animationListener);
            } else {
                candidate.flushPendingRelayout();
            }
        }
        candidate.clearAnimation();
        if (hideAnimation == 2) {
            hideView(candidate);
        } else
        if (hideAnimation != 1 && hideAnimation != 3 && hideAnimation == 4) {
            slideOutView(candidate, durationScale);
        }
        // Clearing the codes and the drag distance makes each request play once and lets the next
        // animation start at full length.
        showAnimation = 0;
        hideAnimation = 0;
        swipeDistance = 0.0F;
    }

    void clearRectCache() {
        // A new map replaces the old one instead of emptying it.
        rectCache = new HashMap();
        lastRect = null;
    }

    public AtokInputView createInputView(BaseAtokInputMethodService service, PopupWindowController controller) {
        // Destroying first removes the old views' listeners from the controller before new ones
        // are added.
        destroyInputView(controller);
        inflateViews(service, controller);
        // Both the keyboard slide and the candidate slide-out use this decelerating interpolator.
        interpolator = AnimationUtils.loadInterpolator(service, android.R.anim.decelerate_interpolator);
        inputView = newInputView(service);
        controller.addListener(inputView);
        controller.setInputView(inputView);
        keyboardState.attachView(keyboardView);
        return inputView;
    }

    protected abstract AtokInputView newInputView(BaseAtokInputMethodService service);

    public void destroyInputView(PopupWindowController controller) {
        if (inputView != null) {
            removeViews(controller);
            controller.removeListener(inputView);
            inputView = null;
        }
        // The theme is released and the flags reset even when no input view existed.
        ThemeManager.getInstance().releaseCurrentTheme();
        visible = true;
        suppressed = false;
        // A fresh empty Rect, width 0, makes the next getVisibleFrame query the window again.
        visibleRect = new Rect();
        attached = false;
        clearRectCache();
    }

    protected void removeViews(PopupWindowController controller) {
        if (keyboardView != null) {
            controller.removeListener(keyboardView);
            keyboardView = null;
        }
        if (candidateView != null) {
            controller.removeListener(candidateView);
            candidateView = null;
        }
    }

    void invalidateRect() {
        // Null, unlike an empty Rect, makes getVisibleFrame fetch a new frame on every call
        // without storing it.
        visibleRect = null;
    }

    protected abstract CandidateView newCandidateView(BaseAtokInputMethodService service);

    public KeyboardSwitcher getKeyboardState() {
        return keyboardState;
    }

    public int getKeyboardHeight() {
        if (inputView == null) {
            return 0;
        } else {
            // Returns 0 before the views exist; otherwise the keyboard's current laid-out height,
            // which is 0 before its first layout.
            return keyboardView.getHeight();
        }
    }

    public int getLeftMargin() {
        if (inputView == null) {
            // -1 marks "no input view" apart from a real 0 margin; onConfigurationChanged depends
            // on this.
            return -1;
        } else {
            return inputView.getContentMargin().leftMargin;
        }
    }

    public int getRightMargin() {
        if (inputView == null) {
            return -1;
        } else {
            return inputView.getContentMargin().rightMargin;
        }
    }

    public Rect getVisibleFrame() {
        if (AppBridge.isLandscape()) {
            return getVisibleFrame(true);
        } else {
            return getVisibleFrame(false);
        }
    }

    public Rect getRectForKey(int x, int y) {
        // The cache key is a List compared by its contents: x and y, plus the view's screen
        // position once attached, so the same key after the keyboard moves gets its own entry.
        java.util.List list = new ArrayList();
        list.add(Integer.valueOf(x));
        list.add(Integer.valueOf(y));
        if (inputView != null && attached) {
            int location[] = new int[2];
            inputView.getLocationOnScreen(location);
            list.add(Integer.valueOf(location[0]));
            list.add(Integer.valueOf(location[1]));
        }
        boolean cached = rectCache.containsKey(list);
        Rect rect = null;
        if (cached) {
            rect = (Rect) rectCache.get(list);
        } else {
            rect = getVisibleFrame(false);
            if (rect != null) {
                // Only non-null frames are cached, so a failed lookup is retried next time.
                rectCache.put(list, rect);
            }
        }
        // Saved even when null; the landscape branch of getVisibleFrame reads it.
        lastRect = rect;
        return rect;
    }

    public Rect getInputRect(boolean full) {
        if (inputView == null) {
            // An empty Rect, never null, when no input view exists.
            return new Rect();
        } else {
            return inputView.getKeyboardRect(full);
        }
    }

    ViewGroup getInputView() {
        return inputView;
    }

    public int getInputBottom() {
        // Window coordinates: bottom edge = top Y + height, so a view at Y 1200 that is 600 tall
        // gives 1800; 0 before attachment.
        if (inputView != null && attached) {
            int location[] = new int[2];
            inputView.getLocationInWindow(location);
            return location[1] + inputView.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * What the current editor accepts.
     */
    public InputAttributes getInputAttributes() {
        // Wraps the current editor info on each call; nothing is cached.
        return new InputAttributes(BaseAtokInputMethodService.getInstance().getCurrentInputEditorInfo());
    }

    public static final class InputAttributes {
        private final android.view.inputmethod.EditorInfo info;

        InputAttributes(android.view.inputmethod.EditorInfo info) {
            this.info = info;
        }

        /**
         * True when the editor asks for ASCII characters only.
         */
        public boolean isAsciiOnly() {
            // A null EditorInfo gives false.
            return info != null && (info.imeOptions & android.view.inputmethod.EditorInfo.IME_FLAG_FORCE_ASCII) != 0;
        }
    }

    public boolean isKeyboardVisible() {
        return visible;
    }

    boolean isSuppressed() {
        return suppressed;
    }

    /**
     * 3 is Insets.TOUCHABLE_INSETS_REGION and 1 is TOUCHABLE_INSETS_CONTENT.
     */
    public void onComputeInsets(android.inputmethodservice.InputMethodService.Insets insets, KeyboardSettings settings) {
        if (inputView == null) {
            return;
        }
        if (attached) {
            InputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service.isInputViewShown()) {
                boolean opening = inputView.getCandidateView().isOpening();
                if (isCandidateViewShown()) {
                    int visibleHeight = inputView.getVisibleHeight();
                    int height = inputView.getHeight();
                    int width = inputView.getWidth();
                    android.view.ViewGroup.MarginLayoutParams margin = inputView.getContentMargin();
                    int leftInset;
                    // While the candidate view is opening, the touchable region spans the full
                    // width and ignores the side margins.
                    if (opening) {
                        leftInset = 0;
                    } else {
                        leftInset = margin.leftMargin;
                    }
                    int rightInset;
                    if (opening) {
                        rightInset = 0;
                    } else {
                        rightInset = margin.rightMargin;
                    }
                    int bottom = inputView.getKeyboardView().getBottom();
                    insets.touchableInsets = 3;
                    insets.touchableRegion.set(leftInset, height - visibleHeight, width - rightInset, bottom);
                    // Top insets equal to the full height mean the application is laid out as if
                    // the keyboard took no space.
                    insets.contentTopInsets = height;
                    insets.visibleTopInsets = height;
                } else {
                    int left = inputView.getLeft();
                    // Measured height 800 with visible height 500 gives a top of 300; everything
                    // above is transparent to the application.
                    int top = inputView.getMeasuredHeight() - inputView.getVisibleHeight();
                    int right = inputView.getRight();
                    int measuredHeight = inputView.getMeasuredHeight();
                    boolean candidateActive;
                    if (opening || keyboardView.isSipLayoutActive()) {
                        candidateActive = true;
                    } else {
                        candidateActive = false;
                    }
                    boolean specialApp = EditorPackage.isSpecialApp(service.getCurrentInputEditorInfo());
                    boolean oldMaximizing = settings.isOldMaximizingMethod();
                    boolean customMaximizing = specialApp || !oldMaximizing;
                    // Content touch insets are used only below API 28 with the old maximizing
                    // method on a normal app; all other cases use an explicit region.
                    if (!CompatUtils.isApi28OrNewer() && !customMaximizing) {
                        insets.touchableInsets = 1;
                    } else {
                        insets.touchableInsets = 3;
                        insets.touchableRegion.set(left, top, right, measuredHeight);
                    }
                    // With custom maximizing and an active candidate view, the content inset is
                    // left unchanged, so the application is not resized for it.
                    if (!customMaximizing || !candidateActive) {
                        insets.contentTopInsets = top;
                    }
                    insets.visibleTopInsets = top;
                }
            } else {
                // While the input view is hidden, both insets sit at its bottom edge.
                insets.contentTopInsets = inputView.getMeasuredHeight();
                insets.visibleTopInsets = inputView.getMeasuredHeight();
                insets.touchableInsets = 1;
            }
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (visibleRect != null) {
            // Collapsing the width to 0 makes getVisibleFrame fetch the frame again for the new
            // configuration.
            visibleRect.right = visibleRect.left;
            visibleRect.bottom = visibleRect.top;
        }
        clearRectCache();
        ThemeManager.getInstance().releaseCurrentTheme();
        // Cleared so the next attachInputView posts a relayout again.
        attached = false;
        if (candidateView != null) {
            android.view.ViewGroup.MarginLayoutParams layoutParams = (android.view.ViewGroup.MarginLayoutParams) candidateView.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            int leftMargin = getLeftMargin();
            int rightMargin = getRightMargin();
            // With no input view both getters return -1, and the candidate margins stay at 0.
            if (leftMargin >= 0 && rightMargin >= 0) {
                layoutParams.leftMargin = leftMargin;
                layoutParams.rightMargin = rightMargin;
            }
            candidateView.setLayoutParams(layoutParams);
            candidateView.refresh();
        }
    }

    void attachInputView() {
        if (inputView == null) {
            return;
        }
        // Only the first call after creation or a configuration change posts a relayout.
        if (!attached) {
            attached = true;
            inputView.post(new Runnable() {

                public void run() {
                    // The input view may be destroyed before the posted task runs.
                    if (inputView != null) {
                        inputView.requestLayout();
                    }
                }

            });
        }
    }

    protected void hideView(View view) {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        view.setVisibility(4);
    }

    protected void slideOutView(View view, float durationScale) {
        // Slides down by the view's height minus the visible height of the input view, from where
        // it stands.
        view.startAnimation(createTranslateAnimation(0, view.getHeight() - inputView.getVisibleHeight(), 200F * durationScale, interpolator));
    }

    /**
     * Drag length in density-independent units; shortens the next animation and is reset to 0
     * after it plays.
     */
    private float swipeDistance;
    protected AtokKeyboardView keyboardView;
    protected CandidateView candidateView;
    protected AtokInputView inputView;
    /**
     * 0 none; 1 or 2 slide the keyboard in from below or above.
     */
    private int showAnimation;
    /**
     * 0 none, 1 leave, 2 hide at once, 3 skip, 4 slide out; acted on by animateShowHide.
     */
    private int hideAnimation;
    private boolean visible;
    private Rect visibleRect;
    private boolean suppressed;
    private boolean attached;
    private Interpolator interpolator;
    /**
     * Maps a List of coordinates to the visible frame found for it.
     */
    private Map rectCache;
    private final KeyboardSwitcher keyboardState;
    private Rect lastRect;
    private android.view.animation.Animation.AnimationListener animationListener;
}
