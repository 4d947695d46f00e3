/*
 * Base for menu popups that hold a header strip and three icon buttons inside a framed background.
 * The constructor measures the content against the input rect minus the frame padding. It sizes
 * the window from that measurement, capping the height at the display height less a margin, and
 * then asks for focus, which BasePopup may turn into a backdrop. A button tap reports a fixed item
 * code to the ItemClickListener and then dismisses. Touches on the header are consumed, and
 * releasing on it dismisses.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.PopupListMenu.ItemClickListener;
import com.justsystems.atokmobile.pv.service.R;

public abstract class MenuPopup extends BasePopup implements View.OnClickListener {

    public MenuPopup(final View contentView, final ItemClickListener listener, final int anim) {
        super(contentView.getContext(), anim);

        this.context = contentView.getContext();
        final Resources res = context.getResources();

        this.setBackgroundDrawable(
                res.getDrawable(android.R.drawable.alert_light_frame)
        );

        this.listener = listener;

        headerView = contentView.findViewById(R.id.MenuHeader);
        headerView.setOnTouchListener(this);

        // サイズ測定
        final Rect bounds = BaseAtokInputMethodService.getInstance().getViewController()
                .getInputRect(true);
        final Rect padding = new Rect();

        getBackground().getPadding(padding);

        // AT_MOST specs limit the content to the input rect with the background's padding removed
        // on each side.
        final int w = bounds.width() - padding.left - padding.right;
        final int h = bounds.height() - padding.top - padding.bottom;
        final int ws = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
        final int hs = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);

        settingButton = (ImageView) contentView.findViewById(R.id.atokSetting);
        settingButton.setOnClickListener(this);

        wordRegisterButton = (ImageView) contentView.findViewById(R.id.wordResister);
        wordRegisterButton.setOnClickListener(this);

        inputModeButton = (ImageView) contentView.findViewById(R.id.inputMode);
        inputModeButton.setOnClickListener(this);
        // Measured before it becomes the content view, so the sizes below are known.
        // SettingPanelPopup also reads measured heights of views in this content later.
        contentView.measure(ws, hs);

        // 高さを決める
        final DisplayMetrics dm = res.getDisplayMetrics();
        final int contentWidth = contentView.getMeasuredWidth() + padding.left + padding.right;
        final int contentHeight = contentView.getMeasuredHeight() + padding.top + padding.bottom;
        final int marginY = res.getDimensionPixelSize(R.dimen.poplist_margin_y);
        final int availableHeight = dm.heightPixels - marginY;

        // Example: measured content 900 plus 20 padding gives 920. A 1280 display with a 100
        // margin caps at 1180, so 920 is used; content of 1300 would be cut to 1180.
        final int sizeToSet = Math.min(contentHeight, availableHeight);

        // UNSPECIFIED mode bits are zero, so these specs equal the plain pixel sizes for any size
        // below the mode bits.
        setWidth(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.UNSPECIFIED));
        setHeight(View.MeasureSpec.makeMeasureSpec(sizeToSet, View.MeasureSpec.UNSPECIFIED));

        setContentView(contentView);
        // Goes through BasePopup.setFocusable: either native focus, or a stored request that adds
        // the backdrop when the popup is shown.
        setFocusable(true);
    }

    private final Context context;

    private final ItemClickListener listener;

    private final View headerView;

    private final ImageView settingButton;

    private final ImageView wordRegisterButton;

    private final ImageView inputModeButton;

    @Override
    protected void showAtView(final AtokInputView anchor) {
        Logger.logVerbose(this, "showDefault");
        showAboveInput(anchor);
    }

    /**
     * Each button reports its own fixed negative code. Any other view, such as one
     * SettingPanelPopup passes up, only dismisses.
     */
    public void onClick(final View v) {
        if (v == settingButton) {
            listener.onItemSelected(-96);
        } else if (v == wordRegisterButton) {
            listener.onItemSelected(-72);
        } else if (v == inputModeButton) {
            listener.onItemSelected(-89);
        }

        dismiss();
    }

    /**
     * Overrides BasePopup.onTouch, which the constructor installed as the touch interceptor. For
     * this class, intercepted ACTION_OUTSIDE events therefore reach the default branch and return
     * false rather than being checked against touchBounds. On the header, down and move are
     * consumed, and up dismisses.
     */
    public boolean onTouch(final View v, final MotionEvent me) {
        switch (me.getAction()) {
        case MotionEvent.ACTION_MOVE:
            return headerView == v;

        case MotionEvent.ACTION_UP:
            if (headerView == v) {
                dismiss();

                return true;
            }

            break;

        case MotionEvent.ACTION_DOWN:
            return headerView == v;

        default:
            // nothing to do
        }

        return false;
    }

}
