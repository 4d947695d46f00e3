/*
 * A process-wide singleton that caches one array of themes for the requested family, maps stored
 * 1-based indexes onto it, and loads or saves the user's choice through default shared
 * preferences. getThemeCount, getThemeAt and getAllThemes each drop the cached list when its first
 * entry's isNewTheme differs from the requested family, then getThemes rebuilds it.
 * loadCurrentTheme releases the previous theme, picks a transparent, indexed or named image theme,
 * and calls prepareResources on it before returning it.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.prefs.PreferenceReader;

import com.taltero.mobile.core.common.CompatUtils;
import com.justsystems.atokmobile.pv.service.R;

public final class ThemeManager {
    private static ThemeManager instance;
    private ThemeBase currentTheme;
    /**
     * Built on demand for one family only; the family is read back from themeList[0].isNewTheme().
     */
    private ThemeBase[] themeList;
    /**
     * Kept across loads, so the same TransparentTheme object is reused until the family changes.
     */
    private ThemeBase customTheme;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private ThemeBase[] getThemes(boolean themeType) {
        // Returns any cached list regardless of themeType, so callers clear a list of the other
        // family before calling.
        if (this.themeList == null) {
            if (themeType) {
                this.themeList = new ThemeBase[]{
                		new GreyLightTheme(),
                		new BlueGreyTheme(),
                		new IndigoTheme(),
                		new PinkTheme2(),
                		new TealTheme(),
                		new AmberTheme(),
                		new GreyDarkTheme(),
                		new CustomImageOneTheme(),
                		new CustomImageTwoTheme()
                };
            } else {
                // Eight themes in the older family, so valid indexes here run from 1 to 8; the
                // newer family above has nine.
                this.themeList = new ThemeBase[]{
                		new DefaultThemeColors(),
                        new ClassicDarkTheme(),
	                	new PinkTheme(),
	                	new GreenTheme(),
	                	new YellowTheme(),
	                	// Dark
	                	new GreyTheme(),
	                	
	                	// Custom Image
	                	new CustomTheme1(),
	                	new CustomTheme2()
                };
            }
        }
        return this.themeList;
    }

    public void releaseCurrentTheme() {
        // currentTheme stays set; for an ImageTheme only its cached bitmap is recycled, and a
        // later loadBitmap decodes it again.
        if (this.currentTheme != null) {
            this.currentTheme.releaseResources();
        }
    }

    int getThemeCount(boolean themeType) {
        if (this.themeList != null && themeType != this.themeList[0].isNewTheme()) {
            this.themeList = null;
        }
        return this.getThemes(themeType).length;
    }

    ThemeBase getThemeAt(int nIndex, boolean themeType) {
        // Drops the cached list when the requested family differs from the cached list's family.
        if (this.themeList != null && themeType != this.themeList[0].isNewTheme()) {
            this.themeList = null;
        }
        ThemeBase[] themeArray = this.getThemes(themeType);
        // Indexes are 1-based. In the older family, 1 returns DefaultThemeColors and 8 returns
        // CustomTheme2; 9 or a negative index yields a new AddThemeEntry, and 0 yields null for
        // the named custom image.
        if (nIndex > 0 && nIndex <= themeArray.length) {
            return themeArray[nIndex - 1];
        }
        if (nIndex == 0) {
            return null;
        }
        return new AddThemeEntry();
    }

    ThemeBase[] getAllThemes(boolean themeType, Context context) {
        if (this.themeList != null && themeType != this.themeList[0].isNewTheme()) {
            this.themeList = null;
        }
        ThemeBase[] themeArray = this.getThemes(themeType);
        int themeCount = themeArray.length;
        ThemeBase[] themeArrayFilter = new ThemeBase[themeCount];
        // A copy, so callers can reorder or clear the returned array without touching the cache;
        // the theme objects themselves are shared.
        System.arraycopy(themeArray, 0, themeArrayFilter, 0, themeCount);
        return themeArrayFilter;
    }

    public ThemeBase getCurrentTheme() {
        return this.currentTheme;
    }

    public ThemeBase loadCurrentTheme(Context context) {
        boolean isNewTheme;
        this.releaseCurrentTheme();

        PreferenceReader prefReader = new PreferenceReader(context);
        
        // The default of 1 selects the older family and pref_theme; any other value selects the
        // newer family and pref_new_theme, matching the 1 or 2 that the save methods write.
        int themeType = prefReader.getParsedInt(R.string.pref_set_theme_type, 1);
        int themeIndex;
        
        if (themeType == 1) {
            themeIndex = prefReader.getParsedInt(R.string.pref_theme, 1);
            isNewTheme = false;
        } else {
            themeIndex = prefReader.getParsedInt(R.string.pref_new_theme, 1);
            isNewTheme = true;
        }
        
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so portrait and landscape each have
        // their own floating setting, and both count as off while settings are blocked.
        boolean isSipFloatingEnabled = (context.getResources().getConfiguration().orientation == 1) ? 
        			prefReader.getBoolean(R.string.pref_sip_floating_kbd_port, false) && !CompatUtils.isSettingsBlocked() : 
        			prefReader.getBoolean(R.string.pref_sip_floating_kbd_land, false) && !CompatUtils.isSettingsBlocked();
        
        boolean isSipTransparentEnabled = prefReader.getBoolean(R.string.pref_sip_transparent_kbd, false);
        // Defaults to true, so the transparent branch below needs floating and transparency both
        // on and this option turned off.
        boolean isSipTransparentEntireEnabled = prefReader.getBoolean(R.string.pref_sip_transparent_entire, true);

        // floating keyboard with transparency
        if (isSipFloatingEnabled && isSipTransparentEnabled && !isSipTransparentEntireEnabled) {
        	if (this.customTheme == null) {
                this.customTheme = new TransparentTheme(isNewTheme);
            } else if (isNewTheme != this.customTheme.isNewTheme()) {
            	// recreate if the theme type changed
            	this.customTheme = new TransparentTheme(isNewTheme);
            }
        	this.currentTheme = this.customTheme;
        } else {
	        // A stored index of 0 makes getThemeAt return null, which is handled below.
	        this.currentTheme = this.getThemeAt(themeIndex, isNewTheme);
        }
        
        if (this.currentTheme == null) {
            String imageName = prefReader.getStringByKey("custom_theme_name", "");
        	// The named image theme is rebuilt on each load, and its imageSettings stays null.
        	this.currentTheme = new ImageTheme(imageName);
        }
        this.currentTheme.prepareResources(context);
        
        return this.currentTheme;
    }

    void saveCustomThemeName(String themeName, Context context, boolean isNewTheme) {
        int themeSetKeyId = R.string.pref_theme;
        int themeTypeInt = 1;
        if (isNewTheme) {
        	themeSetKeyId = R.string.pref_new_theme;
        	themeTypeInt = 2;
        }
        SharedPreferences prefEditor = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editorEdit = prefEditor.edit();
        // Index "0" makes the next loadCurrentTheme build an ImageTheme from custom_theme_name;
        // every value is stored as a string.
        editorEdit.putString(context.getResources().getString(themeSetKeyId), "0");
        editorEdit.putString("custom_theme_name", themeName);
        editorEdit.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(themeTypeInt));
        // commit writes synchronously, so the choice is stored before the next loadCurrentTheme
        // reads it; its boolean result is ignored.
        editorEdit.commit();
    }

    void saveThemeIndex(int nIndex, Context context, boolean isNewTheme) {
        int themeSetKeyId = R.string.pref_theme;
        int themeTypeInt = 1;
        if (isNewTheme) {
        	themeSetKeyId =  R.string.pref_new_theme;
        	themeTypeInt = 2;
        }
        SharedPreferences prefEditor = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editorEdit = prefEditor.edit();
        // Stores the 1-based index that getThemeAt expects for the chosen family.
        editorEdit.putString(context.getResources().getString(themeSetKeyId), Integer.toString(nIndex));
        editorEdit.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(themeTypeInt));
        editorEdit.commit();
    }
}
