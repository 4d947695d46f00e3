/*
 * Asks the user to agree before contacts are picked and reports the answer to the hosting activity
 * through ContactPickerCallback. Agreeing with the checkbox ticked stores false under the confirm
 * preference, which shouldShowConfirm then returns instead of its default true. Disagreeing or
 * cancelling the dialog reports a cancellation. If the activity does not implement the callback,
 * no answer reaches it.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;
import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;

public class ContactPickerConfirmDialog extends DialogFragment
{
    /**
     * The host activity implements this. Agree calls onContactPickerConfirmed, while disagree or
     * cancel calls onContactPickerCancelled.
     */
    interface ContactPickerCallback
    {

        public abstract void onContactPickerCancelled();

        public abstract void onContactPickerConfirmed();
    }


    public ContactPickerConfirmDialog()
    {
    }


    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = DialogFactory.createBuilder(activity);
        builder.setTitle(R.string.contackpicker_title);
        final View v = LayoutInflater.from(activity).inflate(R.layout.contact_picker_confirm, null);
        builder.setView(v);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int i)
            {
                // The checkbox is read only at click time, from the inflated layout that the
                // listener captured.
                CompoundButton checkbox = (CheckBox)v.findViewById(R.id.checkbox);
                onAgreeConfirmed(checkbox.isChecked());
            }
        });
        builder.setNegativeButton(R.string.notagree, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                notifyCancel();
            }

        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        // Cancelling the dialog, for example with back, gives the same result as the disagree
        // button.
        notifyCancel();
    }

    private void notifyCancel()
    {
        FragmentActivity activity = getActivity();
        if(activity instanceof ContactPickerCallback)
        {
            ((ContactPickerCallback)activity).onContactPickerCancelled();
        }
    }

    private void onAgreeConfirmed(boolean flag)
    {
        // The preference is written before the callback runs, so the callback already sees
        // shouldShowConfirm return false.
        if(flag)
        {
            Logger.logWarning("isChecked");
            PreferenceWriter preferencewriter = new PreferenceWriter(getContext());
            preferencewriter.putBoolean(R.string.pref_contact_picker_confirm_show, false);
            preferencewriter.commit2();
        }
        FragmentActivity activity = getActivity();
        if(activity instanceof ContactPickerCallback)
        {
            ((ContactPickerCallback)activity).onContactPickerConfirmed();
        }
    }

    static boolean shouldShowConfirm(Context context)
    {
        // Defaults to true, so the dialog keeps showing until the user agrees with the box ticked.
        return (new PreferenceReader(context)).getBoolean(R.string.pref_contact_picker_confirm_show, true);
    }
}
