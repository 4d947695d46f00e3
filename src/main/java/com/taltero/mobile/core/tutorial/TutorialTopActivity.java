/*
 * Runs the tutorial entry screen, which offers a new-contract button and an activate button and
 * sends the user on to TutorialActivity with a purchase token or to license activation, depending
 * on Google Play purchase state. Both buttons query owned purchases through BillingClientManager
 * and hop back onto the handler. They then start a PurchaseTokenTask or LicenseCheckTask, whose
 * outcome arrives as a handler message that picks one of four result methods. When billing is not
 * ready, the new-contract button shows a spinner and starts a connection, and
 * onBillingSetupFinished resumes the query only while waitingForBilling is set. onCreate also
 * seeds preferences and installs dictionary and data files.
 */
package com.taltero.mobile.core.tutorial;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.justsystems.atokmobile.pv.service.R;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import billing.BillingClientHolder;
import billing.BillingClientManager;
import billing.BillingConstants;
import billing.BillingErrorMessages;
import billing.BillingListener;
import billing.BillingResults;
import billing.LicenseCheckTask;
import billing.PurchaseTokenTask;

import dialog.DialogFactory;

import installer.DataInstaller;
import installer.DictionaryInstaller;

import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TutorialTopActivity
	extends EdgeToEdgeActivity
	implements BillingListener
{
	private Context				context;
	private BillingClientManager	billing;
	private BillingClientHolder		settings;
	/**
	 * Read from the intent in onCreate and onNewIntent; startActivation writes it back into the
	 * current intent before leaving this screen.
	 */
	private String					route;
	ProgressDialog				progressDialog;
	/**
	 * Set true by showProgressDialog and cleared only in onBillingSetupFinished, so the setup
	 * callback acts only for a connection that the new-contract button started.
	 */
	boolean waitingForBilling = false;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it binds to the
	 * main looper. arg1 carries the result code and obj the typed result. Cases 0–3 match the
	 * codes this class passes to its tasks: 0 and 1 to PurchaseTokenTask from the new-contract and
	 * activate paths, and 2 and 3 to LicenseCheckTask from those same paths.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			int resultCode = msg.arg1;
			Object obj = msg.obj;
			switch (msg.what) {
			case 0:
				onSubscriptionQueryResultTutorial(resultCode, ((BillingResults.SubscriptionStatus)obj));
				break;
			case 1:
				onSubscriptionQueryResult(resultCode, ((BillingResults.SubscriptionStatus)obj));
				break;
			case 2:
				onPurchaseOpenResult(resultCode,((BillingResults.PurchaseResult)obj));
				break;
			case 3:
				onPurchaseCheckResult(resultCode, ((BillingResults.PurchaseResult)obj));
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Runs after billing setup completes on the new-contract path. An empty list returns without
	 * any dialog. Otherwise only the first purchase is used, and its token is sent with the
	 * new-contract code 0.
	 */
	private void handlePurchases(List<Purchase> purchases) {
		if (purchases.size() == 0) {
			return;
		}
		final Purchase purchase = purchases.get(0);
		if (purchase != null) {
			new PurchaseTokenTask(context, handler, settings,
					0, true).
					execute(BillingConstants.getProductId(), purchase.getPurchaseToken());
		} else {
			showExistingPassportNotice();
		}
	}

	/**
	 * Posting to handler runs handlePurchases on the main looper, where any dialog it shows must
	 * be created.
	 */
	private void postPurchases(BillingResult result, List<Purchase> purchases) {
		handler.post(() -> {
			handlePurchases(purchases);
		});
	}

	private void showErrorDialog(String message)
	{
		DialogFactory.create(context)
			.setTitle(context.getString(R.string.dialog_title))
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	/**
	 * Cancelable, but cancelling does not clear waitingForBilling, so a later
	 * onBillingSetupFinished still dismisses it and continues with the query.
	 */
	private void showProgressDialog()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setTitle(context.getString(R.string.dialog_title));
		progressDialog.setMessage(context.getString(R.string.subscription_now_ready));
		progressDialog.show();
		waitingForBilling = true;
	}

	/**
	 * s is the message handed to activation and is empty when there is none; route is copied into
	 * this activity's intent before the activity finishes.
	 */
	private void startActivation(String s) {
		getIntent().putExtra("route", route);
		LicenseManager.startActivateLicenseWithError(this, ActivateLicenseActivity.StartMode.TUTORIAL, 1, s);
		finish();
	}

	/**
	 * A custom TextView is used instead of setMessage so that LinkMovementMethod can make the
	 * spans from linkifyMessage clickable; setPadding takes pixels, not dp.
	 */
	private void showExistingPassportNotice() {
		AlertDialog.Builder builder =
			DialogFactory.create(context);

		SpannableString message = linkifyMessage(
			getString(R.string.passport_end_notice_message_short_for_exists));

		TextView tv = new TextView(context);
		tv.setText(message);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setPadding(60, 0, 60, 0); // left/right padding

		builder.setTitle(context.getString(R.string.dialog_title))
				.setView(tv)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * An empty token means none is known, as when the license is already activated; this screen
	 * finishes, so back does not return to it.
	 */
	private void openTutorial(String s) {
		Intent intent = new Intent(this, TutorialActivity.class);
		intent.putExtra("purchase_token", s);
		startActivity(intent);
		finish();
	}

	/**
	 * Only the first match of each link text gets a span. The first link text is compiled as a
	 * regular expression, so any regex metacharacters in that string change what it matches, while
	 * the second is quoted and matched literally. Both spans open their URL with ACTION_VIEW, and
	 * the pro store link also logs OPEN_PRO_STORE_PAGE after starting the view.
	 */
	private SpannableString linkifyMessage(String message) {
		SpannableString ss = new SpannableString(message);

		// 新プランのページが開くリンク
		String pattern1 = getString(R.string.new_plan_for_googlestore_link);
		Matcher matcher1 = Pattern.compile(pattern1).matcher(message);
		if (matcher1.find()) {
			ClickableSpan clickable = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Uri uri = Uri.parse(getString(R.string.new_plan_for_googlestore_url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			};
			ss.setSpan(clickable, matcher1.start(), matcher1.end(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		}

		// プロストアページが開くリンク
		String pattern2 = getString(R.string.open_pro_store_page_link);
		Matcher matcher2 = Pattern.compile(Pattern.quote(pattern2)).matcher(message);
		if (matcher2.find()) {
			ClickableSpan clickable = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Uri uri = Uri.parse(getString(R.string.pro_store_page_url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					Analytics.getInstance()
					   .log(new AnalyticsEvent(Analytics.EventType.OPEN_PRO_STORE_PAGE));
				}
			};
			ss.setSpan(clickable, matcher2.start(), matcher2.end(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		}

		return ss;
	}
	
	private void bindButtons()
	{
		((Button)findViewById(R.id.new_contract)).setOnClickListener(new View.OnClickListener()
		{
			// Unlike handlePurchases, an empty list here shows the notice, just as a null first
			// purchase does; a usable token goes to PurchaseTokenTask with the new-contract code
			// 0.
			private void onContractPurchases(List<Purchase> purchases) {
				if (purchases.size() != 0) {
					Purchase purchase = purchases.get(0);
					if (purchase != null) {
						new PurchaseTokenTask(context, handler, settings,
								0, true).
								execute(BillingConstants.getProductId(), purchase.getPurchaseToken());
						return;
					}
				}
				showExistingPassportNotice();
			}

			private void onContractBillingReady(BillingResult result, List<Purchase> purchases) {
				handler.post(() -> {
					onContractPurchases(purchases);
				});
			}

			@Override
			public void onClick(View view)
			{
				// When billing is not ready the query is deferred: the spinner sets
				// waitingForBilling, and onBillingSetupFinished runs the query once the connection
				// started here reports back.
				if (billing.isReady()) {
					billing.queryPurchases((result, purchases) -> {
						onContractBillingReady(result, purchases);
					});
				} else {
					showProgressDialog();
					billing.startConnection(true, handler);
				}
			}
		});
		((Button)findViewById(R.id.activate)).setOnClickListener(view -> onActivateClicked(view));
	}

	/**
	 * Activate path: the first purchase's token goes to PurchaseTokenTask with code 1, handled by
	 * onSubscriptionQueryResult; with no usable purchase the user goes straight to activation with
	 * no message.
	 */
	private void onActivatePurchases(List<Purchase> purchases) {
		if (purchases.size() != 0) {
			final Purchase purchase = purchases.get(0);
			if (purchase != null) {
				new PurchaseTokenTask(context, handler, settings,
						1, true).
						execute(BillingConstants.getProductId(), purchase.getPurchaseToken());
				return;
			}
		}
		startActivation("");
	}

	private void postActivatePurchases(BillingResult result, List<Purchase> purchases) {
		handler.post(() -> {
			onActivatePurchases(purchases);
		});
	}

	/**
	 * Unlike the new-contract button, no connection is started here; if billing is not ready the
	 * user goes directly to activation.
	 */
	private void onActivateClicked(View view) {
		if (billing.isReady()) {
			billing.queryPurchases((result, purchases) -> {
				postActivatePurchases(result, purchases);
			});
		} else {
			startActivation("");
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		context = this;
		// The activity is both the context and the BillingListener, so onBillingSetupFinished is
		// called back here.
		billing = new BillingClientManager(this, this);
		billing.setHandler(handler);
		settings = BillingClientHolder.getInstance();

		// The theme must be set before super.onCreate and setContentView so that the inflated
		// layout uses it.
		setTheme(R.style.Theme_ApplicationTutorial);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_top);

		SharedPreferences pref = getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Resets this flag each time the screen is created; commit writes synchronously before
		// onCreate continues.
		editor.putBoolean(getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), false);
		editor.commit();

		// finish() inside openTutorial does not end onCreate, so the button binding, preference
		// defaults and installs below still run for this instance.
		if(LicenseManager.getInstance(context.getApplicationContext()).isActivated()) {
			// ライセンスが有効なのでチュートリアル画面を起動
			openTutorial("");
		}

		((TextView)findViewById(R.id.privacy_policy_link)).setMovementMethod(LinkMovementMethod.getInstance());
		bindButtons();

		PreferenceReader prefs = new PreferenceReader(this);
		// -1 means unset. The value is stored as a string, as the settings write it.
		if (prefs.getParsedInt(R.string.pref_kbd_tenkey_input, -1) == -1)
		{
			// 未設定の場合は既定値を設定する
			PreferenceWriter.saveString(context, R.string.pref_kbd_tenkey_input, Integer.toString(2));
		}

		// 未配置なら配置する
		if (!DictionaryInstaller.isInstalled(getApplicationContext())) {
			DictionaryInstaller.install(getApplicationContext());
		}
		
		if (!DataInstaller.isInstalled(getApplicationContext())) {
			DataInstaller.install(getApplicationContext());
		}

		insetsHelper.install(this, null);
		route = getIntent().getStringExtra("route");

		// トライアル通知から起動された場合、分析イベント送信
		if (getIntent().getBooleanExtra("open_trial_guide", false))
		{
			Analytics.getInstance()
					   .log(new AnalyticsEvent(Analytics.EventType.OPEN_NOTICE_TRIAL_GUIDE));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (billing != null) billing.endConnection();
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		// Route is taken from the new intent because getIntent() keeps returning the old one
		// unless setIntent is called.
		route = intent.getStringExtra("route");
		// トライアル通知から起動された場合、分析イベント送信
		if (intent.getBooleanExtra("open_trial_guide", false))
		{
			Analytics.getInstance()
					.log(new AnalyticsEvent(Analytics.EventType.OPEN_NOTICE_TRIAL_GUIDE));
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// ウェルカム画面表示の分析イベント送信
		Analytics.getInstance().log(new AnalyticsEvent(Analytics.EventType.WELCOME_SCREEN_OPENED), this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Case 3, reached from the LicenseCheckTask started on the activate path. Result 0 asks
	 * whether to use the existing purchase: yes opens the tutorial with its token and no goes to
	 * activation. Any other code goes straight to activation.
	 */
	void onPurchaseCheckResult(int resultCode, BillingResults.PurchaseResult purchaseResult) {
		if (resultCode == 0) {
			DialogFactory.create(context)
					.setTitle(getString(R.string.dialog_title))
					.setMessage(getString(R.string.subscription_already_existing_no_related_purchase))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							openTutorial(purchaseResult.getPurchaseToken());
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							startActivation("");
						}
					})
					.show();
		} else {
			startActivation("");
		}
	}

	/**
	 * Case 2, from the LicenseCheckTask started on the new-contract path. Result 0 opens the
	 * tutorial with the token; otherwise BillingErrorMessages maps the code to the error text
	 * shown.
	 */
	void onPurchaseOpenResult(int resultCode, BillingResults.PurchaseResult result) {
		if (resultCode == 0) {
			openTutorial(result.getPurchaseToken());
		} else {
			showErrorDialog(BillingErrorMessages.getMessage(context, resultCode));
		}
	}

	/**
	 * Case 1, activate path. Only result 0 with an unexpired subscription avoids plain activation.
	 * A trial goes to activation carrying the existing-token message, an existing purchase gets a
	 * yes/no choice, and anything else is checked by LicenseCheckTask with code 3. For example,
	 * result 0, not expired, not trial and no existing purchase leads to onPurchaseCheckResult.
	 */
	void onSubscriptionQueryResult(int resultCode, BillingResults.SubscriptionStatus status) {
		AlertDialog.Builder builder;
		if (resultCode == 0) {
			if (!status.isExpired()) {
				builder = DialogFactory.create(context);
				if (status.isTrial()) {
					startActivation(getString(R.string.existing_token_message));
				}else{
					if (status.hasExistingPurchase()) {
						builder.setTitle(getString(R.string.dialog_title))
								.setMessage(getString(R.string.subscription_already_existing_no_related_purchase))
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										openTutorial(status.getPurchaseToken());
									}
								})
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										startActivation("");
									}
								})
								.show();
					} else {
						// ライセンス確認
						new LicenseCheckTask(context, handler, settings, 3,
								true).execute(BillingConstants.getProductId(),
								status.getPurchaseToken());
					}
				}
			} else {
				startActivation("");
			}
		} else {
			startActivation("");
		}
	}

	/**
	 * Case 0, new-contract path, with the same branches as onSubscriptionQueryResult but three
	 * differences. Failures and expired subscriptions show the existing passport notice instead of
	 * going to activation. A trial is confirmed in an OK dialog before activation. The license
	 * check uses code 2, whose result reaches onPurchaseOpenResult.
	 */
	void onSubscriptionQueryResultTutorial(int resultCode, BillingResults.SubscriptionStatus status) {
		AlertDialog.Builder builder;
		if (resultCode == 0) {
			if (!status.isExpired()) {
				builder = DialogFactory.create(context);
				if (status.isTrial()) {
					builder.setTitle(getString(R.string.dialog_title))
							.setMessage(getString(R.string.subscription_already_existing_related_purchase_in_tutorial))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									startActivation(getString(R.string.existing_token_message));
								}
							})
							.show();
				} else {
					if(!status.hasExistingPurchase()) {
						// ライセンス確認
						new LicenseCheckTask(context, handler, settings,
								2, true).execute(BillingConstants.getProductId(), status.getPurchaseToken());
					} else {
						builder.setTitle(getString(R.string.dialog_title))
								.setMessage(getString(R.string.subscription_already_existing_purchase))
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										openTutorial(status.getPurchaseToken());
									}
								})
								.show();
					}
				}
			} else {
				showExistingPassportNotice();
			}
		} else {
			showExistingPassportNotice();
		}
	}

	/**
	 * Acts only when the new-contract button started the connection. The flag is cleared before
	 * querying, so a repeated setup callback does not query twice. If the client is still not
	 * ready, the user is told that the Google Play connection failed.
	 */
	@Override
	public void onBillingSetupFinished() {
		if (waitingForBilling) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			waitingForBilling = false;

			if (billing.isReady()) {
				billing.queryPurchases((result, purchases) -> {
					postPurchases(result, purchases);
				});
			} else {
				DialogFactory.create(context)
						.setTitle(context.getString(R.string.dialog_title))
						.setMessage(getString(R.string.billing_client_error_connect_google_play))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		}
	}

}
