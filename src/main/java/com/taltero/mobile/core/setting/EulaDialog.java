/*
 * Opens a dialog with the license text from a raw resource when clicked. The text sits in a
 * selectable, scrollable text view, and the dialog has a Close button that only dismisses it.
 * showLicense is static and needs only a Context.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.taltero.mobile.core.common.StringUtils;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

public final class EulaDialog extends Preference {

	/**
	 * Context kept from construction and used to build the dialog on click.
	 */
	private final Context context;

	public EulaDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private static View buildLicenseView(Context context) {
		ScrollView scrollView = new ScrollView(context);
		TextView textView = new TextView(context);

		float scale = context.getResources().getDisplayMetrics().density;
		// Converts 5dp to whole pixels by rounding. For example, density 1.5 gives (int)(7.5 +
		// 0.5) = 8, and density 2.0 gives 10.
		int padding = (int) ((5f * scale) + 0.5f);
		textView.setPadding(padding, padding, padding, padding);

		// The application context is used to read the raw text, while the views use the given
		// context.
		String licenseTxt = StringUtils.loadRawText(context.getApplicationContext(), R.raw.atok_lic);
		textView.setText(licenseTxt);
		textView.setTextIsSelectable(true);

		scrollView.addView(textView);
		return scrollView;
	}

	public static void showLicense(Context context) {
		DialogFactory.newBuilder(context)
				.setTitle(R.string.dialog_title_eula)
				.setView(buildLicenseView(context))
				.setPositiveButton(R.string.close, null)
				.show();
	}

	@Override
	protected void onClick() {
		showLicense(context);
	}
}
