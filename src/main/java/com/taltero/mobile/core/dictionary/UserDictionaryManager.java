/*
 * Wraps the engine's user dictionary and mirrors word changes into the sync data through
 * SyncSettings. Word edits go through engineHandle; removals and updates are followed by
 * learnWord(getName()), the same call commit makes, while registerWord and validateWord skip it.
 * selectedIndex caches the word count and registrationCount caches the engine's registration
 * count, and each change resets the matching cache to -1 so that the next getter reloads it.
 * restore and reload work on the registrations held by engine.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.ReflectionFileWriter;
import com.justsystems.atokmobile.pv.service.R;

import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;
import sync.SyncSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ユーザ辞書を管理し、変更を同期データにも反映するクラス。
 */
public class UserDictionaryManager extends UserDictionary {
    /** AtokEngine上の登録数のキャッシュ */
    private int registrationCount = -1;

    /**
     * 同期データと同期用リフレクションファイルの消去
     */
    private void syncReflectionFile() {
        // Unlicensed builds keep no sync data, so there is nothing to clear.
        if (!CompatUtils.isLicensed()) {
            return;
        }
        final Context context = BaseAtok.getContext();
        SyncSettings.getInstance(context).clear();
        new ReflectionFileWriter(context, R.string.reflection_file_last).delete();
    }

    /**
     * Reads the engine configuration from a raw resource and returns null on an IOException;
     * getWeight and restore then stop early.
     */
    private DictionaryConfig loadEngineData(Context context) {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(R.raw.atokengine);
            DictionaryConfig engineData = PropertiesDictionaryConfig.create(is);
            return engineData;
        } catch (IOException ex) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * The result code is passed on so that only a non-negative add is recorded as an addition.
     */
    private int addWordAndSync(Word word) {
        final int i = engineHandle.addWord(word);
        syncAdded(i, word);
        return i;
    }

    /**
     * Adds and syncs the word, then persists with learnWord; a failed learnWord turns a successful
     * add into -1.
     */
    private int registerWordChecked(Word word) {
        if (engineHandle == null) {
            return -1;
        }
        selectedIndex = -1;
        final int r = addWordAndSync(word);
        if (r >= 0 && !engineHandle.learnWord(engineHandle.getName())) {
            return -1;
        }
        return r;
    }

    private boolean clearAll() {
        // The value of isEmpty() is taken as the outcome of clearing, and the sync data is wiped
        // only when it is true.
        final boolean r = engineHandle.isEmpty();
        if (r) {
            syncReflectionFile();
        }
        return r;
    }

    private boolean deleteAt(int index) {
        // The word is read before the delete so that the removed entry can be passed to the sync
        // data.
        Word w = engineHandle.getWord(index);
        boolean r = engineHandle.deleteCandidate(index);
        if (r && w != null) {
            syncRemoved(w);
        }
        return r;
    }

    private boolean deleteWord(Word word) {
        boolean r = engineHandle.removeWord(word);
        if (r) {
            syncRemoved(word);
        }
        return r;
    }

    private boolean removeRegistration(int index) throws IOException {
        if (engine == null) {
            return false;
        }
        // The cached count is invalidated because the set of registrations changes.
        registrationCount = -1;
        return engine.deleteRegistration(index);
    }

    private Word getRegistration(int index) {
        if (engine == null) {
            return null;
        }
        return engine.getRegistration(index);
    }

    private void syncAdded(int code, final Word word) {
        if (!CompatUtils.isLicensed()) {
            // 試用版では同期しない
            return;
        }
        if (code >= 0) {
            SyncSettings.getInstance(BaseAtok.getContext()).addWord(word);
        }
    }

    private void syncRemoved(final Word word) {
        if (!CompatUtils.isLicensed()) {
            // 試用版では同期しない
            return;
        }
        SyncSettings.getInstance(BaseAtok.getContext()).removeWord(word);
    }

    @Override
    public boolean removeWord(int index) throws IOException {
        if (engineHandle == null) {
            return false;
        }

        selectedIndex = -1;
        boolean r;
        // -1 removes all words and any other index removes one entry; in both cases true needs the
        // removal and learnWord to succeed.
        if (-1 == index) {
            // 全削除
            r = clearAll();
        } else {
            // 個別削除
            r = deleteAt(index);
        }
        if (r && engineHandle.learnWord(engineHandle.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean removeWord(Word word) {
        if (engineHandle == null) {
            return false;
        }
        selectedIndex = -1;
        if (deleteWord(word) && engineHandle.learnWord(engineHandle.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public Word getWord(int index) {
        if (engineHandle == null) {
            return null;
        }
        return engineHandle.getWord(index);
    }

    @Override
    public int getWordCount() {
        // A value below zero means the count is stale and is reloaded; with no engine handle, 0 is
        // returned and nothing is cached.
        if (selectedIndex < 0) {
            if (engineHandle == null) {
                return 0;
            }
            selectedIndex = engineHandle.getCount();
        }
        return selectedIndex;
    }

    @Override
    double getWeight(Context context) {
        int count = getWordCount();
        if (count == 0) {
            return 0;
        }
        DictionaryConfig engineData = loadEngineData(context);
        if (engineData == null) {
            return 0;
        }
        final String userDic =
                context.getFilesDir().getAbsolutePath() + File.separator +
                        engineData.getSyncFilePath();
        // Uses the size of the .tmp file first, and falls back to the main file when the .tmp file
        // is missing or empty.
        int size = 0;
        try {
            FileInputStream is = new FileInputStream(userDic + ".tmp");
            size = is.available();
            is.close();
        } catch (IOException e) {
            size = 0;
        }
        if (size == 0) {
            try {
                FileInputStream is = new FileInputStream(userDic);
                size = is.available();
                is.close();
            } catch (IOException e) {
                size = 0;
            }
        }
        // 重み付けは辞書ファイルのサイズを512KBに対する割合で表す
        double w = size / (512.0 * 1024) * 100.0;
        // The weight is the file size as a percentage of 512 KB: 262144 bytes gives 262144 /
        // 524288 * 100 = 50.0.
        return w;
    }

    @Override
    public int updateWord(int index, Word word) {
        if (engineHandle == null) {
            return -1;
        }
        selectedIndex = -1;
        // When the old entry cannot be removed, nothing is registered and -1 is returned.
        if (!deleteAt(index)) {
            // updateは上書き保存として振舞う
            return -1;
        }

        return registerWordChecked(word);
    }

    @Override
    public int registerWord(Word word) {
        if (engineHandle == null) {
            return -1;
        }
        selectedIndex = -1;
        return addWordAndSync(word);
    }

    @Override
    int validateWord(Word word) throws IOException {
        if (engineHandle == null) {
            return -1;
        }
        selectedIndex = -1;
        // Unlike registerWord, this does not record the word in the sync data; reload records
        // accepted words itself in batches.
        return engineHandle.addWord(word);
    }

    @Override
    public void commit() {
        if (engineHandle != null) {
            engineHandle.learnWord(engineHandle.getName());
        }
    }

    @Override
    public void restore(Context context) {
        // Nothing is done when the engine holds no registrations.
        int r = getRegistrationCount();
        if (r == 0) {
            return;
        }
        try {
            // An error here is ignored so that the user-word file is still deleted.
            removeRegistration(-2);
        } catch (IOException e) {
        }

        final String dict = context.getFilesDir().getAbsolutePath() + File.separator;
        final DictionaryConfig engineData = loadEngineData(context);
        if (engineData == null) {
            return;
        }
        final File udicFile = new File(dict + engineData.getUserwordFilePath());
        if (udicFile.exists()) {
            udicFile.delete();
        }
        return;
    }

    @Override
    public void reload() {
        int count = getWordCount();
        if (count > 0) {
            try {
                // -1 removes every word, so the registrations are loaded into an empty dictionary.
                removeWord(-1);
            } catch (IOException e) {
            }
        }
        int regCount = getRegistrationCount();
        if (regCount == 0) {
            return;
        }
        // AtokEngine内の登録語をユーザ辞書へ登録し、同期データにもまとめて反映する
        List<Word> wordList = new ArrayList<Word>();
        // Walks the registrations from last to first. -1 ends the walk, other negative results
        // skip the word, and accepted words go to SyncSettings in a batch once more than 100 have
        // collected, that is after 101 words. This path does not check the license.
        for (int i = regCount - 1; i >= 0; i--) {
            Word word = getRegistration(i);
            int result;
            try {
                result = validateWord(word);
                if (result == -1) {
                    break;
                }
                if (result < 0) {
                    continue;
                }
                wordList.add(word);
                if (wordList.size() > 100) {
                    SyncSettings.getInstance(BaseAtok.getContext()).addWords(wordList);
                    wordList.clear();
                }
            } catch (IOException e) {
            }
        }
        if (wordList.size() > 0) {
            SyncSettings.getInstance(BaseAtok.getContext()).addWords(wordList);
            wordList.clear();
        }
        // Commits only when at least one word ended up in the dictionary.
        if (getWordCount() > 0) {
            commit();
        }
    }

    public int getRegistrationCount() {
        // The count is cached after the first lookup; with no engine, 0 is returned and nothing is
        // cached.
        if (registrationCount < 0) {
            if (engine == null) {
                return 0;
            }
            registrationCount = engine.getRegistrationCount();
        }
        return registrationCount;
    }

}
