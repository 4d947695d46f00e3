/*
 * Logging facade in which every method ignores its arguments and returns true, so calls made
 * elsewhere in this package record nothing. All the level names, including the two warning
 * methods, behave the same way, so any of them can be called with no effect.
 */
package com.taltero.mobile.core.common;

public abstract class Logger 
{

    public Logger()
    {
    }

    /**
     * The constant true result lets a call sit inside a boolean expression without changing its
     * value.
     */
    public static boolean logException(Exception exception)
    {
        return true;
    }

    public static boolean logExceptionFrom(Object obj, Exception exception)
    {
        return true;
    }

    public static final boolean logDebug(Object obj, String s)
    {
        return true;
    }

    public static boolean logError(Exception exception)
    {
        return true;
    }

    public static final boolean logErrorWithCause(Object obj, String s, Throwable throwable)
    {
        return true;
    }

    public static final boolean logFatal(Object obj, String s)
    {
        return true;
    }

    public static final boolean logInfo(Object obj, String s)
    {
        return true;
    }

    public static final boolean logNotice(Object obj, String s)
    {
        return true;
    }

    public static final boolean logTrace(String s)
    {
        return true;
    }

    public static final boolean logVerbose(Object obj, String s)
    {
        return true;
    }

    public static final boolean logWarn(String s)
    {
        return true;
    }

    public static final boolean logWarning(String s)
    {
        return true;
    }

    public static final boolean logThrowable(Object obj, String s, Throwable throwable)
    {
        return true;
    }
}
