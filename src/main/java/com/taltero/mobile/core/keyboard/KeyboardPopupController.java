/*
 * Runs a flick-input popup over a soft keyboard. Pressing a key that has flick codes lays out five
 * fan-shaped slots plus a sixth below the touch point, shows a small window in single-key view
 * (mode 1), and after a delay switches it to a ring view (mode 2). Moves pick the nearest slot and
 * send provisional text; release either commits and hides or fades the popup, or keeps it open for
 * the release timer to close. Three timers share the pressedKey and popup state: a commit handler,
 * a ring-switch handler and a release timer. The popup's own view feeds its touches back into
 * onPress, onRelease and onTouchMove.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import app.prefs.PreferenceReader;
import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.AnimationListenerAdapter;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.IntCycle;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopup;
import com.justsystems.atokmobile.pv.service.R;

/**
 * アークキーボード（フリック入力）のポップアップ管理クラス
 */
final class KeyboardPopupController extends FlickKeyboard {
    /**
     * Used as keyOrder: the entry at subPage becomes the label of the sixth slot.
     */
    private static final String[] kanaLabels = {"\u3000\u3000", "\u309b", "\u309c", "\u5c0f", "\u309b"};
    private static final String[] arrowLabelsUp = {"\u21e7", "\u21e9"};
    private static final String[] arrowLabelsDown = {"\u21e9", "\u21e7"};
    /**
     * Delay for message 2 on commitHandler, which sends the action captured at press time.
     */
    private static final int commitDelayMs = 50;

    private final KeyboardPopupWindow popupWindow;
    private final PopupContentView popupView;
    private final PopupKeyLayout popupKeys;
    
    // タイマー系
    private final Handler commitHandler;
    /**
     * Posts message 0, which turns the single-key view into the ring once hideDelayMs has passed.
     */
    private final Handler hideHandler;
    /**
     * Runs for outsideTouchFlag milliseconds after a release. Its timeout drops the held key and
     * fades or dismisses the popup.
     */
    private final DelayedAction releaseTimer;
    /**
     * fadeOutAnimation closes the ring and satelliteFadeOutAnimation closes the single-key view.
     * Both call dismissPopupWindow when they end, through one shared listener.
     */
    private final Animation fadeOutAnimation;
    private final Animation satelliteFadeOutAnimation;
    
    // 状態管理
    private AtokKey pressedKey; // 現在コントロール中のキー
    /**
     * Set on each first press. When keyRepeatEnabled is set and a later touch lands off the key,
     * onPress moves it to the key's center.
     */
    private Point anchorPoint = new Point(); // タッチ開始位置
    
    // 設定・フラグ
    private boolean dismissOnMenu;
    /**
     * When true, dismissOrHide always dismisses the window. When false, the window is kept and its
     * view is made invisible, and onKey dismisses it for codes -97 and -78.
     */
    private boolean keyRepeatEnabled;
    /**
     * When false, every hide path dismisses at once and no fade animation runs.
     */
    private final boolean multitapEnabled;
    /**
     * False when hideDelayMs is negative. showPopupWindow and scheduleHide then return at once, so
     * no popup window appears.
     */
    private final boolean timeoutEnabled;
    private final boolean designSimple;
    /**
     * A value of 0 makes scheduleHide switch to the ring at once, with no message posted.
     */
    private final int hideDelayMs;         // リング表示に切り替わるまでの時間
    /**
     * Also the duration passed to releaseTimer.
     */
    private final int outsideTouchFlag;    // 0 以外ならリング表示中のポップアップをタッチ可能にする
    /**
     * Squared-distance limit compared with the squared drift from anchorPoint. It is computed
     * once, on the first press, as two thirds of getKeyAreaSquared. For example, 9000 gives 6000,
     * so a move of 80 px (6400) resets the popup.
     */
    private int moveSlop; // どのくらい動いたらキャンセルとみなすか
    
    // 内部状態
    private boolean animating;
    /**
     * Copy of the window's shownAt, taken when a ring fade starts. The fade listener compares it
     * so that an old fade cannot dismiss a newer showing.
     */
    private long popupShownAt;
    /**
     * Static, so it is shared by every instance. It is set while the -52 key drives the popup,
     * returned by isCapsLock, and it lets the -52 key open a popup outside BEFORE_INPUT mode.
     */
    private static boolean shiftHeld;
    /**
     * Action captured by scheduleCommit. It is sent either when the commit message fires or
     * earlier through commitPendingState.
     */
    private IntCycle pendingState; // タイマー待ちの文字

    public KeyboardPopupController(BaseAtokInputMethodService service, AtokKeyboardBase keyboard) {
        super(service, keyboard);
        final KeyboardSettings settings = service.getSettings();

        // The keyboard mode picks the label set for the sixth slot.
        final KeyboardType definition = keyboard.keyboardMode;
        // キーボードの種類に応じた文字ラベル設定
        if (definition.mode == 2) {
            popupKeys =  new PopupKeyLayout(kanaLabels);
        } else if (definition.mode == 2) {
            popupKeys =  new PopupKeyLayout(arrowLabelsUp);
        } else {
            popupKeys =  new PopupKeyLayout(arrowLabelsDown);
        }
        // A negative delay disables the popup entirely (see timeoutEnabled).
        hideDelayMs = settings.getFlickGuideDelay();
        timeoutEnabled = hideDelayMs >= 0;
        outsideTouchFlag = settings.getMultitapDelay();

        // The timeout does what onRelease does after a committed selection. It also turns off the
        // ring's touchability so later touches go to the keyboard again.
        releaseTimer = new DelayedAction(this, outsideTouchFlag) {
            @Override
            protected void onTimeout() {
                releaseCurrentKey();
                pressedKey = null;
                sendKey(-51);
                popupWindow.setTouchable(false);
                popupWindow.setOutsideTouchable(false);
                popupWindow.update();
                // Records the current showing so the fade listener treats this fade as the live
                // one.
                popupShownAt = ((KeyboardPopupWindow) popupWindow).getShownAt();
                // Leaves a fade that is already running alone, so it is not restarted.
                if (popupView.getAnimation() == null) {
                    if (!multitapEnabled || !((KeyboardPopupWindow) popupWindow).isShown()) {
                        dismissPopupWindow();
                    } else {
                        popupView.startAnimation(fadeOutAnimation);
                    }
                }
            }
        };
        designSimple = settings.isDesignSimple();
        // When true, showAtAnchor centers the window on the pressed key's center instead of on the
        // touch point.
        keyRepeatEnabled = !settings.isGestureGuideAroundTouch();
        popupWindow = new KeyboardPopupWindow(service);
        popupView = new PopupContentView(service);
        // The wrapper gives popupView match-parent (-1) params, so the view fills the popup
        // window.
        final FrameLayout popupLayout = new FrameLayout(service);
        popupLayout.addView(popupView, new FrameLayout.LayoutParams(-1, -1));
        popupWindow.setContentView(popupLayout);
        dismissOnMenu = !settings.isGestureGuideShowFaster();

        final PreferenceReader pref = new PreferenceReader(service);
        // Fades are allowed only when the multitap toggle preference is off and the hide-faster
        // guide setting is false.
        multitapEnabled = !pref.getBoolean(R.string.pref_kbd_multitap_toggle_enable, false)
                && !settings.isGestureGuideHideFaster();

        fadeOutAnimation = AnimationUtils.loadAnimation(service, R.anim.short_fade_out);
        satelliteFadeOutAnimation = AnimationUtils.loadAnimation(service, R.anim.satellite_fade_out);
        // A fadeOutAnimation end is ignored if the window was shown again after the fade began. A
        // satelliteFadeOutAnimation end always dismisses.
        final AnimationListenerAdapter listener = new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                // 別の表示に対するフェードアウトなら何もしない
                if (animation == fadeOutAnimation
                        && ((KeyboardPopupWindow) popupWindow).getShownAt() != popupShownAt) {
                    return;
                }
                dismissPopupWindow();
            }
        };

        fadeOutAnimation.setAnimationListener(listener);
        satelliteFadeOutAnimation.setAnimationListener(listener);

        // Only message 2 is ever posted here, so any message sends pendingState.
        commitHandler = new Handler() {
            @Override
            public final void handleMessage(final Message msg) {
                sendText(pendingState, false);
            }
        };
        // Does nothing once no key is held. Otherwise it switches to the ring and, if
        // outsideTouchFlag is non-zero, makes the window touchable so the ring's own view receives
        // the touches.
        hideHandler = new Handler() {
            @Override
            public final void handleMessage(final Message msg) {
                if (pressedKey == null) return;
                popupKeys.mode = 2; // リング表示
                if (outsideTouchFlag != 0) {
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(true);
                }
                popupWindow.update();
                invalidatePopupView();
            }
        };
    }

    // --- Helpers ---
    private void resetPopupState() {
        // Sends any queued commit first so the captured action goes out before key -5. It then
        // clears the held key, closes the popup and stops the release timer.
        commitPendingState();
        sendKey(-5);
        releaseCurrentKey();
        pressedKey = null;
        dismissPopupWindow();
        releaseTimer.cancel();
    }
    /**
     * Sends only if the commit message is still queued. If the handler has already fired, the text
     * was sent and is not sent twice.
     */
    private void commitPendingState() {
        if (commitHandler.hasMessages(2)) {
            commitHandler.removeMessages(2);
            sendText(pendingState, false);
        }
    }

    /**
     * Always cancels a pending ring switch. The window itself stays while animating is set.
     */
    private void dismissPopupWindow() {
        hideHandler.removeMessages(0);
        if (popupWindow.isShowing() && !animating) {
            ((KeyboardPopupWindow) popupWindow).dismissOrHide();
        }
    }

    /**
     * Keys without flickCodes never open a popup. Key -52 opens one only in BEFORE_INPUT engine
     * mode or while shiftHeld is set. Every other flick key opens one.
     */
    private boolean isPopupKeyAllowed(final AtokKey key) {
        if (key.flickCodes == null) return false;
        if (key.getCode() == -52) {
            return getEngineMode() == AtokEngine.InputMode.BEFORE_INPUT || shiftHeld;
        }
        return true;
    }

    /**
     * Restarts the ring-switch countdown, so the ring appears hideDelayMs after the last slot
     * change.
     */
    private void updateHighlightAndInvalidate() {
        cancelHide();
        scheduleHide();
    }

    /**
     * Order matters here: stop the fade and clear the view's animation before showing, so no
     * leftover fade end dismisses the new window. The mode is set to single view after
     * showAtAnchor, and only then is the ring switch scheduled.
     */
    private void showPopupWindow() {
        if (!timeoutEnabled) return;
        animating = true;
        fadeOutAnimation.reset();
        popupView.clearAnimation();
        dismissPopupWindow();
        animating = false;
        ((KeyboardPopupWindow) popupWindow).showAtAnchor();
        popupKeys.mode = 1; // 単一キー表示
        scheduleHide();
    }

    /**
     * In ring view the window first stops taking touches. Either view is then faded out only when
     * fades are allowed and the window is in its shown state (the single view also needs the SIP
     * animation setting); otherwise it is dismissed at once.
     */
    private void hideOrAnimatePopup() {
        if (popupKeys.mode == 2) { // リング表示中なら
            popupWindow.setTouchable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.update();
            popupShownAt = ((KeyboardPopupWindow) popupWindow).getShownAt();
            if (!multitapEnabled || !((KeyboardPopupWindow) popupWindow).isShown()) {
                dismissPopupWindow();
            } else {
                popupView.startAnimation(fadeOutAnimation);
            }
        } else { // 単一キー表示中なら
            if (!multitapEnabled || !service.getSettings().isSipAnimation()
                    || !((KeyboardPopupWindow) popupWindow).isShown()) {
                dismissPopupWindow();
            } else {
                invalidatePopupView();
                popupView.startAnimation(satelliteFadeOutAnimation);
            }
        }
    }

    /**
     * Captures the action of the initial slot now and replaces any commit still queued.
     */
    private void scheduleCommit() {
        pendingState = popupKeys.selectedAction();
        commitHandler.removeMessages(2);
        commitHandler.sendEmptyMessageDelayed(2, commitDelayMs); // 50ms後にコミット
    }

    /**
     * Does nothing once the ring is showing or when the popup is disabled.
     */
    private void scheduleHide() {
        if (popupKeys.mode == 2) return;
        if (!timeoutEnabled) return;
        if (hideDelayMs == 0) {
            popupKeys.mode = 2;
            if (outsideTouchFlag != 0) {
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
            }
            popupWindow.update();
            invalidatePopupView();
        } else {
            hideHandler.removeMessages(0);
            hideHandler.sendEmptyMessageDelayed(0, hideDelayMs);
        }
    }

    private void cancelHide() {
        hideHandler.removeMessages(0);
    }

    private void invalidatePopupView() {
        popupView.invalidate();
    }

    // Override
    @Override
    public void reset() {
        super.reset();
        // The painter cache is rebuilt after the base reset, because it derives from the keyboard
        // view's current painter.
        popupView.painter = keyboardState.keyboardView.getPainter().createKeyCache();
    }

    // Touch Handling
    @Override
    public void onPress(final AtokKey key, final int x, final int y, final TouchEventInfo.TouchEventPool pool) {
        Logger.logNotice(this, "onPress : " + x + "," + y);
        // While the repeat popup is showing, this controller steps aside.
        if (repeatController.isShowing()) {
            super.onPress(key, x, y, pool);
            return;
        }
        if (pressedKey == null) {
            // The first press of a key: only keys flagged sendKeyEvent are considered.
            if (key != null && key.sendKeyEvent) {
                if (moveSlop == 0) {
                    moveSlop = KeyTouchHandler.getKeyAreaSquared(key) * 2 / 3;
                }
                if (isPopupKeyAllowed(key)) {
                    pressedKey = key;
                    anchorPoint.set(x, y);
                    // Builds the slot layout around the exact touch point before the window is
                    // positioned from it.
                    popupKeys.setupLayout(pressedKey, keyboardState, designSimple, anchorPoint);
                    shiftHeld = pressedKey.getCode() == -52;
                    scheduleCommit();
                    if (pressedKey == null) {
                        pressedKey = key; // 安全策
                        popupKeys.setupLayout(pressedKey, keyboardState, designSimple, anchorPoint);
                        shiftHeld = pressedKey.getCode() == -52;
                    }
                    // setCurrentKey runs before showPopupWindow because showAtAnchor reads
                    // pressedKey and anchorPoint.
                    setCurrentKey(key);
                    showPopupWindow();
                } else {
                    dismissPopupWindow();
                }
            }
        } else if (!releaseOthers(pool) && (popupKeys.mode == 2 || pressedKey.isInside(x, y))) {
            // A touch landing off the key shifts every slot point so the fan is centered on the
            // key.
            if (keyRepeatEnabled && !pressedKey.isInside(x, y)) {
                anchorPoint.set(pressedKey.x + pressedKey.width / 2, pressedKey.y + pressedKey.height / 2);
                popupKeys.offsetCenter(anchorPoint);
            }
            // forceReset is true here, so a tap near the center cycles to the next slot in the
            // same toggle group (nextSlot).
            if (popupKeys.onTouchPoint(x, y, true, false)) {
                final IntCycle newState = popupKeys.selectedAction();
                if (newState != IntCycle.EMPTY) sendText(newState, false);
                if (popupWindow.isShowing()) invalidatePopupView();
            }
            if (popupKeys.mode != 2) scheduleHide();
        } else {
            pressedKey = null;
            dismissPopupWindow();
            if (key == null || key.getCode() != -19) {
                sendKey(-51);
                onPress(key, x, y, pool);
                return;
            }
            if (popupKeys.mode != 2) scheduleHide();
        }
        // Any press stops the release timer that a previous release started.
        releaseTimer.cancel();
        if (!super.isEnabled() && pressedKey != null) releaseCurrentKey();
        super.onPress(key, x, y, pool);
    }

    @Override
    public void onRelease(final AtokKey key, final int x, final int y) {
        Logger.logNotice(this, "onRelease : " + x + "," + y);
        // Kept in a local because the branches below may clear pressedKey.
        final AtokKey activeKey = pressedKey;
        // A queued commit is sent before the release result so the text arrives in order.
        commitPendingState();
        if (activeKey == null) {
            // No held key means only the popup's display state needs closing.
            hideOrAnimatePopup();
        } else {
            shiftHeld = activeKey.getCode() == -52;
            // With redraw set, a release at the center gives hoveredSlot -4. selectedAction then
            // returns EMPTY (unless a slide is active), and the popup stays open until the release
            // timer closes it.
            popupKeys.onTouchPoint(x, y, false, true);
            final IntCycle newState = popupKeys.selectedAction();
            if (newState == IntCycle.EMPTY) {
                invalidatePopupView();
            } else {
                sendText(newState, false);
                sendKey(-51);
                pressedKey = null;
                releaseCurrentKey();
                hideOrAnimatePopup();
            }
            // Started in both branches. After a commit it closes a popup left open; after an EMPTY
            // result it ends the wait.
            releaseTimer.start();
            if (popupView.isShown()) keyboardState.invalidateKey(activeKey);
        }
        // A release before the ring appears cancels the pending switch.
        if (popupKeys.mode != 2) cancelHide();
        super.onRelease(key, x, y);
    }

    @Override
    public final boolean isCapsLock() {
        return shiftHeld;
    }

    @Override
    public void resetState() {
        Logger.logVerbose(this, "onCancel");
        pressedKey = null;
        releaseCurrentKey();
        shiftHeld = false;
        dismissPopupWindow();
        super.resetState();
    }

    @Override
    protected final void onKey(final AtokKey key) {
        // Keys are not sent while a popup key is held; its text goes out through sendText instead.
        if (pressedKey != null) return;
        if (!isPopupKeyAllowed(key)) {
            final int code = key.getCode();
            // Keys -19 and -18 leave shiftHeld unchanged; every other non-popup key clears it.
            if (code != -19 && code != -18) {
                shiftHeld = false;
                if (!dismissOnMenu && (code == -97 || code == -78)) {
                    popupWindow.dismiss();
                }
            }
            releaseTimer.cancel();
            super.onKey(key);
            // After -19 or -52 the release timer restarts.
            if (code == -19 || code == -52) {
                releaseTimer.start();
            }
        }
    }

    @Override
    public void onLongPress(final AtokKey key) {
        if (pressedKey == null) super.onLongPress(key);
    }

    @Override
    public void onTouchMove(final int x, final int y) {
        Logger.logNotice(this, "onMove : " + x + "," + y);
        if (pressedKey == null) {
            super.onTouchMove(x, y);
        } else {
            // Squared distance, compared with the squared threshold moveSlop, so no square root is
            // taken.
            final int d = (x - anchorPoint.x) * (x - anchorPoint.x) + (y - anchorPoint.y) * (y - anchorPoint.y);
            if (d > moveSlop) {
                resetPopupState();
                return;
            }
            int prev = popupKeys.hoveredSlot;
            if (popupKeys.onTouchPoint(x, y, false, false)) {
                // Moving straight from the center (-1) to beyond the outer radius (-2) cancels the
                // popup.
                if (prev == -1 && popupKeys.hoveredSlot == -2) {
                    resetPopupState();
                    return;
                }
                // Until the ring appears, each slot change restarts the ring-switch delay.
                if (popupKeys.mode != 2) updateHighlightAndInvalidate();
                // The press-time commit must go out before the newer provisional text.
                commitPendingState();

                final IntCycle newState = popupKeys.selectedAction();
                if (newState != IntCycle.EMPTY) sendText(newState, false);
                invalidatePopupView();
                // cancel reports whether the timer was pending; only a pending timer is restarted,
                // to extend its wait.
                if (releaseTimer.cancel()) releaseTimer.start();
            }
        }
    }

    @Override
    public void onMove(final AtokKey prev, final AtokKey key) {
        // Clears the pressed look of a key the finger slides onto when that key has no popup and
        // is neither a function key nor an enabled space key.
        if (currentKey != null && key != null && key.pressed && isPopupKeyAllowed(key) == false //
                && key.isFunctionKey() == false //
                && key.isSpaceKeyEnabled(service) == false) {
            key.onReleased(false);
            keyboardState.invalidateKey(key);
        }
        super.onMove(prev, key);
    }

    /** コンテンツ表示用ビュー */
    private final class PopupContentView extends View {
        /**
         * Replaced in reset so drawing follows the current keyboard painter.
         */
        private KeyPainter painter;
        /**
         * Shift applied while drawing when showAtAnchor clamps the window at a screen edge.
         */
        private int offsetX;
        private int offsetY;

        public PopupContentView(final Context context) {
            super(context);
            painter = keyboardState.keyboardView.getPainter().createKeyCache();
        }
        @Override
        public void draw(final Canvas canvas) {
            // The translation is undone afterwards so the canvas is left as it was received.
            canvas.translate(offsetX, offsetY);
            popupKeys.draw(canvas, painter);
            canvas.translate(-offsetX, -offsetY);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Read before super.onDetachedFromWindow. If detaching dropped or replaced the
            // animation, the earlier one is started again.
            final Animation a = getAnimation();
            super.onDetachedFromWindow();
            if (a != null && a != getAnimation()) startAnimation(a);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                // Turns popup-local coordinates into keyboard coordinates: add the window offset
                // and remove the drawing shift. Y also gets the keyboard view's vertical
                // correction.
                final int x = (int) event.getX() + popupWindow.offsetX - this.offsetX;
                final int y = (int) (event.getY() + popupWindow.offsetY - this.offsetY
                        + keyboardState.keyboardView.getVerticalCorrection());

                AtokKey touchKey;
                // In single view the key under the finger is looked up. In ring view the held key
                // is reported, so ring touches stay with it.
                if (popupKeys.mode != 2) {
                    touchKey = keyboardState.keyboardView.getAtokKeyboard().findKeyAt(x, y);
                } else {
                    touchKey = pressedKey;
                }

                if (!popupWindow.isShowing()) {
                    return false;
                }

                int action = event.getAction();
                // Codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE. CANCEL and OUTSIDE
                // are not passed to the controller but are still forwarded below.
                if (action == 0) {
                    KeyboardPopupController.this.onPress(touchKey, x, y, null);
                } else if (action == 1) {
                    KeyboardPopupController.this.onRelease(touchKey, x, y);
                } else if (action == 2) {
                    KeyboardPopupController.this.onTouchMove(x, y);
                }

                // Once no popup key is held, the event is moved to keyboard coordinates and passed
                // to the keyboard view, so the touch continues there.
                if (pressedKey == null) {
                    event.setLocation(x, y);

                    keyboardState.keyboardView.onTouchEvent(event);
                }

                return true;
            }
            return false;
        }
    }

    /** ポップアップウィンドウの実体 */
    private final class KeyboardPopupWindow extends BasePopup {
        /**
         * Set to the current time by each showAtAnchor; it identifies a showing for the fade
         * listener.
         */
        private long shownAt;
        /**
         * False while the window is dismissed or hidden by dismissOrHide. It also decides
         * allowsDismiss and whether fades may run.
         */
        private boolean shown = true;
        public int offsetX;
        public int offsetY;
        public KeyboardPopupWindow(final Context context) {
            super(context, 0, -1, 0);
            setBackgroundDrawable(null);
        }

        long getShownAt() {
            return shownAt;
        }
        boolean isShown() {
            return shown;
        }

        /**
         * Works out popupView's vertical drawing offset from the window's y. Negative y is
         * returned unchanged. Otherwise ajusted = y + height − nav bar height, clamped at 0 and
         * then corrected by guide mode and API level. Example: y 500, height 300, nav 100 gives
         * 700. On API 30+ in AUTO or SMALL mode with a screen height of 1000, 700 − 900 is
         * negative, so the result is 0.
         */
        private int adjustY(final int y) {
            if (y < 0) return y;
            final int navHeight = CompatUtils.getNavigationBarHeight(service);
            final int ajusted = y + getHeight() - navHeight;
            if (ajusted < 0) return 0;
            final KeyboardSettings.GuideCorrectMode mode = service.getSettings().getGuideCorrectMode();

            // AUTO mode before API 30 uses ajusted as is.
            if (mode == KeyboardSettings.GuideCorrectMode.MODE_AUTO
                    && !CompatUtils.isApi30OrNewer()) {
                return ajusted;
            }
            if (mode == KeyboardSettings.GuideCorrectMode.MODE_AUTO
                    || mode == KeyboardSettings.GuideCorrectMode.MODE_SMALL) {
                // Before API 30 with keyboard haptics on, the nav bar height is subtracted a
                // second time, clamped at 0.
                if (CompatUtils.isKeyboardHapticsEnabled()
                        && !CompatUtils.isApi30OrNewer()) {
                    final int np = ajusted - CompatUtils.getNavigationBarHeight(service);
                    return np <= 0 ? 0 : np;
                } else if (CompatUtils.isApi30OrNewer()) {
                    final int screenHeight = CompatUtils.getScreenHeight(service);
                    return ajusted - (screenHeight - navHeight) <= 0 ? 0 : ajusted
                            - (screenHeight - navHeight);
                }
            }

            // NONE mode with keyboard haptics on gives no offset.
            if (mode == KeyboardSettings.GuideCorrectMode.MODE_NONE
                    && CompatUtils.isKeyboardHapticsEnabled()) {
                return 0;
            }
            return ajusted;
        }

        @Override
        public void dismiss() {
            // Clears the held key before the base dismiss so no controller state refers to a
            // closed popup.
            releaseCurrentKey();
            pressedKey = null;
            super.dismiss();
        }

        @Override
        protected boolean allowsDismiss() {
            return shown;
        }

        @Override
        public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
            // Back sends key -5, still runs the base handling, and reports the event as consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                KeyboardPopupController.this.sendKey(-5);
                super.handleKeyDown(keyCode, event);
                return true;
            }
            return super.handleKeyDown(keyCode, event);
        }

        void dismissOrHide() {
            // The window is fully dismissed when dismissOnMenu is set or the input view is hidden.
            // Otherwise only its content is made invisible, once, and the window stays attached.
            if (dismissOnMenu || !service.isInputViewShown()) {
                shown = false;
                dismiss();
            } else if (shown) {
                releaseCurrentKey();
                pressedKey = null;
                shown = false;
                popupView.setVisibility(View.INVISIBLE);
                // On API 31+ the root view is hidden as well as the content.
                if (CompatUtils.isApi31OrNewer()) popupView.getRootView().setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sizes the window to a square of side 2 × textRadius centered on the key center or the
         * anchor. It then shows or moves it in window coordinates, shifting the drawing when it
         * crosses the keyboard's edges.
         */
        void showAtAnchor() {
            int decorYOffset;
            shownAt = System.currentTimeMillis();
            setTouchable(false);
            setOutsideTouchable(false);
            final View w = keyboardState.keyboardView;
            setWidth(popupKeys.textRadius * 2);
            setHeight(popupKeys.textRadius * 2);
            if (KeyboardPopupController.this.keyRepeatEnabled) {
                AtokKey key = pressedKey;
                offsetX = key.x + key.width / 2 - (popupKeys.textRadius);
                offsetY = key.y + key.height / 2 + keyboardState.keyboardView.getPaddingTop() - (popupKeys.textRadius);
            } else {
                offsetX = anchorPoint.x - (popupKeys.textRadius);
                offsetY = anchorPoint.y + keyboardState.keyboardView.getPaddingTop() - (popupKeys.textRadius);
            }
            int[] coordinates = new int[2];
            w.getLocationInWindow(coordinates);
            final int windowX = offsetX + coordinates[0];
            final int windowY = offsetY + coordinates[1];
            if (windowX < 0) {
                // Horizontal clamp example: window width 200 at x 950 in a 1080-wide view
                // overflows by 200 + 950 − 1080 = 70, and that amount is stored as the drawing
                // shift.
                popupView.offsetX = windowX;
            } else if (getWidth() + windowX >= w.getWidth()) {
                popupView.offsetX = getWidth() + windowX - w.getWidth();
            } else {
                popupView.offsetX = 0;
            }
            popupView.offsetY = adjustY(windowY);
            // pendingIndex and pending go to the painter's arc drawing. With no nav bar,
            // pendingIndex is worked out again from the window's bottom edge.
            popupKeys.pendingIndex = getHeight() - popupView.offsetY;
            popupKeys.pending = CompatUtils.getNavigationBarHeight(service) == 0;
            if (popupKeys.pending) {
                decorYOffset = getHeight() + windowY >= CompatUtils.getNavigationBarHeight(service) ? getHeight() + windowY - CompatUtils.getNavigationBarHeight(service) : 0;
                popupKeys.pendingIndex = getHeight() - decorYOffset;
            }
            // A content view hidden by dismissOrHide is made visible again before the window is
            // reused.
            if (!KeyboardPopupController.this.dismissOnMenu &&
                    popupView.getVisibility() !=
                    View.VISIBLE) {
                if (CompatUtils.isApi31OrNewer()) popupView.getRootView().setVisibility(View.VISIBLE);
                popupView.setVisibility(View.VISIBLE);
                popupView.invalidate();
            }
            // A window that is already showing is moved and resized in place rather than opened
            // again.
            if (isShowing()) {
                update(windowX, windowY, getWidth(), getHeight());
            } else {
                showAtLocation(w, 0, windowX, windowY);
            }
            if (!shown) {
                shown = true;
            }
            // Passes this window to the base keyboard's showPopup.
            KeyboardPopupController.this.showPopup(this);
        }
    }

    /** レイアウト計算とレンダリングを担当 */
    private static final class PopupKeyLayout {
        /**
         * Touch center that the slot points surround; draw maps it to the middle of the window.
         */
        Point center = new Point();
        /**
         * Slot distance from the center. The outer hit limit is 1.75 × radius.
         */
        private int radius;
        /**
         * Half the popup window's side; 1.4 or 1.5 × radius.
         */
        private int textRadius;
        private float startAngle;
        /**
         * Half the drawn size of a slot key; 3/8 of radius.
         */
        private int halfGap;
        /**
         * Distance from the center to the edge where slot keys begin; passed to arc drawing with
         * startAngle.
         */
        private int innerRadius;
        /**
         * (150 − gesture sensitivity) / 100, so 50 gives 1.0 and 100 gives 0.5, shrinking the fan.
         */
        private final float scale;

        private boolean compact;
        /**
         * True when the nav bar height is 0; passed with pendingIndex to drawArcKey.
         */
        private boolean pending = false;
        private KeyboardSettings prefs;
        private AtokKey anchorKey;
        /**
         * Five fan slots; every slot array has N + 1 entries, the last being the sixth slot below
         * the center.
         */
        private static final int N = 5;

        private CharSequence[] labels;
        private CharSequence[] altLabels;
        private final CharSequence[] slotLabels = new CharSequence[N + 1]; // 表示用
        private final CharSequence[] slotAltLabels = new CharSequence[N + 1];
        private int[] keyCodes;
        private int[] keyMeta;
        private final String[] keyOrder; // ページごとの6つ目のラベル

        private final Point[] slotPoints = new Point[N + 1]; // タッチ判定・描画位置
        /**
         * Each entry holds the absolute index into keyCodes for that slot, or -1 when the slot has
         * no code or label.
         */
        private final int[] slotEnabled = new int[N + 1];    // 有効なキーインデックス(-1=無効)

        private int pendingIndex;
        /**
         * 1 draws the single-key view and 2 draws the ring; any other value draws nothing.
         */
        int mode;

        // 状態
        private int subPage;        // 表示中のページ
        /**
         * Fan slot recorded when slideOn is set; selectedAction and drawRing add it to fixed
         * offsets.
         */
        private int labelIndex;
        int selectedSlot; // 現在の確定候補
        /**
         * -1 center, -2 beyond the outer radius, -3 a fan slot, -4 a release at the center or on
         * the sixth slot, N the sixth slot.
         */
        int hoveredSlot;  // 現在ホバー中のスロット
        /**
         * Slot chosen while slideActive is set; restored to selectedSlot when the slide ends.
         */
        private int lastSlot;
        int targetIndex = -1; // 現在のタッチ座標に最も近い点
        private String hoverText = ""; // 単一キー表示用

        // スライド操作（特殊入力）フラグ
        private boolean slideActive = false;
        private boolean slideOn = false;

        /**
         * Settings are read once here, so a sensitivity change affects only layouts built
         * afterwards.
         */
        public PopupKeyLayout(final String[] labels) {
            for (int i = 0; i < slotPoints.length; i++) {
                slotPoints[i] = new Point();
            }
            keyOrder = labels;
            // ジェスチャー感度設定を読み込む
            scale = (150 - BaseAtokInputMethodService.getInstance().getSettings().getGestureSensitivity()) / 100.f;
            prefs = BaseAtokInputMethodService.getInstance().getSettings();
        }

        private void setupLayout(AtokKey key, AtokKeyboardBase m, boolean simple, Point anchor) {
            compact = simple;
            anchorKey = key;

            // Example: a 90×120 key with scale 1 gives min(99, 200) = 99.
            radius = (int) (Math.min(key.width * 11 / 10, key.height * 5 / 3) * scale);

            // 新テーマ対応: テーマ設定に応じたレイアウト切り替え
            final ThemeBase theme = prefs.getCurrentTheme();
            if (theme.isNewTheme()) {
                // New themes always use 1.5 × radius; 99 gives 148.
                textRadius = radius * 15 / 10;
            } else {
                // 既存テーマ: 従来のレイアウト
                if (simple) {
                    textRadius = radius * 14 / 10; // Simple Modeの場合
                } else {
                    textRadius = radius * 15 / 10; // Classic Modeの場合
                }
            }

            final int x = anchor.x;
            final int y = anchor.y;

            // 5つのキーの座標を計算（扇状）
            // 角度配分: 180度, 135度, 90度, 45度, 0度
            float angle = (float) Math.PI;
            int r = radius; // 直径ではなく半径を使用
            final Point[] points = slotPoints;

            // Angles step from 180° down to 0° by 45°. Slot 0 lands left, slot 2 straight above
            // and slot 4 right, all at distance radius. y is subtracted because screen y grows
            // downward.
            for (int i = 0; i < N; i++, angle -= (float) (Math.PI / 4)) {
                points[i].set((int) (x + r * Math.cos(angle)), y - (int) (r * Math.sin(angle)));
            }
            // 6つ目（中央下）
            points[N].set(x, y + (radius + key.height) / 2);

            // 有効/無効設定
            slotEnabled[N] = (key.flickCodes.length > N) ? 0 : -1;
            center.set(x, y);

            // subPage must be 0 before fillSlots so the first page is shown.
            subPage = 0;
            labels = key.flickLabels;
            keyCodes = key.flickCodes;
            keyMeta = key.toggleGroups;
            altLabels = key.flickSubLabels;
            selectedSlot = 0;
            hoveredSlot = -1;
            slideActive = false;
            lastSlot = -1;
            targetIndex = -1;
            slideOn = false;

            // レイアウト計算
            halfGap = (radius * 3) / 8;
            innerRadius = (int) Math.sqrt((radius * radius) - (halfGap * halfGap));
            startAngle = 2 * (int) Math.toDegrees(Math.asin(halfGap / (double) innerRadius)) - 2;

            fillSlots(); // 初期ラベル充填
        }

        private static int distanceSquared(Point p, int x, int y) {
            return (x - p.x) * (x - p.x) + (y - p.y) * (y - p.y);
        }

        /**
         * スロットにラベルを割り当てる
         */
        private void fillSlots() {
            // 有効なコードを含む次のページへ送る（末尾を越えたら先頭へ）
            final int s = subPage;
            pages:
            for (subPage++;; subPage++) {
                final int t = subPage * N;
                if (keyCodes.length <= t) {
                    subPage = 0;
                    break;
                }
                for (int i = 0; i < N; i++) {
                    if (keyCodes[i + t] != 0) break pages;
                }
            }
            // Slots are filled from the page held in s. A slot is disabled when its index passes
            // the labels or its code is 0.
            for (int i = N, j = s * N; --i >= 0; ) {
                if (j + i >= labels.length) {
                    slotLabels[i] = null;
                    slotEnabled[i] = -1;
                    slotAltLabels[i] = null;
                } else {
                    slotLabels[i] = labels[j + i];
                    slotEnabled[i] = keyCodes[i + j] == 0 ? -1 : i + j;
                    if (altLabels != null && j + i < altLabels.length) {
                        slotAltLabels[i] = altLabels[i + j];
                    } else {
                        slotAltLabels[i] = null;
                    }
                }
            }
            // Keys on the keyboard's bottom edge never get the sixth slot.
            if ((anchorKey.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
                slotEnabled[N] = -1;
            }
            // The sixth slot shows the label for subPage, the page that a visit to it will bring
            // up.
            slotLabels[N] = keyOrder[subPage];

            // If the selected slot became disabled, the highest-numbered enabled fan slot is
            // selected, or 0 when none is enabled.
            if (slotEnabled[selectedSlot] < 0) {
                for (int i = selectedSlot = 0; i < N; i++) {
                    if (slotEnabled[i] >= 0) selectedSlot = i;
                }
            }
        }

        /**
         * Moves every slot point by the same amount as the center, keeping the fan's shape.
         */
        private void offsetCenter(final Point point) {
            final int diffX = point.x - center.x;
            final int diffY = point.y - center.y;
            for (int i = 0; i < slotPoints.length; i++) {
                slotPoints[i].offset(diffX, diffY);
            }
            center.set(point.x, point.y);
        }

        /**
         * Returns the keyCodes index to send, wrapped in IntCycle, and stores its label in
         * hoverText for the single view. At the center during a slide, the first code picks a
         * fixed index or an offset from lastSlot or labelIndex. A release at the center (-4)
         * otherwise gives EMPTY; every other case uses the selected slot's absolute index.
         */
        IntCycle selectedAction() {
            // 先頭コード（文字コード）で行を判別する
            if (slideActive && hoveredSlot == -1) {
                if (keyCodes[0] == 12354) {
                    hoverText = labels[22].toString();
                    return new IntCycle(keyCodes, keyMeta, 22);
                }
                if (keyCodes[0] == 12383) {
                    hoverText = labels[17].toString();
                    return new IntCycle(keyCodes, keyMeta, 17);
                }
                if (keyCodes[0] == 12399) {
                    hoverText = labels[lastSlot + 10].toString();
                    return new IntCycle(keyCodes, keyMeta, lastSlot + 10);
                }
            }
            if (slideOn && hoveredSlot == -1) {
                if (keyCodes[0] == 12354) {
                    hoverText = labels[labelIndex + 15].toString();
                    return new IntCycle(keyCodes, keyMeta, labelIndex + 15);
                }
                if (keyCodes[0] == 12363 || keyCodes[0] == 12373
                        || keyCodes[0] == 12383 || keyCodes[0] == 12399) {
                    hoverText = labels[labelIndex + 5].toString();
                    return new IntCycle(keyCodes, keyMeta, labelIndex + 5);
                }
                if (keyCodes[0] == 12420) {
                    hoverText = labels[labelIndex + 15].toString();
                    return new IntCycle(keyCodes, keyMeta, labelIndex + 15);
                }
                if (keyCodes[0] == 12431) {
                    if (labelIndex == 0) {
                        hoverText = "\u308e";
                        return new IntCycle(keyCodes, keyMeta, 3);
                    }
                    hoverText = "\uff5e";
                    return new IntCycle(keyCodes, keyMeta, 9);
                }
                if (keyCodes[0] == 12289) {
                    hoverText = "\u2026";
                    return new IntCycle(keyCodes, keyMeta, 9);
                }
                if (keyCodes[0] == 65288) {
                    if (labelIndex == 0) {
                        hoverText = "\u300c";
                        return new IntCycle(keyCodes, keyMeta, 5);
                    }
                    hoverText = "\u300d";
                    return new IntCycle(keyCodes, keyMeta, 6);
                }
            }
            if (hoveredSlot == -4) return IntCycle.EMPTY;
            hoverText = slotLabels[selectedSlot].toString();
            return new IntCycle(keyCodes, keyMeta, slotEnabled[selectedSlot]);
        }

        /**
         * ポップアップ描画メイン
         */
        public void draw(final Canvas canvas, final KeyPainter painter) {
            // Shifts the canvas so the center is drawn at (textRadius, textRadius), the middle of
            // the window. Example: center (400, 300) with textRadius 148 becomes (148, 148).
            int tx = center.x - textRadius;
            int ty = center.y - textRadius;

            canvas.translate(-tx, -ty);

            if (mode == 2) {
                drawRing(canvas, painter);
            } else if (mode == 1) {
                drawSingle(canvas, painter);
            }

            canvas.translate(tx, ty);
        }

        /** リング表示: 扇状表示 */
        private void drawRing(final Canvas canvas, final KeyPainter painter) {
            // Draws the background circle chosen by theme, then every enabled slot from the sixth
            // down to slot 0, and finally the center key.
            final int s = selectedSlot;
            final int t = hoveredSlot;
            final int a = radius;

            final int sr = halfGap;
            final int ir = innerRadius;
            final float sa = startAngle;

            final int ar = a + sr;
            final int cx = center.x;
            final int cy = center.y;

            // 新テーマ対応: テーマ設定に応じた色使用
            final ThemeBase theme = prefs.getCurrentTheme();
            if (theme.isNewTheme()) {
                // 新テーマ: テーマ色使用
                painter.drawCircle(canvas, center.x, center.y, textRadius, theme.accentTextColor);
            } else if (!compact) {
                painter.drawCircle(canvas, center.x, center.y, textRadius, Color.argb(100, 0, 0, 0));
            }

            final CharSequence[] texts = slotLabels;
            final CharSequence[] altTexts = slotAltLabels;

            // Each slot is drawn in plain style unless it is selected or hovered, in which case it
            // is drawn highlighted; the two styles are never both drawn for one slot.
            for (int i = N + 1; --i >= 0; ) if (slotEnabled[i] >= 0) {
                final Point p = slotPoints[i];
                final float angle = i * 45 + 180;
                int top;
                int bottom;
                // Side slots 0 and 4 span ±halfGap around their point. Upper slots 1 to 3 run from
                // above their point down to the center row. The sixth slot runs from the center
                // row down to radius + halfGap.
                switch (i) {
                case 0:
                case 4:
                    top = p.y - sr;
                    bottom = p.y + sr;
                    break;
                case 1:
                case 2:
                case 3:
                    top = p.y - sr;
                    bottom = cy;
                    break;
                default:
                    top = cy;
                    bottom = cy + ar;
                    break;
                }
                final int x1 = i == 1 ? p.x + 1 : p.x;
                final int y1 = p.y;
                if (s != i && t != i) {
                    if (i < N) {
                        painter.drawKey(canvas, x1, y1, sr, top, bottom, "", "", i,
                                false, true);
                        painter.drawArcKey(canvas, cx, cy, ir, pendingIndex,
                                angle, sa, top, bottom, "", false, textRadius, pending);
                        painter.drawKey(canvas, x1, y1, sr - 1, top, bottom,
                                texts[i], altTexts[i], i, false, false);
                    } else {
                        painter.drawArcKey(canvas, cx, cy, ar, pendingIndex,
                                90, 90, top, bottom, texts[i], false, textRadius, pending);
                    }
                }
                if (s == i || t == i) {
                    if (i < N) {
                        painter.drawKey(canvas, x1, y1, sr, top, bottom, "", "", i,
                                true, true);
                        painter.drawArcKey(canvas, cx, cy, ir, pendingIndex,
                                angle, sa, top, bottom, "", true, textRadius, pending);
                        painter.drawKey(canvas, x1, y1, sr - 1, top, bottom,
                                texts[i], altTexts[i], i, true, false);
                    } else {
                        painter.drawArcKey(canvas, cx, cy, ar, pendingIndex,
                                90, 90, top, bottom, texts[i], true, textRadius, pending);
                    }
                }
            }
            // The center key shows a slide label only while a slide is active and the first code
            // and page match. It is highlighted while hoveredSlot is -1.
            String text = "";
            if (slideActive) {
                if (keyCodes[0] == 12354)
                    text = labels[22].toString();
                if (keyCodes[0] == 12383)
                    text = labels[17].toString();
                if (keyCodes[0] == 12399)
                    text = labels[lastSlot + 10].toString();
            }

            if (slideOn) {
                final int c = keyCodes[0];
                final int n = subPage;
                if (n == 3) {
                    if (c == 12354 && n == 3) {
                        text = labels[labelIndex + 15].toString();
                    } else if (c == 12420) {
                        text = labels[labelIndex + 15].toString();
                    }
                } else if (n == 1) {
                    if (c == 12363 || c == 12373 || c == 12383 || c == 12399) {
                        text = labels[labelIndex + 5].toString();
                    } else if (c == 12431) {
                        text = labelIndex == 0 ? "\u308e" : "\uff5e";
                    } else if (c == 12289) {
                        text = "\u2026";
                    } else if (c == 65288) {
                        text = labelIndex == 0 ? "\u300c" : "\u300d";
                    }
                }
            }
            painter.drawKey(canvas, cx, cy, sr, cy - sr, cy + sr, text, "", N, t == -1, true);
        }

        /** 単一キー表示 */
        private void drawSingle(final Canvas canvas, final KeyPainter painter) {
            final int sr = halfGap;
            final String label = hoverText;
            int x;
            int y;
            // targetIndex -1 draws hoverText at the center, N draws it at the sixth slot, and any
            // other value draws it at the selected slot's point.
            int i = targetIndex;
            if (i == -1) {
                final int cx = center.x;
                final int cy = center.y;
                painter.drawKey(canvas, cx, cy, sr, cy - sr, cy + sr, label, "", N, true, false);
            } else if (i >= N) {
                final Point p = slotPoints[N];
                x = p.x;
                y = p.y;
                painter.drawKey(canvas, x, y, sr, y - sr, y + sr, label, "", -1, true, false);
            } else {
                final Point p = slotPoints[selectedSlot];
                x = p.x;
                y = p.y;
                painter.drawKey(canvas, x, y, sr, y - sr, y + sr, label, "", -1, true, false);
            }
        }

        /* 以下、ヘルパーメソッド群 */

        /** タッチ位置から選択状態を更新し、再描画が必要なら true を返す */
        boolean onTouchPoint(final int x, final int y, final boolean forceReset, final boolean redraw) {
            // Sorts the touch into outside, center, sixth slot or fan slot and updates the
            // selection. It returns true when a redraw is needed. forceReset marks a press and
            // redraw marks a release.
            final Point[] points = slotPoints;
            final int[] enabled = slotEnabled;
            int newTarget = -1;
            int min = Integer.MAX_VALUE;
            final int distToCenter = distanceSquared(center, x, y);
            // 3.0625 is 1.75², so the outer limit is 1.75 × radius; 99 gives about 173 px.
            if (distToCenter > radius * radius * 3.0625f) { // 外側領域
                if (hoveredSlot == -2) {
                    return false;
                }
                hoveredSlot = -2;
                return true;
            } else {
                // Finds the nearest enabled slot. The sixth slot's squared distance is scaled by
                // 2/3 and the selected slot's by 0.6, so both win ties more easily and the
                // selection does not flicker.
                for (int i = 0; i < points.length; i++) {
                    if (enabled[i] < 0) continue;
                    int d2 = distanceSquared(points[i], x, y);
                    if (i >= N)
                        d2 = d2 * 2 / 3;
                    else if (i == selectedSlot) d2 = (int) (d2 * 0.6f);
                    if (d2 < min) {
                        min = d2;
                        newTarget = i;
                    }
                }
                // The center wins when its squared distance is under half the best slot's score.
                // Example: 900 from the center against a slot score of 2000 gives 1800 < 2000, so
                // the center is chosen.
                if (distToCenter * 2 < min) newTarget = -1;
                final boolean refresh;
                if (newTarget == -1) {
                    final int h = redraw ? -4 : -1;
                    refresh = h != hoveredSlot || forceReset;
                    hoveredSlot = h;
                    // During a slide, a press or release leaves hoveredSlot at -1 so
                    // selectedAction returns the slide result; a plain move clears the selection
                    // instead.
                    if (slideActive || slideOn) {
                        if (forceReset || redraw) {
                            hoveredSlot = -1;
                        } else {
                            selectedSlot = -1;
                        }
                    } else {
                        // Without a slide, a press at the center cycles to the next slot in the
                        // same toggle group.
                        if (forceReset) nextSlot();
                    }
                } else if (newTarget >= N) {
                    final int h = redraw ? -4 : newTarget;
                    if (hoveredSlot != h) {
                        hoveredSlot = h;
                        // Reaching the sixth slot, except on release, ends slideOn and flips to
                        // the next page. For certain first codes on certain pages it starts
                        // slideActive; otherwise any active slide ends and the slot saved in
                        // lastSlot is restored.
                        if (h != -4) {
                            if (slideOn) {
                                slideOn = false;
                                selectedSlot = labelIndex;
                            }
                            final int c = keyCodes[0];
                            if ((c == 12354 && subPage == 3)
                                    || ((c == 12383 || c == 12399) && subPage == 1)) {
                                slideActive = true;
                                fillSlots();
                                lastSlot = selectedSlot;
                            } else {
                                if (slideActive) {
                                    selectedSlot = lastSlot;
                                    slideActive = false;
                                    lastSlot = -1;
                                }
                                fillSlots();
                            }
                        }
                        refresh = true;
                    } else refresh = false;
                } else {
                    refresh = hoveredSlot != -3 || selectedSlot != newTarget;
                    hoveredSlot = -3;
                    selectedSlot = newTarget;
                    if (slideActive) {
                        lastSlot = selectedSlot;
                    }
                    // For keys where isKanaKey is true, entering the slot turns slideOn on and
                    // remembers the slot in labelIndex.
                    if (isKanaKey(newTarget)) {
                        slideOn = true;
                        labelIndex = newTarget;
                    } else {
                        slideOn = false;
                    }
                    // A press or release on a fan slot clears all slide state, so the plain slot
                    // index is committed.
                    if (forceReset || redraw) {
                        slideActive = false;
                        lastSlot = -1;
                        slideOn = false;
                        labelIndex = -1;
                    }
                }
                // Stored for drawSingle, which picks its drawing position from it.
                targetIndex = newTarget;
                return refresh;
            }
        }

        /**
         * True for every slot when the first code is one of six values. For three other first
         * codes it is true only for the listed slots.
         */
        boolean isKanaKey(final int slot) {
            final int c = keyCodes[0];
            if (c == 12354
                    || c == 12363
                    || c == 12373
                    || c == 12383
                    || c == 12399
                    || c == 12420)
                return true;
            else if (c == 65288 && (slot == 0 || slot == 1))
                return true;
            else if (c == 12431 && (slot == 0 || slot == 4))
                return true;
            else if (c == 12289 && (slot == 4))
                return true;
            return false;
        }

        /**
         * Moves cyclically to the next enabled slot whose toggle group (keyMeta) equals that of
         * the starting entry. Wrapping past slot 4 brings up the next page through fillSlots. With
         * no keyMeta, any enabled slot matches. Example: groups 1, 1, 2 with slot 0 selected give
         * slot 1.
         */
        void nextSlot() {
            final int v = slotEnabled[selectedSlot];
            int i = selectedSlot, m = 0, mm = 0;
            do {
                if (++i >= N) {
                    i = 0;
                    fillSlots();
                }
                final int[] g = keyMeta;
                if (g != null && slotEnabled[i] >= 0 && v >= 0) {
                    m = g[v];
                    mm = g[slotEnabled[i]];
                }
            } while (slotEnabled[i] < 0 || m != mm);
            selectedSlot = i;
        }
    }
}
