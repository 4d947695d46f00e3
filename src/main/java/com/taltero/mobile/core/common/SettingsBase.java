/*
 * Empty abstract base class with no state or behavior beyond its constructor.
 */
package com.taltero.mobile.core.common;

public abstract class SettingsBase 
{

    public SettingsBase()
    {
    }
}
