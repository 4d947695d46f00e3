/*
 * Fills in the release-note start-page dialog and wires its click handlers. onBindView does
 * nothing, and all of the work happens in setUpListeners. For editions other than lite, it shows a
 * recommended-feature section whose image and button both open the theme selection screen. For
 * every edition, it wires buttons that open the cloud dictionary settings, the extended dictionary
 * store page and an external social account page.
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

public class ReleasenoteDialogFragment extends StartPageDialogFragment {

	@Override
	protected void onBindView(final View view) {
		// no op
	}

	@Override
	protected void setUpListeners(final View view) {

		// In the lite edition the recommended-feature views are not filled in or wired and keep
		// whatever the layout gives them.
		if (!CompatUtils.isLiteEdition()) {
			// おすすめ機能
			final TextView recommendTitle = (TextView) view.findViewById(R.id.recommend_title);
			// The leading newline adds a blank line of space above the title text.
			recommendTitle.setText("\n" + getString(R.string.releasenote_recomend_title));
			final TextView recommendSummary = (TextView) view.findViewById(R.id.recommend_summary);
			recommendSummary.setText(getString(R.string.releasenote_recomend_summary));
			final ImageView recommendImv = (ImageView) view.findViewById(R.id.recommend_image);
			recommendImv.setImageResource(R.drawable.recomend_func_theme);
			// OnClickListenerを設定
			recommendImv.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
			    Intent intent = new Intent(getActivity(),NewThemeSelectionActivity.class);
			    // NEW_TASK lets the activity start from this context, and CLEAR_TOP closes any
			    // activities above an existing theme screen so the user returns to it.
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(intent);
			  }
			});
			final Button recommendBtn = (Button) view.findViewById(R.id.recommend_button);
			recommendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(getActivity(), NewThemeSelectionActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

		}

		// ユーザー辞書クラウド
		final Button cloudBtn = (Button)view.findViewById(R.id.use_cloud_service);
		cloudBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),AtokCloudSettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// 拡張辞書
		final Button dicBtn = (Button)view.findViewById(R.id.search_extended_dic);
		  dicBtn.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    // The store address comes from DownloadDictionaryFragment. If no app can handle the
		    // view intent, a short toast is shown instead of letting ActivityNotFoundException
		    // escape.
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DownloadDictionaryFragment.storeUrl));
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    try {
		      startActivity(intent);
		    } catch (ActivityNotFoundException e) {
		      Toast.makeText(getActivity(), getString(R.string.dldic_not_exist_market_message), Toast.LENGTH_SHORT).show();
		    }
		  }
		});

		// ツイッターフォロー
		final TextView sumTwitter = (TextView)view.findViewById(R.id.follow_atok_js_summary);
		sumTwitter.setText(getString(R.string.releasenote_summary_atok_js));
		final Button followTwitter = (Button) view.findViewById(R.id.follow_atok_js);
		// On devices where this returns true, all-caps is turned off so the button label appears
		// in its original case.
		if (CompatUtils.shouldDisableAllCaps()) {
			followTwitter.setAllCaps(false);
		}
		followTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a fixed web address in whichever app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_vendor"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

}
