/*
 * Tests the files screen. It lists video recordings and snapshots from the plug-in's two
 * directories and enables per-file actions once a row is selected. Setup writes two recordings
 * with durations and frames registered on the shadow retriever, two real images, and two stray
 * files the lists must leave out. It then opens the plug-in and presses its files button. Rows are
 * found by the text of their name view among the list's children, so lists are compared as sets of
 * names. Deletes, renames and sends are checked both on disk and in the lists.
 */
package com.galdetix.android.neosplugin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atak.core.mv;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FilesFragmentTest extends PluginTestBase {

    /**
     * These are created in openFiles and checked on disk after deletes and renames.
     */
    private File clip, other, shot, png;

    @Before
    public void openFiles() throws IOException {
        // clip is 2048 bytes lasting 3723000 ms, that is 3723 s, shown as 01h:02m:03s and 2.0 KB.
        // other is small and short.
        clip = recording("clip.mp4", 2048, "3723000");
        other = recording("other.mp4", 10, "5000");
        // A non-video file in the recordings directory, which the list leaves out.
        write(new File(NeosUtils.getVideoRecordingsDir(), "notes.txt"), new byte[1]);
        shot = snapshot("shot.jpg", Bitmap.CompressFormat.JPEG);
        png = snapshot("view.png", Bitmap.CompressFormat.PNG);
        // shot.jpeg sits beside shot.jpg, yet the snapshot list shows only shot.jpg and view.png.
        write(new File(NeosUtils.getSnapshotDir(), "shot.jpeg"), new byte[1]);
        openPlugin().getView().findViewById(R.id.filesButton).performClick();
        idle();
    }

    @Test
    public void browseListsRecordingsAndSnapshotsAndSelectionEnablesActions() {
        assertEquals(Set.of("clip.mp4", "other.mp4"), names(R.id.neosRecordings, R.id.videoName));
        View row = row(R.id.neosRecordings, R.id.videoName, "clip.mp4");
        assertEquals("01h:02m:03s", text(row, R.id.videoLength));
        assertEquals("2.0 KB", text(row, R.id.filesize));
        // Actions stay disabled until a row is selected.
        assertFalse(byId(R.id.play).isEnabled());
        row.performClick();
        idle();
        for (int id : new int[] {R.id.play, R.id.rename, R.id.send, R.id.delete}) {
            assertTrue(byId(id).isEnabled());
        }

        byId(R.id.snapShotBtn).performClick();
        idle();
        // The snapshot button hides the recordings list.
        assertEquals(View.GONE, byId(R.id.neosRecordings).getVisibility());
        assertEquals(Set.of("shot.jpg", "view.png"), names(R.id.neosSnapShots, R.id.snapshotName));
        row = row(R.id.neosSnapShots, R.id.snapshotName, "view.png");
        // Snapshot sizes are shown as the file's length followed by B.
        assertEquals(png.length() + " B", text(row, R.id.filesize));
        // Switching lists clears the selection, so delete is disabled again.
        assertFalse(byId(R.id.delete).isEnabled());
        row.performClick();
        idle();
        for (int id : new int[] {R.id.view, R.id.rename, R.id.send, R.id.delete}) {
            assertTrue(byId(id).isEnabled());
        }
    }

    @Test
    public void deleteRemovesTheSelectedFileOnlyAfterConfirming() {
        select(R.id.neosRecordings, R.id.videoName, "clip.mp4");
        byId(R.id.delete).performClick();
        // Cancel keeps the file. Confirming afterwards deletes it, refreshes the list and clears
        // the selection.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(clip.exists());

        byId(R.id.delete).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(clip.exists());
        assertEquals(Set.of("other.mp4"), names(R.id.neosRecordings, R.id.videoName));
        assertFalse(byId(R.id.delete).isEnabled());

        byId(R.id.snapShotBtn).performClick();
        // Deleting the selected snapshot removes only shot.jpg, and the other recording and the
        // PNG stay.
        select(R.id.neosSnapShots, R.id.snapshotName, "shot.jpg");
        byId(R.id.delete).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shot.exists());
        assertTrue(other.exists() && png.exists());
        assertEquals(Set.of("view.png"), names(R.id.neosSnapShots, R.id.snapshotName));
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesEmptyOrTakenNames() {
        select(R.id.neosRecordings, R.id.videoName, "clip.mp4");
        byId(R.id.rename).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The extension is shown apart from the editable name, and the renamed file keeps it.
        assertEquals(".mp4", text(dialog.getWindow().getDecorView(), R.id.extension));
        // An empty name and a taken name each show a toast and leave the dialog open with the file
        // unchanged.
        confirmRename(dialog, "");
        assertEquals("Enter a new file name", ShadowToast.getTextOfLatestToast());
        confirmRename(dialog, "other");
        assertEquals("Recording already exists with this name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && clip.exists());
        // A free name closes the dialog and moves clip.mp4 to trip.mp4 in the same directory.
        confirmRename(dialog, "trip");
        assertFalse(dialog.isShowing() || clip.exists());
        assertTrue(new File(clip.getParentFile(), "trip.mp4").exists());
        assertEquals(Set.of("other.mp4", "trip.mp4"), names(R.id.neosRecordings, R.id.videoName));

        byId(R.id.snapShotBtn).performClick();
        select(R.id.neosSnapShots, R.id.snapshotName, "view.png");
        byId(R.id.rename).performClick();
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // view is taken by view.png itself. shot is free because names are compared with their
        // extension, so shot.png can sit beside shot.jpg.
        confirmRename(dialog, "view");
        assertEquals("Snapshot already exists with this name", ShadowToast.getTextOfLatestToast());
        confirmRename(dialog, "shot");
        assertFalse(png.exists());
        assertTrue(new File(png.getParentFile(), "shot.png").exists());
        assertEquals(Set.of("shot.jpg", "shot.png"), names(R.id.neosSnapShots, R.id.snapshotName));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnFilesStateAndActions() {
        // Rows are read by child index here, because each rename moves a file to the other child
        // view.
        ListView list = activity.findViewById(R.id.neosRecordings);
        File dir = NeosUtils.getVideoRecordingsDir();
        // The first row's file, renamed "live", reads as still being written: it moves to the
        // second row, whose view held the other, finished file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                new File(dir, "live.mp4").getAbsolutePath()), new IllegalStateException());
        list.getChildAt(0).performClick();
        byId(R.id.rename).performClick();
        idle();
        confirmRename((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "live");
        View live = list.getChildAt(1);
        assertEquals("Recording in Progress", text(live, R.id.videoLength));
        assertNull(((BitmapDrawable) ((ImageView) live.findViewById(R.id.thumbnail))
                .getDrawable()).getBitmap());
        live.performClick();
        idle();
        // An in-progress recording can be selected but not deleted.
        assertFalse(byId(R.id.delete).isEnabled());

        // The finished file, renamed "trip", now takes the in-progress row's view.
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, "trip.mp4").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        list.getChildAt(0).performClick();
        byId(R.id.rename).performClick();
        idle();
        confirmRename((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "trip");
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.filesize).getVisibility());
    }

    @Test
    public void sendHandsARecordingToTheContactListAndASnapshotToAMissionPackage() {
        select(R.id.neosRecordings, R.id.videoName, "clip.mp4");
        byId(R.id.send).performClick();
        // The newest entry in sentIntents is the intent just sent for the recording.
        List<Intent> sent = AtakBroadcast.a().sentIntents;
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("mil.arl.atak.CONTACT_LIST", intent.getAction());
        assertEquals(clip.getAbsolutePath(), intent.getStringExtra("filename"));
        // A recording goes out as a contact list intent carrying its absolute path, and nothing is
        // added to mv.sent.
        assertTrue(mv.sent.isEmpty());

        byId(R.id.snapShotBtn).performClick();
        select(R.id.neosSnapShots, R.id.snapshotName, "shot.jpg");
        // The intent count taken before the snapshot send proves no intent is sent for it.
        // Instead, one entry holding exactly that file appears in mv.sent.
        int intents = sent.size();
        byId(R.id.send).performClick();
        assertEquals(1, mv.sent.size());
        assertEquals(Collections.singletonList(shot), mv.sent.get(0).getFiles());
        assertEquals(intents, sent.size());
    }

    /**
     * Writes size zero bytes, then registers a duration and a frame at time 0 under the file's
     * path. The list can then read a length and a thumbnail without real video.
     */
    private File recording(String name, int size, String millis) throws IOException {
        File file = new File(NeosUtils.getVideoRecordingsDir(), name);
        write(file, new byte[size]);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return file;
    }

    /**
     * A 16x16 bitmap compressed at quality 90 in the given format, so each snapshot is a real
     * image file.
     */
    private static File snapshot(String name, Bitmap.CompressFormat format) throws IOException {
        File file = new File(NeosUtils.getSnapshotDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Sets the new name and presses the positive button, then idles so toasts and list refreshes
     * have happened before checks.
     */
    private void confirmRename(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.rename)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Idles first, so the dialog opened by the previous click exists before it is looked up.
     */
    private void dialogButton(int which) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * Idles before searching so the list has laid out its rows. row throws an AssertionError when
     * the name is not listed.
     */
    private void select(int list, int nameId, String name) {
        idle();
        row(list, nameId, name).performClick();
        idle();
    }

    private View byId(int id) {
        return activity.findViewById(id);
    }

    /**
     * Gathers the name text of each current child view into a TreeSet, so comparing with Set.of
     * ignores order.
     */
    private Set<String> names(int list, int nameId) {
        ListView listView = activity.findViewById(list);
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            names.add(text(listView.getChildAt(i), nameId));
        }
        return names;
    }

    /**
     * Returns the first child view whose name text equals name exactly.
     */
    private View row(int list, int nameId, String name) {
        ListView listView = activity.findViewById(list);
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (name.equals(text(listView.getChildAt(i), nameId))) {
                return listView.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
