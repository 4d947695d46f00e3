/*
 * Base popup for the input method's panels: it acts as its own touch interceptor and closes on
 * Back, Home, or an outside touch beyond touchBounds, setting dismissReason first. Focus depends
 * on the isPopupFocusable setting. When that setting is off, setFocusable only records the
 * request, and showAtLocation first opens a screen-sized backdrop popup. Tapping the backdrop
 * dismisses it, and its dismiss listener then closes this popup too. Subclasses place the window
 * through showAtView or showAboveInput. Key events arrive through handleKeyDown and handleKeyUp,
 * which swallow navigation and edit keys while the popup shows.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

public class BasePopup extends PopupWindow
        implements View.OnTouchListener {

    /**
     * Default backgroundColor for the two shorter constructors: black at alpha 120 of 255.
     */
    public static final int dimColor = Color.argb(120, 0, 0, 0);

    public static final int shadowColor = Color.argb(24, 0, 0, 0);

    /**
     * Static accessors that let the backdrop click listener in createBackdropLayout read and clear
     * backdropPopup.
     */
    static PopupWindow getBackdrop(final BasePopup self) {
        return self.backdropPopup;
    }

    static void setBackdrop(final BasePopup self, final PopupWindow backdrop) {
        self.backdropPopup = backdrop;
    }

    private final int backgroundColor;

    /**
     * Screen-sized popup shown only when focus was requested without native focus support; set
     * back to null by dismissBackdrop or by a tap on the backdrop.
     */
    private PopupWindow backdropPopup;

    /**
     * Built once and reused for every later backdrop.
     */
    private RelativeLayout backdropLayout;

    private final int offset;

    /**
     * Starts at 0 and is set to 1 just before dismissing for Back, Home, or an outside touch
     * beyond touchBounds.
     */
    protected int dismissReason = 0;

    /**
     * True when a focus request was held back because native focus is unsupported; showAtLocation
     * reads it to add the backdrop.
     */
    private boolean focusRequested = false;

    /**
     * Read from settings at the end of the constructor, so it is still false while the
     * constructor's own setFocusable(false) call runs.
     */
    protected boolean supportsNativeFocus;

    /**
     * Screen-coordinate rectangle compared with raw touch positions in onTouch; it must be set
     * before any outside touch arrives.
     */
    private Rect touchBounds;

    public BasePopup(final Context context) {
        this(context, R.style.AnimationDefaultPopup);
    }

    public BasePopup(final Context context, final int anim) {
        this(context, dimColor, 0, anim);
    }

    @SuppressWarnings("deprecation")
    public BasePopup(final Context context, final int backgroundColor,
            final int offset, final int anim) {
        super(context);

        this.backgroundColor = backgroundColor;
        this.offset = offset;

        // This goes through the overridden setFocusable before supportsNativeFocus is read, so it
        // takes the non-native branch and clears focusRequested.
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        // Touches reach onTouch before the content view, which is how outside touches close the
        // popup.
        setTouchInterceptor(this);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        // An anim of -1 or 0 keeps the default animation style; any other style is applied only
        // when isSipAnimation is on.
        if (anim != -1) {
            if (anim != 0) {
                if (BaseAtokInputMethodService.getInstance().getSettings().isSipAnimation()) {
                    setAnimationStyle(anim);
                }
            }
        }

        supportsNativeFocus =
                BaseAtokInputMethodService.getInstance().getSettings().isPopupFocusable();
    }

    /**
     * Lazily builds a full-size RelativeLayout. A click on it dismisses the backdrop and clears
     * the reference, and the backdrop's dismiss listener then closes this popup.
     */
    private RelativeLayout createBackdropLayout(final Context context) {
        if (backdropLayout == null) {
            backdropLayout = new RelativeLayout(context);

            final RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );

            backdropLayout.setLayoutParams(lparam);
            backdropLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    if (getBackdrop(BasePopup.this) != null) {
                        getBackdrop(BasePopup.this).dismiss();
                        setBackdrop(BasePopup.this, null);
                    }
                }

            });
        }

        return backdropLayout;
    }

    /**
     * On first use this creates the backdrop, sized to the display's pixel width and height. It
     * then shows the backdrop at the anchor window's origin, before this popup's own window is
     * shown by super.showAtLocation.
     */
    private void showWithBackdrop(final View anchor) {
        if (backdropPopup == null) {
            backdropPopup = new PopupWindow(anchor);
            backdropPopup.setContentView(
                    createBackdropLayout(anchor.getContext()));

            final DisplayMetrics dm = anchor.getContext()
                    .getResources().getDisplayMetrics();

            backdropPopup.setWidth(dm.widthPixels);
            backdropPopup.setHeight(dm.heightPixels);
            // However the backdrop is dismissed, this also dismisses the popup if it is still
            // showing.
            backdropPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                public void onDismiss() {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });
        }

        backdropPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Closing the backdrop fires its dismiss listener, so this popup is dismissed too if it is
     * showing.
     */
    void dismissBackdrop() {
        if (backdropPopup != null) {
            backdropPopup.dismiss();
            backdropPopup = null;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    final int getOffset() {
        return offset;
    }

    protected boolean allowsDismiss() {
        return true;
    }

    /**
     * キーハンドリング
     *
     * @param keyCode
     * @param key
     *
     * @return 処理ならtrue, 処理しないならfalse
     */
    public boolean handleKeyDown(final int keyCode, final KeyEvent key) {
        final boolean done;

        // Only while showing: Home and Back set dismissReason, dismiss and are consumed. Space,
        // menu, enter, delete and D-pad keys are consumed with no action. Any other key, or any
        // key while hidden, returns false.
        if (isShowing()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                dismissReason = 1;
                dismiss();

                done = true;
                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                done = true;
                break;

            default:
                done = false;
            }
        } else {
            done = false;
        }

        return done;
    }

    /**
     * キーハンドリング
     *
     * @param keyCode
     * @param key
     *
     * @return 処理ならtrue, 処理しないならfalse
     */
    public boolean handleKeyUp(final int keyCode, final KeyEvent key) {
        final boolean done;

        // Consumes the same keys as handleKeyDown except Home, which returns false here. Back is
        // consumed without dismissing; the dismiss already runs on key down.
        if (isShowing()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                done = true;
                break;

            default:
                done = false;
            }
        } else {
            done = false;
        }

        return done;
    }

    void setTouchBounds(final Rect bounds) {
        touchBounds = bounds;
    }

    /**
     * Default placement at the anchor window's origin with no gravity; MenuPopup overrides it.
     */
    protected void showAtView(final AtokInputView anchor) {
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }

    public final void showAboveInput(final AtokInputView anchor) {
        // まず純粋に上に配置する
        final int[] offsetLoc = new int[2];
        anchor.getLocationInWindow(offsetLoc);

        final int top = anchor.getVisibleHeight();
        final int boh = anchor.getKeyboardRect(true).height();
        // top is the visible height and boh the keyboard rect height. y centres the popup as boh -
        // (top + height) / 2, and ceiling is boh - top. When y is below ceiling (roughly when the
        // popup is taller than top), y moves halfway toward ceiling, capped so that adjust +
        // height stays 6 dp under boh. Example: boh 1000, top 200, height 600 gives y 600, ceiling
        // 800, dy 700, cap 1000 - 600 - 12 at density 2, so 388. With top 400 and height 300, y
        // 650 is not below 600 and is used as is.
        final int y = boh - (top + getHeight()) / 2;
        final int ceiling = boh - top;

        final int adjust;

        if (y < ceiling) {
            final float dens = anchor.getResources().getDisplayMetrics().density;
            final int dy = y + (ceiling - y) / 2;
            adjust = Math.min(dy, boh - getHeight() - (int) (6.0f * dens));
        } else {
            adjust = y;
        }

        showAtLocation(anchor, Gravity.TOP, 0, adjust);
    }

    public boolean onTouch(final View v, final MotionEvent me) {
        final int action = me.getAction();
        final boolean done;

        switch (action) {
        // Outside touches are always consumed, but the popup closes only when the raw screen point
        // lies outside touchBounds. Other actions return false so normal dispatch continues.
        case MotionEvent.ACTION_OUTSIDE:
            final int x = (int) me.getRawX();
            final int y = (int) me.getRawY();

            if (!touchBounds.contains(x, y)) {
                dismissReason = 1;
                dismiss();
            }
            done = true;
            break;

        default:
            done = false;
        }

        return done;
    }

    /**
     * With native focus the call passes straight through and any pending request is cleared.
     * Otherwise the window stays non-focusable and the request is kept in focusRequested for
     * showAtLocation.
     */
    @Override
    public void setFocusable(final boolean focusable) {
        if (supportsNativeFocus) {
            super.setFocusable(focusable);
            focusRequested = false;
        } else {
        	super.setFocusable(false);
        	focusRequested = focusable;
        }
    }

    /**
     * Every show path, including showAtView and showAboveInput, ends here, so a pending focus
     * request always brings up the backdrop first.
     */
    @Override
    public void showAtLocation(final View parent,
            final int gravity, final int x, final int y) {
        if (focusRequested) {
            showWithBackdrop(parent);
        }

        super.showAtLocation(parent, gravity, x, y);
    }

}
