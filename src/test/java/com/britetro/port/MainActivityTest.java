/*
 * Exercises the launch-time asset check end to end under Robolectric. Each test launches
 * MainActivity one or more times against the same external files directory and changes that
 * directory between launches. It then asserts on file bytes, the manifest
 * gamedata/.bundled_assets, the dialog and the log. Later launches see the files and stored mode
 * that earlier launches and dialog answers left.
 */
package com.britetro.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * EDITED is the path the tests alter; the other entry is only deleted or left alone.
     */
    private static final String[] BUNDLED = {"gamedata/README.txt", "licenses/README.txt"};
    private static final String EDITED = BUNDLED[0];

    private MainActivity activity;
    private File root;

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getExternalFilesDir(null);
    }

    /** The dialog of the last launch, or null when none is up. */
    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Robolectric keeps returning the latest dialog after it is dismissed, so the isShowing
        // check makes an answered dialog from an earlier launch count as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private byte[] bundled(String path) throws IOException {
        try (InputStream in = activity.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private byte[] onDisk(String path) throws IOException {
        return Files.readAllBytes(new File(root, path).toPath());
    }

    private void edit() throws IOException {
        Files.write(new File(root, EDITED).toPath(), "edited".getBytes(UTF_8));
    }

    /** As after a package update whose copy of EDITED differs from the one recorded, the only record. */
    private void newVersion(String record) throws IOException {
        // Overwrites the whole manifest with one line, the record, a space, then EDITED, so no
        // other path keeps an entry.
        Files.write(new File(root, "gamedata/.bundled_assets").toPath(), (record + " " + EDITED + "\n").getBytes(UTF_8));
        // Raising lastUpdateTime on the shadowed package info changes the update time the next
        // launch reads; 1000 is just a forward step.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).lastUpdateTime
                += 1000;
    }

    private void answer(int button, boolean remember) {
        AlertDialog dialog = dialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(EDITED));
        ((CheckBox) shadowOf(dialog).getView()).setChecked(remember);
        dialog.getButton(button).performClick();
        // AlertDialog buttons deliver their click through a Handler message, so idling the main
        // looper runs the listener, and with it update or keep, before the caller checks the disk.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchStagesBothTrees() throws IOException {
        launch();
        String manifest = new String(onDisk("gamedata/.bundled_assets"), UTF_8);
        for (String path : BUNDLED) {
            assertArrayEquals(bundled(path), onDisk(path));
            // Each path must appear in the manifest after a space and before a newline, the same
            // layout newVersion writes.
            assertTrue(manifest.contains(" " + path + "\n"));
        }
        assertNull(dialog());
    }

    @Test
    public void laterLaunchRestoresDeletedAndLeavesEdited() throws IOException {
        launch();
        edit();
        // With no new version, the relaunch restores the deleted file, leaves the edited one and
        // asks nothing.
        assertTrue(new File(root, BUNDLED[1]).delete());
        launch();
        assertArrayEquals(bundled(BUNDLED[1]), onDisk(BUNDLED[1]));
        assertEquals("edited", new String(onDisk(EDITED), UTF_8));
        assertNull(dialog());
    }

    @Test
    public void updateReplacesChangedFileAndKeepsOldCopy() throws IOException {
        launch();
        edit();
        newVersion("1");
        launch();
        answer(DialogInterface.BUTTON_POSITIVE, false);
        assertArrayEquals(bundled(EDITED), onDisk(EDITED));
        assertEquals("edited", new String(onDisk(BundledAssets.BACKUP_DIR + "/" + EDITED), UTF_8));
        launch();
        assertNull(dialog());
    }

    @Test
    public void keepLeavesChangedFile() throws IOException {
        launch();
        edit();
        newVersion("1");
        launch();
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        assertEquals("edited", new String(onDisk(EDITED), UTF_8));
        launch();
        assertNull(dialog());
    }

    @Test
    public void rememberedChoiceIsAppliedWithoutDialog() throws IOException {
        launch();
        edit();
        newVersion("1");
        launch();
        answer(DialogInterface.BUTTON_NEGATIVE, true);
        newVersion("2");
        launch();
        // The remembered Keep handles version 2 without a dialog, and the edit survives.
        assertNull(dialog());
        assertEquals("edited", new String(onDisk(EDITED), UTF_8));

        // Resetting to MODE_ASK brings the dialog back; remembering Update then makes version 4
        // overwrite a fresh edit without asking.
        BundledAssets.setMode(activity, BundledAssets.MODE_ASK);
        newVersion("3");
        launch();
        answer(DialogInterface.BUTTON_POSITIVE, true);
        edit();
        newVersion("4");
        launch();
        assertNull(dialog());
        assertArrayEquals(bundled(EDITED), onDisk(EDITED));
    }

    @Test
    public void garbledRecordCountsAsNone() throws IOException {
        launch();
        edit();
        // A record of zz, in place of the numbers used elsewhere, still leads to the dialog.
        newVersion("zz");
        launch();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(EDITED));
    }

    @Test
    public void directoryInTheWayIsLoggedAndOthersStaged() throws IOException {
        launch();
        File blocked = new File(root, EDITED);
        assertTrue(blocked.delete() && blocked.mkdir());
        assertTrue(new File(root, BUNDLED[1]).delete());
        newVersion("1");
        launch();
        assertTrue(blocked.isDirectory());
        assertArrayEquals(bundled(BUNDLED[1]), onDisk(BUNDLED[1]));
        // The failure is logged under the BriteTro tag with the path, while BUNDLED[1] is still
        // restored and no dialog appears.
        assertTrue(ShadowLog.getLogsForTag("BriteTro").stream().anyMatch(l -> l.msg.contains(EDITED)));
        assertNull(dialog());
    }
}
