/*
 * Preference that, when clicked, shows a dialog with policy text read from a raw resource in a
 * scrolling view, followed by a line whose links can be tapped, and a close button.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.taltero.mobile.core.common.StringUtils;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

public class AppPrivacyPolicyDialog extends Preference {
    private final Context context;

    public AppPrivacyPolicyDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private View buildPolicyView() {
        final ScrollView sv = new ScrollView(context);
        // Converts 5 dp to pixels, rounding to nearest: density 2.0 gives 10 px, and 1.5 gives 7.5
        // + 0.5, truncated to 8.
        final int p = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
        final LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(p, p, p, p);
        final TextView message = new TextView(context);
        message.setText(StringUtils.loadRawText(context.getApplicationContext(),
                R.raw.app_privacy_policy));
        ll.addView(message);
        final TextView link = new TextView(context);
        link.setText(R.string.app_privacy_policy_link);
        // Only the link line gets LinkMovementMethod, so only its links respond to taps.
        link.setMovementMethod(LinkMovementMethod.getInstance());
        ll.addView(link);
        sv.addView(ll);
        return sv;
    }

    @Override
    protected void onClick() {
        // The null listener on the close button means a click only dismisses the dialog.
        DialogFactory.builder(context)
                .setTitle(R.string.app_privacy_policy_title)
                .setView(buildPolicyView())
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
