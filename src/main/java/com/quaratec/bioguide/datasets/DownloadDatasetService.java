/*
 * Downloads dataset ZIP archives of three kinds (database, texts, media blobs) through the system
 * DownloadManager, or reuses a matching file already in the cache folder, then unpacks or installs
 * them and reports progress and a final status to a DownloadCallbacks object on its activity's UI
 * thread. Each download is keyed by a reference: the DownloadManager ID when one was enqueued,
 * otherwise a locally generated negative number. Parallel maps hold each download's dataset, text,
 * type, language, callbacks, file observer and finishing task. A DownloadFileObserver and the
 * DownloadManager broadcasts both lead to refreshDownloadStatus, which queries DownloadManager and
 * passes successful rows to finishDownload. finishDownload starts a FinishDownloadAsyncTask, whose
 * onPostExecute reports the result and unregisters the download, stopping the service once none
 * remain.
 */
package com.quaratec.bioguide.datasets;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.util.Log;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDataset;
import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.database.BioGuideServerHelper;
import com.quaratec.bioguide.database.DatasetDescription;
import com.quaratec.bioguide.database.DatasetText;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Bound service: clients bind, take the instance from DownloadDatasetBinder and call
 * startDownload, cancelDownload or rebindCallbacks on the main thread. All download state lives in
 * this instance's maps; the service stops itself through unregisterDownload once the last download
 * is removed.
 */
public class DownloadDatasetService extends Service {
    private static final String TAG = "DownloadDatasetService";

    /**
     * Intent extra naming the download reference; it is put into the DatasetDetailActivity intent
     * when a download notification is clicked.
     */
    public static final String EXTRA_DOWNLOAD_REFERENCE = "download_reference";

    // On successful download and unpacking
    public static final int STATUS_FINISHED = 1;
    // Download failed because there is no Internet connection
    public static final int STATUS_FAILED_NOT_CONNECTED = 2;
    // Download failed because of a SecurityException when enqueuing it
    public static final int STATUS_FAILED_SECURITY_EXCEPTION = 3;
    // Download failed for a non specified reason
    public static final int STATUS_DOWNLOAD_FAILED = 4;
    // Download paused for a non specified reason (Pause / WiFi connection / waiting ...)
    public static final int STATUS_DOWNLOAD_PAUSED = 5;
    // Download was cancelled by user
    public static final int STATUS_DOWNLOAD_CANCELLED = 6;
    // Dataset postprocessing (e.g. unpacking failed / update in database failed ...)
    public static final int STATUS_POSTPROCESSING_FAILED = 7;
    // Download-callbacks where not found, possibly because the download finished while
    // the application was destroyed (e.g. device rotation)
    public static final int STATUS_DOWNLOAD_NOT_FOUND = 8;

    /**
     * Phase values are passed as the first argument of DownloadCallbacks.onProgressUpdate, so the
     * UI can tell downloading, unpacking and moving apart.
     */
    public static final int PHASE_NONE = 0;
    // While preparing the downloading process
    public static final int PHASE_PREPARING = 1;
    // While downloading the dataset
    public static final int PHASE_DOWNLOADING = 2;
    // While unpacking the dataset downloaded
    public static final int PHASE_UNPACKING = 3;
    // While copying the unpacked file to application's dir
    public static final int PHASE_MOVING = 4;
    // While deleting temporary files
    public static final int PHASE_DELETING = 5;

    /**
     * One binder per service instance, handed to every client that binds.
     */
    private final IBinder mBinder = new DownloadDatasetBinder();
    /**
     * Number of database-type downloads enqueued with DownloadManager and not yet finished. It
     * goes up only in startDownload and goes down only where a file-observer map entry is removed,
     * so each download decrements it at most once.
     */
    private int mCurrentDatasetDownloadsCount = 0;

    // Map of key: Download reference value: Associated dataset entry
    private HashMap<Long, BioGuideDataset> mDatasetsByReference = new HashMap<>();
    /**
     * The texts, types, languages and callbacks maps share keys with mDatasetsByReference;
     * registerDownload fills all five together and unregisterDownload clears them together.
     */
    private HashMap<Long, DatasetText> mDatasetTextsByReference = new HashMap<>();
    private HashMap<Long, Integer> mTypesByReference = new HashMap<>();
    private HashMap<Long, Integer> mLangsByReference = new HashMap<>();
    private HashMap<Long, DownloadCallbacks> mCallbacksByReference = new HashMap<>();
    /**
     * A key with a null value marks a download sent to DownloadManager's default destination,
     * which has no file to watch; containsKey, not get, tells whether the download still counts as
     * running.
     */
    private HashMap<Long, DownloadFileObserver> mFileObserverByReference = new HashMap<>();
    /**
     * An entry means postprocessing has already started for that reference; finishDownload checks
     * it so repeated success reports start only one task.
     */
    private HashMap<Long, FinishDownloadAsyncTask> mFinishDownloadAsyncTasksByReference = new HashMap<>();
    private DownloadDatasetBroadcastReceiver mBroadcastReceiver;
    /**
     * Counter for locally generated references; registerDownload pre-decrements it, so they run
     * -1001, -1002, and so on.
     */
    private long mLastMyDownloadReference = -1000;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every intent; clients reach the service through
        // DownloadDatasetBinder.getService.
        return mBinder;
    }

    /**
     * Lets a bound client in the same process get the service instance directly.
     */
    class DownloadDatasetBinder extends Binder {
        DownloadDatasetService getService() {
            return DownloadDatasetService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver keeps only a weak reference to this service. Both DOWNLOAD_COMPLETE and
        // NOTIFICATION_CLICKED go to onReceive, which tells them apart by the intent action.
        mBroadcastReceiver = new DownloadDatasetBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(mBroadcastReceiver, intentFilter);
        Log.d(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate; leaving the receiver registered after
        // destruction would leak it.
        unregisterReceiver(mBroadcastReceiver);
        Log.d(TAG, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Received start id " + startId + ": " + intent);
        // Not restarted if the process is killed; the maps that track downloads exist only in this
        // instance.
        return START_NOT_STICKY;
    }

    /**
     * Returns the reference under which the download is registered, or 0 only if an exception is
     * thrown before registration. The outcome always arrives through callbacks, and failures are
     * posted before this method returns. lang must be 0 unless type is DOWNLOAD_TYPE_TEXTS, and
     * datasetText must not be null for that type; an unknown type throws
     * IndexOutOfBoundsException.
     */
    public long startDownload(
            BioGuideDataset dataset, DatasetDescription datasetDescription,
            DatasetText datasetText, int type, int lang,
            DownloadCallbacks callbacks) {
        long downloadReference = 0;
        String destFilename;
        LanguageEnum language = null;
        // Only text downloads are per language; an unknown language id throws before any file or
        // network work starts.
        if (type == BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS) {
            language = LanguageEnum.findByIdCached(this, lang);
            if (language == null)
                throw new IndexOutOfBoundsException(
                        "Unknown language: " + lang);
        } else if (lang != 0)
            throw new IllegalArgumentException(
                    "Language can't be set unless download type is 'text'.");

        String urlStr = BioGuideServerHelper.getDatasetURL(this, dataset,
                type, language);

        // Determine destination filename in the cache folder
        switch (type) {
            // The cache file name depends on the type. For a normalized server filename X it is
            // X.db.zip for data, de-X.db.zip for texts in a language whose iso_639_1 code is de,
            // and X.zip for media.
            case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                destFilename =
                        FileUtils.normalizeTablespaceName(dataset.serverFilename) + ".db.zip";
                break;
            case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                if (datasetText == null)
                    throw new IllegalArgumentException(
                            "DatasetText can't be null for download type = text");
                destFilename = language.iso_639_1 + "-"
                        + FileUtils.normalizeTablespaceName(dataset.serverFilename) + ".db.zip";
                break;
            case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                destFilename =
                        FileUtils.normalizeTablespaceName(dataset.serverFilename) + ".zip";
                break;
            default:
                throw new IndexOutOfBoundsException(
                        "Unknown download type: " + String.valueOf(type));
        }

        // A file with the expected name left from an earlier run is reused without contacting the
        // network. The task is marked fromCache so a failed install deletes that file and the next
        // attempt downloads it again.
        File destFile = new File(FileUtils.getCacheDir(this), destFilename);
        if (destFile.exists()) {
            Date lastModified = new Date(destFile.lastModified());
            Log.d(TAG, "Using cache file " + destFile.getAbsolutePath()
                    + " (last change: " + lastModified
                    + ", size: " + destFile.length() + " B)");
            // downloadReference is still 0 here, so registerDownload assigns a fresh negative
            // reference.
            downloadReference =
                    registerDownload(downloadReference, dataset, datasetText, type, lang, callbacks);
            FinishDownloadAsyncTask asyncTask = new FinishDownloadAsyncTask(
                    Uri.fromFile(destFile), downloadReference, destFile.length(), true);
            // The task is stored before execute so that unregisterDownload, called from
            // onPostExecute, finds and removes it.
            mFinishDownloadAsyncTasksByReference.put(downloadReference, asyncTask);
            asyncTask.execute();
        } else {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, which is handled
            // as not connected.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr));
                request.setDescription(getString(R.string.app_name));
                // The title resource receives the type name twice, once as-is and once with its
                // first letter capitalized, followed by the dataset's name.
                request.setTitle(getString(R.string.dataset_detail_download_manager_title,
                        downloadTypeToString(this, type, false),
                        downloadTypeToString(this, type, true),
                        datasetDescription.name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                // Downloading into the cache folder under the computed name is what lets a later
                // startDownload find the file as a cache hit.
                request.setDestinationUri(Uri.fromFile(destFile));
                request.addRequestHeader("Referer", "BioGuide 0.5.5 standard release");
                DownloadManager downloadManager = (DownloadManager)
                        getSystemService(Context.DOWNLOAD_SERVICE);
                try {
                    // enqueue can throw SecurityException when the destination is not permitted;
                    // the request is then retried with DownloadManager's default destination.
                    downloadReference = downloadManager.enqueue(request);
                } catch (SecurityException ex) {
                    Log.d(TAG, "Setting download destination to " +
                            (destFile == null ? "<null>" : destFile.getAbsolutePath()) +
                            " failed");
                    // A null destination makes DownloadManager choose the location itself;
                    // destFile is cleared so no file observer is started for this download.
                    request.setDestinationUri(null);
                    destFile = null;
                    try {
                        downloadReference = downloadManager.enqueue(request);
                    } catch (SecurityException ex2) {
                        // Both enqueue attempts failed, so nothing was enqueued and the reference
                        // is still 0; a local reference is registered only so the failure can
                        // reach the callbacks.
                        downloadReference =
                                registerDownload(
                                        downloadReference, dataset, datasetText, type, lang,
                                        callbacks);
                        callOnFinished(downloadReference, STATUS_FAILED_SECURITY_EXCEPTION);
                        return downloadReference;
                    }
                }
                if (destFile != null) {
                    Log.d(TAG, "Downloading " + urlStr + " to "
                            + destFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "Downloading " + urlStr
                            + " to default destination");
                }
                // downloadReference is now the DownloadManager ID, and registerDownload stores the
                // download under that same ID.
                try {
                    downloadReference =
                            registerDownload(
                                    downloadReference, dataset, datasetText, type, lang, callbacks);
                    // With a known destination file, watch it for progress updates
                    if (destFile != null) {
                        // The observer watches the parent directory of destFile and throttles
                        // status refreshes for all registered downloads.
                        DownloadFileObserver observer =
                                new DownloadFileObserver(destFile.getAbsolutePath(), downloadReference);
                        mFileObserverByReference.put(downloadReference, observer);
                        observer.startWatching();
                    } else {
                        // If we used the default destination, just make one callback
                        mFileObserverByReference.put(downloadReference, null);
                        // Without a file to watch, a single 0/0 progress call puts the UI into the
                        // downloading phase; later updates come only from DownloadManager
                        // broadcasts.
                        callOnProgressUpdate(downloadReference, PHASE_DOWNLOADING, 0, 0);
                    }
                    // Only database downloads that were actually enqueued are counted; cached,
                    // failed and not-connected paths leave the counter alone.
                    if (type == BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE)
                        mCurrentDatasetDownloadsCount++;
                } catch (SecurityException ex2) {
                    Log.e(TAG, "Security exception");
                    // A reference is generated only if none was assigned yet, so the failure is
                    // reported under a registered key.
                    if (downloadReference == 0)
                        downloadReference = registerDownload(
                                downloadReference, dataset, datasetText, type, lang, callbacks);
                    callOnFinished(downloadReference, STATUS_FAILED_SECURITY_EXCEPTION);
                }
            } else {
                // There is no Internet connection
                downloadReference = registerDownload(
                        downloadReference, dataset, datasetText, type, lang, callbacks);
                // With no network, nothing is enqueued: a local reference is registered and the
                // failure is posted to the callbacks right away.
                callOnFinished(downloadReference, STATUS_FAILED_NOT_CONNECTED);
            }
        }
        return downloadReference;
    }

    /**
     * Stores all per-download data under downloadReference, or under a new negative reference when
     * 0 is passed, and returns the key used. An existing key is overwritten. It locks the service
     * instance, the same lock refreshDownloadStatus holds while it copies the keys.
     */
    private long registerDownload(
            long downloadReference,
            BioGuideDataset dataset,
            DatasetText datasetText,
            int type, int lang,
            DownloadCallbacks callbacks) {
        synchronized (this) {
            if (downloadReference == 0)
                downloadReference = --mLastMyDownloadReference;
            Log.d(TAG, "Registering download " + String.valueOf(downloadReference)
                    + " (currently have " + String.valueOf(mDatasetsByReference.size()) + " items)");
            mDatasetsByReference.put(downloadReference, dataset);
            mDatasetTextsByReference.put(downloadReference, datasetText);
            mTypesByReference.put(downloadReference, type);
            mLangsByReference.put(downloadReference, lang);
            mCallbacksByReference.put(downloadReference, callbacks);
        }
        return downloadReference;
    }

    /**
     * Returns false and changes nothing when the reference has no dataset or type entry, which
     * also makes repeated calls harmless. Otherwise it removes every map entry for that reference
     * and stops the observer. The running counter is decremented only if an observer entry was
     * still present, so paths that already removed the observer do not decrement twice.
     */
    private boolean unregisterDownload(long downloadReference) {
        synchronized (this) {
            Log.d(TAG, "Unregistering download " + String.valueOf(downloadReference) +
                    " (currently have " + String.valueOf(mDatasetsByReference.size()) + " items)");
            if (mDatasetsByReference.containsKey(downloadReference) &&
                    mTypesByReference.containsKey(downloadReference)) {
                mDatasetsByReference.remove(downloadReference);
                mDatasetTextsByReference.remove(downloadReference);
                int type = mTypesByReference.remove(downloadReference);
                mLangsByReference.remove(downloadReference);
                if (mCallbacksByReference.containsKey(downloadReference))
                    mCallbacksByReference.remove(downloadReference);
                if (mFileObserverByReference.containsKey(downloadReference)) {
                    DownloadFileObserver fileObserver = mFileObserverByReference.remove(downloadReference);
                    if (fileObserver != null)
                        fileObserver.stopWatching();
                    if (type == BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE)
                        mCurrentDatasetDownloadsCount--;
                }
                if (mFinishDownloadAsyncTasksByReference.containsKey(downloadReference))
                    mFinishDownloadAsyncTasksByReference.remove(downloadReference);
                // stopSelf is requested once no download remains; Android keeps a bound service
                // alive until its clients unbind.
                if (mDatasetsByReference.size() == 0) {
                    Log.d(TAG, "Stopping service");
                    stopSelf();
                }
                return true;
            }
            Log.w(TAG, "Reference " + String.valueOf(downloadReference) +
                    " to be unregistered was not found");
            return false;
        }
    }

    /** Cancel the download and set STATUS_DOWNLOAD_CANCELLED */
    public boolean cancelDownload(long downloadReference) {
        // DownloadManager.remove returns how many downloads it removed. That is 0 for local
        // negative references and for downloads it no longer knows; in that case the entry is
        // still unregistered, but no callback is made.
        DownloadManager downloadManager = (DownloadManager)
                getSystemService(Context.DOWNLOAD_SERVICE);
        synchronized (this) {
            if (downloadManager.remove(downloadReference) > 0) {
                // Reported before unregistering because unregisterDownload removes the callbacks
                // that callOnFinished looks up.
                callOnFinished(downloadReference, STATUS_DOWNLOAD_CANCELLED);
                return unregisterDownload(downloadReference);
            } else {
                unregisterDownload(downloadReference);
                return false;
            }
        }
    }

    /** If needed, rebind callbacks from previous activity instance to a new one. */
    public boolean rebindCallbacks(long downloadReference, int datasetId, DownloadCallbacks newCallbacks) {
        // Finds the download by reference, or by dataset id when the reference is 0 or unknown, as
        // happens after the activity is recreated. Non-null callbacks replace the stored ones and
        // null removes them; true means a download was found. If the lookup fails, a non-zero
        // reference and non-null callbacks get STATUS_DOWNLOAD_NOT_FOUND.
        synchronized (this) {
            boolean containsRef = mCallbacksByReference.containsKey(downloadReference);
            if (downloadReference == 0 || !containsRef) {
                // Find searched download by dataset ID
                Iterator<Long> it = mDatasetsByReference.keySet().iterator();
                while (it.hasNext()) {
                    long reference = it.next();
                    BioGuideDataset dataset = mDatasetsByReference.get(reference);
                    if (dataset != null && dataset.id == datasetId) {
                        downloadReference = reference;
                        containsRef = true;
                        break;
                    }
                }
            }
            if (downloadReference != 0 && containsRef) {
                if (newCallbacks != null) {
                    Log.d(TAG, "Rebinding activity callbacks for " + String.valueOf(downloadReference));
                    mCallbacksByReference.put(downloadReference, newCallbacks);
                } else {
                    Log.d(TAG, "Unbinding activity callbacks for " + String.valueOf(downloadReference));
                    mCallbacksByReference.remove(downloadReference);
                }
                return true;
            } else {
                Log.d(TAG, "Failed to find download reference " + downloadReference
                        + " or dataset " + datasetId + " among downloads");
                // A non-zero reference that is no longer registered most likely finished while no
                // activity was bound, so the new activity is told the download cannot be found.
                if (downloadReference != 0 && newCallbacks != null) {
                    // If possible, announce that the download has finished or probably finished
                    newCallbacks.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            newCallbacks.onFinished(STATUS_DOWNLOAD_NOT_FOUND);
                        }
                    });
                }
                return containsRef;
            }
        }
    }

    /**
     * Posts onFinished to the callbacks' activity UI thread, so it can be called from any thread.
     * It returns false, dropping the result, when no callbacks are registered or getActivity
     * returns null. The callbacks are read at call time, so a later unregister does not cancel a
     * runnable that was already posted.
     */
    private boolean callOnFinished(long downloadReference, final int result) {
        boolean success = false;
        final DownloadCallbacks callbacks = mCallbacksByReference.get(downloadReference);
        if (callbacks != null) {
            Activity activity = callbacks.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFinished(result);
                    }
                });
                success = true;
            }
        }
        return success;
    }

    /**
     * Same delivery rules as callOnFinished, but for progress values. Progress and maxProgress are
     * passed through unchanged; 0/0 is sent when no size is known yet.
     */
    private boolean callOnProgressUpdate(
            long downloadReference, final int phase,
            final int progress, final int maxProgress) {
        boolean success = false;
        final DownloadCallbacks callbacks = mCallbacksByReference.get(downloadReference);
        if (callbacks != null) {
            Activity activity = callbacks.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onProgressUpdate(phase, progress, maxProgress);
                    }
                });
                success = true;
            }
        }
        return success;
    }

    /**
     * Writes itemStream to targetFile.
     * @param itemStream Containing data to be written
     * @param targetFile File to which the data is written
     * @return True on success, false on failure.
     * @throws IOException
     */
    private static boolean writeStreamToFile(
            InputStream itemStream, File targetFile)
            throws IOException {
        FileOutputStream fileOutputStream;
        // Data is copied in chunks of up to 20000 bytes.
        byte[] buffer = new byte[20000];
        int readBytes;
        // A target that cannot be opened gives false instead of an exception; read and write
        // errors after that still propagate as IOException.
        try {
            fileOutputStream = new FileOutputStream(targetFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IO error when writing zip item "
                    + targetFile);
            return false;
        }
        try {
            // On a ZipInputStream, read returns -1 at the end of the current entry, so only the
            // current entry is written.
            while ((readBytes = itemStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, readBytes);
            }
        } finally {
            // Only the output is closed; the caller still owns the input, which for ZIP streams
            // must stay open for the next entry.
            fileOutputStream.close();
        }
        return true;
    }

    /**
     * Unzip ZIP file into directory specified.
     * @param zipSourceUri Self-descriptive - must be a ZIP file. Will be
     *                     opened with ContentResolver
     * @param zipSize File size of the zip file
     * @param destinationDir Directory to where contents will be unzipped.
     *        Do not create directory, the function will do it for you.
     * @throws IOException
     * @return True on success, false on failure.
     */
    private static boolean unzipBlobs(
            Uri zipSourceUri, ContentResolver contentResolver, long zipSize,
            String destinationDir, FinishDownloadAsyncTask asyncTask)
            throws IOException {
        FileInputStream is;
        try {
            // Opening through the ContentResolver accepts both file: URIs (the cache path) and
            // content: URIs (DownloadManager's default destination).
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(zipSourceUri, "r");
            if (pfd == null) {
                throw new IOException("Null PFD when opening zip " + zipSourceUri);
            }
            is = new FileInputStream(pfd.getFileDescriptor());
        } catch (IOException e) {
            Log.e(TAG, "Error opening zip " + zipSourceUri);
            throw e;
        }
        // Progress during unpacking is counted in bytes of the archive. For a 5,000,000-byte zip
        // the maximum is 5,000,000, and each entry reports how far the file channel has read.
        if (asyncTask != null && zipSize > 0)
            asyncTask.setMaxProgress((int)zipSize);

        ZipInputStream zis =
                new ZipInputStream(new BufferedInputStream(is));
        int entryNr = 0;
        String entryName = "";
        try {
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory())
                    continue;
                entryNr++;
                // Progress is the bytes of the zip read so far, as its maximum is the zip's size
                if (asyncTask != null)
                    asyncTask.setProgress((int) is.getChannel().position());
                entryName = ze.getName();
                // Names starting with .. or / are rejected outright. The canonical-path check
                // below also catches paths that escape the directory in the middle:
                // destinationDir/img/../../x resolves outside destinationDir and throws.
                if (entryName.startsWith("..") || entryName.startsWith("/"))
                    throw new SecurityException(
                            "Media pack path access violation: " + entryName);
                File outputFile = new File(destinationDir + "/" + entryName);
                // Entries must stay inside the destination directory
                String canonicalDestinationDir = new File(destinationDir).getCanonicalPath() + File.separator;
                if (!outputFile.getCanonicalPath().startsWith(canonicalDestinationDir))
                    throw new SecurityException(
                            "Media pack path access violation: " + entryName);
                File outputDir = outputFile.getParentFile();
                // mkdirs returns false when the directory already exists, so isDirectory is
                // checked before the step is treated as a failure.
                if (!outputDir.mkdirs() && !outputDir.isDirectory()) {
                    Log.e(TAG, "IO error when creating directory " + outputDir);
                    return false;
                }
                if (!writeStreamToFile(zis, outputFile))
                    return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "IO error when reading zip file" +
                    " (last filename: " + entryName + ")");
            return false;
        } finally {
            try {
                // Closing the ZipInputStream also closes the underlying FileInputStream.
                zis.close();
            } catch (IOException e) {
                Log.e(TAG, "IO error when closing zip " + zipSourceUri);
            }
        }
        return true;
    }

    /**
     * Called for every SUCCESSFUL row that refreshDownloadStatus sees. A CLOSE_WRITE event and
     * DOWNLOAD_COMPLETE can both report the same success, so the task map guard makes sure only
     * one task starts. The cursor must be on that download's row, since the local URI and total
     * size are read from it.
     */
    private void finishDownload(Cursor cursor, long downloadReference) {
        if (!mFinishDownloadAsyncTasksByReference.containsKey(downloadReference)) {
            Uri downloadedUri = Uri.parse(cursor.getString(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
            long zipSize = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            FinishDownloadAsyncTask asyncTask = new FinishDownloadAsyncTask
                    (downloadedUri, downloadReference, zipSize, false);
            mFinishDownloadAsyncTasksByReference.put(downloadReference, asyncTask);
            asyncTask.execute();
        }
    }

    /**
     * Lets clients check whether database downloads are still running, for example before changing
     * data that depends on them.
     */
    public int getCurrentDataDownloadsCount() {
        Log.d(TAG, "Currently running " + mCurrentDatasetDownloadsCount + " downloads");
        return mCurrentDatasetDownloadsCount;
    }

    /**
     * Maps a download type to its localized name, or a single space for unknown types. With
     * capFirst, only the first character is upper-cased, so "media" becomes "Media".
     */
    public static String downloadTypeToString(Context context, int downloadType, boolean capFirst) {
        String result = " ";
        switch (downloadType) {
            case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                result = context.getString(R.string.uni_data);
                break;
            case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                result = context.getString(R.string.uni_text);
                break;
            case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                result = context.getString(R.string.uni_media);
                break;
        }
        if (capFirst)
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        return result;
    }

    /**
     * Interface that is used as callbacks for download events.
     * onProgressUpdate() is called when the progress bar is to be updated
     * onFinished() is called with a status code when the download has ended.
     */
    interface DownloadCallbacks {
        /**
         * Callbacks are delivered on this activity's UI thread; while it returns null, results and
         * progress are dropped.
         */
        Activity getActivity();
        void onProgressUpdate(int phase, int progress, int maxProgress);
        void onFinished(int result);
    }

    /**
     * DownloadDatasetBroadcastReceiver receives intent ACTION_DOWNLOAD_COMPLETE from DownloadManager.
     */
    public static class DownloadDatasetBroadcastReceiver extends BroadcastReceiver {
        /**
         * Shortened tag so it fits the log tag length limit.
         */
        public static final String TAG = "DownloadB...Receiver";

        /**
         * A weak reference so that the registered receiver does not keep a destroyed service in
         * memory.
         */
        private WeakReference<DownloadDatasetService> mService;

        /**
         * A receiver built this way has no service, so refreshDownloadStatus does nothing.
         */
        public DownloadDatasetBroadcastReceiver() {
        }

        /**
         * Set value of mService to point weakly to the service instance passed
         * @param service Instance of the service instantiating the receiver
         */
        public DownloadDatasetBroadcastReceiver(DownloadDatasetService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Without an EXTRA_DOWNLOAD_ID the reference is -1, which refreshDownloadStatus treats
            // as "check every registered download".
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "Received intent, reference = " + reference);
            // DownloadManager.query(): [NOTE] If any of these filters is null, they will be
            // ignored and the resulting Cursor will hold download reports for files of all states.
            refreshDownloadStatus(reference, intent);
        }

        /**
         * Called from onReceive and, with reference 0 and a null intent, from the file observer.
         * It queries DownloadManager once and handles each registered row: a clicked notification
         * opens the detail screen; otherwise the status leads to finishing, progress, paused or
         * failed reporting. Rows for local negative references never appear, because
         * DownloadManager does not know them.
         */
        public void refreshDownloadStatus(long reference, Intent intent) {
            if (mService != null) {
                DownloadDatasetService service = mService.get();
                DownloadManager downloadManager = (DownloadManager)
                        service.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                if (reference > 0) {
                    // Just notify about some specific download
                    query.setFilterById(reference);
                } else if (service.mDatasetsByReference.size() > 0) {
                    // Notify about all downloads registered. The observer's thread reads the
                    // keys while the UI thread registers and unregisters downloads.
                    synchronized (service) {
                        // The keys are copied under the service lock into an array, because
                        // setFilterById takes IDs and the map may change while this runs.
                        long[] keys = new long[service.mDatasetsByReference.size()];
                        int i = 0;
                        for (long key : service.mDatasetsByReference.keySet())
                            keys[i++] = key;
                        query.setFilterById(keys);
                    }
                }
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    do {
                        // The ID is read with getInt and widened to long before the map lookup.
                        long downloadReference = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                        int status = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        // Rows not registered here are skipped silently, unless their
                        // notification was clicked.
                        if (service.mDatasetsByReference.containsKey(downloadReference)) {
                            if (intent != null &&
                                    DownloadManager.ACTION_NOTIFICATION_CLICKED
                                            .equals(intent.getAction())) {
                                // Notification was clicked -> switch activity anyway
                                Log.d(TAG, "Notification clicked - starting activity for download reference "
                                        + String.valueOf(downloadReference));
                                // Opens the detail screen for the first registered download that
                                // matches and returns without checking the remaining rows.
                                // REORDER_TO_FRONT brings an existing instance forward instead of
                                // stacking a new one.
                                Intent detailIntent = new Intent(service, DatasetDetailActivity.class);
                                detailIntent.putExtra(EXTRA_DOWNLOAD_REFERENCE, downloadReference);
                                detailIntent.putExtra(DatasetDetailActivity.EXTRA_DATASET_ID,
                                        service.mDatasetsByReference.get(downloadReference).id);
                                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                service.startActivity(detailIntent);
                                cursor.close();
                                return;
                            }
                            if (status != DownloadManager.STATUS_RUNNING) {
                                Log.d(TAG, "Download status of " + String.valueOf(downloadReference)
                                        + " is " + String.valueOf(status));
                            }
                            BioGuideDataset dataset = null;
                            DatasetText datasetText = null;
                            // Unboxing works only because each dataset key has a type entry; both
                            // are written and removed together.
                            int downloadType = service.mTypesByReference.get(downloadReference);
                            switch (downloadType) {
                                case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                                    datasetText = service.mDatasetTextsByReference.get(downloadReference);
                                    break;
                                case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                                case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                                    dataset = service.mDatasetsByReference.get(downloadReference);
                                    break;
                            }
                            // The object needed for logging and sizes is missing, for example a
                            // text download with a null text; the rest of the cursor is skipped.
                            if ((dataset == null) && (datasetText == null)) {
                                Log.e(TAG, "Unknown download reference " + String.valueOf(downloadReference));
                                cursor.close();
                                return;
                            }
                            switch (status) {
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    Log.d(TAG, "Download of "
                                            + ((dataset != null) ? dataset.serverFilename : datasetText.serverFilename)
                                            + " successful");
                                    service.finishDownload(cursor, downloadReference);
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    // Runs on each progress refresh while DownloadManager reports
                                    // the download as running.
                                    int bytesSoFar = cursor.getInt(
                                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int totalBytes = cursor.getInt(
                                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    // DownloadManager reports -1 for the total while the size is
                                    // still unknown, so the size the server lists for this type is
                                    // used.
                                    if (totalBytes <= 0) {
                                        switch (downloadType) {
                                            case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                                                totalBytes = (int)datasetText.serverDatabaseSize;
                                                break;
                                            case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                                                totalBytes = (int)dataset.serverDatabaseSize;
                                                break;
                                            case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                                                totalBytes = (int)dataset.serverBlobsSize;
                                                break;
                                        }
                                    }
                                    // Progress is reported only while bytes are below the total.
                                    // With 3000 of 10000 bytes, 3000/10000 is sent; reaching the
                                    // total sends nothing, and completion comes from the
                                    // SUCCESSFUL status.
                                    if (bytesSoFar < totalBytes) {
                                        service.callOnProgressUpdate(
                                                downloadReference, PHASE_DOWNLOADING,
                                                bytesSoFar, totalBytes);
                                    }
                                    break;
                                case DownloadManager.STATUS_PAUSED:
                                    // Pausing is delivered through onFinished, but the download
                                    // stays registered, so later RUNNING rows keep reporting
                                    // progress.
                                    service.callOnFinished(downloadReference, STATUS_DOWNLOAD_PAUSED);
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    switch (downloadType) {
                                        case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                                            Log.e(TAG, "Download of " + dataset.serverFilename
                                                    + " data failed.");
                                            break;
                                        case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                                            Log.e(TAG, "Download of " + dataset.serverFilename
                                                    + " media failed.");
                                            break;
                                        case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                                            Log.e(TAG, "Download of " + datasetText.serverFilename
                                                    + " texts failed.");
                                            break;
                                    }
                                    // Removing the observer entry here decrements the counter
                                    // once; the download itself stays registered, so
                                    // unregisterDownload finds no observer and does not decrement
                                    // again.
                                    if (service.mFileObserverByReference.containsKey(downloadReference)) {
                                        DownloadFileObserver fileObserver =
                                                service.mFileObserverByReference.get(downloadReference);
                                        if (fileObserver != null)
                                            fileObserver.stopWatching();
                                        service.mFileObserverByReference.remove(downloadReference);
                                        if (downloadType == BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE)
                                            service.mCurrentDatasetDownloadsCount--;
                                    }
                                    service.callOnFinished(downloadReference, STATUS_DOWNLOAD_FAILED);
                                    break;
                            }
                        } else if (intent != null && DownloadManager.ACTION_NOTIFICATION_CLICKED
                                .equals(intent.getAction())) {
                            // Notification of a download not registered on this service instance
                            // was clicked -> show system downloads
                            Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                            // A new task is required because this starts an activity from a
                            // Service context.
                            downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(downloadsIntent);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    // If cursor is empty
                    cursor.close();
                }
            }
        }
    } // class DownloadDatasetBroadcastReceiver

    /**
     * FinishDownloadAsyncTask does the included in-background operation of a completed download.
     */
    private class FinishDownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The URI points to the downloaded or cached archive; file: URIs can be deleted by
         * deleteFile, content: URIs cannot.
         */
        private final Uri mUri;
        private long mDownloadReference;
        private BioGuideDataset mDataset;
        private DatasetText mDatasetText;
        private int mType;
        private long mFileSize;
        /**
         * Maximum progress, set by setMaxProgress; it stays 0 for database and text types, which
         * never publish progress from the background.
         */
        private int mMaxProgress;
        private boolean mFromCache;

        /**
         * Must run after registerDownload for the same reference, because the type lookup is
         * unboxed and would fail if no entry existed. The direct onProgressUpdate call comes last
         * because it needs mType; it sends 0/0 on the constructing thread, which is the main
         * thread for both callers.
         */
        FinishDownloadAsyncTask(Uri uri, long downloadReference, long fileSize, boolean fromCache) {
            mUri = uri;
            mDownloadReference = downloadReference;
            mFileSize = fileSize;
            mDataset = mDatasetsByReference.get(mDownloadReference);
            mDatasetText = mDatasetTextsByReference.get(mDownloadReference);
            mType = mTypesByReference.get(mDownloadReference);
            mFromCache = fromCache;
            // Initialize progress bar
            onProgressUpdate(0);
        }

        /**
         * Called from doInBackground; AsyncTask delivers the value to onProgressUpdate on the main
         * thread.
         */
        void setProgress(int progress) {
            publishProgress(progress);
        }

        /**
         * Sends a two-value update; the second value is stored in mMaxProgress, and progress
         * restarts at 0.
         */
        void setMaxProgress(int maxProgress) {
            publishProgress(0, maxProgress);
        }

        /**
         * A second value updates the stored maximum, which later single-value updates reuse. Blob
         * archives report the unpacking phase, and database and text archives report the moving
         * phase.
         */
        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progress.length > 1)
                mMaxProgress = progress[1];
            switch (mType) {
                case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                    DownloadDatasetService.this.
                            callOnProgressUpdate(mDownloadReference, PHASE_UNPACKING,
                                    progress[0], mMaxProgress);
                    break;
                case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                    DownloadDatasetService.this.
                            callOnProgressUpdate(mDownloadReference, PHASE_MOVING,
                                    progress[0], mMaxProgress);
                    break;
            }
        }

        /**
         * Deletes only file: URIs and returns false for any other scheme, such as a download saved
         * to DownloadManager's default destination.
         */
        private boolean deleteFile(Uri uri) {
            if ("file".equals(uri.getScheme())) {
                File zipFile = new File(uri.getPath());
                return zipFile.delete();
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            switch (mType) {
                case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                    // Extract ZIP file
                    String dbFilename;
                    if (mType == BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE)
                        dbFilename = mDataset.serverFilename;
                    else
                        dbFilename = mDatasetText.serverFilename;

                    // If the database path is a directory, the file goes inside it, named after
                    // the dataset's server filename.
                    File databaseOutputDir = getDatabasePath(dbFilename);
                    if (databaseOutputDir.isDirectory()) {
                        databaseOutputDir =
                                new File(databaseOutputDir, mDataset.serverFilename);
                    }

                    // Errors while opening or extracting are only logged; installation is still
                    // attempted with whatever file exists at that path.
                    try {
                        ParcelFileDescriptor pfd =
                                getContentResolver().openFileDescriptor(mUri, "r");
                        if (pfd != null) {
                            ZipInputStream zis = new ZipInputStream(
                                    new FileInputStream(pfd.getFileDescriptor()));
                            try {
                                // Only the first entry is read; any further entries in the archive
                                // are ignored.
                                zis.getNextEntry();
                                writeStreamToFile(zis, databaseOutputDir);
                            } finally {
                                zis.close();
                            }
                        } else {
                            Log.d(TAG, "Null file descriptor when reading ZIP file " + mUri);
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "IO exception when reading ZIP file " + mUri);
                    }

                    BioGuideDbHelper dbHelper = BioGuideDbHelper.getInstance(DownloadDatasetService.this);
                    try {
                        // Installations are serialized on the helper class
                        synchronized (BioGuideDbHelper.class) {
                            if (mType == BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE) {
                                if (!dbHelper.installDataset(mDataset)) {
                                    // A false install result returns here, leaving the archive and
                                    // the extracted file in place.
                                    return false;
                                }
                            } else if (!dbHelper.installDatasetText(mDatasetText)) {
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        // Deleting a bad cached file makes the next startDownload fetch a fresh
                        // copy instead of reusing it. The exception is rethrown, so onPostExecute
                        // does not run for this task.
                        if (mFromCache) {
                            Log.d(TAG, "Used cached file and failed. Going to delete it.");
                            if (!deleteFile(mUri))
                                Log.e(TAG, "Failed to delete file " + mUri + "!");
                        }
                        // rethrow
                        throw e;
                    }

                    // Delete extracted database file
                    if (!databaseOutputDir.delete()) {
                        Log.e(TAG, "Failed to delete file " + databaseOutputDir.toString() + "!");
                    }
                    break;
                case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                    // Media files are unpacked directly into blob storage, with progress measured
                    // in archive bytes through setMaxProgress and setProgress.
                    File outputDir = FileUtils.getBlobStorageDir(DownloadDatasetService.this);
                    try {
                        if (!unzipBlobs(mUri,
                                getContentResolver(), mFileSize, outputDir.toString(), this)) {
                            return false;
                        }
                    } catch(IOException e){
                        // Only errors opening the archive land here, and that archive is deleted;
                        // a false result from unzipBlobs returns without deleting it.
                        Log.e(TAG, "Can't unzip file " + mUri + ". Deleting.");
                        if (!deleteFile(mUri))
                            Log.e(TAG, "Failed to delete file " + mUri.toString() + "!");
                        return false;
                    }
                    break;
                default:
                    throw new IndexOutOfBoundsException(
                            "Unknown download type: " + String.valueOf(mType));
            }

            // Reached only after a successful install or unpack, for every type.
            if (!deleteFile(mUri))
                Log.e(TAG, "Failed to delete file " + mUri + "!");
            int updatedRows;
            // Text rows are keyed by dataset id and language, so only the text row for this
            // language is updated.
            if (mType == BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS) {
                // Update dataset text entry in database
                Uri uri = Uri.parse("content://bioguide/dataset_text");
                long downloadedDate = new Date().getTime();
                ContentValues textValues = mDatasetText.fillLocalValues(null);
                textValues = mDatasetText.fillDateValues(textValues, downloadedDate);
                updatedRows = getContentResolver().update(uri, textValues,
                        "id = " + String.valueOf(mDataset.id)
                        + " AND lang = " + String.valueOf(mDatasetText.lang), null);
            } else {
                Uri uri = Uri.parse("content://bioguide/bioguide_dataset");
                // -1 is passed for the date that this type did not change; only the date of the
                // part just downloaded gets the current time.
                long databaseDownloadedDate = -1;
                long blobsDownloadedDate = -1;
                if (mType == BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE) {
                    databaseDownloadedDate = new Date().getTime();
                } else {
                    blobsDownloadedDate = new Date().getTime();
                }
                ContentValues datasetValues = mDataset.fillLocalValues(null);
                datasetValues = BioGuideDataset.fillDateValues(datasetValues,
                        databaseDownloadedDate, blobsDownloadedDate);
                updatedRows = getContentResolver().update(uri, datasetValues,
                        "id = " + String.valueOf(mDataset.id), null);
            }
            // Any update count other than 1 counts as a failure and leads to
            // STATUS_POSTPROCESSING_FAILED.
            return updatedRows == 1;
        }

        /**
         * Runs on the main thread. The order matters: the observer and counter are cleared first,
         * the status is posted while the callbacks are still registered, and only then does
         * unregisterDownload remove them, possibly stopping the service.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            synchronized (this) {
                if (mFileObserverByReference.containsKey(mDownloadReference)) {
                    DownloadFileObserver fileObserver =
                            mFileObserverByReference.get(mDownloadReference);
                    if (fileObserver != null)
                        fileObserver.stopWatching();
                    mFileObserverByReference.remove(mDownloadReference);
                    if (mType == BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE)
                        mCurrentDatasetDownloadsCount--;
                }
                if (!result) {
                    callOnFinished(mDownloadReference, STATUS_POSTPROCESSING_FAILED);
                } else {
                    callOnFinished(mDownloadReference, STATUS_FINISHED);
                }
                unregisterDownload(mDownloadReference);
            }
        }
    } // class FinishDownloadAsyncTask

    /**
     * DownloadFileObserver watches the directory of the download destination
     * and takes care of progress bar updates.
     */
    private class DownloadFileObserver extends FileObserver {
        /**
         * Watches the destination's parent directory, not the file itself, so the path argument of
         * onEvent is not checked and events for any file there trigger a refresh.
         */
        public static final String TAG = "DownloadFileObserver";

        /**
         * Writing, opening, moving out and deleting in that directory are the events that can
         * change a download's visible state.
         */
        private static final int flags = FileObserver.MODIFY | FileObserver.CLOSE_WRITE
                | FileObserver.OPEN | FileObserver.MOVED_FROM
                | FileObserver.DELETE;

        /**
         * MODIFY events refresh at most once per 500 ms. After a refresh at 1000 ms, events at
         * 1300 and 1500 are skipped, and one at 1501 refreshes again.
         */
        private static final long UPDATE_EVERY_MILLIS = 500L;

        /**
         * Time of the last MODIFY-driven refresh in milliseconds; 0 means none yet, which forces
         * the first event through.
         */
        private long mLastUpdatedProgress = 0;

        private long mDownloadReference;
        private int mType;
        private int mLang;
        private BioGuideDataset mDataset;
        private DatasetText mDatasetText;

        /**
         * The parent of the destination path is watched. The map lookups require that the download
         * was registered first; the type and language lookups are unboxed.
         */
        DownloadFileObserver(String path, long downloadReference) {
            super((new File(path)).getParent(), flags);
            mDownloadReference = downloadReference;
            mType = mTypesByReference.get(downloadReference);
            mLang = mLangsByReference.get(downloadReference);
            mDataset = mDatasetsByReference.get(mDownloadReference);
            mDatasetText = mDatasetTextsByReference.get(mDownloadReference);
        }

        /**
         * FileObserver delivers events on its own thread, which is why refreshDownloadStatus locks
         * the service while copying keys and why callbacks go through the UI thread. totalSize is
         * the server-listed size for this download's type and is used only for the OPEN and
         * MOVED_FROM reset.
         */
        @Override
        public void onEvent(int event, String path) {
            long totalSize = 0;
            switch (mType) {
                case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                    totalSize = mDataset.serverDatabaseSize;
                    break;
                case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                    totalSize = mDatasetText.serverDatabaseSize;
                    break;
                case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                    totalSize = mDataset.serverBlobsSize;
                    break;
            }
            switch (event) {
                case FileObserver.MODIFY:
                    Calendar calendar = Calendar.getInstance();
                    long now = calendar.getTimeInMillis();
                    if (mLastUpdatedProgress == 0
                            || now > mLastUpdatedProgress + UPDATE_EVERY_MILLIS) {
                        // Reference 0 with a null intent asks for the status of every registered
                        // download, not just this observer's.
                        mBroadcastReceiver.refreshDownloadStatus(0, null);
                        mLastUpdatedProgress = now;
                    }
                    break;
                case FileObserver.CLOSE_WRITE:
                    // The end of a write gets an immediate refresh, without throttling, so a
                    // finished download is picked up without waiting for the next MODIFY.
                    mBroadcastReceiver.refreshDownloadStatus(0, null);
                    break;
                case FileObserver.OPEN:
                case FileObserver.MOVED_FROM:
                    // Opening or moving a file restarts the progress bar at 0, with the
                    // server-listed size as its maximum.
                    callOnProgressUpdate(mDownloadReference, PHASE_DOWNLOADING,
                            0, (int)totalSize);
                    break;
                case FileObserver.DELETE:
                    // A deletion is checked at once, so that a removed or failed download is
                    // reported.
                    mBroadcastReceiver.refreshDownloadStatus(0, null);
                    break;
            }
        }
    } // class DownloadFileObserver
}
