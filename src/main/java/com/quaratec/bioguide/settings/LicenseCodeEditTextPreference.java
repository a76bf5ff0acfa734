/*
 * Lets the user enter a license code and checks it against a remote service whenever the value
 * changes. setDeployHelper registers the preference as its own change listener and locks the field
 * if the helper already reports a verified state. Each new string value starts a background task
 * that sends the URL-encoded code as a query parameter over HTTP and turns the first response line
 * into true, false or null. Back on the UI thread, the callback updates the summary, enables or
 * disables the field, stores the derived verified value under
 * "pref_general_license_code_verified", and shows a dialog with the same text.
 */
package com.quaratec.bioguide.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDeployHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * <p>EditText preference that verifies the input license code against a server
 * when the user changes it.
 * </p>
 */
public class LicenseCodeEditTextPreference extends EditTextPreference implements
        Preference.OnPreferenceChangeListener {
    private static final String TAG = "LicenseCode/Preference";
    private static final String VERIFICATION_URL = "http://license.verify-service.example/1/?code=";
    private Context mContext;
    public void setDeployHelper(BioGuideDeployHelper deployHelper) {
        // askLicenseCode receives the stored context and null. Only a result of exactly 3 locks
        // the field; any other value leaves it editable.
        final int appCharm = deployHelper.askLicenseCode(mContext, null);
        // The listener is installed here and not in the constructors, so edits are only verified
        // once a deploy helper has been supplied.
        setOnPreferenceChangeListener(this);
        if (appCharm == 3) {
            // license code was already verified
            setEnabled(false);
            setSummary(R.string.settings_general_license_code_verified);
        }
    }

    public LicenseCodeEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LicenseCodeEditTextPreference(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Only the first line of the body counts, compared exactly and case-sensitively: "true" gives
     * TRUE, while "True" or " true" give null. An empty body makes readLine return null, so the
     * result is null. Closing the reader in finally also closes the wrapped stream.
     */
    private Boolean readLicenseVerification(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            Boolean ret;
            String result = reader.readLine();
            Log.d(TAG, "License verification response: " + result);
            if (result == null) {
                return null;
            }
            switch (result) {
            case "true":
                ret = true;
                break;
            case "false":
                ret = false;
                break;
            default:
                ret = null;
                break;
            }
            return ret;
        } finally {
            reader.close();
        }
    }

    /**
     * Starts the network check and returns at once. The preference is only updated later, in the
     * callback that onPostExecute calls on the UI thread.
     */
    private void writeLicenseCodeVerified(final String licenseCode) {
        new VerifyLicenseAsyncTask(new OnLicenseVerificationCompleteCallback() {
            @Override
            public void onLicenseVerificationComplete(Boolean verified) {
                int dialogText;
                // The empty string is stored on failure and on an incorrect code, so any earlier
                // verified value is cleared unless the server answers "true".
                String newLicenseCodeVerified = "";
                if (verified == null) {
                    dialogText = R.string.settings_general_license_code_failed_to_verify;
                } else if (verified) {
                    // correct license code
                    newLicenseCodeVerified = BioGuideDeployHelper.getLicenseCodeVerified(
                            getContext(), licenseCode);
                    dialogText = R.string.settings_general_license_code_verified;
                    setEnabled(false);
                } else {
                    // incorrect license code
                    dialogText = R.string.settings_general_license_code_incorrect;
                }
                // The same resource id is used for the summary and the dialog title, so both
                // always show the same outcome.
                setSummary(dialogText);
                getSharedPreferences().edit().putString(
                        "pref_general_license_code_verified",
                        newLicenseCodeVerified).apply();
                new AlertDialog.Builder(getContext()).setTitle(dialogText)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }).execute(licenseCode);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null or non-String value skips verification but is still accepted by the return below.
        if (newValue != null && newValue.getClass() == String.class) {
            writeLicenseCodeVerified((String)newValue);
        }
        // Returning true lets the new text be saved straight away, whatever the later verification
        // result.
        return true;
    }

    public interface OnLicenseVerificationCompleteCallback {
        public void onLicenseVerificationComplete(Boolean verified);
    }

    private class VerifyLicenseAsyncTask extends AsyncTask<String, Void, Boolean> {
        private OnLicenseVerificationCompleteCallback mOnLicenseVerificationCompleteCallback;

        public VerifyLicenseAsyncTask(OnLicenseVerificationCompleteCallback
                        onLicenseVerificationCompleteCallback) {
            mOnLicenseVerificationCompleteCallback = onLicenseVerificationCompleteCallback;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // params[0] is the license code. UTF-8 form encoding turns, for example, "AB 12&x"
                // into "AB+12%26x", so the code cannot break the query string. The log line prints
                // only the base URL, not the code.
                URL url = new URL(VERIFICATION_URL + URLEncoder.encode(params[0], "UTF-8"));
                Log.d(TAG, "Verifying license code at " + VERIFICATION_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    // HttpURLConnection throws IOException here for error statuses such as 404, so
                    // those end in the null result.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    Log.d(TAG, "Got http response: " + urlConnection.getResponseMessage());
                    return readLicenseVerification(in);
                } finally {
                    // Runs after readLicenseVerification has already closed the stream, and also
                    // when reading throws.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Malformed URLs, encoding errors and network failures are all IOExceptions, so
                // each ends as null and the callback shows the failed-to-verify text.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean verified) {
            // onPostExecute runs on the main thread, so the callback may change the preference and
            // show dialogs.
            mOnLicenseVerificationCompleteCallback.onLicenseVerificationComplete(verified);
        }
    }
}
