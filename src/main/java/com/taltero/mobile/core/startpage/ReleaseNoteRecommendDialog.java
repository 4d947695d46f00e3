/*
 * Concrete release-note dialog that leaves the top section as inflated and wires the bottom
 * section. The theme recommendation is filled only when debug logging is off. The cloud settings,
 * extended dictionary store and follow buttons are always wired. Every launch uses CLEAR_TOP and
 * NEW_TASK flags.
 */
package com.taltero.mobile.core.startpage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivity;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.dldic.DownloadDictionaryFragment;
import com.taltero.mobile.core.theme.NewThemeSelectionActivity;
import com.justsystems.atokmobile.pv.service.R;

public class ReleaseNoteRecommendDialog extends ReleaseNoteDialog {

	protected void bindTopSection(View layout) {
		// Nothing to bind; the top section keeps whatever the layout defines.
		return;
	}

	protected void bindBottomSection(View layout) {
		// When debug logging is on, the recommendation views keep their layout defaults and get no
		// click listeners.
		if (!CompatUtils.isDebugLogEnabled()) {
			TextView title = (TextView)layout.findViewById(R.id.recommend_title);
			// The leading newline adds a blank line above the recommendation title.
			title.setText("\n" + getString(R.string.releasenote_recomend_title));

			TextView summary = (TextView)layout.findViewById(R.id.recommend_summary);
			summary.setText(getString(R.string.releasenote_recomend_summary));

			ImageView imageView = (ImageView)layout.findViewById(R.id.recommend_image);
			imageView.setImageResource(R.drawable.recomend_func_theme);
			// The image and the button below it both open theme selection, so either one can be
			// tapped.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), NewThemeSelectionActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			Button button = (Button)layout.findViewById(R.id.recommend_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), NewThemeSelectionActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}
		// Wired no matter which branch the debug check took.
		Button button = (Button)layout.findViewById(R.id.use_cloud_service);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AtokCloudSettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		button = (Button)layout.findViewById(R.id.search_extended_dic);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store address comes from DownloadDictionaryFragment. If no app can open it,
				// a short toast appears instead of the exception reaching the user.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DownloadDictionaryFragment.storeUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), getString(R.string.dldic_not_exist_market_message), Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView summary = (TextView)layout.findViewById(R.id.follow_atok_js_summary);
		summary.setText(getString(R.string.releasenote_summary_atok_js));

		button = (Button) layout.findViewById(R.id.follow_atok_js);
		// The follow button keeps its text casing only when CompatUtils.isAutoCorrectEnabled
		// returns true.
		if (CompatUtils.isAutoCorrectEnabled()) {
			button.setAllCaps(false);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a fixed web address with ACTION_VIEW in whatever app handles it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_vendor"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}
}
