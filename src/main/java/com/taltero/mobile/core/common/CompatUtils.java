/*
 * Static helpers for screen metrics, input method state, settings navigation and text checks, plus
 * a set of feature switches. The screen size helpers read the WindowManager from the given
 * context. The real-size helpers go through a reflective call that falls back to the reported
 * display size. Most feature switches return constants, and several others are derived from them
 * or from the running API level, so changing one constant can flip every method built on it.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class CompatUtils
{

    /**
     * On API 30 and newer, the top and bottom system bar insets are subtracted from the window
     * bounds. The insets ignore visibility, so hidden bars still count. Older versions return the
     * display metrics height as reported.
     */
    public static int getScreenHeight(Context context)
    {
        if(isApi30OrNewer())
        {
            WindowMetrics windowmetrics = ((WindowManager)context.getSystemService("window")).getCurrentWindowMetrics();
            Insets insets = windowmetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return (windowmetrics.getBounds().height() - insets.top) - insets.bottom;
        } else
        {
            Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            display.getMetrics(displaymetrics);
            return displaymetrics.heightPixels;
        }
    }

    // Screen area minus a 25dp status bar, unless the smaller side exceeds 600dp.
    public static Rect getContentRect(Context context)
    {
        Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        int i = displaymetrics.heightPixels;
        int j = displaymetrics.widthPixels;
        float f = Math.min(i, j);
        float density = displaymetrics.density;
        // Example: 1080x1920 pixels at density 3 gives a smaller side of 360dp, so ceil(3*25) = 75
        // px are removed and the rect is 1080x1845. 1600x2560 at density 2 gives 800dp, so nothing
        // is removed.
        int k = (int)(f / density) > 600 ? 0 : (int)Math.ceil(density * 25F);
        return new Rect(0, 0, j, i - k);
    }

    public static ImageSize getRealScreenSize(WindowManager windowmanager)
    {
        // Gives the full display size, system bars included, unless the reflective call falls back
        // to the reported size.
        Display display = windowmanager.getDefaultDisplay();
        Point point = new Point();
        fillRealDisplaySize(display, point);
        return new ImageSize(point.x, point.y);
    }

    public static int getNavigationBarHeight(Context context)
    {
        Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
        Point point = new Point();
        fillRealDisplaySize(display, point);
        // Real height minus the height the app can use; this is 0 whenever the real size falls
        // back to the reported size.
        return point.y - display.getHeight();
    }

    public static int getNavigationBarWidth(Context context)
    {
        Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
        Point point = new Point();
        fillRealDisplaySize(display, point);
        // Same as the height version on the width axis, and also 0 when the fallback is used.
        return point.x - display.getWidth();
    }

    // Calls Display.getRealSize by reflection; falls back to the reported display size.
    private static void fillRealDisplaySize(Display display, Point point)
    {
        try
        {
            Class[] aclass = {Point.class};
            // getRealSize fills the point in place, so on success the point already holds the
            // result.
            Display.class.getMethod("getRealSize", aclass).invoke(display, point);
            return;
        }
        catch(NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException exception)
        {
            Logger.logWarn(exception.getMessage());
            // With this fallback, the navigation bar height and width methods compute 0.
            point.set(display.getWidth(), display.getHeight());
            return;
        }
    }

    public static boolean isDefaultInputMethod(Context context)
    {
        String s = context.getPackageName();
        // The secure setting holds the default input method id, which starts with its package
        // name, so a prefix match detects this package.
        String s1 = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        return s1 != null && s1.startsWith(s);
    }

    public static boolean isImeEnabled(Context context)
    {
        String s = context.getPackageName();
        // Returns the enabled flag of the first service from this package in the enabled list, or
        // false when none is listed.
        for(InputMethodInfo inputmethodinfo : ((InputMethodManager)context.getSystemService("input_method")).getEnabledInputMethodList())
        {
            ServiceInfo serviceinfo = inputmethodinfo.getServiceInfo();
            if(serviceinfo.packageName.equals(s))
            {
                return serviceinfo.enabled;
            }
        }

        return false;
    }

    public static boolean isNotRestricted()
    {
        // Mirrors isSettingsBlocked, which returns false, so this returns true.
        return !isSettingsBlocked();
    }

    public static boolean isTablet()
    {
        return false;
    }

    public static Cursor queryCursor(Activity activity, Uri uri, String as[], String s, String as1[], String s1)
    {
        return activity.getContentResolver().query(uri, as, s, as1, s1);
    }

    public static void openInputMethodSettings(Activity activity)
    {
        openInputMethodSettingsIntent(activity, false);
    }

    public static void openInputMethodSettingsIntent(Activity activity, boolean flag)
    {
        // When settings are not blocked, this opens the system input method settings and returns.
        // If no activity handles that, or settings are blocked, control falls through to the
        // legacy language settings component below.
        if(!isSettingsBlocked())
        {
            try
            {
                Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
                if(!flag)
                {
                    // 0x14000000 is FLAG_ACTIVITY_NEW_TASK (0x10000000) plus
                    // FLAG_ACTIVITY_CLEAR_TOP (0x04000000). Passing true as flag starts the
                    // settings with no flags.
                    intent.setFlags(0x14000000);
                }
                activity.startActivity(intent);
                return;
            }
            catch(ActivityNotFoundException activitynotfoundexception)
            {
                Logger.logFatal(activity, "InputMethodConfigActivity was not found.");
            }
        }
        try
        {
            Intent intent1 = new Intent();
            intent1.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            activity.startActivity(intent1);
        }
        catch(ActivityNotFoundException activitynotfoundexception)
        {
            // If the legacy screen is missing too, the error only goes to the logger and nothing
            // opens.
            Logger.logErrorWithCause(activity, activitynotfoundexception.getLocalizedMessage(), activitynotfoundexception);
        }
    }

    public static boolean isLegacyLayout()
    {
        return false;
    }

    public static boolean isNumberLikeInput(EditorInfo editorinfo)
    {
        // As in android.text.InputType, the low four bits are the input class and the 0xff0 mask
        // is the variation. Number, phone and datetime classes return true, and so do text fields
        // with the password, visible password or web password variation.
        int i = editorinfo.inputType & 0xf;
        int j = editorinfo.inputType & 0xff0;
        if(i != 1)
        {
            if(i == 2 || i == 3 || i == 4)
            {
                return true;
            }
        } else
        if(j == 128 || j == 0x90 || j == 224)
        {
            return true;
        }
        return false;
    }

    public static boolean isCandidateWindowEnabled()
    {
        return true;
    }

    public static boolean isAutoCorrectEnabled()
    {
        return true;
    }

    /**
     * Follows isSuggestionEnabled, so it is true for as long as that method is.
     */
    public static boolean isSecondaryEnabled()
    {
        return isSuggestionEnabled();
    }

    public static boolean isSuggestionEnabled()
    {
        return true;
    }

    public static boolean isCloudSyncEnabled()
    {
        return true;
    }

    public static boolean isExternalStorageMounted()
    {
        // Compares with Environment.MEDIA_MOUNTED, whose value is the string mounted.
        return Environment.getExternalStorageState().equals("mounted");
    }

    public static boolean isDebugLogEnabled()
    {
        return false;
    }

    public static boolean isRestrictedMode()
    {
        return isMainProcess() || isTestMode() || isBetaBuild() || isBetaFeatureEnabled() || isLicenseExpired();
    }

    public static boolean isTrialExpired()
    {
        return false;
    }

    public static boolean containsPrivateUseCharacter(CharSequence charsequence)
    {
        int j;
        // The loop steps by Character.charCount, so a surrogate pair is read as one code point,
        // which the range above 0xFFFF needs. An empty sequence returns false.
        for(int i = 0; i < charsequence.length(); i += Character.charCount(j))
        {
            j = Character.codePointAt(charsequence, i);
            if(isPrivateUseCodePoint(j))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isPrivateUseCodePoint(int i)
    {
        // Four inclusive ranges. For example, 58000 lies in 57345..58679 and returns true, while
        // 60297 lies in none of them.
        return i >= 58942 && i <= 59223 || i >= 58472 && i <= 60296 || i >= 57345 && i <= 58679 || i >= 0xfe000 && i <= 1044128;
    }

    // Prefers an input method with a default resource, else the first one from another package.
    public static void switchToOtherInputMethod(List list, BaseAtokInputMethodService baseatokinputmethodservice)
    {
        for(Object obj : list)
        {
            InputMethodInfo inputmethodinfo = (InputMethodInfo)obj;
            // This pass checks the default resource id and skips this package.
            if(inputmethodinfo.getIsDefaultResourceId() != 0 && !baseatokinputmethodservice.getPackageName().equals(inputmethodinfo.getPackageName()))
            {
                // The first match is switched to and the method returns, so the fallback loop
                // below never runs.
                baseatokinputmethodservice.switchInputMethod(inputmethodinfo.getId());
                return;
            }
        }
        String s = baseatokinputmethodservice.getPackageName();
        // Fallback pass that takes the first entry from any other package. If every entry belongs
        // to this package, no switch happens.
        for(Object obj : list)
        {
            InputMethodInfo inputmethodinfo1 = (InputMethodInfo)obj;
            if(!s.equals(inputmethodinfo1.getPackageName()))
            {
                baseatokinputmethodservice.switchInputMethod(inputmethodinfo1.getId());
                return;
            }
        }
    }

    public static RectF copyAndShrinkRect(RectF rectf)
    {
        // Works on a copy, so the argument is left unchanged; (0,0,10,10) becomes (1,1,9,9).
        RectF rectf1 = new RectF(rectf);
        shrinkRectByOne(rectf1);
        return rectf1;
    }

    public static void shrinkRectByOne(RectF rectf)
    {
        // Moves each side in by one unit, so a rect narrower than 2 ends with left greater than
        // right.
        rectf.set(rectf.left + 1.0F, rectf.top + 1.0F, rectf.right - 1.0F, rectf.bottom - 1.0F);
    }

    public static boolean isLicensed()
    {
        return true;
    }

    public static boolean isLicenseExpired()
    {
        return false;
    }

    public static boolean isDemoMode()
    {
        return false;
    }

    public static boolean isServiceRunning(Context context, String s)
    {
        // Integer.MAX_VALUE as the limit asks for every running service. Only the class name is
        // compared, not the package.
        for(ActivityManager.RunningServiceInfo runningserviceinfo : ((ActivityManager)context.getSystemService("activity")).getRunningServices(0x7fffffff))
        {
            if(s.equals(runningserviceinfo.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyboardHapticsEnabled()
    {
        return true;
    }

    public static boolean isMainProcess()
    {
        return true;
    }

    public static boolean isPredictionEnabled()
    {
        return true;
    }

    public static boolean isAnalyticsEnabled()
    {
        return false;
    }

    public static boolean isAdsEnabled()
    {
        return false;
    }

    public static boolean isBetaFeatureEnabled()
    {
        return false;
    }

    public static boolean isDeveloperMode()
    {
        return false;
    }

    public static boolean isRooted()
    {
        return false;
    }

    public static boolean isSettingsBlocked()
    {
        return false;
    }

    public static boolean isTestMode()
    {
        return false;
    }

    public static boolean isCrashReportingOff()
    {
        return false;
    }

    public static boolean isLoggingDisabled()
    {
        return false;
    }

    public static boolean isBetaBuild()
    {
        return false;
    }

    public static boolean isPremiumUser()
    {
        return false;
    }

    public static boolean isApi28OrNewer()
    {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isApi29OrNewer()
    {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isApi30OrNewer()
    {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isApi31OrNewer()
    {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isApi33OrNewer()
    {
        return Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isApi35OrNewer()
    {
        return Build.VERSION.SDK_INT >= 35;
    }

    /**
     * Same check as isApi35OrNewer.
     */
    public static boolean canUseNewKeyboardApi()
    {
        return isApi35OrNewer();
    }

    public static boolean isNightMode()
    {
        return false;
    }

    /**
     * isDarkTheme and isWhiteTheme both follow isDebugLogEnabled, one of them negated, so exactly
     * one of the two is true.
     */
    public static boolean isDarkTheme()
    {
        return isDebugLogEnabled();
    }

    /**
     * Follows isNightMode.
     */
    public static boolean isDarkMode()
    {
        return isNightMode();
    }

    public static boolean isWhiteTheme()
    {
        return !isDebugLogEnabled();
    }

    public static boolean hasActionBar()
    {
        return true;
    }

    /**
     * True on API 29 and newer.
     */
    public static boolean isScopedStorage()
    {
        return isApi29OrNewer();
    }

    public static boolean usesQualifiedImeId()
    {
        return true;
    }

    public static boolean isLargeIconSupported()
    {
        return true;
    }

    public static boolean isFinishDeferred()
    {
        return false;
    }

    public static boolean isLaunchConfirmEnabled()
    {
        return false;
    }

    public static boolean isContactPickerConfirmSupported()
    {
        return true;
    }

    public static boolean useAlternateIcon()
    {
        return false;
    }

    public static boolean isStoreRestricted()
    {
        return false;
    }

    public static boolean isLiteEdition()
    {
        return false;
    }

    public static boolean shouldDisableAllCaps()
    {
        return false;
    }

    public static boolean isNewSyncUi()
    {
        return true;
    }

    public CompatUtils()
    {
    }
}
