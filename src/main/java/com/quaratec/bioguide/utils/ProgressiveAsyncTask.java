package com.quaratec.bioguide.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Shows a horizontal ProgressDialog while the task runs: Void parameters, Integer progress values,
 * Boolean result.
 */
abstract public class ProgressiveAsyncTask extends AsyncTask<Void, Integer, Boolean> {
    private ProgressDialog mProgressDialog;
    protected Context mContext;

    public ProgressiveAsyncTask(Context context) {
        this.mContext = context;
    }

    /***
     * Set progress for progress bar. Cf. {@link ProgressiveAsyncTask#setMaxProgress(int)}.
     * Set progress in percent, unless setting maximum progress.
     */
    public void setProgress(int progress) {
        // The value reaches the dialog on the UI thread through onProgressUpdate. ProgressDialog's
        // default maximum is 100, so the value is a percentage until setMaxProgress is called.
        publishProgress(progress);
    }

    /***
     * Set maximum progress of progress bar (=100% progress). Cf. {@link ProgressiveAsyncTask#setProgress(int)}.
     */
    public void setMaxProgress(int progress) {
        // Sends (0, max), which resets progress to 0 and sets the new maximum.
        publishProgress(0, progress);
    }

    /***
     * Define here the message to display at the beginning of the operation.
     */
    abstract protected String getProgressMessage();

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists before any progress
        // arrives.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(getProgressMessage());
        mProgressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mProgressDialog != null) {
            if (progress.length > 1) {
                // The maximum is set before the progress, so the new value is not clamped against
                // the old maximum.
                mProgressDialog.setMax(progress[1]);
            }
            mProgressDialog.setProgress(progress[0]);
        }
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onPostExecute(success);
    }
}
