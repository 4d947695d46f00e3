/*
 * Shows a small keyboard in a focusable popup opened from a source key on the main keyboard view.
 * The constructor builds a PopupKeyboard from the keys resource and wraps it in a View that draws
 * and measures it; the window takes that measured size. As keys and rows are parsed, PopupKeyboard
 * adjusts them so the close key and bottom row line up with the source key. It also draws a framed
 * panel behind the keys. onTouch tracks the pressed key and key preview; on lift over a key that
 * sends events, it commits the listed codes through the service and dismisses the popup.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeApplier;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopup;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;

import java.util.List;

public final class KeyPopupWindow extends BasePopup {
    private final AtokKeyboardView keyboardView;

    private final BaseAtokInputMethodService service;
    /**
     * Key that opened the popup; its size and position shape the close key and the bottom rows.
     */
    private final AtokKey sourceKey;
    private final KeyboardType keyboardType;

    private final AtokKeyboardBase popupKeyboard;

    public KeyPopupWindow(final BaseAtokInputMethodService service, final AtokKeyboardView view, final KeyboardType keyboardType, final int keys, final AtokKey key) {
        super(service);
        this.keyboardView = view;
        this.service = service;
        this.sourceKey = key;
        this.keyboardType = keyboardType;

        // keyScale is static, so resetting it to 1 before the popup keyboard is built also leaves
        // it at 1 for any keyboard built afterwards.
        AtokKeyboardBase.keyScale = 1.0f;
        popupKeyboard = new PopupKeyboard(service, view, keys);

        final Resources resources = view.getResources();
        View content = new View(service) {
            @Override
            protected void onDraw(final Canvas canvas) {
                // Translates by the view's padding, shifted left by half the space the view leaves
                // on screen. A 600 px view on a 1080 px screen gives 240, so with zero padding the
                // keys are drawn 240 px left. The translation is undone after drawing.
                final float oy = getPaddingTop();
                final int availableLeft = getResources().getDisplayMetrics().widthPixels - getWidth();
                int paddingLeft = 0;
                if (availableLeft > 0) {
                    paddingLeft = availableLeft / 2;
                }
                final float ox = getPaddingLeft() - paddingLeft;
                canvas.translate(ox, oy);
                getPopupKeyboard(KeyPopupWindow.this).drawKeys(canvas, true);
                canvas.translate(-ox, -oy);
            }

            @Override
            public boolean onKeyDown(final int keyCode, final KeyEvent event) {
                return KeyPopupWindow.this.handleKeyDown(keyCode, event);
            }

            @Override
            public boolean onKeyUp(final int keyCode, final KeyEvent event) {
                return KeyPopupWindow.this.handleKeyUp(keyCode, event);
            }

            @Override
            protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                // Ignores the measure specs; the size is always the popup keyboard's minimum width
                // and height.
                setMeasuredDimension(getPopupKeyboard(KeyPopupWindow.this).getMinWidth(), getPopupKeyboard(KeyPopupWindow.this).getHeight());
            }
        };
        setBackgroundDrawable(null);

        final DisplayMetrics dm = resources.getDisplayMetrics();

        setContentView(content);
        content.measure(dm.widthPixels, view.getHeight());

        // The window takes the measured content size, so measure must run before these calls.
        setHeight(content.getMeasuredHeight());
        setWidth(content.getMeasuredWidth());
        // Focusable so the window can receive key events, which the content view passes to
        // handleKeyDown and handleKeyUp.
        setFocusable(true);
        content.setOnTouchListener(this);
    }

    /**
     * Static accessors give the inner classes the enclosing popup's fields.
     */
    static AtokKey getSourceKey(KeyPopupWindow popup) {
        return popup.sourceKey;
    }

    static AtokKeyboardBase getPopupKeyboard(KeyPopupWindow popup) {
        return popup.popupKeyboard;
    }

    static AtokKeyboardView getKeyboardView(KeyPopupWindow popup) {
        return popup.keyboardView;
    }

    static KeyboardType getKeyboardType(KeyPopupWindow popup) {
        return popup.keyboardType;
    }

    static BaseAtokInputMethodService getService(KeyPopupWindow popup) {
        return popup.service;
    }

    /**
     * Clears pressed on every popup key and invalidates the content view so the cleared state is
     * redrawn.
     */
    private void releaseAllKeys() {
        for (Keyboard.Key key : popupKeyboard.getKeys()) {
            key.pressed = false;
        }
        getContentView().invalidate();
    }

    private final class PopupKeyboard extends AtokKeyboardBase {
        /**
         * Paint reused for every frame layer; flag 1 is Paint.ANTI_ALIAS_FLAG.
         */
        private final Paint paint = new Paint(1);

        final int padding;
        private final KeyboardRenderer painter;
        final ThemeBase theme;
        /**
         * Taken from isDesignSimple; selects the single-fill frame in drawKeys.
         */
        final boolean isDarkTheme;

        public PopupKeyboard(final Context context, final AtokKeyboardView view, final int keys) {
            super(context, view, keys);

            final Resources res = context.getResources();
            final KeyboardSettings settings = KeyPopupWindow.getService(KeyPopupWindow.this).getSettings();
            theme = settings.getCurrentTheme();
            isDarkTheme = settings.isDesignSimple();

            // Image-based themes get their own renderer built from a theme variant; other themes
            // share the main view's painter.
            if (theme.isImageBased()) {
                painter = new KeyboardRenderer(res, KeyDrawer.forTheme(res, theme.createVariant(), isDarkTheme, settings.isHideTenkeySublabel()));
            } else {
                painter = view.getPainter();
            }

            padding = res.getDimensionPixelSize(R.dimen.popkbd_padding);
        }

        /**
         * Looks up the key by its first code, falling back to a second code, and returns null if
         * neither is present. drawKeys uses it as the top-left of the key grid.
         */
        AtokKey findPopupKey() {
            AtokKey key = super.getKey(-268405504);
            if (key == null) {
                key = super.getKey(-268385024);
            }
            return key;
        }

        @Override
        protected Keyboard.Key createKeyFromXml(final Resources res, final Keyboard.Row parent, final int x, final int y, final XmlResourceParser parser) {
            final AtokKey key = (AtokKey) super.createKeyFromXml(res, parent, x, y, parser);
            final int code = key.getCode();
            // This key's first code is overwritten with the toggle code, so later lookups and
            // handleSpecialKey see the new code. The local code keeps the XML value for the checks
            // below.
            if (code == -268405504) {
                key.sendKeyEvent = KeyboardModeHelper.isSymbolSwitchEnabled(KeyPopupWindow.getService(KeyPopupWindow.this));
                key.codes[0] = KeyboardModeHelper.getToggleKeyCode(KeyPopupWindow.getService(KeyPopupWindow.this));
                // When a Unicode label is wanted, the icon is dropped and both label and text
                // become the change-window label.
                if (KeyboardModeHelper.shouldShowUnicodeLabel(KeyPopupWindow.getService(KeyPopupWindow.this))) {
                    final String label = KeyboardModeHelper.getChangeWindowLabel(KeyPopupWindow.getService(KeyPopupWindow.this));
                    key.icon = null;
                    key.setLabel(label);
                    key.text = label;
                }
            }
            // the close key takes the size and position of the key that opened the popup
            if (code == -267387136) {
                key.width = KeyPopupWindow.getSourceKey(KeyPopupWindow.this).width;
                key.height = KeyPopupWindow.getSourceKey(KeyPopupWindow.this).height;
                key.iconId = KeyPopupWindow.getSourceKey(KeyPopupWindow.this).iconId;
                key.x = KeyPopupWindow.getSourceKey(KeyPopupWindow.this).x;
                // In landscape, x and width are scaled by screen width over the view's landscape
                // width using integer arithmetic: x 540 with 1280 and 1920 becomes 810. A
                // landscape width of 0, or one equal to the screen width, leaves them unscaled.
                if (AppBridge.isLandscape()) {
                    final int landscapeWidth = KeyPopupWindow.getKeyboardView(KeyPopupWindow.this).getLandscapeWidth();
                    final int screenWidth = BaseAtok.getContext().getResources().getDisplayMetrics().widthPixels;
                    if (landscapeWidth != 0 && landscapeWidth != screenWidth && screenWidth != landscapeWidth) {
                        key.x = key.x * screenWidth / landscapeWidth;
                        key.width = key.width * screenWidth / landscapeWidth;
                    }
                }
            } else if (code == -268434688) {
                // Icon id 9 is also given to every other key. A key whose sendKeyEvent is false
                // commits nothing, and lifting on it does not close the popup.
                key.iconId = 9;
                if (KeyPopupWindow.getKeyboardType(KeyPopupWindow.this).family == 3) {
                    key.sendKeyEvent = false;
                }
            } else if (code == -268435200) {
                key.iconId = 9;
                if (KeyPopupWindow.getKeyboardType(KeyPopupWindow.this).family == 1) {
                    key.sendKeyEvent = false;
                }
            } else {
                key.iconId = 9;
            }
            return key;
        }

        @Override
        protected final Keyboard.Row createRowFromXml(final Resources res, final XmlResourceParser parser) {
            Keyboard.Row row = super.createRowFromXml(res, parser);

            // Row heights depend on the optional rowName attribute; other rows keep their XML
            // height.
            String rowName = parser.getAttributeValue(null, "rowName");
            if ("spacer".equals(rowName)) {
                // Vertical padding minus the source key height, but never below the minimum: 200 -
                // 120 gives 80, while 200 - 190 = 10 is raised to a minimum of 20.
                row.defaultHeight = Math.max(res.getDimensionPixelSize(R.dimen.popkbd_vertical_padding) - KeyPopupWindow.getSourceKey(KeyPopupWindow.this).height, res.getDimensionPixelSize(R.dimen.popkbd_vertical_min_padding));
            } else if ("bottom".equals(rowName)) {
                // Matches the source key's height so the close key sits over it.
                row.defaultHeight = KeyPopupWindow.getSourceKey(KeyPopupWindow.this).height;
            } else if ("bottomPadding".equals(rowName)) {
                // The local flag is whether the candidate view is shown; together with the
                // orientation it picks the soft input padding.
                boolean darkTheme = KeyPopupWindow.getService(KeyPopupWindow.this).getViewController().isCandidateViewShown();
                row.defaultHeight = KeyPopupWindow.getService(KeyPopupWindow.this).getSettings().getSipPadding(res.getConfiguration().orientation, darkTheme);
            }
            return row;
        }

        @Override
        KeyTouchHandler createController(final BaseAtokInputMethodService service) {
            // Popup keys use the plain touch handler, not a flick-capable one.
            return new KeyTouchHandler(service, this);
        }

        @Override
        void drawKeys(final Canvas canvas, final boolean redrawAll) {
            final KeyboardRenderer rend = painter;

            AtokKey key = findPopupKey();
            int minX = key.x;
            int minY = key.y;
            // The frame spans four key widths by two key heights from that key, grown by padding
            // on every side. A 100 x 80 key at (10, 20) with padding 6 gives (4, 14) to (416,
            // 186).
            int maxX = minX + key.width * 4;
            int maxY = minY + key.height * 2;
            RectF rectF = new RectF(minX - padding, minY - padding, maxX + padding, maxY + padding);

            // The local darkTheme is true for a new theme that is not dark; it turns the panel
            // fill and both inner frame layers white below.
            boolean darkTheme = KeyPopupWindow.getService(KeyPopupWindow.this).getSettings().getCurrentTheme().isNewTheme()
                    && !KeyPopupWindow.getService(KeyPopupWindow.this).getSettings().getCurrentTheme().isDark();

            // With isDarkTheme a single rounded fill is drawn. Otherwise border, edge and a
            // vertical gradient are stacked, with CompatUtils.shrinkRectByOne applied between
            // layers.
            if (isDarkTheme) {
                if (darkTheme) {
                    paint.setColor(ThemeApplier.WHITE);
                } else {
                    paint.setColor(theme.keyGradientColors[0]);
                }
                canvas.drawRoundRect(rectF, 7.0f, 7.0f, paint);
            } else {
                paint.setColor(theme.candidateBorderColor);
                canvas.drawRoundRect(rectF, 8.0f, 8.0f, paint);
                CompatUtils.shrinkRectByOne(rectF);

                paint.setColor(theme.keyboardEdgeColor);
                canvas.drawRoundRect(rectF, 8.0f, 8.0f, paint);
                CompatUtils.shrinkRectByOne(rectF);

                Shader shader = new LinearGradient(
                        rectF.left, rectF.top,
                        rectF.left, rectF.bottom,
                        theme.keyGradientColors, theme.keyGradientStops, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                canvas.drawRoundRect(rectF, 7.0f, 7.0f, paint);
            }
            // Clears the gradient so the solid fills below are not shaded by it.
            paint.setShader(null);

            // The inner frame sits 2 px outside the key grid and is drawn as an outer and an inner
            // rounded rect, in two greys or both white.
            minX -= 2;
            minY -= 2;
            maxX += 2;
            maxY += 2;
            final int color = Color.argb(0xff, 82, 82, 82);
            rectF.set(minX, minY, maxX, maxY);
            if (darkTheme) {
                paint.setColor(ThemeApplier.WHITE);
            } else {
                paint.setColor(color);
            }
            canvas.drawRoundRect(rectF, 7.0f, 7.0f, paint);

            CompatUtils.shrinkRectByOne(rectF);
            if (darkTheme) {
                paint.setColor(ThemeApplier.WHITE);
            } else {
                paint.setColor(Color.argb(0xff, 45, 45, 45));
            }
            canvas.drawRoundRect(rectF, 7.0f, 7.0f, paint);

            final List<Keyboard.Key> keys = super.getKeys();
            final int size = keys.size();
            for (int i = 0; i < size; ++i) {
                AtokKey thisKey = (AtokKey) keys.get(i);
                final int code = thisKey.getCode();
                // The close key is drawn with the main keyboard's painter so it looks like the
                // source key. Keys coded -100 are not drawn, and onTouch treats them as empty
                // space.
                if (code == -267387136) {
                    keyboardView.getPainter().drawKey(canvas, thisKey, null);
                } else if (code != -100) {
                    rend.drawKey(canvas, thisKey, null);
                }
            }
        }
    }

    /**
     * Listed codes are committed through the service, the close code dismisses, and any other code
     * does nothing.
     */
    private void handleSpecialKey(final AtokKey key) {
        final int code = key.getCode();
        switch (code) {
            case -268435200:
            case -268434688:
            case -268413696:
            case -268409600:
            case -268405504:
            case -268401408:
            case -268397312:
            case -268385024:
            case -82:
                service.commitKey(code, null);
                break;
            case -267387136:
                dismiss();
                break;
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        AtokKeyboardView v = popupKeyboard.keyboardView;
        // Applies the view's vertical correction before hit testing; the event object itself is
        // modified.
        event.setLocation(event.getX(), event.getY() + v.getVerticalCorrection());

        // The base popup sees the event first; if it consumes it, nothing below runs.
        if (super.onTouch(view, event)) {
            return true;
        }

        AtokKey key = popupKeyboard.findKeyAt((int) event.getX(), (int) event.getY());
        // Over empty space the preview is hidden and every key released, and a lift or cancel also
        // closes the popup.
        if (key == null || key.getCode() == -100) {
            v.setKeyPreview(null);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dismiss();
                    break;
            }
            releaseAllKeys();
        } else {
            switch (event.getAction()) {
                // Down always moves the highlight; move does so only when entering a key that is
                // not already pressed.
                case MotionEvent.ACTION_DOWN:
                    releaseAllKeys();
                    key.pressed = true;
                    v.setKeyPreview(key);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!key.pressed) {
                        releaseAllKeys();
                        key.pressed = true;
                        v.setKeyPreview(key);
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    releaseAllKeys();
                    v.setKeyPreview(null);
                    break;
                case MotionEvent.ACTION_UP:
                    // Keys with sendKeyEvent false only clear the preview, leaving the popup open.
                    // In night mode the popup is dismissed before the code is committed; otherwise
                    // it is dismissed after.
                    if (key.sendKeyEvent) {
                        if (CompatUtils.isNightMode()) {
                            dismiss();
                            handleSpecialKey(key);
                        } else {
                            handleSpecialKey(key);
                            dismiss();
                        }
                    }
                    v.setKeyPreview(null);
                    break;
            }
        }
        // Every event is reported as consumed.
        return true;
    }
}
