/*
 * Checks the app's entry screens under Robolectric. The manifest must resolve exactly one launcher
 * activity, StartPageActivity, which starts TutorialTopActivity and finishes itself.
 * EnableGuideActivity and the release note dialog are compared against their string and raw
 * resources. The last test seeds a user dictionary word and sync flags, builds
 * SyncApGuidanceDialog from the next started activity recorded by the application, and reads the
 * flags it leaves.
 */
package com.taltero.mobile.core.startpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.taltero.mobile.core.tutorial.TutorialTopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The launcher: the start page from the manifest's launcher entry, the enable guide it opens and
 * the release notes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

    @Test
    public void launcherForwardsToTheTutorialWithoutALicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The query is limited to this package, so launchers from other apps cannot change the
        // count of one.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(StartPageActivity.class.getName(), launchers.get(0).activityInfo.name);

        // The start page gets a copy of the launcher intent made explicit, as a launcher delivers
        // it.
        Activity page = Robolectric.buildActivity(StartPageActivity.class,
                new Intent(main).setClass(app, StartPageActivity.class)).setup().get();

        // The forward happens during setup, so the tutorial intent is already recorded and the
        // page is already finishing.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialTopActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void enableGuideShowsTheLicenceDescription() {
        Activity guide = Robolectric.setupActivity(EnableGuideActivity.class);

        String text = ((TextView) guide.findViewById(R.id.licenseInfo)).getText().toString();
        // The text is checked with startsWith and contains, since it is put together from several
        // string resources: desc01 first, and desc04 somewhere after it.
        assertTrue(text, text.startsWith(guide.getString(R.string.enable_guide_desc01)));
        assertTrue(text, text.contains(guide.getString(R.string.enable_guide_desc04)));
    }

    @Test
    public void releaseNoteShowsTheNotesAndClosesWithIt() {
        ReleasenoteActivity host = Robolectric.setupActivity(ReleasenoteActivity.class);
        // The dialog fragment is found by this tag, so the lookup breaks if ReleasenoteActivity
        // adds it under another tag.
        ReleaseNoteDialog note = (ReleaseNoteDialog) host.getSupportFragmentManager()
                .findFragmentByTag("ReleasenoteDialogFragment");

        String text = ((TextView) note.getDialog().findViewById(R.id.Releasenote)).getText().toString();
        // The dialog must show the raw release_note resource exactly as StringUtils.loadRawText
        // loads it.
        assertEquals(StringUtils.loadRawText(host, R.raw.release_note), text);
        ((AlertDialog) note.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run, which is what finishes the host.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    /** The start page hands words registered before sync to the guidance, which imports them. */
    @Test
    public void importingWordsAfterTheSyncGuidanceWasShownLeavesAutoSyncOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences eternal = app.getSharedPreferences(app.getString(R.string.prefname_eternal), 0);
        // shouldShowGuidance is expected to be true here even though this flag is stored as false;
        // besides it, a registered word and sync with auto sync are set.
        eternal.edit().putBoolean(app.getString(R.string.pref_syncap_show_guidance), false).commit();
        UserDictionary dictionary = UserDictionary.open(app);
        dictionary.registerWord(new Word("あいう", "藍宇", 1));
        // The word is committed and the dictionary closed, so what the guidance finds has been
        // written out.
        dictionary.commit();
        dictionary.close();
        SyncPrefs.enableSync();
        SyncPrefs.enableAutoSync();

        assertTrue(SyncApGuidanceDialog.shouldShowGuidance(app));
        Robolectric.buildActivity(SyncApGuidanceDialog.class, shadowOf(app).getNextStartedActivity()).setup();
        // One virtual second lets the dialog's import work finish before the flags are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The default passed is true, so a missing key would fail this; the flag must have been
        // written as false.
        assertFalse(eternal.getBoolean(app.getString(R.string.pref_registword_auto_import), true));
        assertTrue(SyncPrefs.isSyncAutoEnabled());
    }
}
