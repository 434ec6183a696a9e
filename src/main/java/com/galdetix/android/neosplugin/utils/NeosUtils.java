/*
 * Provides static helpers for a plugin: conversion between latitude/longitude and 15-character
 * MGRS strings, string validators for coordinates, bearings, ranges, IP addresses, ports and CIDR
 * prefixes, and IPv4 subnet arithmetic on octet arrays. It builds a directory tree under external
 * storage on demand and copies bundled PDF guides and reticle images into it when they are
 * missing. A shared text file in the base directory holds the TCP address list, and a shared log
 * file there receives timestamped address and netmask entries. The address-list read and write
 * helpers set the "network_publish" preference to "Mutex" while they touch the file and then put
 * back the earlier value. The directory getters recreate their folder whenever it is missing, so
 * callers may use them in any order.
 */
package com.galdetix.android.neosplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.galdetix.android.neosplugin.network.TCPIPAddressManager;
import com.galdetix.android.neosplugin.objects.ITCPListCallback;
import com.galdetix.comms.CommsMapComponent;
import com.galdetix.comms.f_2;
import com.galdetix.coremap.maps.coords.Ellipsoid;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.MGRSPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton whose instance holds only a context; every other member is static and needs no
 * instance.
 */
public class NeosUtils {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NeosUtils instance;

    private static final String TAG = "NEOSUtils";
    /**
     * Stored by initContext; no method in this class reads it.
     */
    private Context context;

    /**
     * Shared formatter used by formatTime. The pattern prints a literal Z, so the static block
     * pins the formatter to UTC so that the suffix matches the zone actually used.
     */
    private static final SimpleDateFormat cotDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final TimeZone timeZone = TimeZone.getTimeZone("UTC");
    static {
        // Without this call the formatter would use the device's default zone while still printing
        // the Z suffix.
        cotDateFormat.setTimeZone(timeZone);
    }

    /**
     * Cached directory handles. Each getter rebuilds its path and calls mkdirs when the field is
     * null or the folder no longer exists on disk.
     */
    private static File neosDir;
    private static File snapShotDir;
    private static File crashDir;
    private static File reticleFileDir;
    private static File videoRecordingsDir;
    private static File pdfFilesDir;

    /**
     * Private so that the only way to get an instance is through getInstance.
     */
    private NeosUtils() {
    }

    public static NeosUtils getInstance() {
        if (instance == null) {
            instance = new NeosUtils();
        }
        return instance;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    /**
     * Packs connectString, description and enabled=true into a Bundle, then passes that bundle and
     * connectString to method a of a new f_2 built from the given context. The description reaches
     * the callee only inside the bundle.
     */
    public static void addInputMethod(Context context, final String connectString, final String description) {
        final f_2 networkController = new f_2(context);
        final Bundle callbackExtras = new Bundle();
        callbackExtras.putString("connectString", connectString);
        callbackExtras.putString("description", description);
        callbackExtras.putBoolean("enabled", true);
        networkController.a(connectString, callbackExtras);
    }

    public static void editInputMethod(Context context, final String oldConnectString, final String connectString, final String description) {
        // Passes the old connect string on before the new entry is registered; everything after
        // this call is identical to addInputMethod.
        CommsMapComponent.c().a(oldConnectString);
        final f_2 networkController = new f_2(context);
        final Bundle callbackExtras = new Bundle();
        callbackExtras.putString("connectString", connectString);
        callbackExtras.putString("description", description);
        callbackExtras.putBoolean("enabled", true);
        networkController.a(connectString, callbackExtras);
    }

    /**
     * Hours are not wrapped, while minutes and seconds are taken modulo 60. For example, 3,723,000
     * ms gives 1 h, 62 % 60 = 2 min and 3723 % 60 = 3 s, so "01h:02m:03s"; 90,000,000 ms gives
     * "25h:00m:00s".
     */
    public static String convertMillisecondsToHoursMinutesSeconds(long millis) {
        return String.format("%02dh:%02dm:%02ds",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Expects at least 15 characters with no spaces: 3 zone characters, 2 square letters, 5
     * easting digits and 5 northing digits. Shorter input throws StringIndexOutOfBoundsException,
     * and spaced output from getMGRS must have its spaces removed first. Decoding runs from MGRS
     * through UTM to geographic on WGS-84 and returns {latitude, longitude}.
     */
    public static double[] getLatLonFromMGRS(String mgrsString) {
        GeoPoint geopoint = MGRSPoint.decode(mgrsString.substring(0, 3), mgrsString.substring(3, 5),
                        mgrsString.substring(5, 10), mgrsString.substring(10, 15),
                        Ellipsoid.WGS_84, null)
                .toUTMPoint(null).toGeoPoint();

        return new double[] {geopoint.getLatitude(), geopoint.getLongitude()};
    }

    /**
     * Both strings go through Double.parseDouble, so non-numeric text throws
     * NumberFormatException. MGRSPoint's text is then cut at offsets 3, 5, 10 and 15 and joined
     * with spaces, so "33UXP0412345678" becomes "33U XP 04123 45678". This relies on the text
     * being at least 15 characters long, laid out in those field widths.
     */
    public static String getMGRS(String current_latitude, String current_longitude) {
        double lat = Double.parseDouble(current_latitude);
        double lon = Double.parseDouble(current_longitude);
        String mgrs_string = new MGRSPoint(lat, lon).toString();
        return mgrs_string.substring(0,3) + " " + mgrs_string.substring(3, 5) + " " + mgrs_string.substring(5, 10) + " " + mgrs_string.substring(10, 15);
    }

    /**
     * Bounds are inclusive, so "-90" and "90" pass. Text that does not parse throws
     * NumberFormatException instead of returning false.
     */
    public static boolean isValidLatitude(String latitude) {
        double lat = Double.parseDouble(latitude);
        if ((lat < -90) || (lat > 90)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Inclusive bounds: "-180" and "180" pass and "180.5" fails. Unparsable text throws instead of
     * returning false.
     */
    public static boolean isValidLongitude(String longitude) {
        double longi = Double.parseDouble(longitude);
        if ((longi < -180) || (longi > 180)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each getter creates its own folder when missing. Because mkdirs also creates parent folders,
     * the order of these calls does not matter.
     */
    public static void ensureDirectoryStructure() {
        NeosUtils.getNeosDir();
        NeosUtils.getCrashDir();
        NeosUtils.getSnapshotDir();
        NeosUtils.getReticleDir();
        NeosUtils.getVideoRecordingsDir();
        NeosUtils.getPdfFilesDir();
    }

    /**
     * Copies each asset only when its target file does not exist yet, so files already on the
     * device are left as they are. Every copy error is logged and then skipped, and the method
     * never throws.
     */
    public static void ensureDefaultFiles(Resources resources) {

        // Ensure that pdf files exist
        File pdfFile = new File(NeosUtils.getPdfFilesDir(), "NEOS-ATAK_Plugin_User_Guide.pdf");
        if (!pdfFile.exists()) {

            // Streams the asset into the new file in 1 KB chunks. Opening the asset throws
            // FileNotFoundException when no asset has that name.
            AssetManager assetmanager = resources.getAssets();
            InputStream is = null;
            OutputStream os = null;
            try {
                is = assetmanager.open("NEOS-ATAK_Plugin_User_Guide.pdf");
                os = new FileOutputStream(pdfFile);

                final byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream. Only the bytes actually read are written,
                // because the last chunk is usually shorter than the buffer.
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } catch (FileNotFoundException fnf) {
                Log.e(TAG, "File Not Found Exception: " + fnf);
            } catch (IOException ioe) {
                Log.e(TAG, "Exception copying assets: " + ioe);
            } finally {
                // Each stream is closed in its own try, so a failure closing the input does not
                // stop the output from being closed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Exception closing input stream: " + ioe);
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Exception closing output stream: " + ioe);
                    }
                }
            }
        }


        // Ensure that pdf files exist
        pdfFile = new File(NeosUtils.getPdfFilesDir(), "neos_setup_mil.pdf");

        // Same copy-if-missing sequence as above, for the second guide.
        if (!pdfFile.exists()) {

            AssetManager assetmanager = resources.getAssets();
            InputStream is = null;
            OutputStream os = null;
            try {
                is = assetmanager.open("neos_setup_mil.pdf");
                os = new FileOutputStream(pdfFile);

                final byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } catch (FileNotFoundException fnf) {
                Log.e(TAG, "File Not Found Exception: " + fnf);
            } catch (IOException ioe) {
                Log.e(TAG, "Exception copying assets: " + ioe);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Exception closing input stream: " + ioe);
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Exception closing output stream: " + ioe);
                    }
                }
            }
        }

        // Ensure that a ipAddresses.txt exists
        File ipAddressFile = new File(NeosUtils.getNeosDir(), "ipAddresses.txt");
        // createNewFile returns false without touching an existing file, so a saved address list
        // survives. When the file is absent it is created empty, and getTCPIpAddresses then finds
        // it.
        try {
            ipAddressFile.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Error creating ipAddresses.txt: " + e);
        }

        // Ensure that reticle files exist
        File file1 = new File(NeosUtils.getReticleDir(), "RotatedConcentricSquare.png");
        File file2 = new File(NeosUtils.getReticleDir(), "SimpleCircleTriangle.png");
        File file3 = new File(NeosUtils.getReticleDir(), "DoubleConcentricCircleGreen.png");
        File file4 = new File(NeosUtils.getReticleDir(), "DoubleCircle.png");
        File file5 = new File(NeosUtils.getReticleDir(), "ConcentricSquare.png");
        File file6 = new File(NeosUtils.getReticleDir(), "CircleTriangle.png");
        File file7 = new File(NeosUtils.getReticleDir(), "AngledConcentricSquare.png");
        File file8 = new File(NeosUtils.getReticleDir(), "Skydio1.png");
        File file9 = new File(NeosUtils.getReticleDir(), "Skydio75.png");
        File file10 = new File(NeosUtils.getReticleDir(), "Skydio125.png");
        File file11 = new File(NeosUtils.getReticleDir(), "Anpas.png");
        File file12 = new File(NeosUtils.getReticleDir(), "Anpas2.png");
        File file13 = new File(NeosUtils.getReticleDir(), "AnpasLargeNumber.png");
        File file14 = new File(NeosUtils.getReticleDir(), "No Reticle.png");

        // The order of this list sets the order of copying only. Each image is opened from assets
        // under its own file name, so an asset must carry exactly the name used for its target
        // file, spaces included.
        ArrayList<File> reticles = new ArrayList<>();
        reticles.add(file14);
        reticles.add(file11);
        reticles.add(file12);
        reticles.add(file13);
        reticles.add(file8);
        reticles.add(file9);
        reticles.add(file10);
        reticles.add(file1);
        reticles.add(file2);
        reticles.add(file3);
        reticles.add(file4);
        reticles.add(file5);
        reticles.add(file6);
        reticles.add(file7);

        for (File file : reticles) {
            if (!file.exists()) {
                // A missing asset raises FileNotFoundException, which is logged, and the loop
                // moves on to the next image.
                AssetManager assetManager = resources.getAssets();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(file.getName());
                    out = new FileOutputStream(file);
                    final byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (FileNotFoundException fnf) {
                    Log.e(TAG, "File Not Found Exception: " + fnf);
                } catch (IOException ioe) {
                    Log.e(TAG, "Exception copying assets: " + ioe);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioe) {
                            Log.e(TAG, "Exception closing input stream: " + ioe);
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ioe) {
                            Log.e(TAG, "Exception closing output stream: " + ioe);
                        }
                    }
                }
            }
        }
    }

    /**
     * The base path is the external storage root plus a fixed three-level suffix. The result of
     * mkdirs is ignored: if creation fails, the returned File names a folder that does not exist,
     * and the next call tries again.
     */
    public static File getNeosDir() {
        if (neosDir == null || !neosDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder stringBuilder = new StringBuilder(path).append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator).append("NEOS");
            neosDir = new File(stringBuilder.toString());
            Log.d(TAG, "creating NEOS directory");
            neosDir.mkdirs();
        }
        return neosDir;
    }

    /**
     * A subfolder of the base directory. mkdirs creates the base as well, so this getter does not
     * depend on getNeosDir running first.
     */
    public static File getSnapshotDir() {

        if (snapShotDir == null || !snapShotDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder stringBuilder = new StringBuilder(path).append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator).append("NEOS").append(File.separator).append("Snapshots");
            snapShotDir = new File(stringBuilder.toString());
            Log.d(TAG, "creating Snapshots directory");
            snapShotDir.mkdirs();
        }
        return snapShotDir;
    }

    /**
     * A subfolder of the base directory. The name contains a space, so callers that build shell
     * paths from it must quote them.
     */
    public static File getVideoRecordingsDir() {
        if (videoRecordingsDir == null || !videoRecordingsDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder stringBuilder = new StringBuilder(path).append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator).append("NEOS").append(File.separator).append("Video Recordings");
            videoRecordingsDir = new File(stringBuilder.toString());
            Log.d(TAG, "creating video recordings directory");
            videoRecordingsDir.mkdirs();
        }
        return videoRecordingsDir;
    }

    /**
     * A crash-log subfolder of the base directory, created on demand in the same way as its
     * sibling getters.
     */
    public static File getCrashDir() {
        if (crashDir == null || !crashDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder stringBuilder = new StringBuilder(path).append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator).append("NEOS").append(File.separator).append("Crash Logs");
            crashDir = new File(stringBuilder.toString());
            Log.d(TAG, "creating Crash Logs directory");
            crashDir.mkdirs();
        }
        return crashDir;
    }

    /**
     * Target folder for the PDF guides that ensureDefaultFiles copies.
     */
    public static File getPdfFilesDir() {
        if (pdfFilesDir == null || !pdfFilesDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder stringBuilder = new StringBuilder(path).append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator).append("NEOS").append(File.separator).append("PdfFiles");
            pdfFilesDir = new File(stringBuilder.toString());
            Log.d(TAG, "creating PDF directory");
            pdfFilesDir.mkdirs();
        }
        return pdfFilesDir;
    }

    /**
     * Holds the reticle images that ensureDefaultFiles copies. Their file names double as asset
     * names.
     */
    public static File getReticleDir() {
        if (reticleFileDir == null || !reticleFileDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder stringBuilder = new StringBuilder(path).append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator).append("NEOS").append(File.separator).append("ReticleFiles");
            reticleFileDir = new File(stringBuilder.toString());
            Log.d(TAG, "creating Reticle directory");
            reticleFileDir.mkdirs();
        }
        return reticleFileDir;
    }

    /**
     * Formats epoch milliseconds in UTC with millisecond precision, so 0 becomes
     * "1970-01-01T00:00:00.000Z". On IllegalArgumentException it logs and returns the fixed
     * literal below instead.
     */
    public static String formatTime(long timeMillis) {
        String timestamp = null;
        Date date = new Date(timeMillis);
        try {
            timestamp = cotDateFormat.format(date);
        } catch (IllegalArgumentException e) {
            timestamp = "2020-03-21T22:16:00.00Z";
            Log.e(TAG, "error formatting time");
        }
        return timestamp;
    }

    /**
     * Accepts whole numbers 0 to 359, so "360" fails here even though isValidAngle accepts it.
     * Text such as "12.5" throws NumberFormatException.
     */
    public static boolean isValidBearing(String bearing) {
        int bearingInt = Integer.parseInt(bearing);
        if (0 <= bearingInt && bearingInt < 360) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parsed as an int and widened to double, so decimals throw NumberFormatException. The values
     * 0 to 9999 inclusive pass.
     */
    public static boolean isValidRange(String range) {
        double rangeInt = Integer.parseInt(range);
        if ((rangeInt < 0) || (rangeInt > 9999)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts whole numbers 0 to 360 inclusive. Non-integer text throws NumberFormatException.
     */
    public static boolean isValidAngle(String angle) {
        double angleInt = Integer.parseInt(angle);
        if ((angleInt < 0) || (angleInt > 360)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isValidIpAddress(String ip) {
        Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.find();
    }

    public static boolean isValidMulticastIpAddress(String ip) {
        Pattern pattern = Pattern.compile("^2(?:2[4-9]|3\\d)" +
                "(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d?|0)){3}$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.find();
    }

    /**
     * Any one to four digits pass, including "0" and "0080". The five-digit branches step down
     * digit by digit to cap the value at 65535, so "65535" passes and "65536" fails.
     */
    public static boolean isValidPort(String port) {
        Pattern pattern = Pattern.compile("^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$");
        Matcher matcher = pattern.matcher(port);
        return matcher.find();
    }

    /**
     * Accepts 8 to 24 inclusive, the exact range that cidr2netmask maps. Non-numeric text throws
     * NumberFormatException.
     */
    public static boolean isValidCIDR(String cidr) {
        int cidrInt = Integer.parseInt(cidr);
        return (cidrInt > 7) && (cidrInt < 25);
    }

    /**
     * Exact string match on prefixes 8 to 24; anything else, including "08" or " 8", returns an
     * empty string. netmaskToCIDR is the inverse table.
     */
    public static String cidr2netmask(String cidr) {
        switch(cidr) {
            case "8":
                return "255.0.0.0";
            case "9":
                return "255.128.0.0";
            case "10":
                return "255.192.0.0";
            case "11":
                return "255.224.0.0";
            case "12":
                return "255.240.0.0";
            case "13":
                return "255.248.0.0";
            case "14":
                return "255.252.0.0";
            case "15":
                return "255.254.0.0";
            case "16":
                return "255.255.0.0";
            case "17":
                return "255.255.128.0";
            case "18":
                return "255.255.192.0";
            case "19":
                return "255.255.224.0";
            case "20":
                return "255.255.240.0";
            case "21":
                return "255.255.248.0";
            case "22":
                return "255.255.252.0";
            case "23":
                return "255.255.254.0";
            case "24":
                return "255.255.255.0";
            default:
                return "";
        }
    }

    /**
     * Exact string match only, so a netmask with padding or leading zeros returns an empty string.
     */
    public static String netmaskToCIDR(String netmask) {
        switch(netmask) {
            case "255.0.0.0":
                return "8";
            case "255.128.0.0":
                return "9";
            case "255.192.0.0":
                return "10";
            case "255.224.0.0":
                return "11";
            case "255.240.0.0":
                return "12";
            case "255.248.0.0":
                return "13";
            case "255.252.0.0":
                return "14";
            case "255.254.0.0":
                return "15";
            case "255.255.0.0":
                return "16";
            case "255.255.128.0":
                return "17";
            case "255.255.192.0":
                return "18";
            case "255.255.224.0":
                return "19";
            case "255.255.240.0":
                return "20";
            case "255.255.248.0":
                return "21";
            case "255.255.252.0":
                return "22";
            case "255.255.254.0":
                return "23";
            case "255.255.255.0":
                return "24";
            default:
                return "";
        }
    }

    /**
     * Returns the current date as eight digits, year then month then day, with no separators.
     */
    public static String getDate() {
        Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = rightNow.getTime();
        DateFormat date = new SimpleDateFormat("yyyyMMdd");
        return date.format(currentLocalTime);
    }

    /**
     * Returns the current time of day on a 24-hour clock, as hours, minutes and seconds separated
     * by colons.
     */
    public static String getTime() {
        Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = rightNow.getTime();
        DateFormat date = new SimpleDateFormat("HH:mm:ss");
        return date.format(currentLocalTime);
    }

    /**
     * Uses underscores in the time part, so the result is suitable for use inside a file name.
     */
    public static String getDateTime() {
        Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = rightNow.getTime();
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS");
        return date.format(currentLocalTime);
    }

    /**
     * Under one unit it returns plain bytes. Otherwise exp is the floor of the logarithm to the
     * base unit, and it picks that unit's prefix letter. For example, 1536 with si=false gives
     * unit 1024 and exp 1, so "1.5 KB"; with si=true it gives "1.5 kB". The decimal separator
     * follows the default locale.
     */
    public static String getSizeString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        long exp = (long) (Math.log(bytes) / Math.log(unit));
        String pre = Character.toString((si ? "kMGTPE" : "KMGTPE").charAt((int)exp-1));
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Opens the shared change log in append mode, which creates it if absent, and adds one line:
     * the date, the time and the connect string. Errors are logged, not thrown.
     */
    public static void writeIPAddressToLog(String connectString) {
        File logFile = new File(NeosUtils.getNeosDir(), "board_changes_log.txt");
        Writer writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.append(getDate()).append(" ").append(getTime()).append(" ").append("IP Address - ").append(connectString).append("\n");
        } catch (IOException e) {
            Log.e(TAG, "Error while saving ipaddress to log: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while trying to close the file: " + e);
                }
            }
        }
    }

    /**
     * Appends to the same log file as writeIPAddressToLog, with a different label.
     */
    public static void writeNetmaskToLog(String netmaskAddress) {
        File logFile = new File(NeosUtils.getNeosDir(), "board_changes_log.txt");
        Writer writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.append(getDate()).append(" ").append(getTime()).append(" ").append("Netmask IP Address - ").append(netmaskAddress).append("\n");
        } catch (IOException e) {
            Log.e(TAG, "Error while saving netmask to log: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while trying to close the file: " + e);
                }
            }
        }
    }

    public static String[] getDHCPRange(String ipAddress) {
        String[] ipAddressArray = ipAddress.split("\\.");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ipAddressArray[0]);
        stringBuilder.append(".");
        stringBuilder.append(ipAddressArray[1]);
        stringBuilder.append(".");
        stringBuilder.append(ipAddressArray[2]);

        return new String[] {stringBuilder.toString() + ".50", stringBuilder.toString() + ".75"};
    }

    public static String getSubnetAddress(String[] ipAddressArray, String[] netmaskArray) {
        String subnetOctet1 = Integer.toString(Integer.parseInt(ipAddressArray[0]) & Integer.parseInt(netmaskArray[0]));
        String subnetOctet2 = Integer.toString(Integer.parseInt(ipAddressArray[1]) & Integer.parseInt(netmaskArray[1]));
        String subnetOctet3 = Integer.toString(Integer.parseInt(ipAddressArray[2]) & Integer.parseInt(netmaskArray[2]));
        String subnetOctet4 = Integer.toString(Integer.parseInt(ipAddressArray[3]) & Integer.parseInt(netmaskArray[3]));
        return subnetOctet1 + "." + subnetOctet2 + "." + subnetOctet3 + "." + subnetOctet4;
    }

    public static String getBroadcastAddress(String[] ipAddressArray, String[] netmaskArray) {
        String subnetOctet2 = Integer.toString(Integer.parseInt(ipAddressArray[1]) | (~(Integer.parseInt(netmaskArray[1])) & 0xff));
        String subnetOctet3 = Integer.toString(Integer.parseInt(ipAddressArray[2]) | (~(Integer.parseInt(netmaskArray[2])) & 0xff));
        return ipAddressArray[0] + "." + subnetOctet2 + "." + subnetOctet3 + "." + "255";
    }

    /**
     * Delegates to getSubnetAddress, so both methods give the same result.
     */
    public static String getNetworkAddress(String[] ipAddressArray, String[] subnetArray) {
        return getSubnetAddress(ipAddressArray, subnetArray);
    }


    /**
     * Keeps only lines that pass isValidIpAddress. No trimming is done, so a line with surrounding
     * spaces is dropped. The callback always runs, with an empty list when the file is missing or
     * unreadable, and the preference is restored before it runs.
     */
    public static void getTCPIpAddresses(ITCPListCallback callback, SharedPreferences prefs) {

        ArrayList<String> ipAddresses = new ArrayList<>();

        // Switch network publishing to "Mutex" while the address file is read, then restore it
        String publishType = prefs.getString("network_publish", "UDP");
        // commit writes synchronously, so the "Mutex" value is stored before the file is opened.
        prefs.edit().putString("network_publish", "Mutex").commit();

        File file = new File(NeosUtils.getNeosDir(), "ipAddresses.txt");

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            try {
                while ((line = br.readLine()) != null) {
                    if (NeosUtils.isValidIpAddress(line)) {
                        ipAddresses.add(line);
                    }
                }
            } finally {
                // Runs even when readLine throws, so the reader is released before the IOException
                // reaches the outer catch.
                br.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File Not Found: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Error Opening A File: " + e);
        }
        // Runs after both a successful read and a logged failure, because both exception types are
        // caught above.
        prefs.edit().putString("network_publish", publishType).commit();
        callback.onTCPAddressesFound(ipAddresses);
    }

    /**
     * Replaces the whole file with one address per line, each ending in a newline. The addresses
     * are written as given, with no validation at this step.
     */
    public static void setTCPIpAddresses(ArrayList<String> ipAddresses, SharedPreferences prefs) {

        // Switch network publishing to "Mutex" while the address file is written, then restore it
        String publishType = prefs.getString("network_publish", "UDP");
        prefs.edit().putString("network_publish", "Mutex").commit();

        File file = new File(NeosUtils.getNeosDir(), "ipAddresses.txt");

        try {
            FileWriter writer = new FileWriter(file);
            StringBuilder stringBuilder = new StringBuilder();

            for (String ip : ipAddresses) {
                stringBuilder.append(ip);
                stringBuilder.append("\n");
            }

            try {
                writer.write(stringBuilder.toString());
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while writing ipadddress.txt: " + e);
        }
        // Runs after the file has been written and while the preference still reads "Mutex"; the
        // earlier publish type is restored only after this call returns.
        TCPIPAddressManager.getInstance().update(prefs);
        prefs.edit().putString("network_publish", publishType).commit();
    }

}
