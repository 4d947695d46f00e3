/*
 * Drives the direct-input path end to end on a Robolectric service. A replacer activity is
 * registered, a word is composed, and the first candidate's suggestion popup starts AtokDirect.
 * AtokDirect's list starts the replacer, and the replacer's result is then delivered. The test
 * checks that the result text reaches the editor and that the replacer heads the saved history.
 * The steps must run in this order, because each one reads the popup, started intent or editor
 * state that the previous step leaves behind.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.common.AtokDirect;
import com.taltero.mobile.core.common.ContactPickerActivity;
import com.taltero.mobile.core.view.AtokInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Direct input from the suggestion popup: the list shows the app's contact picker and the apps
 * answering the replace intent; the chosen app's text replaces the word in the editor, and the
 * app goes into the history.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectInputTest {
    /**
     * The single Robolectric application that the package manager, popup and started-activity
     * shadows are all read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs only the tasks already due on the main looper, so work posted by key handling and
     * clicks completes before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenAppsTextGoesIntoTheEditor() {
        // Registers one replacer activity and gives it the replace action and category, so the
        // list that queries for that intent finds exactly one app besides the contact picker.
        ComponentName replacer = new ComponentName("org.example.replacer", "org.example.replacer.Replace");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(replacer);
        IntentFilter filter = new IntentFilter("com.adamrocker.android.simeji.ACTION_INTERCEPT");
        filter.addCategory("com.adamrocker.android.simeji.REPLACE");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(replacer, filter);

        // The licence is agreed to first, as its screen's Agree does.
        AllowUsePrefs.setAllowUse(app, true);
        // The built service is cast to its base type for its composing and key methods.
        BaseAtokInputMethodService service = (BaseAtokInputMethodService) Robolectric.buildService(AtokInputMethodService.class).create().get();
        // Then the emoji cache, as the extract screen builds it.
        DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
        EditText editor = new EditText(app);
        EditorInfo info = new EditorInfo();
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        // startInput fills the EditorInfo from the editor's connection, so the package name and
        // field id are set afterwards on that same object, which then goes to onStartInputView.
        method.startInput(editor.onCreateInputConnection(info), info);
        info.packageName = "org.example.notes";
        info.fieldId = 12;
        AtokInputView input = (AtokInputView) service.onCreateInputView();
        service.setInputView(input);
        service.onStartInputView(info, false);
        // No real window is shown under Robolectric, so the framework's private visibility flags
        // are set by reflection to make the service treat its window and input view as showing.
        ReflectionHelpers.setField(InputMethodService.class, service, "mDecorViewVisible", true);
        ReflectionHelpers.setField(InputMethodService.class, service, "mIsInputViewShown", true);
        // Composes the romaji, sends key code -61, and idles so the candidate strip holds at least
        // one candidate for index 0 below.
        service.onText("kuraudo", false, false);
        service.commitKey(-61, null);
        idle();

        // the direct-input button of a candidate's suggestion popup
        CandidateView candidates = input.getCandidateView();
        // The long press acts on the selected candidate, so selecting index 0 makes the popup's
        // word equal to the first displayed candidate.
        candidates.selectedIndex = 0;
        String word = candidates.model.getDisplayCandidate(0);
        candidates.onLongPress(null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.AtokDirect).performClick();
        idle();
        // The launch intent must name AtokDirect and carry the chosen word under "replace_key",
        // which AtokDirect passes on to the app.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AtokDirect.class.getName(), launch.getComponent().getClassName());
        assertEquals(word, launch.getStringExtra("replace_key"));

        ActivityController<AtokDirect> controller = Robolectric.buildActivity(AtokDirect.class, launch).setup();
        AtokDirect direct = controller.get();
        ListView list = direct.findViewById(R.id.MushroomList);
        // The two entries are the contact picker and the one registered replacer; position 1 is
        // the replacer, as the started component below confirms.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(direct).getNextStartedActivityForResult();
        assertEquals(replacer, started.intent.getComponent());
        assertEquals(word, started.intent.getStringExtra("replace_key"));
        // The replacer answers RESULT_OK with the replacement text under the same "replace_key"
        // extra, and AtokDirect finishes on that result.
        shadowOf(direct).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("replace_key", "雲"));
        assertTrue(direct.isFinishing());

        // back in the editor the text comes in
        method.startInput(editor.onCreateInputConnection(new EditorInfo()), info);
        // The replacement reaches the editor only after input starts on it again; idling runs what
        // that start posts.
        idle();
        assertEquals("雲", editor.getText().toString());
        // History entries are stored under a preference key plus an index: after choosing the
        // replacer, index 0 holds its package and the contact picker moves to index 1.
        assertEquals("org.example.replacer", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_mushroom_history_pkg) + "0", null));
        assertEquals(ContactPickerActivity.class.getName(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_mushroom_history_cls) + "1", null));
    }
}
