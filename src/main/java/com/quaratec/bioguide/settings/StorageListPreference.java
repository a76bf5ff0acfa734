/*
 * A storage-location list that can move BLOB files when the user picks a new location. The
 * mDialogOpened flag separates values set in code, which are only stored, from choices made in the
 * list dialog, which ask whether the files should follow. Answering yes runs MoveBlobsAsyncTask:
 * it moves the files between the first directory of each location with a progress message, reports
 * a failure, and then stores the new location either way. Answering no stores the location only.
 */
package com.quaratec.bioguide.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.ListPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDataset;
import com.quaratec.bioguide.utils.FileUtils;
import com.quaratec.bioguide.utils.ProgressiveAsyncTask;

import java.io.File;

/**
 * This preference overrides setValue to move BLOBs as needed.
 */
public class StorageListPreference extends ListPreference {
    private static final String TAG = "StorageListPreference";
    /**
     * Set true only when the list dialog is prepared, and reset at the end of setValue.
     */
    private boolean mDialogOpened;
    public StorageListPreference(Context context) {
        super(context);
    }

    public StorageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(@NonNull AlertDialog.Builder builder) {
        // Marks the next setValue as a user choice before the base class builds the dialog.
        mDialogOpened = true;
        super.onPrepareDialogBuilder(builder);
    }

    private class MoveBlobsAsyncTask extends ProgressiveAsyncTask {
        /**
         * Values of the old and new location, passed to FileUtils.getBlobStorageDirs.
         */
        private String mFromLocation;
        private String mToLocation;

        public MoveBlobsAsyncTask(Context context, String fromLocation, String toLocation) {
            super(context);
            mFromLocation = fromLocation;
            mToLocation = toLocation;
        }

        @Override
        protected String getProgressMessage() {
            // mContext comes from ProgressiveAsyncTask.
            return mContext.getString(R.string.settings_general_blobs_moving_files);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only the first directory returned for each location is used as the source or target.
            File fromDir = FileUtils.getBlobStorageDirs(mContext, mFromLocation)[0];
            File toDir = FileUtils.getBlobStorageDirs(mContext, mToLocation)[0];
            return BioGuideDataset.moveBlobs(mContext, fromDir.getAbsolutePath(),
                    toDir.getAbsolutePath(), this);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failure only adds an error dialog; it does not stop the step that stores the new
            // location.
            if (!success) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.settings_general_blobs_failed_to_move_files))
                        .setPositiveButton(android.R.string.ok, null).create().show();
            }
            // Calls ListPreference.setValue directly, skipping this class's override, so no new
            // prompt appears and the flag is untouched.
            StorageListPreference.super.setValue(mToLocation);
            super.onPostExecute(success);
        }
    }

    /**
     * Ask user if BLOBs should be moved to the new location and show progress dialog during move operation.
     * Otherwise only the value is set.
     * @param value Location
     */
    @Override
    public void setValue(final String value) {
        // Read before anything is stored, so the Yes handler still moves files from the old
        // location.
        final String currentValue = getValue();
        final Context context = getContext();

        if (!mDialogOpened) {
            // This happens when the list is populated by SettingsGeneralFragment.
            super.setValue(value);
        } else if (!value.equals(currentValue)) {
            // Locations whose value does not start with "internal" need the WRITE_EXTERNAL_STORAGE
            // runtime permission on Android 6.0 (API 23) and later. Without it, nothing is stored.
            if (!value.startsWith("internal") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission denied");
                return;
            }
            // Nothing is stored until a button is pressed. If the dialog is cancelled by back or
            // an outside tap, the old value stays.
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.settings_general_blobs_move_files))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task, not this handler, stores the new value once the move has
                            // finished.
                            new MoveBlobsAsyncTask(context, currentValue, value).execute();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No: keep files where they are, only change the location
                            StorageListPreference.super.setValue(value);
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        }
        // reset until the dialog is opened again
        mDialogOpened = false;
    }
}
