/*
 * Shows a stored string setting beside its title and opens TriggerSettingActivity to edit it,
 * passing the key and current value as extras. The default from the preference XML is captured in
 * onGetDefaultValue and used whenever the key has no stored value.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.taltero.mobile.core.nantokadic.TriggerSettingActivity;
import com.justsystems.atokmobile.pv.service.R;

public final class PrefixPreference extends Preference {
	private String defaultValue;
    private TextView valueView;

	public PrefixPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Does nothing before onBindView has found the value view, and keeps the previous text when
     * the stored value is empty.
     */
    private void updateSummary() {
        if (valueView == null) {
            return;
        }

        final String key = getKey();
        final String value = getSharedPreferences().getString(key, defaultValue);
        if (!TextUtils.isEmpty(value)) {
            valueView.setText(value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        valueView = (TextView) view.findViewById(R.id.value);
        updateSummary();
    }

	@Override
	protected void onClick() {
		super.onClick();

		final Intent intent = new Intent(getContext(),
                TriggerSettingActivity.class);
		final String key = getKey();
		// Read at click time, so the editor gets the latest stored string or the XML default.
		final String value = getSharedPreferences()
                .getString(key, defaultValue);
		// The editor receives KEY and VALUE; a saved change is shown the next time the view is
		// bound.
		intent.putExtra("KEY", key);
		intent.putExtra("VALUE", value);
		getContext().startActivity(intent);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		defaultValue = a.getString(index);
		return defaultValue;
	}
}
