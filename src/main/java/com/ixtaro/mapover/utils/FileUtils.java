package com.ixtaro.mapover.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;

import com.ixtaro.mapover.BuildConfig;
import com.ixtaro.mapover.MapOverApplication;
import com.ixtaro.mapover.model.AppFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * File, zip, backup encryption and preference helpers. The app's folders lie under its files
 * directory: kmz/ holds the overlays, waypoint/ the GPX files and kml/ is the working folder where
 * a KMZ is unpacked.
 */
public class FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    private static final String INVALID_FILENAME_CHARACTERS = "/\\?*:|\"<>";

    /**
     * One fixed key, so a backup made on one device restores on any other.
     */
    private static final byte[] BACKUP_KEY = "MapOverBackupKey".getBytes();
    private static final String BACKUP_CIPHER = "AES/ECB/PKCS5Padding";

    // ================================================================
    // Directories
    // ================================================================

    private static File getFilesDirectory() {
        return MapOverApplication.getAppContext().getFilesDir();
    }

    public static File getKmzFileDirectory() {
        return new File(getFilesDirectory(), "kmz");
    }

    public static File getWaypointFileDirectory() {
        return new File(getFilesDirectory(), "waypoint");
    }

    public static File getWorkingFileDirectory() {
        return new File(getFilesDirectory(), "kml");
    }

    public static void cleanWorkingDirectory() {
        deleteDir(getWorkingFileDirectory());
        getWorkingFileDirectory().mkdirs();
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Adds every file below path to fileList.
     */
    public static void listAllDirectories(String path, ArrayList<File> fileList) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    listAllDirectories(file.getAbsolutePath(), fileList);
                } else {
                    fileList.add(file);
                }
            }
        }
    }

    private static int countFiles(File dir, String extension) {
        String[] names = dir.list();
        int count = 0;
        if (names != null) {
            for (String name : names) {
                if (name.toLowerCase(Locale.ROOT).endsWith(extension)) {
                    count++;
                }
            }
        }
        return count;
    }

    public static int getOverlayCount() {
        return countFiles(getKmzFileDirectory(), ".kmz");
    }

    public static int getWaypointFileCount() {
        return countFiles(getWaypointFileDirectory(), ".gpx");
    }

    // ================================================================
    // Enabled and disabled files: a disabled file's name starts with "_"
    // ================================================================

    // The other form of the file: "Trail.gpx" gives "_Trail.gpx" and "_Trail.gpx" gives "Trail.gpx".
    private static File getOtherFormFile(File file) {
        String name = file.getName();
        return new File(file.getParentFile(), name.startsWith("_") ? name.substring(1) : "_".concat(name));
    }

    public static boolean enabledOrDisabledFileExists(File file) {
        return file.exists() || getOtherFormFile(file).exists();
    }

    public static void deleteDisableFile(File file) {
        file.delete();
        getOtherFormFile(file).delete();
    }

    // ================================================================
    // File names
    // ================================================================

    public static boolean isInvalidFilename(String name) {
        for (char c : INVALID_FILENAME_CHARACTERS.toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each character a file name can't hold with "_", e.g. "a/b:c.png" gives
     * "a_b_c.png".
     */
    public static String cleanFilename(String name) {
        StringBuilder sb = new StringBuilder(name.trim());
        for (int i = 0; i < sb.length(); i++) {
            if (INVALID_FILENAME_CHARACTERS.indexOf(sb.charAt(i)) >= 0) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    /**
     * @param extensions comma separated, without dots, e.g. "jpg,png"
     */
    public static boolean isValidExtension(String fileName, String extensions) {
        if (fileName == null) {
            return false;
        }
        String name = fileName.trim().toLowerCase(Locale.ROOT);
        for (String extension : extensions.split(",")) {
            if (name.endsWith(".".concat(extension.trim().toLowerCase(Locale.ROOT)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The display name of a content Uri, or the last path segment of any other Uri.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    // ================================================================
    // Copying
    // ================================================================

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
        }
    }

    public static void copySampleFile(Context context, String assetName, String destination) throws IOException {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
        }
    }

    public static void saveFileFromUri(Context context, Uri uri, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Unable to open ".concat(uri.toString()));
            }
            try (OutputStream out = new FileOutputStream(destination)) {
                copyStream(in, out);
            }
        }
    }

    /**
     * Copies a picked file into the working folder's images/ and returns the copy.
     */
    public static File copyFileFromStorage(Context context, Uri uri) throws IOException, AppFileException {
        String name = getFileNameFromUri(context, uri);
        if (name == null || name.trim().length() == 0) {
            throw new AppFileException("Unable to read the file name of ".concat(uri.toString()));
        }
        File image = new File(new File(getWorkingFileDirectory(), "images"), cleanFilename(name));
        saveFileFromUri(context, uri, image);
        return image;
    }

    // ================================================================
    // Zip
    // ================================================================

    /**
     * Zips the files, each entry named by its path relative to baseDir.
     */
    public static void zip(String[] files, String zipFile, String baseDir) throws IOException {
        String base = new File(baseDir).getAbsolutePath() + File.separator;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String fileName : files) {
                File file = new File(fileName);
                String entryName = file.getAbsolutePath().startsWith(base)
                        ? file.getAbsolutePath().substring(base.length()) : file.getName();
                out.putNextEntry(new ZipEntry(entryName.replace(File.separatorChar, '/')));
                try (InputStream in = new FileInputStream(file)) {
                    copyStream(in, out);
                }
                out.closeEntry();
            }
        }
    }

    public static List<String> listZipFiles(String zipFile) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement().getName());
            }
        }
        return names;
    }

    /**
     * Extracts every entry into dir and returns the KML named kmlName, or the first .kml entry
     * when kmlName is null. Returns null when there is none or the zip can't be read.
     */
    public static File unzip(String zipFile, String dir, String kmlName) {
        File kml = null;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(file)) {
                    copyStream(in, out);
                }
                boolean isKml = kmlName == null ? entry.getName().toLowerCase(Locale.ROOT).endsWith(".kml")
                        : entry.getName().equals(kmlName);
                if (kml == null && isKml) {
                    kml = file;
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error unzipping " + zipFile, e);
        }
        return kml;
    }

    // ================================================================
    // Backup encryption
    // ================================================================

    private static Cipher getBackupCipher(int mode)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(BACKUP_CIPHER);
        cipher.init(mode, new SecretKeySpec(BACKUP_KEY, "AES"));
        return cipher;
    }

    private static void crypt(int mode, String source, String destination)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        try (InputStream in = new CipherInputStream(new FileInputStream(source), getBackupCipher(mode));
             OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
        }
    }

    public static void encrypt(String source, String destination)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        crypt(Cipher.ENCRYPT_MODE, source, destination);
    }

    public static void decrypt(String source, String destination)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        crypt(Cipher.DECRYPT_MODE, source, destination);
    }

    // ================================================================
    // Shared preferences: one store, the one the settings screen writes
    // ================================================================

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean readSharedPreference(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int readSharedPreference(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static String readSharedPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void writeSharedPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void writeSharedPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void writeSharedPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    // ================================================================
    // Build
    // ================================================================

    public static boolean isProUser() {
        return "pro".equals(BuildConfig.FLAVOR);
    }
}
