/*
 * An image view that switches between a checked and an unchecked image, and optionally between two
 * backgrounds, on each click. setChecked and toggle only change the flag and invalidate. onDraw
 * then applies the matching image and background before the parent draws its dividers. A disabled
 * view also gets a dim overlay on top.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.justsystems.atokmobile.pv.service.R;

public class CheckedImageView extends DividableImageView implements Checkable,
		View.OnClickListener {
	
	/**
	 * Read by onDraw to pick the image and background; it starts false, so the unchecked pair
	 * shows first.
	 */
	private boolean checked;
	private final Drawable uncheckedDrawable;
	private final Drawable checkedDrawable;
	private Paint dividerPaint2;
	/**
	 * Both stay null until the two-argument setBackgroundDrawable runs. onDraw applies whichever
	 * matches the state, so while they are null the first draw removes any other background.
	 */
	private Drawable checkedBackground;
	private Drawable uncheckedBackground;

	public CheckedImageView(Context context, Drawable checkedDrawable, Drawable uncheckedDrawable) {
		super(context);
		this.checkedDrawable = checkedDrawable;
		this.uncheckedDrawable = uncheckedDrawable;
		dividerPaint2 = new Paint();
		// The view is its own click listener, so replacing the listener stops clicks from
		// toggling.
		setOnClickListener(this);
	}
	
	public void setBackgroundDrawable(Drawable checkedBackground, Drawable uncheckedBackground) {
		this.checkedBackground = checkedBackground;
		this.uncheckedBackground = uncheckedBackground;
		if (checked) {
			setBackgroundDrawable(checkedBackground);			
		} else {
			setBackgroundDrawable(uncheckedBackground);	
		}			
	}
	
	public CheckedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		super.setBackgroundDrawable(d);
		// Setting a background can replace the view's padding with the drawable's own, so the
		// padding read beforehand is restored.
		setPadding(left, top, right, bottom);
	}

	public CheckedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read with no namespace, except android:src. Both images fall back to the
		// same default drawable when absent.
		int id = attrs.getAttributeResourceValue(null, "checked_drawble",
				R.drawable.menu_ic_atok_settings);
		checkedDrawable = context.getResources().getDrawable(id);

		id = attrs.getAttributeResourceValue(
				"http://schemas.android.com/apk/res/android", "src",
				R.drawable.menu_ic_atok_settings);
		uncheckedDrawable = context.getResources().getDrawable(id);
		dividerPaint2 = new Paint();
		setOnClickListener(this);
	}

	private Drawable getCurrentBackgroundDrawable() {
		if (checked) {
			return checkedBackground;
		} else {
			return uncheckedBackground;
		}
	}
	
	private Drawable getCurrentDrawable() {
		if (checked) {
			return checkedDrawable;
		} else {
			return uncheckedDrawable;
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onClick(View v) {
		toggle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable draw = getCurrentDrawable();
		// Comparing by identity means the setters only run on the first frame after a state
		// change.
		if (getDrawable() != draw) {
			setImageDrawable(draw);
		}
		draw = getCurrentBackgroundDrawable();
		if (getBackground() != draw) {
			setBackgroundDrawable(draw);	
		}		
		super.onDraw(canvas); 
		if (! isEnabled()) {
			canvas.drawColor(BasePopup.dimColor);
		}

	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}
	
	@Override
	public void setDividerColor(int color) {
		dividerPaint2.setColor(color);
	}

	@Override
	public void toggle() {
		checked = !checked;
		invalidate();
	}
}
