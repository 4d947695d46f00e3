/*
 * Holds a CustomSkin loaded under the name "transparent" from the app's skins directory, and shows
 * the skin's red foreground component as its summary. getPalette returns that same instance.
 * refreshSummary(true) reloads it from storage before updating the summary, while false uses it as
 * it is in memory.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.taltero.mobile.core.theme.CustomSkin;
import com.taltero.mobile.core.theme.ThemeStorage;

import java.io.File;

public final class KeyTopColorDialog extends DialogPreference
{
    private CustomSkin palette;

    public KeyTopColorDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        File skinDir = ThemeStorage.getSkinsDir(context);
		palette = new CustomSkin(skinDir, -8355712);
        palette.load("transparent");
        
        initSummary();
    }
    
    public CustomSkin getPalette()
    {
        return palette;
    }
    
    public void initSummary()
    {
        // The constructor has just loaded the palette, so no reload is needed here.
        refreshSummary(false);
    }
    
    public void refreshSummary(boolean refresh)
    {
        if (refresh) {
            palette.load("transparent");
        }
        setSummary(Integer.toString(palette.foregroundRed()));
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
    	// The flag passed on is inverted, so this preference is disabled unless isEnabled() and
    	// disableDependent are both true.
    	disableDependent = dependency.isEnabled() && disableDependent;
    	// For example, with the dependency enabled and disableDependent false, the local value
    	// becomes false and super receives true, which disables this preference.
    	super.onDependencyChanged(dependency, !disableDependent);
    }
}
