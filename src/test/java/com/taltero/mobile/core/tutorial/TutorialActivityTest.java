/*
 * Robolectric tests of the welcome screen and the tutorial's step screen, before any licence
 * exists. The message shown comes from tutorial_step_messages according to state. On each pause
 * and resume the tutorial looks again at whether use is allowed, whether the keyboard is enabled
 * and whether it is the default input method. Next then starts the licence agreement or the
 * EnableService service, or records the finished setup and opens the start page.
 */
package com.taltero.mobile.core.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.lma.ActivateLicenseActivity;
import com.taltero.mobile.core.startpage.StartPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * The welcome screen and the tutorial's steps, before any licence.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void welcomeScreenActivatesWithoutAPurchase() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialTopActivity top = Robolectric.setupActivity(TutorialTopActivity.class);

        top.findViewById(R.id.activate).performClick();
        // The store's purchase query answers on the main thread: no purchase, so activation.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateLicenseActivity.class.getName(), next.getComponent().getClassName());
        // The welcome screen closes once it hands over to activation.
        assertTrue(top.isFinishing());
    }

    @Test
    public void stepsFollowTheLicenceAgreementAndTheKeyboardSetting() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity tutorial = controller.get();
        // The steps are checked as indexes 0 to 3 of this array.
        String[] messages = app.getResources().getStringArray(R.array.tutorial_step_messages);
        TextView message = tutorial.findViewById(R.id.tutorial_message);

        assertEquals(messages[0], message.getText().toString());
        tutorial.findViewById(R.id.tutorial_next).performClick();
        assertEquals(LicenseActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back from the agreement, the tutorial goes on to turning the keyboard on.
        AllowUsePrefs.setAllowUse(app, true);
        // Pausing and resuming stands in for coming back from the agreement screen, and makes the
        // tutorial read its state again.
        controller.pause().resume();
        assertEquals(messages[1], message.getText().toString());
        tutorial.findViewById(R.id.tutorial_next).performClick();
        // This step starts a service, not an activity, so it is read with getNextStartedService.
        assertEquals(EnableService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Then chosen: done records the finished setup and opens the start page.
        InputMethodInfo ime = new InputMethodInfo(app.getPackageName(),
                "com.justsystems.atokmobile.pv.service.AtokInputMethodService", "ime", null);
        // Enables only this input method. Its getId(), derived from the package and the service
        // class, is the value later stored as the default.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(ime));
        // On, but no keyboard chosen yet: the step that asks for it.
        controller.pause().resume();
        assertEquals(messages[2], message.getText().toString());
        // With the keyboard also made the default, the next resume reaches the last step.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                ime.getId());
        controller.pause().resume();
        assertEquals(messages[3], message.getText().toString());
        tutorial.findViewById(R.id.tutorial_next).performClick();
        // The flag is read from the prefname_eternal file with false as the default, so only a
        // stored true passes; the key is used as the resource spells it.
        assertTrue(app.getSharedPreferences(app.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), false));
        assertEquals(StartPageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
