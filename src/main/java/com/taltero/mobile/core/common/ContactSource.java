/*
 * Contract for a contact provider: it builds a pick intent and then reads one picked contact's
 * details as strings.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface ContactSource
{

    public abstract Intent createPickIntent();

    public abstract List readContacts(Activity activity, Intent intent);
}
