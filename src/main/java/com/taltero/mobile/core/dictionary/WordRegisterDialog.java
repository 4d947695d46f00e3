/*
 * DialogFragment for adding a new user-dictionary word or editing an existing one, using reading,
 * output-text and part-of-speech inputs. newInstance stores the target index (-1 for a new word)
 * and the initial values as arguments, and onCreateDialog builds the form from them. When the
 * dialog is shown, the positive button gets its own click handler, so a failed registration leaves
 * the dialog open. A click opens the user dictionary, updates or registers the word, commits and
 * closes it, and maps negative results to message resources. Outcomes reach the host activity
 * through WordRegisterListener. On success the dialog is dismissed and, unless the device is
 * rooted, a background thread may send the word.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.emoji.EmojiUtil;
import com.justsystems.atokmobile.pv.service.R;

import app.sync.WordSender;
import dialog.DialogFactory;

import java.io.IOException;

public class WordRegisterDialog extends androidx.fragment.app.DialogFragment {

    public static final String TAG = "i";

    /**
     * Callbacks from this dialog to its host activity. Each call is skipped when the activity does
     * not implement this interface.
     */
    interface WordRegisterListener {

        void onRegisterSuccess();

        void onRegisterError(int strResId);

        void onDialogDismissed();
    }


    private static final String EXTRA_MODIFY_INDEX = "extra_modify_index";
    private static final String EXTRA_TEXT = "extra_text";

    public static View createCooperationView(Context context) {
        ScrollView scroll = new ScrollView(context);
        TextView text = new TextView(context);
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounding to the nearest pixel. For example, density 2.0 gives
        // (int)(10 + 0.5) = 10, and density 1.5 gives (int)(7.5 + 0.5) = 8.
        int padding = (int) (5 * scale + 0.5f);
        text.setPadding(padding, padding, padding, padding);
        text.setText(StringUtils.loadRawText(
                context, R.raw.atok_request_for_cooperation));
        scroll.addView(text);
        return scroll;
    }

    private void bindRequestButton(View view) {
        Button button = (Button) view.findViewById(R.id.ButtonRequestCooperation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request message goes through notifyError, so the host activity decides how
                // to show it.
                notifyError(R.string.request_cooperation);
            }
        });
    }

    private void bindSendCheck(View view) {
        sendCheck = (CheckBox) view.findViewById(R.id.SendResistWordCheck);
        // 初めてチェックされた場合、メッセージ表示
        sendCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the box does nothing.
                if (!isChecked) {
                    return;
                }
                Context context = getActivity();
                final Resources res = context.getResources();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String pref = res.getString(R.string.pref_send_registword_check_first);
                // The preference defaults to true, so the first check ever shows the request
                // message and flips the preference to false; later checks show nothing.
                if (sp.getBoolean(pref, true)) {
                    sp.edit().putBoolean(pref, false).apply();
                    notifyError(R.string.request_cooperation);
                }
            }
        });
    }

    private static final String EXTRA_PART_OF_SPEECH = "extra_part_of_speech";
    private static final String EXTRA_READING = "extra_reading";

    /**
     * 指定された内容で、新しいダイアログを生成。
     */
    static WordRegisterDialog newInstance(int modifyTargetIndex, String text, String reading, int partOfSpeech) {
        WordRegisterDialog dialog = new WordRegisterDialog();

        Bundle args = new Bundle();
        args.putInt(EXTRA_MODIFY_INDEX, modifyTargetIndex);
        args.putString(EXTRA_TEXT, text);
        args.putString(EXTRA_READING, reading);
        args.putInt(EXTRA_PART_OF_SPEECH, partOfSpeech);
        dialog.setArguments(args);

        return dialog;
    }

    static WordRegisterDialog newAddDialog() {
        // -1 as the index selects add mode. The -1 part of speech is not read, because
        // onCreateDialog restores it only in modify mode.
        return newInstance(-1, "", "", -1);
    }

    static WordRegisterDialog newModifyDialog(int index, Word w) {
        String reading = w.getReading();
        String text = w.getText();
        // Word stores the part of speech from 1 while spinner positions start at 0, so hinshi 1
        // becomes position 0. registerWord adds the 1 back.
        return newInstance(index, text, reading, w.getHinshi() - 1);
    }

    /**
     * Assigned only by bindSendCheck, so it stays null on rooted devices.
     */
    private CheckBox sendCheck;
    private EditText readingEdit;
    private EditText textEdit;
    /**
     * Read from the arguments in onCreateDialog; any value of 0 or more means the word at that
     * index is being modified.
     */
    private int modifyIndex = -1;
    private Spinner posSpinner;

    private boolean submitInput() {
        // 読みと出力語
        String readStr = readingEdit.getText().toString();
        String textStr = textEdit.getText().toString();
        // 品詞
        int posIndex = posSpinner.getSelectedItemPosition();
        return registerWord(readStr, textStr, posIndex);
    }

    private boolean registerWord(final String readStr, final String textStr, final int posIndex) {
        UserDictionary ud = UserDictionary.open(getActivity());
        try {
            int ret;
            // Converts the spinner position back to the 1-based part of speech that Word uses, for
            // example position 0 becomes 1.
            Word w = new Word(readStr, textStr, posIndex + 1);

            if (modifyIndex >= 0) {
                ret = ud.updateWord(modifyIndex, w);
            } else {
                ret = ud.registerWord(w);
            }
            // A negative result means the word was not stored. Each known code picks a specific
            // message. Codes -3 and -5 are refined by checking the input, so an empty reading with
            // -3 shows the empty-reading message instead of the invalid-reading one.
            if (ret < 0) {
                int strId;
                switch (ret) {
                    case -2:
                        strId = R.string.word_reg_error_too_long_reading;
                        break;
                    case -3:
                        if (readStr.length() == 0) {
                            strId = R.string.word_reg_error_empty_reading;
                        } else {
                            strId = R.string.word_reg_error_invalid_reading;
                        }
                        break;
                    case -4:
                        strId = R.string.word_reg_error_too_long_text;
                        break;
                    case -5:
                        if (textStr.length() == 0) {
                            strId = R.string.word_reg_error_empty_text;
                        } else {
                            strId = R.string.word_reg_error_invalid_text;
                        }
                        break;
                    case -6:
                        strId = R.string.word_reg_error_already_exist;
                        break;
                    case -1:
                        strId = R.string.word_reg_error_no_space;
                        break;
                    // Any other negative code gets a generic message whose wording depends on
                    // whether the dialog is adding or modifying a word.
                    default:
                        strId = (modifyIndex >= 0)
                                ? R.string.word_mod_error_generic
                                : R.string.word_reg_error_generic;
                }
                notifyError(strId);
                return false;
            }

            // Commit runs only when the engine accepted the word. An IOException from update,
            // register or commit is reported as the I/O error.
            ud.commit();
        } catch (IOException e) {
            int codeAbort = R.string.user_dic_error_io;
            final int strId = codeAbort;
            notifyError(strId);
            return false;
        } finally {
            // The dictionary is closed on every path through the try, including the early false
            // return after an error message.
            ud.close();
        }

        return true;
    }

    private void sendRegistWordIfChecked() {
        // 送信フラグを確認
        if (!sendCheck.isChecked()) {
            return;
        }
        // Reads the current field contents when called, not values captured at registration.
        String readStr = readingEdit.getText().toString();
        String textStr = textEdit.getText().toString();

        // Adds 1 to get the same 1-based part of speech used for registration before mapping it to
        // a name for sending.
        int posIndex = posSpinner.getSelectedItemPosition() + 1;
        String pos = PartOfSpeechMapper.getPcPartOfSpeechName(posIndex, getActivity());
        WordSender.sendRegisterWord(readStr, textStr, pos);

    }

    private void notifyError(int errStrId) {
        // Messages are dropped when the host activity does not implement the listener.
        if (getActivity() instanceof WordRegisterListener) {
            ((WordRegisterListener) getActivity()).onRegisterError(errStrId);
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogFactory.create(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.word_register, null, false);

        // 読み入力欄
        readingEdit = (EditText) content.findViewById(R.id.TextRead);
        readingEdit.setPrivateImeOptions("ATOK_WordRegister_TextRead");
        textEdit = (EditText) content.findViewById(R.id.TextWord);
        if (EmojiUtil.isEmojiEnabled()) {
            // emoji入力の抑止
            textEdit.getInputExtras(true).putBoolean("notAllowEmoji", true);
        }
        posSpinner = (Spinner) content.findViewById(R.id.SpinnerPos);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            getActivity(), R.array.part_of_speech,
            R.layout.support_simple_spinner_dropdown_item );
        posSpinner.setAdapter(adapter);
        // デフォルトの値
        posSpinner.setSelection(0);
        // Re-read from the arguments each time the dialog is built, so add or modify mode survives
        // the fragment being recreated.
        modifyIndex  = getArguments().getInt(EXTRA_MODIFY_INDEX, -1);
        boolean modify = (modifyIndex >= 0);
        builder.setTitle(modify
            ? R.string.word_reg_title_modify
            : R.string.word_reg_title);
        // No listener is given here. The real handler is installed in onShow and replaces the
        // button's default dismissing click, so the dialog closes only after a successful submit.
        builder.setPositiveButton(modify
            ? R.string.word_reg_modify
            : R.string.register, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // On rooted devices the checkbox and request button get no listeners, and sendCheck stays
        // unassigned. The send thread below is not started there either.
        if (!CompatUtils.isRooted()) {
            bindSendCheck(content);
            bindRequestButton(content);
        }

        builder.setView(content);
        builder.setCancelable(false);

        // In modify mode the fields are prefilled; missing text arguments become empty strings and
        // a missing part of speech selects position 0.
        if (modify) {
            String reading = getArguments().getString(EXTRA_READING);
            if (reading == null) {
                reading = "";
            }
            readingEdit.setText(reading);
            String text = getArguments().getString(EXTRA_TEXT);
            if (text == null) {
                text = "";
            }
            textEdit.setText(text);
            int index = getArguments().getInt(EXTRA_PART_OF_SPEECH, 0);
            posSpinner.setSelection(index);
        }

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(final DialogInterface shown) {
                // The button lookup below needs an AlertDialog; any other dialog type is left with
                // its default buttons.
                if (!(shown instanceof AlertDialog)) {
                    return;
                }

                AlertDialog wrapper = (AlertDialog) shown;
                View buttonOK = wrapper.getButton(Dialog.BUTTON_POSITIVE);
                if (buttonOK != null) {
                    buttonOK.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // A false result means an error has already been reported to the host,
                            // so the dialog stays open for correction.
                            if (!canSubmit(WordRegisterDialog.this)) {
                                return;
                            }
                            // On success the host is notified before the dialog is dismissed, and
                            // sending starts after both.
                            if (getActivity() instanceof WordRegisterListener) {
                                ((WordRegisterListener) getActivity()).onRegisterSuccess();
                            }
                            shown.dismiss();
                            // root環境ではWordSenderを呼ばない
                            if (!CompatUtils.isRooted()) {
                                // 別スレッドで送信処理を実行
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sending runs off the UI thread after dismissal, reading
                                        // the field values the dialog still holds.
                                        runSendRegistWord(WordRegisterDialog.this);
                                    }
                                }).start();
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The host is told about every dismissal, whether it comes from Cancel or from a
        // successful submit.
        if (getActivity() instanceof WordRegisterListener) {
            ((WordRegisterListener) getActivity()).onDialogDismissed();
        }
    }

    /**
     * Static entry points that the anonymous listeners call instead of reaching the private
     * members directly.
     */
    static boolean canSubmit(WordRegisterDialog d) {
        return d.submitInput();
    }

    static void runSendRegistWord(WordRegisterDialog d) {
        d.sendRegistWordIfChecked();
    }

    static void showMessage(WordRegisterDialog d, final int msgid) {
        d.notifyError(msgid);
    }
}
