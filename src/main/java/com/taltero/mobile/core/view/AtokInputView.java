/*
 * Sizes and places the keyboard, candidate bar, cloud button, height adjuster and two background
 * layers inside one view group. onMeasure must run before onLayout, because it stores
 * keyboardHeight, visibleHeight, adjusterHeight and the content size in fields that onLayout and
 * getKeyboardRect later read. The height adjuster calls back through resizeWidth and moveSide to
 * shift or narrow a scrollable keyboard. Popups set grayoutColor through getAnchorView and
 * onPopupDismissed, and both background layers read it when they draw. Touches and keys pass on to
 * the children, and a touch or key press cancels any repeated toast that is still scheduled.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import app.prefs.PreferenceWriter;
import config.AppBridge;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.keyboard.AtokKeyboardBase;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.ScrollableKeyboard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CandidateView;
import com.taltero.mobile.core.service.CloudButtonView;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.theme.ThemeImageSettings;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Input view that lays out the keyboard, candidate bar, cloud button and height adjuster.
 */
public class AtokInputView extends ViewGroup implements PopupListener, HeightAdjusterView.ResizeListener {
    /**
     * Child that draws the theme bitmap, or the accent color when no usable bitmap exists, over
     * its laid-out rect, and then the popup tint. The outer onLayout writes offsetY before this
     * view draws, and offsetY pushes the image's top edge down.
     */
    private class BackgroundView extends View {
        int offsetY;
        private final Paint paint;
        private final PreferenceWriter pw;
        /**
         * Last size passed to saveCropSize, so preferences are written only when the laid-out size
         * changes.
         */
        private int cachedHeight;
        private int cachedWidth;
        /**
         * rect holds the view's own bounds with origin 0,0 and is set in onLayout. rect2 is a
         * reused destination so onDraw allocates no Rect for the plain stretch case.
         */
        private final Rect rect;
        private final Rect rect2;

        /**
         * Chooses the destination by ti.repositioning. A null setting or 1 stretches the bitmap
         * over the whole rect, 0 uses computeFitRect, and any other value uses
         * computeCenterCropRect. The band between the view top and the shifted top edge is filled
         * with the paint before the bitmap is scaled into rect2, using filtering and the theme
         * transparency as alpha.
         */
        private void drawBackgroundImage(Canvas g, Bitmap bitmap, ThemeImageSettings ti) {
            Rect r2 = this.rect2;
            if (ti == null || 1 == ti.repositioning) {
                r2.set(this.rect);
            } else if (ti.repositioning == 0) {
                r2.set(computeFitRect(bitmap.getWidth(), bitmap.getHeight(), this.rect.width(), this.rect.height(), this.offsetY));
            } else {
                r2.set(computeCenterCropRect(ti, bitmap.getWidth(), bitmap.getHeight(), this.rect.width(), this.rect.height(), this.offsetY));
            }
            // Only the top edge moves, so a positive offset squeezes the image into a shorter rect
            // instead of shifting it as a whole.
            r2.top += this.offsetY;
            if (this.offsetY != 0) {
                g.drawRect(0.0f, (float)this.rect.top, (float)g.getWidth(), (float)r2.top, this.paint);
            }
            this.paint.setFilterBitmap(true);
            if (ti != null) {
                this.paint.setAlpha(ti.transparency);
            }
            g.drawBitmap(bitmap, null, r2, this.paint);
        }

        private boolean hasSameSize(int w, int h) {
            return this.cachedWidth == w && this.cachedHeight == h;
        }

        BackgroundView(Context context) {
            super(context);
            this.rect = new Rect();
            this.rect2 = new Rect();
            this.paint = new Paint();
            this.pw = new PreferenceWriter(getContext());
            setClickable(false);
        }


        /**
         * Scales the bitmap to cover the view and centers the overflow, so the returned rect can
         * extend past the view on two sides. Example: a 2000x1000 bitmap in a 1000x600 view with
         * no padding gives a height of 500 at full width, which is too short. It is then scaled to
         * 1200x600, xOffset is 100, and the result is Rect(-100, 0, 1100, 600). Half of
         * verticalPadding is added above and below when the overflow is vertical.
         */
        private Rect computeFitRect(int bmpW, int bmpH, int viewW, int viewH, int verticalPadding) {
            int availableHeight = viewH - verticalPadding;
            // A view no taller than it is wide first tries the bitmap at full view width. Taller
            // views start at full available height instead.
            if (availableHeight <= viewW) {
                int dstBitmapHeight = (int) Math.floor((float) viewW / ((float) bmpW) * ((float) bmpH));
                if (availableHeight <= dstBitmapHeight) {
                    int yOffset = (dstBitmapHeight - viewH) / 2;
                    int blurPadding = verticalPadding / 2;
                    return new Rect(0, (-yOffset) - blurPadding, viewW, viewH + yOffset + blurPadding);
                }
                // The width-fitted image was too short, so the bitmap is fitted to the available
                // height and cropped equally on both sides.
                int xOffset = (((int) Math.floor(((float) bmpW) * (((float) availableHeight) / ((float) bmpH)))) - viewW) / 2;
                return new Rect(-xOffset, 0, viewW + xOffset, viewH);
            }
            int dstBitmapWidth = (int) Math.floor((((float) availableHeight) / ((float) bmpH)) * ((float) bmpW));
            if (viewW <= dstBitmapWidth) {
                int xOffset = (dstBitmapWidth - viewW) / 2;
                return new Rect(-xOffset, 0, viewW + xOffset, viewH);
            }
            int yOffset = (((int) Math.floor(((float) bmpH) * (((float) viewW) / ((float) bmpW)))) - viewH) / 2;
            int blurPadding = verticalPadding / 2;
            return new Rect(0, (-yOffset) - blurPadding, viewW, viewH + yOffset + blurPadding);
        }

        /**
         * Centers the source at its own size without fitting it to the view. The source size is
         * the stored crop size for the current orientation when cropping is on, otherwise the
         * bitmap size. Orientation 1 is the portrait value of Configuration. Example: a 1200x800
         * source in a 1000x600 view with no padding gives Rect(-100, -100, 1100, 700).
         */
        private Rect computeCenterCropRect(ThemeImageSettings ti, int bmpW, int bmpH, int viewW, int viewH, int verticalPadding) {
            boolean isCrop;
            int cropHeight;
            int cropWidth;
            if (1 == getResources().getConfiguration().orientation) {
                ThemeImageSettings cropSettings = ti;
                isCrop = cropSettings.isCrop;
                cropHeight = cropSettings.cropHeight;
                cropWidth = cropSettings.cropWidth;
            } else {
                ThemeImageSettings cropSettings2 = ti;
                isCrop = cropSettings2.isCropLand;
                cropHeight = cropSettings2.cropHeightLand;
                cropWidth = cropSettings2.cropWidthLand;
            }
            int srcWidth = isCrop ? cropWidth : bmpW;
            int srcHeight = isCrop ? cropHeight : bmpH;
            int blurPadding = verticalPadding / 2;
            int yOffset = (srcHeight - viewH) / 2;
            return new Rect(-((srcWidth - viewW) / 2), (-yOffset) - blurPadding, srcWidth - ((srcWidth - viewW) / 2), srcHeight - yOffset + blurPadding);
        }

        /**
         * Stores the orientation together with the width and height the background covered,
         * written in one apply call.
         */
        private void saveCropSize(int width, int height) {
            int orientation = getResources().getConfiguration().orientation;
            this.pw.putInt(R.string.kbd_orientation_background_image_crop_size_saved, orientation);
            this.pw.putInt(R.string.kbd_background_image_crop_width, width);
            this.pw.putInt(R.string.kbd_background_image_crop_height, height);
            this.pw.apply();
        }

        /**
         * Reads the theme bitmap from the service singleton on every draw. A missing or recycled
         * bitmap falls back to the accent color. Otherwise the canvas is first filled with a solid
         * color, which shows wherever the image leaves parts uncovered or transparent.
         */
        protected void onDraw(Canvas canvas) {
            BaseAtokInputMethodService editor = BaseAtokInputMethodService.getInstance();
            Bitmap bitmap = editor.getSettings().getCurrentTheme().loadBitmap(editor);
            if (bitmap == null || bitmap.isRecycled()) {
                canvas.drawColor(accentColor);
            } else {
                ThemeImageSettings ti = editor.getSettings().getCurrentTheme().getImageSettings();
                canvas.drawColor(-16777216);
                drawBackgroundImage(canvas, bitmap, ti);
            }
            int width = this.rect.width();
            int height = this.rect.height();
            // The size check runs after drawing and uses the rect from the last layout.
            if (!hasSameSize(width, height)) {
                saveCropSize(width, height);
                this.cachedWidth = width;
                this.cachedHeight = height;
            }
            // The two DIFFERENCE clips remove the content area between the side margins above the
            // adjuster strip, and the adjuster strip itself. The tint therefore lands only on the
            // left and right margins above the strip. save and restore undo the clips for later
            // drawing.
            if (AtokInputView.this.grayoutColor != 0 && !layoutController.isCandidateViewShown()) {
                int l = layoutController.getLeftMargin();
                int r = layoutController.getRightMargin();
                canvas.save();
                int h = getHeight();
                canvas.clipRect((float) l, 0.0f, (float) (canvas.getWidth() - r), (float) (h - AtokInputView.this.adjusterHeight), Region.Op.DIFFERENCE);
                canvas.clipRect(0.0f, (float) (h - AtokInputView.this.adjusterHeight), (float) canvas.getWidth(), (float) h, Region.Op.DIFFERENCE);
                canvas.drawColor(AtokInputView.this.grayoutColor);
                canvas.restore();
            }
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            this.rect.set(0, 0, r - l, b - t);
        }

        /**
         * Consumes every touch that reaches it, so none passes on to the parent.
         */
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * Color of the bottom strip: the candidate color for new themes, otherwise the key bottom
     * color.
     */
    private int backgroundColor;
    private BackgroundView backgroundImageView;
    /**
     * Bottom strip adjusterHeight pixels tall. It is added last, so it draws on top and receives
     * touches in its area before the other children.
     */
    private final View backgroundView;
    private int accentColor;

    /**
     * Current bottom padding in pixels. It starts at defaultAdjusterHeight and changes in
     * onMeasure while the adjuster is dragged.
     */
    private int adjusterHeight;
    private boolean hasAppearanceView;
    private final HeightAdjusterView heightAdjuster;
    private final InputViewManager layoutController;
    private final CloudButtonView cloudButtonView;
    private final CandidateView candidateView;
    private final AtokKeyboardView keyboardView;
    /**
     * Saved padding for the current orientation and candidate state. It is replaced when a padding
     * drag ends.
     */
    private int defaultAdjusterHeight;
    /**
     * Last landscape width passed to the keyboard. A change reloads the keyboard.
     */
    private int landscapeWidth;
    /**
     * Sum computed in onMeasure: keyboard height plus padding, plus either the candidate height
     * when the keyboard is hidden or the adjuster height when the adjuster is visible.
     */
    private int visibleHeight;
    /**
     * Set by onMeasure and cleared by onLayout. A second measure with no layout in between is
     * handled as a duplicate.
     */
    private boolean measuring;
    /**
     * Created by showRepeatedToast. dispatchTouchEvent and onKeyDown drop its pending callbacks.
     */
    private Handler pendingToastHandler;
    /**
     * Starts at -1, so the first landscape measure always clears the rect cache. It stores the
     * navigation bar width read in landscape.
     */
    private int lastNavigationBarHeight = -1;
    private boolean needsLandscapeRefresh = false;
    /**
     * Popup tint, where 0 means no tint is drawn.
     */
    private int grayoutColor = 0;
    private int contentWidth;
    private int contentHeight;
    private int keyboardHeight;
    /**
     * Static, so every instance shares the last frame top between 1 and 127 pixels. The fallback
     * frame in onMeasure subtracts it.
     */
    private static int cachedTopInset = 0;

    /**
     * 40 dp converted to pixels. Touches this close below the strip's top are moved above it.
     */
    private final float dragZoneHeightValue = this.getResources().getDisplayMetrics().density * 40.0f;

    /**
     * Side margins that onLayout applies unless the candidate view is opening. Package callers
     * change them through getContentMargin.
     */
    private final MarginLayoutParams contentMargin;

    public AtokInputView(BaseAtokInputMethodService service, InputViewManager controller, AtokKeyboardView keyboardView, CandidateView candidateView, CloudButtonView cloudButtonView) {
        super(service);
        this.layoutController = controller;
        this.keyboardView = keyboardView;
        this.candidateView = candidateView;
        this.cloudButtonView = cloudButtonView;
        this.heightAdjuster = new HeightAdjusterView(service, this, this);
        ThemeBase gt = service.getSettings().getCurrentTheme();
        if (gt.isNewTheme()) {
            backgroundColor = gt.getCandidateColor();
        } else {
            backgroundColor = gt.getKeyBottomColor();
        }
        // Paints only while the candidate view is not shown. Image-based themes leave the strip
        // unpainted, so the background image layer shows through.
        backgroundView = new View(service) {
            protected void onDraw(Canvas canvas) {
                if (!layoutController.isCandidateViewShown()) {
                    if (!service.getSettings().getCurrentTheme().isImageBased()) {
                        canvas.drawColor(backgroundColor);
                    }

                    if (grayoutColor != 0) {
                        canvas.drawColor(grayoutColor);
                    }
                }

            }

            public boolean onTouchEvent(MotionEvent arg4) {
                return true;
            }
        };
        accentColor = service.getSettings().getCurrentTheme().getAccentColor();
        backgroundImageView = new BackgroundView(service);
        contentMargin = new MarginLayoutParams(0, 0);
        // The order of addView sets drawing order: the background image sits at the bottom, and
        // the strip added last is drawn over everything.
        this.addView(backgroundImageView);
        this.addView(heightAdjuster);
        this.addView(heightAdjuster.getAppearanceView());
        this.addView(candidateView);
        this.addView(cloudButtonView);
        this.addView(keyboardView);
        this.addView(backgroundView);
        // With splitting off, every pointer of a gesture goes to the child that received the first
        // one.
        this.setMotionEventSplittingEnabled(false);
        this.applyTheme();
        // In landscape, any system UI visibility change clears the controller's rect cache, so the
        // next measure recomputes the frame.
        this.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                if (AppBridge.isLandscape()) {
                        layoutController.clearRectCache();
                }
            }
        });
    }

    private boolean isFullscreen() {
        return BaseAtokInputMethodService.fromContext(this.getContext()).isFullscreenMode();
    }

    /**
     * The adjuster counts as visible only when the setting enables it and the service reports
     * isAtokActive as false.
     */
    private boolean isAdjusterVisible() {
        if (!this.hasAppearanceView) {
            return false;
        } else {
            return !BaseAtokInputMethodService.getInstance().isAtokActive();
        }
    }

    /**
     * Rereads the settings and resets adjusterHeight to the saved padding for this orientation and
     * candidate state, which drops any drag value. Alpha is chosen as follows: a floating
     * transparent keyboard fades the whole view to the key scale, a floating opaque one hides only
     * the image layer, and a docked one is fully opaque. The alpha step is skipped when
     * CompatUtils.isSettingsBlocked is true.
     */
    private void applyTheme() {
        KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
        this.hasAppearanceView = settings.isSipAdjuster();
        final boolean candidate = layoutController.isCandidateViewShown();
        this.adjusterHeight = this.defaultAdjusterHeight = settings.getSipPadding(this.getResources().getConfiguration().orientation, candidate);
        ThemeBase gt = settings.getCurrentTheme();
        this.backgroundImageView.invalidate();
        this.heightAdjuster.applyTheme(gt);
        if (gt.isNewTheme()) {
            this.backgroundColor = gt.getCandidateColor();
        } else {
            this.backgroundColor = gt.getKeyBottomColor();
        }

        this.backgroundView.invalidate();
        if (!CompatUtils.isSettingsBlocked()) {
            int orientation = this.getResources().getConfiguration().orientation;
            if (settings.isFloatingKeyboard(orientation)) {
                if (settings.isTransparentKeyboard()) {
                    float key_scale = settings.getKeyScale(orientation);
                    this.backgroundImageView.setAlpha(1);
                    this.setAlpha(key_scale);
                } else {
                    this.backgroundImageView.setAlpha(0);
                    this.setAlpha(1);
                }
            } else {
                this.backgroundImageView.setAlpha(1);
                this.setAlpha(1);
            }
        }

        this.accentColor = settings.getCurrentTheme().getAccentColor();
        this.backgroundImageView.invalidate();
    }

    /**
     * Clears the popup tint. The adjuster and strip are redrawn only if a tint was set.
     */
    public void onPopupDismissed(BasePopup popup) {
        if (this.grayoutColor != 0) {
            this.heightAdjuster.setGrayoutColor(0);
            this.backgroundView.invalidate();
        }

        this.grayoutColor = 0;
    }

    /**
     * Only scrollable keyboards react. For w above 0, -w is applied in key mode -1, then the
     * negation of the returned amount is applied in key mode 1, so the second side moves by what
     * the first call actually applied. Example: if the first call returns 20, the second receives
     * -20. For w of 0 or less the modes swap and w is passed unchanged.
     */
    public void resizeWidth(int w) {
        AtokKeyboardBase keyboard = this.keyboardView.getAtokKeyboard();
        if (keyboard instanceof ScrollableKeyboard) {
            ScrollableKeyboard k = (ScrollableKeyboard) keyboard;
            if (w > 0) {
                k.setKeyMode(-1);
                int applied = keyboard.getExtraHeight(-w);
                k.setKeyMode(1);
                keyboard.getExtraHeight(-applied);
            } else {
                k.setKeyMode(1);
                int applied = keyboard.getExtraHeight(w);
                k.setKeyMode(-1);
                keyboard.getExtraHeight(-applied);
            }
        }

    }

    /**
     * Records the popup's background color as the tint and redraws the adjuster and strip when
     * that color is nonzero. The method returns null in every case.
     */
    public View getAnchorView(BasePopup popup) {
        this.grayoutColor = popup.getBackgroundColor();
        if (this.grayoutColor != 0) {
            this.heightAdjuster.setGrayoutColor(this.grayoutColor);
            this.backgroundView.invalidate();
        }

        return null;
    }

    /**
     * Applies w in key mode 1 for the left side, or -w in key mode -1 for the right side.
     * Keyboards that are not scrollable are ignored.
     */
    public void moveSide(int w, boolean left) {
        AtokKeyboardBase keyboard = this.keyboardView.getAtokKeyboard();
        if (keyboard instanceof ScrollableKeyboard) {
            ScrollableKeyboard e = (ScrollableKeyboard) keyboard;
            if (left) {
                e.setKeyMode(1);
                keyboard.getExtraHeight(w);
            } else {
                e.setKeyMode(-1);
                keyboard.getExtraHeight(-w);
            }
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // The strip consumes every touch in its area. Touches within dragZoneHeightValue below its
        // top are therefore relocated one pixel above it, where the view above can take them. The
        // relocation is skipped until the strip has been laid out with a height.
        if (backgroundView.getHeight() > 0) {
            float drag;
            drag = event.getY() - backgroundView.getTop();

            if (drag > 0.0f && drag < dragZoneHeightValue) {
                // Touches just below the top of the bottom strip are moved just above it
                event.setLocation(event.getX(), (float) (backgroundView.getTop() - 1));
            }
        }
        // Any touch cancels the remaining repeats of a toast.
        if (pendingToastHandler != null) {
            pendingToastHandler.removeCallbacksAndMessages((Object) null);
            pendingToastHandler = null;
        }

        return super.dispatchTouchEvent(event);
    }

    public CandidateView getCandidateView() {
        return candidateView;

    }

    public CloudButtonView getCloudButton() {
        return cloudButtonView;

    }

    /**
     * Returns the live margins object. Changes take effect at the next layout.
     */
    ViewGroup.MarginLayoutParams getContentMargin() {
        return contentMargin;

    }

    public AtokKeyboardView getKeyboardView() {
        return keyboardView;

    }

    /**
     * Value from the last onMeasure.
     */
    public int getVisibleHeight() {
        return visibleHeight;

    }

    public void close() {
        keyboardView.closing();

    }

    /**
     * Returns a rect in parent coordinates, aligned to this view's bottom, sized from the last
     * measure. Example: left 0, bottom 1800, content 1080x900 and padding 40 give (0, 900, 1080,
     * 1800), or (0, 900, 1080, 1760) when adjuster is false.
     */
    public Rect getKeyboardRect(boolean adjuster) {
        int left = getLeft();
        int bottom = getBottom();
        Rect rect = new Rect(left, bottom - contentHeight, contentWidth + left, bottom);
        if (!adjuster) {
            rect.bottom -= adjusterHeight;
        }
        return rect;
    }

    public boolean handleBackPressed() {
        return keyboardView.handleBack();
    }

    private boolean attached;

    public boolean isAttached() {
        return attached;
    }

    protected void onAttachedToWindow() {
        Logger.logVerbose(this, "onAttachedToWindow");
        attached = true;
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        Logger.logVerbose(this, "onDetachedFromWindow");
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * A key press cancels pending toasts. The key then goes to the candidate view first and then
     * the keyboard, and only falls back to the default handling when neither consumes it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (pendingToastHandler != null) {
            pendingToastHandler.removeCallbacksAndMessages(null);
            pendingToastHandler = null;
        }
        CandidateView candidateView = this.candidateView;
        if (candidateView != null && candidateView.onKeyDown(keyCode, event)) {
            return true;
        }
        AtokKeyboardView pager = this.keyboardView;
        if (pager != null && pager.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        CandidateView candidateView = this.candidateView;
        if (candidateView != null && candidateView.onKeyUp(keyCode, event)) {
            return true;
        }
        AtokKeyboardView pager = this.keyboardView;
        if (pager != null && pager.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int textWidth;
        int textHeight;
        // Clearing this marks the measure as completed by a layout, so the next onMeasure is not
        // treated as a duplicate.
        this.measuring = false;
        // In portrait outside fullscreen, when the CompatUtils haptics check is true, the right
        // edge is pulled in by the navigation bar width.
        if (!AppBridge.isLandscape() && CompatUtils.isKeyboardHapticsEnabled() && !this.isFullscreen()) {
            textWidth = CompatUtils.getNavigationBarWidth(this.getContext());
            r -= textWidth;
        }

        int contentLeft;
        int contentRight;
        boolean cv = this.candidateView.isOpening();
        if (cv) {
            contentLeft = l;
            contentRight = r;
        } else {
            contentLeft = l + this.contentMargin.leftMargin;
            contentRight = r - this.contentMargin.rightMargin;
        }

        // cv is reused to mean the candidate view is shown. In that case both background layers
        // stay within the margins, and the image ends at the strip top. Otherwise they span the
        // full width, and the image reaches the bottom.
        cv = this.layoutController.isCandidateViewShown();
        if (cv) {
            this.backgroundImageView.layout(contentLeft, b - this.visibleHeight, contentRight, b - this.adjusterHeight);
            this.backgroundView.layout(contentLeft, b - this.adjusterHeight, contentRight, b);
        } else {
            this.backgroundImageView.layout(l, b - this.visibleHeight, r, b);
            this.backgroundView.layout(l, b - this.adjusterHeight, r, b);
        }

        textHeight = 0;

        // textHeight and textWidth serve as the loop index and child count. The keyboard is
        // invalidated once if any child is an AtokTextView.
        for (textWidth = this.getChildCount(); textHeight < textWidth; ++textHeight) {
            View v = this.getChildAt(textHeight);
            if (v instanceof AtokTextView) {
                this.keyboardView.invalidate();
                break;
            }
        }

        // offsetY is reset on every layout, and the branches below then add to it.
        this.backgroundImageView.offsetY = 0;
        int backgroundImageRight;
        int backgroundViewRight;
        // When suppressed, the keyboard is placed from the bottom edge downward, below the visible
        // area. The final branch moves the image to start at the strip top, with a negative offset
        // of the keyboard height and, when visible, the adjuster height.
        if (this.layoutController.isSuppressed()) {
            if (this.candidateView.isCollapsed()) {
                this.keyboardView.layout(l, b, r, b + this.keyboardHeight);
            } else if (this.candidateView.isExpanded()) {
                // Example: visibleHeight 900, adjuster 60, keyboard 700 and padding 40 push the
                // image down by 100.
                this.backgroundImageView.offsetY += this.visibleHeight - this.heightAdjuster.getMeasuredHeight() - this.keyboardHeight - this.adjusterHeight;
                this.keyboardView.layout(l, b, r, b + this.keyboardHeight);
            } else {
                backgroundImageRight = this.backgroundView.getTop();
                this.backgroundImageView.offsetY -= this.keyboardHeight;
                if (this.isAdjusterVisible()) {
                    this.backgroundImageView.offsetY -= this.heightAdjuster.getMeasuredHeight();
                }

                this.backgroundImageView.layout(l, backgroundImageRight, r, b);
            }

            this.keyboardView.layout(l, b, r, b + this.keyboardHeight);
        } else {
            backgroundViewRight = this.backgroundView.getTop();
            // Otherwise the keyboard's bottom meets the strip top. An active SIP layout lets the
            // image fill from the view top. A visible adjuster with a shown keyboard starts the
            // image visibleHeight above the bottom.
            if (this.keyboardView.isSipLayoutActive()) {
                if (cv) {
                    this.backgroundImageView.layout(contentLeft, t, contentRight, backgroundViewRight);
                } else {
                    this.backgroundImageView.layout(l, t, r, b);
                }
            } else if (this.isAdjusterVisible()) {
                if (this.layoutController.isKeyboardVisible()) {
                    if (cv) {
                        this.backgroundImageView.layout(contentLeft, b - this.visibleHeight, contentRight, backgroundViewRight);
                    } else {
                        this.backgroundImageView.layout(l, b - this.visibleHeight, r, b);
                    }
                } else if (BaseAtokInputMethodService.getInstance().getSettings().getCurrentTheme().isImageBased()) {
                    this.backgroundImageView.offsetY += this.candidateView.getMeasuredHeight() - this.heightAdjuster.getMeasuredHeight();
                }

            } else {
                // Without the adjuster, visibleHeight is keyboard plus padding when the keyboard
                // is shown, which gives an offset of 0. When the keyboard is hidden it also
                // includes the candidate height. Example: keyboard 700, padding 40 and candidate
                // 160 give an offset of 160.
                this.backgroundImageView.offsetY += this.visibleHeight - this.keyboardHeight - this.adjusterHeight;
            }

            this.keyboardView.layout(l, backgroundViewRight - this.keyboardHeight, r, backgroundViewRight);
        }

        // The candidate view, adjuster and cloud button are positioned only when the candidate
        // layout is not pending, and all are anchored to the keyboard's top, which is reused in
        // backgroundViewRight.
        if (!this.candidateView.isLayoutPending()) {
            backgroundViewRight = this.keyboardView.getTop();
            // With the keyboard shown, the candidate view's top edge is placed at the keyboard
            // top. The adjuster and its appearance view sit directly above it.
            if (this.layoutController.isKeyboardVisible()) {
                backgroundImageRight = backgroundViewRight + this.candidateView.getMeasuredHeight();
                this.candidateView.layout(contentLeft, backgroundViewRight, contentRight, backgroundImageRight);
                if (this.heightAdjuster.isShown()) {
                    int adjusterHeight = this.heightAdjuster.getMeasuredHeight();
                    // During a drag, the adjuster is moved only in fullscreen. There it is placed
                    // relative to the view bottom using the saved padding and the measured
                    // keyboard height, and it keeps its current left edge.
                    if (this.heightAdjuster.isDragging()) {
                        if (this.isFullscreen()) {
                            backgroundImageRight = this.getBottom() - this.defaultAdjusterHeight - this.keyboardView.getMeasuredHeight();
                            this.heightAdjuster.layout(this.heightAdjuster.getLeft(), backgroundImageRight - adjusterHeight, contentRight, backgroundImageRight);
                        }
                    } else {
                        this.heightAdjuster.layout(contentLeft, backgroundViewRight - adjusterHeight, contentRight, backgroundViewRight);
                    }

                    this.heightAdjuster.getAppearanceView().layout(contentLeft, backgroundViewRight - this.heightAdjuster.getMeasuredHeight(), contentRight, backgroundViewRight);
                }
            } else {
                // With the keyboard hidden, the candidate view ends at the keyboard top when
                // collapsed, otherwise padding height above it. The cloud button is a square one
                // candidate row tall at the candidate view's top right, inset by a tenth of a row.
                // Example: height 240 with 2 rows gives a 120-pixel square that ends 12 pixels
                // from contentRight.
                int cloudLeft;
                int cloudTop;
                int cloudRight;
                int cloudBottom;
                if (this.candidateView.isCollapsed()) {
                    this.candidateView.layout(contentLeft, backgroundViewRight - this.candidateView.getMeasuredHeight(), contentRight, backgroundViewRight);
                    backgroundImageRight = this.candidateView.getMeasuredHeight() / this.candidateView.getRowCount();
                    cloudLeft = contentRight - backgroundImageRight * 11 / 10;
                    cloudTop = backgroundViewRight - this.candidateView.getMeasuredHeight();
                    cloudRight = contentRight - backgroundImageRight / 10;
                    cloudBottom = cloudTop + backgroundImageRight;
                } else {
                    backgroundImageRight = backgroundViewRight - this.adjusterHeight;
                    this.candidateView.layout(contentLeft, backgroundImageRight - this.candidateView.getMeasuredHeight(), contentRight, backgroundImageRight);
                    backgroundViewRight = this.candidateView.getMeasuredHeight() / this.candidateView.getRowCount();
                    cloudLeft = contentRight - backgroundViewRight * 11 / 10;
                    cloudTop = backgroundImageRight - this.candidateView.getMeasuredHeight();
                    cloudRight = contentRight - backgroundViewRight / 10;
                    cloudBottom = cloudTop + backgroundViewRight;
                }
                this.cloudButtonView.layout(cloudLeft, cloudTop, cloudRight, cloudBottom);
            }
        }

        // These calls run after every layout.
        this.layoutController.attachInputView();
        this.layoutController.animateShowHide();
        // needsLandscapeRefresh is set by onMeasure when the landscape width changed. The cache is
        // cleared once, on the layout after the keyboard reload.
        if (AppBridge.isLandscapeFor((CompatUtils.canUseNewKeyboardApi() ? this.getContext() : BaseAtok
                .getContext()).getResources()) && this.needsLandscapeRefresh) {
            this.layoutController.clearRectCache();
            this.needsLandscapeRefresh = false;
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h;
        // A repeated measure invalidates the controller rect. In portrait, when the offered width
        // is narrower than the current measured width, the previous size is kept and the method
        // returns with measuring still true.
        if (this.measuring) {
            Logger.logFatal(this, "duplicated measure");
            this.layoutController.invalidateRect();
            if (!AppBridge.isLandscape()) {
                int r = View.MeasureSpec.getSize(widthMeasureSpec);
                if (r < this.getMeasuredWidth()) {
                    this.setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredHeight());
                    return;
                }
            }
        } else if (AppBridge.isLandscape()) {
            // In landscape, a change in navigation bar width clears the rect cache before the
            // frame is requested.
            h = CompatUtils.getNavigationBarWidth(this.getContext());
            if (this.lastNavigationBarHeight != h) {
                this.lastNavigationBarHeight = h;
                this.layoutController.clearRectCache();
            }
        }

        this.measuring = true;
        Rect rect;
        if (AppBridge.isLandscape()) {
            rect = this.layoutController.getRectForKey(widthMeasureSpec, heightMeasureSpec);
        } else {
            rect = this.layoutController.getVisibleFrame();
        }

        // Without a frame, the display size is used, less the cached top inset, which is never
        // taken below 0.
        if (rect == null) {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();

            int h1 = cachedTopInset;
            if (h1 <= 0) {
                h1 = 0;
            }
            rect = new Rect(0, 0, dm.widthPixels, dm.heightPixels - h1);
        } else {
            h = rect.top;
            if (h > 0 && h < 128) {
                cachedTopInset = h;
            }
            // A new landscape width is passed to the keyboard and reloads it, and the rect cache
            // is marked for clearing after the next layout.
            if (AppBridge.isLandscapeFor((CompatUtils.canUseNewKeyboardApi() ? this.getContext() : BaseAtok
                    .getContext()).getResources()) && this.landscapeWidth != rect.right - rect.left) {
                this.landscapeWidth = rect.right - rect.left;
                this.getKeyboardView().setLandscapeWidth(this.landscapeWidth);
                this.layoutController.getKeyboardState().reloadKeyboard(true);
                this.needsLandscapeRefresh = true;
            }
        }


        // visibleHeight stays 0 while suppressed, so only padding and the candidate view or
        // adjuster add to it below.
        this.visibleHeight = 0;
        this.keyboardView.measure(widthMeasureSpec, heightMeasureSpec);
        this.keyboardHeight = this.keyboardView.getMeasuredHeight();

        int au;
        int contentMaxHeight;
        if (!this.layoutController.isSuppressed()) {
            this.visibleHeight = this.keyboardView.getMeasuredHeight();
            // A nonzero variation from the adjuster changes either the keyboard height in resize
            // mode or the padding in the other mode.
            int heightChange = this.heightAdjuster.getVerticalVariation();
            if (heightChange != 0) {
                contentMaxHeight = Math.max(this.heightAdjuster.getHeight(), this.candidateView.getHeight());
                // The new keyboard height is capped by the frame height minus the taller of the
                // adjuster and candidate view minus the padding. Example: frame 1000, tallest 120
                // and padding 40 give a cap of 840, so keyboard 700 plus change 200 becomes 840.
                // When the drag has ended, the keyboard is measured again and its final height is
                // used.
                if (this.heightAdjuster.isResizeMode()) {
                    h = rect.height() - contentMaxHeight - this.adjusterHeight;
                    h = Math.min(this.keyboardView.getMeasuredHeight() + heightChange, h);
                    boolean dragging = this.heightAdjuster.isDragging();
                    this.visibleHeight = this.keyboardView.adjustKeyboardHeight(h, !dragging);
                    if (!dragging) {
                        this.heightAdjuster.resetStartPoint();
                        this.keyboardView.measure(widthMeasureSpec, heightMeasureSpec);
                        this.visibleHeight = this.keyboardView.getMeasuredHeight();
                    }

                    this.keyboardHeight = this.visibleHeight;
                } else {
                    // In padding mode the variation changes adjusterHeight. With the candidate
                    // view shown, the cap uses the keyboard's current height and the floor is 0.
                    // Otherwise the value is first clamped by KeyboardSettings and then capped
                    // using the measured keyboard height.
                    if (!this.heightAdjuster.isDragging()) {
                        this.heightAdjuster.resetStartPoint();
                    }

                    if (this.layoutController.isCandidateViewShown()) {
                        h = rect.height() - contentMaxHeight - this.keyboardView.getHeight();
                        h = Math.min(this.defaultAdjusterHeight + heightChange, h);
                        this.adjusterHeight = Math.max(h, 0);
                    } else {
                        h = this.defaultAdjusterHeight + heightChange;
                        this.adjusterHeight = KeyboardSettings.clampPadding(h, this.getResources());
                        h = rect.height() - contentMaxHeight - this.keyboardHeight;
                        this.adjusterHeight = Math.min(this.adjusterHeight, h);
                    }

                    // Once the drag has ended, the new padding becomes the default and is saved
                    // for the current candidate state.
                    if (!this.heightAdjuster.isDragging()) {
                        this.heightAdjuster.resetStartPoint();
                        this.defaultAdjusterHeight = this.adjusterHeight;
                        KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
                        settings.setPaddingAndSave(this.getContext(), this.adjusterHeight, this.layoutController.isCandidateViewShown());
                    }
                }
            }
        }

        // Padding always counts toward the visible height.
        this.visibleHeight += this.adjusterHeight;
        this.candidateView.measure(widthMeasureSpec, heightMeasureSpec);
        // A hidden keyboard hides the adjuster and counts the candidate height instead. Setting 4
        // makes the adjuster invisible, and 0 makes it visible.
        if (!this.layoutController.isKeyboardVisible()) {
            this.heightAdjuster.setVisibility(4);
            this.visibleHeight += this.candidateView.getMeasuredHeight();
        } else if (!this.isAdjusterVisible()) {
            this.heightAdjuster.setVisibility(4);
        } else {
            this.heightAdjuster.setVisibility(0);
            this.heightAdjuster.measure(widthMeasureSpec, heightMeasureSpec);
            this.visibleHeight += this.heightAdjuster.getMeasuredHeight();
        }

        // Outside fullscreen with a nonzero frame height, the view takes the whole frame, and
        // onLayout places the children from the bottom edge. Otherwise only the visible height is
        // requested.
        this.contentWidth = View.resolveSize(rect.width(), widthMeasureSpec);
        this.contentHeight = View.resolveSize(rect.height(), heightMeasureSpec);
        if (!this.isFullscreen() && rect.height() != 0) {
            this.setMeasuredDimension(this.contentWidth, this.contentHeight);
        } else {
            au = View.resolveSize(this.visibleHeight, heightMeasureSpec);
            this.setMeasuredDimension(this.contentWidth, au);
        }

    }

    public void reset() {
        this.keyboardView.refreshKeyboard();
    }

    /**
     * Shows the toast at once, then schedules repeatCount - 2 further shows at one-second steps.
     * Example: a count of 4 adds shows at 1000 and 2000 ms, so three in total, and a count of 2 or
     * less shows it only once. The same Toast object is shown each time.
     */
    void showRepeatedToast(final int textId, int repeatCount) {
        final Toast toast = Toast.makeText(this.getContext(), textId, Toast.LENGTH_SHORT);
        toast.show();

        if (pendingToastHandler == null) {
            pendingToastHandler = new Handler();
        }

        for (int i = 0; i < repeatCount - 2; i++) {
            this.pendingToastHandler.postDelayed(new Runnable() {
                public void run() {
                    toast.show();
                }
            }, (i + 1) * 1000);
        }
    }

    public void startInput(EditorInfo editor, boolean lock) {
        keyboardView.updateKeyboard(editor, lock);
    }

    /**
     * Reloads the saved padding for the current orientation and candidate state. The new value is
     * used at the next measure.
     */
    void refreshHeight() {
        KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
        boolean candidate = layoutController.isCandidateViewShown();
        defaultAdjusterHeight = settings.getSipPadding(getResources().getConfiguration().orientation, candidate);
        adjusterHeight = defaultAdjusterHeight;
    }

    void setCanResizeWidth(boolean canResizeWidth) {
        heightAdjuster.setCanResizeWidth(canResizeWidth);
    }

    /**
     * Updates the keyboard settings, candidate theme and adjuster side mode before applyTheme
     * rereads padding, colors and alpha.
     */
    public void refresh() {
        this.keyboardView.reloadSettings();
        this.candidateView.applyTheme();
        this.heightAdjuster.updateSideMode();
        this.applyTheme();
    }
}
