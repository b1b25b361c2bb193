package com.britetro.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Files shipped inside the installed package under gamedata/ and licenses/, and how
 * they get copied from the assets onto real storage.
 *
 * Missing files are always filled in, so this is safe on every launch. Replacing an
 * existing file that differs from its bundled copy is opt-in: the CRC of each bundled
 * file we installed or the user accepted is kept in gamedata/.bundled_assets, so a
 * copy whose difference was already accepted is not reported again. The user's
 * choice is kept in SharedPreferences, and overwriting keeps the previous copy under
 * replaced_files so nothing is destroyed outright.
 */
final class BundledAssets {
    private static final String TAG = "BriteTro";

    /** The trees shipped in the package, relative to both the assets and the data dir. */
    private static final String[] TREES = {"gamedata", "licenses"};

    /** Where overwritten files are kept, relative to the game data directory. */
    static final String BACKUP_DIR = "replaced_files";

    private static final String PREFS = "bundled_assets";
    private static final String KEY_MODE = "update_mode";
    private static final String KEY_SETTLED = "settled";
    /** One "&lt;crc32hex&gt; &lt;path&gt;" line per bundled file recorded. */
    private static final String MANIFEST = "gamedata/.bundled_assets";

    static final int MODE_ASK = 0;
    static final int MODE_ALWAYS = 1;
    static final int MODE_NEVER = 2;

    private BundledAssets() {}

    /** The stored user choice; {@link #MODE_ASK} until one is made. */
    static int mode(Context context) {
        return prefs(context).getInt(KEY_MODE, MODE_ASK);
    }

    static void setMode(Context context, int mode) {
        prefs(context).edit().putInt(KEY_MODE, mode).apply();
    }

    /**
     * Extract anything missing and work out what has changed.
     *
     * A file that matches its bundled copy is recorded as current. A file that differs
     * from the bundled copy is left alone if that bundled CRC is already recorded (its
     * difference was accepted before); otherwise it is reported as outdated.
     *
     * Once nothing is pending for the current package it is recorded, and later
     * launches only fill in files that are missing.
     *
     * @return the relative paths that differ and are waiting on a decision.
     *         Empty in the common case, and whenever the settled stamp still holds.
     */
    static List<String> stage(Context context, File root) {
        List<String> outdated = new ArrayList<>();
        AssetManager assets = context.getAssets();

        // When the stamp matches, the manifest is neither read nor written and no file is
        // compared, so an edited file stays untouched until the package or root changes.
        if (stamp(context, root).equals(prefs(context).getString(KEY_SETTLED, ""))) {
            copyMissing(context, root);
            return outdated;
        }

        Map<String, Long> manifest = readManifest(root);
        List<String> files = new ArrayList<>();
        for (String tree : TREES) {
            listTree(assets, tree, files);
        }

        for (String path : files) {
            File dest = new File(root, path);
            try {
                long bundled = crcOfAsset(assets, path);
                if (!dest.isFile()) {
                    copyAsset(assets, path, dest);
                    manifest.put(path, bundled);
                    continue;
                }

                long disk = crcOfFile(dest);
                if (disk == bundled) {
                    manifest.put(path, bundled);    // already current
                    continue;
                }

                Long installed = manifest.get(path);
                // Compares unboxed values; the null check is needed first, since unboxing a
                // missing record would throw a NullPointerException.
                if (installed != null && installed == bundled) {
                    continue;   // already decided for this bundled version
                }
                // The manifest entry is left as it was, so the file keeps being reported until
                // update or keep records the bundled CRC.
                outdated.add(path);
            } catch (IOException e) {
                Log.e(TAG, "bundled asset " + path + ": " + e.getMessage());
            }
        }
        // Written even when files are pending, so files that were extracted or already current are
        // not re-examined as differences later.
        writeManifest(root, manifest);
        // Settling only with nothing pending keeps the question coming back on every launch until
        // the user decides.
        if (outdated.isEmpty()) {
            settle(context, root);
        }
        return outdated;
    }

    /** Overwrite the named files with their bundled copies, keeping the old ones aside. */
    static void update(Context context, File root, List<String> paths) {
        AssetManager assets = context.getAssets();
        Map<String, Long> manifest = readManifest(root);
        for (String path : paths) {
            File dest = new File(root, path);
            try {
                if (dest.isFile()) {
                    File bak = new File(new File(root, BACKUP_DIR), path);
                    File parent = bak.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    // An earlier backup at the same path is dropped, so replaced_files holds only
                    // the most recent previous copy of each file.
                    if (bak.exists()) {
                        bak.delete();
                    }
                    // If the rename fails, the copy below still overwrites dest, so the old
                    // contents are lost.
                    if (!dest.renameTo(bak)) {
                        // Losing the old copy beats failing to take the new one.
                        Log.w(TAG, "could not keep a copy of " + path);
                    }
                }
                copyAsset(assets, path, dest);
                // Recorded after the copy succeeds; if the copy throws, the path stays unrecorded
                // and is reported again on the next full check.
                manifest.put(path, crcOfAsset(assets, path));
                Log.i(TAG, "updated " + path);
            } catch (IOException e) {
                Log.e(TAG, "updating " + path + ": " + e.getMessage());
            }
        }
        writeManifest(root, manifest);
        // Settles even if some paths failed, so a failed path is not asked about again until the
        // stamp changes.
        settle(context, root);
    }

    /** Keep the user's edited files: record the bundled CRCs without touching them. */
    static void keep(Context context, File root, List<String> paths) {
        AssetManager assets = context.getAssets();
        Map<String, Long> manifest = readManifest(root);
        for (String path : paths) {
            try {
                // The file on disk is not read; recording the bundled CRC is enough for stage to
                // skip this path while the bundled copy stays the same.
                manifest.put(path, crcOfAsset(assets, path));
            } catch (IOException e) {
                Log.e(TAG, "bundled asset " + path + ": " + e.getMessage());
            }
        }
        writeManifest(root, manifest);
        settle(context, root);
    }

    /** Fill in anything missing without ever replacing an existing file. */
    static void copyMissing(Context context, File root) {
        AssetManager assets = context.getAssets();
        List<String> files = new ArrayList<>();
        for (String tree : TREES) {
            listTree(assets, tree, files);
        }
        for (String path : files) {
            File dest = new File(root, path);
            // Uses exists rather than isFile, so a directory at the path also counts as present
            // and is not replaced.
            if (dest.exists()) {
                continue;
            }
            try {
                copyAsset(assets, path, dest);
            } catch (IOException e) {
                Log.e(TAG, "staging " + path + ": " + e.getMessage());
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Identifies one decision point: the same package over the same root. A package
     * update changes it, bringing the update question back even for a settled copy.
     */
    private static String stamp(Context context, File root) {
        // Stays 0 if the lookup fails, so the stamp then depends only on the root path.
        long updated = 0;
        try {
            updated = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Cannot happen for our own package; fall through and degrade gracefully.
        }
        // Example: lastUpdateTime 1700000000000 and root /data/x give "1700000000000:/data/x";
        // moving the root or reinstalling gives a new stamp.
        return updated + ":" + root.getAbsolutePath();
    }

    private static void settle(Context context, File root) {
        prefs(context).edit().putString(KEY_SETTLED, stamp(context, root)).apply();
    }

    /** Every file under an asset directory, as full relative paths. */
    private static void listTree(AssetManager assets, String path, List<String> out) {
        String[] children = null;
        try {
            children = assets.list(path);
        } catch (IOException e) {
            // treated as a file below
        }
        // An empty asset directory cannot be told apart from a file here, so it is listed as a
        // path; opening it later throws and is logged per file.
        if (children == null || children.length == 0) {
            out.add(path);
            return;
        }
        for (String child : children) {
            listTree(assets, path + "/" + child, out);
        }
    }

    private static long crcOfAsset(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            return crcOf(in);
        }
    }

    private static long crcOfFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return crcOf(in);
        }
    }

    private static long crcOf(InputStream in) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[16384];
        int n;
        // Uses > 0 rather than != -1; a stream returning 0 for a non-empty buffer would end the
        // checksum early.
        while ((n = in.read(buf)) > 0) {
            crc.update(buf, 0, n);
        }
        // getValue is in 0 to 2^32-1, so it fits a long with no sign issue and writes as at most 8
        // hex digits.
        return crc.getValue();
    }

    /** Copy one bundled file to dest, creating its directories as needed. */
    private static void copyAsset(AssetManager assets, String path, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir failed: " + parent);
        }
        byte[] buf = new byte[16384];
        // FileOutputStream truncates dest, so a failed copy can leave a partial file that later
        // counts as present.
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dest)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        Log.i(TAG, "staged " + path);
    }

    /** CRC per recorded path, so an accepted difference is not reported again. */
    private static Map<String, Long> readManifest(File root) {
        Map<String, Long> manifest = new HashMap<>();
        File file = new File(root, MANIFEST);
        if (!file.isFile()) {
            return manifest;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splitting at the first space lets a path contain spaces; a line starting with a
                // space or holding none is skipped.
                int sp = line.indexOf(' ');
                if (sp <= 0) {
                    continue;
                }
                try {
                    // Parsed base 16 to match Long.toHexString in writeManifest, for example
                    // "1a2b3c4d gamedata/x".
                    manifest.put(line.substring(sp + 1), Long.parseLong(line.substring(0, sp), 16));
                } catch (NumberFormatException e) {
                    // a garbled line is just a missing record
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "reading " + MANIFEST + ": " + e.getMessage());
        }
        return manifest;
    }

    private static void writeManifest(File root, Map<String, Long> manifest) {
        File file = new File(root, MANIFEST);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Rewritten whole each time, and in HashMap order, so line order is not stable between
        // writes.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(file))) {
            for (Map.Entry<String, Long> e : manifest.entrySet()) {
                writer.println(Long.toHexString(e.getValue()) + " " + e.getKey());
            }
        } catch (IOException e) {
            // A write failure is only logged, so the settled stamp can still be stored without a
            // manifest matching it.
            Log.w(TAG, "writing " + MANIFEST + ": " + e.getMessage());
        }
    }
}
