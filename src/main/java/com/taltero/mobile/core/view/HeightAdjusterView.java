/*
 * Draws and handles an adjuster bar above the keyboard whose width is split into five touch zones.
 * Dragging the centre or the outer fifths changes keyboard height, vertical position or split side
 * offsets, tapping the memory zone restores a saved size, and the menu zone opens a popup or
 * unlocks. Touch events go to a GestureDetector first: its down, tap and long-press callbacks pick
 * a zone and act on it, while move and up events fall through to onTouchEvent, which tracks the
 * drag, sends horizontal deltas to the ResizeListener, exposes vertical travel through
 * getVerticalVariation and calls requestLayout. Lock and memory flags live in preferences keyed by
 * keyboard family and orientation, and are reloaded when the keyboard type changes. A nested
 * AppearanceView does all visible drawing from the owner's flags.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.keyboard.AtokKeyboardBase;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyPreviewPopup;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.keyboard.ScrollableKeyboard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.service.R;

import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;

import java.util.Arrays;

/**
 * 高さバー
 */
public class HeightAdjusterView extends View
                                implements GestureDetector.OnGestureListener,
                                           PopupListMenu.ItemClickListener {

    /**
     * Receives horizontal drag deltas in whole pixels. moveSide is called while an edge zone is
     * dragged on a split keyboard, with leftSide true for the left fifth. resizeWidth is called
     * while the centre zone is dragged on a split keyboard when the candidate view is shown.
     */
    interface ResizeListener {
        void resizeWidth(int dx);
        void moveSide(int dx, boolean leftSide);
    }

    /**
     * startPoint is the drag origin and currentPoint the latest finger position, both in this
     * view's coordinates. Their y difference is what getVerticalVariation returns.
     */
    private final PointF startPoint = new PointF();
    private final PointF currentPoint = new PointF();
    private final AtokKeyboardView keyboardView;
    private final AtokInputView inputView;
    private final GestureDetector gestureDetector;
    /**
     * Measured height of the bar in pixels. Half of it is the distance a finger must travel before
     * a touch counts as a drag.
     */
    private final int adjusterHeight;
    private final int halfHeight;
    private final KeyPreviewPopup popup;

    /**
     * Gets horizontal resize and side-move deltas while the finger drags.
     */
    private final ResizeListener listener;

    /**
     * Separate view that paints the bar. It is kept in step with this view's visibility and is
     * redrawn whenever lock, memory or pressed state changes.
     */
    private AppearanceView appearanceView;

    /**
     * Zone picked in onDown from the x position: 2 is the left fifth, 4 the second fifth (memory,
     * only when a memory is saved), 1 the centre fifth, 5 the fourth fifth (menu) and 3 the right
     * fifth. 0 means the touch is ignored.
     */
    private int touchZone = 0;
    /**
     * True when a packed size is stored under the memory key for the current family and
     * orientation. It enables zone 4 and the memory icon.
     */
    private boolean hasMemory;
    /**
     * When set, onDown keeps only the menu zone, so taps elsewhere do nothing and AppearanceView
     * draws only the line and the menu icon.
     */
    private boolean locked;
    private boolean canResizeWidth;
    /**
     * Mirrors whether the candidate view is shown. It swaps which zones resize and which move, and
     * changes the hints and the analytics events that get reported.
     */
    private boolean sideMode;
    private KeyboardType lastType = KeyboardType.UNKNOWN;

    /**
     * X position already passed to the listener. Each move sends only the whole-pixel part of the
     * new travel, so fractions carry over to the next event.
     */
    private float lastX;
    private boolean dragging;
    /**
     * Snapshot of left offset, right offset, keyboard height and visible height, taken when a drag
     * starts and analytics is available. reportChanges compares against it on release, so
     * savedPaddingY holds the right offset, not a vertical padding.
     */
    int savedPaddingX;
    int savedPaddingY;
    int savedHeight;
    int savedVisibleHeight;

    public HeightAdjusterView(Context context, AtokInputView inputView,
                              ResizeListener listener) {
        super(context);
        // Cleared so the view's draw path is not skipped for a view with no background.
        setWillNotDraw(false);
        this.listener = listener;
        Resources res = getResources();
        adjusterHeight = res.getDimensionPixelSize(R.dimen.sip_adjuster_height);
        halfHeight = adjusterHeight / 2;
        appearanceView = new AppearanceView(context, this);
        gestureDetector = new GestureDetector(context, this);
        popup = new KeyPreviewPopup(context, this);
        keyboardView = inputView.getKeyboardView();
        this.inputView = inputView;
    }

    /**
     * Handles a choice from the long-press menu. Id 0 turns the adjuster preference off, rebuilds
     * the input view and shows a toast on how to bring it back. Id 1 locks the size for the
     * current family and orientation. Id 2 saves the current size as memory. Id 3 clears both
     * memory preferences. Ids 1 and 3 do nothing when the keyboard family has no preference key.
     */
    @Override
    public void onItemSelected(int id) {
        if (id == 0) {
            PreferenceWriter.saveBoolean(getContext(), R.string.pref_sip_adjuster, false);
            BaseAtokInputMethodService.getInstance().refreshInputView();
            requestLayout();
            inputView.showRepeatedToast(R.string.adjuster_msg_to_show, 7);
        } else if (id == 1) {
            // Key 0 means the current keyboard family is not 1, 3 or 5 and has no lock preference.
            int key = getPrefKeyForLock();
            if (key != 0) {
                PreferenceWriter.saveBoolean(getContext(), key, true);
                locked = true;
                appearanceView.invalidate();
            }
        } else if (id == 2) {
            saveMemory();
            appearanceView.invalidate();
        } else if (id == 3) {
            int key = getPrefKeyForMem();
            if (key != 0) {
                PreferenceWriter.saveInt(getContext(), key, 0);
                hasMemory = false;
                // The side-margin memory is cleared together with the size memory, so a later save
                // cannot restore stale split offsets.
                key = getPrefKeyForMemSideMargin();
                if (key != 0) {
                    PreferenceWriter.saveInt(getContext(), key, 0);
                }
                invalidate();
            }
        }
    }

    // keyboard type ids: 1 = QWERTY, 3 = ten-key, 5 = special
    private int getPrefKeyForLock() {
        // Chooses the lock preference key from the keyboard family and orientation. It returns 0
        // for any other family, and every caller treats 0 as 'nothing to store'.
        KeyboardType kbddef = keyboardView.getCurrentType();
        switch (kbddef.family) {
            case 1:
                return isPortrait() ?
                    R.string.pref_sip_lock_size_qwerty_port :R.string.pref_sip_lock_size_qwerty_land;
            case 3:
                return isPortrait() ?
                    R.string.pref_sip_lock_size_tenkey_port : R.string.pref_sip_lock_size_tenkey_land;
            case 5:
                return isPortrait() ?
                    R.string.pref_sip_lock_size_special_port : R.string.pref_sip_lock_size_special_land;
            default:
                return 0;
        }  
    }

    /**
     * Same family and orientation mapping as the lock key, but for the stored packed height and
     * padding value.
     */
    private int getPrefKeyForMem() {
        KeyboardType kbddef = keyboardView.getCurrentType();
        switch (kbddef.family) {
            case 1:
                return isPortrait() ?
                    R.string.pref_sip_mem_size_qwerty_port : R.string.pref_sip_mem_size_qwerty_land;
            case 3:
                return isPortrait() ?
                    R.string.pref_sip_mem_size_tenkey_port : R.string.pref_sip_mem_size_tenkey_land;
            case 5:
                return isPortrait() ?
                    R.string.pref_sip_mem_size_special_port : R.string.pref_sip_mem_size_special_land;
            default:
                return 0;
        }
    }
    
    /**
     * Key for the packed left and right split offsets. It is saved and cleared together with the
     * size memory key.
     */
    private int getPrefKeyForMemSideMargin() {
        KeyboardType kbddef = keyboardView.getCurrentType();
        switch (kbddef.family) {
            case 1:
                return isPortrait() ? R.string.pref_sip_mem_side_margin_qwerty_port
                                    : R.string.pref_sip_mem_side_margin_qwerty_land;
            case 3:
                return isPortrait() ? R.string.pref_sip_mem_side_margin_tenkey_port
                                    : R.string.pref_sip_mem_side_margin_tenkey_land;
            case 5:
                return isPortrait() ? R.string.pref_sip_mem_side_margin_special_port
                                    : R.string.pref_sip_mem_side_margin_special_land;
            default:
                return 0;
        }
    }

    private static KeyboardSettings getSettings() {
        return BaseAtokInputMethodService.getInstance().getSettings();
    }

    private boolean isPortrait() {
        // Anything that is not landscape, including an undefined orientation, counts as portrait
        // for picking preference keys.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    boolean isDragging() {
        return dragging;
    }

    /**
     * In side mode the edge zones (2 and 3) resize and the centre moves. Otherwise only the centre
     * zone resizes.
     */
    boolean isResizeMode() {
        if (sideMode) {
            return touchZone == 3 || touchZone == 2;
        } else {
            return touchZone == 1;
        }
    }

    View getAppearanceView() {
        return appearanceView;
    }

    /**
     * Returns how far the finger moved up since the drag origin, in pixels. It is positive when
     * moving up, for example 30 for a start y of 40 and a current y of 10. Memory and menu zones
     * always give 0.
     */
    int getVerticalVariation() {
        if (touchZone == 1 || touchZone == 2 || touchZone == 3) {
            return (int) (startPoint.y - currentPoint.y);
        } else {
            return 0;
        }
    }

    public void applyTheme(ThemeBase theme) {
        appearanceView.applyTheme(theme);
    }

    /**
     * Decides when a press turns into a drag. For the centre zone outside side mode only vertical
     * travel counts. Every other zone starts dragging once either axis moves more than half the
     * bar height. It always returns false once dragging has begun.
     */
    private boolean exceedsTouchSlop(MotionEvent event) {
        if (!dragging) {
            if (touchZone == 1 && ! sideMode) {
                return Math.abs(startPoint.y - event.getY()) > halfHeight;
            } else {
                return Math.abs(startPoint.x - event.getX()) > halfHeight
                    || Math.abs(startPoint.y - event.getY()) > halfHeight;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Compares the type object, not its family. The first layout always loads because lastType
        // starts as UNKNOWN, and later loads happen only when the keyboard type changes.
        if (lastType != keyboardView.getCurrentType()) {
            lastType = keyboardView.getCurrentType();
            PreferenceReader pref = new PreferenceReader(getContext());
            int key = getPrefKeyForLock();
            // For families without a lock key, the previous locked and memory flags are kept
            // unchanged rather than reset.
            if (key != 0) {
                locked = pref.getBoolean(key, false);
                // Any positive stored value counts as a memory. A cleared memory is saved as 0.
                hasMemory = pref.getInt(getPrefKeyForMem(), 0) > 0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar always reports zero width and the fixed adjuster height, whatever the parent's
        // specs are.
        setMeasuredDimension(0, adjusterHeight);
    }

    /**
     * Makes the current finger position the new origin, so getVerticalVariation returns 0 until
     * the finger moves again.
     */
    void resetStartPoint() {
        startPoint.set(currentPoint);
    }

    void setCanResizeWidth(boolean canResizeWidth) {
        if (this.canResizeWidth != canResizeWidth) {
            this.canResizeWidth = canResizeWidth;
            invalidate();
        }
        // Side mode is refreshed on every call, even when the width flag did not change.
        sideMode = BaseAtokInputMethodService.getInstance().getViewController().isCandidateViewShown();
    }

    void setGrayoutColor(int color) {
        if (appearanceView.getGrayoutColor() != color) {
            appearanceView.setGrayoutColor(color);
            appearanceView.invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        appearanceView.setVisibility(visibility);
    }

    public void updateSideMode() {
        sideMode = BaseAtokInputMethodService.getInstance().getViewController().isCandidateViewShown();
    }

    /**
     * Called on release when analytics is available. It compares the values saved at drag start
     * with the new ones and logs only the kinds of change the dragged zone can cause in the
     * current mode. The cast assumes the keyboard is a ScrollableKeyboard. A plain tap has already
     * reset touchZone to 0, so nothing is reported for it.
     */
    public void reportChanges() {
        int newKeyboardHeight = keyboardView.getHeight();
        ScrollableKeyboard keyboard = (ScrollableKeyboard) keyboardView.getAtokKeyboard();
        int newPaddingX = keyboard.getLeftOffset();
        int newPaddingY = keyboard.getRightOffset();
        int newVisibleHeight = inputView.getVisibleHeight();
        switch (touchZone) {
            case 1:
                // In side mode the centre zone moves the keyboard, so offset or visible height
                // changes are logged as a position change. Outside side mode it resizes height.
                if (sideMode) {
                    if (savedPaddingX != newPaddingX
                        || savedPaddingY != newPaddingY
                        || savedVisibleHeight != newVisibleHeight) {
                        AnalyticsHelper.changeKeyboardPosition(isPortrait());
                    }
                } else {
                    if (savedHeight != newKeyboardHeight) {
                        AnalyticsHelper.changeKeyboardHeight(isPortrait());
                    }
                }
                break;
            case 2:
            case 3:
                if (sideMode) {
                    if (savedHeight != newKeyboardHeight) {
                        AnalyticsHelper.changeKeyboardHeight(isPortrait());
                    }
                    if (savedPaddingX != newPaddingX
                        || savedPaddingY != newPaddingY) {
                        AnalyticsHelper.changeKeyboardWidth(isPortrait());
                    }
                } else {
                    if (savedPaddingX != newPaddingX
                        || savedPaddingY != newPaddingY) {
                        AnalyticsHelper.changeKeyboardWidth(isPortrait());
                    }
                    if (savedVisibleHeight != newVisibleHeight) {
                        AnalyticsHelper.changeKeyboardPosition(isPortrait());
                    }
                }
                break;
        }
    }

    /**
     * Packs the keyboard height into the high 16 bits and the current padding into the low 16
     * bits. For example, height 300 and padding 40 store 300 << 16 plus 40, which is 19660840.
     * restoreMemory splits the value with the same shifts, so the padding must fit in 16 bits
     * without a sign.
     */
    private void saveMemory() {
        int key = getPrefKeyForMem();
        if (key != 0) {
            int value = keyboardView.getHeight() << 16;
            boolean asSip = BaseAtokInputMethodService.getInstance()
                                .getViewController().isCandidateViewShown();
            value += getSettings().getSipPadding(getResources().getConfiguration().orientation,
                                                 asSip);
            PreferenceWriter.saveInt(getContext(), key, value);
            hasMemory = true;
            key = getPrefKeyForMemSideMargin();
            if (key != 0) {
                AtokKeyboardBase atok = keyboardView.getAtokKeyboard();
                if (atok instanceof ScrollableKeyboard) {
                    ScrollableKeyboard kbd = (ScrollableKeyboard) atok;
                    if (kbd.isSplit()) {
                        // Left offset goes in the high 16 bits and the right offset in the low 16.
                        // A non-split keyboard stores 0, and a keyboard that is not a
                        // ScrollableKeyboard leaves the old margin value in place.
                        int offsets = (kbd.getLeftOffset() << 16) + kbd.getRightOffset();
                        PreferenceWriter.saveInt(getContext(), key, offsets);
                    } else {
                        PreferenceWriter.saveInt(getContext(), key, 0);
                    }
                }
            }
        }
    }

    /**
     * Plays a 10 ms vibration and a key-click sound scaled by the ring volume. For example, ring
     * volume 5 of maximum 7 plays at about 0.71. Either part is skipped when the settings have no
     * vibrator or no audio manager.
     */
    private void playFeedback() {
        KeyboardSettings settings = getSettings();
        Vibrator vibrator = settings.getVibrator();
        if (vibrator != null) {
            vibrator.vibrate(10);
        }
        AudioManager audioManager = settings.getAudioManager();
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            float vol = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING) / (float)max;
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, vol);
        }
    }

    /**
     * Reverses saveMemory. The low 16 bits become the padding, which is saved for the current
     * candidate-view mode. The high bits become the keyboard height, applied only when it differs.
     * After the input view is rebuilt, a split keyboard gets its left and right offsets back from
     * the side-margin key, or 0 and 0 if that key is missing.
     */
    private void restoreMemory() {
        if (!hasMemory)
            return;
        int key = getPrefKeyForMem();
        if (key == 0)
            return;
        PreferenceReader pref = new PreferenceReader(getContext());
        int value = pref.getInt(key, 0);
        // A stored 0 means the memory was cleared, even if hasMemory is still set.
        if (value == 0)
            return;
        int kbdHeight = value >> 16;
        boolean asSip = BaseAtokInputMethodService.getInstance()
                        .getViewController().isCandidateViewShown();
        getSettings().setPaddingAndSave(getContext(), value & 0xffff, asSip);
        if (kbdHeight != keyboardView.getHeight()) {
            keyboardView.adjustKeyboardHeight(kbdHeight, true);
        }
        // The input view is rebuilt before the split offsets are applied, so the offsets go onto
        // the keyboard that exists after the refresh.
        BaseAtokInputMethodService.getInstance().refreshInputView();
        AtokKeyboardBase atok = keyboardView.getAtokKeyboard();
        if (atok instanceof ScrollableKeyboard) {
            ScrollableKeyboard kbd = (ScrollableKeyboard) atok;
            if (kbd.isSplit()) {
                key = getPrefKeyForMemSideMargin();
                if (key == 0) {
                    value = 0;
                } else {
                    value = pref.getInt(key, 0);
                }
                int left = value >> 16;
                int right = value & 0xffff;
                kbd.adjustOffsets(left, right);
            }
        }
    }

    /**
     * Clears the lock preference and flag for the current family and orientation. It does nothing
     * for families with no lock key.
     */
    private void unlock() {
        int key = getPrefKeyForLock();
        if (key != 0) {
            PreferenceWriter.saveBoolean(getContext(), key, false);
            locked = false;
            appearanceView.invalidate();
        }
    }

    // Gesture handlers

    @Override
    public boolean onDown(MotionEvent e) {
        // Zones are fifths of the view width. For example, with width 1000 an x of 250 falls in
        // the second fifth and gets zone 4 only if a memory exists, and otherwise 0.
        int viewWidth = getWidth();
        int x = (int) e.getX();
        int y = (int) e.getY();
        touchZone = 0;
        if (x < viewWidth / 5) {
            touchZone = 2;
        } else if (x < viewWidth * 2 / 5) {
            if (hasMemory) {
                touchZone = 4;
            }
        } else if (x < viewWidth * 3 / 5) {
            touchZone = 1;
        } else if (x < viewWidth * 4 / 5) {
            touchZone = 5;
        } else {
            touchZone = 3;
        }
        // A locked bar ignores every zone except the menu, which stays usable so the lock can be
        // removed.
        if (locked && touchZone != 5)
            touchZone = 0;
        if (touchZone != 0) {
            startPoint.set(x, y);
            currentPoint.set(startPoint);
            AppearanceView.setPressedZone(appearanceView, touchZone);
            appearanceView.invalidate();
            playFeedback();
            showHint();
        }
        // Returning true claims the gesture, so the detector keeps delivering scroll, tap and
        // long-press callbacks for this touch.
        return true;
    }

    /**
     * Shows a short label above the pressed zone. Its text depends on the zone, on side mode and,
     * for the menu, on the lock. Its x comes from this view's width or the appearance view's icon
     * centres. A zone of 0 shows nothing.
     */
    private void showHint() {
        int resId = 0;
        int positionX = 0;
        switch (touchZone) {
            case 1:
                resId = sideMode ? R.string.adjuster_move_y : R.string.adjuster_resize_height;
                positionX = getWidth() / 2;
                break;
            case 2:
                resId = sideMode ? R.string.adjuster_resize_sip : R.string.adjuster_move_y;
                positionX = (int) appearanceView.getMemoryX();
                break;
            case 3:
                resId = sideMode ? R.string.adjuster_resize_sip : R.string.adjuster_move_y;
                positionX = getWidth() - (int) appearanceView.getMenuX();
                break;
            case 4:
                resId = R.string.restore;
                positionX = (int) appearanceView.getMemoryX();
                break;
            case 5:
                if (locked) {
                    resId = R.string.adjuster_unlock;
                } else {
                    resId = R.string.adjuster_menu_preview;
                }
                positionX = (int) appearanceView.getMenuX();
                break;
        }
        if (resId != 0) {
            popup.showLabel(this, positionX, 0, getResources().getString(resId));
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Hides the hint label before acting on a long press of the memory or menu zone.
        if (touchZone == 4 || touchZone == 5)
            popup.dismiss();
        if (touchZone == 5) {
            if (locked) {
                unlock();
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View popupContent = inflater.inflate(R.layout.popup_menu_heightbar, null);
                TextView titleText = (TextView) popupContent.findViewById(R.id.MenuTitle);
                Resources res = getResources();
                titleText.setText(res.getString(R.string.adjuster_menu_title));
                String[] menuList = res.getStringArray(R.array.sip_adjuster_menu);
                // Without a memory the last entry of the string array is left out, so the menu
                // offers one fewer item.
                if (! hasMemory) {
                    menuList = Arrays.asList(menuList)
                                     .subList(0, menuList.length - 1)
                                     .toArray(new String[menuList.length - 1]);
                }
                // When the width cannot be resized, the third entry is relabelled with a
                // memory-size string. Item ids stay index-based for onItemSelected.
                if (! canResizeWidth) {
                    menuList[2] = res.getString(R.string.adjuster_memory_size);
                }
                PopupListMenu listMenu = new PopupListMenu(popupContent, menuList, null, this,
                                                      -1, R.style.AnimationDefaultPopup);
                // This view is passed as the item click listener, so a choice comes back through
                // onItemSelected.
                BaseAtokInputMethodService.getInstance().showPopup(listMenu, false);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // Moving the finger hides the hint. Returning false lets the move event reach the drag
        // handling in onTouchEvent.
        popup.dismiss();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap on the memory zone restores the saved size and a tap on a locked menu unlocks it.
     * Returning false lets ACTION_UP still reach onTouchEvent, so the pressed state is cleared.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (touchZone == 4) {
            if (hasMemory) {
                restoreMemory();
                requestLayout();
                appearanceView.invalidate();
            }
        }
        if (touchZone == 5) {
            if (locked) {
                unlock();
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes ACTION_DOWN because onDown returns true. Move and up events fall
        // through because onScroll and onSingleTapUp return false.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (exceedsTouchSlop(event)) {
                    dragging = true;
                    currentPoint.set(event.getX(), event.getY());
                    // The origin is moved to where the slop was crossed, so vertical travel and
                    // horizontal deltas start from zero there rather than from the touch-down
                    // point.
                    startPoint.set(currentPoint);
                    lastX = currentPoint.x;
                    popup.dismiss();
                    // Baseline for reportChanges. This is captured only once per drag, when
                    // dragging first becomes true. The cast assumes a ScrollableKeyboard.
                    if (AnalyticsHelper.isAvailable()) {
                        ScrollableKeyboard kbd = (ScrollableKeyboard) keyboardView.getAtokKeyboard();
                        savedPaddingX = kbd.getLeftOffset();
                        savedPaddingY = kbd.getRightOffset();
                        savedHeight   = keyboardView.getHeight();
                        savedVisibleHeight = inputView.getVisibleHeight();
                    }
                }
                if (dragging) {
                    Logger.logDebug(this, "ey = " + event.getY()
                            + ", top = " + appearanceView.getTop());
                    currentPoint.set(event.getX(), event.getY());
                    // Horizontal deltas go to the listener only for zones that move rather than
                    // resize, or in side mode. Edge zones move a side of a split keyboard. In side
                    // mode the centre zone resizes the split width.
                    if (!isResizeMode() || sideMode) {
                        if (keyboardView.getAtokKeyboard().isSplit()) {
                            if (touchZone == 2 || touchZone == 3) {
                                // The delta is truncated to whole pixels and lastX advances by the
                                // same amount. For example, lastX 100 and x 103.7 send 3 and leave
                                // lastX at 103, so the remaining 0.7 is sent later.
                                int delta = (int) (currentPoint.x - lastX);
                                listener.moveSide(delta, touchZone == 2);
                                lastX += delta;
                            }
                        }
                        if (sideMode && keyboardView.getAtokKeyboard().isSplit()) {
                            if (touchZone == 1) {
                                int delta = (int) (currentPoint.x - lastX);
                                listener.resizeWidth(delta);
                                lastX += delta;
                            }
                        }
                    }
                    // Requested on every drag move, so the new vertical variation and offsets take
                    // effect while the finger moves.
                    requestLayout();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                popup.dismiss();
                // After a drag, touchZone is kept so reportChanges still knows which zone was
                // dragged. After a plain tap the zone is cleared and the origin reset.
                if (dragging) {
                    dragging = false;
                    requestLayout();
                } else {
                    touchZone = 0;
                    resetStartPoint();
                }
                AppearanceView.setPressedZone(appearanceView, 0);
                appearanceView.invalidate();
                if (AnalyticsHelper.isAvailable()) {
                    reportChanges();
                }
                return true;
        }
        return true;
    }

    /**
     * Paints the bar for its owner: a background strip inset by a per-family key padding, a
     * separator line, centre bars or icon, side arrows or icons, the memory icon, the menu icon
     * and an optional grey overlay. It reads the owner's locked, hasMemory and canResizeWidth
     * flags directly, so the owner invalidates it when these change.
     */
    private static class AppearanceView extends View {

        private Paint paint = new Paint();
        private int pressedZone = 0;

        private final float topMargin;
        private final float bottomMargin;
        private ColorFilter mainFilter;
        private ColorFilter shadowFilter;
        private ColorFilter iconFilter;
        private int mainColor;
        private int shadowColor;
        private float menuX;
        private float memoryX;
        /**
         * Scratch rectangle reused by every icon draw. drawIcon overwrites it with the fitted
         * bounds.
         */
        final Rect bounds = new Rect();
        /**
         * Horizontal insets for the background and lines in family 1 and family 3 keyboards. They
         * are zero when the theme is a new theme.
         */
        private final int paddingQwerty;
        private final int paddingMobile;
        private final HeightAdjusterView owner;

        private int grayoutColor = 0;

        public AppearanceView(Context context, HeightAdjusterView parent) {
            super(context);
            setFocusable(false);
            setClickable(false);
            owner = parent;
            Resources res = getResources();
            KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            boolean isNew = settings.getCurrentTheme().isNewTheme();
            if (isNew) {
                paddingQwerty = paddingMobile = 0;
            } else {
                paddingQwerty = res.getInteger(R.integer.key_padding_x_qwerty);
                paddingMobile = res.getInteger(R.integer.key_padding_x_mobile);
            }
            DisplayMetrics metrics = res.getDisplayMetrics();
            // Top inset for icons. For example, density 2 gives 4*2 + 2*2 = 12 px, and density 1.5
            // gives 6 + 1*2 = 8 px because the second term uses the truncated density.
            topMargin = Math.round(4 * metrics.density
                                    + (int) metrics.density * 2); 
            // Bottom inset, which scales 8 px at density 1.5. For example, density 3 gives 16 px.
            bottomMargin = Math.round(metrics.density / 1.5f * 8);
        }

        int getGrayoutColor() {
            return grayoutColor;
        }

        float getMemoryX() {
            return memoryX;
        }

        float getMenuX() {
            return menuX;
        }

        /**
         * Chooses the centre glyph. A single icon is drawn while the candidate view is shown,
         * otherwise three horizontal bars.
         */
        private void drawCenter(Canvas canvas, Paint paint, boolean simpleIcons,
                                float scale, float density, int barHeight, int width, int height) {
            boolean asSip = BaseAtokInputMethodService.getInstance()
                                .getViewController().isCandidateViewShown();
            if (asSip) {
                drawCenterIcon(canvas, simpleIcons, width, height);
            } else {
                drawCenterBars(canvas, paint, simpleIcons, scale, density, barHeight, width, height);
            }
        }

        /**
         * Draws three bars across the middle fifth of the width, spaced 4*density apart, starting
         * at half the height left after the top margin. Each bar gets a one-step shadow line below
         * it unless simple icons are on.
         */
        private void drawCenterBars(Canvas canvas, Paint paint, boolean simpleIcons,
                                    float scale, float density, int barHeight, int width, int height) {
            int left = width * 2 / 5;
            int right = width * 3 / 5;
            int top = (int) ((height - topMargin) / 2);
            for (int i = 0; i < 3; ++i) {
                paint.setColor(mainColor);
                float barTop = top + 4 * density * i;
                float barBottom = barTop + barHeight;
                canvas.drawRect(left, barTop, right, barBottom, paint);
                if (!simpleIcons) {
                    paint.setColor(shadowColor);
                    canvas.drawRect(left, barBottom, right,
                            barBottom + Math.round(1 * scale), paint);
                }
            }
        }

        /**
         * Fits the centre drawable into a square box as tall as the space between the margins,
         * centred on the width. The shadow copy is drawn one pixel lower before the main copy.
         */
        private void drawCenterIcon(Canvas canvas, boolean simpleIcons, int width, int height) {
            float cx = width / 2;
            float availHeight = height - bottomMargin - topMargin;
            float halfsize = availHeight / 2;
            Rect rect = this.bounds;
            rect.set((int) (cx - halfsize), (int) topMargin, (int) (cx + halfsize), (int) (height - bottomMargin));
            KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            boolean isNew = settings.getCurrentTheme().isNewTheme();
            Drawable dwable = getResources().getDrawable(isNew ? R.drawable.new_ic_adjuster_center : R.drawable.ic_adjuster_center);
            if (!simpleIcons) {
                rect.offset(0, 1);
                drawIcon(canvas, dwable, rect, shadowFilter);
                rect.offset(0, -1);
            }
            drawIcon(canvas, dwable, rect, mainFilter);
        }

        /**
         * Scales the drawable to fit inside rect while keeping its aspect ratio, and centres it.
         * For example, a 20x10 drawable in a 40x30 rect scales by 2 to 40x20 at a y offset of 5.
         * The rect is left holding the fitted bounds.
         */
        private void drawIcon(Canvas canvas, Drawable dwable, Rect rect, ColorFilter filter) {
            int srcw = dwable.getIntrinsicWidth();
            int srch = dwable.getIntrinsicHeight();
            float sw = rect.width(), sh = rect.height();
            float scale = Math.min(sw / srcw, sh / srch);
            int nw = (int) (srcw * scale), nh = (int) (srch * scale);
            int cx = rect.left + (rect.width() - nw) / 2;
            int cy = rect.top + (rect.height() - nh) / 2;
            rect.set(cx, cy, cx + nw, cy + nh);
            dwable.setBounds(rect);
            dwable.setColorFilter(filter);
            dwable.draw(canvas);
        }

        /**
         * Draws the shadow at the path's current position, then shifts the path up one pixel and
         * draws the main colour. The path is changed by this call.
         */
        private void drawPathWithShadow(Canvas canvas, Paint paint, boolean simpleIcons,
                int shadowColor, int mainColor, Path path) {
            if (!simpleIcons) {
                paint.setColor(shadowColor);
                canvas.drawPath(path, paint);
            }
            path.offset(0, -1);
            paint.setColor(mainColor);
            canvas.drawPath(path, paint);
        }

        private void drawSide(Canvas canvas, Paint paint, boolean simpleIcons,
                    float scale, int lineWidth, int width, int height) {
            boolean asSip = BaseAtokInputMethodService.getInstance()
                                .getViewController().isCandidateViewShown();
            if (asSip) {
                drawSideIcon(canvas, simpleIcons, width, height);
            } else {
                drawSideArrows(canvas, paint, simpleIcons, scale, lineWidth, width, height);
            }
        }

        /**
         * Draws the side icon centred at a tenth of the width, then draws it again with the canvas
         * flipped about the horizontal centre, so the second copy lands at nine tenths.
         */
        private void drawSideIcon(Canvas canvas, boolean simpleIcons, int width, int height) {
            float availHeight = height - bottomMargin - topMargin;
            Rect rect = this.bounds;
            KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            boolean isNew = settings.getCurrentTheme().isNewTheme();
            Drawable dwable = getResources().getDrawable(isNew ? R.drawable.new_ic_adjuster_side : R.drawable.ic_adjuster_side);
            float cx = width / 10;
            float halfsize = availHeight / 2;
            rect.set((int) (cx - halfsize), (int) topMargin,
                     (int) (cx + halfsize), (int) (height - bottomMargin));
            if (!simpleIcons) {
                rect.offset(0, 1);
                drawIcon(canvas, dwable, rect, shadowFilter);
                rect.offset(0, -1);
            }
            drawIcon(canvas, dwable, rect, mainFilter);
            canvas.save();
            canvas.scale(-1, 1, width / 2, 0);
            if (!simpleIcons) {
                rect.offset(0, 1);
                drawIcon(canvas, dwable, rect, shadowFilter);
                rect.offset(0, -1);
            }
            drawIcon(canvas, dwable, rect, mainFilter);
            canvas.restore();
        }

        /**
         * Draws an up and a down triangle near a tenth of the width and mirrors them about the
         * centre. When the width can be resized, the triangles are pushed apart by 18 scaled units
         * with three vertical lines between them. Otherwise they sit close together around
         * mid-height. For example, lineWidth 2 gives triangles 8 px wide and 4 px tall.
         */
        private void drawSideArrows(Canvas canvas, Paint paint, boolean simpleIcons, float scale,
                int lineWidth, int width, int height) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            boolean showAll = owner.canResizeWidth;
            int arrowHeight = 2 * lineWidth;
            int left = (width / 10) - arrowHeight;
            int unit;
            // Screens at density 1 or below use a smaller top unit and a narrower gap between the
            // arrows.
            if (dm.density <= 1) {
                unit = Math.round(5 * scale);
            } else {
                unit = Math.round(8 * scale);
            }
            int topOffset = showAll ? Math.round(18 * scale) : 0;
            int wideFactor = dm.density <= 1 ? 3 : 4;

            Path left_path = new Path();
            int right = left + 4 * lineWidth;
            int mid = (left + right) / 2;
            int top = showAll ? unit + arrowHeight : height / 2 - lineWidth;
            int apex = top - arrowHeight;
            // upward arrow
            left_path.moveTo(left, top);
            left_path.lineTo(right, top);
            left_path.lineTo(mid, apex);
            left_path.lineTo(left, top);
            left_path.offset(0, 1);
            // downward arrow
            int gap = wideFactor * lineWidth;
            int bottom = top + (topOffset + gap);
            left_path.moveTo(left, bottom);
            left_path.lineTo(right, bottom);
            left_path.lineTo(mid, arrowHeight + bottom);
            left_path.lineTo(left, bottom);
            left_path.offset(0, 1);
            drawPathWithShadow(canvas, paint, simpleIcons, shadowColor, mainColor, left_path);
            int lineBottom = bottom - gap / 2;
            int lineTop = lineBottom - topOffset;
            if (showAll) {
                paint.setColor(mainColor);
                paint.setStrokeWidth(lineWidth - 1);
                canvas.drawLine(left, lineTop, left, lineBottom, paint);
                canvas.drawLine(right, lineTop, right, lineBottom, paint);
                canvas.drawLine(mid, lineTop, mid, lineBottom, paint);
                if (!simpleIcons) {
                    paint.setColor(shadowColor);
                    canvas.drawLine(left, lineBottom, left, lineBottom + 1, paint);
                    canvas.drawLine(right, lineBottom, right, lineBottom + 1, paint);
                    canvas.drawLine(mid, lineBottom, mid, lineBottom + 1, paint);
                }
            }
            // mirror for the right side
            canvas.save();
            // Flipping x about width/2 reuses the same coordinates and path to draw the right-hand
            // copy.
            canvas.scale(-1, 1, width / 2, 0);
            if (showAll) {
                paint.setColor(mainColor);
                paint.setStrokeWidth(lineWidth - 1);
                canvas.drawLine(left, lineTop, left, lineBottom, paint);
                canvas.drawLine(right, lineTop, right, lineBottom, paint);
                canvas.drawLine(mid, lineTop, mid, lineBottom, paint);
                if (!simpleIcons) {
                    paint.setColor(shadowColor);
                    canvas.drawLine(left, lineBottom, left, lineBottom + 1, paint);
                    canvas.drawLine(right, lineBottom, right, lineBottom + 1, paint);
                    canvas.drawLine(mid, lineBottom, mid, lineBottom + 1, paint);
                }
            }
            drawPathWithShadow(canvas, paint, simpleIcons, shadowColor, mainColor, left_path);
            canvas.restore();
            // Restores the stroke width that onDraw expects for its one-pixel lines.
            paint.setStrokeWidth(1);
        }

        /**
         * Picks the bar colours and the icon tint filters. Image themes use the keyboard
         * background and key text colours. Other themes darken the key top colour to 102/255 of
         * each channel, for example (200,100,50) to (80,40,20), with a fixed light grey shadow.
         */
        public void applyTheme(ThemeBase theme) {
            if (theme.isImageBased()) {
                mainColor = theme.keyboardBackgroundColor;
                shadowColor = theme.keyTextColor;
                mainFilter = new PorterDuffColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
                shadowFilter = new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.MULTIPLY);
                iconFilter = new PorterDuffColorFilter(theme.keyboardBackgroundColor, PorterDuff.Mode.MULTIPLY);
            } else {
                int table_color = theme.getKeyTopColor(); 
                mainColor = Color.rgb(Color.red(table_color) * 102 / 255,
                                      Color.green(table_color) * 102 / 255,
                                      Color.blue(table_color) * 102 / 255);
                shadowColor = Color.rgb(167, 167, 167);
                mainFilter = new PorterDuffColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
                shadowFilter = new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.MULTIPLY);
                if (theme.isNewTheme()) {
                    iconFilter = new PorterDuffColorFilter(theme.symbolShadowColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    iconFilter = null;
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            Paint paint = this.paint;
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            float density = dm.density;
            // Density truncated to whole pixels, used to place the two separator lines on older
            // themes.
            int unit = (int) density;
            // Scale relative to density 1.5, so 1.5 gives just over 1 and 3 gives just over 2.
            float dpi = density / 1.5f + 0.0001f;
            Rect rect = this.bounds;
            paint.setAntiAlias(false);
            paint.setStrokeWidth(1);

            KeyboardType kdefn = owner.keyboardView.getCurrentType();
            int margin = 0;
            switch (kdefn.family) {
                case 1:
                    margin = paddingQwerty;
                    break;
                case 3:
                    margin = paddingMobile;
                    break;
                default:
                    margin = 0;
                    break;
            }

            KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            boolean simpleIcons = settings.isDesignSimple();
            ThemeBase theme = settings.getCurrentTheme();

            if (!theme.isImageBased()) {
                paint.setColor(theme.isNewTheme()
                                ? theme.getCandidateTopColor()
                                : theme.getKeyTopColor());
                canvas.drawRect(margin, 0, width - margin, height, paint);
            }
            if (theme.isNewTheme()) {
                paint.setColor(theme.modifierKeyTextColor);
                canvas.drawLine(margin, 0, width - margin, 0, paint);
            } else {
                if (!simpleIcons || theme.isImageBased()) {
                    paint.setARGB(127, 0, 0, 0);
                    canvas.drawLine(margin, unit * 0.5f, width - margin, unit * 0.5f, paint);
                    paint.setARGB(127, 255, 255, 255);
                    canvas.drawLine(margin, unit * 1.5f, width - margin, unit * 1.5f, paint);
                }
            }

            // A locked bar skips the centre, side and memory glyphs and shows only the strip, line
            // and menu icon.
            if (! owner.locked) {

                int minwidth = 1;
                if (! (dm.density < 1)) {
                    // Bar and line thickness is 1 px below density 1, otherwise at least 2 px. For
                    // example, density 3 gives round(2 * about 2) = 4.
                    minwidth = Math.max(2, Math.round(2 * dpi));
                }

                drawCenter(canvas, paint, simpleIcons, dpi, density, minwidth, width, height);
                drawSide(canvas, paint, simpleIcons, dpi, minwidth, width, height);
                
                if (owner.hasMemory) {
                    int top = (int) (height - bottomMargin);
                    float cx = memoryX;
                    // The memory icon sits in a box about 16 scaled units square, centred on
                    // memoryX and resting on the bottom margin.
                    rect.set((int) (cx - 8 * dpi), top - (int) (16 * dpi), (int) (cx + 8 * dpi), top);
                    int resId = theme.isNewTheme()
                                    ? R.drawable.new_memory
                                    : R.drawable.memory;
                    Drawable dwable = res.getDrawable(resId);
                    drawIcon(canvas, dwable, rect, iconFilter);
                }
            }
            
            int top = (int) (height - bottomMargin);
            float cx = menuX;
            rect.set((int) (cx - 8 * dpi), top - (int) (16 * dpi), (int) (cx + 8 * dpi), top);
            int resId = theme.isNewTheme()
                            ? R.drawable.new_menu
                            : R.drawable.menu;
            Drawable dwable = res.getDrawable(resId);
            drawIcon(canvas, dwable, rect, iconFilter);

            // The overlay is painted last so it tints every element drawn before it. A value of 0
            // skips it.
            if (grayoutColor != 0) {
                canvas.drawColor(grayoutColor);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Icon centres are set to the middles of the second and fourth fifths, 3/10 and 7/10
            // of the width, which match the memory and menu touch zones in onDown.
            if (changed) {
                memoryX = getWidth() * 3 / 10;
                menuX = getWidth() * 7 / 10;
                invalidate();
            }
        }

        private void setGrayoutColor(int color) {
            grayoutColor = color;
        }

        private static void setPressedZone(AppearanceView v, int zone) {
            v.pressedZone = zone;
        }
    }
}
