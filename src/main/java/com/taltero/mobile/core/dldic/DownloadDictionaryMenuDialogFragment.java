/*
 * Dialog that lists menu labels and reports the chosen item's id to the fragment that opened it.
 * newInstance stores the title, labels and ids in the arguments and makes the caller the target
 * fragment. onCreateDialog checks both lists, and a click at position which sends
 * itemIds.get(which) to onMenuItemSelected.
 */
package com.taltero.mobile.core.dldic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.taltero.mobile.core.dialog.AlertDialogFactory;

import java.util.ArrayList;

/**
 * 辞書編集のメニューダイアログ
 */
public class DownloadDictionaryMenuDialogFragment extends DialogFragment {

    /**
     * インスタンスを生成する
     *
     * @param target
     *            ターゲットフラグメント
     * @param title
     *            タイトル
     * @param labels
     *            項目ラベル
     * @param itemIds
     *            各項目に対応する識別子
     * @return {@link DownloadDictionaryMenuDialogFragment}
     */
    static DownloadDictionaryMenuDialogFragment newInstance(
            final Fragment target,
            final String title,
            final ArrayList<String> labels,
            final ArrayList<Integer> itemIds) {
        // Everything is kept in the arguments bundle and the target fragment rather than in
        // fields, so the dialog can rebuild the same content after recreation.
        final DownloadDictionaryMenuDialogFragment fragment
                = new DownloadDictionaryMenuDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putStringArrayList("labels", labels);
        bundle.putIntegerArrayList("itemIds", itemIds);
        fragment.setArguments(bundle);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final String title = bundle.getString("title");
        final ArrayList<String> labels = bundle.getStringArrayList("labels");
        final ArrayList<Integer> itemIds = bundle.getIntegerArrayList("itemIds");

        if (labels == null) {
            throw new IllegalArgumentException("labels is null");
        }
        if (itemIds == null) {
            throw new IllegalArgumentException("itemIds is null");
        }
        // labels and itemIds are parallel: position i of labels is shown and itemIds.get(i) is
        // reported, so both must have the same size.
        if (labels.size() != itemIds.size()) {
            throw new IllegalArgumentException("labels.size() != itemIds.size()");
        }

        final AlertDialog.Builder builder
                = AlertDialogFactory.createBuilder(getActivity());
        builder.setTitle(title);
        builder.setItems((CharSequence[]) labels.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The listener is not kept in a field. If getTargetFragment() is not a MenuSelectionListener, a
                // click does nothing.
                final Fragment fragment = getTargetFragment();
                if (fragment instanceof MenuSelectionListener) {
                    ((MenuSelectionListener) fragment).onMenuItemSelected(itemIds.get(which));
                }
            }
        });

        return builder.create();
    }

    /**
     * Implemented by the target fragment, which receives the id from itemIds, not the row
     * position.
     */
    interface MenuSelectionListener {
        public void onMenuItemSelected(int itemId);
    }
}
