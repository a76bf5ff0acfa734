package com.quaratec.bioguide.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceFragment;

import com.quaratec.bioguide.database.BioGuideDeployHelper;

/**
 * Abstract fragment for fragments that can be added to tabs.
 */
public abstract class SettingsAbstractFragment extends PreferenceFragment {
    GetDeployHelperCallback mGetDeployHelperCallback;

    /**
     * Activity hosting this fragment must implement this class in order to provide a
     * deploy helper to the fragment.
     */
    public interface GetDeployHelperCallback {
        public BioGuideDeployHelper getDeployHelper();
    }

    /**
     * Checks if activity that this fragment is added to implements {@link GetDeployHelperCallback}
     * and provides a deploy helper.
     * @param activity Activity to which this fragment wants to attach.
     * @throws ClassCastException if the activity does not implement {@link GetDeployHelperCallback}.
     */
    public void onAttachFragment(Context activity) {
        try {
            mGetDeployHelperCallback = (GetDeployHelperCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement getDeployHelperCallback");
        }
    }

    @Override
    public void onAttach(Context context) {
        onAttachFragment(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onAttach(context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        onAttachFragment(activity);
        super.onAttach(activity);
    }

}
