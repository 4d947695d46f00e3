/*
 * Runs the trial sign-in screen, where the user enters only a user ID and signs in with an empty
 * password. Submitting through the button or the Done key calls attemptSignIn, and performSignIn
 * then starts an asynchronous request whose outcome reaches signInCallback on the handler. On
 * success, a worker thread runs waitForDicSync. It may start a cloud dictionary sync through the
 * service bound in onCreate, waits on dicSyncLatch, and then posts back to dismiss the progress
 * and finish registration. On failure, dialog 3 or 4 is shown. The lifecycle methods keep
 * TrialStateManager's active flag current, and onDestroy unbinds the service and cancels any
 * pending futures.
 */
package com.taltero.mobile.core.cloud.trial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.cloud.SignInResult;
import com.taltero.mobile.core.cloud.CloudAccountManager;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.clouddic.sync.DicSyncResult;
import com.taltero.mobile.core.common.JustAccountSignInActivity;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * トライアル版のログイン処理を行うActivity.
 */
public final class TrialMailRegistActivity extends JustAccountSignInActivity
                                  implements View.OnClickListener{

    /** 初期設定か. */
    private boolean isInitialSetup;

    /** ハンドラ. */
    private Handler handler;

    /** サインインリクエストクラス. */
    private TrialSignInRequester signInRequester;

    /** 辞書サービス. */
    private AtokCloudDicService dicService;

    /** クラウド同期の結果. */
    private Future<DicSyncResult> dicSyncFuture;

    /** ログイン時の非同期参照. */
    private Future<SignInResult> signInFuture;

    /** クラウド辞書同期の完了を待ち合わせのためのオブジェクト. */
    private final CountDownLatch dicSyncLatch = new CountDownLatch(1);

    /** クラウド辞書同期のコールバックを受け取るためのインターフェースを実装したオブジェクト.  */
    private final AtokCloudDicService.DicSyncCallback dicSyncCallback = new AtokCloudDicService.DicSyncCallback() {

        @Override
        public Handler getHandler() {
            // Returns the field as it is at call time, which is the Handler created in onCreate.
            return handler;
        }

        @Override
        public void onSyncFinished(final DicSyncResult syncResult) {
            // クラウド辞書同期の終了
            dicSyncFuture = null;
            // Counting down releases the thread blocked in waitForDicSync; clearing dicSyncFuture
            // just before this leaves onDestroy nothing to cancel for a sync that has already
            // ended.
            dicSyncLatch.countDown();

            // The connection is cut when the activity is gone or the sync failed; only a
            // successful sync with a live activity keeps the dictionary connection open.
            if (isActivityDestroyed()) {
                // 処理が中断されていたら辞書接続を切断する
                dicService.disconnect(true);
            } else if (!syncResult.isSuccess()) {
                // 同期に失敗した場合も辞書接続を切断する
                dicService.disconnect(true);
            }
        }

    };

    /** ログイン結果をサインインプログレス側に通知するためのオブジェクト. */
    private final AtokCloudSignInActivity.SignInCallback signInCallback = new AtokCloudSignInActivity.SignInCallback() {

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onSignInFinished(final SignInResult signInResult) {
            // Clearing the future first means a later performSignIn or onDestroy does not try to
            // cancel a request that has already finished.
            signInFuture = null;
            if (isActivityDestroyed()) {
                // 処理が中断されていたら処理をやめる
                dismissProgress();
            } else if (signInResult.isSuccess()) {
                // ログイン成功
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // waitForDicSync blocks on the latch, so it runs on a separate thread
                        // instead of the handler's thread, and the progress indicator stays up
                        // until it posts back.
                        waitForDicSync();
                    }
                }).start();
            } else {
                // 結果コード11, 12は未登録エラー、それ以外は接続エラーを表示する
                dismissProgress();
                if (signInResult.resultCode == 11
                        || signInResult.resultCode == 12) {
                    // These ids match the cases in onCreateDialog: 3 is the unregistered message
                    // and 4 is the connection error.
                    showDialog(3);
                } else {
                    showDialog(4);
                }
            }
        }
    };

    /** 辞書サービスにサービス接続するための接続オブジェクト. */
    private ServiceConnection dicServiceConnection = new ServiceConnection() {
        // 辞書サービスと結合したときに呼ばれる.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // dicService stays null until the binding made in onCreate completes; the cast gives
            // direct access to the service object through its LocalBinder.
            dicService = ((AtokCloudDicService.LocalBinder) service).getService();
        }

        // 辞書サービスが予期せず切断されたときに呼ばれる.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            dicService = null;
        }
    };

    /** ユーザIDのチェンジリスナ. */
    private final TextWatcher userIdWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // The sign-in button is enabled only while the field holds at least one character, so
            // clearing the last character disables it again.
            final boolean flag = ((s != null) && (s.length() > 0));
            signInButton.setEnabled(flag);
        }
    };

    /** アクションリスナ. */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            boolean ret = false;
            // Only the Done action submits; returning true consumes it, and every other action
            // returns false and is left to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitUserId();
                ret = true;
            }
            return ret;
        }
    };

    /** ログインボタン. */
    private Button signInButton;

    /** ユーザID入力用エディットボックス. */
    private EditText userIdField;

    /** 辞書同期が完了するまで待機. */
    private void waitForDicSync() {
        // A sync starts only when CloudAccountManager reports dictionary sync as enabled; the
        // latch is counted down only by dicSyncCallback.onSyncFinished.
        if (CloudAccountManager.getInstance(this).isDicSyncEnabled()) {
            dicSyncFuture = dicService.startSync(dicSyncCallback);
        }
        try {
            dicSyncLatch.await();
        } catch (InterruptedException e) {
            // The early return still runs the finally block, so an interrupted wait also dismisses
            // the progress and finishes registration.
            return;
        } finally {
            // Posting to the handler moves the dismiss and finish calls off this worker thread
            // onto the thread that created the handler in onCreate.
            handler.post(new Runnable() {
                public void run() {
                    dismissProgress();
                    finishRegistration();
                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        final Intent intent = getIntent();
        if (intent != null) {
            // The KEY_INITIALIZE extra selects initial-setup mode; it stays false when the extra
            // or the intent is missing.
            isInitialSetup = intent.getBooleanExtra("KEY_INITIALIZE", false);
        }
        // The white theme is used only when dark mode is off and this is initial setup; every
        // other combination gets the black theme. It must be set before super.onCreate.
        if (!CompatUtils.isDarkMode() && isInitialSetup) {
            setTheme(R.style.Theme_White);
        } else {
            setTheme(R.style.Theme_Black);
        }

        super.onCreate(savedInstanceState);

        // The active flag is set here and in onResume, and cleared in onPause and onDestroy, so it
        // follows whether this screen is in the foreground.
        TrialStateManager.setActive(true);
        // BIND_AUTO_CREATE creates the dictionary service if needed; the binding is released by
        // unbindService in onDestroy.
        bindService(new Intent(getApplicationContext(), AtokCloudDicService.class),
                dicServiceConnection, BIND_AUTO_CREATE);
        // The handler is bound to the thread running onCreate. Both callbacks return it from
        // getHandler, and waitForDicSync posts its finishing work to it.
        handler = new Handler();
        signInRequester = new TrialSignInRequester();
        // Both layouts must contain tool_bar, trialSignin and trial_userid, because the toolbar
        // setup and initViews look these ids up and use the results directly.
        if (isInitialSetup) {
            // 初期設定の場合
            setContentView(R.layout.js_trial_mail_reg);
        } else {
            // それ以外の場合
            setTitle(R.string.cloud_activate_title);
            setContentView(R.layout.js_trial_signin);
        }

        // ツールバーの設定
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrialStateManager.setActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        TrialStateManager.setActive(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrialStateManager.setActive(false);
        unbindService(dicServiceConnection);
        // The futures are non-null only while work is pending, because the callbacks set them to
        // null when they finish.
        if (signInFuture != null) {
            signInFuture.cancel(true);
        }
        if (dicSyncFuture != null) {
            dicSyncFuture.cancel(true);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    protected Dialog onCreateDialog(final int id) {
        // Every dialog shares the service title and cannot be cancelled, so the user must press OK
        // to close it.
        final AlertDialog.Builder builder = DialogFactory
                .createBuilder(this).setTitle(getString(R.string.atok_cloud_service)).setCancelable(false);
        final Dialog dialog;
        switch (id) {
        case 2:  // 入力が空の場合
            builder.setMessage(getString(R.string.trial_input_message_error_mail_empty));
            builder.setPositiveButton(R.string.ok, null);
            dialog = builder.create();
            break;
        case 3:  // 未登録の場合
            // Unlike the other cases, the unregistered message depends on the mode: initial setup
            // and activation use different strings.
            builder.setMessage(isInitialSetup ? R.string.trial_input_message_error_unregestered
                                     : R.string.trial_input_message_error_unregestered2);
            builder.setPositiveButton(R.string.ok, null);
            dialog = builder.create();
            break;
        case 4:  // 接続エラーの場合
            builder.setMessage(getString(R.string.trial_input_message_error_network_connect));
            builder.setPositiveButton(R.string.ok, null);
            dialog = builder.create();
            break;
        default:  // 想定外の場合
            // Unknown ids are passed to the superclass, which may define dialogs of its own.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected String getSavedUserId() {
        // Returning an empty string means no previously used ID is supplied.
        return "";
    }

    @Override
    protected void performSignIn(final String address, final String password) {

        // A pending earlier request is cancelled, so at most one sign-in from this activity is in
        // flight.
        if (signInFuture != null) {
            signInFuture.cancel(true);
        }

        // A null future means the request could not be started, so connection error dialog 4 is
        // shown instead of the progress indicator.
        signInFuture = signInRequester.requestSignIn(address, password, signInCallback, this);

        if (signInFuture != null) {
            showProgress(getString(R.string.cloud_activate_message_signing_in));
        } else {
            showDialog(4);
        }
    }

    @Override
    protected boolean validateCredentials(final String address, final String password) {
        // Only the address is checked; submitUserId always passes an empty password, so nothing is
        // validated for it.
        boolean ret = true;

        // ユーザIDが空である
        if (address.length() == 0) {
            ret = false;
            showDialog(2);
        }

        return ret;
    }

    /**
     * Viewの設定.
     */
    private void initViews() {
        // ログインボタンのセットアップ
        signInButton = (Button) findViewById(R.id.trialSignin);
        // The button starts disabled; userIdWatcher enables it once the field has text.
        signInButton.setEnabled(false);

        // ユーザIDのセットアップ
        userIdField = (EditText) findViewById(R.id.trial_userid);
        userIdField.addTextChangedListener(userIdWatcher);
        userIdField.setOnEditorActionListener(editorActionListener);

        final Window window = getWindow();
        // SOFT_INPUT_STATE_HIDDEN keeps the soft keyboard closed when the screen first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the view id; clicks on any other view do nothing.
        if (v.getId() == R.id.trialSignin) {
            // 入力ユーザIDを送信
            submitUserId();
        } else if (v.getId() == R.id.openRegisterPage) {
            // 会員登録ページをWebブラウザで開くIntentを投げる
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.vendor.example/register"));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /** ユーザIDを送信する. */
    private void submitUserId() {
        final String address = userIdField.getText().toString();
        // The trial sign-in sends the typed address with an empty password; attemptSignIn comes
        // from JustAccountSignInActivity.
        attemptSignIn(address, "");
    }

    /** ユーザ登録終了処理を行う. */
    private void finishRegistration() {
        // The tutorial starts only during initial setup, but the activity always finishes after
        // the state manager has been notified.
        TrialStateManager.onRegistrationFinished(this);
        if (isInitialSetup) {
            // クラウドアカウント登録完了後の処理
            // チュートリアル開始
            final Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("initial_setting", true);
            startActivity(intent);
        }
        finish();
    }
}
