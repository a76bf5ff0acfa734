/*
 * Shows one dataset's details and downloads or deletes its database, its per-language text packs
 * and its media through a bound DownloadDatasetService. onCreate binds the service and the views,
 * and restores the dataset id, the dataset and the download reference from the saved state or the
 * Intent. startLoaders then runs four cursor loaders whose results fill shared fields, and
 * bindControls rebuilds the whole screen from those fields once every loader has reported. The
 * buttons feed downloadAllComponents, which queues component types for downloadComponents: a check
 * phase (permission, space, quota, terms), then a start phase, with the service's onFinished
 * callback moving the queue on. Deletions run in AsyncTasks and restart the loaders when they end.
 */
package com.quaratec.bioguide.datasets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDataset;
import com.quaratec.bioguide.database.BioGuideDeployHelper;
import com.quaratec.bioguide.database.BioGuideInfo;
import com.quaratec.bioguide.database.BioGuideServerHelper;
import com.quaratec.bioguide.database.DatasetDescription;
import com.quaratec.bioguide.database.DatasetText;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.search.SearchActivity;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.tables.TaxonCopyrightedItem;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.quaratec.bioguide.ui.CopyrightedItemsAdapter;
import com.quaratec.bioguide.ui.FlowTextHelper;
import com.quaratec.bioguide.ui.ImageLoadingAsyncTask;
import com.quaratec.bioguide.utils.FileUtils;
import com.quaratec.bioguide.utils.PermissionsHelper;
import com.quaratec.bioguide.utils.Quantity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing the details of a dataset and managing its download and deletion.
 */

public class DatasetDetailActivity extends Activity implements
        LoaderManager.LoaderCallbacks<Cursor>, DownloadDatasetService.DownloadCallbacks,
        RadioGroup.OnCheckedChangeListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Log tag shared by every Log call in this activity.
     */
    public static final String TAG = "DatasetDetailActivity";

    /**
     * The same keys are used for the incoming Intent extras and for onSaveInstanceState, so
     * onCreate can read either source without knowing which one it got.
     */
    public static final String
        EXTRA_DATASET_ID="dataset_id",
        EXTRA_WHOLE_DATASET="whole_dataset",
        EXTRA_WHOLE_DATASET_DESCRIPTION="whole_dataset_description",
        EXTRA_DOWNLOAD_REFERENCE="download_reference"
    ;

    /**
     * Loader ids also index partsLoaded, so they must stay in the range 0 to LOADERS_COUNT-1.
     * LOADERS_COUNT must equal the number of loaders started in startLoaders, or bindControls
     * never runs (too large) or an id falls outside the array (too small).
     */
    private static final int
        LOADER_DATASET = 0,
        LOADER_DATASET_TEXT = 1,
        LOADER_BLOB = 2,
        LOADER_INSTALLED_COUNT = 3,
        LOADERS_COUNT = 4;

    // Display UI components
    private TextView mDescriptionTextView;
    private TextView mLeadTextView;
    private ImageView mImageView;
    private TableLayout mTableLayout;
    private TableRow mLocalVersionTableRow;
    private TextView mStatusTextView,
            mStatusExplanationView,
            mSpeciesCountTextView,
            mTaxaCountTextView,
            mLocalVersionTextView,
            mServerVersionTextView,
            mDataSizeTextView,
            mMediaSizeTextView,
            mTraitsTextView,
            mMediaExplanationView;
    private Button mRefreshButton, mDataButton, mMediaButton, mBrowseButton;
    /**
     * Set by onFinished after a successful download and reset at the end of every full
     * bindControls pass, so the browse button shows only on the first rebind after a download.
     */
    private boolean mShowBrowseButton;
    /**
     * Found in updateMenu only once the options menu exists, so it can still be null when
     * bindControls runs; it stays hidden until the thumbnail loading task reports back.
     */
    private MenuItem mLicenseMenuItem;
    private TextView mBlobsLocationTextView;
    private RadioGroup mBlobsLocationRadioGroup;
    private RadioButton mBlobsLocationInternalRadio, mBlobsLocationExternalRadio;
    /**
     * Key of the external storage option, stored by bindControls when it labels the radio buttons
     * so onCheckedChanged can save it; it stays null until an external option has been shown.
     */
    private String mBlobsLocationExternalKey;
    // Download result
    private LinearLayout mInfoBar;
    private TextView mResultTextView;
    private ImageView mCancelDownloadButton;
    // Progress bar UI components
    private ProgressBar mProgressBar;
    private TextView mProgressCurrent,
            mProgressPercentage,
            mProgressMax;

    // Other data (passed in Intent or Bundle)
    private int mDatasetId;
    private BioGuideDataset mDataset;
    private DatasetDescription mDatasetDescription;
    /**
     * Reference returned by the service's startDownload for the running download, with 0 meaning
     * none. It survives rotation through the saved state, goes to rebindCallbacks and
     * cancelDownload, and onFinished sets it back to 0.
     */
    private long mDownloadReference;
    private Menu mMenu;
    /**
     * Handles the download quota query and the purchase flow for checkIfCanDownload; onDestroy
     * disconnects it.
     */
    private BioGuideDeployHelper mDeployHelper;

    // Download service
    private DownloadDatasetService mService;
    /**
     * Set as soon as bindService is requested, not when the connection arrives, so doUnbindService
     * unbinds at most once per bind.
     */
    private boolean mServiceIsBound = false;
    /**
     * Rebuilt empty by each startLoaders run. LOADER_BLOB adds at most one item per load, and
     * showLicense lists these items in the credits dialog.
     */
    private ArrayList<TaxonCopyrightedItem> mCopyrightedItems;
    // Cursor data
    private ArrayList<DatasetText> mDatasetTexts;
    /**
     * One flag per loader id. startLoaders sets all four to false, onLoadFinished sets its own to
     * true, and onLoaderReset sets its own back to false; bindControls fills the screen only when
     * all four are true.
     */
    private Boolean[] partsLoaded;
    /**
     * Counts of installed datasets from LOADER_INSTALLED_COUNT, with -1 meaning not loaded yet.
     * The data count feeds the quota check in checkIfCanDownload, and the media count decides
     * whether bindControls offers a choice of media location.
     */
    private int mInstalledDatasetsDataCount;
    private int mInstalledDatasetsMediaCount;

    private ServiceConnection mConnection = new ServiceConnection() {
        // The bind is asynchronous, so onCreate and onResume usually find mService still null.
        // This callback caches the instance and attaches the activity to any known download
        // reference or dataset id; until it runs, every service call in this class is skipped or
        // only logged.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service has apparently started: retrieve the instance.
            mService = ((DownloadDatasetService.DownloadDatasetBinder)service).getService();
            // If activity was paused on rotation, re-bind the callback.
            if (mDownloadReference != 0 || mDatasetId != 0)
                mService.rebindCallbacks(mDownloadReference, mDatasetId, DatasetDetailActivity.this);
            Log.d(TAG, "Bound to DownloadDatasetService");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This should only be called if the service's process crashes.
            mService = null;
            Log.d(TAG, "Disconnected from DownloadDatasetService");
        }
    };
    /**
     * Step counter of the running download queue, shown before the phase text by onProgressUpdate;
     * for example the second of four queued steps gives "2/4". It is null outside a queued
     * download.
     */
    private String mAdditionalStatusInfo;
    /**
     * Keeps the pending callback while the permission request is out, so
     * onRequestPermissionsResult can continue the checks at step 1 or report the refusal to the
     * right caller.
     */
    private CheckIfCanDownloadCallback mLastCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dataset_detail_activity);

        // Binding starts before anything else because the connection arrives later on the main
        // thread; the rebind further down only helps when the service happens to be connected
        // already.
        doBindService();

        // Bind views
        mDescriptionTextView = (TextView)findViewById(R.id.dataset_detail_description);
        mLeadTextView = (TextView)findViewById(R.id.dataset_detail_lead);
        mImageView = (ImageView)findViewById(R.id.dataset_detail_image);
        mTableLayout = (TableLayout)findViewById(R.id.dataset_detail_table_layout);
        mLocalVersionTableRow = (TableRow)findViewById(R.id.dataset_detail_local_version_row);
        mStatusTextView = (TextView)findViewById(R.id.dataset_detail_status_textview);
        mStatusExplanationView = (TextView)findViewById(R.id.dataset_detail_status_explanation);
        mSpeciesCountTextView = (TextView)findViewById(R.id.dataset_detail_species_count_textview);
        mTaxaCountTextView = (TextView)findViewById(R.id.dataset_detail_taxa_count_textview);
        mLocalVersionTextView = (TextView)findViewById(R.id.dataset_detail_local_version_textview);
        mServerVersionTextView = (TextView)findViewById(R.id.dataset_detail_server_version_textview);
        mDataSizeTextView = (TextView)findViewById(R.id.dataset_detail_data_size_textview);
        mMediaSizeTextView = (TextView)findViewById(R.id.dataset_detail_media_size_textview);
        mMediaExplanationView = (TextView)findViewById(R.id.dataset_detail_media_explanation);
        mTraitsTextView = (TextView)findViewById(R.id.dataset_detail_traits_textview);
        mRefreshButton = (Button)findViewById(R.id.dataset_detail_refresh_button);
        mDataButton = (Button)findViewById(R.id.dataset_detail_download_data_button);
        mMediaButton = (Button)findViewById(R.id.dataset_detail_download_media_button);
        mBrowseButton = (Button)findViewById(R.id.dataset_detail_browse_button);
        mShowBrowseButton = false;
        mBlobsLocationTextView = (TextView)findViewById(R.id.blobs_location_title);
        mBlobsLocationRadioGroup = (RadioGroup)findViewById(R.id.blobs_location_radiogroup);
        // The listener is registered before bindControls checks a radio button in code, so that
        // programmatic check also saves the storage preference through onCheckedChanged.
        mBlobsLocationRadioGroup.setOnCheckedChangeListener(this);
        mBlobsLocationInternalRadio = (RadioButton)findViewById(R.id.blobs_location_internal);
        mBlobsLocationExternalRadio = (RadioButton)findViewById(R.id.blobs_location_external);

        mInfoBar = (LinearLayout)findViewById(R.id.dataset_detail_info_bar);
        mResultTextView = (TextView)findViewById(R.id.dataset_detail_download_data_result_textview);
        // Tapping the result message dismisses the info bar, but only while the progress bar is
        // not visible, so a message about a running step stays on screen.
        mResultTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide result text view if it's not in progress
                if( mProgressBar.getVisibility() != View.VISIBLE )
                    mInfoBar.setVisibility(View.GONE);
            }
        });
        mCancelDownloadButton = (ImageView) findViewById(R.id.dataset_detail_cancel_download_button);
        mProgressBar = (ProgressBar)findViewById(R.id.dataset_detail_data_progress);
        mProgressCurrent = (TextView)findViewById(R.id.dataset_detail_progress_current_textview);
        mProgressPercentage = (TextView)findViewById(R.id.dataset_detail_progress_percentage_textview);
        mProgressMax = (TextView)findViewById(R.id.dataset_detail_progress_max_textview);

        //-----------------------------
        // Get variables from Intent or Bundle
        //-----------------------------
        Bundle extras;
        // Saved state takes priority over the Intent, so after a rotation the activity keeps the
        // dataset and the download reference it had, not the ones it was first launched with.
        if (savedInstanceState != null)
            extras = savedInstanceState;
        else
            extras = getIntent().getExtras();

        if (extras != null) {
            mDatasetId = extras.getInt(EXTRA_DATASET_ID, 0); // if missing, set to 0 and retrieve from database later
            mDataset = extras.getParcelable(EXTRA_WHOLE_DATASET);
            mDatasetDescription = extras.getParcelable(EXTRA_WHOLE_DATASET_DESCRIPTION);
            // A caller that passes only the whole dataset parcel still gets a usable id, which the
            // loader URIs need.
            if (mDatasetId == 0 && mDataset != null)
                mDatasetId = mDataset.id;
            mDownloadReference = extras.getLong(EXTRA_DOWNLOAD_REFERENCE); // if missing, 0 will be returned (= null)
            // Attaches to a running download only if the service is already connected; otherwise
            // onServiceConnected does the same call.
            if (mDownloadReference != 0 || mDatasetId != 0) {
                if( mService != null)
                    mService.rebindCallbacks(mDownloadReference, mDatasetId, this);
            }
        } else {
            mDatasetId = 0;
            mDataset = null;
            mDownloadReference = 0;
        }

        // With only an id, mDataset is null and bindControls shows the loading placeholders. With
        // a parcelled dataset and description the screen is filled at once, and the loaders
        // refresh it later.
        bindControls();
        // Hide the result text until there's a message to show
        mResultTextView.setVisibility(View.INVISIBLE);
        // PHASE_NONE hides every progress widget and returns before any message is set.
        onProgressUpdate(DownloadDatasetService.PHASE_NONE, 0, 0);

        //-----------------------------
        // Prepare related variables
        //-----------------------------
        mInstalledDatasetsDataCount=-1;
        mInstalledDatasetsMediaCount=-1;
        mDeployHelper = new BioGuideDeployHelper();

        //-----------------------------
        // Start all the Cursor loaders
        //-----------------------------
        startLoaders();
    }

    private void startLoaders() {
        //-----------------
        // Reset partsLoaded and other arrays
        //-----------------
        mCopyrightedItems = new ArrayList<>();
        partsLoaded = new Boolean[LOADERS_COUNT];
        for( int i=0; i<partsLoaded.length; i++)
            partsLoaded[i] = false;
        //-----------------
        // Start the Cursor loaders
        //-----------------
        LoaderManager lm = getLoaderManager();
        // The loader URIs are built from mDatasetId, so the id is taken from the parcelled dataset
        // when it is still 0; otherwise the queries would ask for id 0.
        if(mDataset!=null && mDatasetId==0)
            mDatasetId = mDataset.id;
        lm.restartLoader(LOADER_DATASET, null, this);
        lm.restartLoader(LOADER_DATASET_TEXT, null, this);
        lm.restartLoader(LOADER_BLOB, null, this);
        lm.restartLoader(LOADER_INSTALLED_COUNT, null, this);
    }

    /**
     * Releases the quota and purchase helper and the service binding before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        mDeployHelper.disconnect(this);
        doUnbindService();
        super.onDestroy();
    }

    /**
     * Attaches the activity to the service again after a pause such as a rotation; if the service
     * is not yet connected, onServiceConnected does it instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If activity was paused (such as on rotation), re-bind the callback.
        if (mDownloadReference != 0 || mDatasetId != 0)
            if( mService != null)
                mService.rebindCallbacks(mDownloadReference, mDatasetId, this);
    }

    /**
     * Passing null detaches the activity from the service's callbacks while it is paused, so
     * progress and finish events do not reach a paused or destroyed instance; onResume or
     * onServiceConnected attaches it again.
     */
    @Override
    protected void onPause() {
        // If paused (such as on rotation), unbind the callback so it will be
        // re-bound on resume.
        if (mDownloadReference != 0 || mDatasetId != 0)
            if( mService != null)
                mService.rebindCallbacks(mDownloadReference, mDatasetId, null);
        super.onPause();
    }

    /**
     * Stores the same four keys that onCreate reads back, including the download reference, so a
     * rotation mid-download can reattach.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_DATASET_ID, mDatasetId);
        outState.putParcelable(EXTRA_WHOLE_DATASET, mDataset);
        outState.putParcelable(EXTRA_WHOLE_DATASET_DESCRIPTION, mDatasetDescription);
        outState.putLong(EXTRA_DOWNLOAD_REFERENCE, mDownloadReference);
    }
    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
     * later in mConnection.
     */
    void doBindService() {
        bindService(new Intent(this, DownloadDatasetService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mServiceIsBound = true;
    }
    /**
     * Skips unbinding when no bind was requested.
     */
    void doUnbindService() {
        if (mServiceIsBound) {
            unbindService(mConnection);
            mServiceIsBound = false;
        }
    }


    /**
     * Builds two parallel queues, component types and languages, and starts downloadComponents at
     * index 0, phase 0. For example, with preferred languages [a, b] and both flags set, cnt =
     * 2+1+1 = 4, the types are [DATABASE, TEXTS, TEXTS, BLOBS] and the languages are [0, a, b, 0].
     * With media only, cnt is 1 and the queue is just [BLOBS].
     */
    private void downloadAllComponents(boolean downloadData, boolean downloadMedia)
    {
        int[] languages = LanguageEnum.getUniquePreferredLanguagesInt(this);
        // Data needs one database slot plus one text slot per preferred language; media adds one
        // slot at the end.
        int cnt = (downloadData? languages.length+1:0);
        if(downloadMedia) cnt++;
        int[] whichTypes = new int[cnt];
        int[] whichLangs = new int[cnt];
        // What downloading types do we need to perform?
        if(downloadData) {
            whichTypes[0] = BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE;
            for( int i=0; i<languages.length; i++) {
                whichTypes[i+1] = BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS;
                whichLangs[i+1] = languages[i];
            }
        }
        if(downloadMedia) {
            // The media slot is always the last one, so media is fetched only after the database
            // and texts have finished.
            whichTypes[whichTypes.length-1] = BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS;
        }
        downloadComponents(0, whichTypes, whichLangs, 0);
    }

    /**
     * Handles one queue entry. For database and media entries, phase 0 runs asynchronous checks
     * and, if they pass, calls itself again with phase 1 for the same index; phase 1 stores a
     * callback and starts the service download. onFinished later calls that callback, which goes
     * on with phase 0 at index + 1. The method returns false only when the queue is already
     * exhausted, and true when another step has been issued.
     */
    private boolean downloadComponents(
            final int phase,
            final int[] whichTypes,
            final int[] whichLangs,
            final int currentIndex
    ) {
        boolean success = false;
        // No more instructions left: we're done.
        if (currentIndex >= whichTypes.length) {
            Log.w(TAG, "Instruction queue empty, done.");
            mOnSuccessfullyFinishedCallback = null;
            onFinished(DownloadDatasetService.STATUS_FINISHED);
            mAdditionalStatusInfo = null;
        } else {
            // Both arrays are indexed by the same currentIndex, so different lengths would pair
            // types with the wrong languages.
            if (whichTypes.length != whichLangs.length)
                throw new IllegalStateException("Arrays of types and langs are of different length!");
            // One-based position in the queue; index 0 of 3 shows "1/3".
            mAdditionalStatusInfo = String.valueOf(currentIndex + 1) + "/" + String.valueOf(whichTypes.length);
            Log.d(TAG, "Instruction: " + phase + "," + String.valueOf(whichTypes[currentIndex]) + "," + String.valueOf(whichLangs[currentIndex]));
            // Phase 0 runs the checks, phase 1 starts the download
            switch (whichTypes[currentIndex]) {
                // For a database entry, phase 0 runs checkIfCanDownload from step 0. A non-null
                // message stops the queue and shows that message as an error; a null message
                // continues with phase 1 for the same entry.
                case BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE:
                    switch (phase) {
                        case 0:
                            checkIfCanDownload(0, new CheckIfCanDownloadCallback() {
                                @Override
                                public void onCanDownloadDecided(String message) {
                                    if (message != null) {
                                        setMessage(message, R.color.uni_information_error);
                                    } else {
                                        downloadComponents(1, whichTypes, whichLangs, currentIndex);
                                    }
                                }
                            });
                            break;
                        case 1:
                            onProgressUpdate(DownloadDatasetService.PHASE_PREPARING, 0, 0);
                            // mType is set before the download starts so onFinished names the
                            // right component in its result message.
                            mType = BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE;
                            // The continuation is stored before the service starts, so it is in
                            // place whenever the service reports the finish.
                            mOnSuccessfullyFinishedCallback = new OnSuccessfullyFinishedCallback() {
                                @Override
                                public boolean onSuccessfullyFinished() {
                                    return downloadComponents(0, whichTypes, whichLangs, currentIndex + 1);
                                }
                            };
                            if (mService != null) {
                                // The reference returned here is what cancel, rebind and the saved
                                // state use. The service is then also started, not only bound,
                                // because a service that is only bound is destroyed when its last
                                // client unbinds.
                                mDownloadReference = mService.startDownload(mDataset,
                                        mDatasetDescription, null,
                                        mType, 0, this);
                                Intent intent = new Intent(this, DownloadDatasetService.class);
                                intent.putExtra(EXTRA_DOWNLOAD_REFERENCE, mDownloadReference);
                                mService.startService(intent);
                            } else
                                Log.e(TAG, "Service is not bound yet!");
                            break;
                    }
                    break;
                // Text packs have no check phase, so both phases take this same path. The
                // DatasetText for the entry's language is looked up among the rows from
                // LOADER_DATASET_TEXT; if several match, the last one wins.
                case BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS:
                    onProgressUpdate(DownloadDatasetService.PHASE_PREPARING, 0, 0);
                    mType = BioGuideServerHelper.DOWNLOAD_TYPE_TEXTS;
                    mOnSuccessfullyFinishedCallback = new OnSuccessfullyFinishedCallback() {
                        @Override
                        public boolean onSuccessfullyFinished() {
                            return downloadComponents(0, whichTypes, whichLangs, currentIndex + 1);
                        }
                    };
                    if (mService != null) {
                        Log.d(TAG, "Downloading texts pack for lang " + String.valueOf(whichLangs[currentIndex]));
                        DatasetText datasetText = null;
                        if (mDatasetTexts != null)
                            for (DatasetText dt : mDatasetTexts)
                                if (dt.lang == whichLangs[currentIndex])
                                    datasetText = dt;
                        if (datasetText == null) {
                            // A language with no text row is skipped by going straight to the next
                            // entry; the return value is that step's result, so skipping the last
                            // entry ends the queue through the empty-queue branch.
                            return downloadComponents(0, whichTypes, whichLangs, currentIndex + 1);
                        } else {
                            mDownloadReference = mService.startDownload(mDataset,
                                    mDatasetDescription, datasetText,
                                    mType, whichLangs[currentIndex], this);
                            Intent intent = new Intent(this, DownloadDatasetService.class);
                            intent.putExtra(EXTRA_DOWNLOAD_REFERENCE, mDownloadReference);
                            mService.startService(intent);
                        }
                    } else
                        Log.e(TAG, "Service is not bound yet!");
                    break;
                // For a media entry, phase 0 shows a "computing space" message, then measures the
                // media already stored in the background. If the required bytes exceed the free
                // bytes in the media directory, the queue stops with an error; otherwise phase 1
                // starts the download.
                case BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS:
                    switch (phase) {
                        case 0:
                            setMessage(
                                    getString(R.string.dataset_detail_message_computing_space),
                                    android.R.color.transparent
                            );
                            new GetLocalBlobsAsyncTask(new OnCanFitCallback() {
                                @Override
                                public void onCanFit(long available, long required) {
                                    if (required > available) {
                                        setMessage(
                                                getString(R.string.dataset_detail_message_unsufficient_space,
                                                        FileUtils.getBlobStorageDir(DatasetDetailActivity.this).getPath(),
                                                        Quantity.formatFileSize(DatasetDetailActivity.this, available),
                                                        Quantity.formatFileSize(DatasetDetailActivity.this, required)),
                                                R.color.uni_information_error);
                                    } else {
                                        downloadComponents(1, whichTypes, whichLangs, currentIndex);
                                    }
                                }
                            }).execute();
                            break;
                        case 1:
                            onProgressUpdate(DownloadDatasetService.PHASE_PREPARING, 0, 0);
                            mType = BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS;
                            mOnSuccessfullyFinishedCallback = new OnSuccessfullyFinishedCallback() {
                                @Override
                                public boolean onSuccessfullyFinished() {
                                    return downloadComponents(0, whichTypes, whichLangs, currentIndex + 1);
                                }
                            };
                            if (mService != null) {
                                mDownloadReference = mService.startDownload(mDataset,
                                        mDatasetDescription, null,
                                        mType, 0, this);
                                Intent intent = new Intent(this, DownloadDatasetService.class);
                                intent.putExtra(EXTRA_DOWNLOAD_REFERENCE, mDownloadReference);
                                mService.startService(intent);
                            } else
                                Log.e(TAG, "Service is not bound yet!");
                            break;
                    }
                    break;

                    // Unknown types start nothing, but success is still true, so the caller treats
                    // it as a step issued.
                    default:
            }
            success = true;
        }
        return success;
    }

    /**
     * Asks for confirmation, then deletes the database in the background. The question is built
     * from the lower-case and capitalised names of the database type plus the dataset name, so
     * mDatasetDescription must already be loaded; the button that calls this is wired only in the
     * loaded branch of bindControls.
     */
    private void deleteData() {
        mResultTextView.setVisibility(View.INVISIBLE);
        // Confirm deletion
        new AlertDialog.Builder(this)
                .setMessage(getString(
                        R.string.dataset_detail_confirmation_really_delete,
                        DownloadDatasetService.downloadTypeToString(this, BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE, false),
                        DownloadDatasetService.downloadTypeToString(this, BioGuideServerHelper.DOWNLOAD_TYPE_DATABASE, true),
                        mDatasetDescription.name
                ))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Actually perform the deletion
                        onProgressUpdate(DownloadDatasetService.PHASE_DELETING, 0, 0);
                        new DeleteDataAsyncTask().execute();
                    }
                })
                .create()
                .show();
    }

    /**
     * Same confirm-then-delete flow as deleteData, but for the dataset's media;
     * DeleteMediaAsyncTask restarts the loaders when it succeeds.
     */
    private void deleteMedia(final OnSuccessfullyFinishedCallback callback) {
        mResultTextView.setVisibility(View.INVISIBLE);
        // Confirm deletion
        new AlertDialog.Builder(this)
                .setMessage(getString(
                        R.string.dataset_detail_confirmation_really_delete,
                        DownloadDatasetService.downloadTypeToString(this, BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS, false),
                        DownloadDatasetService.downloadTypeToString(this, BioGuideServerHelper.DOWNLOAD_TYPE_BLOBS, true),
                        mDatasetDescription.name
                ))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Actually perform the deletion
                        onProgressUpdate(DownloadDatasetService.PHASE_DELETING, 0, 0);
                        new DeleteMediaAsyncTask().execute();
                    }
                })
                .create()
                .show();
    }


    /**
     * Rebuilds every view from the current fields. Without both the dataset and its description it
     * shows loading placeholders and hides the actions. Otherwise it derives an install status
     * (not installed, data only, data and media) and sets texts, sizes, traits and every button's
     * label, icon and listener from it. It runs from onCreate and again each time all loaders have
     * reported.
     */
    private void bindControls() {
        if( mDataset==null || mDatasetDescription==null ) {
            //-----------------
            // Prepare for empty state (no dataset data known yet)
            //-----------------
            setTitle(R.string.uni_datasets);
            mDescriptionTextView.setText("");
            mLeadTextView.setText("");
            // A 1x1 blank bitmap clears any image left from an earlier dataset.
            mImageView.setImageBitmap(
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            );
            mStatusTextView.setText(R.string.uni_loading);
            mStatusExplanationView.setVisibility(View.GONE);
            mSpeciesCountTextView.setText(R.string.uni_loading);
            mTaxaCountTextView.setText(R.string.uni_loading);
            mLocalVersionTextView.setText(R.string.uni_loading);
            mServerVersionTextView.setText(R.string.uni_loading);
            mDataSizeTextView.setText(R.string.uni_loading);
            mMediaSizeTextView.setText(R.string.uni_loading);
            mMediaExplanationView.setVisibility(View.GONE);
            mTraitsTextView.setVisibility(View.GONE);
            mRefreshButton.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the space of the two action buttons, so the layout
            // does not jump when they appear.
            mDataButton.setVisibility(View.INVISIBLE);
            mMediaButton.setVisibility(View.INVISIBLE);
            mBlobsLocationTextView.setVisibility(View.GONE);
            mBlobsLocationRadioGroup.setVisibility(View.GONE);
            mBrowseButton.setVisibility(View.GONE);
            onProgressUpdate(DownloadDatasetService.PHASE_NONE, 0, 0);
        } else {
            //-----------------
            // Prepare properly
            //-----------------
            updateMenu();
            // Title
            setTitle(mDatasetDescription.name);
            // Just fill everything with what we have
            mDescriptionTextView.setText(mDatasetDescription.description);
            mLeadTextView.setText(mDatasetDescription.lead);
            // The thumbnail's blob path is set as the view's tag before the loading task is built
            // with this view.
            mImageView.setTag("blob://thumbnails/" + mDataset.thumbnail);
            // The credits menu item stays hidden until the image task reports back, and the
            // callback below shows it again.
            if( mLicenseMenuItem!=null )
                mLicenseMenuItem.setVisible(false);
            ImageLoadingAsyncTask task = new ImageLoadingAsyncTask(this, mImageView, ImageLoadingAsyncTask.MODE_ICON );
            // Runs whether or not the image loaded. It flows the lead text around the image only
            // when the lead view is laid out by a RelativeLayout, then makes a tap on the image
            // open the credits dialog.
            task.setOnImageLoadedCallback(new ImageLoadingAsyncTask.OnImageLoadedCallback() {
                @Override
                public void onImageLoaded(boolean success) {
                    ViewGroup.LayoutParams layoutParams = mLeadTextView.getLayoutParams();
                    if (mDatasetDescription!=null
                            && mDatasetDescription.lead!=null
                            && layoutParams.getClass()==RelativeLayout.LayoutParams.class)
                    {
                        Display display = getWindowManager().getDefaultDisplay();
                        FlowTextHelper flowTextHelper = new FlowTextHelper();
                        flowTextHelper.tryFlowText(
                                mDatasetDescription.lead,
                                mImageView,
                                mLeadTextView,
                                display, 0);
                    }
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLicense();
                        }
                    });
                    if( mLicenseMenuItem!=null )
                        mLicenseMenuItem.setVisible(true);
                }
            });
            task.execute();
            // Status
            mStatusExplanationView.setVisibility(View.VISIBLE);
            // Check  if downloaded
                final int STATUS_NOT_INSTALLED=0,
                    STATUS_JUST_DATA=1,
                    STATUS_ALL=2;
                // A missing download date means not installed; a download date without a media
                // date means data only; both dates mean data and media. The order of the checks
                // matters, since media without data is not a status here.
                int status;
                if(mDataset.localDateDownloaded==null)
                    status=STATUS_NOT_INSTALLED;
                else if(mDataset.localDateBlobsDownloaded==null)
                    status=STATUS_JUST_DATA;
                else
                    status=STATUS_ALL;
            String statusStr;
            switch (status) {
                case STATUS_NOT_INSTALLED:
                    statusStr=getString(R.string.uni_no);
                    mStatusExplanationView.setText(R.string.dataset_detail_status_explanation_not_installed);
                    mLocalVersionTableRow.setVisibility(View.GONE);
                    break;
                case STATUS_JUST_DATA:
                    statusStr=getString(R.string.dataset_detail_status_data_only);
                    mStatusExplanationView.setText(R.string.dataset_detail_status_explanation_data_only);
                    mLocalVersionTableRow.setVisibility(View.VISIBLE);
                    break;
                case STATUS_ALL:
                    statusStr=getString(R.string.dataset_detail_status_data_and_media);
                    mStatusExplanationView.setText(R.string.dataset_detail_status_explanation_both);
                    mLocalVersionTableRow.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Cannot be reached while status is one of the three constants above; it
                    // guards against a new status being added without a case.
                    throw new NoSuchElementException("Unknown dataset status: "+String.valueOf(status));
            }
            // Uses the default locale's date format for both version rows.
            DateFormat df = DateFormat.getDateInstance();
            mStatusTextView.setText(statusStr);
            // Before installation the server's counts are shown; after it, the local database's
            // own counts.
            mSpeciesCountTextView.setText(String.valueOf(status == STATUS_NOT_INSTALLED ? mDataset.serverSpeciesCount : mDataset.localSpeciesCount));
            mTaxaCountTextView.setText(String.valueOf(status == STATUS_NOT_INSTALLED ? mDataset.serverTaxonCount : mDataset.localTaxonCount));
            // A missing date is passed as the number 0, which DateFormat formats as the epoch date
            // rather than leaving the row blank.
            mLocalVersionTextView.setText( df.format(
                    mDataset.localDatePublished==null ? 0 : mDataset.localDatePublished
                ));
            mServerVersionTextView.setText( df.format(
                    mDataset.serverDatePublished==null ? 0 : mDataset.serverDatePublished
            ));
            mDataSizeTextView.setText(Quantity.formatFileSize(this, status==STATUS_NOT_INSTALLED ? mDataset.serverDatabaseSize : mDataset.localDatabaseSize));
            int numberOfBlobsImages, numberOfBlobsAudios;
            // This relies on the order of the constants: not installed (0) and data only (1) show
            // the server's media size and counts. With media installed, the local size is measured
            // by a background task, and the view shows the loading text until then.
            if(status<=STATUS_JUST_DATA) {
                mMediaSizeTextView.setText(Quantity.formatFileSize(this, mDataset.serverBlobsSize));
                numberOfBlobsImages = mDataset.serverBlobsImageCount;
                numberOfBlobsAudios = mDataset.serverBlobsAudioCount;
            } else {
                mMediaSizeTextView.setText(R.string.uni_loading);
                new FillBlobsSizeAsyncTask(mMediaSizeTextView).execute(mDataset);
                numberOfBlobsImages = mDataset.localBlobsImageCount;
                numberOfBlobsAudios = mDataset.localBlobsAudioCount;
            }
            // Joins the non-zero counts with ", ". For example, 12 images and 0 sounds give only
            // the image plural; 12 and 3 give both, separated by a comma.
            String mediaExplanationText = "";
            if( numberOfBlobsImages > 0) {
                if( !mediaExplanationText.equals("") )
                    mediaExplanationText += ", ";
                mediaExplanationText += getResources().getQuantityString(R.plurals.dataset_detail_blobs_image_count, numberOfBlobsImages, numberOfBlobsImages);
            }
            if( numberOfBlobsAudios > 0) {
                if( !mediaExplanationText.equals("") )
                    mediaExplanationText += ", ";
                mediaExplanationText += getResources().getQuantityString(R.plurals.dataset_detail_blobs_sound_count, numberOfBlobsAudios, numberOfBlobsAudios);
            }
            if( !mediaExplanationText.equals("") ) {
                mMediaExplanationView.setText(mediaExplanationText);
                mMediaExplanationView.setVisibility(View.VISIBLE);
            } else {
                mMediaExplanationView.setVisibility(View.GONE);
            }

            String traitsStr="";
            String usedTraits;
            // Trait usage follows the same source as the version: the server list until a local
            // version exists, then the local one.
            if( mDataset.localDatePublished==null )
                usedTraits=mDataset.serverUsedTraits;
            else
                usedTraits=mDataset.localUsedTraits;
            //-------------------------
            // Should we display experimental traits and features?
            //-------------------------
            boolean useExperimentalFeatures = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_general_use_experimental_features", false);
            // usedTraits holds entries separated by spaces, each "traitid,traitentityid,qty".
            // Entries with fewer than three fields are skipped, and only a qty above 2 is listed.
            // For example, "4,1,5 7,2,2" lists just the first entry as "name (5)". A field that is
            // not a number makes Integer.valueOf throw NumberFormatException, which nothing here
            // catches.
            if(usedTraits!=null)
                for(String s:usedTraits.split(" ")) {
                    // traitid,traitentityid,qty
                    String[] tqq=s.split(",");
                    if(tqq.length>=3) {
                        if(Integer.valueOf(tqq[2])>2) { // only traits used more than twice are listed
                            TraitEnum te = TraitEnum.findByIdCached(getActivity(), Integer.valueOf(tqq[0]), Integer.valueOf(tqq[1]));
                            // Unknown trait ids are dropped, and experimental traits appear only
                            // when the experimental-features preference is on.
                            if(te!=null && (!te.isExperimental || useExperimentalFeatures)) {
                                if( !traitsStr.equals("") )
                                    traitsStr += ", ";
                                traitsStr+=te.name+" ("+tqq[2]+")";
                            }
                        }
                    }
                }
            // A dash stands in when no trait passed the filters.
            if(traitsStr.equals("")) traitsStr="-";
            mTraitsTextView.setText(traitsStr);
            // Show refresh button?
            if (mDataset.localDatePublished !=null && mDataset.localDatePublished.before(mDataset.serverDatePublished))
            {
                // The refresh button is shown only when a local version exists and is older than
                // the server's. It downloads the data again, plus the media unless only the data
                // is installed.
                mRefreshButton.setVisibility(View.VISIBLE);
                // status is assigned in several branches, so it is not effectively final; the
                // anonymous listener needs this final copy.
                final int currentStatus=status;
                mRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentStatus == STATUS_JUST_DATA)
                            downloadAllComponents(true, false);
                        else
                            downloadAllComponents(true, true);
                    }
                });
            } else {
                mRefreshButton.setVisibility(View.GONE);
            }
            // Download/delete data button(s)
            mDataButton.setVisibility(View.VISIBLE);
            // Data button: not installed means download the data, data only means delete it. With
            // media installed it stays disabled, so the data can only be deleted after the media
            // is gone.
            mMediaButton.setVisibility(View.VISIBLE);
            // Download/delete data button
            if(status == STATUS_NOT_INSTALLED) {
                mDataButton.setText(R.string.dataset_detail_download_data);
                mDataButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_download, 0, 0, 0);
                mDataButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAllComponents(true, false);
                    }
                });
                mDataButton.setEnabled(true);
            } else if(status == STATUS_JUST_DATA) {
                mDataButton.setText(R.string.dataset_detail_delete_data);
                mDataButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_discard, 0, 0, 0);
                mDataButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteData();
                    }
                });
                mDataButton.setEnabled(true);
            } else {
                mDataButton.setText(R.string.dataset_detail_delete_data);
                mDataButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_discard, 0, 0, 0);
                mDataButton.setEnabled(false);
            }
            // Download/delete data and media button
            if(status == STATUS_NOT_INSTALLED) {
                // Media button: not installed means download data and media together, data only
                // means download media alone, and both installed means delete the media.
                mMediaButton.setText(R.string.dataset_detail_download_data_and_media);
                mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_download, 0, 0, 0);
                mMediaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAllComponents(true, true);
                    }
                });
            } else if(status == STATUS_JUST_DATA) {
                mMediaButton.setText(R.string.dataset_detail_download_media);
                mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_download, 0, 0, 0);
                mMediaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAllComponents(false, true);
                    }
                });
            } else {
                mMediaButton.setText(R.string.dataset_detail_delete_media);
                mMediaButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_discard, 0, 0, 0);
                mMediaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteMedia(null);
                    }
                });
            }
            // Blob location
            if (mInstalledDatasetsMediaCount<=0 && FileUtils.getBlobStorageDirKey(this, "internal").equals("internal")){
                // Medias are not yet installed...
                ArrayList<String> keys = new ArrayList<>(2);
                // The storage choice is offered only when no dataset has media installed (a count
                // of 0, or -1 while unknown) and getBlobStorageDirKey, given "internal" as its
                // default, returns "internal". getBlobStorageOptions fills the parallel key and
                // name lists.
                ArrayList<String> names = new ArrayList<>(2);
                FileUtils.getBlobStorageOptions(this, true, keys, names);
                // Fewer than two storage options leaves nothing to choose, so the title and the
                // radio group are hidden.
                if(keys.size()<2) {
                    // ...and user has not got external directories apparently.
                    mBlobsLocationTextView.setVisibility(View.GONE);
                    mBlobsLocationRadioGroup.setVisibility(View.GONE);
                } else {
                    // ...and user has two or more options - display them!
                    for (int i=0; i<2; i++) {
                        // Only the first two options are looked at. The "internal" key goes to the
                        // internal radio; a key starting with "external" goes to the external
                        // radio, and that key is remembered. Any other key gets no button, and the
                        // option matching the current storage key is checked.
                        RadioButton relatedButton = null;
                        if (keys.get(i).equals("internal")) {
                            relatedButton = mBlobsLocationInternalRadio;
                        } else if (keys.get(i).startsWith("external")) {
                            relatedButton = mBlobsLocationExternalRadio;
                            mBlobsLocationExternalKey = keys.get(i);
                        }
                        if( relatedButton!=null ) {
                            relatedButton.setText(names.get(i));
                            if( FileUtils.getBlobStorageDirKey( this, "internal").equals(keys.get(i)) )
                                relatedButton.setChecked(true);
                        }
                    }
                    mBlobsLocationTextView.setVisibility(View.VISIBLE);
                    mBlobsLocationRadioGroup.setVisibility(View.VISIBLE);
                }
            } else {
                mBlobsLocationTextView.setVisibility(View.GONE);
                mBlobsLocationRadioGroup.setVisibility(View.GONE);
            }
            // Browse button
            if (mShowBrowseButton) {
                mBrowseButton.setVisibility(View.VISIBLE);
                mBrowseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBrowse();
                    }
                });
            } else
                mBrowseButton.setVisibility(View.GONE);
            // The browse flag is used up here, so a later rebind, for example after a deletion,
            // hides the button again.
            mShowBrowseButton = false;
            // Cancel download button
            mCancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling needs a reference from a started download; with 0 it only logs,
                    // since nothing is known to cancel.
                    if (mDownloadReference>0) {
                        Log.d(TAG, "Cancelling download");
                        mService.cancelDownload(mDownloadReference);
                    } else
                        Log.e(TAG, "Cannot cancel: download reference is 0");
                }
            });
        }
        // Rows above changed visibility, so the table is asked to measure itself again.
        mTableLayout.requestLayout();
    }

    //---------------------------
    // Cursors
    //---------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each dataset URI ends with mDatasetId, so that id must be set before the loaders start.
        // The installed-count query covers all datasets, and an unknown id throws.
        String uri;
        switch( id ) {
            case LOADER_DATASET:
                uri = "content://bioguide/bioguide_dataset/id/"+String.valueOf(mDatasetId);
                break;
            case LOADER_DATASET_TEXT:
                uri = "content://bioguide/dataset_text/id/"+String.valueOf(mDatasetId);
                break;
            case LOADER_BLOB:
                uri = "content://bioguide/taxon_blob/id/"+String.valueOf(mDatasetId);
                break;
            case LOADER_INSTALLED_COUNT:
                uri = "content://bioguide/bioguide_dataset_installed_count";
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + String.valueOf(id));
        }
        // No projection, selection or sort order is given, so the provider decides which columns
        // and rows come back for each URI.
        return new CursorLoader(this,
                Uri.parse(uri), null, null, null, null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only a non-empty cursor changes the fields. The dataset loader replaces the dataset, its
        // description and its id; the text loader collects every row; the blob loader adds only
        // the first row; the count loader reads the "data" and "media" columns. An empty cursor
        // still counts as loaded.
        int loaderId = loader.getId();
        if (data.moveToFirst()) {
            switch (loaderId) {
                case LOADER_DATASET:
                    mDataset = BioGuideDataset.fromCursor(data);
                    mDatasetDescription = DatasetDescription.fromCursor(data);
                    mDatasetId = mDataset.id;
                    break;
                case LOADER_DATASET_TEXT:
                    mDatasetTexts = new ArrayList<>(data.getCount());
                    data.moveToFirst();
                    do {
                        mDatasetTexts.add(DatasetText.fromCursor(data));
                    } while (data.moveToNext());
                    break;
                case LOADER_BLOB:
                    TaxonBlob blob = TaxonBlob.fromCursor(data);
                    mCopyrightedItems.add(blob);
                    break;
                case LOADER_INSTALLED_COUNT:
                    mInstalledDatasetsDataCount = data.getInt(data.getColumnIndexOrThrow("data"));
                    mInstalledDatasetsMediaCount = data.getInt(data.getColumnIndexOrThrow("media"));
                    break;
            }
        }
        data.close();
        partsLoaded[loaderId]=true;
        // See if all parts have been loaded, and if so, actually bind them.
        boolean allLoaded=true;
        for( int i=0; i<LOADERS_COUNT; i++)
            allLoaded = allLoaded && partsLoaded[i];
        // After startLoaders, the screen is filled on the fourth callback, whatever the order. If
        // a single loader delivers again while all flags are still true, the screen is rebuilt at
        // once.
        if(allLoaded) bindControls();
    }

    /**
     * Marks the loader as not loaded and clears the matching field. LOADER_BLOB has no case
     * because startLoaders recreates its list.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int loaderId = loader.getId();
        partsLoaded[loaderId]=false;
        //---------
        // Reinitialize variables
        //---------
        switch( loaderId ) {
            case LOADER_DATASET:
                mDataset=null;
                mDatasetDescription=null;
                mDatasetId=0;
                break;
            case LOADER_DATASET_TEXT:
                mDatasetTexts=null;
                break;
            case LOADER_INSTALLED_COUNT:
                mInstalledDatasetsDataCount = -1;
                mInstalledDatasetsMediaCount = -1;
                break;
        }
    }

    /**
     * Continues the download checks at step 1 (free space) when write access is granted. Otherwise
     * it hands the security-failure message to the saved callback, which shows it and stops the
     * queue.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_FILES:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Good. Go on.
                    checkIfCanDownload(1, mLastCallback);
                } else {
                    mLastCallback.onCanDownloadDecided(getString(R.string.dataset_detail_message_failed_security_exception));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Request code for the storage write permission; onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_CODE_WRITE_FILES=1;
    /**
     * A null message means the download may go ahead; any other message stops the queue and is
     * shown as an error. An empty string also stops it, but setMessage then hides the info bar, so
     * the stop is silent.
     */
    private interface CheckIfCanDownloadCallback {
        void onCanDownloadDecided(String message);
    }
    /**
     * Called by onFinished after a successful download; it returns true when it issued another
     * step and false when the queue had already ended.
     */
    private interface OnSuccessfullyFinishedCallback {
        /**
         * Calls back after successful download
         * @return were there new downloads started? (to keep current running state)
         */
        boolean onSuccessfullyFinished();
    }

    /**
     * Runs the pre-download checks in order: step 0 write permission, step 1 database space, step
     * 2 dataset quota, step 3 terms of use. A check that has to wait for the user returns and
     * later calls back with the next step number, so checks already passed are not repeated.
     * stepFrom 4 skips them all and reports null.
     */
    private void checkIfCanDownload(
            final int stepFrom,
            final CheckIfCanDownloadCallback callback
    ) {
        // May we write the files? The checks go on from the permission's answer.
        if(stepFrom<=0) {
            mLastCallback = callback;
            // The method returns here; the checks go on only when onRequestPermissionsResult
            // receives REQUEST_CODE_WRITE_FILES.
            new PermissionsHelper(this, this).determinePermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_WRITE_FILES);
            return;
        }
        // Do we have enough space for download?
        if(stepFrom<=1) {
            File file;
            // Free space is measured on the directory that holds the database file, named from the
            // local filename when there is one and from the server filename otherwise.
            if (mDataset.localFilename != null && mDataset.localFilename.length() > 0)
                file = getDatabasePath(mDataset.localFilename);
            else
                file = getDatabasePath(mDataset.serverFilename);
            long bytesAvailable = FileUtils.getAvailableSpace(file.getParent());
            // Only the growth is required. For example, with 50 MB on the server and 20 MB
            // installed locally, 30 MB must be free.
            long bytesRequired = mDataset.serverDatabaseSize - mDataset.localDatabaseSize;
            if (bytesAvailable < bytesRequired) {
                // Not enough.
                callback.onCanDownloadDecided(
                        getString(
                                R.string.dataset_detail_message_unsufficient_space,
                                file.getParent(),
                                Quantity.formatFileSize(this, bytesAvailable),
                                Quantity.formatFileSize(this, bytesRequired)
                        )
                );
                return;
            }
        }
        // Need to buy more than one dataset?
        if (stepFrom<=2) {
            // Counts installed data datasets plus data downloads the service is running. The quota
            // applies only when that total is at least 2 and this dataset has never been
            // downloaded, so updates always pass. While the installed count is still -1, it lowers
            // the total by one.
            int totalInstalledAndRunningDownloads = mInstalledDatasetsDataCount;
            if (mService != null)
                totalInstalledAndRunningDownloads += mService.getCurrentDataDownloadsCount();
            if (totalInstalledAndRunningDownloads >= 2 && mDataset.localDateDownloaded == null) {
                mDeployHelper.askForAppCharm(this, new BioGuideDeployHelper.OnAppCharmLoadedCallback() {
                    @Override
                    public void onAppCharmLoaded(int appCharm, Map<String, String> canPurchaseOnGoogleDetails) {
                        Log.d(TAG, "onAppCharmLoaded: " + String.valueOf(appCharm) + (canPurchaseOnGoogleDetails==null?"canP... is null":"canP... is not null"));
                        // When the helper reports 3, the checks continue at step 3; any other
                        // value shows a dialog. Without purchase details the dialog can only
                        // cancel, and with them it offers the purchase.
                        if (appCharm == 3) {
                            checkIfCanDownload(3, callback); // "3" skips the App Charm check which could cause infinite loop
                        } else {
                            //------------------------
                            // User has 0 credits
                            // Can I purchase this for them with Google Play?
                            //------------------------
                            if (canPurchaseOnGoogleDetails == null) {
                                new AlertDialog.Builder(DatasetDetailActivity.this)
                                        .setTitle(R.string.dataset_detail_versions_cant)
                                        .setMessage(R.string.dataset_detail_versions_cant_download_more)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Message to be displayed at download success/failure dialog
                                                callback.onCanDownloadDecided(
                                                        getString(R.string.dataset_detail_message_download_cancelled)
                                                );
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                new AlertDialog.Builder(DatasetDetailActivity.this)
                                        .setTitle(R.string.dataset_detail_versions_cant)
                                        .setMessage(R.string.dataset_detail_versions_cant_download_more_unless_you_buy)
                                        .setPositiveButton(R.string.dataset_detail_versions_purchase_full_version, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Starts the purchase of the "unlimited_datasets"
                                                // item and stops the queue with an empty message;
                                                // the purchase result arrives in onActivityResult.
                                                mDeployHelper.purchaseItemAtGooglePlayBillingService(DatasetDetailActivity.this, "unlimited_datasets");
                                                callback.onCanDownloadDecided(
                                                        ""
                                                );
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                callback.onCanDownloadDecided(
                                                        getString(R.string.dataset_detail_message_download_cancelled)
                                                );
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                    }
                });
                // Not enough
                return;
            }
        }
        // User has not agreed to App Terms of Use?
        if(stepFrom<=3) {
            // Agreement is stored under "agreed_with_terms_of_use", and a missing entry brings up
            // the terms dialog. OK stores "yes" and continues at step 4, which skips every check
            // and reports null.
            String terms = BioGuideInfo.findByKeyCached(this, "agreed_with_terms_of_use");
            if (terms == null) {
                // Ask for terms!
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_terms_of_use_title)
                        .setMessage(R.string.app_terms_of_use_content)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Message to be displayed at download success/failure dialog
                                callback.onCanDownloadDecided(
                                        getString(R.string.dataset_detail_message_download_cancelled)
                                );
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Record that user has agreed to download
                                BioGuideInfo.upsert(DatasetDetailActivity.this, "agreed_with_terms_of_use", "yes");
                                // Go on
                                checkIfCanDownload(4, callback);
                            }
                        })
                        .create()
                        .show();
                return;
            }
        }
        // Everything ok!
        callback.onCanDownloadDecided(null);
    }


    /**
     * Receives the free and required byte counts for media, as computed by GetLocalBlobsAsyncTask.
     */
    private interface OnCanFitCallback {
        void onCanFit(long available, long required);
    }
    /**
     * Deletes the dataset's media off the main thread. onPostExecute runs on the main thread,
     * shows success or failure, reloads the screen after a success, and clears the deleting
     * progress either way.
     */
    private class DeleteMediaAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... args) {
            return mDataset.deleteBlobs(DatasetDetailActivity.this);
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // Capitalises the first character for messages that start with the type name; for
            // example "media" becomes "Media".
            String typeStr=getString(R.string.uni_media),
                    typeStrCapitalized=typeStr.substring(0,1).toUpperCase()+typeStr.substring(1);
            if( success ) {
                setMessage(getString(R.string.dataset_detail_delete_success, typeStr, typeStrCapitalized, (mDatasetDescription ==null? "?" : mDatasetDescription.name)), R.color.uni_information_success);
                startLoaders();
            } else
                setMessage(getString(R.string.dataset_detail_delete_failed, typeStr, typeStrCapitalized, (mDatasetDescription ==null? "?" : mDatasetDescription.name)), R.color.uni_information_error);

            DatasetDetailActivity.this.onProgressUpdate(DownloadDatasetService.PHASE_NONE, 0, 0);
        }
    }
    /**
     * Deletes the dataset's database off the main thread. A message is shown only when the
     * description is known, and after a success all loaders restart so the status and buttons show
     * the new state.
     */
    private class DeleteDataAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... args) {
            return mDataset.deleteDatabase(DatasetDetailActivity.this);
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            String typeStr=getString(R.string.uni_data),
                    typeStrCapitalized=typeStr.substring(0,1).toUpperCase()+typeStr.substring(1);
            if( success ) {
                if(mDatasetDescription!=null)
                    setMessage(
                        getString(R.string.dataset_detail_delete_success, typeStr, typeStrCapitalized, mDatasetDescription.name),
                        R.color.uni_information_success
                    );
                // Reload everything to refresh Dataset data and displaying stage.
                startLoaders();
            } else
                if(mDatasetDescription!=null)
                    setMessage(
                        getString(R.string.dataset_detail_delete_failed, typeStr, typeStrCapitalized, mDatasetDescription.name),
                        R.color.uni_information_error
                    );
            DatasetDetailActivity.this.onProgressUpdate(DownloadDatasetService.PHASE_NONE, 0, 0);
        }
    }

    /**
     * Measures the media already stored off the main thread, then in onPostExecute compares free
     * space in the media directory with what the download still needs.
     */
    private class GetLocalBlobsAsyncTask extends AsyncTask<Void, Void, Long> {
        OnCanFitCallback mCallback;

        GetLocalBlobsAsyncTask(OnCanFitCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Long doInBackground(Void... args) {
            return mDataset.getLocalBlobsSize(DatasetDetailActivity.this);
        }
        @Override
        protected void onPostExecute(final Long localBlobsSize) {
            super.onPostExecute(localBlobsSize);
            long bytesAvailable = FileUtils.getAvailableSpace(
                    FileUtils.getBlobStorageDir(DatasetDetailActivity.this).getPath()
            );
            // Only the missing part is required. For example, with 200 MB on the server and 50 MB
            // already stored, 150 MB must be free. With no dataset, 0 is required.
            long bytesRequired = (mDataset==null? 0 : mDataset.serverBlobsSize - localBlobsSize);
            mCallback.onCanFit(bytesAvailable, bytesRequired);
        }
    }

    /**
     * A null or empty message hides the info bar. A transparent colour marks a neutral status and
     * uses the normal medium text style; any other colour uses the inverse style on that
     * background. API 23 and above take the newer overloads of setTextAppearance and getColor, and
     * older versions the ones taking a context or no theme.
     */
    private void setMessage(String message, int color) {
        if(message==null || message.length()==0) {
            mResultTextView.setText("");
            mResultTextView.setVisibility(View.INVISIBLE);
            mInfoBar.setVisibility(View.GONE);
        } else {
            mResultTextView.setText(message);
            int textAppearance = (color == android.R.color.transparent ?
                    android.R.style.TextAppearance_Medium : android.R.style.TextAppearance_Medium_Inverse
            );
            int colorId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mResultTextView.setTextAppearance(textAppearance);
                colorId = getResources().getColor(color, null);
            } else {
                mResultTextView.setTextAppearance(this, textAppearance);
                colorId = getResources().getColor(color);
            }
            mResultTextView.setBackgroundColor(colorId);
            mResultTextView.setVisibility(View.VISIBLE);
            mInfoBar.setVisibility(View.VISIBLE);
        }
    }

    //---------------------------
    // DownloadCallbacks methods
    //---------------------------
    private int mType;
    /**
     * Continuation of the download queue, set in phase 1 of downloadComponents and called by
     * onFinished after a successful finish; it is cleared when the queue ends.
     */
    OnSuccessfullyFinishedCallback mOnSuccessfullyFinishedCallback;

    /**
     * Called by the service when a download ends, and by downloadComponents when the queue is
     * empty. It maps the result to a message and colour, clears progress and the reference, and on
     * success lets the queue continue and reloads the screen. An unknown status throws.
     */
    @Override
    public void onFinished(int resultType)
    {
        // No dataset loaded: just clear any residual message.
        if(mDataset==null) {
            //---------------------------
            // Delete residual "Downloading" text
            //---------------------------
            setMessage("", android.R.color.transparent);
            onProgressUpdate(DownloadDatasetService.PHASE_NONE, 0, 0);
            mDownloadReference = 0;
        } else {
            //---------------------------
            // Prepare result string
            //---------------------------
            String message, typeStr = DownloadDatasetService.downloadTypeToString(this, mType, false),
                    typeStrCapitalized = DownloadDatasetService.downloadTypeToString(this, mType, true);
            int colorId;
            switch (resultType) {
                case DownloadDatasetService.STATUS_FINISHED:
                    colorId = R.color.uni_information_success;
                    // A visible refresh button means the dataset was already installed, so the
                    // success wording says "updated" rather than "downloaded".
                    if (mRefreshButton.getVisibility() == View.VISIBLE)
                        message = getString(
                                R.string.dataset_detail_update_success, typeStr, typeStrCapitalized, mDatasetDescription.name);
                    else
                        message = getString(
                                R.string.dataset_detail_download_success, typeStr, typeStrCapitalized, mDatasetDescription.name);
                    break;
                case DownloadDatasetService.STATUS_DOWNLOAD_FAILED:
                    colorId = R.color.uni_information_error;
                    message = getString(R.string.dataset_detail_message_download_failed, typeStr, typeStrCapitalized, mDatasetDescription.name);
                    break;
                case DownloadDatasetService.STATUS_FAILED_SECURITY_EXCEPTION:
                    colorId = R.color.uni_information_error;
                    message = getString(R.string.dataset_detail_message_failed_security_exception, typeStr, typeStrCapitalized, mDatasetDescription.name);
                    break;
                case DownloadDatasetService.STATUS_POSTPROCESSING_FAILED:
                    colorId = R.color.uni_information_error;
                    message = getString(R.string.dataset_detail_message_installation_failed, typeStr, typeStrCapitalized, mDatasetDescription.name);
                    break;
                case DownloadDatasetService.STATUS_DOWNLOAD_CANCELLED:
                    colorId = R.color.uni_information_warning;
                    message = getString(R.string.dataset_detail_message_download_cancelled);
                    break;
                case DownloadDatasetService.STATUS_DOWNLOAD_PAUSED:
                    colorId = R.color.uni_information_warning;
                    message = getString(R.string.dataset_detail_message_download_paused);
                    break;
                case DownloadDatasetService.STATUS_FAILED_NOT_CONNECTED:
                    colorId = R.color.uni_information_warning;
                    message = getString(R.string.dataset_detail_message_no_network_explanation);
                    break;
                // Not finding the download shows nothing, because the empty message hides the info
                // bar.
                case DownloadDatasetService.STATUS_DOWNLOAD_NOT_FOUND:
                    colorId = android.R.color.transparent;
                    message = "";
                    break;
                default:
                    throw new NoSuchElementException("Received unknown DownloadDatasetService status: " + String.valueOf(resultType));
            }
            //---------------------------
            // Actually display result
            //---------------------------
            setMessage(message, colorId);
            onProgressUpdate(DownloadDatasetService.PHASE_NONE, 0, 0);
            mDownloadReference = 0;
            //---------------------------
            // Continue upon successful finish with just some data only?
            //---------------------------
            if (
                    resultType == DownloadDatasetService.STATUS_FINISHED
                    && (
                            mOnSuccessfullyFinishedCallback == null
                            ||
                            mOnSuccessfullyFinishedCallback.onSuccessfullyFinished()
                    )
            ) {
                // Reached when no queue callback is set, or when the callback issued another step.
                // When the queue has just ended, the callback returns false because the nested
                // onFinished has already reloaded.
                mShowBrowseButton = true;
                startLoaders();
            }
        }
    }

    /**
     * PHASE_NONE hides the progress widgets and returns without touching the message. Any other
     * phase shows its text, prefixed by the queue counter when there is one. A total of 0 makes
     * the bar indeterminate; otherwise it shows current, maximum and percentage, as byte sizes
     * only while downloading. An unknown phase throws.
     */
    @Override
    public void onProgressUpdate(int progressType, int currentProgress, int totalProgress) {
        //---------------------------
        // Hide cancel button which may be visible from the last
        // completed or cancelled or interrupted download.
        //---------------------------
        boolean showBytesFormat=false;
        // The cancel button is hidden first and shown again only in the downloading phase, so it
        // never stays visible after a download has stopped.
        mCancelDownloadButton.setVisibility(View.GONE);
        //---------------------------
        // Display or hide controls in dependence on progress type
        //---------------------------
        int progressDescriptionStringId;
        switch (progressType) {
            case DownloadDatasetService.PHASE_PREPARING:
                progressDescriptionStringId = R.string.dataset_detail_phase_preparing;
                break;
            case DownloadDatasetService.PHASE_DOWNLOADING:
                mCancelDownloadButton.setVisibility(View.VISIBLE);
                progressDescriptionStringId = R.string.dataset_detail_phase_downloading;
                showBytesFormat=true;
                break;
            case DownloadDatasetService.PHASE_UNPACKING:
                progressDescriptionStringId = R.string.dataset_detail_phase_unpacking;
                break;
            case DownloadDatasetService.PHASE_MOVING:
                progressDescriptionStringId = R.string.dataset_detail_phase_moving;
                break;
            case DownloadDatasetService.PHASE_DELETING:
                progressDescriptionStringId = R.string.dataset_detail_phase_deleting;
                break;
            case DownloadDatasetService.PHASE_NONE:
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressCurrent.setVisibility(View.INVISIBLE);
                mProgressPercentage.setVisibility(View.INVISIBLE);
                mProgressMax.setVisibility(View.INVISIBLE);
                return;
            default:
                throw new NoSuchElementException("Unknown progress phase: " + String.valueOf(progressType));
        }
        if(mAdditionalStatusInfo==null)
            setMessage(getString(progressDescriptionStringId), android.R.color.transparent);
        else
            setMessage(mAdditionalStatusInfo + " \u2013 "+getString(progressDescriptionStringId), android.R.color.transparent);
        if (totalProgress == 0) {
            mProgressBar.setIndeterminate(true);
        } else {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(totalProgress);
            mProgressBar.setProgress(currentProgress);
            mProgressCurrent.setVisibility(View.VISIBLE);
            mProgressMax.setVisibility(View.VISIBLE);
            mProgressPercentage.setVisibility(View.VISIBLE);
            if(showBytesFormat) {
                mProgressCurrent.setText(Quantity.formatFileSize(
                        DatasetDetailActivity.this, currentProgress));
                mProgressMax.setText(Quantity.formatFileSize(
                        DatasetDetailActivity.this, totalProgress));
            } else {
                mProgressCurrent.setText(String.valueOf(currentProgress));
                mProgressMax.setText(String.valueOf(totalProgress));
            }
            // The maths uses doubles so the product cannot overflow an int and is not cut off
            // early. For example, 1 of 3 gives 33.33, which rounds to 33.
            mProgressPercentage.setText( getString(
                    R.string.uni_percentage, Math.round((100.0 * currentProgress) / totalProgress)
            ));
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }
    /**
     * Callback for DownloadDatasetService.DownloadCallbacks and for the preference lookups above;
     * it returns this activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Keeps the menu so updateMenu can change its items whenever bindControls runs later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dataset_detail_menu, menu);
        mMenu = menu;
        updateMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Changes nothing until the menu exists. The width limit is a pixel dimension turned into dp;
     * for example, 480 px at density 2 is 240 dp. Browse and filter are visible while the dataset
     * is unknown or once it is downloaded, terms of use is always visible, and all three stay in
     * the action bar only on wide screens.
     */
    private void updateMenu() {
        if(mMenu!=null) {
            // Check if screen is wide enough to use action bar for all options
            Configuration config = getResources().getConfiguration();
            int limitWidthDp = Math.round(getResources().getDimension(R.dimen.actionbar_ifroom_limit) / getResources().getDisplayMetrics().density);
            boolean wideScreen = config.screenWidthDp >= limitWidthDp;
            mLicenseMenuItem = mMenu.findItem(R.id.dataset_detail_credits);
            int[] items={ R.id.dataset_detail_browse, R.id.dataset_detail_filter, R.id.dataset_detail_terms_of_use};
            for( int menuItemId : items ) {
                MenuItem item = mMenu.findItem(menuItemId);
                if( menuItemId != R.id.dataset_detail_terms_of_use )
                    item.setVisible(mDataset == null || mDataset.localDateDownloaded != null);
                item.setShowAsAction(wideScreen ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    /**
     * Shows license dialog.
     * @return was license dialog displayed?
     *   (or were there no images to display?)
     */
    private boolean showLicense() {
        boolean success;
        if(mCopyrightedItems.size()==0) success=false;
        else {
            CopyrightedItemsAdapter adapter = new CopyrightedItemsAdapter(this, this, mCopyrightedItems);
            ListView listView = new ListView(this);
            listView.setAdapter(adapter);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.credits_image_title)
                    .setView(listView)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing happens on OK
                        }
                    })
                    .create()
                    .show();
            success = true;
        }
        return success;
    }

    /**
     * Opens the taxon list with a search limited to this dataset's id; mDataset must be loaded.
     */
    private void startBrowse(){
        Intent intent = new Intent(this, TaxonListActivity.class);
        SearchExpression se = new SearchExpression();
        se.put(SearchExpression.DATASETS, String.valueOf(mDataset.id));
        intent.putExtra(TaxonListActivity.EXTRA_SEARCH, se);
        startActivity(intent);
    }

    /**
     * Until a dataset is loaded, every item goes to the default handling. Credits returns whether
     * the dialog was shown, and terms of use shows its dialog but still returns the default
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        if( mDataset==null)
            success = super.onOptionsItemSelected(item);
        else {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.dataset_detail_credits:
                    return showLicense();
                case R.id.dataset_detail_browse:
                    startBrowse();
                    success=true;
                    break;
                case R.id.dataset_detail_filter: {
                    Intent intent = new Intent(this, SearchActivity.class);
                    SearchExpression se = new SearchExpression();
                    se.put(SearchExpression.DATASETS, String.valueOf(mDataset.id));
                    intent.putExtra(SearchActivity.EXTRA_SEARCH_EXPRESSION, se);
                    startActivity(intent);
                    success=true;
                    break;
                }
                case R.id.dataset_detail_terms_of_use: {
                    // Show terms
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_terms_of_use_title)
                            .setMessage(R.string.app_terms_of_use_content)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    success = super.onOptionsItemSelected(item);
                    break;
                }
                default:
                    success = super.onOptionsItemSelected(item);
            }
        }
        return success;
    }

    /**
     * Handles the result of an in-app purchase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Takes the purchase result fields from the returned Intent. Only a RESULT_OK with
        // response code 0 is treated as a purchase.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == RESULT_OK && responseCode == 0) {
            try {
                // The purchase JSON must name the "unlimited_datasets" product and carry the
                // expected developer payload before the confirmation dialog appears. A missing
                // field throws JSONException, which is only logged.
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                String developerPayload = jo.getString("developerPayload");
                if(!sku.equals("unlimited_datasets"))
                    Log.e(TAG, "Just purchased an unknown item!");
                else if(!developerPayload.equals(BioGuideDeployHelper.GOOGLE_BILLING_DEVELOPER_PAYLOAD))
                    Log.e(TAG, "Developer payload compromised?");
                else {
                    // That's it: got full access! Everything OK!
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dataset_detail_versions_just_bought)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data.");
            }
        } else
            Log.e(TAG, "Purchase response: NOT OK");
    }

    /**
     * Saves the chosen media location under "pref_general_blobs_location"; ids other than the two
     * radios are ignored. apply() writes in the background, and the external choice saves the key
     * bindControls remembered.
     */
    @Override
    public void onCheckedChanged (RadioGroup group, int checkedId) {
        String blobsStorageDirKey;
        if (checkedId == R.id.blobs_location_internal) blobsStorageDirKey="internal";
        else if (checkedId == R.id.blobs_location_external) blobsStorageDirKey=mBlobsLocationExternalKey;
        else return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_general_blobs_location", blobsStorageDirKey);
        editor.apply();
    }

    /**
     * Measures and formats the installed media size off the main thread, then puts the text in the
     * given view on the main thread; the dataset passed to execute is the one measured.
     */
    private class FillBlobsSizeAsyncTask extends AsyncTask<BioGuideDataset, Void, String> {
        private TextView mTextView;

        @Override
        protected String doInBackground(BioGuideDataset... args) {
            return Quantity.formatFileSize(DatasetDetailActivity.this, args[0].getLocalBlobsSize(DatasetDetailActivity.this));
        }
        FillBlobsSizeAsyncTask(TextView textView) {
            mTextView=textView;
        }
        @Override
        protected void onPostExecute(final String result){
            super.onPostExecute(result);
            mTextView.setText(result);
        }
    }
}
