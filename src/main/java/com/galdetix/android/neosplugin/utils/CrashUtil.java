package com.galdetix.android.neosplugin.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This util class gathers routines to be used to save
 * crash reports in a directory.
 */
public class CrashUtil {
    private static final String TAG = "CrashUtil";

    /**
     * The constructor of this class is private to prevent
     * its objects instantiation.
     */
    private CrashUtil() {
    }

    /**
     * Get crash log time
     *
     * @return the current time formatted with the crash log pattern and the default locale
     */
    private static String getCrashLogTime() {
        // Underscores instead of colons keep ':' out of the file name, which some storage file
        // systems reject. Saved names look like "yyyy-MM-dd HH_mm_ss_crash.txt".
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss",
                Locale.getDefault());
        // The name only goes down to the second. Two reports saved in the same second get the same
        // name, and the later one replaces the earlier because FileWriter truncates.
        return dateFormat.format(new Date());
    }

    /**
     * Get the stacktrace associated with the given
     * {@link Throwable} object.
     * @param error a {@link Throwable} object from which
     *              the stacktrace should be retrieved
     * @return the stacktrace in a string format
     */
    private static String getStackTrace(final Throwable error) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace also writes the "Caused by" chain and any suppressed exceptions, so the
        // report holds the full cause chain. error must not be null.
        error.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        return stacktrace;
    }

    /**
     * Obtains the stacktrace of the throwable passed to the function
     * and writes it to a text file inside the crash directory,
     * named according to the time at which the report is saved.
     * @param error a {@link Throwable} object from which
     *              the stacktrace should be saved in a crash report
     */
    public static void saveCrashReport(final Throwable error) {
        // get crash name
        String crashName = getCrashLogTime() + "_crash.txt";
        // get crash directory to save the logs
        File crashDir = NeosUtils.getCrashDir();
        // write to file
        writeToFile(crashDir, crashName, getStackTrace(error));
    }

    /**
     * This routine is used to write a text
     * to a file whose name you also provide
     * @param fileDir the path to the directory
     *                in which the file should be created
     * @param fileName the name of the file
     *                   that should be written
     * @param text the text you want to write
     */
    private static void writeToFile(File fileDir, String fileName, String text) {
        try {
            // Concatenating a File uses its path string, so fileDir is joined to fileName with the
            // platform separator.
            String fullPath = fileDir + File.separator + fileName;
            BufferedWriter out = new BufferedWriter(new FileWriter(fullPath));

            try {
                out.write(text);
                out.flush();
            } finally {
                out.close();
            }
            Log.d(TAG, "crash report saved in : " + fileDir);

        } catch (Exception e) {
            // Failures are only logged, so saving a report never throws back into its caller.
            Log.d(TAG, "Exception: " + e);
        }
    }
}
