/*
 * Shows a floating preview above a pressed soft-keyboard key in a popup window that never takes
 * focus or touches. At most one of three child views is visible at a time: an icon view, a text
 * view sized to its label, or a three-slot vertical candidate selector, and showView switches
 * between them. The public entry points turn a point on the keyboard view into a window size and
 * position, then hand both to placeWindow. That method clamps the popup horizontally and either
 * shows or updates the window. dismiss fades the visible view out, and the fade's end listener
 * performs the real dismissal.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltero.mobile.core.common.AnimationListenerAdapter;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.service.R;

public final class KeyPreviewPopup extends PopupWindow {

    // ベースとなるデータ
    private final ImageView iconView;
    /**
     * Each of the three content views fills the whole root layout, so the popup's size comes only
     * from placeWindow.
     */
    private final AtokTextView textPreview;
    private final TextView sampleText;
    private final PreviewSelectorView selectorView;
    private final Animation fadeOutAnimation;

    // 設定データ
    private final float prefFontSize;
    private final float minFontSize;
    private final int offsetY;
    private final int minWidth;
    private final int maxHeight;
    private final int maxWidth;
    private final int prefWidth;
    private final int prefHeight;
    private final int horizontalPadding;
    private final int verticalPadding;
    private final int windowMargin;

    // キャッシュ情報
    private Point lastPosition = new Point();
    /**
     * Set only while clearAnimations runs, so that dismissPopup ignores a fade-out end reported
     * during that window.
     */
    private boolean clearingAnimations;


    /**
     * Reads the keyboard view's height once here, so maxHeight does not follow later changes to
     * the keyboard height.
     */
    public KeyPreviewPopup(Context context, View keyboardView) {
        super(context);

        setBackgroundDrawable(null);

        Resources res = context.getResources();

        // パディング情報を取得
        Drawable keyBackground = res.getDrawable(R.drawable.preview_back);
        Rect padRect = new Rect();
        keyBackground.getPadding(padRect);
        // The drawable's padding is added to the measured text size so the label clears the key
        // background's border.
        horizontalPadding = padRect.left + padRect.right;
        verticalPadding = padRect.top + padRect.bottom;

        setFocusable(false);
        setTouchable(false);
        setOutsideTouchable(false);

        DisplayMetrics dm = res.getDisplayMetrics();

        // プレビューの寸法を取得
        offsetY = res.getDimensionPixelSize(R.dimen.key_preview_offset);
        prefHeight = res.getDimensionPixelSize(R.dimen.key_preview_pref_height);
        prefWidth = res.getDimensionPixelSize(R.dimen.key_preview_pref_width);
        // minWidth is read from the key_preview_min_width dimension through the local minH.
        final int minH = res.getDimensionPixelSize(R.dimen.key_preview_min_width);
        minWidth = minH;

        // 動的サイズ取得
        final int maxW = dm.widthPixels;
        maxWidth = maxW - horizontalPadding;
        // Never less than prefHeight, so measureTextHeight can clamp to both bounds without the
        // range inverting.
        maxHeight = Math.max(prefHeight, dm.heightPixels - keyboardView.getHeight());

        prefFontSize = res.getDimensionPixelSize(R.dimen.key_preview_font_pref);
        minFontSize = res.getDimensionPixelSize(R.dimen.key_preview_font_min);
        windowMargin = res.getDimensionPixelSize(R.dimen.key_preview_wnd_margin);

        // VIEWを定義
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout supplies sampleText, which is used only to measure strings
        // off-screen.
        final FrameLayout rootLayout = (FrameLayout) inflater.inflate(R.layout.preview, null);

        // Icon表示用 VIEW
        iconView = new ImageView(context) {
            @Override
            protected void onDetachedFromWindow() {
                // The animation is read before detaching because detaching can clear it; if it was
                // lost, it is restarted so a running fade still completes.
                final Animation anim = getAnimation();
                super.onDetachedFromWindow();
                if (anim != null && anim != getAnimation()) {
                    startAnimation(anim);
                }
            }
        };
        iconView.setVisibility(View.GONE);
        rootLayout.addView(iconView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        iconView.setBackgroundDrawable(keyBackground);

        // Text表示用 VIEW
        sampleText = (TextView) rootLayout.findViewById(R.id.SampleText);
        // sampleText is given the same font padding and fake-bold setting as textPreview, so its
        // measurements match what textPreview will draw.
        sampleText.setIncludeFontPadding(false);
        sampleText.getPaint().setFakeBoldText(true);
        textPreview = new AtokTextView(context) {
            @Override
            protected void onDetachedFromWindow() {
                final Animation anim = getAnimation();
                super.onDetachedFromWindow();
                if (anim != null && anim != getAnimation()) {
                    startAnimation(anim);
                }
            }
        };
        textPreview.setIncludeFontPadding(false);
        textPreview.getPaint().setFakeBoldText(true);
        textPreview.setTextColor(Color.BLACK);
        textPreview.setBackgroundDrawable(keyBackground);
        textPreview.setVisibility(View.GONE);
        rootLayout.addView(textPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        selectorView = new PreviewSelectorView(context, prefFontSize);
        selectorView.setVisibility(View.GONE);
        rootLayout.addView(selectorView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        setContentView(rootLayout);

        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.short_fade_out);
        // When the fade ends, the popup is dismissed for real; dismiss itself only starts this
        // fade while a view is visible.
        fadeOutAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                hideAfterFade(KeyPreviewPopup.this);
            }
        });
    }

    static void hideAfterFade(KeyPreviewPopup popup) {
        popup.dismissPopup();
    }

    // 指定した文字に必要な幅を測定します
    private int measureTextWidth(String[] texts, TextPaint targetPaint) {
        // Several lines share one height, so the base size is divided by the line count but kept
        // at or above minFontSize. Example: pref 40, min 20, three lines gives max(13.3, 20) = 20.
        float fontSize = prefFontSize;
        if (texts.length > 1) {
            fontSize = Math.max(fontSize / texts.length, minFontSize);
        }

        // The caller's paint is set too, because measureTextHeight later reads its font spacing.
        targetPaint.setTextSize(fontSize);
        sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        float maxW = 0;
        // texts must hold at least one entry; the longest string is kept so that only it needs
        // re-measuring after a resize.
        String longestString = texts[0];
        for (String text : texts) {
            sampleText.setText(text);
            sampleText.measure(0, 0);

            float textWidth = sampleText.getMeasuredWidth();
            if (textWidth > maxW) {
                longestString = text;
                maxW = textWidth;
            }
        }

        if (maxW > prefWidth) {
            // 基準サイズを超えれば縮小
            float scaledFontSize = (float) Math.sqrt(prefWidth / maxW) * prefFontSize;
            // Scaling by the square root of the overflow shrinks the text less than the overflow
            // itself. Example: pref width 100, measured 400, pref font 40 gives sqrt(0.25) × 40 =
            // 20. The smaller of this and the current size is kept, then floored at minFontSize.
            fontSize = Math.min(fontSize, scaledFontSize);
            if (fontSize < minFontSize) {
                fontSize = minFontSize;
            }
            targetPaint.setTextSize(fontSize);
            sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            // 再測定
            sampleText.setText(longestString);
            sampleText.measure(0, 0);
            maxW = sampleText.getMeasuredWidth();

            // Even at minFontSize the text may still be too wide, so the width is capped at the
            // screen width minus padding.
            if (maxW > maxWidth) {
                maxW = maxWidth;
            }

            return (int) maxW;
        } else if (maxW < minWidth) {
            // Narrow labels are widened to minWidth; this floor applies only when no shrinking
            // happened.
            return minWidth;
        }

        return (int) maxW;
    }

    // 必要な高さを測定します
    private int measureTextHeight(int lineCount, TextPaint targetPaint) {
        // Example: font spacing 30, two lines, vertical padding 10 gives 60 + 10 + 1 = 71, which
        // is then clamped into [prefHeight, maxHeight].
        int neededHeight = (int) (targetPaint.getFontSpacing() * lineCount) + verticalPadding + 1;
        neededHeight = (neededHeight > maxHeight) ? maxHeight : neededHeight;
        neededHeight = (neededHeight < prefHeight) ? prefHeight : neededHeight;

        return neededHeight;
    }

    // すべてのアニメーションを停止
    private void clearAnimations() {
        // clearAnimation can end an in-progress fade and run its listener, and without this flag
        // that listener would dismiss the popup that is about to be shown.
        clearingAnimations = true;

        iconView.clearAnimation();
        textPreview.clearAnimation();
        selectorView.clearAnimation();

        clearingAnimations = false;
    }

    private void dismissPopup() {
        // This is the real dismissal reached from the fade listener. Views are hidden first so the
        // next show starts from no visible view.
        if (!clearingAnimations) {
            hideAllViews();
            super.dismiss();
        }
    }

    // 表示している VIEW を取得
    private View findVisibleView() {
        // The views are checked in this order, but showView keeps at most one visible, so the
        // order seldom matters.
        if (textPreview.isShown()) {
            return textPreview;
        } else if (iconView.isShown()) {
            return iconView;
        } else if (selectorView.isShown()) {
            return selectorView;
        }
        return null;
    }

    // すべての VIEW を非表示化
    private void hideAllViews() {
        textPreview.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        selectorView.setVisibility(View.GONE);
    }

    // 指定した VIEW を表示
    private boolean showView(View view) {
        // Returns false when the view was already visible; callers treat that as "nothing
        // switched" and may skip relayout.
        if (view.isShown()) {
            return false;
        }

        hideAllViews();
        view.setVisibility(View.VISIBLE);

        return true;
    }

    // プレビュー表示
    private void showPreview(View parent, int x, int y, int keyWidth,
                             CharSequence label, CharSequence alternateLabel, Drawable previewIcon) {
        // An empty label fades the preview out instead of showing an empty bubble.
        if ("".equals(label)) {
            dismiss();
            return;
        }

        // Any pending fade is cancelled before reuse, so a preview shown during a fade-out stays
        // up.
        clearAnimations();

        // アイコン表示？
        x += keyWidth / 2;
        // x becomes the key's horizontal centre and y the key top raised by offsetY; placeWindow
        // treats y as the popup's bottom edge.
        y -= offsetY;
        // The icon is used only when there is no alternate label; showKey passes key.text there,
        // so keys with text show text.
        if (previewIcon != null && alternateLabel == null) {
            x -= prefWidth / 2;
            // The icon bubble has a fixed prefWidth × prefHeight size, centred on the key.
            boolean iconChanged = showView(iconView);
            // The window update is skipped only when the drawable is the same, the icon view was
            // already showing, and the position matches the last placement.
            if (iconView.getDrawable() != previewIcon) {
                iconView.setImageDrawable(previewIcon);
            } else if (!iconChanged && lastPosition.x == x && lastPosition.y == y) {
                return;
            }

            // プレビュー表示
            placeWindow(parent, x, y, prefWidth, prefHeight);
            return;
        }
        // 文字表示？
        showTextPreview(parent, x, y, label, alternateLabel);
    }

    // WindowManager に通知します
    private void placeWindow(View parent, int targetX, int targetY, int windowW, int windowH) {
        // Coordinates are relative to the parent view, so the parent's offset in its window is
        // added.
        int[] parentPosition = new int[2];
        parent.getLocationInWindow(parentPosition);

        // 座標とサイズを決定
        final int x = parentPosition[0] + targetX;
        // Subtracting windowH makes the window grow upward from the target point.
        final int y = (parentPosition[1] + targetY) - windowH;
        // Clamps x to [windowMargin, parent right − margin − width], with the outer max winning if
        // the window is too wide. Example: parent at 0, width 720, margin 8, window 100, x 680
        // gives min(680, 612) = 612.
        final int fixedX = Math.max(windowMargin, Math.min(x, parentPosition[0] + parent.getWidth() - windowMargin - windowW));

        // lastPosition holds the clamped placement, which the show methods compare against to skip
        // redundant updates.
        lastPosition.x = fixedX;
        lastPosition.y = y;

        // ウィンドウを表示
        if (!isShowing()) {
            // The size is set before the first showAtLocation; later calls resize and move the
            // window in place with update.
            setWidth(windowW);
            setHeight(windowH);
            showAtLocation(parent, Gravity.NO_GRAVITY, fixedX, y);
        } else {
            update(fixedX, y, windowW, windowH);
        }
    }

    // テキストプレビュー表示
    private void showTextPreview(View parent, int x, int y, CharSequence label, CharSequence alternateLabel) {
        // All size and text changes below go through this text view.
        final AtokTextView previewTextView = textPreview;
        // The alternate label takes priority over the plain label.
        String viewLabel = (alternateLabel == null) ?
                (label == null) ? null : label.toString() :
                alternateLabel.toString();

        // ラベル文字列が無い場合、なにもしない
        if (viewLabel == null) {
            // With neither label present, the current preview is left as it is.
            return;
        }

        // These start as the current window size and are kept when the text has not changed.
        int width = getWidth();
        int height = getHeight();
        boolean textLayoutChanged;
        boolean viewShown = showView(previewTextView);
        // Re-measuring is skipped only when the text view was already visible with exactly this
        // text.
        if (!viewShown && viewLabel.equals(previewTextView.getRawText())) {
            textLayoutChanged = false;
        } else {
            textLayoutChanged = true;
        }

        TextPaint paint = previewTextView.getPaint();
        if (alternateLabel == null) {
            previewTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (textLayoutChanged) {
                // A single label is always centred; the measured width plus background padding
                // gives the window width.
                int textWidth = measureTextWidth(new String[]{viewLabel}, paint);
                width = textWidth + horizontalPadding;
                height = measureTextHeight(1, paint);

                // Fake bold is turned off for labels the device check excludes, and on for all
                // others.
                if (DeviceInfo.isFakeBoldExcluded(viewLabel)) {
                    previewTextView.getPaint().setFakeBoldText(false);
                } else {
                    previewTextView.getPaint().setFakeBoldText(true);
                }

                previewTextView.setText(viewLabel);
            }
        } else if (textLayoutChanged) {
            // The -1 limit keeps trailing empty strings, so "a\n" counts as two lines for the
            // height.
            final String[] multiLabels = viewLabel.split("\n", -1);
            int textWidth = measureTextWidth(multiLabels, paint);
            width = textWidth + horizontalPadding;
            height = measureTextHeight(multiLabels.length, paint);

            if (DeviceInfo.isFakeBoldExcluded(viewLabel)) {
                previewTextView.getPaint().setFakeBoldText(false);
            } else {
                previewTextView.getPaint().setFakeBoldText(true);
            }
            previewTextView.setText(viewLabel);

            // Multi-line text is left-aligned inside the bubble, while one line stays centred.
            if (multiLabels.length > 1) {
                previewTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                previewTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        }

        // Centres the bubble on the key using the final width.
        x -= width / 2;

        // 座標とサイズにまったく変化がない場合、更新処理は行わない
        if (!textLayoutChanged && x == lastPosition.x && y == lastPosition.y) {
            // This return keeps a held key from triggering repeated window updates.
            return;
        }

        placeWindow(parent, x, y, width, height);
    }

    /**
     * Asks for a fade-out instead of hiding at once; the fade listener then calls dismissPopup.
     */
    @Override
    public void dismiss() {
        View visibleView = findVisibleView();
        if (visibleView != null) {
            Animation currentAnimation = visibleView.getAnimation();
            // A fade already running is not restarted, so repeated dismiss calls do not extend it.
            if (currentAnimation != fadeOutAnimation) {
                visibleView.startAnimation(fadeOutAnimation);
            }
        } else {
            // With nothing visible there is nothing to fade, so the window closes immediately.
            super.dismiss();
        }
    }

    /**
     * Only the selector's tint follows this theme; updateColors also re-reads the current theme on
     * every measure.
     */
    public void setTheme(ThemeBase theme) {
        selectorView.applyTheme(theme);
    }

    /**
     * Key width 0 centres the label on x; with no icon or alternate label, the text path uses
     * labelText.
     */
    public void showLabel(View keyboardView, int x, int y, String labelText) {
        showPreview(keyboardView, x, y, 0, labelText, null, null);
    }

    /**
     * Candidates must be null or exactly three entries. Null keeps the labels already set and only
     * moves the selection.
     */
    public void showCandidates(AtokKeyboardView keyboardView, int candidateX, int candidateY, String[] candidates, int selectedIndex) {
        if (candidates != null && candidates.length != 3) {
            dismiss();
            return;
        }

        clearAnimations();

        boolean viewChanged = showView(selectorView);

        if (candidates != null) {
            selectorView.setLabels(candidates);
            DisplayMetrics metrics = keyboardView.getResources().getDisplayMetrics();
            // The selector is measured against a 47 × 82 dp box. Its onMeasure adopts the spec
            // sizes, so at density 2 it is exactly 94 × 164 px.
            int width = (int) (47.0f * metrics.density);
            int height = (int) (82.0f * metrics.density);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
            selectorView.measure(widthSpec, heightSpec);
            viewChanged = true;
        }

        // Selection changes also force a window update even when the position is unchanged.
        boolean selected = selectorView.selectIndex(selectedIndex);
        viewChanged = viewChanged || selected;

        int w = selectorView.getMeasuredWidth();
        int h = selectorView.getMeasuredHeight();

        // The selector is centred horizontally on candidateX and raised by offsetY, like the key
        // previews.
        final int x = candidateX - w / 2;
        final int y = candidateY - offsetY;

        if (!viewChanged && x == lastPosition.x && y == lastPosition.y) {
            return;
        }

        placeWindow(keyboardView, x, y, w, h);
    }

    public void showKey(AtokKeyboardView keyboardView, Keyboard.Key key) {
        CharSequence labelText = key.text;
        // Keys that should show the menu hint replace their text with a fixed string resource as
        // the alternate label.
        if (key instanceof AtokKey && keyboardView.shouldShowMenuHint((AtokKey) key)) {
            labelText = keyboardView.getResources().getString(R.string.key_prev_change_mode2);
        }

        // The key's top-left corner and width are passed so showPreview can centre the bubble over
        // the key.
        showPreview(keyboardView, key.x, key.y, key.width, key.label, labelText, key.iconPreview);
    }


    /**
     * Vertical three-slot picker: a tinted background, a square indicator behind the selected
     * slot, and the large label drawn in that slot.
     */
    private static final class PreviewSelectorView extends ViewGroup {
        private final Paint paint = new Paint();

        // 状態
        private int selectedIndex = -1;
        /**
         * Always three slots; setLabels copies exactly labelViews.length entries into it.
         */
        private String[] labels = new String[3];

        // VIEW
        private final View background;
        private final View indicator;
        private TextView largeLabel;
        private TextView leftLabel;
        private TextView rightLabel;
        private TextView[] labelViews = new TextView[3];

        /**
         * Labels are sized from the key preview font. Example: fontSize 40 gives 48 px for the
         * large label and 18 px for the side labels.
         */
        public PreviewSelectorView(Context context, float fontSize) {
            super(context);

            // 初期化
            paint.setAntiAlias(true);

            Resources res = context.getResources();

            // 背景
            background = new View(context);
            // Background and indicator use the same drawable resource and differ only in the tint
            // applied by applyTheme.
            background.setBackgroundDrawable(res.getDrawable(R.drawable.preview_back));
            addView(background);

            // 指定位置表示用インジケータ
            indicator = new View(context);
            indicator.setBackgroundDrawable(res.getDrawable(R.drawable.preview_back));
            addView(indicator);

            // 選択候補文字列
            largeLabel = createLabel();
            largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((fontSize * 48f) / 40f));
            leftLabel = createLabel();
            leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((fontSize*18f)/40f));
            rightLabel = createLabel();
            rightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((fontSize*18f)/40f));

            updateColors();
        }

        /**
         * Each label is added as a child at creation, so onLayout can position it directly.
         */
        private TextView createLabel() {
            TextView textView = new TextView(getContext());
            textView.setIncludeFontPadding(true);
            textView.getPaint().setFakeBoldText(true);
            textView.setTextColor(Color.BLACK);
            addView(textView);

            return textView;
        }

        private void updateColors() {
            // Reads the theme from the running input method service on each call, so that service
            // instance must exist.
            ThemeBase theme = BaseAtokInputMethodService.getInstance().getSettings().getCurrentTheme();

            applyTheme(theme);

            // New themes use one colour for all labels: black on dark or image-based themes,
            // otherwise the keyboard background colour. Older themes use a white large label and
            // black side labels.
            if (theme.isNewTheme()) {
                int candColor = Color.BLACK;
                if (theme.isDark() || theme.isImageBased()) {
                    candColor = Color.BLACK;
                } else {
                    candColor = theme.keyboardBackgroundColor;
                }
                largeLabel.setTextColor(candColor);
                leftLabel.setTextColor(candColor);
                rightLabel.setTextColor(candColor);
            } else {
                largeLabel.setTextColor(Color.WHITE);
                leftLabel.setTextColor(Color.BLACK);
                rightLabel.setTextColor(Color.BLACK);
            }
        }

        void applyTheme(ThemeBase theme) {
            // Multiply tinting; the background uses one of two fixed colours chosen by isDark, and
            // the indicator uses the accent colour.
            background.getBackground().setColorFilter(theme.isDark() ? 0xccffffff : 0xe6ffffff, PorterDuff.Mode.MULTIPLY);
            indicator.getBackground().setColorFilter(theme.getAccentColor(), PorterDuff.Mode.MULTIPLY);
        }

        boolean selectIndex(int index) {
            // Indices of 3 or more become -1. Any index other than 0 or 1 falls to the bottom slot
            // in layout and measure.
            if (index >= 3) {
                index = -1;
            }
            if (selectedIndex == index) {
                return false;
            }
            selectedIndex = index;
            requestLayout();

            return true;
        }

        void setLabels(String[] labels) {
            // The caller's array must hold at least three entries; showCandidates guarantees
            // exactly three.
            for (int i = 0; i < labelViews.length; i++) {
                this.labels[i] = labels[i];
            }
            requestLayout();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Same restore-after-detach pattern as the popup's icon and text views, so the fade
            // survives detaching.
            final Animation anim = getAnimation();
            super.onDetachedFromWindow();
            if (anim != null && anim != getAnimation()) {
                startAnimation(anim);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // These are the view's own width and height, since layout coordinates are local.
            int measuredWidth = r - l;
            int measuredHeight = b - t;

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // marginY is the vertical step for an unselected slot; marginX insets the background
            // on both sides.
            int marginY = (int) (16f * metrics.density);
            float marginX = 6.7f * metrics.density;

            background.layout((int) marginX, 0, (int) (measuredWidth - marginX), measuredHeight);

            // The indicator is a square with side equal to the view width, placed at the top,
            // middle or bottom slot.
            if (selectedIndex == 0) {
                indicator.layout(0, 0, measuredWidth, measuredWidth);
            } else if (selectedIndex == 1) {
                int top = (measuredHeight - measuredWidth) / 2;
                int bottom = (measuredHeight + measuredWidth) / 2;
                indicator.layout(0, top, measuredWidth, bottom);
            } else {
                indicator.layout(0, measuredHeight - measuredWidth, measuredWidth, measuredHeight);
            }

            // Read after the layout call above, so it equals the square's side, measuredWidth.
            final int indicatorHeight = indicator.getHeight();

            // Prefer to fit labels centered above/below the expanded indicator
            int labelOffset = (measuredHeight - indicatorHeight - marginY * 2) / 2;
            // Example at density 2: height 164, indicator 94, marginY 32 gives labelOffset (164 −
            // 94 − 64) / 2 = 3.
            int labelY = labelOffset;
            // Relies on onMeasure having filled labelViews in slot order. Unselected slots advance
            // labelY by marginY, and the selected slot advances it by the indicator height.
            for (int i = 0; i < labelViews.length; i++) {
                TextView label = labelViews[i];
                int width = label.getMeasuredWidth();
                int height = label.getMeasuredHeight();
                int paddingX = (measuredWidth - width) / 2;
                if (selectedIndex == i) {
                    // Centres the selected label in a band the height of the indicator. It is
                    // moved up by labelOffset in the top slot and down in the bottom slot, toward
                    // the indicator's position.
                    int indicatorY = labelY - (height - indicatorHeight) / 2;

                    if (i == 0) {
                        indicatorY -= labelOffset;
                    } else if (i == 2) {
                        indicatorY += labelOffset;
                    }
                    label.layout(paddingX, indicatorY, paddingX + width, indicatorY + height);
                    labelY += indicatorHeight;
                } else {
                    // Unselected labels are centred within a band marginY tall.
                    int indicatorY = labelY - (height - marginY) / 2;
                    label.layout(paddingX, indicatorY, paddingX + width, indicatorY + height);
                    labelY += marginY;
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Called first so the labels' text colours are refreshed from the current theme before
            // measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            updateColors();

            // Puts the large label in the selected slot, with the two small labels filling the
            // other slots in order.
            if (selectedIndex == 0) {
                labelViews[0] = largeLabel;
                labelViews[1] = leftLabel;
                labelViews[2] = rightLabel;
            } else if (selectedIndex == 1) {
                labelViews[0] = leftLabel;
                labelViews[1] = largeLabel;
                labelViews[2] = rightLabel;
            } else {
                labelViews[0] = leftLabel;
                labelViews[1] = rightLabel;
                labelViews[2] = largeLabel;
            }

            // Each label is measured unconstrained; onLayout then centres it horizontally using
            // this width.
            for (int i = 0; i < labelViews.length; i++) {
                TextView label = labelViews[i];
                label.setText(labels[i]);
                label.measure(0, 0);
            }
            // Takes the spec sizes as is, so the AT_MOST bounds from showCandidates become the
            // exact size.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }
}
