/*
 * Implements ContactSource over the Android contacts provider. createPickIntent builds a request
 * to pick one contact. readContacts walks the rows of the URI carried by a given intent and
 * collects, for each row, its display name, then postal addresses, phone numbers and email
 * addresses, all as plain strings in one flat list. Each detail kind comes from its own provider
 * query filtered by the contact id, and every cursor is closed in a finally block even when
 * reading throws.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class AndroidContactSource
    implements ContactSource
{

    public AndroidContactSource()
    {
    }

    @Override
    public List readContacts(Activity activity, Intent intent)
    {
        ArrayList arraylist = new ArrayList();
        Cursor cursor = null;
        try
        {
            cursor = CompatUtils.queryCursor(activity, intent.getData(), null, null, null, null);
            while(cursor.moveToNext())
            {
                // The contact id read here is the key for the three detail queries below.
                String s = cursor.getString(cursor.getColumnIndex("_id"));
                addDisplayName(cursor, arraylist);
                addPostalAddresses(activity, s, arraylist);
                // Phone rows are queried only when the provider reports the flag as the string 1.
                if(cursor.getString(cursor.getColumnIndex("has_phone_number")).equalsIgnoreCase("1"))
                {
                    addPhoneNumbers(activity, s, arraylist);
                }
                addEmails(activity, s, arraylist);
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return arraylist;
    }

    @Override
    public Intent createPickIntent()
    {
        // Android returns the chosen contact's URI as the data of this pick's result intent, and
        // readContacts reads rows from the data URI of the intent it is given.
        return new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * data1 is the generic data column, which for the postal kind holds the formatted address;
     * rows where it is null add nothing.
     */
    protected void addPostalAddresses(Activity activity, String s, List list)
    {
        Cursor cursor = null;
        try
        {
            cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, "contact_id = ?", new String[] {
                s
            }, null);
            while(cursor.moveToNext())
            {
                String s1 = cursor.getString(cursor.getColumnIndex("data1"));
                if(s1 != null)
                {
                    list.add(s1);
                }
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * data1 holds the email address for this kind; null values are skipped.
     */
    protected void addEmails(Activity activity, String s, List list)
    {
        Cursor cursor = null;
        try
        {
            cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[] {
                s
            }, null);
            while(cursor.moveToNext())
            {
                String s1 = cursor.getString(cursor.getColumnIndex("data1"));
                if(s1 != null)
                {
                    list.add(s1);
                }
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * getColumnIndexOrThrow makes a cursor without display_name fail here instead of reading a bad
     * index; a null name adds nothing.
     */
    protected void addDisplayName(Cursor cursor, List list)
    {
        String s = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        if(s != null)
        {
            list.add(s);
        }
    }

    /**
     * data1 holds the phone number for this kind; null values are skipped.
     */
    protected void addPhoneNumbers(Activity activity, String s, List list)
    {
        Cursor cursor = null;
        try
        {
            cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[] {
                s
            }, null);
            while(cursor.moveToNext())
            {
                String s1 = cursor.getString(cursor.getColumnIndex("data1"));
                if(s1 != null)
                {
                    list.add(s1);
                }
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }
}
