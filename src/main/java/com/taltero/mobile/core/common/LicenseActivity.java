/*
 * Shows the license text from a raw resource and records whether the user agrees. Agree stores
 * permission to use, starts the dictionary install and returns RESULT_OK. It then asks the running
 * input method service, if any, to show its picker or keyboard. Not agree switches to another
 * enabled input method and stores the refusal, but only when the service is running, then finishes
 * without a result. On resume, any activity notification is cleared.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.service.ActivityNotificationHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import installer.DictionaryInstaller;

import java.util.List;

/**
 * サービスを利用許諾の同意・非同意を選択する.
 */
public class LicenseActivity extends ThemedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.license);
		setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
		// The soft keyboard stays hidden while this screen is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView licence = (TextView) findViewById(R.id.LicenceAgreement);
		licence.setText(StringUtils.loadRawText(getApplicationContext(), R.raw.atok_lic));
		// スクロール可能にするための処理です
		licence.setEllipsize(null);
		licence.setTextIsSelectable(true);

		((Button) findViewById(R.id.Agree)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AllowUsePrefs.setAllowUse(LicenseActivity.this, true);
				DictionaryInstaller.getInstance().install(LicenseActivity.this);
				// finish() only schedules the close, so the service call below still runs within
				// this click.
				setResult(RESULT_OK);
				finish();

                BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
                if (service != null) {
                    service.showInputPickerOrKeyboard();
                }
            }
		});

		((Button) findViewById(R.id.NotAgree)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                /* 他のキーボードに切り替えてから本体キーボードを無効にするようにする */
                InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> enabledInputMethodList = imManager.getEnabledInputMethodList();

                // The refusal is stored only together with the switch. With no enabled methods or
                // no running service, the stored preference is left as it was.
                if (enabledInputMethodList.size() > 0) {
                    BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();

                    if (service != null) {
                        CompatUtils.switchToOtherInputMethod(enabledInputMethodList, service);
                        AllowUsePrefs.setAllowUse(LicenseActivity.this, false);
                    }
                }
                finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		ActivityNotificationHelper.cancelNotificationIfShown(this);
	}

}
