/*
 * Keeps six input histories (symbols, emoticons, pictographs, sentence pairs, code list, Unicode
 * symbols) in one process-wide instance, loaded lazily on the first getHistory call and written
 * back by save. Each list stores entries oldest first but is read newest first through
 * IndexedList; re-adding an entry moves it to the newest slot, and a full list drops its oldest
 * entry. load reads history.dat and, if any step throws, retries from history.txt, while save
 * writes only history.dat, in the same list order that load reads. Empty lists are seeded with
 * defaults from LabelUtils when requested.
 */
package com.taltero.mobile.core.common;

import android.content.Context;

import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.keyboard.LabelUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import app.prefs.PreferenceReader;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 各種履歴のクラス
 */
public final class InputHistory
{
    /** インスタンスは１つ */
    private static InputHistory instance;
    /**
     * All six lists are null until load runs; getHistory and save test only symbolHistory as the
     * loaded marker, which works because load assigns all six together.
     */
    private HistoryList symbolHistory;
    private HistoryList emoticonHistory;
    private HistoryList pictographHistory;
    private PairHistoryList sentenceHistory;
    private HistoryList codeHistory;
    private HistoryList unicodeHistory;

    /**
     * 全ての入力履歴を削除する
     * @param context コンテキスト
     */
    public static void clearHistory(final Context context) {
        // Both files are deleted, so the next load finds no history to fall back to.
        context.deleteFile(FILENAME_BIN);
        context.deleteFile(FILENAME_TXT);
        // Dropping the instance makes the next getInstance build a new one, which finds neither
        // file and so starts with empty lists, reseeded with defaults when requested.
        instance = null;
    }

    /**
     * 絵文字の入力履歴を削除して保存する
     *
     * @param context コンテキスト
     */
    static void clearAndSave(final Context context)
    {
        // getHistory triggers the lazy load first, so the clear acts on loaded data and a later
        // load cannot overwrite it.
        final InputHistory history = InputHistory.getInstance();

        // clear marks the list dirty, which lets save get past its nothing-changed check; a later
        // getHistory for pictographs reseeds defaults into the empty list if the input method
        // service is running.
        history.getHistory(KeyboardType.SYMBOL_PICTOGRAPH, context).clear();
        history.save(context);
    }

    /**
     * 履歴を保持するデータ構造interface
     */
    public interface IndexedList
    {
        /**
         * リスト要素を返す
         * @param index インデックス（0=最新の要素）
         * @return 要素
         */
        CharSequence get(int index);

        /**
         * リストの要素数を返す
         * @return 要素数
         */
        int size();
    }

    /**
     * 履歴のListをラップするデータ構造
     */
    public static class HistoryList implements IndexedList {
        /**
         * InputHistory.load sets this from preferences before reading the file, so truncation
         * during load uses the configured limit.
         */
        protected int maxSize = DEFAULT_HISTORY_MAX;    // リストに保持する最大サイズ
        /**
         * Ordered oldest first: index 0 is the oldest entry and the last index is the newest.
         */
        protected final ArrayList<CharSequence> items = new ArrayList<>();
        /**
         * Set by every change and cleared by load and writeList, so save can skip writing when no
         * list has changed.
         */
        protected boolean dirty;

        /**
         * クリア
         */
        public void clear()
        {
            dirty = true;
            items.clear();
        }

        protected void load(final String data)
        {
            dirty = false;
            items.clear();
            // Empty lines are skipped and only the first maxSize non-empty lines are kept; with
            // maxSize 2 and data "a\n\nb\nc\n" the list becomes [a, b].
            final String[] source = data.split("\n");
            for (int i = 0; i < source.length; i++)
            {
                if (items.size() < maxSize && source[i].length() > 0)
                {
                    items.add(source[i]);
                }
            }
        }

        /**
         * リストに要素を追加する
         * @param item 要素
         */
        public void add(final CharSequence item)
        {
            dirty = true;

            final int size = items.size();
            // A match is removed and re-appended so it becomes the newest, and nothing is evicted;
            // with items [a, b, c], adding b gives [a, c, b].
            for (int i = 0; i < size; i++)
            {
                if (items.get(i).equals(item))
                {
                    items.remove(i); // 同じ物があれば移動して
                    items.add(item);

                    return;
                }
            }

            // ない場合には
            if (size >= maxSize)
            {
                // A full list evicts its oldest entry at index 0 before appending; with maxSize 3
                // and [a, c, b], adding d gives [c, b, d].
                items.remove(0);
            }

            items.add(item);
        }

        protected String serialize()
        {
            final StringBuilder sb = new StringBuilder();
            for (final CharSequence item : items)
            {
                sb.append(item);
                sb.append("\n");
            }
            return sb.toString();
        }

        @Override
        public CharSequence get(final int i)
        {
            // Index 0 maps to the last element, so callers see the newest first; an index outside
            // 0 to size-1 makes ArrayList throw.
            return items.get(items.size() - i - 1);
        }

        @Override
        public int size()
        {
            return items.size();
        }
    }

    /**
     * 入力文と漢字文の２ペアを保持するリスト
     */
    public static final class PairHistoryList extends HistoryList {
        /**
         * Parallel to items: values.get(i) belongs to items.get(i), so every add, remove and clear
         * must touch both lists at the same index.
         */
        private final ArrayList<CharSequence> values = new ArrayList<>();

        @Override
        public void clear()
        {
            super.clear();
            values.clear();
        }

        @Override
        protected void load(final String data)
        {
            dirty = false;
            items.clear();
            values.clear();
            // The -1 limit keeps empty pieces, so blank lines inside multi-line values survive;
            // each record is a line count, a key line, then that many value lines.
            final String[] source = data.split("\n", -1);
            int index = 0;
            // Worked example: "2\nabc\nx\ny\n" splits into five pieces; one record yields key abc
            // with value "x\ny" and leaves index at 4, and then 4 + 2 < 5 fails and the loop ends.
            while (index + 2 < source.length)
            {
                int count;
                try
                {
                    count = Integer.parseInt(source[index++]);
                }
                catch (final NumberFormatException e)
                {
                    // A non-numeric count ends loading and keeps the pairs already read.
                    break;
                }
                if (index + count > source.length)
                {
                    break;
                }
                final String key = source[index++];
                final StringBuilder value = new StringBuilder();
                for (int i = 0; i < count - 1; i++)
                {
                    value.append(source[index++]);
                    value.append("\n");
                }
                value.append(source[index++]);

                // Pairs with an empty key or value are dropped, and once maxSize pairs are held,
                // any further records are read but ignored.
                if (items.size() < maxSize && key.length() > 0 && values.size() < maxSize && value.length() > 0)
                {
                    items.add(key);
                    values.add(value.toString());
                }
            }
        }

        @Override
        protected String serialize()
        {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items.size(); i++)
            {
                final CharSequence key = items.get(i);
                final CharSequence value = values.get(i);
                // The count written is the number of lines the value spans, matching what load and
                // readPairList consume; a value "x\ny" writes 2.
                sb.append(value.toString().split("\n", -1).length);
                sb.append("\n");
                sb.append(key);
                sb.append("\n");
                sb.append(value);
                sb.append("\n");
            }

            return sb.toString();
        }

        /**
         * ２つ組みの履歴を返す
         * @param i index
         * @return ２つ組み
         */
        public CharSequence getValue(final int i)
        {
            // Uses the same newest-first index mapping as get, so getValue(i) is the value paired
            // with get(i).
            return values.get(items.size() - i - 1);
        }

        /**
         * ２つ組みを追加
         * @param key   キー
         * @param value バリュー
         */
        public void addPair(final CharSequence key, final CharSequence value)
        {
            dirty = true;
            final int size = items.size();
            for (int i = 0; i < size; i++)
            {
                // A pair matches only when both key and value are equal; the same key with a
                // different value is stored as a separate entry.
                if (items.get(i).equals(key)
                        && values.get(i).equals(value))
                {
                    items.remove(i); // 同じ物があれば移動して
                    items.add(key);
                    values.remove(i); // 同じ物があれば移動して
                    values.add(value);

                    return;
                }
            }

            // ない場合には
            if (size >= maxSize)
            {
                // Evicting from both lists keeps keys and values aligned at the same index.
                items.remove(0);
                values.remove(0);
            }

            items.add(key);
            values.add(value);
        }
    }

    // シングルトン
    private InputHistory() {
    }

    /**
     * インスタンス取得
     */
    public static InputHistory getInstance() {
        if (instance == null) {
            instance = new InputHistory();
        }
        return instance;
    }

    private static final String FILENAME_BIN = "history.dat";
    private static final String FILENAME_TXT = "history.txt";

    /**
     * Passed as the default to getParsedInt when load reads the limits, and used as the starting
     * limit of every HistoryList.
     */
    private static final int DEFAULT_HISTORY_MAX = 30;    // リストに保持する最大サイズ

    // プライベートメソッド
    private void load(final Context context) {
        symbolHistory = new HistoryList();
        emoticonHistory = new HistoryList();
        pictographHistory = new HistoryList();
        sentenceHistory = new PairHistoryList();
        codeHistory = new HistoryList();
        unicodeHistory = new HistoryList();

        final PreferenceReader pref = new PreferenceReader(context);

        // All six limits come from the same pref_history_symbol_max setting; Math.max raises zero
        // or negative values to 1.
        symbolHistory.maxSize = Math.max(1, pref.getParsedInt(R.string.pref_history_symbol_max, DEFAULT_HISTORY_MAX));
        emoticonHistory.maxSize = Math.max(1, pref.getParsedInt(R.string.pref_history_symbol_max, DEFAULT_HISTORY_MAX));
        pictographHistory.maxSize = Math.max(1, pref.getParsedInt(R.string.pref_history_symbol_max, DEFAULT_HISTORY_MAX));
        sentenceHistory.maxSize = Math.max(1, pref.getParsedInt(R.string.pref_history_symbol_max, DEFAULT_HISTORY_MAX));
        codeHistory.maxSize = Math.max(1, pref.getParsedInt(R.string.pref_history_symbol_max, DEFAULT_HISTORY_MAX));
        unicodeHistory.maxSize = Math.max(1, pref.getParsedInt(R.string.pref_history_symbol_max, DEFAULT_HISTORY_MAX));

        FileInputStream is = null;
        LineNumberReader reader = null;
        FileInputStream txtIs = null;
        LineNumberReader txtReader = null;
        try {
            // まずdatファイルから読み込む
            is = context.openFileInput(FILENAME_BIN);
            reader = new LineNumberReader(new InputStreamReader(is));
            // The read order must match the write order in save, because the file has no section
            // markers: each section is a count line followed by its entries.
            readTextList(reader, symbolHistory);
            readTextList(reader, emoticonHistory);
            readTextList(reader, pictographHistory);
            readPairList(reader, sentenceHistory);
            readTextList(reader, codeHistory);
            readTextList(reader, unicodeHistory);
        } catch (final Exception e) {
            Logger.logErrorWithCause(this, "read", e);

            // テキストファイルから読み込みを試みる
            try {
                txtIs = context.openFileInput(FILENAME_TXT);
                txtReader = new LineNumberReader(new InputStreamReader(txtIs));
                readTextList(txtReader, symbolHistory);
                readTextList(txtReader, emoticonHistory);
                readTextList(txtReader, pictographHistory);
                readPairList(txtReader, sentenceHistory);
                readTextList(txtReader, codeHistory);
                readTextList(txtReader, unicodeHistory);
            } catch (final Exception ee) {
                Logger.logErrorWithCause(this, "read", ee);
            }
        } finally {
            // Closing the reader also closes the stream under it; the raw stream is closed
            // directly only when the reader was never built.
            if (reader != null || is != null) {
                try {
                    if (reader != null) {
                        reader.close();
                    } else {
                        is.close();
                    }
                } catch (final IOException ee) {
                }
            }
            if (txtReader != null || txtIs != null) {
                try {
                    if (txtReader != null) {
                        txtReader.close();
                    } else {
                        txtIs.close();
                    }
                } catch (final IOException ee) {
                }
            }
        }
    }

    private void readTextList(final LineNumberReader r, final HistoryList h) throws IOException {
        // A missing line at end of file makes parseInt throw, and load catches this as a failed
        // read.
        final int count = Integer.parseInt(r.readLine());
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(r.readLine());
            sb.append('\n');
        }
        h.load(sb.toString());
    }

    private void readPairList(final LineNumberReader r, final PairHistoryList h) throws IOException {
        final int count = Integer.parseInt(r.readLine());
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each pair is a line count c followed by c + 1 lines, the key and then c value lines,
            // which is the record layout that PairHistoryList.load parses.
            final int c = Integer.parseInt(r.readLine());
            sb.append(c);
            sb.append('\n');
            for (int j = 0; j < c + 1; j++) {
                sb.append(r.readLine());
                sb.append('\n');
            }
        }
        h.load(sb.toString());
    }

    private static void writeList(final Writer w, final String name, final HistoryList h)
            throws IOException {
        // For a pair list, size counts pairs rather than lines, which is what readPairList expects
        // as its outer count.
        w.write(h.size() + "");
        w.write('\n');
        w.write(h.serialize());
        // Clearing dirty here marks a list as saved as soon as its text is handed to the writer,
        // before close flushes it.
        h.dirty = false;
    }

    /**
     * 履歴を返す
     *
     * @param type    キーボードタイプ
     * @param context コンテキスト
     * @return 履歴
     */
    public HistoryList getHistory(final KeyboardType type, final Context context) {
        // The first call loads every list from file; later calls reuse the loaded lists.
        if (symbolHistory == null) {
            load(context);
        }
        switch (type) {
            case SYMBOL_GENERAL: {
                final HistoryList list = symbolHistory;
                if (list.size() == 0) {
                    // Adding in reverse order makes the first default the newest, so get(0)
                    // returns DEFAULT_SYMBOLS[0]; seeding through add marks the list dirty, so the
                    // next save writes the defaults.
                    for (int i = LabelUtils.DEFAULT_SYMBOLS.length - 1; i >= 0; i--) {
                        list.add(LabelUtils.DEFAULT_SYMBOLS[i]);
                    }
                }

                return list;
            }
            case SYMBOL_EMOTICON: {
                final HistoryList list = emoticonHistory;
                if (list.size() == 0) {
                    for (int i = LabelUtils.DEFAULT_EMOTICONS.length - 1; i >= 0; i--) {
                        list.add(LabelUtils.DEFAULT_EMOTICONS[i]);
                    }
                }

                return list;
            }
            case SENTENCE_INPUT:
                return sentenceHistory;
            case CODE_LIST:
                return codeHistory;
            case SYMBOL_PICTOGRAPH: {
                final HistoryList list = pictographHistory;
                final BaseAtokInputMethodService imService = BaseAtokInputMethodService.getInstance();
                // Without a running input method service, an empty pictograph list is returned
                // unseeded and the next call tries again.
                if (list.size() == 0 && imService != null) {
                    final String[] history;

                    // The operator type picks the default set; any operator other than KDDI or SBM
                    // gets the DCM set.
                    switch (imService.getSettings().getOperatorType()) {
                        case DCM:
                            history = LabelUtils.DEFAULT_PICTOGRAPHS_DCM;
                            break;
                        case KDDI:
                            history = LabelUtils.DEFAULT_PICTOGRAPHS_KDDI;
                            break;
                        case SBM:
                            history = LabelUtils.DEFAULT_PICTOGRAPHS_SBM;
                            break;
                        default:
                            history = LabelUtils.DEFAULT_PICTOGRAPHS_DCM;
                            break;
                    }

                    for (int i = history.length - 1; i >= 0; i--) {
                        list.add(history[i]);
                    }
                }

                return list;
            }
            case SYMBOL_UNICODE: {
                final HistoryList list = unicodeHistory;
                if (list.size() == 0) {
                    final String[] history = LabelUtils.getDefaultUnicodeSymbols();
                    for (int i = history.length - 1; i >= 0; i--) {
                        list.add(history[i]);
                    }
                }

                return list;
            }
            default:
                // Other keyboard types get a new empty list that this instance does not hold, so
                // anything added to it is never saved.
                return new HistoryList();
        }
    }

    /**
     * 現在の履歴を保存する
     * @param context コンテキスト
     */
    public void save(final Context context) {
        // Nothing was loaded, so there is nothing to write, and the file is not overwritten with
        // empty lists.
        if (symbolHistory == null) {
            return;
        }

        if (!symbolHistory.dirty
                && !emoticonHistory.dirty
                && !pictographHistory.dirty
                && !sentenceHistory.dirty
                && !codeHistory.dirty
                && !unicodeHistory.dirty) {
            return;
        }

        Writer os = null;
        try {
            // MODE_PRIVATE replaces the whole file, so all six lists are rewritten even when only
            // one changed; history.txt is never written here.
            os = new BufferedWriter(new OutputStreamWriter(
                    context.openFileOutput(FILENAME_BIN, Context.MODE_PRIVATE)));
            writeList(os, "symbol", symbolHistory);
            writeList(os, "emoticon", emoticonHistory);
            writeList(os, "pictgraph", pictographHistory);
            writeList(os, "sentence", sentenceHistory);
            writeList(os, "codelist", codeHistory);
            writeList(os, "unicode", unicodeHistory);
        } catch (final IOException e) {
            Logger.logErrorWithCause(this, "save", e);
        } finally {
            if (os != null) {
                try {
                    // Closing the BufferedWriter flushes buffered text to the file; an error on
                    // close is ignored.
                    os.close();
                } catch (final IOException e) {
                }
            }
        }
    }
}
