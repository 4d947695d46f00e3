/*
 * Screen shown to demand a reinstall, built on AbsCallAppInfoActivity with the reinstall layout
 * and an "open" label on its positive button. Its exit path, used both as the onPrepareExit hook
 * and from onDestroy, tries to move the user to another enabled input method before finishing. On
 * resume, it clears any activity notification. isDicExtractFailed reads the stored
 * dictionary-extraction failure flag, which is false when unset.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import app.prefs.PreferenceReader;
import com.taltero.mobile.core.service.ActivityNotificationHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

public final class DemandReinstallActivity extends AbsCallAppInfoActivity {

    public static boolean isDicExtractFailed(Context context) {
        return new PreferenceReader(context).getBoolean(R.string.pref_dic_extract_failed, false);
    }

    @Override
    protected void onPrepareExit() {
        /* 他のキーボードに切り替えてから本体キーボードを無効にするようにする */
        InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethodList = imManager.getEnabledInputMethodList();

        // The switch needs both a non-empty enabled list and a running service instance; otherwise
        // only finish() runs.
        if (enabledInputMethodList.size() > 0) {
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                CompatUtils.switchToOtherInputMethod(enabledInputMethodList, service);
            }
        }

        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.reinstall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button button = (Button) findViewById(R.id.dlgButtonPos);
        button.setText(R.string.open);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exit handling also runs on destroy, so the input method switch is attempted however the
        // screen goes away.
        onPrepareExit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityNotificationHelper.cancelNotificationIfShown(this);
    }
}
