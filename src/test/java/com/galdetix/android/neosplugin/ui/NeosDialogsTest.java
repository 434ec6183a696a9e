/*
 * Robolectric tests that open the plug-in's dialogs from the screens that own them and check what
 * each dialog leaves behind. The dialogs covered are the feeds list, the reticle picker, playback
 * speed, the preference entries (compression amount, guides, about, board setup) and the snapshot
 * viewer. Each test seeds state such as sensor metadata, files in the plug-in's folders or
 * preferences, then clicks views and calls idle() after each action. It then checks stored
 * preferences, whether a dialog is still showing, toasts, the next started activity or the
 * fragment in the stream container. The private helpers build list rows, find preferences by title
 * and check PDF intents and shown snapshots; activity, prefs and the opening helpers come from
 * PluginTestBase.
 */
package com.galdetix.android.neosplugin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.objects.ConfigurationAlertDialogBuilder;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.plugin.BuildConfig;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NeosUtils;
import com.galdetix.app.preferences.ToolsPreferenceFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The plug-in's own dialogs and the snapshot viewer, opened from the screens that open them. */
public class NeosDialogsTest extends PluginTestBase {

    @Test
    public void feedPickedFromTheFeedsButtonIsStoredAndItsStreamShown() {
        // Registering one sensor gives the feeds list a row at position 0 whose callsign is NEOS
        // 7.
        SensorMetaDataManager.getInstance().addOrUpdateMetaData(
                new SensorMetaData("feed-7", "NEOS 7", "127.0.0.1", "18011", 0, false));
        ParentFragment parent = openPlugin();
        // The dialog that is latest before the click is kept, so assertNotSame proves the feeds
        // button opened a new dialog rather than leaving the old one latest.
        Dialog atStart = ShadowDialog.getLatestDialog();
        parent.getView().findViewById(R.id.feedsButton).performClick();
        idle();
        Dialog feeds = ShadowDialog.getLatestDialog();
        assertNotSame(atStart, feeds);

        // row() builds the row from the adapter, and clicking it runs the row's own listener.
        View row = row(feeds.findViewById(R.id.feedsLV), 0);
        assertEquals("Feed Callsign: NEOS 7",
                ((TextView) row.findViewById(R.id.feedCallsignTV)).getText().toString());
        row.performClick();
        idle();
        assertEquals("127.0.0.1", prefs.getString("neos_camera_url", null));
        assertEquals("18011", prefs.getString("neos_camera_port", null));
        assertEquals("NEOS 7", prefs.getString("camera_label", null));
        assertFalse(feeds.isShowing());
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.videoStreamFragmentContainer) instanceof ViewStreamFragment);
    }

    @Test
    public void feedDeletedFromTheFeedList() {
        SensorMetaDataManager.getInstance().addOrUpdateMetaData(
                new SensorMetaData("feed-7", "NEOS 7", "127.0.0.1", "18011", 0, false));
        openPlugin();
        // With a known sensor, the dialog that is latest right after openPlugin() already holds
        // the feeds list, so the trash button is reached without pressing the feeds button.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.feedsLV), 0)
                .findViewById(R.id.trashBtn).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete NEOS Feed", shadowOf(confirm).getTitle().toString());
        // In this confirmation the negative button is the one that deletes, as the empty sensor
        // list afterwards shows.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty());
    }

    @Test
    public void reticlePickedIsStoredAndTheButtonReleased() {
        View reticleButton = openPlugin().getView().findViewById(R.id.reticleButton);
        reticleButton.performClick();
        idle();
        // The reticle button stays disabled while the picker is open and is enabled again once a
        // file is picked.
        assertFalse(reticleButton.isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's content view is the list, and its adapter items are File objects, so rows
        // are matched by file name and only the DoubleCircle.png row is clicked.
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals("DoubleCircle.png")) {
                row(list, i).performClick();
            }
        }
        idle();
        // The pick stores only the file name, closes the picker and shows the stream fragment.
        assertEquals("DoubleCircle.png", prefs.getString("neos_reticle_file", null));
        assertFalse(dialog.isShowing());
        assertTrue(reticleButton.isEnabled());
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.videoStreamFragmentContainer) instanceof ViewStreamFragment);
    }

    // Native graphics decode as a device does: a file that is no picture gives no bitmap.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reticleRowsShowABrokenFileAndLeaveNoFileOpen() throws Exception {
        File broken = new File(NeosUtils.getReticleDir(), "Broken.png");
        // Text bytes under a .png name give a reticle file that fails to decode.
        Files.write(broken.toPath(), "not a picture".getBytes());
        openPlugin().getView().findViewById(R.id.reticleButton).performClick();
        idle();
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Counts the open file descriptors of the test process through /proc/self/fd, which exists
        // only on Linux.
        int open = new File("/proc/self/fd").list().length;
        int rows = 0;
        // Every row is built ten times. With three reticle files that is 30 builds, and the
        // descriptor count must stay below open + 15, which rows that each kept their file open
        // would exceed.
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < list.getAdapter().getCount(); i++, rows++) {
                row(list, i);
            }
        }
        // At least 20 builds means at least two rows per round, so the list did hold the broken
        // file beside at least one other.
        assertTrue(rows >= 20);
        assertTrue(new File("/proc/self/fd").list().length < open + rows / 2);
    }

    @Test
    public void playbackSpeedSetFromThePlayer() throws Exception {
        File clip = new File(NeosUtils.getVideoRecordingsDir(), "clip.mp4");
        // An empty file is enough for the recordings list; its length comes from the faked
        // duration metadata of 3000.
        assertTrue(clip.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        openFiles();
        // Selecting the row and then pressing play opens the player screen that holds the speed
        // button.
        row(activity.findViewById(R.id.neosRecordings), 0).performClick();
        activity.findViewById(R.id.play).performClick();
        idle();

        Button speed = activity.findViewById(R.id.playbackSpeed);
        speed.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("1.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The speed is stored as the typed string and also becomes the button's label.
        assertEquals("1.5", prefs.getString("playback_speed", null));
        assertEquals("1.5", speed.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void compressionAmountSetFromThePreferencesAndAnUnusableOneRefused() {
        Preference amount = clickPreference("Snap Shot JPG Compression Amount");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText value = (EditText) shadowOf(dialog).getView();
        // 101 lies outside 0 to 100: the positive button shows a toast, the dialog stays open and
        // the stored amount remains "25".
        value.setText("101");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Enter a whole number from 0 to 100", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("25", prefs.getString("snap_shot_compression_amount", null));

        value.setText("40");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("40", prefs.getString("snap_shot_compression_amount", null));
        assertFalse(dialog.isShowing());
        // A valid amount closes the dialog and is written into the preference's summary.
        assertTrue(amount.getSummary().toString().endsWith("Amount: 40"));
    }

    @Test
    public void userGuideAndSetupGuideOpenInAPdfViewer() {
        clickPreference("User Guide");
        // Each assertOpensPdf call takes the next started activity, so the clicks and checks must
        // stay in this order.
        assertOpensPdf("NEOS-ATAK_Plugin_User_Guide.pdf");
        clickPreference("Setup Guide");
        assertOpensPdf("neos_setup_mil.pdf");
    }

    @Test
    public void aboutShowsTheVersion() {
        clickPreference("About NEOS");
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The full message is the failure text, so a failing run shows what About printed.
        assertTrue(about, about.contains(BuildConfig.VERSION_NAME));
        assertTrue(about, about.contains(String.valueOf(BuildConfig.VERSION_CODE)));
    }

    // Native graphics decode as a device does: the board dialog's icon, read from resources that
    // are not set yet, is then missing instead of a crash.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void configureBoardOpensTheBoardDialogWhoseConnectReportsAFailure()
            throws Exception {
        // The last used address is stored before the preference opens its first alert, whose
        // positive button leads on to the board dialog.
        prefs.edit().putString("lastIpAddress", "127.0.0.3").commit();
        clickPreference("Configure NEOS Board");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(board.isShowing());
        View connect = board.findViewById(R.id.connectToNEOS);
        // Reading configDialog off the connect button's listener only works if that listener is a
        // ConfigurationAlertDialogBuilder, and the check requires it to hold the board dialog
        // being shown.
        Field held = ConfigurationAlertDialogBuilder.class.getDeclaredField("configDialog");
        held.setAccessible(true);
        assertSame(board, held.get(shadowOf(connect).getOnClickListener()));

        connect.performClick();
        // Polls until the failure toast appears, with 10000 as the limit.
        waitFor(() -> "Could not connect.".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void snapshotViewedFromTheFilesScreenSteppedThroughAndLeftForTheSnapshotsTab()
            throws Exception {
        // Sides 3 and 5 let assertShows tell the two files apart by bitmap width.
        writePng("a.png", 3);
        writePng("b.png", 5);
        openFiles();
        // Switches to the snapshots tab, selects the first row and opens it in the viewer.
        activity.findViewById(R.id.snapShotBtn).performClick();
        ListView snapshots = activity.findViewById(R.id.neosSnapShots);
        row(snapshots, 0).performClick();
        activity.findViewById(R.id.view).performClick();
        idle();

        TextView title = activity.findViewById(R.id.title);
        // Which file comes first depends on the list order, so the test reads the title and
        // expects the other file after next and the same one again after previous.
        String first = title.getText().toString();
        assertShows(first);
        activity.findViewById(R.id.next).performClick();
        assertShows(first.equals("a.png") ? "b.png" : "a.png");
        activity.findViewById(R.id.previous).performClick();
        assertShows(first);

        activity.findViewById(R.id.back).performClick();
        idle();
        // Back returns to the files screen with the snapshots list visible and the snapshots tab
        // button disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.neosSnapShots).getVisibility());
        assertFalse(activity.findViewById(R.id.snapShotBtn).isEnabled());
    }

    private void openFiles() {
        openPlugin().getView().findViewById(R.id.filesButton).performClick();
        idle();
    }

    /**
     * Passing no view to reuse makes the adapter build a fresh row each call, so a row is
     * available whether or not the ListView has laid out its children.
     */
    private static View row(View list, int position) {
        ListView listView = (ListView) list;
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Reopens the NEOSPreferences screen on every call, searches only its top-level preferences by
     * title and clicks the first match. It fails the test if no title matches.
     */
    private Preference clickPreference(String title) {
        ToolsPreferenceFragment.open(activity, "NEOSPreferences");
        idle();
        PreferenceScreen screen = ((PreferenceFragment) ToolsPreferenceFragment
                .getEntry("NEOSPreferences").getFragment()).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (title.equals(preference.getTitle())) {
                preference.performClick(screen);
                idle();
                return preference;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    private void assertOpensPdf(String name) {
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(new File(NeosUtils.getPdfFilesDir(), name)), viewer.getData());
        // The guide must also exist with a non-zero length at the path the intent carries.
        assertTrue(new File(viewer.getData().getPath()).length() > 0);
    }

    // A square PNG whose side tells the files apart on screen.
    private static void writePng(String name, int side) throws Exception {
        try (FileOutputStream out = new FileOutputStream(
                new File(NeosUtils.getSnapshotDir(), name))) {
            // Quality 100 is passed, but PNG is lossless and ignores it.
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void assertShows(String name) {
        assertEquals(name, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ImageView image = activity.findViewById(R.id.snapshotImage);
        // a.png is 3 pixels wide and every other name is taken to be b.png, 5 wide.
        assertEquals(name.equals("a.png") ? 3 : 5,
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
