/*
 * Registers its own Contacts provider under the contacts authority and drives
 * ContactPickerActivity through pick, choose and return. The provider answers the contact query
 * with one row: id 7, a name and has-phone flag 1. It answers the phone and email data queries
 * with one value each when the selection argument is that id. The test ticks the first and third
 * of three listed entries and expects them joined by a newline in the replace_key extra.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contact picker reads the picked contact's name, phones and mails and returns the ticked
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerActivityTest {

    /** One contact, as the contacts provider answers for it. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Any path under /contacts/ gets the contact row; every other query is treated as a
            // data query keyed by args[0].
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
                c.addRow(new Object[] {"7", "Hanako Yamada", "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"data1"});
            // Both the id and the exact content URI must match, so any other kind or contact gets
            // an empty cursor that still has the data1 column.
            if ("7".equals(args[0]) && uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                c.addRow(new Object[] {"090-1234-5678"});
            } else if ("7".equals(args[0]) && uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                c.addRow(new Object[] {"hanako@example.com"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void returnsTheTickedEntries() throws InterruptedException {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactPickerActivity picker = Robolectric.setupActivity(ContactPickerActivity.class);
        ShadowActivity.IntentForResult pick = null;
        // Idles the main looper in 10 ms steps, up to about two seconds, until the picker has
        // started its pick.
        for (int i = 0; i < 200 && pick == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            pick = shadowOf(picker).getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The result names contact 7 by appending its id to the contacts URI, which the provider's
        // /contacts/ branch answers.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three rows are listed, name, phone and email in that order, so clicking rows 0 and 2
        // ticks the name and the email.
        assertEquals(3, chooser.getListView().getCount());
        chooser.getListView().performItemClick(null, 0, 0);
        chooser.getListView().performItemClick(null, 2, 2);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Hanako Yamada\nhanako@example.com",
                shadowOf(picker).getResultIntent().getStringExtra("replace_key"));
    }
}
