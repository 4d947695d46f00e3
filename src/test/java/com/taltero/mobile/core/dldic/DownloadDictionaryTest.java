/*
 * Tests the downloaded-dictionary flow against a sample provider app that SampleDicProviderApp
 * installs into the Robolectric device. The settings screen lists the provider and enables it, the
 * scanner service writes its words to a file and records it in the dictionary index, and the
 * running input method starts that scanner and then converts with the new word. scan() waits by
 * sleeping and polling the eternal preference flag the scanner sets when done.
 */
package com.taltero.mobile.core.dldic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.example.imeapp.dldic.sample.SampleDicProviderApp;
import com.example.imeapp.dldic.sample.SampleDicProviderService;
import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadDictionaryTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private String provider;

    @Before
    public void installProvider() {
        // an input method an earlier test left behind in this JVM is not running on a fresh device
        ReflectionHelpers.setStaticField(BaseAtokInputMethodService.class, "instance", null);
        // install returns the provider's identifier, which the tests use as the saved preference
        // value and as the dictionary file's base name.
        provider = SampleDicProviderApp.install(context);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File dictionaryDir() {
        return new File(DictionaryIndex.getDictionaryDir(context));
    }

    /** Runs the scanner service until its first scan has finished. */
    private void scan() throws InterruptedException {
        ServiceController<DownloadDictionaryService> controller =
                Robolectric.buildService(DownloadDictionaryService.class).create();
        // Polls up to 300 rounds of 20 ms, about 6 s, running main-looper work each round, until
        // the updated flag in the eternal preferences turns true.
        boolean updated = false;
        for (int i = 0; i < 300 && !updated; i++) {
            idle();
            Thread.sleep(20);
            updated = context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0)
                    .getBoolean(context.getString(R.string.pref_dic_download_updated), false);
        }
        // The service is destroyed before the assert, so a timed-out scan still shuts it down.
        controller.destroy();
        assertTrue("scan did not finish", updated);
    }

    private static List<String> items(ListView list) {
        // Adapter items are compared by toString, which for these lists gives the dictionary
        // label.
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(items);
    }

    @Test
    public void screenListsTheProviderDictionaryAndATapInstallsIt() {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class).setup().get();
        DownloadDictionaryDialogFragment.showSettings(panel);
        idle();
        // The add button opens the list of dictionaries available from installed providers.
        panel.findViewById(R.id.add).performClick();
        idle();

        ListView available = panel.findViewById(android.R.id.list);
        assertEquals(Collections.singletonList(SampleDicProviderApp.LABEL), items(available));
        // Tapping the one available item saves the provider into the first download slot and
        // returns to the settings fragment.
        shadowOf(available).performItemClick(0);
        idle();

        assertEquals(provider, PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_dic_download_1), ""));
        // back on the settings screen, which lists the installed dictionary
        assertTrue(panel.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof DownloadDictionaryFragment);
        ListView installed = panel.findViewById(android.R.id.list);
        assertEquals(Collections.singletonList(SampleDicProviderApp.LABEL), items(installed));
    }

    @Test
    public void enabledDictionaryIsWrittenWithItsIndexAndRemovedOnceDropped() throws Exception {
        // Saving the provider as the only enabled dictionary is what the scan acts on.
        DownloadDictionaryService.saveDictionaries(context, Collections.singletonList(provider));
        scan();

        File dictionary = new File(dictionaryDir(), provider + ".aad");
        // The file holds exactly the provider's words as UTF-8, and the index holds one record
        // with that file name and the sample app's version code.
        assertEquals(SampleDicProviderService.WORDS,
                new String(Files.readAllBytes(dictionary.toPath()), StandardCharsets.UTF_8));
        // loadDictionaries returns a raw List, so each record is cast to DictionaryRecord.
        List records = DictionaryIndex.loadDictionaries(context);
        assertEquals(1, records.size());
        assertEquals(provider + ".aad", ((dictionary.DictionaryRecord) records.get(0)).fileName);
        assertEquals(SampleDicProviderApp.VERSION_CODE, ((dictionary.DictionaryRecord) records.get(0)).versionCode);

        // Clearing the eternal preferences resets the updated flag; otherwise the second scan
        // would see the old true and return before this scan ran.
        context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0).edit().clear().commit();
        DownloadDictionaryService.saveDictionaries(context, Collections.emptyList());
        // With no dictionary enabled, the scan deletes the file and empties the index.
        scan();
        assertFalse(dictionary.exists());
        assertTrue(DictionaryIndex.loadDictionaries(context).isEmpty());
    }

    /** Starts input on an editor, as Android does when the input method's editor gets focus. */
    private static void startInput(AtokInputMethodService ime) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText editor = new EditText(activity);
        EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(editor.onCreateInputConnection(info), info);
        idle();
    }

    @Test
    public void inputMethodStartsTheScannerAndItsNextInputConvertsWithTheDownloadedWord() throws Exception {
        DownloadDictionaryService.saveDictionaries(context, Collections.singletonList(provider));
        ServiceController<AtokInputMethodService> ime = Robolectric.buildService(AtokInputMethodService.class).create();
        try {
            startInput(ime.get());
            // Starting input makes the input method start the scanner service, which the shadow
            // application records instead of running.
            assertEquals(DownloadDictionaryService.class.getName(),
                    shadowOf(context).getNextStartedService().getComponent().getClassName());
            // The scanner is then run here by hand until its scan finishes.
            scan();
            // A second startInput lets the input method pick up the newly written dictionary, so
            // the engine can convert with it.
            startInput(ime.get());

            AtokEngine engine = AtokEngine.getInstance();
            // The romaji kougen must now convert to the word the sample provider supplies.
            assertTrue(engine.inputString("kougen"));
            assertTrue(engine.convertForward());
            List<String> candidates = Arrays.asList(engine.getConversionResult().getCandidates());
            assertTrue(candidates.toString(), candidates.contains("高原"));
        } finally {
            ime.destroy();
        }
    }
}
