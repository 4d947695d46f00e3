/*
 * Shows a purchase guide screen with two buttons: one opens a fixed web page in an external
 * viewer, and the other opens the serial code input page. onCreate sets the theme before the base
 * setup, inflates the layout and toolbar, and wires both buttons. It then asks the running input
 * method service to switch to another enabled keyboard. Finally it reports to TrialStateManager
 * that the guide has been shown.
 */
package com.taltero.mobile.core.cloud.trial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.lma.SerialInputLauncher;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

/**
 * 購入案内表示アクティビティ.
 */
public class PurchaseGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // setTheme only takes effect if it runs before super.onCreate and setContentView, so the
        // layout inflates with the chosen style.
        applyTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase);

        // ツールバーの設定
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Both setup methods look up their buttons with findViewById, so they must run after
        // setContentView has inflated R.layout.purchase.
        setupPurchaseButton();
        setupSerialInputButton();

        initInputMethods();

        TrialStateManager.onPurchaseGuideShown(this);
    }

    /**
     * 「購入ページを開く」ボタンのセットアップ.
     */
    private void setupPurchaseButton() {
        final Button purchaseButton = (Button) findViewById(R.id.purchase_page_btn);

        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
              final Intent intent = new Intent(Intent.ACTION_VIEW,
                      Uri.parse("http://www.vendor.example/links/trialinfo.html"));
              // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task instead of on top of this
              // activity's stack.
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }

        };

        purchaseButton.setOnClickListener(listener);
    }

    /**
     * 「シリアルコードで有効化するボタン」のセットアップ.
     */
    private void setupSerialInputButton() {
        final Button serialInputButton = (Button) findViewById(R.id.btn_open_serial_input_page);

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The serial page is opened with the application context, not with this activity.
                SerialInputLauncher.openSerialInputPage(getApplicationContext());
            }
        };

        serialInputButton.setOnClickListener(listener);
    }

    /**
     * テーマの設定.
     */
    private void applyTheme() {
        // CompatUtils.isWhiteTheme picks between exactly two styles, so there is no third outcome.
        if (CompatUtils.isWhiteTheme()) {
            setTheme(R.style.Theme_White);
        } else {
            setTheme(R.style.Theme_Black);
        }
    }

    /**
     * 有効なキーボード一覧を渡す.
     */
    private void initInputMethods() {
        final InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // If no input method is enabled, the list is empty and no switch is attempted.
        final List<InputMethodInfo> list = imeManager.getEnabledInputMethodList();
        // The keyboard is switched to another enabled one only when one is enabled and the input
        // method is running.
        final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (list.size() > 0 && service != null) {
            CompatUtils.switchToOtherInputMethod(list, service);
        }
    }

}
