package com.galdetix.android.neosplugin.objects;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.app.preferences.ToolsPreferenceFragment;

import neos.board.NeosBoard;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The board stand-in on 127.0.0.1 and the board dialog opened as the user opens it. Native
 * graphics, as on a device: the board dialog builder's first icon, read before its resources are
 * set, is then empty instead of a crash.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BoardDialogTestBase extends PluginTestBase {

    protected NeosBoard board;

    @Before
    public void startBoard() throws Exception {
        board = new NeosBoard(18011);
        board.start();
    }

    @After
    public void stopBoard() {
        board.stop();
    }

    /** NEOS Preferences > Configure NEOS Board > Confirm. */
    protected AlertDialog openBoardDialog() {
        ToolsPreferenceFragment.open(activity, "NEOSPreferences");
        idle();
        PreferenceScreen screen = ((PreferenceFragment) ToolsPreferenceFragment
                .getEntry("NEOSPreferences").getFragment()).getPreferenceScreen();
        screen.findPreference("configure").performClick(screen);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A new board dialog connected to 127.0.0.1, once the five readings are shown. */
    protected AlertDialog connect() throws InterruptedException {
        AlertDialog dialog = openBoardDialog();
        ((TextView) dialog.findViewById(R.id.ipAddressTV)).setText("127.0.0.1");
        dialog.findViewById(R.id.connectToNEOS).performClick();
        waitFor(() -> dialog.findViewById(R.id.factoryDefaultsBtn).isEnabled(), 20000);
        return dialog;
    }

    /** Presses a button of the board dialog and returns the dialog it opens. */
    protected AlertDialog press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The values the board stores for a getConfigs option. */
    protected List<String> stored(String option) {
        return Arrays.asList(board.values(option));
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    protected static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
