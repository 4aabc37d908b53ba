/*
 * Writes log calls to standard output or standard error as one timestamped line each, in the form
 * "14:03:07.125 I [Foo] message". Trace, debug and info go to System.out, and warn, error and wtf
 * go to System.err. Trace and debug lines, and the stack trace on info, appear only while the
 * isDebug flag set through setDebug is true.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.CompletableFuture;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsoleLogger implements ILogger {
    @Override
    public void updateFromContext(IAppContext appContext) {

    }

    @Override
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public CharSequence formatTag(Object o) {
        return tagFormatter.formatTag(o);
    }
    LogTagFormatter tagFormatter = new LogTagFormatter(this);


    @Override
    public void trace(Object caller, CharSequence msg) {
        if(isTrace(caller)) {
            log("T", formatTag(caller), msg);
        }
    }

    @Override
    public void trace(Object caller, CharSequence msg, Throwable tr) {
        if(isTrace(caller)) {
            log("T", formatTag(caller), msg);
            stackTrace(tr);
        }
    }

    @Override
    public void debug(Object caller, CharSequence msg) {
        if(isDebug(caller)) {
            log("D", formatTag(caller), msg);
        }
    }

    @Override
    public void debug(Object caller, CharSequence msg, Throwable tr) {
        if(isDebug(caller)) {
            log("D", formatTag(caller), msg);
            stackTrace(tr);
        }
    }

    @Override
    public void info(Object caller, CharSequence msg) {
        log("I", formatTag(caller), msg);
    }

    /**
     * Unlike warn and error, the throwable's stack trace is printed here only in debug mode.
     */
    @Override
    public void info(Object caller, CharSequence msg, Throwable tr) {
        log("I", formatTag(caller), msg);
        if(isDebug(caller)){
            stackTrace(tr);
        }
    }

    @Override
    public void warn(Object caller, CharSequence msg) {
        logErr("W", formatTag(caller), msg);
    }

    @Override
    public void warn(Object caller, CharSequence msg, Throwable tr) {
        logErr("W", formatTag(caller), msg);
        stackTrace(tr);
    }

    @Override
    public void error(Object caller, CharSequence msg, Throwable tr) {
        logErr("E", formatTag(caller), msg);
        stackTrace(tr);
    }

    @Override
    public void error(Object caller, CharSequence msg) {
        logErr("E", formatTag(caller), msg);
    }

    /**
     * Null throwables are skipped; printStackTrace writes to System.err even when the message line
     * went to System.out.
     */
    private void stackTrace(Throwable tr) {
        if(tr!=null) {
            tr.printStackTrace();
        }
    }

    /**
     * Builds "name=value" text, e.g. valueStr("count", 3) gives "count=3" and a null value gives
     * "count=null".
     */
    public static CharSequence valueStr(CharSequence name, Object value){
        return ""+name+"="+value;
    }

    public void log(CharSequence level, CharSequence tag, CharSequence message) {
        log(System.out, level, tag, message);
    }

    public void logErr(CharSequence level, CharSequence tag, CharSequence message) {
        log(System.err, level, tag, message);
    }
    /**
     * A new SimpleDateFormat is made on every call, so no formatter instance is shared between
     * threads; Locale.UK keeps the time format fixed whatever the default locale.
     */
    public void log(PrintStream out, CharSequence level, CharSequence tag, CharSequence message) {
        out.println(
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK).format(new Date())+" "+
            level+" ["+tag+"] "+
            message
        );
    }

    @Override
    public void close() {

    }

    /**
     * Each line is printed directly with nothing kept back, so the returned future is already
     * complete.
     */
    @Override
    public CompletableFuture<Void> forceFlush() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Starts false, so trace and debug output stay off until setDebug(true); isTrace reads the
     * same flag.
     */
    private boolean isDebug = false;

    @Override
    public boolean isDebug(Object caller) {
        return isDebug;
    }

    @Override
    public boolean isTrace(Object caller) {
        return isDebug;
    }

    @Override
    public void wtf(Object caller, CharSequence msg, Throwable tr) {
        logErr("WTF", formatTag(caller), msg);
        stackTrace(tr);
    }

    @Override
    public void wtf(Object caller, CharSequence msg) {
        logErr("WTF", formatTag(caller), msg);
    }

    @Override
    public boolean isViewTraceEnabled() {
        return false;
    }
}
