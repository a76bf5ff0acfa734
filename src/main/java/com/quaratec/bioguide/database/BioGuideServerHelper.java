/*
 * Talks to the dataset server over HTTP. It downloads the info JSON into a map and a zipped JSON
 * array of datasets into lists the caller supplies. It builds the download URLs for a dataset's
 * database, texts and blobs, and fetches single blobs into a local cache on demand. The request
 * methods open a connection, hand the stream to a private parser and return false on any
 * IOException. downloadSingleBlobToCache checks the cache first, then the user's online-blob
 * preference through getUseOnlineBlobs, which may ask areWeOnWifi, and only then downloads; a
 * static call counter shared by all callers decides when the cache size is checked.
 */
package com.quaratec.bioguide.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.Log;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BioGuideServerHelper {

    public static final String TAG = "BioGuideServerHelper";

    /**
     * Server layout version; it is built into most URLs below and is the target version of the
     * blob upgrade path.
     */
    private static final int VERSION = 5;
    private static final String BASE_URL = "http://datasets.speciesdata.example/1/";
    private static final String STATIC_BASE_URL = "http://static.speciesdata.example/1/";
    private static final String BIOGUIDE_INFO_URL = STATIC_BASE_URL + VERSION + "/bioguide_info.json";
    private static final String BIOGUIDE_DATASET_URL = STATIC_BASE_URL + VERSION + "/bioguide_dataset.zip";
    private static final String DATASET_BASE_URL = BASE_URL + VERSION + "/databases/";
    private static final String TEXT_BASE_URL = BASE_URL + VERSION + "/texts/";
    private static final String BLOB_BASE_URL = BASE_URL + VERSION + "/blobs/";
    private static final String SINGLE_BLOBS_BASE_URL = "http://blobs.speciesdata.example/1/";
    private static final String SINGLE_BLOBS_URL = SINGLE_BLOBS_BASE_URL + "used_blobs/";
    private static final String SINGLE_BLOBS_URL_THUMBNAILS = SINGLE_BLOBS_BASE_URL + VERSION + "/used_blobs/";
    private static final String BLOB_UPGRADE_URL_PART_2 = "/upgrade_to/" + VERSION + "/blobs/";

    /**
     * Each type selects one branch in getDatasetURL; the values are distinct bits, but that method
     * accepts only one of them at a time.
     */
    public static final int DOWNLOAD_TYPE_DATABASE = 1;
    public static final int DOWNLOAD_TYPE_TEXTS = 2;
    public static final int DOWNLOAD_TYPE_BLOBS = 4;

    private final Context mContext;

    public BioGuideServerHelper() {
        this(null);
    }

    public BioGuideServerHelper(Context context) {
        mContext = context;
    }

    // downloads bioguide_info.json file from the server and stores the result in 'info'
    public boolean requestBioguideInfo(HashMap<String, String> info) {
        // Returns true only when the whole object was parsed; after a failure 'info' may already
        // hold the pairs read before the error.
        boolean result = false;

        try {
            URL url = new URL(BIOGUIDE_INFO_URL);
            Log.d(TAG, "Requesting bioguide_info from " + url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                // getInputStream throws an IOException when the request fails, which reaches the
                // catch below and yields false.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                Log.d(TAG, "Got http response: " + urlConnection.getResponseMessage());
                result = readBioguideInfo(in, info);
            } finally {
                // The connection is closed even when parsing throws; the IOException is then
                // caught by the outer block.
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    private boolean readBioguideInfo(InputStream in, HashMap<String, String> info) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in));
        try {
            reader.beginObject();
            // Expects one flat JSON object; nextString accepts string and number values and
            // returns them as text, and a repeated key overwrites the earlier value in the map.
            while (reader.hasNext()) {
                String key = reader.nextName();
                String value = reader.nextString();
                info.put(key, value);
            }
            reader.endObject();
        } finally {
            reader.close();
        }

        return true;
    }

    // downloads datasets array file from the server and stores the result in 'datasets',
    // 'descriptions', 'texts' and 'blobs'
    public boolean requestBioguideDatasetArray(List<BioGuideDataset> datasets, List<DatasetDescription> descriptions, List<DatasetText> texts, List<TaxonBlob> blobs) {
        // Like requestBioguideInfo, returns false on any IOException, and the lists may already
        // contain the entries parsed before it.
        boolean result = false;

        try {
            URL url = new URL(BIOGUIDE_DATASET_URL);
            Log.d(TAG, "Requesting bioguide_dataset from " + url.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                Log.d(TAG, "Got http response: " + urlConnection.getResponseMessage());
                result = readBioguideDatasetArray(in, datasets, descriptions, texts, blobs);
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    private boolean readBioguideDatasetArray(InputStream in, List<BioGuideDataset> datasets, List<DatasetDescription> descriptions, List<DatasetText> texts, List<TaxonBlob> blobs) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        try {
            // Only the first ZIP entry is parsed as JSON; a second entry is logged and otherwise
            // ignored.
            ZipEntry ze = zin.getNextEntry();
            if (ze == null) {
                Log.e(TAG, "Dataset ZIP is empty.");
                return false;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(zin));
            try {
                reader.beginArray();
                // One TaxonBlob is handed to each fromJson call until a dataset gives it a
                // non-zero id; then it is kept and a fresh one takes its place, so the list holds
                // only blobs that were filled in.
                TaxonBlob blob = new TaxonBlob();
                while (reader.hasNext()) {
                    BioGuideDataset dataset = new BioGuideDataset();
                    BioGuideDataset.fromJson(reader, dataset, descriptions, texts, blob);
                    datasets.add(dataset);

                    if (blob.id != 0) {
                        blobs.add(blob);
                        blob = new TaxonBlob();
                    }

                }
                reader.endArray();
                Log.d(TAG, "Downloaded JSON contains " + String.valueOf(datasets.size()) + " datasets.");

                ze = zin.getNextEntry();
                if (ze != null) {
                    Log.e(TAG, "Dataset ZIP contains more than one file.");
                }
            } finally {
                reader.close();
            }
        } finally {
            zin.close();
        }

        return true;
    }

    // throws RuntimeException
    public static String getDatasetURL(Context context, BioGuideDataset dataset, int downloadType, LanguageEnum languageEnum) {
        // Example for blobs: a dataset at local structure version 3 whose blobs were already
        // downloaded gets BASE_URL followed by 3/upgrade_to/5/blobs/ and the file name; version 0
        // or below, version 5 or above, or no download date gives the full archive under
        // BLOB_BASE_URL.
        String result;

        switch (downloadType) {
            case DOWNLOAD_TYPE_DATABASE: {
                String fileName = FileUtils.normalizeTablespaceName(dataset.serverFilename) + ".db.zip";
                result = DATASET_BASE_URL + fileName;
                break;
            }
            case DOWNLOAD_TYPE_TEXTS: {
                String fileName = FileUtils.normalizeTablespaceName(dataset.serverFilename) + ".db.zip";
                result = TEXT_BASE_URL + languageEnum.iso_639_1 + "/" + fileName;
                break;
            }
            case DOWNLOAD_TYPE_BLOBS: {
                String fileName = FileUtils.normalizeTablespaceName(dataset.serverFilename) + ".zip";
                if ((dataset.localStructureVersion <= 0) || (dataset.localStructureVersion >= VERSION) || (dataset.localDateBlobsDownloaded == null)) {
                    result = BLOB_BASE_URL + fileName;
                } else {
                    result = BASE_URL + String.valueOf(dataset.localStructureVersion) + BLOB_UPGRADE_URL_PART_2 + fileName;
                }
                break;
            }
            default:
                // Any other value, including a sum such as DOWNLOAD_TYPE_DATABASE plus
                // DOWNLOAD_TYPE_TEXTS, ends here.
                throw new IndexOutOfBoundsException("Unknown download type: " + String.valueOf(downloadType));
        }

        return result;
    }

    public static String getOnlineBlobUrl(String blobName) {
        String result;
        try {
            result = "";
            String[] split = blobName.split("/");
            int i = 0;
            // Each path segment is URL-encoded on its own and rejoined with '/', and the first
            // segment chooses the base: 'thumbnails' selects the versioned thumbnail URL, anything
            // else the plain one. Example: "thumbnails/a b.jpg" becomes the thumbnail base
            // followed by "thumbnails/a+b.jpg", since URLEncoder turns a space into '+'.
            for (String segment : split) {
                if (i == 0) {
                    if (segment.equals("thumbnails")) {
                        result = SINGLE_BLOBS_URL_THUMBNAILS;
                    } else {
                        result = SINGLE_BLOBS_URL;
                    }
                } else {
                    result += "/";
                }
                result += URLEncoder.encode(segment, "UTF-8");
                i++;
            }
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "Unsupported encoding");
            return null;
        }

        return result;
    }

    /**
     * Counts download attempts across all callers and is never reset; every 50th attempt, starting
     * with the first, checks the cache size.
     */
    private static int functionRunCount = 0;
    /**
     * Returns the path of the cached blob file, or null when the tag is null, no cache file can be
     * named, online blobs are off for the current network, or the download fails.
     */
    public static String downloadSingleBlobToCache(Context context, String blobTag) {

        if (blobTag == null) {
            return null;
        }

        String blobUrl = FileUtils.blobTagToRelativeUrl(blobTag);
        File cacheFile = FileUtils.blobTagToCacheFilename(context, blobTag);
        if (cacheFile == null) {
            return null;
        }
        // The cache is checked before the preference, so a cached blob is served even when online
        // blobs are turned off.
        if (cacheFile.exists()) {
            Log.d(TAG, "Loading cached blob from " + cacheFile.toString());
            return cacheFile.toString();
        }

        if (!getUseOnlineBlobs(context)) {
            return null;
        }

        // limit cache size
        if (functionRunCount % 50 == 0) {
            File cacheDirectory = FileUtils.getBlobCacheDir(context);
            long size = FileUtils.getDirectorySize(cacheDirectory);
            Log.d(TAG, "Cache dir size is " + String.valueOf(size));
            // Above 5242880 the whole cache directory is deleted rather than single files; the
            // download below recreates the blob's directory.
            if (size > 5242880L) {
                Log.d(TAG, "Cleaning cache");
                FileUtils.deleteFileOrDirectory(cacheDirectory);
            }
        }
        // Incremented after the check, so the first call in the process already checks the size,
        // since 0 % 50 is 0.
        functionRunCount++;

        // copy the URL to cache file
        HttpURLConnection urlConnection;
        urlConnection = getSingleBlobConnection(blobUrl);
        if (urlConnection == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            File blobDir = cacheFile.getParentFile();
            if (!blobDir.exists()) {
                // A failed mkdirs is only logged; the FileOutputStream below then throws, and the
                // IOException branch handles it.
                if (!blobDir.mkdirs()) {
                    Log.e(TAG, "Unable to create directory " + blobDir.getAbsolutePath());
                }
            }
            OutputStream output = new FileOutputStream(cacheFile);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                output.close();
            }
        } catch (UnknownHostException e) {
            // this is expected if we are offline
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IO error when loading blob online");
            // HttpURLConnection reports a missing resource as FileNotFoundException, so only other
            // errors print a stack trace.
            if (e.getClass() != FileNotFoundException.class) {
                e.printStackTrace();
            }
            // no data available online or something bad happened; a partly written file is no cached blob
            cacheFile.delete();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // not much we can do
                }
            }
            // Runs on every path, including the returns from the catch blocks.
            urlConnection.disconnect();
        }

        return cacheFile.toString();
    }

    private static HttpURLConnection getSingleBlobConnection(String blobUrl) {
        HttpURLConnection urlConnection = null;
        URL url;
        // The relative URL goes through getOnlineBlobUrl; a null result there or an IOException
        // while opening gives null, and openConnection sends nothing until the caller reads the
        // stream.
        String absoluteUrl = BioGuideServerHelper.getOnlineBlobUrl(blobUrl);
        Log.d(TAG, "Loading blob online from " + absoluteUrl);
        if (absoluteUrl == null) {
            return null;
        }
        try {
            url = new URL(absoluteUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            Log.e(TAG, "Loading blob online failed");
            return null;
        }

        return urlConnection;
    }

    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return false;
        }

        return true;
    }

    public static boolean areWeOnWifi(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        boolean result = false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Ethernet counts like Wi-Fi here, so the 'wifi' preference also allows downloads on a
        // wired connection.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            result = true;
        }

        return result;
    }

    public static boolean getUseOnlineBlobs(Context context) {
        boolean result = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference falls back to the default from resources; 'wifi' asks areWeOnWifi
        // on every call, so the answer follows network changes.
        String pref = sharedPref.getString("pref_general_blobs_online", context.getString(R.string.settings_general_blobs_online_default));

        switch (pref) {
            case "yes":
                result = true;
                break;
            case "no":
                result = false;
                break;
            case "wifi":
                result = BioGuideServerHelper.areWeOnWifi(context);
                break;
            // Unknown values are logged and treated like 'no'.
            default:
                Log.e(TAG, "Unknown 'pref_general_blobs_online' preference value: " + pref);
                result = false;
                break;
        }

        return result;
    }
}
