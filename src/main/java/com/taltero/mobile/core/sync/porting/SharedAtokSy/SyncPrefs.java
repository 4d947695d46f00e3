/*
 * Reads and writes sync settings and state kept in the default SharedPreferences of BaseAtok's
 * context. Every accessor runs under one static lock, and writers use commit, so each value is on
 * disk when the method returns. Account email, session and user name are stored AES/CBC-encrypted
 * and hex-encoded, with an empty string for a value that is missing or can't be read. The other
 * values are the last node name, sync dates, data version, word count, job state and a term id
 * created once.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import app.prefs.PreferenceReader;
import com.taltero.mobile.core.BaseAtok;
import com.justsystems.atokmobile.pv.service.R;
import config.AppBridge;
import syncstate.SyncJobState;
import license.TermIdGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class SyncPrefs {
    /**
     * Shared by all accessors so that read-then-write steps such as getOrCreateTermId and
     * migrateDataVersion are not interleaved with other calls in this class.
     */
    private static final Object lock = new Object();
    private static final byte[] aesKey = "PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes();
    private static final byte[] aesIv = "PLACEHOLDER_IV16".getBytes();

    /**
     * All three values go in one commit; a null or empty value, or one that fails to encrypt, is
     * stored as an empty string, and hasAccount reads an empty email as no account.
     */
    public static void saveAccount(String email, String session, String userName) {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            String encEmail = encryptString(email);
            String encSession = encryptString(session);
            String encUser = encryptString(userName);
            prefs.edit()
                    .putString("just_account_email", encEmail)
                    .putString("just_account_session", encSession)
                    .putString("just_account_user_name", encUser)
                    .commit();
        }
    }

    public static void saveSession(String session) {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            String encSession = encryptString(session);
            prefs.edit().putString("just_account_session", encSession).commit();
        }
    }

    public static void setLastNodeName(String nodeName) {
        saveLastNodeName(nodeName, 1);
    }

    public static void saveLastNodeName(String nodeName, int dataType) {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // A null or empty name removes the key, so getLastNodeName then returns its
            // empty-string default.
            if (nodeName != null && nodeName.length() != 0) {
                editor.putString("sync_inner_mobile_last_node_name", nodeName);
            } else {
                editor.remove("sync_inner_mobile_last_node_name");
            }
            editor.commit();
        }
    }

    public static void setLastSyncCompleteDate(long time) {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // -1 removes the key; the getter defaults to -1, so the value reads back the same
            // either way.
            if (time == -1L) {
                editor.remove("sync_inner_last_sync_complete_date");
            } else {
                editor.putLong("sync_inner_last_sync_complete_date", time);
            }
            editor.commit();
        }
    }

    public static void setLastSyncDate(long time) {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // Same rule as the complete date: -1 removes the key and getLastSyncDate then returns
            // its -1 default.
            if (time == -1L) {
                editor.remove("sync_inner_last_sync_date");
            } else {
                editor.putLong("sync_inner_last_sync_date", time);
            }
            editor.commit();
        }
    }

    public static void setRetryRequested(boolean requested) {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            prefs.edit().putBoolean("sync_retry_requested", requested).commit();
        }
    }

    public static void setJobState(SyncJobState state) {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            // Stored as the state's int value; getJobState maps it back through fromValue, with 0
            // when unset.
            prefs.edit().putInt("sync_job_state", state.getValue()).commit();
        }
    }

    public static void setWordCount(int count) {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            prefs.edit().putInt("sync_inner_word_count", count).commit();
        }
    }

    /**
     * Parses pairs of hex digits and ignores an odd trailing digit; for example "0AFF" gives
     * {0x0A, (byte) 0xFF}, since Integer.valueOf("FF", 16) is 255 and byteValue wraps it to -1. A
     * non-hex pair throws NumberFormatException, which decryptString catches.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            String part = hex.substring(i * 2, i * 2 + 2);
            result[i] = Integer.valueOf(part, 16).byteValue();
        }
        return result;
    }

    private static String bytesToHex(byte[] data) {
        if (data == null) return "";
        int len = data.length;
        StringBuilder sb = new StringBuilder(len * 2);
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        for (int i = 0; i < len; i++) {
            // The mask after the shift drops sign extension on negative bytes: (byte) 0xF3 >> 4 is
            // -1, & 0x0F gives 15, so the byte becomes "F3".
            sb.append(hexChars[data[i] >> 4 & 0x0F]);
            sb.append(hexChars[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * A missing key counts as version 1, so the first call after a successful reflection writes 2;
     * later calls find 2 and write nothing.
     */
    public static void migrateDataVersion() {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            int version = prefs.getInt("sync_data_ver", 1);
            if (version != 2) {
                prefs.edit().putInt("sync_data_ver", 2).commit();
            }
        }
    }

    // Account values are stored AES-encrypted and hex-encoded
    private static byte[] runAesCipher(byte[] data, boolean encrypt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The same key and IV are used in both modes, so decryption reverses encryptString.
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
        IvParameterSpec iv = new IvParameterSpec(aesIv);
        // PKCS5 padding rounds output up to whole 16-byte blocks; for example a 5-byte string
        // encrypts to 16 bytes, stored as 32 hex characters.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher.doFinal(data);
    }

    /**
     * Null or empty input, bad hex, wrong padding or a cipher failure all yield an empty string
     * instead of an exception.
     */
    private static String decryptString(String hex) {
        if (hex != null && hex.length() > 0) {
            try {
                byte[] bytes = hexToBytes(hex);
                byte[] decrypted = runAesCipher(bytes, false);
                // Decoding uses the platform default charset, the same one getBytes uses in
                // encryptString.
                return new String(decrypted);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static void disableAutoSync() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            prefs.edit().putBoolean(context.getString(R.string.pref_sync_auto), false).commit();
        }
    }

    /**
     * Turns sync off and removes dates, last node name, account values, retry flag and job state
     * in one commit; the term id, data version, word count and auto-sync flag are kept.
     */
    public static void clearSyncSettings() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            prefs.edit()
                    .putBoolean(context.getString(R.string.pref_sync_enable), false)
                    .remove("sync_inner_last_sync_date")
                    .remove("sync_inner_last_sync_complete_date")
                    .remove("sync_inner_mobile_last_node_name")
                    .remove("just_account_email")
                    .remove("just_account_session")
                    .remove("just_account_user_name")
                    .remove("sync_retry_requested")
                    .remove("sync_job_state")
                    .commit();
        }
    }

    public static void enableAutoSync() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            prefs.edit().putBoolean(context.getString(R.string.pref_sync_auto), true).commit();
        }
    }

    public static void enableSync() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            prefs.edit().putBoolean(context.getString(R.string.pref_sync_enable), true).commit();
            // Settings are reloaded after the commit so the new flag is already stored; the reload
            // runs while the lock is still held.
            AppBridge.reloadSettings(context);
        }
    }

    private static String encryptString(String plain) {
        if (plain != null && plain.length() > 0) {
            try {
                byte[] bytes = runAesCipher(plain.getBytes(), true);
                return bytesToHex(bytes);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Missing values decrypt to empty strings, so the SyncAccount always receives non-null
     * strings.
     */
    public static SyncAccount getAccount() {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            String email = prefs.getString("just_account_email", "");
            String decEmail = decryptString(email);
            String session = prefs.getString("just_account_session", "");
            String decSession = decryptString(session);
            return new SyncAccount(decEmail, decSession);
        }
    }

    public static String getUserName() {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            String raw = prefs.getString("just_account_user_name", "");
            return decryptString(raw);
        }
    }

    public static int getSyncInterval() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            // Falls back to 86400 when the preference is unset.
            return PreferenceReader.readIntPreference(context, R.string.pref_sync_interval, 86400);
        }
    }

    public static int getDataVersion() {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            // An unset version reads as 1, which DownloadCommand treats as the old data scheme.
            return prefs.getInt("sync_data_ver", 1);
        }
    }

    public static String getLastNodeName() {
        return getLastNodeNameForType(1);
    }

    public static String getLastNodeNameForType(int dataType) {
        synchronized (lock) {
            // Returns the empty-string default, never null, when no name is stored.
            return getPrefs().getString("sync_inner_mobile_last_node_name", "");
        }
    }

    public static long getLastSyncCompleteDate() {
        synchronized (lock) {
            return getPrefs().getLong("sync_inner_last_sync_complete_date", -1L);
        }
    }

    public static long getLastSyncDate() {
        synchronized (lock) {
            return getPrefs().getLong("sync_inner_last_sync_date", -1L);
        }
    }

    private static SharedPreferences getPrefs() {
        Context context = BaseAtok.getContext();
        return getSharedPrefs(context);
    }

    private static SharedPreferences getSharedPrefs(Context context) {
        // Returns null when BaseAtok has no context.
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context) : null;
    }

    public static SyncJobState getJobState() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            int value = prefs.getInt("sync_job_state", 0);
            return SyncJobState.fromValue(value);
        }
    }

    public static int getWordCount() {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            return prefs.getInt("sync_inner_word_count", 0);
        }
    }

    /**
     * Generated on the first call and stored; because the check and the store happen under the
     * lock, callers in this class always get the same id afterwards.
     */
    public static String getOrCreateTermId() {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            String id = prefs.getString("sync_inner_term_id", "");
            if (id.length() > 0) {
                return id;
            }

            String termId = TermIdGenerator.generate();
            prefs.edit().putString("sync_inner_term_id", termId).commit();
            return termId;
        }
    }

    public static boolean hasAccount() {
        synchronized (lock) {
            SharedPreferences prefs = getPrefs();
            // Checks the stored hex text without decrypting it, so only the presence of a stored
            // value matters.
            return prefs.getString("just_account_email", "").length() > 0;
        }
    }

    public static boolean isSyncAutoEnabled() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            // Auto sync counts only when sync is enabled; here the auto flag defaults to true when
            // unset.
            if (prefs.getBoolean(context.getString(R.string.pref_sync_enable), false)) {
                return prefs.getBoolean(context.getString(R.string.pref_sync_auto), true);
            }
            return false;
        }
    }

    public static boolean isWifiSyncAllowed() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            // Requires sync enabled, auto sync on (defaulting to false here) and the wifi flag
            // (defaulting to false).
            if (prefs.getBoolean(context.getString(R.string.pref_sync_enable), false)) {
                if (!prefs.getBoolean(context.getString(R.string.pref_sync_auto), false)) {
                    return false;
                }
                return prefs.getBoolean(context.getString(R.string.pref_sync_wifi), false);
            }
            return false;
        }
    }

    public static boolean isRetryRequested() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            return prefs.getBoolean("sync_retry_requested", false);
        }
    }

    public static boolean isSyncEnabled() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            return prefs.getBoolean(context.getString(R.string.pref_sync_enable), false);
        }
    }

    public static void clearSyncDates() {
        synchronized (lock) {
            Context context = BaseAtok.getContext();
            SharedPreferences prefs = getSharedPrefs(context);
            // Afterwards both date getters return their -1 default.
            prefs.edit()
                    .remove("sync_inner_last_sync_date")
                    .remove("sync_inner_last_sync_complete_date")
                    .commit();
        }
    }
}
