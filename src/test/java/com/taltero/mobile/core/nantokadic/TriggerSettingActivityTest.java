/*
 * Tests the editor of a prefix trigger against NantokaDicPrefs. enter opens TriggerSettingActivity
 * the way the preference of prefix slot 4 does, types into its dialog fragment and presses OK.
 * Each test then checks whether the activity finished and what NantokaDicPrefs reads back: a saved
 * trigger finishes with RESULT_OK, while a refused one leaves the activity open and nothing
 * stored. One test runs the editor while the settings screen is stopped, then checks that screen's
 * slot-4 row after it resumes.
 */
package com.taltero.mobile.core.nantokadic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TriggerSettingActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Opens the editor of prefix slot 4 as its preference does, types the text and presses OK. */
    private TriggerSettingActivity enter(String text) {
        Intent intent = new Intent(context, TriggerSettingActivity.class);
        // KEY names the preference slot the dialog writes; a null VALUE opens it with no previous
        // text.
        intent.putExtra("KEY", context.getString(R.string.pref_nantokadic_prefix4));
        intent.putExtra("VALUE", (String) null);
        TriggerSettingActivity activity = Robolectric.buildActivity(TriggerSettingActivity.class, intent).setup().get();
        // The dialog is shown through a fragment transaction, so the looper must idle before the
        // fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TriggerSettingDialogFragment");
        AlertDialog dialog = (AlertDialog) f.getDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's check, the save and the finish run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aTriggerSavedInItsSettingsIsReadBack() {
        TriggerSettingActivity activity = enter("なんと");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved text is read back through NantokaDicPrefs, not from the dialog.
        assertTrue(NantokaDicPrefs.from(context).getPrefixes().contains("なんと"));
    }

    /**
     * Depth-first walk that gathers the text of every view with id value, in layout order, so the
     * list index follows the row order on screen.
     */
    private static void collectValues(View view, List<String> values) {
        if (view.getId() == R.id.value) {
            values.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectValues(((ViewGroup) view).getChildAt(i), values);
            }
        }
    }

    @Test
    public void theSettingsShowATriggerOnItsRowOnceItIsSaved() {
        // Registers the cloud dictionary service's binder for its intent, so a bind from the
        // settings screen connects under Robolectric.
        Intent bind = new Intent(context, AtokCloudDicService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, AtokCloudDicService.class),
                Robolectric.buildService(AtokCloudDicService.class).create().get().onBind(bind));
        ActivityController<NantokaDicSettingsActivity> settings =
                Robolectric.buildActivity(NantokaDicSettingsActivity.class).setup();

        // Stopping the settings screen while the editor runs and then restarting it follows the
        // lifecycle of an editor opened over it and closed.
        settings.pause().stop();
        enter("なんと");
        settings.restart().start().resume();
        // A second of looper time lets delayed work started on resume finish before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> values = new ArrayList<>();
        collectValues(settings.get().getWindow().getDecorView(), values);
        // Index 3 is the fourth value row, the one for slot 4, which enter wrote.
        assertEquals("なんと", values.get(3));
    }

    @Test
    public void aTriggerThatStartsWithAnotherIsRefusedAndNotSaved() {
        // Slot 5 already holds なん, which the new text なんと starts with; commit writes it before the
        // editor reads the slots.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_nantokadic_prefix5), "なん").commit();

        TriggerSettingActivity activity = enter("なんと");

        // A refusal keeps the activity open instead of finishing it with a result.
        assertFalse(activity.isFinishing());
        assertFalse(NantokaDicPrefs.from(context).getPrefixes().contains("なんと"));
    }

    @Test
    public void aSingleLetterTriggerIsRefusedAsTooShort() {
        // A one-letter text is refused, so the activity stays open.
        TriggerSettingActivity activity = enter("a");

        assertFalse(activity.isFinishing());
        assertFalse(NantokaDicPrefs.from(context).getPrefixes().contains("ａ"));
    }

    @Test
    public void clearingThePrefsDisablesAndDropsTheTriggers() {
        enter("なんと");
        // The flag is committed on before clearing, so the check below sees clear switch it off
        // rather than an unset default.
        NantokaDicPrefs.from(context).beginEdit().enable().commit();

        // One clear removes both the enabled flag and the stored triggers, as the two reads after
        // it show.
        NantokaDicPrefs.from(context).beginEdit().clear().apply();

        assertFalse(NantokaDicPrefs.from(context).isEnabled());
        assertFalse(NantokaDicPrefs.from(context).getPrefixes().contains("なんと"));
    }
}
