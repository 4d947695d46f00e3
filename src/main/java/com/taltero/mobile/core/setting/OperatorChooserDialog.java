/*
 * A list preference for an operator code stored as a string under pref_operator. When nothing is
 * stored, initOperator and onAttached map the detected carrier to a code. initOperator only sets
 * the summary from it, and onAttached stores it with setValue. Picking a different entry shows a
 * confirmation dialog. OK loads the engine for the new code and updates the summary. Cancel,
 * dismissal or an IOException while loading restore the previous value.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.OperatorUtil;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

import java.io.IOException;

public final class OperatorChooserDialog extends ListPreference implements DialogInterface.OnClickListener {

	public OperatorChooserDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOperator();
	}
    
	private void initOperator() {
        Resources res = super.getContext().getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        final String operator_key = res.getString(R.string.pref_operator);
        // "-1" marks that no operator has been stored yet.
        String pref_code = pref.getString(operator_key, "-1");
        if (pref_code.equals("-1")) { //$NON-NLS-1$ //$NON-NLS-2$
            KeyboardSettings.OperatorType operator_type = OperatorUtil.detectCarrier();
            // Each recognised carrier type maps to a code from 1 to 4, and any other type maps to
            // 0.
            switch (operator_type) {
            case DCM:
                pref_code = "1"; //$NON-NLS-1$
                break;
            case KDDI:
                pref_code = "2"; //$NON-NLS-1$
                break;
            case SBM:
                pref_code = "3"; //$NON-NLS-1$
                break;
            case UNICODE:
                pref_code = "4"; //$NON-NLS-1$
                break;
            default:
                pref_code = "0"; //$NON-NLS-1$
                break;
            }
        }
        // A non-numeric stored string makes parseInt throw NumberFormatException.
        applyOperator(Integer.parseInt(pref_code));
	}

	/**
	 * A static helper that takes the instance explicitly. The OK listener calls it with
	 * OperatorChooserDialog.this.
	 */
	static void setOperatorFrom(OperatorChooserDialog _this, int pref_val) {
		_this.applyOperator(pref_val);
	}

	private void applyOperator(int pref_val) {
    	Resources res = super.getContext().getResources();
        String[] operators = res.getStringArray(R.array.setting_operator);
        // The summary index is the code minus one. For example, with a four-entry array, code 2
        // shows entries[1], while 0, 4 or any other out-of-range code shows the last entry.
        if (0 < pref_val && pref_val < operators.length) {
            setSummary(operators[pref_val - 1]);
        } else {
            setSummary(operators[operators.length - 1]);
        }
	}

	@Override
	public void onAttached() {

		super.onAttached();
		
        Resources res = super.getContext().getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        final String operator_key = res.getString(R.string.pref_operator);
        // The same detection as initOperator, but setValue also stores the detected code, so later
        // reads no longer see "-1".
        String pref_code = pref.getString(operator_key, "-1");
        if (pref_code.equals("-1")) { //$NON-NLS-1$ //$NON-NLS-2$
            KeyboardSettings.OperatorType operator_type = OperatorUtil.detectCarrier();
            switch (operator_type) {
            case DCM:
                setValue("1"); //$NON-NLS-1$
                break;
            case KDDI:
                setValue("2"); //$NON-NLS-1$
                break;
            case SBM:
                setValue("3"); //$NON-NLS-1$
                break;
            case UNICODE:
                setValue("4"); //$NON-NLS-1$
                break;
            default:
                setValue("0"); //$NON-NLS-1$
                break;
            }
        }
	}

	@Override
	public boolean callChangeListener(final Object newValue) {
		Logger.logVerbose(this, "onClick"); //$NON-NLS-1$
        final String current_value = getValue();
        // Reselecting the current entry shows no dialog, but super is still called.
        if (!newValue.equals(current_value)) {
        	// Both codes are parsed before the dialog appears, so the listeners use the values as
        	// they were at selection. current_value is kept as a string for restoring.
        	final int prevOperatorCode = Integer.parseInt(current_value);
        	final int newOperatorCode = Integer.parseInt((String) newValue);
            DialogFactory.newBuilder(getContext())
                    .setTitle(R.string.change_operator)
                    .setMessage(R.string.dialog_message_change_operator)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    	
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	final Context context = getContext();
                            // The summary updates after the engine loads. If loading throws an
                            // IOException, it is logged and the previous value is restored.
                            try {
								OperatorUtil.loadEngine(context, prevOperatorCode, newOperatorCode);
								setOperatorFrom(OperatorChooserDialog.this, newOperatorCode);
								Toast.makeText(context, R.string.message_done_changer_operator, Toast.LENGTH_SHORT)
								        .show();
							} catch (IOException e) {
								Logger.logErrorWithCause(this, "callChangeListener", e);
								setValue(current_value);
							}
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    	
                    	@Override
                    	public void onClick(DialogInterface dialog, int which)
                    	{
                    		// Restoring through setValue stores the old code again, overwriting
                    		// the value the framework stored when this method returned.
                    		setValue(current_value);
                    	}
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                        	setValue(current_value);
                        }
                    })
                    .show();
        }
		// The dialog does not block, so super's result is returned at once, whatever the user
		// later answers. The framework may store newValue before any button is pressed, and the
		// listeners above undo it on cancel or failure.
		return super.callChangeListener(newValue);
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}

}
