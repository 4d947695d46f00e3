/*
 * Base for dialog tasks that work on the user dictionary. The constructor caches resources and
 * part-of-speech names, opens the dictionary, and wires the dialog button to this task. A click
 * cancels a running task or, when cancel fails, finishes the activity. Subclasses reach views and
 * strings through the small helpers.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.ParallelTask;
import com.justsystems.atokmobile.pv.service.R;

import java.io.IOException;

abstract class DictionaryTaskBase extends ParallelTask implements View.OnClickListener {
    /** リソース */
    protected final Resources resources;
    /** 品詞名配列 */
    protected final String[] partOfSpeechNames;
    /** ユーザ辞書のエンジンラッパ */
    protected final UserDictionary dictionary;
    private final Activity activity;

    /**
     * Each task opens its own dictionary; releaseDictionary commits it and closes it.
     */
    protected DictionaryTaskBase(Activity activity) {
        this.activity = activity;
        resources = activity.getResources();
        partOfSpeechNames = resources.getStringArray(R.array.part_of_speech);
        dictionary = UserDictionary.open(activity);
        Button button = findDialogButton();
        button.setText(R.string.abort);
        button.setOnClickListener(this);
    }

    /**
     * 単語を「読み\t表記\tPC品詞名*\r\n」の一行に変換する
     */
    protected static String formatWord(Word row, String[] names) {
        // Maps the 1-based id through pcIndexByAtokId to a 1-based PC index, then subtracts one to
        // index names. For example, id 3 reads pcIndexByAtokId[2], and if that holds 5, names[4]
        // is used.
        int pcId = PartOfSpeechMapper.pcIndexByAtokId[row.getHinshi() - 1] - 1;
        return row.getReading() + "\t" + row.getText() + "\t" + names[pcId] + "*\r\n";
    }

    /**
     * ユーザ辞書を確定して閉じる
     */
    void releaseDictionary() {
        // A failed commit is ignored so that close still runs.
        try {
            dictionary.commit();
        } catch (IOException e) {
            // empty
        }
        dictionary.close();
    }

    protected final void finishActivity() {
        activity.finish();
    }

    protected final View findView(int resId) {
        return activity.findViewById(resId);
    }

    protected final Button findDialogButton() {
        return (Button) findView(R.id.dlgButton);
    }

    protected final Context getContext() {
        return activity;
    }

    protected final String getString(int resId) {
        return resources.getString(resId);
    }

    /**
     * This setter and setTextValue both do nothing when the layout lacks the view.
     */
    protected final void setTextResource(int resId, int text) {
        TextView tv = (TextView) activity.findViewById(resId);
        if (tv != null) {
            tv.setText(text);
        }
    }

    protected final void setTextValue(int resId, CharSequence text) {
        TextView tv = (TextView) activity.findViewById(resId);
        if (tv != null) {
            tv.setText(text);
        }
    }

    @Override
    public final void onClick(View v) {
        // ボタンのクリック
        if (cancel(true)) {
            // 実行中ならキャンセルのみ
        } else {
            // cancel(true) returned false, so there is nothing left to cancel and the button acts
            // as close.
            finishActivity();
        }
    }
}
