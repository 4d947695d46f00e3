/*
 * Integer preference edited as text. Its min, max and default come from unnamespaced XML
 * attributes and fall back to 0, Integer.MAX_VALUE and min. The field is a right-aligned,
 * single-line number input, and the dialog title shows the allowed range. When the field loses
 * focus, its text is clamped into the range, and unparsable text is replaced by the default.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

public final class NumberPreference extends EditTextPreference implements View.OnFocusChangeListener {
	private final int maxValue;
	private final int minValue;
	private final int defaultValue;

	public NumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxValue = attrs.getAttributeIntValue(null, "max", Integer.MAX_VALUE);
		minValue = attrs.getAttributeIntValue(null, "min", 0);
		defaultValue = attrs.getAttributeIntValue(null, "default", minValue);

		final EditText editText = super.getEditText();
		editText.setGravity(Gravity.RIGHT);
		editText.setLines(1);
		// An extra input flag is added only when min is below zero.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | (minValue < 0 ? 0x1000 : 0));
		editText.setOnFocusChangeListener(this);
		setDialogTitle(new StringBuilder()
				.append(getDialogTitle()).append("\u3000")
				.append("( ").append(minValue).append(" - ").append(maxValue).append(" )")
				.toString());
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	    if (hasFocus) {
	        return;
	    }
		// On losing focus, the typed text is clamped to the range. With min 1 and max 10, "25"
		// becomes "10" and "-3" becomes "1". Null or unparsable text becomes the default value.
		if (v == getEditText()) {
			final String value = getEditText().getText().toString();
			int val = defaultValue;
			try {
				val = Integer.parseInt(value);
				val = Math.min(maxValue, Math.max(minValue, val));
				// The text is rewritten only when clamping changed the number, so in-range input
				// such as "07" stays as typed.
				if (val != Integer.parseInt(value)) {
					getEditText().setText(Integer.toString(val));
				}
			} catch (NumberFormatException e) {
				getEditText().setText(Integer.toString(val));
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The framework receives the "default" attribute as a string; any default value in the
		// TypedArray is not read.
		return Integer.toString(defaultValue);
	}
}
