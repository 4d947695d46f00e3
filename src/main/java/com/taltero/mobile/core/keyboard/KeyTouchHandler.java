/*
 * Turns touch callbacks on soft-keyboard keys into key codes, committed text, press feedback and
 * popups for the input method service. onPress decides how a touch is tracked: a function key or
 * an enabled space key becomes currentKey, which onTouchMove then drives and onRelease resolves.
 * Codes -30 and -31 start a horizontal drag that changes the keyboard height, and other keys go to
 * the repeat controller. Committed input flows from onCancel or handleKey into onKey and sendKey,
 * which hand codes to the service. currentKey, the slide flags and the reference coordinates are
 * shared state that onRelease and resetState clear.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.IntCycle;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopup;
import com.taltero.mobile.core.view.PopupListMenu;
import com.taltero.mobile.core.view.SettingPanelPopup;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Receives menu item choices through onItemSelected and sends each chosen code as a key.
 */
public class KeyTouchHandler implements PopupListMenu.ItemClickListener {

    /**
     * Chooses where showSpacePreview places its label: over the space key itself, or one key
     * height above it.
     */
    private enum SpaceMode {
        SPACE,
        SPACE_UPPER
    }

    /**
     * Service that receives every committed code and text, and supplies settings, resources,
     * engine state and popup hosting.
     */
    protected final BaseAtokInputMethodService service;

    /**
     * Keyboard instance
     */
    protected final AtokKeyboardBase keyboardState;

    /**
     * proxy of repeat process
     */
    protected final KeyPreviewController repeatController;

    /**
     * Key which is pressed and not yet released
     */
    protected AtokKey currentKey;

    /**
     * Cached coordinates, updated in {@link #onPress}
     */
    private int lastX, lastY;
    /**
     * Last key code
     */
    private int lastCode = -268435456;
    /**
     * Setting for Popup menu
     */
    private boolean showPopupSetting;
    /**
     * Label popup for the space-key swipe. It is created on first use in showSpacePreview, reused
     * afterwards, and closed only through dismissPopup.
     */
    private KeyPreviewPopup keyPopup = null;

    /**
     * display preview with finger
     */
    private final PreviewPopup keyPreview;
    /**
     * Set while a key with code -31 is held. onTouchMove then passes horizontal movement to
     * getExtraHeight with its sign unchanged, and handleKey and commitSequence commit nothing
     * until onRelease or resetState clears the flag.
     */
    private boolean slideUpActive = false;
    /**
     * Set while code -30 is held. It works like slideUpActive, but the movement factor is negated
     * before it reaches getExtraHeight.
     */
    private boolean slideDownActive = false;
    /**
     * X of the previous move during a -30/-31 drag, so each move reports only the change since the
     * last one; -1 when no drag is active.
     */
    private int swipeStartX = -1;
    /**
     * Horizontal distance in pixels that a function-key slide must travel from lastX before a
     * direction code fires; fixed in the constructor.
     */
    private int swipeThresholdX;
    /**
     * Vertical counterpart, checked against lastY only after both horizontal tests fail.
     */
    private int swipeThresholdY;


    public KeyTouchHandler(BaseAtokInputMethodService service, AtokKeyboardBase keyboardState) {
        this.service = service;
        this.keyboardState = keyboardState;
        this.repeatController = new KeyPreviewController(service, keyboardState);

        // -1 marks no slide start. onPress sets the real start only for function keys, and
        // handleSlide moves it after each committed direction.
        this.lastX = -1;
        this.lastY = -1;
        // Read once. When true, code -78 in onKey skips the change popup and is sent as a plain
        // key.
        this.showPopupSetting = service.getSettings().isMenuTypeDefault();
        DisplayMetrics dmMetrics = new DisplayMetrics();
        Display display = service.getWindow().getWindow().getWindowManager().getDefaultDisplay();
        display.getMetrics(dmMetrics);
        // xdpi is physical pixels per inch, so the threshold is one fifth of an inch: a 400 dpi
        // screen gives 80 px horizontally.
        this.swipeThresholdX = (int) ((dmMetrics.xdpi * 0.2f));
        this.swipeThresholdY = (int) ((dmMetrics.ydpi * 0.2f));

        // Finger preview for function-key slides, shown by handleSlide and dismissed on release or
        // by resetState.
        this.keyPreview = new PreviewPopup(service);
    }

    /**
     * Reset and prepare for reuse.
     */
    public void reset() {
        // Only the repeat controller's painter is refreshed; currentKey and the slide flags are
        // left as they are (see resetState for a full clear).
        repeatController.updatePainter();
    }

    /**
     * Called when a key is touched.
     *
     * @param key
     */
    public void onPress(final AtokKey key, int x, int y, TouchEventInfo.TouchEventPool touchEventPool) {
        // Tracking is decided in this order: a function key claims currentKey first, an enabled
        // space key claims it only if it is still free, and only an untracked press reaches the
        // repeat controller. A second finger landing while a key is tracked skips all three.
        Logger.logDebug(this, "onPress");

        // Clears any code stored by setLastCode during the previous touch, so onCancel's same-code
        // check applies only to the gesture that set it.
        lastCode = -268435456;

        // Forwarded before the enabled and null checks, so an open repeat popup sees the down
        // event even for keys that are ignored below.
        if (repeatController.isShowing()) {
            repeatController.onTouchDown(x, y);
        }

        if (!isEnabled() || key == null || !key.sendKeyEvent) {
            return;
        }

        // start slide input on a function key
        if (currentKey == null && key.isFunctionKey()) {
            // The start point is kept for handleSlide and handleSlideRelease, which measure every
            // direction against it.
            currentKey = key;
            lastX = x;
            lastY = y;
            keyboardState.keyboardView.setPreviewSuppressed(true);
        } else {
            // Any other press, including a second finger while a function key is held, turns the
            // preview back on.
            keyboardState.keyboardView.setPreviewSuppressed(false);
        }

        // start space key swipe
        if (currentKey == null && key.isSpaceKeyEnabled(service)) {
            // Skipped when a function key was just taken, so one touch is never both a slide and a
            // space swipe.
            currentKey = key;
        }

        // handle multiple tap.
        if (currentKey == null) {
            // Reached only when no key is tracked, so slide and space-swipe keys never enter
            // multi-tap.
            repeatController.onKeyDown(key.getCode());
        }

        // handle slide expand/reduce
        if (key.getCode() == -30) {
            // The lock keeps onMove from pressing other keys while the finger drags sideways, and
            // onTouchMove turns the drag into height changes.
            slideDownActive = true;
            swipeStartX = x;
            keyboardState.keyboardView.setPopupLocked(true);
            keyboardState.setArrowsPressed(true);
        } else if (key.getCode() == -31) {
            slideUpActive = true;
            swipeStartX = x;
            keyboardState.keyboardView.setPopupLocked(true);
            keyboardState.setArrowsPressed(true);
        }

        //display key background
        if (!key.pressed) {
            // Redrawn only when the pressed state actually changes.
            key.onPressed();
            keyboardState.invalidateKey(key);
        }
        // Feedback runs even when the key was already shown as pressed.
        playPressFeedback(key);
    }

    /**
     * Called when a key is released.
     *
     * @param touchKey
     * @param fromX
     * @param fromY
     */
    public void onRelease(AtokKey touchKey, int fromX, int fromY) {
        // The tracked key is resolved first, because handleSlideRelease and handleSwipeRelease
        // read currentKey and releaseCurrentKey then sets it to null.
        Logger.logDebug(this, "onRelease : " + touchKey);

        // check function key
        if (currentKey != null) {
            // The release point decides the code, not the key under the finger; touchKey is not
            // consulted here.
            if (currentKey.isFunctionKey()) {//function key
                handleSlideRelease(fromX, fromY);
            } else if (currentKey.isSpaceKeyEnabled(service)) { //space key swipe
                handleSwipeRelease(fromX, fromY);
            }
        }
        releaseCurrentKey();

        // Ends a -30/-31 height drag and unlocks popups, so onMove can press keys again.
        if (slideUpActive || slideDownActive) {
            slideUpActive = false;
            slideDownActive = false;
            swipeStartX = -1;
            keyboardState.keyboardView.setPopupLocked(false);
            keyboardState.setArrowsPressed(false);
        }

        repeatController.onTouchUp();

        if (touchKey == null) {
            return;
        }
        // touchKey may differ from currentKey. It is released with onReleased(true), while
        // currentKey was only un-pressed by releaseCurrentKey.
        if (touchKey.pressed) {
            touchKey.onReleased(true);
            keyboardState.invalidateKey(touchKey);
        }
    }

    /**
     * Handle events when some scroll happens.
     *
     * @param e1        First down motion event that started the scrolling.
     * @param e2        The move motion event that triggered the current onScroll.
     * @param distanceX The distance along the X axis that has been scrolled.
     * @param distanceY The distance along the Y axis that has been scrolled.
     * @return
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returns false for every scroll; overriding classes can claim the gesture.
        return false;
    }

    /**
     * Commits the key through handleKey unless lastCode blocks it. Example: a long press on code
     * 10 sends -60 and stores 10 as lastCode, so the following onCancel for that same key commits
     * nothing.
     */
    public void onCancel(AtokKey touchKey, boolean sendKeyEvent) {
        // The value -256 in lastCode suppresses commits for every key until the next onPress
        // resets it.
        if (lastCode == -256) {
            return;
        }
        if (touchKey.getCode() == lastCode) {
            return;
        }

        // While the repeat controller is selecting, a repeatable key commits only when
        // sendKeyEvent is true; enabled state is not checked on this path.
        if (touchKey.repeatable && repeatController.isSelecting()) {
            if (sendKeyEvent) {
                handleKey(touchKey, sendKeyEvent);
            }
        } else if (isEnabled()) {
            // All other keys commit only while the keyboard view is enabled.
            handleKey(touchKey, sendKeyEvent);
        }
    }

    /**
     * release multi other touch key event
     *
     * @param touchEventPool touch events
     * @return true if other keys released
     */
    protected final boolean releaseOthers(TouchEventInfo.TouchEventPool touchEventPool) {
        // With zero or one touch there is nothing besides the active pointer to release.
        if (touchEventPool == null || touchEventPool.size() <= 1) {
            return false;
        }
        boolean released = false;
        int activeIndex = touchEventPool.getActiveIndex();
        // Each non-active touch goes through onRelease with its own down coordinates before its
        // pool entry is reset; the active index is skipped.
        for (int index = 0; index < touchEventPool.size(); index++) {
            if (index == activeIndex) {
                continue;
            }
            TouchEventInfo otherEvent = touchEventPool.get(index);
            onRelease(otherEvent.getHitKey(), otherEvent.getDownX(), otherEvent.getDownY());
            otherEvent.reset();
            released = true;
        }
        // True when at least one other touch was released.
        return released;
    }

    final boolean showPopup(BasePopup popupDialog) {
        // Passes false as the second argument, where showMenuPopup passes true.
        return service.showPopup(popupDialog, false);
    }

    /**
     * release touched key
     */
    protected final void releaseCurrentKey() {
        // Sets pressed directly instead of calling onReleased, then redraws the key. Does nothing
        // when no key is tracked.
        if (currentKey != null) {
            currentKey.pressed = false;
            keyboardState.invalidateKey(currentKey);
            currentKey = null;
        }
    }

    public void onFinish() {
        // Only the repeat controller is reset; pressed keys and slide flags stay until resetState
        // or onRelease clears them.
        repeatController.reset();
    }

    //////////////////////////////////////////

    @Override
    public void onItemSelected(int code) {
        // Goes through sendKey, so menu codes get the same repeat consumption and space remapping
        // as typed keys.
        sendKey(code);
    }

    ///// handles for config ///////////////////
    protected final void setLastCode(int lastCode) {
        // Stores a code that onCancel then refuses to commit; onPress restores the initial value
        // on the next touch.
        this.lastCode = lastCode;
    }

    //// def for alternative //////////////////
    protected void playPressFeedback(AtokKey key) {
        Logger.logDebug(this, "doOnPressEffect");
        // Code -100 gets neither vibration nor sound.
        if (key == null || key.getCode() == -100) {
            return;
        }
        KeyboardSettings settings = service.getSettings();
        //vibrate
        Vibrator vibrator = settings.getVibrator();
        // Vibration and sound are independent: a missing vibrator still lets sound play, while a
        // missing audio manager stops only the sound.
        if (vibrator != null) {
            vibrator.vibrate(settings.getVibrationTime());
        }

        //sound
        AudioManager muteManager = settings.getAudioManager();
        if (muteManager == null) {
            return;
        }
        // Volume is the ring stream's level relative to its maximum; for example, level 5 of 10
        // plays effects at 0.5.
        int maxVolumn = muteManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        float currentVolume = (float) muteManager.getStreamVolume(AudioManager.STREAM_RING) / maxVolumn;
        // Space, return and both delete codes get their matching system click; any other code
        // plays the standard key sound.
        switch (key.getCode()) {
            case 32: // space
                muteManager.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, currentVolume);
                break;
            case 10: //return
                muteManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, currentVolume);
                break;
            case -5: // delete
            case -13:// delete
                muteManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, currentVolume);
                break;
            default:
                muteManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, currentVolume);
                break;
        }
    }

    /**
     * disable the key or not
     */
    protected boolean isDimmedKey(AtokKey key) {
        // Null keys count as not dimmed.
        return key != null && key.dimmed;
    }

    protected final AtokEngine.InputMode getEngineMode() {
        return service.getCurrentKeyState();
    }

    protected final char getLastChar() {
        return service.takeNextChar();
    }

    protected final void commitText(CharSequence text, boolean flashEngineBuf) {
        // Text is dropped silently when the keyboard view is disabled; the third argument to
        // onText is always false here.
        if (isEnabled()) {
            service.onText(text, flashEngineBuf, false);
        }
    }

    ///// public for caps/shift key ///////

    /**
     * is caps-lock on.
     *
     * @return
     */
    public boolean isCapsLock() {
        // Always false here; overriding classes may report a real caps-lock state.
        return false;
    }

    /******** private ****************/

    protected final boolean isEnabled() {
        // Enabled state comes from the keyboard view itself; disabling it leaves currentKey and
        // the pressed flags untouched.
        return this.keyboardState.keyboardView.isEnabled();
    }

    /**
     * Tells if the key has one of the codes 35, 42 or 48
     *
     * @param key
     * @return
     */
    protected final boolean isSpecialAction(AtokKey key) {
        // Null is treated as not special.
        if (key == null) {
            return false;
        }
        switch (key.getCode()) {
            case 35:
            case 42:
            case 48:
                return true;
        }
        return false;
    }

    protected final boolean isPopupShowing() {
        // This reads the view's lock flag, which slide drags and space swipes also set, so it is
        // true during those gestures as well.
        return this.keyboardState.keyboardView.isPopupLocked();
    }

    protected final void setCurrentKey(AtokKey key) {
        // Setting the same key again does nothing, avoiding an extra release and redraw.
        if (key == currentKey) {
            return;
        }
        // The previous key is released and redrawn before the new one is marked; null only clears
        // tracking.
        releaseCurrentKey();
        if (key != null) {
            key.pressed = true;
            keyboardState.invalidateKey(key);
            currentKey = key;
        }
    }

    /**
     * Clears all touch state: the tracked key, finger preview, repeat selection, space popup,
     * lock, slide flags and every key's pressed flag.
     */
    public void resetState() {
        releaseCurrentKey();
        if (keyPreview.isShowing()) {
            keyPreview.dismissPreview();
        }
        if (repeatController.isSelecting()) {
            repeatController.release();
        }
        dismissPopup();

        this.keyboardState.keyboardView.setPopupLocked(false);
        slideDownActive = false;
        slideUpActive = false;
        // Runs after setPopupLocked(false), matching showSpacePreview, which lifts the lock around
        // its own showPreview call.
        this.keyboardState.keyboardView.showPreview(0, 0, "");

        // Keys that are not AtokKey instances are skipped; only the pressed flag is cleared,
        // without redrawing.
        for (final Keyboard.Key key : this.keyboardState.getKeys()) {
            if (key instanceof AtokKey)
                ((AtokKey) key).pressed = false;
        }
    }

    protected boolean isRepeatableKey(AtokKey key) {
        return false;
    }

    /**
     * Flings are logged but never consumed.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Logger.logDebug(this, "onFling");
        return false;
    }

    protected final void sendKey(int code) {
        // An open repeat selection gets first refusal; a consumed code never reaches the service.
        if (repeatController.isSelecting()) {
            if (repeatController.isKeyConsumed(code)) {
                return;
            }
        }
        // Space becomes -61 whenever the service is not in direct mode; a space-swipe release
        // inside the key sends the same code.
        if (code == 32) {
            if (!service.isDirectMode()) {
                code = -61;
            }
        }
        // Special codes are replayed as synthetic ACTION_DOWN then ACTION_UP events through the
        // service's key handlers, but only while the engine is active; everything else is
        // committed directly.
        if (service.isAtokActive() && service.isSpecialKey(code)) {
            service.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            service.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            service.commitKey(code, null);
        }
    }

    protected final void sendText(IntCycle code, boolean flashEngineBuf) {
        // No enabled or tracking checks here, unlike commitText and commitSequence.
        service.commitComposing(code, flashEngineBuf);
    }

    /**
     * Turns a key into output: code -80 commits text, -78 may open the keyboard-change popup, and
     * any other code goes to sendKey. Keys with sendKeyEvent false produce nothing.
     */
    protected void onKey(final AtokKey key) {
        int code = key.getCode();
        if (!key.sendKeyEvent) {
            return;
        }

        // handle text
        if (code == -80) {
            // A text key with a null label commits nothing, even if it carries text. When both
            // exist, text takes precedence over the label.
            if (key.label != null) {
                boolean composingTag;
                // In the pictograph and symbol modes the engine buffer flag is passed as true; all
                // other modes pass false.
                switch (keyboardState.keyboardMode) {
                    case SYMBOL_PICTOGRAPH:
                    case SYMBOL_EMOTICON:
                    case SYMBOL_GENERAL:
                        composingTag = true;
                        break;
                    default:
                        composingTag = false;
                }
                CharSequence text = key.text;
                if (text != null) {
                    commitText(text, composingTag);
                } else {
                    commitText(key.label, composingTag);
                }
            }
        } else if (!showPopupSetting && key.getCode() == -78) {
            // Only keyboard families 3 and 1 open the popup, and never in a word-register field,
            // where -78 is sent as a key.
            int keyboardMode = keyboardState.keyboardMode.family;

            if (service.isWordRegisterField()) {
                sendKey(code);
            } else if ((keyboardMode == 3) || (keyboardMode == 1)) {
                ThemeBase config = service.getSettings().getCurrentTheme();
                // The layout is chosen from two theme flags, new or old theme and dark or light,
                // giving four possible XML resources.
                int xmlResId = config.isNewTheme() ?
                        config.isDark() ? R.xml.new_kbd_change_popup_dark
                                : R.xml.new_kbd_change_popup
                        : config.isDark() ? R.xml.kbd_change_popup_dark
                        : R.xml.kbd_change_popup;
                BasePopup popup = new KeyPopupWindow(service,
                        keyboardState.keyboardView, keyboardState.keyboardMode, xmlResId, key);

                // The popup is anchored to the bottom and lifted by the navigation bar height, by
                // the root window's bottom inset, or by nothing, depending on these platform
                // checks. A null inset object falls back to 0.
                if (CompatUtils.isKeyboardHapticsEnabled() && CompatUtils.isLegacyLayout()) {
                    int navBarHeight = CompatUtils.getNavigationBarHeight(service);
                    popup.showAtLocation(keyboardState.keyboardView, Gravity.BOTTOM, 0, navBarHeight);
                } else if (CompatUtils.isApi30OrNewer()) {
                    WindowInsets rootWindowInsets = keyboardState.keyboardView.getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        int inset = rootWindowInsets.getSystemWindowInsetBottom();
                        popup.showAtLocation(keyboardState.keyboardView, Gravity.BOTTOM, 0, inset);
                    } else {
                        popup.showAtLocation(keyboardState.keyboardView, Gravity.BOTTOM, 0, 0);
                    }
                } else {
                    popup.showAtLocation(keyboardState.keyboardView, Gravity.BOTTOM, 0, 0);
                }
                // Registered with the service after being shown.
                showPopup(popup);
            } else {
                sendKey(code);
            }
        } else {
            sendKey(code);
        }
    }

    /**
     * Three gates stop the commit: an active height drag, a different key being tracked, or the
     * tracked key itself arriving with sendKeyEvent false.
     */
    protected void handleKey(final AtokKey key, boolean sendKeyEvent) {
        if (slideUpActive || slideDownActive) {
            return;
        } else if (currentKey != null && currentKey != key) {
            return;
        } else if (currentKey != null && !sendKeyEvent) {
            return;
        }
        onKey(key);
    }

    /**
     * Commits multi-character input. It is dropped while a key is tracked or a height drag is
     * active, and an empty sequence becomes IntCycle.EMPTY rather than a new IntCycle.
     */
    protected final void commitSequence(CharSequence chars) {
        if (currentKey != null) return;
        if (slideUpActive || slideDownActive) return;
        IntCycle codes = (chars.length() == 0) ? IntCycle.EMPTY : new IntCycle(chars);
        service.commitComposing(codes, false);
    }

    /**
     * Codes -97 and -84 open the menu. Return (10) sends -60 unless the engine is in BEFORE_INPUT,
     * and records 10 in lastCode so the later onCancel does not also commit it. Other codes do
     * nothing.
     */
    public void onLongPress(AtokKey key) {
        final int funcNum = key.getCode();
        switch (funcNum) {
            case -97:
            case -84:
                showMenuPopup();
                break;
            case 10:
                if (service.getCurrentKeyState() != AtokEngine.InputMode.BEFORE_INPUT) {
                    sendKey(-60);
                    setLastCode(key.getCode());
                }
                break;
        }
    }

    /**
     * Dispatch order matters: a tracked key consumes the move entirely, so multi-tap and height
     * handling only see untracked touches.
     */
    public void onTouchMove(int x, int y) {
        // process swipe
        if (currentKey != null) {
            if (currentKey.isFunctionKey()) {
                handleSlide(x, y);
            } else if (currentKey.isSpaceKeyEnabled(service)) {
                handleSpaceDrag(x, y);
            }
            return;
        }

        // process multiple tap
        if (repeatController.isSelecting()) {
            // Multi-tap and height dragging are not exclusive; both run if both are active.
            repeatController.onTouchMove(x, y);
        }

        // handle for slide expand/reduce
        if (slideDownActive || slideUpActive) {
            Logger.logWarning("x=" + x + " / prev=" + swipeStartX + " = " + (x - swipeStartX));
            // Movement is scaled by 5 with integer division: dx 12 gives 2 and dx -4 gives 0.
            // swipeStartX still advances to x, so drags of under 5 px per event pass no change.
            int moveFactor = (x - swipeStartX) / 5;
            if (slideUpActive) {
                // The up slide passes the factor as is and the down slide negates it, so the same
                // finger direction has opposite effects.
                keyboardState.getExtraHeight(moveFactor);
            } else {
                keyboardState.getExtraHeight(moveFactor * -1);
            }
            swipeStartX = x;
        }
    }

    /**
     * Runs when the finger moves from oldKey to newKey; nothing happens while a key is tracked.
     */
    public void onMove(AtokKey newKey, AtokKey oldKey) {
        Logger.logDebug(this, "onMove");
        if (currentKey != null) {
            return;
        }
        // group key process
        if (oldKey != null && oldKey.pressed) {
            // When oldKey has a group name, every pressed key in that group is released, not only
            // oldKey; only oldKey is then redrawn.
            final String groupName = oldKey.groupName;
            if (groupName != null) {
                final int keyCount = this.keyboardState.atokKeys.size();
                for (int index = 0; index < keyCount; ++index) {
                    final AtokKey key = (AtokKey) this.keyboardState.atokKeys.get(index);
                    if (key.pressed && groupName.equals(key.groupName)) {
                        key.onReleased(false);
                    }
                }
            } else {
                oldKey.onReleased(false);
            }

            keyboardState.invalidateKey(oldKey);
        }

        // if multi tap still showing return.
        if (repeatController.isSelecting()) {
            // The old key is released first, but no new key is pressed while a repeat selection or
            // locked popup is active.
            return;
        }

        if (isPopupShowing()) {
            return;
        }

        if (newKey != null) {
            // Disabled keyboards and already pressed keys are left alone.
            if (isEnabled() && !newKey.pressed) {
                newKey.onPressed();
                keyboardState.invalidateKey(newKey);
            }
        }
    }

    /**
     * Squares twice the key's width plus height: a 60 by 80 key gives 280, returning 78400.
     */
    protected static final int getKeyAreaSquared(AtokKey key) {
        final int w = (key.width + key.height) * 2;
        return w * w;
    }

    /**
     * A release above the key's top edge and within its horizontal span sends -62, a release
     * inside sends -61, and any other point sends nothing. The space popup is closed and the lock
     * lifted either way.
     */
    private void handleSwipeRelease(int x, int y) {
        AtokKey key = currentKey;
        if (x >= key.x && x <= key.x + key.width && y < key.y) {
            sendKey(-62);
        } else if (key.isInside(x, y)) {
            sendKey(-61);
        }
        dismissPopup();
        keyboardState.keyboardView.setPopupLocked(false);
    }

    /**
     * Decides the committed code from the release point. Inside the key with no preview showing
     * commits the key's first code; otherwise horizontal moves beyond the threshold from lastX win
     * over vertical ones. Example: threshold 80, lastX 200, release at x 110 commits -17.
     */
    private void handleSlideRelease(int x, int y) {
        int key = Integer.MAX_VALUE;
        AtokKey currKey = currentKey;
        if (currKey.isInside(x, y) && !keyPreview.isShowing()) {
            key = currKey.codes[0];
        } else if (x < lastX - swipeThresholdX) {
            key = -17;
        } else if (x > lastX + swipeThresholdX) {
            key = -18;
        } else if (y < lastY - swipeThresholdY) {
            key = -15;
        } else if (y > lastY + swipeThresholdY) {
            key = -16;
        }
        if (key != Integer.MAX_VALUE) {
            // Committed directly through the service, bypassing sendKey's repeat check and space
            // remapping.
            service.commitKey(key, null);
        }
        if (keyPreview.isShowing()) {
            keyPreview.dismissPreview();
        }
    }

    /**
     * Keeps the lock on while the finger stays on or straight above the space key, and updates the
     * label popup. Leaving both areas abandons the swipe, so onRelease finds no tracked key and
     * commits nothing from it.
     */
    private void handleSpaceDrag(int x, int y) {
        int offsetX;
        final AtokKey currKey = this.currentKey;
        this.keyboardState.keyboardView.setPopupLocked(true);
        if (currentKey.isInside(x, y)) {
            showSpacePreview(SpaceMode.SPACE);
        } else if ((offsetX = currKey.x) <= x && x <= (offsetX + currKey.width) && y <= currKey.y) {
            showSpacePreview(SpaceMode.SPACE_UPPER);
        } else {
            releaseCurrentKey();
            dismissPopup();
            this.keyboardState.keyboardView.setPopupLocked(false);
        }
    }

    /**
     * Acts only once the finger leaves the key or the preview is already up. Each direction code
     * is committed when the finger passes the threshold from lastX or lastY, and the reference
     * point then moves to the finger, so a long drag repeats the code. Example: threshold 80,
     * lastX 200, moving to x 290 commits -18 and sets lastX to 290.
     */
    private final void handleSlide(int x, int y) {
        int keyType = Integer.MAX_VALUE;
        final AtokKey currKey = currentKey;
        if (currKey.isInside(x, y) && !keyPreview.isShowing()) {
            return;
        }
        if (!keyPreview.isShowing()) {
            // Seeds the label with the key's own text before any direction label replaces it.
            keyPreview.setPreviewText(currKey.text.toString());
        }
        Resources resources = service.getResources();
        if (x < lastX - swipeThresholdX) {
            keyType = -17;
            keyPreview.setPreviewText(resources.getString(R.string.key_prev_left));
        } else if (x > lastX + swipeThresholdX) {
            keyType = -18;
            keyPreview.setPreviewText(resources.getString(R.string.key_prev_right));
        } else if (y < lastY - swipeThresholdY) {
            keyType = -15;
            keyPreview.setPreviewText(resources.getString(R.string.key_prev_up));
        } else if (y > lastY + swipeThresholdY) {
            keyType = -16;
            keyPreview.setPreviewText(resources.getString(R.string.key_prev_down));
        }
        // Shown on every qualifying move, even when no threshold was crossed, so the preview
        // follows the finger.
        this.keyPreview.showPreview(x, y);
        if (keyType != Integer.MAX_VALUE) {
            service.commitKey(keyType, null);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Builds and shows the settings menu, then counts the opening in default shared preferences.
     */
    private void showMenuPopup() {
        Resources resources = service.getResources();
        LayoutInflater inflater = service.getLayoutInflater();
        LinearLayout menuView = (LinearLayout) inflater.inflate(R.layout.popup_menu_atok, null);
        SettingPanelPopup panelPopup;
        if (service.getSettings().isSpecialOwnMargin()) {
            // The setting panel layout is inserted as the menu's second child; apart from that,
            // both branches build the same popup.
            menuView.addView(inflater.inflate(R.layout.popup_menu_setting_panel, null), 1);
            panelPopup = new SettingPanelPopup(menuView, this, R.style.AnimationDefaultPopup);
        } else {
            panelPopup = new SettingPanelPopup(menuView, this, R.style.AnimationDefaultPopup);
        }
        service.showPopup(panelPopup, true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
        // count how often the menu was opened
        final String name = resources.getString(R.string.pref_atokmenu_open_count);
        // A missing counter starts at 0; commit writes synchronously before the method returns.
        int scoreNow = preferences.getInt(name, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, scoreNow + 1);
        editor.commit();
    }

    /**
     * Picks the label text and anchor for the current space key. SPACE shows the key's text only
     * when input is disabled, at the key's top centre. SPACE_UPPER sits one key height higher and
     * shows one of two strings, chosen by whether the first reading character is a space.
     */
    private void showSpacePreview(final SpaceMode spMode) {
        if (currentKey == null) {
            return;
        }
        boolean disabled = keyboardState.isInputDisabled();
        Resources res = service.getResources();
        String str = "";
        AtokKey key = currentKey;
        int x = 0, y = 0;
        switch (spMode) {
            case SPACE: {
                if (disabled) {
                    CharSequence label = key.text;
                    str = label != null ? label.toString() : "";
                }
                x = key.x + key.width / 2;
                y = key.y;
                break;
            }
            case SPACE_UPPER: {
                char spaceChar = service.getFirstReadingChar();
                str = (spaceChar == ' ')
                        ? res.getString(R.string.key_prev_space_full)
                        : res.getString(R.string.key_prev_space_half);
                x = key.x + key.width / 2;
                y = key.y - key.height;
                break;
            }
            default:
                key = null;
                break;
        }
        if (key == null) {
            return;
        }
        // When input is disabled, the keyboard view's own preview is used, with the lock lifted
        // just around the call and restored after; otherwise the reusable label popup is shown.
        if (disabled) {
            keyboardState.keyboardView.setPopupLocked(false);
            keyboardState.keyboardView.showPreview(x, y, str);
            keyboardState.keyboardView.setPopupLocked(true);
        } else {
            if (keyPopup == null) {
                keyPopup = new KeyPreviewPopup(service, keyboardState.keyboardView);
            }
            keyPopup.showLabel(keyboardState.keyboardView, x, y, str);
        }
    }

    private void dismissPopup() {
        // Closes only the space-swipe label popup; the finger preview is dismissed separately.
        PopupWindow popupWindow = keyPopup;
        if (popupWindow != null && popupWindow.isShowing()) {
            keyPopup.dismiss();
        }
    }

    /**
     * display preview with finger on key
     */
    private final class PreviewPopup extends BasePopup {
        /**
         * Sum of the background's left and right padding, added to the popup width and used to
         * centre it.
         */
        private final int horizontalPadding;
        /**
         * Sum of the top and bottom padding, included in the computed height and in the upward
         * offset.
         */
        private final int verticalPadding;
        private final int minWidth;
        private final int prefHeight;
        /**
         * Extra upward shift applied when placing the preview.
         */
        private final int offset2;
        private final PreviewView previewView;

        public PreviewPopup(Context context) {
            super(context, BasePopup.shadowColor, ViewGroup.LayoutParams.MATCH_PARENT, R.style.AnimationKeyPreview);
            Resources resources = context.getResources();
            Drawable backDrawable = resources.getDrawable(R.drawable.preview_back);
            Rect rect = new Rect();
            backDrawable.getPadding(rect);
            this.horizontalPadding = rect.left + rect.right;
            this.verticalPadding = rect.top + rect.bottom;
            this.minWidth = resources.getDimensionPixelSize(R.dimen.key_preview_min_width);
            this.prefHeight = context.getResources().getDimensionPixelSize(R.dimen.key_preview_pref_height);
            this.offset2 = context.getResources().getDimensionPixelSize(R.dimen.key_preview_offset);

            this.setBackgroundDrawable(backDrawable);
            // Neither focusable nor touchable, so the preview never takes input from the keyboard
            // underneath.
            this.setFocusable(false);
            this.setTouchable(false);
            this.setOutsideTouchable(false);

            this.previewView = new PreviewView(context);
            this.setContentView(previewView);
        }

        /**
         * Key events are never handled by the preview.
         */
        @Override
        public boolean handleKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean handleKeyUp(int keyCode, KeyEvent event) {
            return false;
        }

        void dismissPreview() {
            this.dismiss();
        }

        void setPreviewText(String paramCharSequence) {
            this.previewView.text = paramCharSequence;
        }

        /**
         * Converts a point in keyboard-view coordinates to window coordinates, centres the preview
         * horizontally on it and places it above. The first show sizes the popup, clamping to
         * minWidth and prefHeight, and resets the text to the current key's text, replacing any
         * direction label set just before. Later calls only move it and keep the original size.
         */
        void showPreview(int x, int y) {
            int previewWidth = 0, previewHeight = 0;
            int[] coordinates = new int[2];
            // Window offset of the keyboard view, added so popup coordinates match the window
            // rather than the view.
            keyboardState.keyboardView.getLocationInWindow(coordinates);

            KeyTouchHandler.PreviewView preview = this.previewView;
            previewWidth = ((int) preview.getTextWidth());
            // One line of text plus vertical padding and one pixel; only padding plus one when the
            // text is null.
            previewHeight = ((int) preview.getLineHeight() + verticalPadding + 1);
            x = x - previewWidth / 2 - horizontalPadding / 2 + coordinates[0];
            y = y - previewHeight - verticalPadding / 2 - offset2 + coordinates[1];
            if (!isShowing()) {
                if (previewWidth < minWidth) {
                    previewWidth = minWidth;
                }
                if (previewHeight < prefHeight) {
                    previewHeight = prefHeight;
                }

                this.setWidth(previewWidth + horizontalPadding);
                this.setHeight(previewHeight);

                this.setPreviewText(currentKey.text.toString());

                // Gravity 0 positions the popup by its top-left corner; the computed y is shifted
                // up again by the clamped height.
                showAtLocation(keyboardState.keyboardView, 0, x, y - previewHeight);
                KeyTouchHandler.this.showPopup(this);
            } else {
                getContentView().invalidate();
                // Repositions using the popup's current size, so the width does not follow a
                // longer label.
                update(x, y - keyPreview.getHeight(), keyPreview.getWidth(), keyPreview.getHeight());
            }
        }
    }

    /**
     * Draws one line of text centred inside the preview popup; the text stays null until
     * setPreviewText is called.
     */
    private final class PreviewView extends View {
        private final boolean fontBold;
        private String text;

        private final Paint paint;

        private PreviewView(Context context) {
            super(context);
            fontBold = true;
            text = null;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(context.getResources().getDimension(R.dimen.key_preview_font_pref));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
        }

        /**
         * Zero for null text, so an empty preview gets only padding height.
         */
        float getLineHeight() {
            float result = 0;
            if (text == null) {
                return result;
            }
            result = paint.getFontSpacing();
            return result;
        }

        float getTextWidth() {
            return text == null ? 0 : paint.measureText(text);
        }

        @Override
        public void draw(Canvas paramCanvas) {
            Rect localRect = new Rect(0, 0, getWidth(), getHeight());
            // Clipping to the view bounds keeps long text inside the popup.
            paramCanvas.clipRect(localRect, Region.Op.INTERSECT);
            if (text != null) {
                // Baseline that centres the text vertically: with height 100, ascent -40 and
                // descent 10, this is 0.5 × 130 = 65.
                float paramFloat = 0.5F * (getHeight() - paint.ascent() - paint.descent());
                paramCanvas.drawText(text, localRect.centerX(), paramFloat, paint);
            }
        }
    }
}
