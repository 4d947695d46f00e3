/*
 * A tab title text whose background and drawn border lines follow selection, position in the
 * parent TabWidget and content state. It also keeps a word counter for callers. Setup builds a
 * StateListDrawable according to the keyboard settings' design choice. onDraw derives the position
 * from the parent on the first draw, then draws borders and dims tabs marked as having no content.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public final class TabTitleTextView extends TextView {
	private static final int FLAG_IS_RIGHT_SELECTING = 0x0010;
	private static final int FLAG_IS_MIDDLE_TAB = 0x0001;
	private static final int FLAG_IS_FIRST_TAB = 0x0004;
	private static final int FLAG_IS_LAST_TAB = 0x0002;
	private static final int FLAG_HAS_NO_CONTENT = 0x0100;
	private static final int FLAG_HAS_CONTENT = 0x0200;
	
	/**
	 * Position bits (first, last or middle), the two content bits and the right-selecting bit
	 * share this one int.
	 */
	private int flags;
	/**
	 * Starts at 0 in setup, only rises through incrementWordIndex and is read by getWordIndex.
	 * Drawing does not use it.
	 */
	private int wordIndex;

	private Paint paint;

	public TabTitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupDrawables();
	}

	public TabTitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupDrawables();
	}

	public TabTitleTextView(Context context) {
		super(context);
		setupDrawables();
	}
	
	private boolean isNoContent() {
		return (flags & FLAG_HAS_NO_CONTENT)!=0;
	}

	private void setupDrawables() {
		paint = new Paint();
		paint.setStrokeWidth(1.0f);
		flags = 0;
		wordIndex = 0;
		// The service instance must exist before any of these views is built, because its settings
		// are read here.
		KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getKeyboardSettings();
		StateListDrawable drawable = new StateListDrawable();
		if (settings.isDesignSimple()) {
			ShapeDrawable shape = new ShapeDrawable();
			shape.setShape(new RectShape());
			shape.getPaint().setColor(0xffd3d3d3);
			// Entries are matched in order, so the plain selected entry must stay last to leave
			// pressed and focused tabs their own look.
			drawable.addState(
					new int[] { - android.R.attr.state_selected }, shape);
			drawable.addState(
					new int[] { android.R.attr.state_selected,
						android.R.attr.state_pressed }, new ColorDrawable(0xffc8ddf0));
			drawable.addState(
					new int[] { android.R.attr.state_selected,
						android.R.attr.state_focused }, new ColorDrawable(0xffc8ddf0));
			drawable.addState(
					new int[] { android.R.attr.state_selected  }, 
					new ColorDrawable(0x00000000));
		} else {
			GradientDrawable gradient = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							0xffd3d3d3, 0xffd3d3d3, 0xffa9a9a9 });
			drawable.addState(
					new int[] { -android.R.attr.state_selected }, gradient);
			drawable.addState(
					new int[] { android.R.attr.state_selected,
						android.R.attr.state_pressed }, 
					new GradientDrawable(
							GradientDrawable.Orientation.TL_BR, new int[] {
									0xffc8ddf0, 0xffd8e7f5 }));
			drawable.addState(
					new int[] { android.R.attr.state_selected,
						android.R.attr.state_focused }, 
					new GradientDrawable(
							GradientDrawable.Orientation.TL_BR, new int[] {
									0xffc8ddf0, 0xffd8e7f5 }));
			drawable.addState(
					new int[] { android.R.attr.state_selected  }, 
					new ColorDrawable(0x00000000));
		}
		if( BaseAtokInputMethodService.isDebugMode() ) {
			// Debug mode lightens every state with the first candidate-view style color.
			int color = settings.getCandidateView().styleInts[0];
			drawable.setColorFilter(color, PorterDuff.Mode.LIGHTEN);
		}
		setBackgroundDrawable(drawable);
	}
	
	private boolean isFirstTab() {
		return (flags & FLAG_IS_FIRST_TAB) != 0;
	}

	private boolean isRightSelecting(){
		return (flags & FLAG_IS_RIGHT_SELECTING) != 0;
	}

	private boolean isLastTab() {
		return (flags & FLAG_IS_LAST_TAB) != 0;
	}
	
	private int getFlg() {
		// A parent other than TabWidget makes this cast throw.
		TabWidget tabHost = (TabWidget)getParent();
		// Position bits are rebuilt and the rest are kept. In a strip of four tabs, indexes 1 and
		// 2 become middle tabs, while a lone tab is both first and last.
		int ret = flags & (FLAG_HAS_CONTENT | FLAG_HAS_NO_CONTENT | FLAG_IS_RIGHT_SELECTING);
		final int tabCount = tabHost.getTabCount();
		if (tabHost.getChildTabViewAt(0) == this) {
			ret |= FLAG_IS_FIRST_TAB;
		}
		if (tabHost.getChildTabViewAt(tabCount - 1) == this) {
			ret |= FLAG_IS_LAST_TAB;
		}
		
		// neither first nor last
		if ((ret & (FLAG_IS_FIRST_TAB | FLAG_IS_LAST_TAB)) == 0) {
			ret |= FLAG_IS_MIDDLE_TAB;
		}

		return ret;
	}
	
	public void incrementWordIndex() {
		++wordIndex;
	}
	
	/**
	 * Returns 1 for content, -1 for none, and 0 if setHasContent was never called.
	 */
	public int getHasContent() {
		if((flags & FLAG_HAS_CONTENT) != 0) {
			return 1;
		} else if((flags & FLAG_HAS_NO_CONTENT) != 0) {
			return -1;
		}
		return 0;
	}
	
	public int getWordIndex() {
		return wordIndex;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth();
		final int h = getHeight();

		// Each getFlg result holds a position bit, so this lookup runs on the first draw only.
		if ((flags & (FLAG_IS_MIDDLE_TAB | FLAG_IS_FIRST_TAB | FLAG_IS_LAST_TAB)) == 0) {
			flags = getFlg();
		}

		if (isSelected()) {
			paint.setColor(0xff696969);
			// Selected tabs skip the side line on the strip's outer edges.
			if (!isFirstTab()) {
				canvas.drawLine(0, 0, 0, h, paint);
			}
			if (!isLastTab()) {
				canvas.drawLine(w - 1, 0, w - 1, h, paint);
			}
		} else {
			// Unselected tabs draw a light right separator unless right-selecting or last, then a
			// dark bottom line. They are dimmed with half-transparent black when marked as having
			// no content.
			if (!isRightSelecting()) {
				if (!isLastTab()) {
					paint.setColor(0xffbcbcbc);
					canvas.drawLine(w - 1, 0, w - 1, h, paint);
				}
			}
			paint.setColor(0xff696969);
			canvas.drawLine(0, h - 1, w, h - 1, paint);
			if(isNoContent()) {
				canvas.drawColor(0x80000000);
			}
		}
		// The paint is dark on both paths by this point, so the top line matches the dark lines.
		canvas.drawRect(0, 0, w, 1, paint);
	}
	
	public void setHasContent(boolean value) {
		if(value) {
			// false sets the no-content bit and clears HAS_CONTENT.
			flags = (flags & ~FLAG_HAS_NO_CONTENT) | FLAG_HAS_CONTENT; 
		} else {
			flags = (flags & ~FLAG_HAS_CONTENT) | FLAG_HAS_NO_CONTENT;
		}
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}

	public void setIsRightSelecting(boolean flg) {
		if(flg){
			flags |=FLAG_IS_RIGHT_SELECTING;
		} else {
			flags &=~FLAG_IS_RIGHT_SELECTING;
		}
	}
}
