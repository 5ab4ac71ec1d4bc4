/*
 * Drives BackupActivity through its own preference entries. Backup writes an encrypted
 * MapOverBackup.dat to the public Downloads folder, restore unpacks it into the files directory,
 * and export copies files under Downloads/MapOver. The second test builds its own backup with
 * writeBackup to reach restore's refusals. openBackup must run before tap, because tap acts on the
 * controller openBackup stores.
 */
package com.ixtaro.mapover.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;

import com.ixtaro.mapover.AppTestBase;
import com.ixtaro.mapover.MainActivity;
import com.ixtaro.mapover.R;
import com.ixtaro.mapover.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupTest extends AppTestBase {

    /**
     * Backup writes its file into this folder, and restore reads it back from the same place.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Kept so that every tap delivers its intent to the same BackupActivity instance.
     */
    private ActivityController<BackupActivity> backup;

    /** Opens the backup screen from settings, as the user does. */
    private void openBackup() {
        // Starting MainActivity first puts the sample overlay and waypoint files in the files
        // directory for the tests to back up.
        start(MainActivity.class);
        SettingsActivity settings = start(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Built from the settings entry's own intent, so the test uses what settings really hands
        // out.
        backup = Robolectric.buildActivity(BackupActivity.class, fragment.findPreference("pref_backup").getIntent()).setup();
    }

    /** Taps an entry of the backup screen: its intent reaches the screen again through onNewIntent. */
    private void tap(String key) {
        PreferenceFragment fragment = (PreferenceFragment) backup.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        Intent intent = fragment.findPreference(key).getIntent();
        assertEquals(BackupActivity.class.getName(), intent.getComponent().getClassName());
        // Each entry's intent targets BackupActivity itself, so it arrives through newIntent on
        // the running screen instead of starting a new one.
        backup.newIntent(intent);
        idle();
        // Every action asks for confirmation first; the positive button confirms it.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private File sample(String path) {
        return new File(app.getFilesDir(), path);
    }

    @Test
    public void backupRestoreAndExportRoundTripTheFiles() throws Exception {
        openBackup();
        // The size is kept so that, after restore, the file can be shown to be the same overlay
        // that was backed up.
        long overlaySize = sample("kmz/Sample Overlay.kmz").length();
        // The backup holds the waypoint file disabled.
        assertTrue(sample("waypoint/Sample Waypoints.gpx").renameTo(sample("waypoint/_Sample Waypoints.gpx")));
        tap("backup");
        assertEquals("Backup done", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(downloads, "MapOverBackup.dat").exists());
        // Only the encrypted .dat is left in Downloads; no plain zip remains there.
        assertFalse(new File(downloads, "MapOverBackup.zip").exists());

        // Restore replaces a file in either form: here the other form of each.
        assertTrue(sample("kmz/Sample Overlay.kmz").renameTo(sample("kmz/_Sample Overlay.kmz")));
        // Each file now has the opposite form from the one it had in the backup, so restore has to
        // replace it rather than add alongside it.
        assertTrue(sample("waypoint/_Sample Waypoints.gpx").renameTo(sample("waypoint/Sample Waypoints.gpx")));
        tap("restore");
        assertEquals("Restore done", ShadowToast.getTextOfLatestToast());
        // The overlay is back under its plain name at its original size, and the underscore copy
        // is gone.
        assertEquals(overlaySize, sample("kmz/Sample Overlay.kmz").length());
        assertFalse(sample("kmz/_Sample Overlay.kmz").exists());
        // The waypoint file returns in the underscore form it had when backed up, and the
        // plain-named file is removed.
        assertTrue(sample("waypoint/_Sample Waypoints.gpx").exists());
        assertFalse(sample("waypoint/Sample Waypoints.gpx").exists());

        tap("export");
        // Export puts kmz files under Overlays and waypoint files under Waypoints, keeping the
        // underscore in the name.
        assertTrue(new File(downloads, "MapOver/Overlays/Sample Overlay.kmz").exists());
        assertTrue(new File(downloads, "MapOver/Waypoints/_Sample Waypoints.gpx").exists());
    }

    private void writeBackup(String... names) throws Exception {
        // The zip is built in the cache directory and encrypted with FileUtils.encrypt under the
        // name restore looks for, so restore reads it like a real backup.
        File zip = new File(app.getCacheDir(), "backup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Every entry gets the same few bytes, so a sample file still over 100 bytes shows
                // restore left it untouched.
                out.write("<gpx/>".getBytes());
            }
        }
        downloads.mkdirs();
        FileUtils.encrypt(zip.getAbsolutePath(), new File(downloads, "MapOverBackup.dat").getAbsolutePath());
    }

    @Test
    public void restoreRefusesMissingBackupBadNamesAndTooManyFilesForFree() throws Exception {
        openBackup();
        tap("restore");
        // The first tap finds no backup file at all.
        assertEquals("Restore Failed Backup file MapOverBackup.dat not found in Download folder", message());

        // The first entry is valid, but "../escape.gpx" would resolve outside the files directory.
        writeBackup("waypoint/Sample Waypoints.gpx", "../escape.gpx");
        tap("restore");
        assertEquals("Restore Failed Invalid file name in backup: ../escape.gpx", message());
        // The bad name stops the whole restore, so even the valid first entry is not written.
        assertTrue(sample("waypoint/Sample Waypoints.gpx").length() > 100);
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape.gpx").exists());

        // The free build allows three waypoint files; this build is the pro one.
        writeBackup("waypoint/1.gpx", "waypoint/2.gpx", "waypoint/3.gpx", "waypoint/4.gpx");
        // The private field is flipped by reflection to take the free-user path.
        ReflectionHelpers.setField(backup.get(), "isProUser", false);
        tap("restore");
        assertTrue(message(), message().startsWith("Restore Failed Too many waypoint files (4)."));
        // The refused restore writes none of the four files, not even the first three.
        assertFalse(sample("waypoint/1.gpx").exists());
        ReflectionHelpers.setField(backup.get(), "isProUser", true);
        tap("restore");
        // With the field back to true, the same four-file backup restores.
        assertTrue(sample("waypoint/4.gpx").exists());
    }
}
