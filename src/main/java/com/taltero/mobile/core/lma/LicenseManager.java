/*
 * Keeps the app's license state on the device and checks it against the license server. Passport
 * and status license files in the app's files directory are cached in memory. Client fields from
 * the server (serial, query key, product, start-complete, status) live in the "lma"
 * SharedPreferences. checkLicenseStatus starts a full check at most once per calendar day,
 * otherwise a rare silent one, by posting to queryHandler; the handler runs checkLicenseToServer
 * on a new thread, which either stores a fresh status license or climbs a persistent retry ladder
 * with warning notifications. The checking flag keeps one check in flight; isEnabled and
 * checkPassport combine stored status, yearly start-complete data and the status license to decide
 * whether use is allowed.
 */
package com.taltero.mobile.core.lma;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.justsystems.atokmobile.pv.service.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.ServiceLauncher;
import analytics.TrackerFactory;
import com.taltero.mobile.core.cloud.CloudPreferences;
import http.ApiRequest;
import net.ServerResponse;
import installer.DataInstaller;
import app.license.CryptoUtils;
import app.license.EndServiceNotifier;
import app.license.LmaHttpClient;
import settings.AppSettings;
import trial.TrialPeriod;

public class LicenseManager {

    /**
     * Name of the private preferences file that holds the client fields, the retry count, the
     * complete flag, the last check time and the last error-notify time; each getter reads it
     * afresh, so values survive process restarts.
     */
    private static final String LMA_PREFNAME = "lma";

    /**
     * Values stored under "client_status": 0 is active and -2 is set by isLicenseValid when no
     * passport license exists; handleLicenseWarning also stores -1, and any nonzero value makes
     * checkPassport and checkLicenseOnDevice return false.
     */
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_NOSERIAL = -2;

    /**
     * Ten-character serial prefixes tested by isSpecialProductB and mapped in getProductCode; the
     * order must match encodedSpecialIds, because getProductCode picks the masked id at the same
     * index.
     */
    private static final String[] special_product_codes = {
        "6305000801",
        "6305000802"
    };

    /**
     * Prefixes tested by isPassportProduct; every entry also appears in product_codes, so a
     * passport serial is never an "other" product.
     */
    private static final String[] passport_product_codes = {
        "6291000806",
        "6291000807",
        "6291000808",
        "6291000809",
        "6291000810",
        "6291000811",
        "6291000812",
        "6291000813"
    };

    /**
     * Prefixes of listed products: a serial whose first ten characters are missing here counts as
     * an other product, which takes the on-device license path and skips the serial status
     * request. The order must match encodedProductIds, since getProductCode uses the same index in
     * both arrays.
     */
    private static final String[] product_codes = {
        "6291000801",
        "6291000803",
        "6291000805",
        "6291000802",
        "6291000804",
        "6291000806",
        "6291000807",
        "6291000808",
        "6291000809",
        "6291000810",
        "6291000811",
        "6291000812",
        "6291000813"
    };


    //暗号化した製品コード (product_codes と同じ並び)
    private static final long[] encodedProductIds = new long[] {
        2707836685L,
        2707836675L,
        2707836673L,
        2707836684L,
        2707836674L,
        2707836722L,
        2707836721L,
        2707836726L,
        2707836725L,
        2707836713L,
        2707836712L,
        2707836719L,
        2707836718L
    };


    // special_product_codes と同じ並び
    private static final long[] encodedSpecialIds = new long[]   {
        2707836729L,
        2707836735L
    };

    /**
     * Mask for encodedProductIds and encodedSpecialIds: each stored value XORed with it gives a
     * client product id, which is then compared or sent as a decimal string.
     */
    private static final long specialCode = 0xa136cb5bL;



    /**
     * 暗号化されたライセンス製品コードと比較します。
     * @param clientProductId クライアントの識別子
     */
    private boolean matchesEncodedProduct(String clientProductId) {
        // Unmasks each entry in turn and returns true on the first whose decimal string equals the
        // given id; a null id never matches, because equals(null) is false, and an unknown id
        // walks the whole array and returns false.
        long[] encodedList = encodedProductIds;
        for (long encoded : encodedList) {
            // XOR with the same mask reverses the masking, so no table of plain ids is held in the
            // class.
            long maskedValue = encoded ^ specialCode;
            String code = String.valueOf(maskedValue);
            if (code.equals(clientProductId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test over the special list; getLicenseFileOrNull uses both tests to decide whether the
     * stored client product id is sent as it is.
     */
    private boolean matchesEncodedSpecial(String clientProductId) {
        long[] encodedList = encodedSpecialIds;
        for (long encoded : encodedList) {
            long maskedValue = encoded ^ specialCode;
            String code = String.valueOf(maskedValue);
            if (code.equals(clientProductId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Created lazily by getInstance with the first context passed; every later call returns this
     * same object and ignores its context argument.
     */
    private static LicenseManager _instance = null;
    private Context context;
    /**
     * True from the moment a check is claimed through setChecking until checkLicenseToServer
     * finishes; checkLicenseStatus and scheduleRandomCheck return at once while it is set.
     */
    private Boolean checking = false;

    /**
     * Cached copy of passport.lic, loaded in the constructor; it stays null when the file is
     * missing or cannot be parsed, and getPassportLicense then tries loading again on each call.
     */
    License passportLicense;
    /**
     * Cached copy of status.lic, replaced by saveStatusLicense after a successful server check and
     * cleared by deleteStatusLicense.
     */
    License statusLicense;

    /**
     * Result code of the latest server request or state evaluation, written by the registration
     * and trial requests, checkLicenseToServer and applyLicenseState; public so callers can pass
     * it to getErrorMessage.
     */
    public long lastStatusCode = 0l;

    /**
     * Delay in milliseconds of the most recently scheduled query, written by both schedule methods
     * and set back to 0 by resetRetryCount.
     */
    private long lastQueryInterval = 0;
    /**
     * Created without an explicit Looper, so it is bound to the Looper of the thread that builds
     * the LicenseManager; that thread needs a Looper or the Handler constructor throws.
     */
    private final Handler queryHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
            // Message 0 comes from scheduleQuery and runs a full check that applies the license
            // state and follows the retry ladder.
            case 0:
                // checkLicenseToServer performs blocking HTTP requests, so it runs on its own
                // thread instead of the handler's thread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        checkLicenseToServer(true, true);
                    }
                });
                thread.start();
                break;

            // Message 3 comes from scheduleSilentQuery, posted by scheduleRandomCheck.
            case 3:
                Thread threadRetry = new Thread(new Runnable() {
                    public void run() {
                        // A silent check only refreshes the stored status license and client
                        // fields: with checkLicense false no state notification is shown, and with
                        // retry false a failure neither reschedules nor warns.
                        checkLicenseToServer(false, false);
                    }
                });
                threadRetry.start();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Loads both license files right away so that later state queries start from disk contents,
     * then sets the placeholder MAC value sent with license requests.
     */
    private LicenseManager(Context context) {
        this.context = context;
        this.passportLicense = loadLicense("passport.lic");
        this.statusLicense = loadLicense("status.lic");
        initMacAddress(context);
    }

    /**
     * Maps a result code to a user-facing string resource by testing known codes in a fixed order;
     * a code matching none of them yields the not-defined resource formatted with the code as its
     * argument.
     */
    public static String getErrorMessage(long code, Context context) {

        if (code == 2147766529L || code == 2147766531L) {
            return context.getString(R.string.lma_error_message_bad_license);
        }

        if (code == 2147766536L) {
            return context.getString(R.string.lma_error_message_bad_serial);
        }

        if (code == 2147766547L) {
            return context.getString(R.string.lma_error_message_reserved_serial);
        }

        if (code == 2147766535L) {
            return context.getString(R.string.lma_error_message_serial_key_mismatch);
        }

        if (code == 2147766537L) {
            return context.getString(R.string.lma_error_message_no_more_reserve);
        }

        if (code == 2147766538L) {
            return context.getString(R.string.lma_error_message_another_product);
        }

        if (code == 2147766548L) {
            return context.getString(R.string.lma_error_message_bad_product);
        }

        if (code == 2147766549L) {
            return context.getString(R.string.lma_error_message_obsolite_serial);
        }
        // isErrorCode covers the two network failure codes; checkLicenseToServer stores 2147766273
        // on failure, so that code shows the network message.
        if (isErrorCode(code)) {
            return context.getString(R.string.lma_error_message_network);
        }

        if (code == 2147766554L) {
            return context.getString(R.string.lma_error_message_ssl_certificate);
        }
        if (code == 2147766557L) {
            return context.getString(R.string.lma_error_message_justaccount_input_failed);
        }
        if (code == 2147766558L) {
            return context.getString(R.string.lma_error_message_justaccount_unauthorize);
        }
        if (code == 2147766559L) {
            return context.getString(R.string.lma_error_message_justaccount_serial_notfound);
        }
        if (code == 2147766560L) {
            return context.getString(R.string.lma_error_message_unsupport_protocol);
        }
        if (code == 2147766561L) {
            return context.getString(R.string.lma_error_message_license_corrupt);
        }
        if (code == 2147766562L) {
            return context.getString(R.string.lma_error_message_failed_cryptography);
        }
        if (code == 2147766563L) {
            return context.getString(R.string.lma_error_message_serial_key_mismatch_or_dos);
        }

        // The fallback catches any code not listed above, including 2147766530, which
        // applyLicenseState stores for an expired license.
        String format = context.getString(R.string.lma_error_message_not_definition);
        return String.format(format, code);
    }

    /**
     * Short form that knows only codes 0 and 2; for any other code it returns an empty string
     * rather than a generic text.
     */
    public static String getShortErrorMessage(long code, Context context) {
        if (code == 0L) {
            return context.getString(R.string.lma_error_message_bad_license);
        }

        if (code == 2L) {
            return context.getString(R.string.lma_error_message_bad_serial);
        }

        return "";
    }

    /**
     * Written with commit, so the flag is on disk when the method returns;
     * startActivateLicenseWithError clears it, and isComplete reads it back with false as the
     * default.
     */
    public static void setCompleteFlag(Context context, boolean flag) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("complete", flag);
        edit.commit();
    }

    public static LicenseManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new LicenseManager(context);
        }
        return _instance;
    }

    /**
     * MAC value sent as the "mac" request parameter; initMacAddress overwrites this initial value
     * in the constructor.
     */
    String macAddress="000000000000";

    public void initMacAddress(Context context) {
        // Ignores its context argument and always stores the same fixed string, so every device
        // sends an identical value.
        macAddress = "020000000000";
    }

    /**
     * Builds the license request from the cached passport license; it returns null when no API URL
     * exists for index 0, and it expects a passport license to be loaded, since info is read from
     * getPassportLicense() without a null check.
     */
    private License getLicenseFileOrNull() {
        String zip = LmaHttpClient.getApiUrl(0);
        if (zip == null)
            return null;
        License.Info info = getPassportLicense().info;
        String license_id = info.licenseId;
        String protect = info.protect;
        HashMap<String, String> params = new HashMap<String, String>();
        String clientProductId = getClientProductId();


        // The stored client product id is sent only if it equals one of the two literal ids or
        // unmasks from either encoded list; any other value, such as one never stored, is replaced
        // by the default id 5272499.
        params.put("product", !String.valueOf(5276541l)
                .equals(clientProductId)

                && !String.valueOf(5276774l)
                .equals(clientProductId)

                && !matchesEncodedProduct(clientProductId)
                && !matchesEncodedSpecial(clientProductId)

                ? String.valueOf(5272499l) : clientProductId);

        // getAppVersion yields a four-part version, or an empty string when the package lookup
        // fails.
        params.put("version", getAppVersion());
        params.put("licid", license_id);
        params.put("mac", macAddress);
        params.put("tag", "");
        params.put("protect", protect);
        return LmaHttpClient.requestLicense(zip, params);
    }

    /**
     * The retry count lives in preferences, not in a field, so the ladder position in
     * checkLicenseToServer survives a process restart between scheduled queries.
     */
    private int getRetryCount() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        int count = pref.getInt("retry", 0);
        return count;
    }

    private void setRetryCount(int count) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("retry", count);
        edit.commit();
    }

    /**
     * Opens the activation screen in NORMAL mode; the request code -1 is ignored because NORMAL
     * takes the plain startActivity branch.
     */
    public static void startActivateLicense(Activity context) {
        startActivateLicenseForMode(context, ActivateLicenseActivity.StartMode.NORMAL, -1);
    }

    public static void startActivateLicenseForMode(
            Activity context, ActivateLicenseActivity.StartMode mode, int req) {
        startActivateLicenseWithError(context, mode, req, "");
    }

    /**
     * Clears the complete flag before launching, then passes the mode, the error text and the
     * calling activity's own "route" extra to the activation screen.
     */
    public static void startActivateLicenseWithError(
            Activity context, ActivateLicenseActivity.StartMode mode, int req, String errorText) {
        setCompleteFlag(context, false);
        Intent intent = new Intent(context, ActivateLicenseActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("error_message", errorText);
        String route = context.getIntent().getStringExtra("route");
        intent.putExtra("route", route);

        switch (mode) {
        // TUTORIAL and GUIDE_CLOUD return a result to the calling activity under req; every other
        // mode starts in a new task and clears activities above the target, so no result comes
        // back.
        case TUTORIAL:
        case GUIDE_CLOUD:
            context.startActivityForResult(intent, req);
            break;
        default:
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            break;
        }
    }

    /**
     * Ends the retry ladder: the next scheduleQuery starts counting again from 1.
     */
    private void resetRetryCount() {
        setRetryCount(0);
        lastQueryInterval = 0;
    }

    /**
     * A null serial or one shorter than ten characters is never special; otherwise only the prefix
     * is compared, so "6305000803" followed by any characters returns true. getProductCode maps
     * this same prefix to id 5276774.
     */
    public static boolean isSpecialSerial(String serial) {
        if (serial != null && serial.length() >= 10) {
           String productCode = serial.substring(0, 10);
           String spProductCode = "6305000803";
           return spProductCode.equals(productCode);
        }
        return false;
    }

    /**
     * Network failure codes: getErrorMessage shows the network message for both, and
     * checkLicenseToServer stores 2147766273 when a check fails.
     */
    public static boolean isErrorCode(long errCode) {
        return (errCode == 2147766273L)
             || (errCode == 2147766275L);
    }

    /**
     * Reads a flag from the separate preferences file named by prefname_eternal;
     * markPassportActivated is its only writer shown here, and a missing key counts as false.
     */
    private boolean hasPassportActivated() {
        String pref_name = context.getString(R.string.prefname_eternal);
        SharedPreferences pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        String key = context.getString(R.string.pref_has_passport_activated);
        return pref.getBoolean(key, false);
    }

    /**
     * Null and serials under ten characters are never passport products; otherwise the first ten
     * characters must be in passport_product_codes.
     */
    public static boolean isPassportProduct(String serial) {
        if (serial != null && serial.length() >= 10) {
            String productCode = serial.substring(0, 10);
            List<String> passportList = Arrays.asList(passport_product_codes);
            return passportList.contains(productCode);
        }
        return false;
    }

    /**
     * Returns true only for a serial of at least ten characters whose prefix is absent from
     * product_codes; null or short input returns false, so a missing serial (getSerialNo returning
     * null or an empty string) is handled as a listed product. Example: a serial starting with
     * "6305000803" is not among the 6291 prefixes, so it returns true.
     */
    public static boolean isOtherProduct(String serial) {
        if (serial != null && serial.length() >= 10) {
            String productCode = serial.substring(0, 10);
            List<String> list = Arrays.asList(product_codes);
            if (!list.contains(productCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix test against the single code 6305000802, which is also in special_product_codes, so
     * every serial that passes here also passes isSpecialProductB.
     */
    public static boolean isSpecialProductA(String serial){
        if (serial != null && serial.length() >= 10){
            String productCode = serial.substring(0, 10);
            String[] special_productA = {
                "6305000802"
            };
            List<String> list = Arrays.asList(special_productA);
            if (list.contains(productCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix test against both special codes; null or short input returns false.
     */
    public static boolean isSpecialProductB(String serial) {
        if (serial != null && serial.length() >= 10){
            String productCode = serial.substring(0, 10);
            List<String> list = Arrays.asList(special_product_codes);
            if (list.contains(productCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts message 0 after interval milliseconds and bumps the persistent retry count. Because
     * the count rises here, checkLicenseStatus resets it to 0 and then schedules, so the first
     * check runs with a count of 1, the value the retry ladder in checkLicenseToServer tests
     * first.
     */
    private void scheduleQuery(long interval) {
        Logger.logDebug(this, "doQuery: interval = " + interval
                + ", date = " + DateUtil.nowAsString()+" cheking = "+ isChecking());

        Message message = new Message();
        message.what = 0;
        queryHandler.sendMessageDelayed(message, interval);

        lastQueryInterval = interval;
        setRetryCount(getRetryCount() + 1);
    }

    /**
     * Compares the first five bytes with "<?xml". A file shorter than five bytes leaves zeros in
     * the unread slots and is treated as non-XML, so loadLicense takes the cipher path for it.
     */
    private boolean isXmlFile(File file) throws IOException {
        InputStream xmlInput = new FileInputStream(file);
        byte[] head = new byte[5];
        xmlInput.read(head);
        boolean isXml = (head[0] == 0x3c //<
                && head[1] == 0x3f //?
                && head[2] == 0x78 //x
                && head[3] == 0x6d //m
                && head[4] == 0x6c);//l
        xmlInput.close();
        return isXml;
    }

    /**
     * Like scheduleQuery but posts message 3, so the check neither applies license state nor
     * retries; the retry count is still incremented and is reset when that check finishes.
     */
    private void scheduleSilentQuery(long interval) {
        Logger.logDebug(this, "doQuerySilent: interval = " + interval
                + ", date = " + DateUtil.nowAsString()+" cheking = "+ isChecking());

        final Message message = new Message();
        message.what = 3;
        queryHandler.sendMessageDelayed(message, interval);

        lastQueryInterval = interval;
        setRetryCount(getRetryCount() + 1);
    }

    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
            if (version.matches("^[0-9]+\\.[0-9]+\\.[0-9]+$")) {
                version = version + ".0";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Stored by setClientProductId; an empty string is returned when nothing was stored, which
     * getLicenseFileOrNull then replaces with the default id.
     */
    private String getClientProductId() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,
                Context.MODE_PRIVATE);
        String value = pref.getString("client_productid", "");
        return value;
    }

    /**
     * Shows a big-text notification with id 13 whose title comes from the server's contract data;
     * tapping it opens EnableGuideActivity with route "notification". Its id differs from 0 and
     * 12, so it neither replaces nor is cancelled with the other notifications here.
     */
    private static void showContractExtensionNotification(Context context,
            InputState.Response.Contract licidState) {
        int notifyId = 13;
        String title = licidState.getTitle();
        String contentText = context.getString(R.string.lma_contract_extension_content);

        Intent intent = new Intent(context, EnableGuideActivity.class);
        String routeName = "notification";
        intent.putExtra("route", routeName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationHelper.showBigTextIntentNotification(
                notifyId, null, title, contentText,
                context, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                false);
    }

    /**
     * Always sends an ERROR_CHECK_LICENSE_AUTO event. With no license file it carries api
     * get_license; for a special serial or a successful serial status it is sent without
     * parameters; otherwise it carries api get_start_complete plus the status code when one
     * exists. checkLicenseToServer passes its isOther flag as isSpecialSerial.
     */
    public void logLicenseCheck(
            License licenseFile, Boolean isSpecialSerial, ServerResponse serialStatus) {
        Analytics analytics = Analytics.getInstance();
        AnalyticsEvent event = new AnalyticsEvent(
                Analytics.EventType.ERROR_CHECK_LICENSE_AUTO);
        if (licenseFile == null) {
            analytics.putParam(event, "api", "get_license");
        } else if (isSpecialSerial
                || (serialStatus != null && LicenseUtils.isSuccess((Integer) serialStatus.code))) {
            // 特殊キーまたはシリアル確認成功時は記録しない
        } else {
            analytics.putParam(event, "api", "get_start_complete");
            if (serialStatus != null) {
                analytics.putParam(event, "error_code",
                           Integer.toString((Integer) serialStatus.code));
            }
        }
        analytics.send(event);
    }

    /**
     * Builds an ApiRequest from the secure-server setting, the current connection type and APN,
     * network id -1, empty tags and timeout 30000; the other InputState calls below build the same
     * request.
     */
    public ServerResponse fetchStartComplete() {
        boolean isSecure = LicenseUtils.isSecureServer();
        int connType = LicenseUtils.getConnectionType(context);
        int networkId = -1;
        String apn = LicenseUtils.getApn();
        String ev_op_tag = "";
        String af_tag = "";
        String af_adtag = "";
        int timeout = 30000;
        ApiRequest request = new ApiRequest(isSecure, true, connType,
                networkId, apn, ev_op_tag, af_tag, af_adtag, timeout);
        return new InputState(request).fetchStartComplete();
    }

    /**
     * Sets the persistent flag read by hasPassportActivated; apply writes asynchronously, unlike
     * the commit used by the setters in the "lma" file.
     */
    public void markPassportActivated() {
        String pref_name = context.getString(R.string.prefname_eternal);
        SharedPreferences pref = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        String key = context.getString(R.string.pref_has_passport_activated);
        pref.edit().putBoolean(key, true).apply();
    }

    /**
     * Refuses only a request to set true while already true; setting false always succeeds.
     * Example: from false, setChecking(true) returns true and sets the flag, a second
     * setChecking(true) returns false, and setChecking(false) then returns true.
     */
    boolean setChecking(boolean val) {
        synchronized (checking) {
            if (!checking || !val) {
                this.checking = val;
                return true;
            }
            return false;
        }
    }

    /**
     * Falls back to the passport license only when no status license exists; a status license
     * without a term gives null even if the passport has one.
     */
    String getLicenseKey() {
      //クライアント端末に登録されたライセンスの有効期限
        License status = getStatusLicense();
        status = (status != null) ? status : getPassportLicense();
        if (status != null && status.term != null) {
            return status.term.endDate;
        }
        return null;
    }

    /**
     * Product name from the server's serial status, stored after a successful check;
     * getProductName prefers it over the license entry.
     */
    public void setClientProduct(String value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("client_product", value);
        edit.commit();
    }

    /**
     * Milliseconds of the last error or warning notification, or 0 when none was recorded;
     * handleLicenseWarning compares it to throttle repeated warnings.
     */
    public long getLastErrorNotifyTime() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        long lastTime = pref.getLong("last_yeraly_error_notify", 0l);
        return lastTime;
    }


    public void setClientProductId(String value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("client_productid", value);
        edit.commit();
    }

    void setClientQueryKey(String value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("client_querykey", value);
        edit.commit();
    }

    /**
     * A null cache is retried from disk on every call, so a passport.lic that appears later is
     * picked up without restarting.
     */
    public License getPassportLicense() {
        License localLicense = passportLicense;
        if(localLicense != null) {
            return localLicense;
        }
        localLicense = loadLicense("passport.lic");
        passportLicense = localLicense;
        return localLicense;
    }

    public void setClientSerialNo(String value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("client_serialno", value);
        edit.commit();
    }

    /**
     * Null without a passport license or without an entry for the stored serial. Other products
     * build the id from the license product and its retry count text; listed products build a
     * yearly id from the serial and the stored start-complete value.
     */
    public String getLicenseId() {
        License license = getPassportLicense();
        if (license == null) {
            return null;
        }
        License.Info.Entry entry = license.findEntry(getClientSerialNo());
        if (entry != null) {
            String serialNo = getSerialNo(false);
            if (isOtherProduct(serialNo)) {
                return LicenseUtils.makeLicenseId(getLicenseProduct(), getRetryCountText());
            }
            return LicenseUtils.makeYearlyLicenseId(serialNo, getClientStartComplete());
        }
        return null;
    }

    void setClientShortName(String value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("client_shortname", value);
        edit.commit();
    }

    /**
     * Same lazy loading as getPassportLicense, for status.lic.
     */
    public License getStatusLicense() {
        License localLicense = statusLicense;
        if(localLicense != null) {
            return localLicense;
        }
        localLicense = loadLicense("status.lic");
        statusLicense = localLicense;
        return localLicense;
    }

    void setClientStartComplete(String value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("client_startcomplete", value);
        edit.commit();
    }

    /**
     * Returns a status label: "停止" without a passport license, "解約" when the status license entry
     * for the stored serial has state "無効", "停止" when the status license info reads "強制停止", and
     * otherwise the passport license's own info.status. showInactiveToast places this label in its
     * message.
     */
    public String getStatusText() {
        License license = getPassportLicense();
        if (license == null) {
            return "停止";
        }
        License statusLicense = getStatusLicense();
        if (statusLicense != null && statusLicense.info != null) {
            License.Info.Entry entry = statusLicense.findEntry(getClientSerialNo());
            if (entry != null && "無効".equals(entry.state)) {
                return "解約";
            } else if ("強制停止".equals(statusLicense.info.status)) {
                return "停止";
            }
        }
        return license.info.status;
    }

    /**
     * Written with commit so the gates in checkPassport and checkLicenseOnDevice see the new value
     * immediately.
     */
    public void setClientStatus(int value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("client_status", value);
        edit.commit();
    }

    /**
     * Returns -1 without a passport license; otherwise the passport entry state for the stored
     * serial when it is not 1, and the overall license state when it is. Example: entry state 2
     * returns 2, while entry state 1 returns license.getState().
     */
    public long getLicenseValidity() {
        License license = getPassportLicense();
        if (license == null) {
            return -1;
        }
        License statusLicense = getStatusLicense();
        long state = license.getEntryState(getClientSerialNo());
        if (state != 1L) {
            return state;
        }
        return license.getState();
    }

    public void setClientUsername(String value) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("client_username", value);
        edit.commit();
    }


    /**
     * Null without a passport license, even when a server product name is stored; otherwise the
     * stored name, and only if that is empty the passport entry's productName.
     */
    public String getProductName() {
        License license = getPassportLicense();
        if (license == null) {
            return null;
        }
        String product = getClientProduct();
        if (!TextUtils.isEmpty(product)) {
            return product;
        }
        License.Info.Entry entry = license.findEntry(getClientSerialNo());
        if (entry != null) {
            return entry.productName;
        } else {
            return null;
        }
    }

    /**
     * Reads through the application context, so any context held here gives the same file; a
     * missing key returns an empty string.
     */
    String getPreference(String key) {
        SharedPreferences pref = context.getApplicationContext()
            .getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        String value = pref.getString(key, "");
        return value;
    }

    /**
     * Set true after a successful check and in two warning branches of handleLicenseWarning, false
     * at the start of a check, on failure and on expiry.
     */
    void setConnection(boolean connection) {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("connection", connection);
        edit.commit();
    }

    /**
     * Written at the start of every server check, before its result is known, so a failed check
     * still prevents another full check that day through checkLicenseStatus.
     */
    void saveLastCheckTime() {
        String dateText = DateUtil.nowAsString();
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("last_check_datetime", dateText);
        edit.commit();
    }

    public String getLicenseLabel() {
        License license = getStatusLicense();
        return (license == null) ? null : license.getLabel();
    }

    /**
     * Stores wall-clock milliseconds, the unit getLastErrorNotifyTime hands to the hourly throttle
     * in handleLicenseWarning.
     */
    void saveErrorNotifyTime() {
        long dateValue = System.currentTimeMillis();
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("last_yeraly_error_notify", dateValue);
        edit.commit();
    }

    /**
     * Maps the serial's ten-character prefix to a client product id; later tests override earlier
     * ones, and the default is 5272499. The serial must have at least ten characters or substring
     * throws. Example: a prefix of "6305000803" returns 5276774, while "6291000801" takes index 0
     * and returns encodedProductIds[0] unmasked.
     */
    public String getProductCode(String serial) {
        String clientProductId = String.valueOf(5272499l);

        String productCode = serial.substring(0, 10);

        if ("6157080202".equals(productCode)
                || "6001080202".equals(productCode)) {
            clientProductId = String.valueOf(5276541l);
        }

        // The index found in product_codes selects the matching masked value, which is why the two
        // arrays must keep the same order.
        if (Arrays.asList(product_codes).contains(productCode)) {
            for (int i = 0; i < product_codes.length; i++) {
                if (product_codes[i].equals(productCode)) {
                    clientProductId = String
                            .valueOf(encodedProductIds[i] ^ specialCode);
                    break;
                }
            }
        }

        if (Arrays.asList(special_product_codes).contains(productCode)) {
            for (int i = 0; i < special_product_codes.length; i++) {
                if (special_product_codes[i].equals(productCode)) {
                    clientProductId = String
                            .valueOf(encodedSpecialIds[i] ^ specialCode);
                    break;
                }
            }
        }

        if ("6305000803".equals(productCode)) {
            clientProductId = String.valueOf(5276774l);
        }


        return clientProductId;
    }

    /**
     * Replaces only the in-memory copy; unlike replacePassportLicense it neither writes
     * passport.lic nor clears the status license.
     */
    public void setPassportLicense(License license) {
        passportLicense = license;
    }

    /**
     * Prefers the status license and falls back to the passport license; null when neither exists.
     */
    public String getRetryCountText() {
        License license = getStatusLicense();
        if (license == null) {
            license = getPassportLicense();
        }
        if (license == null) {
            return null;
        }
        return license.getRetryCountText(getClientSerialNo());
    }

    /**
     * Null without a passport license, an empty string when no entry matches the stored serial,
     * and the entry's serial as stored otherwise. With withHyphen a hyphen follows the tenth
     * character: "629100080112345678" becomes "6291000801-12345678"; that branch needs at least
     * ten characters.
     */
    public String getSerialNo(boolean withHyphen) {
        License license = getPassportLicense();
        if (license == null) {
            return null;
        }
        License.Info.Entry entry = license.findEntry(getClientSerialNo());
        if (entry == null) {
            return "";
        }
        String serial = entry.serial;
        if (serial == null) {
            return serial;
        }
        if (withHyphen) {
            return new StringBuilder()
                .append(serial.subSequence(0, 10))
                .append('-')
                .append(serial.subSequence(10, serial.length()))
                .toString();
        }
        return serial;
    }

    /**
     * Same status-then-passport fallback as getRetryCountText, reading the product for the stored
     * serial.
     */
    public String getLicenseProduct() {
        License license = getStatusLicense();
        if (license == null) {
            license = getPassportLicense();
        }
        if (license == null) {
            return null;
        }
        return license.getProduct(getClientSerialNo());
    }

    /**
     * Looks only at the status license, with -1 when it is missing; isLicensed depends on this, so
     * a device holding only a passport license is not licensed by that test.
     */
    public long getLicenseState() {
        License license = getStatusLicense();
        if (license == null) {
            return -1;
        }
        return license.getEntryState(getClientSerialNo());
    }

    /**
     * Requests a trial license through API index 2 with an empty license id; lastStatusCode comes
     * from the HTTP client when no license is returned and from the license otherwise.
     */
    License requestTrialLicense(String serial, String key) {
        String zip = LmaHttpClient.getApiUrl(2);
        String productId = getProductCode(serial);
        String licid = "";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("product", productId);
        params.put("version", getAppVersion());
        params.put("licid", licid);
        params.put("mac", macAddress);
        params.put("tag", "");
        params.put("serial", serial);
        params.put("key", key);
        License requestLicense = LmaHttpClient.requestLicense(zip, params);
        if (requestLicense == null) {
            lastStatusCode = LmaHttpClient.getLastStatusCode();
        } else {
            lastStatusCode = requestLicense.getStatusCode();
        }
        return requestLicense;
    }


    /**
     * checkLicenseToServer reads the returned code as an Integer and the value as an
     * InputState.Response, so both must hold those types on success.
     */
    public ServerResponse requestSerialCheck(String serial, String queryKey) {
        boolean isSecure = LicenseUtils.isSecureServer();
        int connType = LicenseUtils.getConnectionType(context);
        int networkId = -1;
        String apn = LicenseUtils.getApn();
        String ev_op_tag = "";
        String af_tag = "";
        String af_adtag = "";
        int timeout = 30000;
        ApiRequest request = new ApiRequest(isSecure, true, connType,
                networkId, apn, ev_op_tag, af_tag, af_adtag, timeout);
        return new InputState(request).checkSerialStatus(serial, queryKey);
    }

    /**
     * Same request as requestTrialLicense but against API index 1.
     */
    public License requestRegistration(String serial, String key) {
        String zip = LmaHttpClient.getApiUrl(1);
        String productId = getProductCode(serial);
        String licid = "";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("product", productId);
        params.put("version", getAppVersion());
        params.put("licid", licid);
        params.put("mac", macAddress);
        params.put("tag", "");
        params.put("serial", serial);
        params.put("key", key);
        License requestLicense = LmaHttpClient.requestLicense(zip, params);
        if (requestLicense == null) {
            lastStatusCode = LmaHttpClient.getLastStatusCode();
        } else {
            lastStatusCode = requestLicense.getStatusCode();
        }
        return requestLicense;
    }

    /**
     * Chooses between an error and a warning from the expiry date and, for yearly listed products,
     * from the chain end parsed from start-complete. The error test runs first in each branch, so
     * an expired license never also gets the warning, and the error branch sets status -1,
     * disconnects and ends the retry ladder.
     */
    void handleLicenseWarning(String serial, boolean isOtherProduct) {
        String licenceExpire = getLicenseKey();
        if (licenceExpire == null || licenceExpire.length() < 1) {
            return;
        }
        String expireCheckValue = licenceExpire;
        // ライセンスの有効期限
        long licenseTime = DateUtil.parseDateWithPattern(expireCheckValue, DateUtil.DATETIME_FORMAT);

        String[] result = null;
        if (!isOtherProduct) {
            String startComplete = getClientStartComplete();
            if (!TextUtils.isEmpty(startComplete)) {
                result = LicenseUtils.parseStartComplete(serial, startComplete);
            }
        } else {
            result = null;
        }
        // Other products and listed products without a parseable start-complete value use only the
        // expiry date.
        boolean isNonyearly = isOtherProduct || result == null;
        if (isNonyearly) {
            // 失効判定
            if (DateUtil.isDayCountAtLeast(21, licenseTime)) {
                // エラー通知
                int title = R.string.lma_error_license_title;
                int content = R.string.lma_error_license_content;
                notifyError(title, content);

                setClientStatus(-1);
                setConnection(false);
                resetRetryCount();
            } else if (DateUtil.isDayCountAtLeast(14, licenseTime)) {
                // 警告通知 (2週間前)
                int title = R.string.lma_warn_verify_license_title;
                int content = R.string.lma_warn_verify_license_content;
                notifySettings(title, content);
                setConnection(true);
            }
        } else {
            // 失効判定
            long endChain = Long.parseLong(result[1]) * 1000;
            if (DateUtil.isDayCountAtLeastFromDate(8, endChain)) {
                // エラー通知
                int title = R.string.lma_error_license_title;
                int content = R.string.lma_error_license_content;
                notifyError(title, content);

                // Recording the time here lets the throttled warnings below measure from the last
                // error as well.
                saveErrorNotifyTime();
                setClientStatus(-1);
                setConnection(false);
                resetRetryCount();
            } else {
                if (DateUtil.isDayCountAtLeast(14, licenseTime)) {
                    // 警告通知 (2週間前)
                    if (DateUtil.isDayCountAtLeastFromDate(1, endChain)) {
                        long now = System.currentTimeMillis();
                        long lastTime = getLastErrorNotifyTime();
                        // 60 * 60 * 1000 is 3600000 ms, so this warning repeats at most once an
                        // hour; a stored time of 0 always passes.
                        if (now - lastTime >= 60 * 60 * 1000) {
                            int title = R.string.lma_warn_verify_license_title;
                            int content = R.string.lma_warn_verify_license_content;
                            notifySettings(title, content);
                            saveErrorNotifyTime();
                        }
                    } else if (DateUtil.isDayCountAtLeastFromDate(-28, endChain)) {
                        // This earlier warning window repeats only when the DateUtil ten-day test
                        // on the last notify time passes; the connection flag is set true here
                        // whether or not the warning is shown.
                        if (DateUtil.isDayCountAtLeastFromDate(10, getLastErrorNotifyTime())) {
                            int title = R.string.lma_warn_verify_license_title;
                            int content = R.string.lma_warn_verify_license_content;
                            notifySettings(title, content);
                            saveErrorNotifyTime();
                        }
                        setConnection(true);
                    }
                }
            }
        }
    }

    /**
     * True once the persistent passport flag is set, even if the status license later lapses;
     * otherwise the status license must report entry state 1.
     */
    public boolean isActivated() {
        if (hasPassportActivated()) {
            return true;
        } else if (isLicensed()) {
            return true;
        }
        return false;
    }

    public boolean isComplete() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME, Context.MODE_PRIVATE);
        boolean complete = pref.getBoolean("complete", false);
        return complete;
    }

    /**
     * Sends the serial and query key to InputState.activate over a freshly built request.
     */
    public ServerResponse activateSerial(String serial, String queryKey) {
        boolean isSecure = LicenseUtils.isSecureServer();
        int connType = LicenseUtils.getConnectionType(context);
        int networkId = -1;
        String apn = LicenseUtils.getApn();
        String ev_op_tag = "";
        String af_tag = "";
        String af_adtag = "";
        int timeout = 30000;
        ApiRequest request = new ApiRequest(isSecure, true, connType,
                networkId, apn, ev_op_tag, af_tag, af_adtag, timeout);
        return new InputState(request).activate(serial, queryKey);
    }

    /**
     * Unboxes the shared flag; checkLicenseStatus and scheduleRandomCheck use it for a quick exit
     * before trying setChecking.
     */
    boolean isChecking(){
        return checking;
    }

    public ServerResponse checkSerial(String serial, String queryKey) {
        boolean isSecure = LicenseUtils.isSecureServer();
        int connType = LicenseUtils.getConnectionType(context);
        int networkId = -1;
        String apn = LicenseUtils.getApn();
        String ev_op_tag = "";
        String af_tag = "";
        String af_adtag = "";
        int timeout = 30000;
        ApiRequest request = new ApiRequest(isSecure, true, connType,
                networkId, apn, ev_op_tag, af_tag, af_adtag, timeout);

        return new InputState(request).check(serial, queryKey);
    }

    /**
     * Entry point for the periodic check. A running check, a disabled license (with a toast only
     * below API 29) or an active trial ends it at once. When a check already ran today only the
     * random silent check is tried. Otherwise the flag is claimed, the connection and retry count
     * are reset, a full query is scheduled 60 seconds later, and the startup tasks below run, only
     * on this path.
     */
    public void checkLicenseStatus() {
        if (isChecking()) {
            return;
        } else if (!isEnabled()) {
            if (!CompatUtils.isApi29OrNewer()) {
                showInactiveToast();
            }
            return;
        }
        if (TrialPeriod.checkTrial(context)) {
            return;
        }
        String lastCheckDate = getPreference("last_check_datetime");
        // An empty stored date means no check has ever run, so a full check is scheduled.
        if (lastCheckDate.length() != 0 && DateUtil.isDateToday(lastCheckDate)) {
            scheduleRandomCheck();
            return;
        }
        if (setChecking(true)) {
            setConnection(false);
            // Zero here plus the increment in scheduleQuery gives the count of 1 that the retry
            // ladder expects on its first pass.
            setRetryCount(0);
            scheduleQuery(60L * 1000L);
            EndServiceNotifier.notifyIfDue(context);
            if (CloudPreferences.getInstance(context).isCloudEnabled()) {
                Analytics analytics = Analytics.getInstance();
                AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.ENABLED_CLOUD_SERVICE);
                analytics.putParam(event, "service_name", "cloud_webdrt");
                analytics.send(event);
            }
            AppSettings settings = AppSettings.getInstance(context);
            if (settings.isAutoLaunchEnabled()) {
                ServiceLauncher.launch(context, settings.getAutoLaunchTarget());
            }
            TrackerFactory.getInstance(context).start();
            if (!DataInstaller.isInstalled(context)) {
                DataInstaller.install(context);
            }
        }
    }

    /**
     * Shorthand for checkLicenseAllowed with toast true.
     */
    public boolean isEnabled() {
        return checkLicenseAllowed(true);
    }

    public boolean isLicensed() {
        long state = getLicenseState();
        return (state == 1L);
    }


    /**
     * Listed products, including a missing or short serial, go through the yearly passport test;
     * other products rely only on the stored status and license files on the device.
     */
    public boolean checkLicenseAllowed(boolean toast) {
        if (!isOtherProduct(getSerialNo(false))) {
            return checkPassport(toast);
        } else {
            return checkLicenseOnDevice(toast);
        }
    }

    /**
     * Converts license state into lastStatusCode and an optional notification: overall state 0 or
     * entry state 0 stores 2147766529, state 2 or entry state 2 stores 2147766530, and entry state
     * 4 shows a billing warning without changing the code. An active license with entry state 1,
     * and any unlisted state, leave lastStatusCode as it was.
     */
    void applyLicenseState(License license, boolean isNotify) {
        long state = license.getState();
        if (state == 1L) {
            long enableState = license.getEntryState(getClientSerialNo());
            if (enableState == 2L) {
                lastStatusCode = 2147766530L;
                if (isNotify) {
                    int title = R.string.lma_error_license_title;
                    int content = R.string.lma_error_license_expired;
                    notifyError(title, content);
                }
            } else if (enableState == 0L) {
                lastStatusCode = 2147766529L;
                if (isNotify) {
                    int title = R.string.lma_error_bad_license_title;
                    int content = R.string.lma_error_bad_license_content;
                    notifyError(title, content);
                }
            } else if (enableState == 4L) {
                if (isNotify) {
                    int title = R.string.lma_warn_billing_title;
                    int content = R.string.lma_warn_billing_content;
                    notifyError(title, content);
                }
            }
        } else if (state == 0L) {
            lastStatusCode = 2147766529L;
            if (isNotify) {
                int title = R.string.lma_error_bad_license_title;
                int content = R.string.lma_error_bad_license_content;
                notifyError(title, content);
            }
        } else if (state == 2L) {
            lastStatusCode = 2147766530L;
            if (isNotify) {
                int title = R.string.lma_error_license_title;
                int content = R.string.lma_error_license_expired;
                notifyError(title, content);
            }
        }
    }

    /**
     * False without a passport license, after storing STATUS_NOSERIAL; true when no status license
     * exists yet. Otherwise the status license must be in state 1, the entry must be 1 or 4, and
     * the stored response code must be 2xx: 200 / 100 is 2 and passes, 304 gives 3 and fails. Any
     * exception returns false.
     */
    public boolean isLicenseValid(boolean toast) {
        int head;
        try {
            License license = getPassportLicense();
            if (license == null) {
                setClientStatus(STATUS_NOSERIAL);
                return false;
            }
            // -クライアント端末に登録されたライセンス
            License statusLicense = getStatusLicense();
            if (statusLicense == null) {
                return true;
            }
            if (statusLicense.getState() != 1L) {
                return false;
            }
            long entryState = statusLicense.getEntryState(getClientSerialNo());
            if (entryState != 4L && entryState != 1L) {
                return false;
            }
            head = statusLicense.getResponseCode() / 100;
        } catch (Exception e) {
            Logger.logErrorWithCause(this, "invalid error!!", e);
            return false;
        }
        return head == 2;
    }

    /**
     * Runs one server check on a worker thread: it fetches a license file and, for listed
     * products, the serial status, and succeeds when a license arrived and either the product is
     * other or the status call succeeded. On success the status license and client fields are
     * stored; on failure the persistent retry count chooses the next delay. The early returns keep
     * the checking flag set, because a follow-up query is already queued.
     */
    void checkLicenseToServer(boolean checkLicense, boolean retry) {
        Logger.logDebug(this, "checkLicenseToServer ... checkLicense = " + checkLicense
                + " retry = " + retry + " time = " + DateUtil.nowAsString());
        saveLastCheckTime();
        License license = getLicenseFileOrNull();
        String serial = getClientSerialNo();
        // Only an 18-character stored serial is used directly; any other length falls back to the
        // serial in the passport entry, which may be empty or null.
        if (serial.length() != 18) {
            serial = getSerialNo(false);
        }
        boolean isOther = isOtherProduct(serial);
        ServerResponse response;
        if (!isOther) {
            response = requestSerialCheck(serial, getClientQueryKey());
        } else {
            response = null;
        }
        boolean isNotify = true;
        // && binds tighter than ||, so this reads license != null && (isOther || (response != null
        // && success)).
        if (license != null && (isOther
                || response != null && LicenseUtils.isSuccess((Integer) response.code))) {
            saveStatusLicense(license);
            setClientStatus(0);
            setConnection(true);
            lastStatusCode = license.getStatusCode();
            if (!isOther) {
                // Only listed products reach here with a non-null response, so this cast is
                // reached only after the status call succeeded.
                InputState.Response body = (InputState.Response) response.value;
                setClientProduct(body.getProduct());
                setClientShortName(body.getShortName());
                setClientStartComplete(body.getStartComplete());
                InputState.Response.Contract contract = body.getContract();
                if (contract != null) {
                    // A contract in the response shows the extension notice and, if the warning
                    // channel is enabled, reports it to the server with the query key.
                    showContractExtensionNotification(context, contract);
                    if (NotificationHelper.isChannelEnabled(context, R.string.notify_channel_id_app_warning)) {
                        requestStartNotify(getClientQueryKey());
                    }
                }
                // サーバ時刻での判定と端末のライセンス判定が食い違う場合は更新を依頼する
                if (isPassportValidAt(Long.parseLong(body.getServerTime()) / 1000L, false)
                        != isLicenseValid(false)) {
                    // When the yearly check at server time and the device license check disagree,
                    // an update is requested and notifications are suppressed, so
                    // applyLicenseState only updates lastStatusCode.
                    requestLicenseUpdate(getClientQueryKey());
                    isNotify = false;
                }
            }
            if (checkLicense) {
                applyLicenseState(license, isNotify);
            }
        } else {
            // Stores a network failure code, so getErrorMessage reports a network error for this
            // check.
            lastStatusCode = 2147766273L;
            setConnection(false);
            if (retry) {
                // Retry ladder by persistent count: count 1 retries after 60000 ms (one minute),
                // count 2 after 7200000 ms (two hours); later failures retry hourly only while
                // shouldRetryLicense holds, otherwise a final warning is shown and the ladder
                // ends.
                if (getRetryCount() == 1) {
                    scheduleQuery(60000L);
                    return;
                }
                if (getRetryCount() == 2) {
                    scheduleQuery(7200000L);
                    return;
                }
                if (shouldRetryLicense(serial, isOther)) {
                    handleLicenseWarning(serial, isOther);
                    scheduleQuery(3600000L);
                    return;
                }
                handleLicenseWarning(serial, isOther);
            }
            // Only full checks that end without rescheduling are logged; silent checks never log.
            if (checkLicense && retry) {
                logLicenseCheck(license, isOther, response);
            }
        }
        // Runs after success and after a finished ladder, releasing the flag for the next
        // checkLicenseStatus.
        setChecking(false);
        resetRetryCount();
    }

    /**
     * Used for other products: an active trial allows use, any nonzero stored status blocks it,
     * and otherwise the status license decides; exceptions are logged and return false.
     */
    public boolean checkLicenseOnDevice(boolean toast) {
        try {
            if (TrialPeriod.checkTrial(context)) {
                return true;
            }
            int errorCode = getClientStatus();
            if (errorCode != STATUS_ACTIVE) {
               return false;
            }
            return isLicenseValid(toast);
        } catch (Exception e) {
            Logger.logErrorWithCause(this, "invalid error!!", e);
        }
        return false;
    }

    /**
     * Sets the persistent flag only when the status license currently reports state 1, and returns
     * that result.
     */
    public boolean activatePassport() {
        boolean isLicensed = isLicensed();
        if (isLicensed) {
            markPassportActivated();
        }
        return isLicensed;
    }

    /**
     * Asks LicenseUtils whether the serial and start-complete value make a yearly license valid at
     * time. Without allowLag that answer stands; with allowLag it is true only when an expiry
     * string exists and its DateUtil day difference from time is under two. A null expiry or any
     * parsing exception returns false.
     */
    public boolean isPassportValidAt(long time, boolean allowLag) {
        try {
            String serialNo = getSerialNo(false);
            String startComplete = getClientStartComplete();
            if(LicenseUtils.isYearlyLicenseValid(serialNo, startComplete, time)) {
                if(allowLag) {
                    String expire = getLicenseKey();
                    if ((expire != null && expire.length() >= 0) && DateUtil.daysBetween(
                            time,DateUtil.parseDateWithPattern(expire, DateUtil.DATETIME_FORMAT)) < 2) {
                         // 失効時刻との差が2日未満なら有効とみなす
                        return true;
                    }
                }else{
                    return true;
                }

            }
        } catch (Exception e) {
            Logger.logErrorWithCause(this, "invalid error!!", e);
        }
        return false;
    }

    /**
     * Clears the cache too, so the next getStatusLicense reloads from disk and finds nothing.
     */
    void deleteStatusLicense() {
        File file = new File(context.getFilesDir() + File.separator + "status.lic");
        if (file.exists()) {
            file.delete();
        }
        statusLicense = null;
    }

    /**
     * A nonzero stored status always blocks use. isLicenseValid is evaluated even when the
     * passport test passes, so with no passport license it still stores STATUS_NOSERIAL.
     */
    public boolean checkPassport(boolean toast) {

        if (getClientStatus() != STATUS_ACTIVE) {
            return false;
        }
        // ライセンスを持っているか？
        boolean passportValid = isPassportValidAt(System.currentTimeMillis(), true);
        boolean licenseValid = isLicenseValid(toast && !passportValid);
        return passportValid || licenseValid;
    }

    /**
     * Uses notification id 0, the same as notifySettings, so each replaces the other; tapping
     * opens EnableGuideActivity with route "notification".
     */
    void notifyError(int title, int content) {
        String appname = context.getString(R.string.application_name);
        String text = context.getString(title);
        String expandedText = context.getString(content);

        Intent intent = new Intent(context, EnableGuideActivity.class);
        String routeName = "notification";
        intent.putExtra("route", routeName);

        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        NotificationHelper.showIntentNotification(
                0,
                appname, text, expandedText, context, intent, flags, true);
    }

    /**
     * Uses id 12, shared with notifyWithIntent and cleared by cancelNotification.
     */
    public void notifyWarning(int title, int content) {
        String appname = context.getString(R.string.application_name);
        String text = context.getString(title);
        String expandedText = context.getString(content);
        NotificationHelper.showEnableGuideNotification(
                12,
                appname, text, expandedText, context, true);
    }

    /**
     * Also id 12, so it replaces a warning from notifyWarning, and cancelNotification clears it.
     */
    public void notifyWithIntent(int title, int content) {
        int id = 12;
        String appname = context.getString(R.string.application_name);
        String text = context.getString(title);
        String expandedText = context.getString(content);
        Intent intent = EnableGuideActivity.createIntent(context, id);
        NotificationHelper.showGuideNotification(id,
                                                 appname, text, expandedText, context, intent, true);
    }

    /**
     * Id 0 again, opening the system Settings screen; PendingIntent.FLAG_IMMUTABLE is passed where
     * the other helpers pass activity flags.
     */
    void notifySettings(int title, int content) {
        String appname = context.getString(R.string.application_name);
        String text = context.getString(title);
        String expandedText = context.getString(content);

        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        NotificationHelper.showIntentNotification(
                0,
                appname, text, expandedText, context, intent, PendingIntent.FLAG_IMMUTABLE, true);
    }

    /**
     * nextInt(1000) yields 0 to 999 and ten of those values (0, 100, ... 900) are multiples of
     * 100, a 1-in-100 chance. setChecking runs only when that test passes, because &&
     * short-circuits.
     */
    public void scheduleRandomCheck() {
        if (isChecking()) {
            return;
        }
        // たまに乱数を使って起動時にサーバ問い合わせ受付
        int i = (new Random().nextInt(1000));
        if (i % 100 == 0 && setChecking(true)) {
            scheduleSilentQuery(0);
        }
    }

    /**
     * Cancels only id 12; notifications posted with id 0 or 13 stay visible.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(12);
    }

    /**
     * Returns null when the file is missing or any exception occurs. An XML file is parsed
     * directly; any other file is read through the cipher from CryptoUtils, and a null parse
     * result deletes the file while a successful one rewrites it through saveLicenseFile.
     */
    public License loadLicense(String fileName) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir + File.separator + fileName);
        if (!file.exists()) {
            return null;
        }

        InputStream in = null;
        try {
            License license = null;
            // isXmlFile opens and closes its own stream, so the file is opened a second time here
            // for parsing.
            if (isXmlFile(file)) {
                in = new BufferedInputStream(new FileInputStream(file));
                license = License.parse(in, true);
            } else {
                Cipher cipher = CryptoUtils.createCipher();
                in = new BufferedInputStream(new CipherInputStream(new FileInputStream(file), cipher));
                license = License.parse(in, false);
                if (license == null) {
                    file.delete();
                } else {
                    saveLicenseFile(license, fileName);
                }
            }
            return license;
        } catch (FileNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (Exception e) {
        } finally {
            // Runs on every path, including when an exception was swallowed above.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public String getClientProduct() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,Context.MODE_PRIVATE);
        String value = pref.getString("client_product", "");
        return value;
    }

    /**
     * True only for a listed product with a parseable start-complete value whose chain end has not
     * reached the eight-day error test while both the fourteen-day expiry test and the one-day
     * chain test hold; these are the conditions of handleLicenseWarning's hourly-throttled
     * warning, which then leads to an hourly retry.
     */
    boolean shouldRetryLicense(String serial, boolean isOtherProduct) {
        String licenceExpire = getLicenseKey();
        if (licenceExpire == null || licenceExpire.length() < 1) {
            return false;
        }
        // ライセンスの有効期限
        long licenseTime = DateUtil.parseDateWithPattern(licenceExpire, DateUtil.DATETIME_FORMAT);

        if (!isOtherProduct) {
            String startComplete = getClientStartComplete();
            String[] result;
            if (!TextUtils.isEmpty(startComplete)) {
                result = LicenseUtils.parseStartComplete(serial, startComplete);
            } else {
                result = null;
            }
            if (result == null) {
                return false;
            }
            // Same seconds-to-milliseconds scaling as in handleLicenseWarning.
            long endChain = Long.parseLong(result[1]) * 1000;
            if (!DateUtil.isDayCountAtLeastFromDate(8, endChain)
                    && DateUtil.isDayCountAtLeast(14, licenseTime)
                    && DateUtil.isDayCountAtLeastFromDate(1, endChain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty string when no key has been stored; getLicenseToken turns that into null.
     */
    public String getClientQueryKey() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,
                Context.MODE_PRIVATE);
        String value = pref.getString("client_querykey", "");
        return value;
    }

    /**
     * The query key the server issued at activation, or null before any activation.
     */
    public String getLicenseToken() {
        String key = getClientQueryKey();
        return key.length() == 0 ? null : key;
    }

    /**
     * The product code of the stored serial (its first 10 characters), or null without one.
     */
    public String getLicenseCode() {
        String serial = getClientSerialNo();
        return serial.length() < 10 ? null : serial.substring(0, 10);
    }

    /**
     * The basic subscription (special product A) is the plan whose service ends.
     */
    public static boolean isEndServiceLicenseCode(String code) {
        // isSpecialProductA compares only the first ten characters, so a bare product code or a
        // full serial both work; shorter input returns false.
        return isSpecialProductA(code);
    }

    /**
     * The contract end the status license gives for the stored serial, or null when it has none.
     */
    public String getCancellationDate() {
        License license = getStatusLicense();
        // A missing status license or an entry without a match both give null.
        License.Detail.SerialEntry entry = license == null ? null : license.getSerialEntry(getClientSerialNo());
        return entry == null ? null : entry.end;
    }

    /**
     * The single argument is sent to InputState.updateLicense; checkLicenseToServer passes the
     * stored query key here.
     */
    public ServerResponse requestLicenseUpdate(String serial) {
        boolean isSecure = LicenseUtils.isSecureServer();
        int connType = LicenseUtils.getConnectionType(context);
        int networkId = -1;
        String apn = LicenseUtils.getApn();
        String ev_op_tag = "";
        String af_tag = "";
        String af_adtag = "";
        int timeout = 30000;
        ApiRequest request = new ApiRequest(isSecure, true, connType,
                networkId, apn, ev_op_tag, af_tag, af_adtag, timeout);
        return new InputState(request).updateLicense(serial);

    }

    /**
     * An empty string when no serial is stored; checkLicenseToServer then falls back to the
     * passport entry's serial.
     */
    public String getClientSerialNo() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,Context.MODE_PRIVATE);
        String value = pref.getString("client_serialno", "");
        return value;
    }

    /**
     * Builds the message around getStatusText: an active validity with stored status -1 swaps in
     * the disabled resource text, and a "有効" label is replaced with "不正な". The toast uses the
     * application context, so it does not depend on an activity.
     */
    void showInactiveToast() {
        StringBuilder b = new StringBuilder("契約が");
        long validity = getLicenseValidity();
        String statusText = getStatusText();
        if (validity == 1L
                && getClientStatus() == -1) {
            statusText = context.getResources().getString(R.string.lma_status_disabled);
        }
        if ("有効".equals(statusText)) {
            statusText = "不正な";
        }
        b.append(statusText).append("状態のためATOKが使えません。契約を有効化してください。");
        CharSequence text = b.toString();
        int duration = Toast.LENGTH_SHORT;

        Context appcontext = context.getApplicationContext();
        Toast toast = Toast.makeText(appcontext, text, duration);
        toast.show();
    }

    public String getClientStartComplete() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,
                Context.MODE_PRIVATE);
        String value = pref.getString("client_startcomplete", "");
        return value;
    }

    /**
     * Sends the given key to InputState.notifyStart; checkLicenseToServer calls it only when a
     * contract arrived and the warning channel is enabled.
     */
    public ServerResponse requestStartNotify(String serial) {
        boolean isSecure = LicenseUtils.isSecureServer();
        int connType = LicenseUtils.getConnectionType(context);
        int networkId = -1;
        String apn = LicenseUtils.getApn();
        String ev_op_tag = "";
        String af_tag = "";
        String af_adtag = "";
        int timeout = 30000;
        ApiRequest request = new ApiRequest(isSecure, true, connType,
                networkId, apn, ev_op_tag, af_tag, af_adtag, timeout);
        return new InputState(request).notifyStart(serial);
    }

    /**
     * Defaults to 0, STATUS_ACTIVE, so a fresh install passes the status gate until something
     * stores another value.
     */
    public int getClientStatus() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,Context.MODE_PRIVATE);
        int value = pref.getInt("client_status", 0);
        return value;
    }

    /**
     * Does nothing for a null license; creates the files directory if needed and overwrites the
     * file. Write errors are swallowed, so the in-memory copy can differ from disk after a failed
     * write.
     */
    void saveLicenseFile(License licenseFile, String fileName) {
        if (licenseFile == null) {
            return;
        }
        String rootDir = context.getFilesDir().toString();
        File file = new File(rootDir);
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(rootDir + File.separator + fileName);
        OutputStream fileStream = null;
        try {
            fileStream = new BufferedOutputStream(
                    new FileOutputStream(file)
            );
            licenseFile.write(fileStream);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fileStream != null) {
                try {
                    // Flushes the buffer before closing so buffered bytes reach the file.
                    fileStream.flush();
                    fileStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public String getClientUsername() {
        SharedPreferences pref = context.getSharedPreferences(LMA_PREFNAME,
                Context.MODE_PRIVATE);
        String value = pref.getString("client_username", "");
        return value;
    }

    /**
     * Replaces the passport license in memory and on disk, drops the status license so
     * isLicenseValid passes until a new one is stored, and marks the client active.
     */
    public void replacePassportLicense(License license) {
        passportLicense = license;
        saveLicenseFile(license, "passport.lic");
        this.deleteStatusLicense();
        setClientStatus(STATUS_ACTIVE);
    }

    /**
     * Synchronized on the instance so the cache and status.lic are replaced together when checks
     * on different threads save at once.
     */
    synchronized void saveStatusLicense(License license) {
        statusLicense = license;
        saveLicenseFile(license, "status.lic");
    }

}
