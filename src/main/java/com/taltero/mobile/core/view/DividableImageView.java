/*
 * An image view that can draw divider lines along any of its four edges, on top of the image.
 * Which edges get a line is kept as bits in dividerFlags, set from XML attributes or setDivider.
 * onDraw reads those bits after the image is drawn.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DividableImageView extends ImageView {
	
	private Paint dividerPaint;
	/**
	 * Bit 0x01 is left, 0x02 top, 0x04 right and 0x08 bottom. For example, setDivider(true, false,
	 * false, true) leaves 0x09.
	 */
	private int dividerFlags;

	public DividableImageView(Context context) {
		super(context);
		dividerPaint = new Paint();
	}
	
	public DividableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * attrs must be non-null, since every attribute is read from it.
	 */
	public DividableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dividerPaint = new Paint();
		setDivider(attrs.getAttributeBooleanValue(null, "divider_left", false),
				attrs.getAttributeBooleanValue(null, "divider_top", false),
				attrs.getAttributeBooleanValue(null, "divider_right", false),
				attrs.getAttributeBooleanValue(null, "divider_bottom", false));
		// A missing color attribute yields 0, which keeps the paint's default color.
		int id = attrs.getAttributeResourceValue(null, "divider_color", 0);
		if (id != 0) {
			dividerPaint.setColor(context.getResources().getColor(id));
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if ((dividerFlags & 0x01) == 0x01) {
			canvas.drawLine(0, 0, 0, getHeight(), dividerPaint);
		}
		if ((dividerFlags & 0x02) == 0x02) {
			canvas.drawLine(0, 0, getWidth(), 0, dividerPaint);
		}
		if ((dividerFlags & 0x04) == 0x04) {
			// Right and bottom lines sit at width - 1 and height - 1, so they fall on the last
			// pixel row or column inside the view.
			canvas.drawLine(getWidth() - 1, 0 , getWidth() - 1, getHeight(),
					dividerPaint);
		}
		if ((dividerFlags & 0x08) == 0x08) {
			canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1,
					dividerPaint);
		}
	}
	
	public void setDivider(boolean left, boolean top, boolean right,
			boolean bottom) {
		if (left) {
			dividerFlags |= 0x01;
		} else {
			dividerFlags &= ~0x01;
		}
		if (top) {
			dividerFlags |= 0x02;
		} else {
			dividerFlags &= ~0x02;
		}
		if (right) {
			dividerFlags |= 0x04;
		} else {
			dividerFlags &= ~0x04;
		}
		if (bottom) {
			dividerFlags |= 0x08;
		} else {
			dividerFlags &= ~0x08;
		}
	}
	
	public void setDividerColor(int color) {
		this.dividerPaint.setColor(color);
	}
}
