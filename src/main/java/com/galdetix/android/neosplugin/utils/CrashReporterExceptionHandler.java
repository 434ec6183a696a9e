package com.galdetix.android.neosplugin.utils;

/**
 * Default uncaught-exception handler: saves a crash report, then hands the throwable on to the
 * handler it replaced.
 */
public class CrashReporterExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporterExceptionHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        CrashUtil.saveCrashReport(error);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, error);
        }
    }
}
