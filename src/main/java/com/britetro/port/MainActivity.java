/*
 * Runs the asset check on every launch: BundledAssets.stage copies the bundled files under the
 * app's external files directory and returns the paths whose copies there differ from this
 * build's. A non-empty list is settled by the stored mode. That means either calling update or
 * keep directly, or showing a dialog whose buttons call those same two methods with the root and
 * list that stage produced.
 */
package com.britetro.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.CheckBox;

import java.io.File;
import java.util.List;

/** Launcher: stages the bundled files and asks what to do with the ones that changed. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File root = getExternalFilesDir(null);
        List<String> outdated = BundledAssets.stage(this, root);
        // An empty list ends onCreate here, so no dialog appears and the stored mode is never
        // read.
        if (outdated.isEmpty()) {
            return;
        }
        switch (BundledAssets.mode(this)) {
            case BundledAssets.MODE_ALWAYS:
                BundledAssets.update(this, root, outdated);
                break;
            case BundledAssets.MODE_NEVER:
                BundledAssets.keep(this, root, outdated);
                break;
            // Any mode other than the two constants, MODE_ASK included, falls through to the
            // dialog.
            default:
                ask(root, outdated);
        }
    }

    /** Dismissing the dialog decides nothing, so stage asks again on the next launch. */
    private void ask(File root, List<String> outdated) {
        CheckBox remember = new CheckBox(this);
        remember.setText("Remember this choice");
        new AlertDialog.Builder(this)
                .setTitle("Updated game files")
                .setMessage("These files differ from the ones in this version:\n"
                        + String.join("\n", outdated)
                        + "\n\nUpdating keeps the old copies under " + BundledAssets.BACKUP_DIR + ".")
                .setView(remember)
                .setPositiveButton("Update", (dialog, which) -> {
                    // The mode is saved only when the box is ticked; either way the choice is
                    // applied to this list at once.
                    if (remember.isChecked()) {
                        BundledAssets.setMode(this, BundledAssets.MODE_ALWAYS);
                    }
                    BundledAssets.update(this, root, outdated);
                })
                .setNegativeButton("Keep", (dialog, which) -> {
                    if (remember.isChecked()) {
                        BundledAssets.setMode(this, BundledAssets.MODE_NEVER);
                    }
                    BundledAssets.keep(this, root, outdated);
                })
                .show();
    }
}
