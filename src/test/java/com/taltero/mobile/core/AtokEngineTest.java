/*
 * Tests AtokEngine's shared lifecycle and conversion path. open loads the raw engine
 * configuration, opens the process-wide instance and returns its open count. convert optionally
 * types keys, converts forward and returns the candidates. The fixture clears the static
 * engineLoader before each test and releases until the count reaches zero after it. Each test
 * therefore starts with a closed engine and no word session left from another test.
 */
package com.taltero.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;

import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AtokEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtokEngine engine = AtokEngine.getInstance();

    /** Opens the engine as the app does: the raw configuration, then the shared instance. */
    private int open() throws IOException {
        final DictionaryConfig config;
        // try-with-resources closes the raw resource stream once the config is built, before the
        // engine opens.
        try (InputStream in = context.getResources().openRawResource(R.raw.atokengine)) {
            config = PropertiesDictionaryConfig.create(in);
        }
        return engine.open(context, config, AtokEngine.getLicense());
    }

    private List<String> convert(String keys) {
        // An empty string converts what is already composed, so a test can type and check the
        // preedit first.
        if (!keys.isEmpty()) {
            assertTrue(engine.inputString(keys));
        }
        assertTrue(engine.convertForward());
        return Arrays.asList(engine.getConversionResult().getCandidates());
    }

    /** The engine keeps its word session for the process; each test has its own files dir. */
    @Before
    public void forgetWordSession() throws ReflectiveOperationException {
        final Field session = AtokEngine.class.getDeclaredField("engineLoader");
        session.setAccessible(true);
        // Setting the static field to null drops the session built for an earlier test, so
        // getEngineSession builds a new one.
        session.set(null, null);
    }

    @After
    public void releaseEngine() throws IOException {
        // release returns the remaining open count, so looping until 0 undoes any number of opens
        // a test left behind.
        while (engine.release() > 0) {
        }
    }

    @Test
    public void typesConvertsAndCommitsKatakana() throws IOException {
        assertEquals(1, open());
        assertTrue(engine.inputString("kanji"));
        assertEquals("かんじ", engine.getPreedit());
        assertEquals(AtokEngine.InputMode.BEFORE_CONVERT, engine.getInputState());

        final List<String> candidates = convert("");
        // The candidate is found by text, not position, since its rank is not fixed; the list is
        // printed if it is missing.
        final int index = candidates.indexOf("カンジ");
        assertTrue(candidates.toString(), index >= 0);
        assertTrue(engine.selectCandidate(index));
        assertEquals("カンジ", engine.getPreedit());
        assertTrue(engine.commitAll());

        assertEquals("カンジ", engine.getCommitted());
        assertEquals("かんじ", engine.getCommittedReading());
        assertEquals(AtokEngine.InputMode.BEFORE_INPUT, engine.getInputState());
    }

    @Test
    public void registeredWordsComeBackAsCandidatesForTheirReading() throws IOException {
        open();
        final EngineSession words = AtokEngine.getEngineSession(context);
        // A negative result from addWord means failure, so >= 0 counts as added.
        assertTrue(words.addWord(new Word("かんじ", "漢字", 1)) >= 0);
        // a character Shift-JIS lacks crosses the engine escaped and comes back whole
        assertTrue(words.addWord(new Word("かんじ", "感じ😀", 1)) >= 0);
        assertTrue(words.learnWord(words.getName()));
        // The words are saved under the session's name first, and setupDictionaries loads them
        // before the conversion.
        engine.setupDictionaries(context);

        final List<String> candidates = convert("kanji");
        assertTrue(candidates.toString(), candidates.containsAll(Arrays.asList("漢字", "感じ😀")));
    }

    @Test
    public void committedConversionIsLearnedAcrossReopen() throws IOException {
        open();
        final List<String> first = convert("kanji");
        assertEquals("かんじ", first.get(0));
        engine.selectCandidate(first.indexOf("カンジ"));
        engine.commitAll();
        // Learning data is saved before release so the reopened engine can rank カンジ first.
        engine.saveLearningData();
        engine.release();

        open();
        assertEquals("カンジ", convert("kanji").get(0));
    }

    @Test
    public void brokenLearningFileIsMovedAsideAndTheEngineStillOpens() throws IOException {
        final File learning = new File(context.getFilesDir(), "learning.dat");
        learning.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(learning)) {
            out.write("not a learning file".getBytes("UTF-8"));
        }

        assertEquals(1, open());
        assertFalse(learning.exists());
        assertTrue(new File(learning.getPath() + ".bak").exists());
        assertTrue(engine.inputString("a"));
    }

    @Test
    public void openIsSharedAndTheLastReleaseCloses() throws IOException {
        assertEquals(1, open());
        // A second open only raises the count; the release to 1 leaves the engine usable, and only
        // the release to 0 closes it, after which calls throw IllegalStateException.
        assertEquals(2, open());
        assertEquals(1, engine.release());
        assertTrue(engine.inputString("ka"));
        assertEquals(0, engine.release());
        try {
            engine.getPreedit();
            fail("closed engine answered");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void releaseWithoutOpenLeavesTheNextOpenWorking() throws IOException {
        // Release on a closed engine returns 0 rather than going negative, and the next open still
        // counts from 1.
        assertEquals(0, engine.release());
        assertEquals(1, open());
        assertTrue(engine.inputString("a"));
    }

    @Test
    public void languageSwitchWhileComposingRetypesTheKeys() throws IOException {
        open();
        engine.setLanguage(AtokEngine.InputLanguage.JAPANESE);
        engine.inputString("kanji");

        // Switching to English mid-composition keeps the typed keys, so the preedit shows the raw
        // letters instead of kana.
        assertTrue(engine.setLanguage(AtokEngine.InputLanguage.ENGLISH));
        assertEquals("kanji", engine.getPreedit());
        assertEquals(AtokEngine.InputLanguage.ENGLISH, engine.getLanguage());
    }
}
