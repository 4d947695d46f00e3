/*
 * Imports or deletes user-dictionary words listed in a tab-separated text file while a dialog
 * shows progress. importFile does the background work: it detects the charset, counts lines to
 * size the progress bar, reopens the file, and reads a header starting with "!!" to pick a
 * part-of-speech table. It then passes each data line through parseLine and then registerOne or
 * deleteOne. The counters and a concurrent message queue are shared between that work and the
 * progress, cancel and result callbacks. Those callbacks redraw the counts and drain queued errors
 * into a capped history through flushMessages.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

final class DictionaryImportTask extends DictionaryTaskBase {
    /**
     * Set once registration fails hard; from then on, each parsed word is only counted as a
     * failure and is not registered.
     */
    private volatile boolean aborted;
    /** 登録に成功した数 */
    private volatile int successCount;
    /** スキップした数 */
    private volatile int skipCount;
    /** 登録に失敗した数 */
    private volatile int failCount;
    /** 該当件数：ファイルの行数 */
    private volatile int totalCount = -1;
    /** ユーザ辞書のインポートで発生したエラー */
    private final ConcurrentLinkedQueue messageQueue = new ConcurrentLinkedQueue();
    /** ユーザ辞書のインポートで発生したエラーの表示履歴 */
    private final List recentMessages = Collections.synchronizedList(new ArrayList());

    /**
     * totalCount starts at -1, takes the raw line count, and loses one for every header, blank,
     * comment or malformed line, so at the end it holds the number of word lines.
     */
    private ProgressBar progressBar;
    /** 単語 */
    private TextView wordText;
    /** 読み */
    private TextView readingText;
    /** 品詞 */
    private TextView partOfSpeechText;
    /** 登録した数 */
    private TextView successText;
    /** 登録に失敗した数 */
    private TextView failText;
    /** スキップした数 */
    private TextView skipText;
    /** 進捗中？終了？, 中止しました */
    private TextView messageText;
    /** the action button */
    private Button actionButton;
    /** 品詞が見つからず末尾が"$"の語をスキップするか */
    private final boolean skipUnknownEntries;
    /** インポートモード（true)か、削除モード（false） */
    private final boolean importMode;
    /** the text box for error reports */
    private TextView errorReportText;

    /**
     * Resets every progress view to empty or zero and sets the button to abort before any work
     * starts. In delete mode the success row is relabelled and the fail row is hidden, because
     * deleteOne counts only successes and skips.
     */
    DictionaryImportTask(Activity activity, boolean skipUnknownEntries, boolean importMode) {
        super(activity);
        this.skipUnknownEntries = skipUnknownEntries;
        this.importMode = importMode;
        progressBar = (ProgressBar) findView(R.id.Progress);
        progressBar.setProgress(0);
        wordText = (TextView) findView(R.id.Text);
        readingText = (TextView) findView(R.id.Reading);
        partOfSpeechText = (TextView) findView(R.id.PartOfSpeech);
        successText = (TextView) findView(R.id.Success);
        failText = (TextView) findView(R.id.Fail);
        skipText = (TextView) findView(R.id.Skip);
        messageText = (TextView) findView(R.id.Message);
        wordText.setText("");
        readingText.setText("");
        partOfSpeechText.setText("");
        successText.setText("0");
        failText.setText("0");
        skipText.setText("0");
        messageText.setText(R.string.msg_in_progress);
        actionButton = findDialogButton();
        actionButton.setText(R.string.abort);
        errorReportText = (TextView) findView(R.id.ErrorReport);
        // Empties the error history so flushMessages starts from nothing for this run.
        recentMessages.clear();
        if (importMode) {
            setTextResource(R.id.SuccessTitle, R.string.user_dic_registered_count);
            findView(R.id.FailRow).setVisibility(View.VISIBLE);
        } else {
            setTextResource(R.id.SuccessTitle, R.string.user_dic_delete_count);
            findView(R.id.FailRow).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the reader to its end and returns the number of lines, leaving the reader exhausted;
     * this is why importFile reopens the file before parsing.
     */
    private static int countLines(LineNumberReader reader) throws IOException {
        int r = 0;
        while (reader.readLine() != null) {

            r++;
        }
        return r;
    }

    /**
     * Builds a lookup from a part-of-speech name or number, as written in the file, to the 1-based
     * id used by Word. For the listed header prefixes, both hinshi[i] and the string of i + 1 map
     * to i + 1, so "1" and the first name both give 1. Otherwise the PC table is used: position i
     * maps to atokIdByPcIndex[i], entries below 1 are left out, and the keys are the PC name and
     * the PC number i + 1.
     */
    private HashMap buildPartOfSpeechMap(String header) {
        final HashMap r = new HashMap();
        if (header.startsWith("DICUTWINMOBILE") || header.startsWith("DICUTPPC")
                || header.startsWith("DICUTP2") || header.startsWith("DICUTP")) {
            final String[] hinshi = resources.getStringArray(R.array.part_of_speech);
            for (int i = 0; i < hinshi.length; i++) {
                final Integer index = Integer.valueOf(i + 1);
                r.put(hinshi[i], index); // MOBILE_ATOK
                r.put(Integer.toString(i + 1), index); // 品詞番号
            }
        } else {
            // PC
            final String[] hinshiMap = resources.getStringArray(R.array.part_of_speech_pc_atok);
            // Stops at the shorter of the two arrays so neither index runs past its end.
            final int size = Math.min(PartOfSpeechMapper.atokIdByPcIndex.length, hinshiMap.length);
            for (int i = 0; i < size; i++) {
                final int wordType = PartOfSpeechMapper.atokIdByPcIndex[i];
                if (wordType >= 1) {
                    final Integer index = Integer.valueOf(wordType); // MOBILE_ATOK
                    r.put(hinshiMap[i], index);
                    r.put(Integer.toString(i + 1), index); // PC ID
                }
            }
        }
        return r;
    }

    /**
     * A true result from removeWord counts as a success. A false result or an IOException counts
     * as a skip and returns false, which importFile publishes as a null word without aborting.
     */
    private boolean deleteOne(Word w) {
        try {
            if (dictionary.removeWord(w)) {

                successCount++;
                return true;
            }
        } catch (IOException e) {
            Logger.logErrorWithCause(this, "deleteOne", e);
        }
        skipCount++;
        return false;
    }

    /**
     * Reads up to three bytes and picks a charset from a byte order mark: FE FF or FF FE give
     * UTF-16 and EF BB BF gives UTF-8. Anything else, including a read of fewer than two bytes,
     * falls back to SJIS.
     */
    private static String detectCharset(FileDescriptor fd) throws IOException {
        // The descriptor stays the caller's: closing this stream would close it for the reads
        // that follow.
        final FileInputStream in = new FileInputStream(fd);
        final byte[] bom = new byte[3];
        final int len = in.read(bom);
        if (len < 2) {
            return "SJIS"; // return default code set
        }
        if ((bom[0] == (byte) 0xfe && bom[1] == (byte) 0xff)
                || (bom[0] == (byte) 0xff && bom[1] == (byte) 0xfe)) {
            return "UTF-16";
        }
        // Packs the three bytes unsigned into one int so the UTF-8 mark is one comparison; len is
        // checked because after a two-byte read the third byte is still zero.
        final int bom3 =
                (0xFF & bom[0]) << 16 | (0xFF & bom[1]) << 8 | (0xFF & bom[2]);
        if (len >= 3 && bom3 == 0x00ef_bbbf) {
            return "UTF-8";
        }
        return "SJIS";
    }

    /**
     * Logs the exception, queues the localized message for the error box, and always returns false
     * so callers can hand it back as the task result.
     */
    private boolean reportError(Exception e, int msg) {
        Logger.logDebug(this, e.getLocalizedMessage());
        messageQueue.add(getString(msg));
        return false;
    }

    /**
     * Splits a line on tabs into text, reading and part of speech. Lines with fewer than three
     * fields are dropped from totalCount and return null. An unknown part of speech longer than
     * one character is skipped when skipUnknownEntries is set and it ends with "$". Otherwise it
     * is looked up again without its last character, so "名詞*" as written by formatWord matches
     * "名詞". A part of speech that is still unknown is a failure with a queued message.
     */
    private Word parseLine(String line, Pattern p, Map hinshiMap) {
        String[] items = p.split(line);
        if (items.length < 3) {
            totalCount--;
            return null;
        }

        String text = items[0];
        String reading = items[1];
        String hinshi = items[2];

        Integer idx = (Integer) hinshiMap.get(hinshi);
        if (idx == null && hinshi.length() > 1) {
            if (skipUnknownEntries && hinshi.endsWith("$")) {
                skipCount++;
                return null;
            }
            idx = (Integer) hinshiMap.get(hinshi.substring(0, hinshi.length() - 1));
        }
        if (idx == null) {
            failCount++;
            messageQueue.add(resources.getString(R.string.err_user_dic_bad_hinshi) +
                    ":\n" + text + "\n" + reading + "\n" + hinshi);
            return null;
        }
        return new Word(text, reading, idx.intValue());
    }

    /**
     * Adds one word and updates the counters; it returns false only on result -1 or an
     * IOException, which makes importFile stop registering. Licensed builds call validateWord,
     * which in UserDictionaryManager adds without recording to the sync data; other builds call
     * registerWord.
     */
    private boolean registerOne(Word w) {
        try {
            final int r;
            if (CompatUtils.isLicensed()) {
                r = dictionary.validateWord(w);
            } else {
                r = dictionary.registerWord(w);
            }
            if (r < 0) {

                int message;
                // -6 is counted as a skip with no message; every other negative code is a failure.
                if (r == -6) {
                    // スキップとして数える
                    skipCount++;
                } else {
                    failCount++;
                    switch (r) {
                        // -1 queues only its message and returns false, which sets aborted. The
                        // other codes fall through to a message naming the word and return true,
                        // so the import goes on.
                        case -1:
                            message = R.string.word_reg_error_no_space;
                            messageQueue.add(resources.getString(message));
                            return false;
                        case -2:
                            message = R.string.word_reg_error_too_long_reading;
                            break;
                        case -3:
                            message = R.string.word_reg_error_invalid_reading;
                            break;
                        case -4:
                            message = R.string.word_reg_error_too_long_text;
                            break;
                        case -5:
                            message = R.string.word_reg_error_invalid_text;
                            break;
                        default:
                            message = R.string.word_reg_error_generic;
                            break;
                    }
                    // Word ids are 1-based, hence the - 1 when naming the part of speech.
                    String[] hinshi = resources.getStringArray(R.array.part_of_speech);
                    messageQueue.add(resources.getString(message) +
                            ":\n" + w.getReading() + "\n" + w.getText() + "\n" +
                            hinshi[w.getHinshi() - 1]);
                }
            } else {
                successCount++;
            }
            return true;
        } catch (IOException e) {
            messageQueue.add(resources.getString(R.string.err_user_dic_bad_state));
            return false;
        }
    }

    /**
     * Moves all queued messages into recentMessages and keeps only the newest 50. It shows them
     * newest first by inserting each at the front of the buffer, with a blank line between
     * entries: the history [a, b, c] is shown as c, b, a.
     */
    private void flushMessages() {
        if (messageQueue.isEmpty()) {
            return;
        }

        final StringBuilder buffer = new StringBuilder();
        // Iterating a Collections.synchronizedList requires holding its lock, and the drain and
        // trim are done under the same lock.
        synchronized (recentMessages) {
            for (;;) {
                String message = (String) messageQueue.poll();
                if (message == null) {
                    break;
                }
                recentMessages.add(message);
            }
            while (recentMessages.size() > 50) {
                recentMessages.remove(0);
            }
            for (Object e : recentMessages) {
                if (!TextUtils.isEmpty(buffer)) {
                    buffer.insert(0, "\n\n");
                }
                buffer.insert(0, e);
            }
        }
        errorReportText.setText(buffer);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return importFile((Uri[]) params);
    }

    /**
     * Only the first Uri is read. Returns TRUE on a normal end or on cancellation. Returns FALSE
     * when the file cannot be opened, lacks the "!!" header or fails to read, and queues a message
     * first on each of those paths.
     */
    protected Boolean importFile(Uri... files) {
        final Uri uri = files[0];
        final Pattern p = Pattern.compile("\t");
        LineNumberReader reader = null;
        try {
            final ContentResolver resolver = getContext().getContentResolver();
            ParcelFileDescriptor descr = resolver.openFileDescriptor(uri, "r");
            if (descr == null) {
                messageQueue.add(getString(R.string.err_file_not_found));
                return Boolean.FALSE;
            }
            final String encoding = detectCharset(descr.getFileDescriptor());
            reader = new LineNumberReader(new InputStreamReader(
                    new FileInputStream(descr.getFileDescriptor()), encoding));
            // The first pass only counts lines; closing and reopening the descriptor lets the
            // second reader start again at the top of the file.
            totalCount = countLines(reader);
            reader.close();
            descr.close();
            descr = resolver.openFileDescriptor(uri, "r");

            reader = new LineNumberReader(new InputStreamReader(
                    new FileInputStream(descr.getFileDescriptor()), encoding));
            String line = reader.readLine();
            // UTF-8の場合は先頭のBOMを読み飛ばす
            int x = encoding.equals("UTF-8") ? 1 : 0;
            // InputStreamReader keeps a UTF-8 byte order mark as the first character, so x shifts
            // both the "!!" check and the header substring by one.
            if (line == null || !line.startsWith("!!", x)) {
                messageQueue.add(getString(R.string.err_user_dic_bad_format));
                return Boolean.FALSE;
            }
            // The header line is not a word, so it is taken out of the total.
            totalCount--;

            // The text after "!!" chooses the name table in buildPartOfSpeechMap.
            final HashMap hinshiMap = buildPartOfSpeechMap(line.substring(2 + x));

            long lastNeedProgress = System.currentTimeMillis();
            for (;;) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Checked once per line, so a cancel takes effect before the next line is handled
                // and the result is TRUE.
                if (isCancelled()) {
                    return Boolean.TRUE;
                }
                if (line.length() == 0) {
                    // 空行
                    totalCount--;
                    continue;
                }

                Word w;
                // Lines starting with "!" are comments and leave the total just like blank lines
                // do.
                if (line.startsWith("!")) {
                    totalCount--;
                    continue;
                }
                w = parseLine(line, p, hinshiMap);

                // Each parsed word is published at once, as null when its operation failed, so the
                // word fields keep their last value. Lines that yield no word, and words after an
                // abort, only trigger a progress refresh at most every 500 ms.
                if (w != null) {
                    if (!aborted) {
                        if (importMode) {
                            if (!registerOne(w)) {
                                aborted = true;
                                w = null;
                            }
                        } else {
                            if (!deleteOne(w)) {
                                w = null;
                            }
                        }
                        publishProgress(new Word[] { w });
                        continue;
                    }
                    // After an abort, the remaining words are counted as failures so that the
                    // counters still add up toward totalCount.
                    failCount++;
                }
                if (lastNeedProgress + 500L < System.currentTimeMillis()) {
                    publishProgress(new Word[0]);
                    lastNeedProgress = System.currentTimeMillis();
                }
            }
        } catch (SecurityException e) {
            // Each exception type maps to its own message, and all of them return FALSE through
            // reportError.
            return Boolean.valueOf(reportError(e, R.string.err_msg_file_input_security));
        } catch (FileNotFoundException e) {
            return Boolean.valueOf(reportError(e, R.string.err_file_not_found));
        } catch (IOException e) {
            return Boolean.valueOf(reportError(e, R.string.err_user_dic_read_file));
        } catch (Exception e) {
            return Boolean.valueOf(reportError(e, R.string.msg_aborted));
        } finally {
            // Closes the second reader on every exit path; a close error is ignored because the
            // result is already decided.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // empty
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Final refresh for a cancelled task: counts and queued messages are shown, the status reads
     * aborted, and the button becomes close, which onClick turns into finishing the activity.
     */
    @Override
    protected void onCancelled() {
        updateProgress();
        flushMessages();
        messageText.setText(R.string.msg_aborted);
        actionButton.setText(R.string.close);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Word[]) values);
    }

    /**
     * r is not used: the bar is forced to 100 and the mode's end message is shown even when
     * importFile returned FALSE.
     */
    protected void showResult(Boolean r) {
        updateProgress();
        flushMessages();
        progressBar.setProgress(100);
        messageText.setText(importMode ? R.string.msg_end_import : R.string.msg_end_delete);
        actionButton.setText(R.string.close);
    }

    /**
     * Progress is handled lines over totalCount as an integer percentage: 30 handled out of 120
     * gives 30 * 100 / 120 = 25. When totalCount is zero or below, progress is 100 once anything
     * was handled and 0 otherwise, which avoids dividing by zero.
     */
    protected void updateProgress(Word... word) {
        final Word w = word.length > 0 ? word[0] : null;
        flushMessages();
        int progress = 0;
        int total = successCount + skipCount + failCount;
        if (totalCount <= 0) {
            progress = total > 0 ? 100 : 0;
        } else {
            progress = total * 100 / totalCount;
        }
        progressBar.setProgress(progress);
        successText.setText(String.valueOf(successCount));
        skipText.setText(String.valueOf(skipCount));
        failText.setText(String.valueOf(failCount));
        if (w != null) {
            wordText.setText(w.getText());
            readingText.setText(w.getReading());
            // getHinshi is 1-based, so it is shifted down by one to index partOfSpeechNames.
            partOfSpeechText.setText(partOfSpeechNames[w.getHinshi() - 1]);
        }
    }

}
