/*
 * Shows a two-button dialog-style screen whose layout and exit hook come from subclasses. Both
 * buttons call onPrepareExit and then finish the activity. Only the positive button also opens the
 * system app-details settings page for this app in between.
 */
package com.taltero.mobile.core.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.justsystems.atokmobile.pv.service.R;

public abstract class AbsCallAppInfoActivity extends EdgeToEdgeActivity {
    /**
     * 閉じる前の準備
     */
    protected abstract void onPrepareExit();

    /**
     * レイアウトIDを返す
     *
     * @return
     */
    protected abstract int getLayoutResId();

    /**
     * アプリ設定を開く
     */
    protected void openAppDetailsSettings() {
        // アプリ固有IDを用いてデータURIを生成、InstalledAppDetails画面（android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS）を呼び出し
        String pkg_name = getApplicationInfo().packageName;
        // The data URI is "package:" followed by the app's own package name, which tells Settings
        // whose details page to open.
        final Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .parse("package:" + pkg_name));
        // FLAG_ACTIVITY_NEW_TASK launches Settings in a separate task, and CLEAR_TOP removes any
        // activities above an existing instance there.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Logger.logWarn("InstalledAppDetails not found.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // The soft keyboard is kept hidden on this screen.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Every layout from getLayoutResId must define both button ids; otherwise findViewById
        // returns null and setOnClickListener throws.
        final Button buttonPositive = (Button) findViewById(R.id.dlgButtonPos);
        final Button buttonNegative = (Button) findViewById(R.id.dlgButtonNeg);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPrepareExit runs first in both handlers, so subclass cleanup happens before
                // Settings opens and before finish().
                onPrepareExit();
                openAppDetailsSettings();
                finish();
            }
        });
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrepareExit();
                finish();
            }
        });
    }
}
