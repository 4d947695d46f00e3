/*
 * Shows a guide screen that describes the current license and offers buttons for enabling the
 * keyboard, syncing the license, activating another license and opening store, cloud and manual
 * pages. onCreate cancels any launching notification, builds a BillingClientManager that reports
 * to this activity and shares its handler, then builds the views. When billing setup finishes,
 * purchases are queried. The first purchase's token is kept, and a PurchaseTokenTask may be
 * started. Task results come back as handler messages; a success sets tutorialReady and offers the
 * tutorial. refreshGuideText rebuilds the license text on resume and after these events.
 */
package com.taltero.mobile.core.startpage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.cloud.AtokCloudSettingActivity;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.lma.LicenseSyncTask;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.justsystems.atokmobile.pv.service.R;

import installer.DataInstaller;
import billing.BillingClientHolder;
import billing.BillingConstants;
import billing.BillingListener;
import billing.BillingClientManager;
import billing.BillingResults;
import billing.LicenseCheckTask;
import billing.PurchaseTokenTask;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import dialog.DialogFactory;

import java.util.List;

public final class EnableGuideActivity extends ThemedActivity implements BillingListener {
  /**
   * Created in onCreate and released in onDestroy; onBillingSetupFinished uses it to query
   * purchases.
   */
  private BillingClientManager presenter;
  /**
   * Set only after a successful purchase or license result; refreshGuideText then shows the login
   * section while the license is still not allowed.
   */
  private boolean tutorialReady = false;
  /**
   * Token of the first queried purchase; it is passed to LicenseCheckTask and to the tutorial as
   * an extra.
   */
  private String purchaseToken;

  /**
   * Dispatches results posted by the billing and sync tasks by msg.what: 0 carries a
   * SubscriptionStatus, 1 a PurchaseResult, both with a result code in arg1, and 2 only requests
   * the license-update dialog. The casts assume each code is posted with that object type, and
   * other codes are ignored.
   */
  private final Handler handler = new Handler() {
    public final void handleMessage(Message msg) {
      final int what = msg.what;
      switch (what) {
        default:
          break;
        case 0:
          final int arg1 = msg.arg1;
          final Object object = msg.obj;
          onLicenseCheckResult(EnableGuideActivity.this, arg1, (BillingResults.SubscriptionStatus)object);
          break;
        case 1:
          final int arg2 = msg.arg1;
          final Object obj = msg.obj;
          onPurchaseResult(EnableGuideActivity.this, arg2, (BillingResults.PurchaseResult)obj);
          break;
        case 2:
          handleLicenseUpdate(EnableGuideActivity.this);
          break;
      }
    }
  };

  private void startTutorial() {
    Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
    intent.putExtra("activated_user", true);
    intent.putExtra("purchase_token", purchaseToken);
    intent.putExtra("route", getIntent().getStringExtra("route"));
    startActivity(intent);
    finish();
  }

  /**
   * The static forwarders below let the handler and the listeners reach the private instance
   * methods with an explicit activity.
   */
  static void handleLicenseUpdate(EnableGuideActivity activity) {
    activity.showContractUpdateResult();
  }

  static void onPurchaseResult(EnableGuideActivity activity, int resultCode, BillingResults.PurchaseResult purchaseResult) {
    activity.handlePurchaseResult(resultCode, purchaseResult);
  }

  static void onLicenseCheckResult(EnableGuideActivity activity, int resultCode, BillingResults.SubscriptionStatus subscriptionStatus) {
    activity.handleLicenseCheckResult(resultCode, subscriptionStatus);
  }

  static void openTutorial(EnableGuideActivity activity) {
    activity.startTutorial();
  }
  private static final String BUNDLE_KEY = "notificationIdKey";

  /**
   * return intent for this activity.
   */
  public static Intent createIntent(Context context, int notificationId) {
    if (context == null) {
      throw new IllegalArgumentException("context must not be null");
    }

    Intent intent = new Intent(context, EnableGuideActivity.class);
    intent.addFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TASK
      | Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    if (notificationId != 0) {
      intent.putExtra(BUNDLE_KEY, notificationId);
    }

    return intent;
  }

  private void initViews() {
    // Must run before refreshGuideText and the findViewById calls below, which all look up views
    // in this layout.
    setContentView(R.layout.enable_guide);

    Toolbar toolBar = findViewById(R.id.tool_bar);
    setSupportActionBar(toolBar);

    Button btnStartOtherLicense = findViewById(R.id.startAnotherLicenseActivation);
    btnStartOtherLicense.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openLicenseActivation();
      }
    });

    Button btnStartSynchronize = findViewById(R.id.startSynchronize);
    btnStartSynchronize.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startSynchronize();
      }
    });

    Button btnOpenImeSetting = findViewById(R.id.openLanguageKeyboard);
    btnOpenImeSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CompatUtils.openInputMethodSettings(EnableGuideActivity.this);
      }
    });

    Button btnLoginJustAccount = findViewById(R.id.startLoginJustAccount);
    btnLoginJustAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openTutorial(EnableGuideActivity.this);
      }
    });

    Resources res = getResources();
    // Fills the license description as soon as the views exist; onResume refreshes it again each
    // time the screen returns.
    refreshGuideText(res);
    // Passed as the single format argument, so both texts below insert the same name resource into
    // their placeholder.
    Object[] imeName = new Object[] { res.getString(R.string.ime_name) };

    ((TextView)findViewById(R.id.enableGuideProc1_2)).setText(
      String.format(res.getString(R.string.enable_guide_proc1_2), imeName));
    ((TextView)findViewById(R.id.enableGuideSelectAtok)).setText(
      String.format(res.getString(R.string.enable_guide_select), imeName));

    Button btnShowInputMethodPicker = findViewById(R.id.showInputMethodPicker);
    btnShowInputMethodPicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system service may be unavailable, in which case the tap does nothing.
        if (imm != null) {
          imm.showInputMethodPicker();
        }
      }
    });

    Button btnOpenCloudService = findViewById(R.id.openCloudService);
    btnOpenCloudService.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(EnableGuideActivity.this, AtokCloudSettingActivity.class);
        startActivity(intent);
      }
    });

    Button btnOpenDldic = findViewById(R.id.openDldic);
    btnOpenDldic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Uri uri = Uri.parse("market://search?q=com.justsystems.atokmobile.dldic");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });

    Button btnShowOnlineManual = findViewById(R.id.showOnlineManual);
    btnShowOnlineManual.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Uri uri = Uri.parse("http://www.manual.example/jp/links/atok/android/manual.html#03hint");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });

    Button btnOpenProStorePage = findViewById(R.id.openProStorePage);
    btnOpenProStorePage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String url = getString(R.string.pro_store_page_url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        Analytics.getInstance().logEvent(new AnalyticsEvent(Analytics.EventType.OPEN_PRO_STORE_PAGE));
      }
    });

    // Keeps the soft keyboard hidden on entry; onResume tightens this to ALWAYS_HIDDEN.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  private void cancelNotification() {
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // getInt returns 0 when the key is absent, so launches without a notification id skip the
      // cancel.
      final int notificationId = extras.getInt(BUNDLE_KEY);
      if (notificationId != 0) {
        final NotificationManager notificationManager = (NotificationManager)
          getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
      }
    }
  }

  private void handlePurchases(List<Purchase> purchases) {
    // Only the first purchase is used; an empty list leaves purchaseToken unchanged and starts no
    // task.
    if (purchases.size() == 0) {
      return;
    }

    Purchase purchase = purchases.get(0);
    if (purchase != null) {
      purchaseToken = purchase.getPurchaseToken();
      LicenseManager licManager = LicenseManager.getInstance(getApplicationContext());
      // Token verification runs only while the license is not yet allowed; its result returns to
      // the handler.
      if (!licManager.checkLicenseAllowed(false)) {
        BillingClientHolder holder = BillingClientHolder.getInstance();
        PurchaseTokenTask task = new PurchaseTokenTask(
          this,
          handler,
          holder,
          0
        );
        task.execute(BillingConstants.getProductId(), purchaseToken);
      }
    }
  }

  private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // Posting to the handler moves purchase handling onto the thread that created the activity and
    // its handler, whatever thread the billing callback used.
    handler.post(() -> handlePurchases(purchases));
  }

  private void showContractUpdateResult() {
    LicenseManager licManager = LicenseManager.getInstance(getApplicationContext());
    // A single status code from the last license request selects the connection-failure dialog,
    // which is also logged as a license-check error. Any other code reports a successful update.
    if (licManager.lastStatusCode == 2147766273L) {
      showErrorDialog(
        "契約情報の更新",
        "サーバーに接続できませんでした。");
      Analytics.getInstance().logError(Analytics.EventType.ERROR_CHECK_LICENSE,
        "サーバーに接続できませんでした。", null);
    } else {
      showErrorDialog(
        "契約情報の更新",
        "契約情報を更新しました。");
    }
    // Redraws the license text so it shows the state just fetched.
    refreshGuideText(getResources());
  }

  private void handlePurchaseResult(int resultCode, BillingResults.PurchaseResult result) {
    // Any nonzero code is ignored and leaves the screen unchanged.
    if (resultCode == 0) {
      tutorialReady = true;
      showTokenDialog();
    }
  }

  private void handleLicenseCheckResult(int resultCode, BillingResults.SubscriptionStatus result) {
    // A nonzero code, an expired status or a pending status all end here without any change.
    if (resultCode != 0) {
      return;
    }
    boolean valid = result.isActive();
    boolean grace = result.isPending();
    if (result.isExpired() || grace) {
      return;
    } else if (valid) {
      tutorialReady = true;
      showTokenDialog();
    } else {
      // Neither active, expired nor pending: the license is checked again with the stored purchase
      // token, and its result comes back through the handler.
      BillingClientHolder holder = BillingClientHolder.getInstance();
      LicenseCheckTask task = new LicenseCheckTask(
        this,
        handler,
        holder,
        1,
        false
      );
      task.execute(BillingConstants.getProductId(), purchaseToken);
    }
  }

  /**
   * Builds three label lines (serial number, product name, license id); each label keeps its text
   * when its value is null. It then adds a status block chosen by getLicenseValidity, sets the
   * text and may reveal the login section. It only ever sets sections VISIBLE or GONE, so a
   * section hidden or shown here stays that way until the layout is rebuilt.
   */
  void refreshGuideText(Resources res) {
    LicenseManager licManager = LicenseManager.getInstance(getApplicationContext());
    StringBuilder guideDesc = new StringBuilder();

    String licenseNumber = licManager.getSerialNo(true);
    guideDesc.append(res.getString(R.string.enable_guide_desc01));
    if (licenseNumber != null) {
      guideDesc.append(licenseNumber);
    }
    guideDesc.append("\n");

    guideDesc.append(res.getString(R.string.enable_guide_desc02));
    String productName = licManager.getProductName();
    if (productName != null) {
      guideDesc.append(productName);
    }
    guideDesc.append("\n");

    guideDesc.append(res.getString(R.string.enable_guide_desc03));
    String userName = licManager.getLicenseId();
    if (userName != null) {
      guideDesc.append(userName);
    }
    guideDesc.append("\n");

    LinearLayout contentLoginJustAccount = (LinearLayout)findViewById(R.id.contentLoginJustAccount);
    LinearLayout contentGuidePro = (LinearLayout)findViewById(R.id.contentGuidePro);

    TextView guideHeader = (TextView)findViewById(R.id.guide_header0);
    TextView licenseInfoText = (TextView)findViewById(R.id.licenseInfo);

    guideDesc.append(res.getString(R.string.enable_guide_desc04));

    // isOtherProduct decides whether the serial belongs to the billing service; that flag picks
    // the yearly or billing wording in the branches below.
    boolean isBillingService = !LicenseManager.isOtherProduct(licenseNumber);
    long state = licManager.getLicenseValidity();
    long currentTimeMillis = System.currentTimeMillis();
    // This check comes first. For a billing-service license with client status 0, when passport
    // validity at this moment differs from isLicenseValid, the status is a fixed "valid" string
    // and getLicenseValidity is not consulted.
    if (isBillingService
      && licManager.getClientStatus() == 0
      && licManager.isPassportValidAt(currentTimeMillis, true)
      != licManager.isLicenseValid(false)) {
      guideDesc.append("有効");
    } else if (state == -1L) {
      ((LinearLayout)findViewById(R.id.contentSynchronize)).setVisibility(View.GONE);
    } else if (state == 1L) {
      // Validity 1 goes to the detailed branches. Client status -1 means disabled, with content
      // text for the yearly or non-yearly case. Otherwise getLicenseState picks the block: 0 means
      // disabled, 2 means cancelled, and any other value means active or warning.
      if (licManager.getClientStatus() == -1) {
        guideDesc.append(res.getString(R.string.lma_status_disabled));
        guideDesc.append("\n\n");
        if (!isBillingService) {
          guideDesc.append(res.getString(R.string.lma_error_invalid_license_content));
        } else {
          guideDesc.append(res.getString(R.string.lma_error_invalid_license_content_yearly));
        }
        licManager.getLicenseLabel();
      } else {
        long licenseState = licManager.getLicenseState();
        if (licenseState == 0) {
          guideDesc.append(res.getString(R.string.lma_status_disabled));
          guideDesc.append("\n\n");
          String errorContent = licManager.getLicenseLabel();
          // The disabled detail is added only when a label exists; billing-service licenses show
          // the label itself, and others show the generic billing detail instead.
          if (errorContent != null) {
            if (isBillingService) {
              guideDesc.append(errorContent);
            } else {
              guideDesc.append(res.getString(R.string.lma_error_billing_content_detail));
            }
            guideDesc.append("\n");
          }
        } else if (licenseState == 2L) {
          if (isBillingService) {
            guideDesc.append(res.getString(R.string.lma_status_yearly_canceled));
            guideDesc.append("\n\n");
            guideDesc.append(res.getString(R.string.lma_error_license_cancelled_detail_yearly));
          } else if (LicenseManager.isSpecialProductB(licenseNumber)) {
            guideDesc.append(licManager.getStatusText());
            guideDesc.append("\n\n");
            guideDesc.append(res.getString(R.string.lma_error_license_cancelled_detail_subscription));
          } else {
            guideDesc.append(licManager.getStatusText());
            guideDesc.append("\n\n");
            guideDesc.append(res.getString(R.string.lma_error_license_cancelled_detail));
          }
        } else {
          String warning = licManager.getCancellationDate();
          // Billing-service licenses, or any license without a cancellation date, show the status
          // text plus the label. For example, a non-billing license in state 4 with a label shows
          // the billing warning instead of the label. A non-billing license with a non-empty
          // cancellation date goes to the else branch and gets the cancelled mark and an expiry
          // warning.
          if (isBillingService || warning == null || warning.length() <= 0) {
            guideDesc.append(licManager.getStatusText());
            String errorContent = licManager.getLicenseLabel();
            if (errorContent != null) {
              guideDesc.append("\n\n");
              if (isBillingService
                || licenseState != 4L) {
                guideDesc.append(errorContent);
              } else {
                guideDesc.append(res.getString(R.string.lma_warn_billing_content_detail));
              }
            }
          } else {
            guideDesc.append(licManager.getStatusText());
            guideDesc.append("(解約)");
            guideDesc.append("\n\n");
            if(LicenseManager.isSpecialProductB(licenseNumber) || LicenseManager.isSpecialSerial(licenseNumber)){
              guideDesc.append(res.getString(R.string.lma_warn_subscription_serial_expiring));
            } else {
              guideDesc.append(res.getString(R.string.lma_warn_serial_expiring));
            }
          }
        }
      }
    } else if (state == 2L) {
      if (isBillingService) {
        guideDesc.append(res.getString(R.string.lma_status_yearly_canceled));
        guideDesc.append("\n\n");
        guideDesc.append(res.getString(R.string.lma_error_license_cancelled_detail_yearly));
      } else if (LicenseManager.isSpecialProductB(licenseNumber)) {
        guideDesc.append(licManager.getStatusText());
        guideDesc.append("\n\n");
        if (LicenseManager.isSpecialProductA(licenseNumber)) {
          guideDesc.append(res.getString(R.string.lma_error_license_cancelled_detail_subscription_basic));
          contentGuidePro.setVisibility(View.VISIBLE);
        } else {
          guideDesc.append(res.getString(R.string.lma_error_license_cancelled_detail_subscription));
        }
      } else {
        guideDesc.append(licManager.getStatusText());
        guideDesc.append("\n\n");
        guideDesc.append(res.getString(R.string.lma_error_license_cancelled_detail));
      }
    } else if (state == 0L) {
      guideDesc.append(licManager.getStatusText());
      guideDesc.append("\n");
      String content = licManager.getLicenseLabel();
      if (content != null) {
        guideDesc.append("\n");
        guideDesc.append(content);
      }
    }
    guideDesc.append("\n");
    licenseInfoText.setText(guideDesc.toString());

    boolean licenseAllowed = licManager.checkLicenseAllowed(false);
    // The login section appears only after a successful purchase or license result while the
    // license is still not allowed. Nothing here hides it again.
    if (!licenseAllowed && tutorialReady) {
      contentLoginJustAccount.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Called once the BillingClientManager has connected; the query result is passed on to
   * onPurchasesUpdated.
   */
  @Override
  public void onBillingSetupFinished() {
    presenter.queryPurchases((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs first, while the launch intent's extras are read, so the notification that opened this
    // screen is removed.
    cancelNotification();
    presenter = new BillingClientManager(getApplicationContext(), this);
    // Shares the activity's handler so billing results are dispatched by the same switch.
    presenter.setHandler(handler);
    initViews();

    // Its boolean result is not used; it only launches the install-location notice when that is
    // needed.
    NotifyInstalledLocationDialog.shouldShowInstallLocationDialog(this);

    if (!DataInstaller.isInstalled(getApplicationContext())) {
      DataInstaller.install(getApplicationContext());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The null check covers a destroy in which onCreate never assigned the manager.
    if (presenter != null) {
      presenter.endConnection();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Picks up license changes made while another screen was in front, such as activation or a
    // data sync.
    refreshGuideText(getResources());

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  public void showErrorDialog(String title, String content) {
    DialogFactory.create(this)
      .setTitle(title)
      .setIcon(R.drawable.icon_atok)
      .setMessage(content)
      .setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
  }

  /**
   * "Yes" opens the tutorial. "No" only refreshes the guide text, which, with tutorialReady now
   * set, can reveal the login section.
   */
  public void showTokenDialog() {
    DialogFactory.create(this)
      .setTitle(getString(R.string.dialog_title))
      .setIcon(R.drawable.icon_atok)
      .setMessage(getString(R.string.enable_guide_find_valid_token))
      .setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            openTutorial(EnableGuideActivity.this);
            finish();
          }
        })
      .setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Resources res = getResources();
            refreshGuideText(res);
          }
        }).show();
  }

  public void openLicenseActivation() {
    LicenseManager.startActivateLicense(this);
  }

  public void startSynchronize() {
    LicenseManager licManager = LicenseManager.getInstance(getApplicationContext());
    // The task receives the shared handler, so any messages it posts are dispatched by the switch
    // above.
    LicenseSyncTask task = new LicenseSyncTask(this, handler, licManager);
    task.start();
  }
}
