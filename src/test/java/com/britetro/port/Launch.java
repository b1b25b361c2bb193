/*
 * Builds MainActivity through Robolectric's full setup so onCreate runs the asset check. It then
 * prints each regular file left under the external files directory, relative to that directory,
 * and, if a dialog is up, its title, message and button labels.
 */
package com.britetro.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command, {@code mvn -B -q test -Dtest=Launch}: starts the app as the launcher does,
 * under Robolectric, and prints what it left on storage and on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Routes android.util.Log output to the console so messages logged during staging appear
        // in the printout.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Path root = activity.getExternalFilesDir(null).toPath();
        System.out.println("Files under " + root + ":");
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + root.relativize(f)));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is null when none was built, and one already dismissed is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
            // Negative comes first, so the labels print in the order Keep, then Update.
            System.out.println("[" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        }
    }
}
