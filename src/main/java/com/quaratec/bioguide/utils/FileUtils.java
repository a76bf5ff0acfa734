package com.quaratec.bioguide.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quaratec.bioguide.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for choosing blob storage directories, finding the cache directory, copying files
 * and assets, and reading free and total space.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * These option keys are stored in the preference "pref_general_blobs_location".
     * getBlobStorageDirs also accepts them with one trailing digit N, e.g. "external2".
     */
    public static final String BLOB_STORAGE_OPTION_INTERNAL = "internal";    // Internal
    public static final String BLOB_STORAGE_OPTION_EXTERNAL = "external";    // External app folder
    public static final String BLOB_STORAGE_OPTION_EXTERNAL_PUBLIC = "external_public";   // Public downloads folder
    public static final String BLOB_STORAGE_OPTION_EXTERNAL_MEDIA = "external_media";     // Media folder
    public static final String BLOB_STORAGE_OPTION_EXTERNAL_OBB = "external_obb";         // OBB folder


    /***
     * Recursively compute and return a directory's size in bytes.
     */
    public static long getDirectorySize(File dir) {
        // A null or missing directory counts as 0 bytes. Files add their length, and
        // subdirectories are summed recursively.
        long size = 0;
        if (dir != null && dir.exists()) {
            File[] listFiles = dir.listFiles();
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    size += getDirectorySize(file);
                }
                else {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /***
     * Recursively delete a file or directory. Returns true if file was deleted.
     */
    public static boolean deleteFileOrDirectory(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. Deletion
        // stops at the first child that fails, so earlier children stay deleted and later ones
        // remain.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (!deleteFileOrDirectory(child)) {
                    Log.e(TAG, "Failed to delete file " + child);
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Only a trailing ".db" is removed: "plants.db" gives "plants", and "a.db.db" gives "a.db".
     * Other names are returned unchanged.
     */
    public static String normalizeTablespaceName(String tablespaceName) {
        if (tablespaceName.endsWith(".db")) {
            return tablespaceName.replaceAll("\\.db$", "");
        } else {
            return tablespaceName;
        }
    }

    /***
     * Returns the writeable blob storage directories for the given option,
     * or an empty array if none is available.
     * The option can be e.g. 'internal' or 'external' etc.
     * A trailing digit N selects only the Nth directory.
     */
    public static File[] getBlobStorageDirs(Context context, String options) {
        File[] list = new File[0];

        // If trailing number N: Use only the Nth element
        int onlyN = 0;
        // Only the last character is read as N, so indices above 9 cannot be expressed.
        // "external2" gives onlyN 2 and option "external". A trailing 0 means the same as no
        // digit.
        if (Character.isDigit(options.charAt(options.length()-1))) {
            onlyN = Integer.valueOf(options.substring(options.length()-1));
            options = options.substring(0, options.length()-1);
        }

        ArrayList<File> result = new ArrayList<>(1);
        switch (options) {
            case BLOB_STORAGE_OPTION_INTERNAL:
                result.add(context.getFilesDir());
                break;
            case BLOB_STORAGE_OPTION_EXTERNAL:
                // getExternalFilesDirs may contain null entries for storage that is not currently
                // available. Those entries are removed by the cleaning loop below.
                if (Build.VERSION.SDK_INT >= 19) {
                    // Android will usually provide the primary external storage
                    // and then one more for each "adopted" Android external storage.
                    // Otherwise, older Android provided one external storage.
                    for (File f : context.getExternalFilesDirs(null)) {
                        result.add(f);
                    }
                } else {
                    result.add(context.getExternalFilesDir(null));
                }
                break;
            case BLOB_STORAGE_OPTION_EXTERNAL_PUBLIC:
                result.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                break;
            case BLOB_STORAGE_OPTION_EXTERNAL_MEDIA:
                // Below API 21 no media directories exist, so this option yields an empty array.
                if (Build.VERSION.SDK_INT >= 21) {
                    // Skip duplicate directories
                    for (File f : context.getExternalMediaDirs()) {
                        if (!result.contains(f)){
                            result.add(f);
                        }
                    }
                }
                break;
            case BLOB_STORAGE_OPTION_EXTERNAL_OBB:
                if (Build.VERSION.SDK_INT >= 19) {
                    result.addAll(Arrays.asList(context.getObbDirs()));
                } else {
                    result.add(context.getObbDir());
                }
                break;
            default:
                // An unknown key throws, including a stored preference value that matches none of
                // these options.
                throw new IllegalArgumentException("Storage directory of type '" + options + "' not defined.");
        }

        // Clean list of invalid elements
        for (int i=0; i < result.size(); ) {
            File f = result.get(i);
            if (f == null || !f.canWrite()) {
                result.remove(f);
            } else {
                i++;
            }
        }

        // Example: with two writable external dirs, "external2" gives the second one. With one dir
        // it falls back to the first, and with none the result is empty.
        if (onlyN == 0) {
            // If multiple options choose all of them
            list = new File[result.size()];
            list = result.toArray(list);
        } else {
            // If one option, choose according to trailing N in options name
            if (result.size() > 0)  {
                list = new File[1];
                if (onlyN <= result.size()) {
                    // N is 1-based, matching the numbering used for keys in getBlobStorageOptions.
                    list[0] = result.get(onlyN-1);
                } else {
                    list[0] = result.get(0);    // Fallback: Choose first element
                }
            }
        }

        return list;
    }

    /***
     * Get blob storage dir option preference.
     * If no preference set, then return given default.
     */
    public static String getBlobStorageDirKey(Context context, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_general_blobs_location", def);
    }

    /***
     * Get blob storage directory.
     */
    public static File getBlobStorageDir(Context context) {
        // The stored option ("internal" when nothing is stored) is tried first, then external
        // storage. Returns null when neither yields a writable directory, and callers must handle
        // that.
        File[] files = getBlobStorageDirs(context, getBlobStorageDirKey(context, "internal"));
        if (files.length == 0) {
            files = getBlobStorageDirs(context, BLOB_STORAGE_OPTION_EXTERNAL);

            if (files.length == 0) {
                Log.e(TAG, "No blob storage dir option available!");
                return null;
            }
        }
        return files[0];
    }

    /***
     * Get all blob storage options.
     * Fills keys with the option keys and titles with human-readable labels.
     * Set simple to not return paths but only basic options.
     */
    public static void getBlobStorageOptions(Context context, boolean simple, List<String> keys, List<String> titles) {
        // options and option_nice are parallel arrays and must keep the same order and length.
        String[] options = {
                BLOB_STORAGE_OPTION_INTERNAL,
                BLOB_STORAGE_OPTION_EXTERNAL,
                BLOB_STORAGE_OPTION_EXTERNAL_MEDIA,
                BLOB_STORAGE_OPTION_EXTERNAL_OBB,
                BLOB_STORAGE_OPTION_EXTERNAL_PUBLIC};
        int[] option_nice = {
                R.string.settings_general_blobs_location_internal,
                R.string.settings_general_blobs_location_external,
                R.string.settings_general_blobs_location_external_media,
                R.string.settings_general_blobs_location_external_obb,
                R.string.settings_general_blobs_location_external_public};

        // if "simple", display only the external storage with the most free space
        long max_external_free = 0;
        // If there is no writable external dir, max_external_free stays 0.
        if (simple) {
            for (File f : getBlobStorageDirs(context, "external")) {
                long free = getAvailableSpace(f.getPath());
                if (free > max_external_free) {
                    max_external_free = free;
                }
            }
        }

        for (int i=0; i<options.length; i++) {
            int c = 0;
            for (File f : getBlobStorageDirs(context, options[i])) {
                c++;
                long free = getAvailableSpace(f.getPath());
                // In simple mode, internal is always listed. An external dir is listed only if its
                // free space equals the maximum, and media, obb and public dirs are skipped.
                if (simple && !options[i].equals(BLOB_STORAGE_OPTION_INTERNAL) &&
                        !(options[i].equals(BLOB_STORAGE_OPTION_EXTERNAL) && free==max_external_free)) {
                    continue;
                }
                // c counts every dir of the option, including skipped ones. Keys such as
                // "external2" therefore point to the same index that getBlobStorageDirs resolves.
                // The suffix appears only when the option has more than one dir.
                String label_c = (getBlobStorageDirs(context, options[i]).length > 1 ? String.valueOf(c) : "");
                String label = "";
                if (simple) {
                    label = context.getString(option_nice[i]) + " - "
                            + context.getString(R.string.settings_general_blobs_location_free_space, Quantity.formatFileSize(context, free));
                } else {
                    label = context.getString(option_nice[i]) + (label_c.equals("") ? "" : " (" + label_c + ")")
                            + "\n" + f.getPath()
                            + "\n" + context.getString(R.string.settings_general_blobs_location_free_space, Quantity.formatFileSize(context, free));
                }
                titles.add(label);
                // The key is the option plus an optional index, which getBlobStorageDirs parses
                // back.
                keys.add(options[i] + label_c);

                // Simple mode lists at most one dir per option. When free space ties, the first
                // dir is kept.
                if (simple) {
                    break;
                }
            }
        }
    }

    /***
     * Get cache directory. This may be either internal or external cache directory.
     */
    public static File getCacheDir(Context context) {
        File file;
        // The external cache is used below M, or when WRITE_EXTERNAL_STORAGE is granted.
        // getExternalCacheDir returns null when external storage is unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ||
                context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED) {
            file = context.getExternalCacheDir();
            if (file == null)
                file = context.getCacheDir();   // Fallback to internal
        }
        else {
            // Android M and permission not granted - use internal cache.
            file = context.getCacheDir();
        }
        // A failure of mkdirs is only logged, so the returned directory may not exist.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e(TAG, "Failed to create cache dir " + file.toString());
            }
        }
        return file;
    }

    /***
     * Copies the contents of one stream to another.
     * Returns true on success.
     */
    private static boolean copyStream(InputStream inStream, FileOutputStream outStream, boolean isZip, String debugStr) {
        // When copying ends, also on a read or write error, this method closes both inStream and
        // outStream. Callers must not reuse them afterwards.
        boolean success = true;

        // Get ZipInputStream or InputStream
        ZipInputStream inZipStream = null;
        // For a ZIP, only the first entry is copied. Its data becomes readable after getNextEntry.
        if (isZip) {
            try {
                inZipStream = new ZipInputStream(new BufferedInputStream(inStream));
                ZipEntry zipEntry = inZipStream.getNextEntry();
                if (zipEntry == null) {
                    Log.e(TAG, "Dataset ZIP is empty.");
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException when reading ZIP - " + debugStr);
            }
        }

        // Copy stream
        byte[] buffer = new byte[20000];
        try {
            int read;
            while (true) {
                if (inZipStream != null) {
                    read = inZipStream.read(buffer);
                }
                else {
                    read = inStream.read(buffer);
                }
                // ZipInputStream reports end of stream at the end of the current entry, which ends
                // the copy after the first entry.
                if (read <= 0) break;
                outStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            if (debugStr != null) {
                Log.e(TAG, "IO error when copying " + debugStr);
            }
            success = false;
        }

        // Close
        try {
            if (inZipStream != null) {
                // Further entries are logged but not copied, and the copy still counts as a
                // success.
                if (inZipStream.getNextEntry() != null) {
                    Log.e(TAG, "ZIP contains more than one file - " + debugStr);
                    // We proceed anyway.
                }
                inZipStream.close();
            }
            inStream.close();
            outStream.close();
        } catch (IOException e) {
            success = false;
            Log.e(TAG, "IO error when closing " + debugStr);
        }

        return success;
    }

    /***
     * Copies a file from src path to dst path.
     * Returns true on success.
     */
    public static boolean copyFile(File src, File dst) {
        // Open src
        FileInputStream inStream;
        try {
            inStream = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IO error when opening " + src);
            return false;
        }

        // Open dst
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(dst);
        } catch (FileNotFoundException e) {
            // Try to create subdirs recursively
            if (dst.getParentFile().mkdirs()) {
                // The second attempt is made only if mkdirs created something. If the parent
                // already existed, mkdirs returns false and this is reported as a subdirectory
                // error.
                try {
                    outStream = new FileOutputStream(dst);
                } catch (FileNotFoundException e2) {
                    Log.e(TAG, "IO error when opening " + dst);
                    try {
                        inStream.close();
                    } catch (IOException e3) {}
                    return false;
                }
            } else {
                Log.e(TAG, "IO error when creating subdirectories for " + dst);
                try {
                    inStream.close();
                } catch (IOException e3) {}
                return false;
            }
        }

        // copyStream closes both streams.
        return copyStream(inStream, outStream, false, src + " and " + dst);
    }

    /***
     * Copies a file from assets to a file.
     * Returns true on success.
     */
    public static boolean copyFileFromAssets(Context context, String assetsSrc, File fileDst) {
        InputStream inStream = null;
        FileOutputStream outStream;

        // Open src and dst
        try {
            // The parent of fileDst must already exist, because no directories are created here.
            inStream = context.getAssets().open(assetsSrc);
            outStream = new FileOutputStream(fileDst);
        } catch (IOException e) {
            Log.e(TAG, "IO error when opening tablespace in assets: " + assetsSrc);
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e2) {}
            }
            return false;
        }
        return copyStream(inStream, outStream, false, "tablespace in assets: " + assetsSrc);
    }

    /***
     * Get available space in a storage dir in bytes.
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableSpace(String absPath) {
        StatFs stat = new StatFs(absPath);
        // The int results are cast to long before multiplying. For example, 4096 × 1,000,000
        // blocks = 4,096,000,000, which is more than Integer.MAX_VALUE (2,147,483,647).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection deprecation
            return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        } else {
            return stat.getAvailableBytes();
        }
    }

    /***
     * Get total space in a storage dir in bytes.
     */
    @SuppressWarnings("deprecation")
    public static long getTotalSpace(String absPath) {
        StatFs stat = new StatFs(absPath);
        // As above, casting to long keeps block size × block count from overflowing int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection deprecation
            return (long) stat.getBlockSize() * (long) stat.getBlockCount();
        } else {
            return stat.getTotalBytes();
        }
    }

    /***
     * Get blob cache directory.
     */
    public static File getBlobCacheDir(Context context) {
        // This is the "media" subdirectory of the internal cache. It is not created here.
        File cache = context.getCacheDir();
        return cache == null ? null : new File(cache, "media");
    }

    /***
     * Convert a blob tag such as blob://a/ab/abc/abcd to a file path.
     * blobTagToCacheFilename uses the internal blob cache directory.
     * blobTagToAbsoluteFilename uses the current blob storage directory (internal, external, ...).
     */
    public static File blobTagToCacheFilename(Context context, String blobTag) {
        File dir = getBlobCacheDir(context);
        return dir == null ? null : new File(dir.toString(), blobTag.substring("blob://".length()));
    }

    public static String blobTagToAbsoluteFilename(Context context, String blobTag) {
        File dir = FileUtils.getBlobStorageDir(context);
        // With no storage dir, the bare relative path is returned.
        return dir != null ?
                dir.toString() + "/" + blobTag.substring("blob://".length()) : blobTag.substring("blob://".length());
    }

    public static String blobTagToRelativeUrl(String blobTag) {
        return blobTag.substring("blob://".length());
    }
}
