/*
 * Shows a titled list of menu choices and reports the id of the picked choice to the fragment that
 * opened it. newInstance packs the title, labels and ids into the fragment arguments and records
 * the caller as target fragment. onCreateDialog reads them back, checks that both lists exist and
 * have the same length, and maps a tapped row index to the id at that same index.
 */
package com.taltero.mobile.core.dldic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import dialog.DialogFactory;

import java.util.ArrayList;

public class DictionaryMenuDialog extends DialogFragment {
	/**
	 * Implemented by the target fragment to receive the id paired with the tapped row.
	 */
	interface MenuItemListener {
		void onMenuItemSelected(int itemId);
	}

	static DictionaryMenuDialog newInstance(Fragment target, String title, final ArrayList labels, final ArrayList itemIds) {
		DictionaryMenuDialog ret = new DictionaryMenuDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putStringArrayList("labels", labels);
		// Storing the menu in arguments rather than fields lets the framework rebuild the same
		// dialog after the fragment is recreated.
		args.putIntegerArrayList("itemIds", itemIds);
		ret.setArguments(args);
		ret.setTargetFragment(target, 0);
		return ret;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString("title");
		final ArrayList labels = args.getStringArrayList("labels");
		final ArrayList itemIds = args.getIntegerArrayList("itemIds");
		if (labels == null) {
			throw new IllegalArgumentException("labels is null");
		} else if (itemIds == null) {
			throw new IllegalArgumentException("itemIds is null");
		} else if (labels.size() != itemIds.size()) {
			throw new IllegalArgumentException("labels.size() != itemIds.size()");
		}
		
		AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
		builder.setTitle(title);
		builder.setItems((CharSequence[])labels.toArray(new String[]{}), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Fragment fragment = getTargetFragment();
				// A target that does not implement the listener gets no callback, but the tap
				// still closes the dialog as setItems lists do.
				if (fragment instanceof MenuItemListener) {
					((MenuItemListener)fragment).onMenuItemSelected((Integer)itemIds.get(which));
				}
			}
		});

		return builder.create();
	}
}
