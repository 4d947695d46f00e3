/*
 * Writes user-dictionary words to a document URI as UTF-16LE text while updating a progress
 * dialog. onPreExecute collects the words (all entries, or those at the given indexes) and fixes
 * totalCount. doInBackground then writes a header and each word through formatWord, publishing
 * progress after every word. The counters and error text are volatile because the background
 * writer sets them while the progress and result callbacks read them. Success is judged only by
 * errorMessage being null.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ProgressBar;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

final class WordExportTask extends DictionaryTaskBase {
    private volatile String errorMessage;
    /**
     * Null means export every word; otherwise these are the dictionary positions to export, in
     * this order.
     */
    private final int[] indexes;
    private final String[] pcPartOfSpeechNames;
    /**
     * Counts every visited entry, including null words; successCount counts only the words
     * actually written.
     */
    private volatile int processedCount;
    private volatile int successCount;
    private volatile int totalCount;
    private final ArrayList words = new ArrayList();

    /**
     * Resets every dialog field and relabels the dialog button as abort.
     */
    public WordExportTask(Activity activity, int[] indexes) {
        super(activity);
        this.indexes = indexes;
        this.pcPartOfSpeechNames = this.resources.getStringArray(R.array.part_of_speech_pc_atok);
        ((ProgressBar) findView(R.id.Progress)).setProgress(0);
        setTextValue(R.id.Text, "");
        setTextValue(R.id.Reading, "");
        setTextValue(R.id.PartOfSpeech, "");
        setTextValue(R.id.ErrorReport, "");
        setTextValue(R.id.Success, "0");
        setTextResource(R.id.Message, R.string.msg_in_progress);
        findDialogButton().setText(R.string.abort);
    }

    /**
     * Checks for cancellation before each word and stops quietly, leaving a partial file. Null
     * entries are counted as processed but not written, and every iteration publishes its word,
     * possibly null.
     */
    private void writeWords(Writer writer) throws IOException {
        int i = 0;
        int count = this.words.size();
        while (i < count) {
            if (isCancelled()) {
                return;
            }
            Word word = (Word) this.words.get(i);
            if (word != null) {
                writer.write(DictionaryTaskBase.formatWord(word, this.pcPartOfSpeechNames));
                this.successCount++;
            }
            this.processedCount++;
            publishProgress(new Word[]{word});
            i++;
        }
    }

    /**
     * Logs the cause, stores the user-facing message for showResult, and returns false as the task
     * result.
     */
    private boolean handleError(Exception e, int resId) {
        Logger.logDebug(this, e.getLocalizedMessage());
        this.errorMessage = getString(resId);
        return false;
    }

    /**
     * Only the first URI is used. Catches run from most to least specific: SecurityException, then
     * FileNotFoundException before its parent IOException, then any other exception with the
     * aborted message.
     */
    protected Boolean exportTo(Uri... uris) {
        Uri uri = uris[0];
        Writer writer = null;
        OutputStream stream = null;
        try {
            ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(uri, "w");
            stream = new FileOutputStream(descriptor.getFileDescriptor());
            // The BOM bytes go straight to the stream before anything passes through the writer,
            // so they come first in the file.
            writer = new BufferedWriter(new OutputStreamWriter(stream, Charset.forName("UTF-16LE")));
            // UTF-16LE byte order mark
            stream.write(new byte[]{-1, -2});
            // Header lines end in CRLF, and a blank line separates them from the word entries.
            writer.write("!!ATOK_TANGO_TEXT_HEADER_1\r\n");
            writer.write("!!\u4e00\u89a7\u51fa\u529b\r\n");
            writer.write("!!\u5358\u8a9e\u7a2e\u985e;\u767b\u9332\u5358\u8a9e(*)\r\n");
            writer.write("!!\u51fa\u529b\u65e5\u6642;");
            // Timestamp with a two-digit year, formatted in the device's default locale and time
            // zone.
            writer.write(new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date()));
            writer.write("\r\n\r\n");
            writeWords(writer);
            return Boolean.TRUE;
        } catch (SecurityException e) {
            return handleError(e, R.string.err_msg_file_output_security);
        } catch (FileNotFoundException e) {
            return handleError(e, R.string.err_msg_file_edit_open);
        } catch (IOException e) {
            return handleError(e, R.string.err_msg_file_output);
        } catch (Exception e) {
            return handleError(e, R.string.msg_aborted);
        } finally {
            // Closing the writer flushes its buffer and closes the stream under it; the stream is
            // closed directly only when no writer was created. Close errors are ignored.
            if (writer != null || stream != null) {
                try {
                    if (writer != null) {
                        writer.close();
                    } else {
                        stream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The Boolean is not consulted; an export stopped by cancellation also leaves errorMessage
     * null.
     */
    protected void showResult(Boolean result) {
        if (this.errorMessage == null) {
            ((ProgressBar) findView(R.id.Progress)).setProgress(100);
            setTextResource(R.id.Message, R.string.msg_end_export);
        } else {
            setTextValue(R.id.ErrorReport, this.errorMessage);
            setTextResource(R.id.Message, R.string.msg_aborted_by_error);
        }
        findDialogButton().setText(R.string.close);
    }

    protected void updateProgress(Word... words) {
        ((ProgressBar) findView(R.id.Progress)).setProgress(this.totalCount <= 0 ? this.processedCount > 0 ? 100 : 0 : (100 * this.processedCount) / this.totalCount);
        setTextValue(R.id.Success, Integer.toString(this.successCount));
        Word word = words[0];
        // Null entries update only the counters and leave the previous word's fields on screen;
        // getHinshi is treated as 1-based.
        if (word != null) {
            setTextValue(R.id.Text, word.getText());
            setTextValue(R.id.Reading, word.getReading());
            setTextValue(R.id.PartOfSpeech, this.partOfSpeechNames[word.getHinshi() - 1]);
        }
    }

    @Override
    protected void onCancelled() {
        setTextResource(R.id.Message, R.string.msg_aborted);
        findDialogButton().setText(R.string.close);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean) result);
    }

    /**
     * Runs before the background step, so the word list and totalCount are fixed before writing
     * starts.
     */
    @Override
    protected void onPreExecute() {
        if (this.indexes == null) {
            int length = this.dictionary.getWordCount();
            for (int i = 0; i < length; i++) {
                this.words.add(this.dictionary.getWord(i));
            }
        } else {
            for (int idx : this.indexes) {
                this.words.add(this.dictionary.getWord(idx));
            }
        }
        this.totalCount = this.words.size();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Word[]) values);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return exportTo((Uri[]) params);
    }
}
