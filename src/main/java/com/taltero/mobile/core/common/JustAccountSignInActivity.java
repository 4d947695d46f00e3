/*
 * Sign-in screen base class. Subclasses supply the saved user ID, the credential check and the
 * actual sign-in, while this class wires up the js_signin layout. The sign-in button and the IME
 * Go action on the password field both read the two fields and call attemptSignIn. attemptSignIn
 * calls performSignIn only when validateCredentials accepts. The button stays enabled only while
 * both fields are non-empty, and this is recomputed after every text change. The progress helpers
 * keep one tracked dialog, and the destroyed flag lets subclasses check whether the screen is gone
 * before a late callback touches it.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.justsystems.atokmobile.pv.service.R;

/**
 * アカウントのサインイン画面
 */
public abstract class JustAccountSignInActivity extends ThemedActivity {
	/** ユーザーID入力欄 */
	private EditText userIdField;

	/** パスワード入力欄 */
	private EditText passwordField;

	/** サインインボタン */
	private Button signInButton;

	/** 処理中を表すダイアログ */
	private ProgressDialog progressDialog;

	/** Activiyが破棄されたかどうか */
	private boolean destroyed;

	/** サインインボタンクリックリスナー */
	private final View.OnClickListener signInClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final String userId = userIdField.getText().toString();
			final String password = passwordField.getText().toString();
			attemptSignIn(userId, password);
		};

	};

	/** ユーザーID・パスワード入力欄の変更リスナ */
	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSignInEnabled();
		}
	};

	/** パスワードの入力状態表示／非表示チェックボックス リスナ */
	private final CompoundButton.OnCheckedChangeListener passwordVisibilityListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The selection is captured before the text and input type are reset and restored
			// afterwards, because setText moves the cursor. Example: a caret at 3 stays at 3 after
			// toggling.
			int s = passwordField.getSelectionStart();
			int e = passwordField.getSelectionEnd();
			passwordField.setText(passwordField.getText().toString());
			// Checked shows the password as plain visible text; unchecked masks it again.
			int inputType = isChecked
					?
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					:
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			passwordField.setInputType(inputType);
			passwordField.setSelection(s, e);
		}
	};

	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only IME_ACTION_GO starts a sign-in. Returning false in every case leaves the action
			// unconsumed, so the editor's default handling still runs.
			switch (actionId) {
			case EditorInfo.IME_ACTION_GO:{
				final String userId = userIdField.getText().toString();
				final String password = passwordField.getText().toString();
				attemptSignIn(userId, password);
				break;
			}
			}
			return false;
		}
	};

	/**
	 * @return ユーザIDを示す文字列
	 */
	protected abstract String getSavedUserId();

	/**
	 * ログインを試みる
	 *
	 * @param userId	ユーザID
	 * @param passwrod	パスワード
	 */
	protected abstract void performSignIn(String userId , String passwrod);

	protected abstract boolean validateCredentials( String userId , String password);

	/**
	 * Both the button and the Go action reach performSignIn only through this method. When
	 * validateCredentials returns false, nothing happens here, and any feedback is up to the
	 * subclass.
	 */
	protected final void attemptSignIn(String userId , String password) {
		if (validateCredentials(userId , password)) {
			performSignIn(userId , password);
		}
	}

	/**
	 * @return ユーザーIDを返す
	 */
	protected final String getInputUserId() {
		return userIdField.getText().toString();
	}

	/**
	 * @return パスワードを返す.
	 */
	protected final String getPassword() {
		return passwordField.getText().toString();
	}

	/**
	 * UI部品を初期化する<br>
	 * このメソッドを実行する前にsetContentView()を呼び出す必要がある.
	 */
	private void initViews() {
		userIdField = (EditText) findViewById(R.id.usrid);
		passwordField = (EditText) findViewById(R.id.password);
		signInButton = (Button) findViewById(R.id.signin);
		userIdField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);
		passwordField.setOnEditorActionListener(editorActionListener);

		final CheckBox passwordVisibility = (CheckBox) findViewById(R.id.passVisibility);
		signInButton.setOnClickListener(signInClickListener);

		final Button cancelButton = (Button) findViewById(R.id.cancel);
		passwordVisibility.setOnCheckedChangeListener(passwordVisibilityListener);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				cancelSignIn();
			}
		});


		//前回のログインIDを入力する
		final String savedUserId = getSavedUserId();
		// getSavedUserId must not return null, since length() is called on it. With a saved ID,
		// the field is prefilled and focus moves to the password.
		if (savedUserId.length() > 0) {
			userIdField.setText(savedUserId);
			passwordField.requestFocus();
		}
	}

	/**
	 * ログインボタンの有効状態を更新する.
	 */
	private void updateSignInEnabled() {
		// Raw lengths are compared, so a field holding only a space counts as filled.
		signInButton.setEnabled(userIdField.length() > 0 && passwordField.length() > 0);
	}

	/**
	 * Activityが既に破棄されているかどうか
	 * @return 既に破棄されていればtrue
	 */
	protected final boolean isActivityDestroyed() {
		return destroyed;
	}

	/**
	 * サインインを中断する.<br>
	 * 中断ボタンがクリックされたときに呼び出される
	 */
	protected void cancelSignIn() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * プログレスダイアログを表示する
	 * @param message	メッセージ
	 */
	protected final void showProgress(final String message) {
		Dialog dialog = progressDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
		// Shows a non-cancelable, indeterminate dialog with an empty title. The previous dialog is
		// dismissed first, so the field only ever tracks the newest one.
		progressDialog = ProgressDialog.show(this, "", message, false, false);
	}

	/**
	 * プログレスダイアログを非表示にする.
	 */
	protected final void dismissProgress() {
		Dialog dialog = progressDialog;
		if (dialog != null) {
			dialog.dismiss();
			// Cleared so a repeated call, or a later showProgress, does not dismiss the same
			// dialog again.
			progressDialog = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destroyed = false;

		//UIの設定
		setContentView(R.layout.js_signin);
		initViews();
		// Needed when no text change fired during initViews, so that the button starts disabled
		// while both fields are empty.
		updateSignInEnabled();
		setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
	}

	@Override
	protected void onDestroy() {
		// The flag is set before teardown so isActivityDestroyed already reports true, and the
		// progress dialog is dismissed and dropped before the superclass runs.
		destroyed = true;
		dismissProgress();
		super.onDestroy();
	}
}
