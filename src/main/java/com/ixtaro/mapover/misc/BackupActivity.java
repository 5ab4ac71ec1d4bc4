/*
 * Hosts a preferences screen with three file operations on the app's overlay and waypoint files: a
 * plain copy into the public Download folder, an encrypted backup, and a restore from that backup.
 * Each operation is chosen by the URI string of an incoming intent and confirmed in a yes/no
 * dialog. Backup and restore run on worker threads through AsyncTasks that show a blocking
 * progress dialog. Across configuration changes the running tasks are handed to the new activity
 * instance, which rebinds their context and shows a fresh dialog.
 */
package com.ixtaro.mapover.misc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.AppFileException;
import com.ixtaro.mapover.utils.FileUtils;
import com.ixtaro.mapover.utils.UI;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

public class BackupActivity extends AppCompatActivity {
    private BackupTask backupTask;
    private RestoreTask restoreTask;
    private final String ZIP_FILENAME = "MapOverBackup.zip";
    private final String ENCRYPTED_FILENAME = "MapOverBackup.dat";
    /**
     * Read once in onCreate; only restore consults it, to skip the file-count limits.
     */
    private boolean isProUser = false;
    /**
     * Lets the anonymous dialog callbacks pass the activity to a task, since `this` inside them is
     * the callback.
     */
    private final BackupActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        isProUser = FileUtils.isProUser();

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();

        // A non-null holder means the activity is being recreated while a task may still run. The
        // task's old dialog was dismissed in onRetainCustomNonConfigurationInstance, so a new one
        // is bound to this instance.
        final TaskHolder holder = (TaskHolder) getLastCustomNonConfigurationInstance();

        if (holder != null) {
            if (holder.backupTask != null) {
                backupTask = holder.backupTask;
                // Repointing context makes onPostExecute clear the field on, and report errors to,
                // the live activity rather than the destroyed one.
                backupTask.context = this;

                backupTask.progressDialog = new ProgressDialog(this);
                backupTask.progressDialog.setTitle("Backing up...");
                backupTask.progressDialog.setMessage("Please wait...");
                backupTask.progressDialog.setCancelable(false);
                backupTask.progressDialog.setIndeterminate(true);
                backupTask.progressDialog.show();
            }
            if (holder.restoreTask != null) {
                restoreTask = holder.restoreTask;
                restoreTask.context = this;

                restoreTask.progressDialog = new ProgressDialog(this);
                restoreTask.progressDialog.setTitle("Restoring...");
                restoreTask.progressDialog.setMessage("Please wait...");
                restoreTask.progressDialog.setCancelable(false);
                restoreTask.progressDialog.setIndeterminate(true);
                restoreTask.progressDialog.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            // The whole URI string must equal one of these words exactly; any other value is
            // ignored.
            switch (data.toString()) {
                case "backup":
                    runBackupTask();
                    break;

                case "restore":
                    runRestoreTask();
                    break;

                case "export":
                    backupFiles();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog from outliving the window it was attached to.
        if (backupTask != null && backupTask.progressDialog != null) {
            backupTask.progressDialog.dismiss();
        }
        if (restoreTask != null && restoreTask.progressDialog != null) {
            restoreTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The dialogs belong to the outgoing activity, so they are closed before the tasks are
        // handed over; onCreate builds replacements.
        if (backupTask != null && backupTask.progressDialog != null) {
            backupTask.progressDialog.dismiss();
        }
        if (restoreTask != null && restoreTask.progressDialog != null) {
            restoreTask.progressDialog.dismiss();
        }

        TaskHolder holder = new TaskHolder();

        holder.backupTask = backupTask;
        holder.restoreTask = restoreTask;

        return holder;
    }

    /**
     * Carries both tasks across a configuration change, so either or both survive; a null field
     * means that task was not running.
     */
    private class TaskHolder {
        BackupTask backupTask;
        RestoreTask restoreTask;
    }

    /**
     * Creates the destination tree if needed, then copies each entry directly inside fileFrom
     * under the same name. The first copy failure aborts the rest and is rethrown as
     * AppFileException naming the source path.
     */
    private void copyAllFiles(File fileFrom, File fileTo) throws AppFileException {
        if (!fileTo.exists()) {
            boolean success = fileTo.mkdirs();
            if (!success) {
                throw new AppFileException("Error creating destination directory");
            }
        }

        File[] files = fileFrom.listFiles();
        for (File file : files) {
            File newFile = new File(fileTo, file.getName());
            try {
                FileUtils.copyFile(file, newFile);
            }
            catch (IOException e) {
                throw new AppFileException("Error copying file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Unlike backup and restore, the export runs synchronously on the UI thread inside the dialog
     * callback. Files land in Download/MapOver/Overlays and Download/MapOver/Waypoints, and any
     * exception from either copy is shown as an error.
     */
    private void backupFiles() {
        final Context context = this;
        UI.displayYesNoDialog(this, "Bulk Export", "Copy all overlays and waypoints to Download/MapOver directory?", new UI.AlertDialogCallback<Boolean>() {
            @Override
            public void alertDialogCallback(Boolean value) {
                if (value) {
                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File exportDir = new File(downloadDir, "MapOver");
                    try {
                        File kmzDir = FileUtils.getKmzFileDirectory();
                        File kmzDestDir = new File(exportDir, "Overlays");
                        copyAllFiles(kmzDir, kmzDestDir);

                        File waypointDir = FileUtils.getWaypointFileDirectory();
                        File waypointDestDir = new File(exportDir, "Waypoints");
                        copyAllFiles(waypointDir, waypointDestDir);

                        UI.displayToast("Files exported");
                    }
                    catch (final Exception e) {
                        UI.displayErrorMessage(context, "Error exporting files.", e);
                    }
                }
            }
        });
    }

    /**
     * Gathers every entry of the kmz and waypoint subdirectories of internal storage, zips them
     * into Downloads, then encrypts the zip. With no files at all nothing is written, yet the task
     * still reports success.
     */
    private void secureBackup() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        File appFileDir = getFilesDir();
        File kmzDir = new File(appFileDir, "kmz");
        File waypointDir = new File(appFileDir, "waypoint");
        File[] kmzFiles = kmzDir.listFiles();
        File[] waypointFiles = waypointDir.listFiles();
        // Overlays fill the front of the array and waypoints follow. With 2 overlays and 3
        // waypoints the array has length 5, and waypoint i goes to index 2 + i.
        String[] files = new String[kmzFiles.length + waypointFiles.length];
        if (files.length > 0) {
            File backupDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            backupDir.mkdirs();
            File zipFile = new File(backupDir, ZIP_FILENAME);
            File encryptedFile = new File(backupDir, ENCRYPTED_FILENAME);

            for (int i = 0; i < kmzFiles.length; i++) {
                files[i] = kmzFiles[i].getAbsolutePath();
            }

            for (int i = 0; i < waypointFiles.length; i++) {
                files[kmzFiles.length + i] = waypointFiles[i].getAbsolutePath();
            }

            try {
                // The files directory is passed as the base path; restore later resolves entry
                // names against that same directory.
                FileUtils.zip(files, zipFile.getAbsolutePath(), appFileDir.getAbsolutePath());
                FileUtils.encrypt(zipFile.getAbsolutePath(), encryptedFile.getAbsolutePath());
            }
            finally {
                // The unencrypted zip is removed from the public folder whether or not encryption
                // succeeded.
                zipFile.delete();
            }
        }
    }

    /**
     * Returns an empty string when the archive is within limits, otherwise one or both messages
     * concatenated. Names are matched by extension case-insensitively, and other files are not
     * counted. With 4 .gpx and 2 .kmz entries only the waypoint message is returned.
     */
    private String isValidBackupFile(List<String> files) {
        String msg = "";
        int maxOverlays = 3;
        int maxWaypoints = 3;
        int kmzCount = 0;
        int gpxCount = 0;
        for (String file : files) {
            if (file.toLowerCase().endsWith(".gpx")) {
                gpxCount++;
            }
            else if (file.toLowerCase().endsWith(".kmz")) {
                kmzCount++;
            }
        }
        if (gpxCount > maxWaypoints) {
            msg += String.format(Locale.getDefault(), "Too many waypoint files (%d). Upgrade to Pro version to support more than one waypoint file. ", gpxCount);
        }
        if (kmzCount > maxOverlays) {
            msg += String.format(Locale.getDefault(), "Too many overlay files (%d). Upgrade to Pro version to support more than %d overlay files. ", kmzCount, maxOverlays);
        }
        return msg;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, so "../shared_prefs/x" lands
     * outside baseDir and yields false. The appended separator stops a sibling such as "files2"
     * from passing a prefix test against "files".
     */
    private boolean isInsideDirectory(File baseDir, String name) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(baseDir, name).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Each zip entry name is resolved under the files directory and handed to
     * FileUtils.deleteDisableFile before unzipping writes the new copy.
     */
    private void deleteFilesToBeRestored(List<String> files) {
        for (String file : files) {
            File existingFile = new File(getFilesDir(), file);
            FileUtils.deleteDisableFile(existingFile);
        }
    }

    /**
     * Steps run in a set order: decrypt the backup to a temporary zip, check every entry name,
     * check the free-tier limits, delete the matching existing files, then unzip. Every check runs
     * before any deletion, so a rejected backup leaves current files untouched.
     */
    private void secureRestore() throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IOException, AppFileException {
        File appFileDir = getFilesDir();
        File backupDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File zipFile = new File(backupDir, ZIP_FILENAME);
        File encryptedFile = new File(backupDir, ENCRYPTED_FILENAME);
        // Checked before decrypting, so a missing backup produces a readable message instead of a
        // lower-level I/O error.
        if (!encryptedFile.exists()) {
            throw new AppFileException(String.format("Backup file %s not found in Download folder", ENCRYPTED_FILENAME));
        }

        FileUtils.decrypt(encryptedFile.getAbsolutePath(), zipFile.getAbsolutePath());

        try {
            List<String> zipFiles = FileUtils.listZipFiles(zipFile.getAbsolutePath());

            for (String file : zipFiles) {
                // One bad entry rejects the whole archive, because extraction writes paths under
                // appFileDir.
                if (!isInsideDirectory(appFileDir, file)) {
                    throw new AppFileException("Invalid file name in backup: " + file);
                }
            }

            if (!isProUser) {
                String errMsg = isValidBackupFile(zipFiles);
                if (errMsg.length() > 0) {
                    throw new AppFileException(errMsg);
                }
            }

            deleteFilesToBeRestored(zipFiles);

            FileUtils.unzip(zipFile.getAbsolutePath(), appFileDir.getAbsolutePath(), null);
        }
        finally {
            // Removes the decrypted zip from Downloads on both success and failure of the steps
            // inside the try.
            zipFile.delete();
        }
    }

    private void runBackupTask() {
        UI.displayYesNoDialog(this, "Backup", String.format("Backup all overlays and waypoints to %s file in download directory?", ENCRYPTED_FILENAME), new UI.AlertDialogCallback<Boolean>() {
            @Override
            public void alertDialogCallback(Boolean value) {
                if (value) {
                    backupTask = new BackupTask(activity);
                    // The three null arguments are ignored by doInBackground.
                    backupTask.execute((Void) null, (Void) null, (Void) null);
                }
            }
        });
    }

    private void runRestoreTask() {
        UI.displayYesNoDialog(this, "Restore", String.format("Restore all overlays and waypoints from %s file in download directory?", ENCRYPTED_FILENAME), new UI.AlertDialogCallback<Boolean>() {
            @Override
            public void alertDialogCallback(Boolean value) {
                if (value) {
                    restoreTask = new RestoreTask(activity);
                    restoreTask.execute((Void) null, (Void) null, (Void) null);
                }
            }
        });
    }

    /**
     * Runs secureBackup off the UI thread. A failure is stored in e and shown only in
     * onPostExecute, which runs on the UI thread.
     */
    private class BackupTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        BackupActivity context;
        private Exception e = null;

        BackupTask(BackupActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Backing up...");
            progressDialog.setMessage("Please wait.");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                secureBackup();
            }
            catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void ret) {
            // Clearing the activity's field keeps a finished task from being handed to a recreated
            // activity and getting a new dialog.
            context.backupTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (e == null) {
                UI.displayToast("Backup done");
            }
            else {
                UI.displayErrorMessage(context, "Backup Failed", e);
            }
        }
    }

    /**
     * Same lifecycle as BackupTask, but it also catches AppFileException, which carries the
     * messages for a missing file, a bad entry name or the file limits.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        BackupActivity context;
        private Exception e = null;

        RestoreTask(BackupActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Restoring...");
            progressDialog.setMessage("Please wait.");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                secureRestore();
            }
            catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | AppFileException e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void ret) {
            // Clearing the activity's field keeps a finished task from being handed to a recreated
            // activity and getting a new dialog.
            context.restoreTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (e == null) {
                UI.displayToast("Restore done");
            }
            else {
                UI.displayErrorMessage(context, "Restore Failed", e);
            }
        }
    }

    /**
     * Public and static so the framework can rebuild the fragment by itself when the activity is
     * recreated.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.backup_preferences);
        }
    }
}
