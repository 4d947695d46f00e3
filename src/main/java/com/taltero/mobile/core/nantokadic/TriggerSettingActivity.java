/*
 * Hosts an edit dialog for one prefix trigger, where the intent extra KEY is the preference key of
 * the slot being edited and VALUE its current text. onCreate collects the values of the other
 * slots. Confirmed text is converted to full width and checked against format rules and those
 * other triggers. It is then either stored under the slot key with result -1 (RESULT_OK) or
 * reported in an error dialog plus an analytics event. Cancelling sets result 0, and dismissing
 * only finishes.
 */
package com.taltero.mobile.core.nantokadic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.StringUtils;
import com.justsystems.atokmobile.pv.service.R;

import analytics.Analytics;
import dialog.DialogFactory;

public class TriggerSettingActivity extends EdgeToEdgeActivity implements NantokadicEditDialogFragment.EditDialogListener {
    /**
     * Used both as the intent extra naming the slot key and as the Bundle key that carries a
     * conflicting trigger to showValidationError.
     */
    private static final String KEY = "KEY";
    private static final String VALUE = "VALUE";
    /**
     * Lets onCreate find an already restored dialog instead of adding a second one.
     */
    private static final String TRIGGER_DIALOG_TAG = "TriggerSettingDialogFragment";
    /**
     * Holds the slot's preference key, not its text; the accepted trigger is stored under it.
     */
    private String originalTrigger;
    /**
     * Values of the four other slots, in slot order; entries may be null or empty and are ignored
     * by the lookups.
     */
    private String[] registeredTriggers;

    /**
     * type codes: 0 valid, 1 forbidden character, 2 bad first character, 4 too short, 5 same as
     * another slot, 6 too long, 7 another trigger starts with this one, 8 this one starts with
     * another trigger. value holds the conflicting trigger for 7 and 8.
     */
    private static final class TriggerCheckResult {

        private final int type;

        private final String value;

        TriggerCheckResult(int type) {
            this.type = type;
            this.value = null;
        }

        TriggerCheckResult(int type, String value) {
            this.type = type;
            this.value = value;
        }

        static int getType(TriggerCheckResult triggerCheckResult) {
            return triggerCheckResult.type;
        }

        static String getValue(TriggerCheckResult triggerCheckResult) {
            return triggerCheckResult.value;
        }

    }

    /**
     * Exact match only; the prefix cases are found separately after this check.
     */
    private boolean isRegistered(String trigger) {
        for (String str : registeredTriggers) {
            if (!TextUtils.isEmpty(str) && str.equals(trigger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first failing check decides the result, so the order matters. An empty trigger counts as
     * valid and is stored, which empties the slot so getPrefixes leaves it out.
     */
    private TriggerCheckResult validateTrigger(String trigger) {
        if (trigger.length() == 0) {
            return new TriggerCheckResult(0);
        }
        if (trigger.matches(".*[”（），．［￥］｛｜｝。「」、\u3000].*")) {
            // Check for full-width brackets, punctuation, yen sign, vertical bar, right double quotation mark
            // and ideographic space
            return new TriggerCheckResult(1);
        }
        // For example "ーあい" returns 2, while "あー" passes this check.
        if (trigger.matches("[ー゛゜].*")) {
            // Check not match at begin with long sound mark(“ー”, U+30FC), dakuten(“゛”, U+309B) and handakuten(“゜”, U+309C)
            return new TriggerCheckResult(2);
        }
        // matches() needs the whole string to match, so only single characters fail here: "あ"
        // returns 4 but "あい" goes on.
        if (trigger.matches("[あ-ん]|[ア-ン]|\\w|[Ａ-Ｚａ-ｚ０-９＿]")) {
            // A single hiragana, katakana or word character is too short
            return new TriggerCheckResult(4);
        }
        if (isRegistered(trigger)) {
            return new TriggerCheckResult(5);
        }
        // With "かおも" registered, the trigger "かお" returns 7 carrying "かおも". Equal strings never
        // get here, because check 5 comes first.
        String registered = findRegisteredWithPrefix(trigger);
        if (registered != null) {
            return new TriggerCheckResult(7, registered);
        }
        // With "かお" registered, the trigger "かおも" returns 8 carrying "かお".
        String prefix = findRegisteredPrefixOf(trigger);
        if (prefix != null) {
            return new TriggerCheckResult(8, prefix);
        }
        if (StringUtils.countDakuten(trigger) > 16) {
            // Check not too long trigger
            return new TriggerCheckResult(6);
        }
        return new TriggerCheckResult(0);
    }

    /**
     * Returns the first other trigger that this trigger begins with, or null.
     */
    private String findRegisteredPrefixOf(String trigger) {
        for (String str : registeredTriggers) {
            if (!TextUtils.isEmpty(str)) {
                if (trigger.startsWith(str)) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first other trigger that begins with this trigger, or null.
     */
    private String findRegisteredWithPrefix(String trigger) {
        for (String str : registeredTriggers) {
            if (!TextUtils.isEmpty(str)) {
                if (str.startsWith(trigger)) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * Each known code shows an OK-only dialog and logs its message text as an
     * ERROR_NANTOKA_TRIGGER event. Codes 7 and 8 put the conflicting trigger from data under KEY
     * into the message, or "" when data is null or that value is empty. Any other code does
     * nothing.
     */
    private void showValidationError(int errorCode, Bundle data) {
        String prefix;
        Object[] args;
        String value;
        switch (errorCode) {
            case 1:
                value = getString(R.string.nantokadic_trigger_error_invalid_yomi);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(R.string.nantokadic_trigger_error_invalid_yomi).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            case 2:
                value = getString(R.string.nantokadic_trigger_error_invalid_first);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(R.string.nantokadic_trigger_error_invalid_first).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            case 3:
                value = getString(R.string.nantokadic_trigger_error_no_yomi);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(R.string.nantokadic_trigger_error_no_yomi).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            case 4:
                value = getString(R.string.nantokadic_trigger_error_too_short_yomi);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(R.string.nantokadic_trigger_error_too_short_yomi).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            case 5:
                value = getString(R.string.nantokadic_trigger_error_already_registered);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(R.string.nantokadic_trigger_error_already_registered).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            case 6:
                value = getString(R.string.nantokadic_trigger_error_too_long_yomi);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(R.string.nantokadic_trigger_error_too_long_yomi).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            case 7:
                prefix = "";
                if (data != null) {
                    String d = data.getString(KEY);
                    if (!TextUtils.isEmpty(d)) {
                        prefix = d;
                    }
                }
                args = new Object[1];
                args[0] = prefix;
                value = getString(R.string.nantokadic_trigger_error_prefix_of_other, args);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(value).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            case 8:
                prefix = "";
                if (data != null) {
                    String d = data.getString(KEY);
                    if (!TextUtils.isEmpty(d)) {
                        prefix = d;
                    }
                }
                args = new Object[1];
                args[0] = prefix;
                value = getString(R.string.nantokadic_trigger_error_other_is_prefix, args);
                DialogFactory.create(this).setTitle(R.string.nantokadic_title).setMessage(value).setPositiveButton(R.string.ok, null).show();
                Analytics.getInstance().logEvent(Analytics.EventType.ERROR_NANTOKA_TRIGGER, value, null);
                return;
            default:
                return;
        }
    }

    private void showErrorCode(int errorCode) {
        showValidationError(errorCode, null);
    }

    @Override
    public void onDismissed() {
        finish();
    }

    /**
     * The full-width conversion runs before validation, so the checks and the stored value both
     * see the converted text.
     */
    @Override
    public void onTextConfirmed(String text) {
        String converted = StringUtils.toFullWidth(text);
        TriggerCheckResult checkResult = validateTrigger(converted);
        if (TriggerCheckResult.getType(checkResult) == 0) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(originalTrigger, converted);
            // commit writes synchronously, so the new value is already stored when the activity
            // finishes.
            editor.commit();
            setResult(-1, new Intent());
            finish();
        } else if (TriggerCheckResult.getType(checkResult) == 7 || TriggerCheckResult.getType(checkResult) == 8) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY, TriggerCheckResult.getValue(checkResult));
            showValidationError(TriggerCheckResult.getType(checkResult), bundle);
        } else {
            showErrorCode(TriggerCheckResult.getType(checkResult));
        }
    }

    @Override
    public void onCancelled() {
        setResult(0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        originalTrigger = intent.getStringExtra(KEY);
        SharedPreferences prefGetter = PreferenceManager.getDefaultSharedPreferences(this);
        int[] prefixKeys = NantokaDicPrefs.prefixResIds;
        // The KEY extra must be present and name one of the five slot keys, since this array holds
        // exactly the four other slots.
        registeredTriggers = new String[4];
        int registeredCount = 0;
        for (int i = 0; i < prefixKeys.length; i += 1) {
            String key = getString(prefixKeys[i]);
            if (!originalTrigger.equals(key)) {
                String defaultValue = null;
                int resDefault = NantokaDicPrefs.prefixDefaultResIds[i];
                if (resDefault != 0) {
                    defaultValue = getString(resDefault);
                }
                registeredTriggers[registeredCount] = prefGetter.getString(key, defaultValue);
                registeredCount += 1;
            }
        }
        setTitle("");
        // The theme is set before super.onCreate so it applies to the views created there.
        setTheme(AppTheme.forApplication(this).getStyleFor(4));
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the dialog under this tag, so a new one
        // is shown only on first start.
        if (getSupportFragmentManager().findFragmentByTag(TRIGGER_DIALOG_TAG) == null) {
            NantokadicEditDialogFragment.newInstance(intent.getStringExtra(VALUE)).show(getSupportFragmentManager(), TRIGGER_DIALOG_TAG);
        }
    }
}
