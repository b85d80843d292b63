/*
 * Sends ORB trace points to one java.util.logging logger. Levels are taken as the int values of
 * Level, so callers can pass FINER, FINEST or any other level number. Entry, return, info and
 * warning calls each build a message and hand it, with the caller's class and method names, to one
 * private log method. That method drops the message unless the logger takes its level.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace points of the ORB, written to the java.util.logging logger com.ibm.CORBA.
 */
public final class Trc
{
    public static final int FINER = Level.FINER.intValue();

    public static final int FINEST = Level.FINEST.intValue();

    private static final Logger logger = Logger.getLogger("com.ibm.CORBA");

    private Trc()
    {
    }

    public static boolean enabled(int type)
    {
        return logger.isLoggable(Level.FINER);
    }

    public static void begin(int level, String cls, String method)
    {
        log(level, "ENTRY", null, cls, method);
    }

    public static void begin1(int level, Object arg, String cls, String method)
    {
        log(level, "ENTRY " + arg, null, cls, method);
    }

    public static void begin2(int level, Object arg1, Object arg2, String cls, String method)
    {
        log(level, "ENTRY " + arg1 + " " + arg2, null, cls, method);
    }

    public static void complete(int level, String cls, String method)
    {
        log(level, "RETURN", null, cls, method);
    }

    public static void complete(int level, Object result, String cls, String method)
    {
        log(level, "RETURN " + result, null, cls, method);
    }

    public static void info(int level, String msg, String cls, String method)
    {
        log(level, msg, null, cls, method);
    }

    public static void info(int level, String msg, Object data, String cls, String method)
    {
        // An array is shown element by element; any other data goes through string concatenation,
        // so null prints as null.
        log(level, msg + " " + (data instanceof Object[] ? java.util.Arrays.toString((Object[]) data) : data),
            null, cls, method);
    }

    public static void warn(String msg, String cls, String method)
    {
        log(Level.WARNING.intValue(), msg, null, cls, method);
    }

    public static void warn(Object level, String msg, String cls, String method)
    {
        // level has to be a Number; anything else throws ClassCastException.
        log(((Number) level).intValue(), msg, null, cls, method);
    }

    public static void ffdc(Object data, String cls, String method)
    {
        // A Throwable is also passed as the thrown object, so the handler records its stack trace.
        log(Level.WARNING.intValue(), String.valueOf(data),
            data instanceof Throwable ? (Throwable) data : null, cls, method);
    }

    private static void log(int level, String msg, Throwable t, String cls, String method)
    {
        // Level.parse takes the number string, so 300 gives FINEST and 400 gives FINER; an
        // unmatched value gives a new level with that number.
        Level l = Level.parse(Integer.toString(level));
        if (logger.isLoggable(l))
        {
            logger.logp(l, cls, method, msg, t);
        }
    }
}
