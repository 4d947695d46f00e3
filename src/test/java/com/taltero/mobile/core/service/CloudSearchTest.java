/*
 * Runs the input method service under Robolectric against a local CloudServer holding one account,
 * one dictionary entry and, in one test, extra words. start prepares everything in order before
 * each test. It creates the server and sets its URL property, signs in and waits for the result,
 * then allows use. It builds the service and its emoji cache and connects input to an EditText.
 * Finally it shows the input view with two InputMethodService flags forced on. Tests convert a
 * romaji reading through convert. They then poll with short sleeps and looper idles, because the
 * server's answers arrive off the main thread. stop shuts the server and clears the property and
 * token state so that tests do not share them.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.cloud.CloudAccountManager;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudServer;
import com.taltero.mobile.core.cloud.CloudTokenManager;
import com.taltero.mobile.core.cloud.SignInResult;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.view.AtokInputView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The cloud on the running input method, against the cloud server stand-in: the cloud button
 * searches the reading being converted and its words join the candidates; the suggestion popup of
 * a candidate shows its web-dictionary entry, which opens as a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CloudSearchTest.RealTabHost.class, CloudSearchTest.RealTabSpec.class})
public class CloudSearchTest {
    /** The tab host as Android runs it (Robolectric's own finds its tabs only in an activity). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** The tab spec as Android runs it (Robolectric's own keeps the indicator to itself). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Fields are rebuilt for every test, since JUnit makes a new instance per test method.
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private BaseAtokInputMethodService service;
    private AtokInputView input;
    private EditText editor;

    @Before
    public void start() throws Exception {
        // The account, entry and URL property are in place before signing in, because the sign-in
        // goes to this server.
        server = new CloudServer();
        server.addAccount("user01", "secret");
        server.addEntry("kokugo", "Dictionary", "くらうど", "Storage reached over the network.");
        System.setProperty(CloudConfig.SERVER_PROPERTY, server.getUrl());
        // The callback's handler runs on the main looper and its result is ignored; success is
        // read from what signIn returns.
        final AtokCloudSignInActivity.SignInCallback callback = new AtokCloudSignInActivity.SignInCallback() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSignInFinished(SignInResult signInResult) {
            }
        };
        // get() blocks until the sign-in finishes, so every test starts signed in.
        assertTrue(CloudAccountManager.getInstance(app).signIn("user01", "secret", "", callback).get().isSuccess());

        // The licence is agreed to first, as its screen's Agree does.
        AllowUsePrefs.setAllowUse(app, true);
        service = (BaseAtokInputMethodService) Robolectric.buildService(AtokInputMethodService.class).create().get();
        // Then the emoji cache, as the extract screen builds it.
        DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
        editor = new EditText(app);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(editor.onCreateInputConnection(info), info);
        input = (AtokInputView) service.onCreateInputView();
        service.setInputView(input);
        service.onStartInputView(info, false);
        // The input window is not really displayed under Robolectric; setting these private flags
        // by reflection makes the service treat its view as shown.
        ReflectionHelpers.setField(InputMethodService.class, service, "mDecorViewVisible", true);
        ReflectionHelpers.setField(InputMethodService.class, service, "mIsInputViewShown", true);
        idle();
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property and resetting the token manager keep the next test from reaching
        // this stopped server or reusing its sign-in.
        System.clearProperty(CloudConfig.SERVER_PROPERTY);
        CloudTokenManager.resetInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void convert(String romaji) {
        // Types the romaji as text, then sends key code -61 through commitKey and idles;
        // afterwards the candidate view holds candidates for the reading, which the tests read.
        service.onText(romaji, false, false);
        service.commitKey(-61, null);
        idle();
    }

    // Depth-first search for the first view of the type whose text starts with textStart; a null
    // textStart matches by type alone, and null is returned when nothing matches, which keeps the
    // polling loops trying.
    private static <T extends View> T find(View view, Class<T> type, String textStart) {
        if (type.isInstance(view) && (textStart == null
                || ((TextView) view).getText().toString().startsWith(textStart))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, textStart);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theSuggestionPopupShowsTheWebDictionaryEntryOfTheCandidate() throws InterruptedException {
        convert("kuraudo");
        // Waits up to five seconds for getDictionaryNames to fill, since that list is loaded off
        // the main thread.
        for (int i = 0; i < 500 && service.getDictionaryNames().isEmpty(); i++) {
            Thread.sleep(10);
        }
        CandidateView candidates = input.getCandidateView();
        int index = 0;
        // If くらうど is not among the candidates, index stops at model.size().
        while (index < candidates.model.size() && !"くらうど".equals(candidates.model.getDisplayCandidate(index))) {
            index++;
        }

        // onLongPress acts on selectedIndex, so the candidate is chosen through the field before
        // the call.
        candidates.selectedIndex = index;
        candidates.onLongPress(null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof WebdrtSuggestionPopup);
        TextView entry = null;
        // The popup fills its entry after the server answers; each round sleeps and idles until a
        // TextView starting with 【 shows up, for at most five seconds.
        for (int i = 0; i < 500 && entry == null; i++) {
            Thread.sleep(10);
            idle();
            entry = find(popup.getContentView(), TextView.class, "【");
        }
        assertEquals("【くらうど】\nStorage reached over the network.", entry.getText().toString().trim());

        // the entry opens the whole page
        entry.performClick();
        // Clicking the entry opens a second popup holding a WebView; the page is read from the
        // last loadDataWithBaseURL call that ShadowWebView records.
        PopupWindow page = shadowOf(app).getLatestPopupWindow();
        WebView web = find(page.getContentView(), WebView.class, null);
        String shown = "";
        for (int i = 0; i < 500 && !shown.contains("Storage"); i++) {
            Thread.sleep(10);
            idle();
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
            shown = loaded == null ? "" : loaded.data;
        }
        assertTrue(shown, shown.contains("<h1>くらうど</h1><p>Storage reached over the network.</p>"));
    }

    @Test
    public void theCloudButtonAddsTheServersWordsAndOneIsCommitted() throws InterruptedException {
        convert("kuraudo");
        CandidateView candidates = input.getCandidateView();
        // Counted before the cloud request, so the loop can wait for the model to grow and the
        // cloud words are expected right after the engine's.
        int engineCount = candidates.model.size();
        String reading = ((PassportCandidateView) candidates).model.getComposition();
        // Words are registered for the exact composition the view holds, so the server matches
        // whatever reading the engine produced.
        server.addWords(reading, Arrays.asList("雲処", "蔵有働"));
        CloudButtonView button = input.getCloudButton();
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        for (int i = 0; i < 500 && candidates.model.size() == engineCount; i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(engineCount + 2, candidates.model.size());
        assertEquals("雲処", candidates.model.getCandidate(engineCount));
        // pickSuggestion takes the model index: engineCount + 1 is the second cloud word, and it
        // must be the whole text committed into editor.
        service.pickSuggestion(engineCount + 1);
        idle();
        assertEquals("蔵有働", editor.getText().toString());
    }
}
