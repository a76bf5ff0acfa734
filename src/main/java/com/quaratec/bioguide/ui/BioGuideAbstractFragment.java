/*
 * Base for the app's fragments: subclasses must report a type string, and both onAttach variants
 * run a single onAttachFragment hook that subclasses may override.
 */
package com.quaratec.bioguide.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

/**
 * Abstract Fragment class that all fragments should extend.
 */
public abstract class BioGuideAbstractFragment extends Fragment {


    private static final String TAG = "BioGuideA...Fragment";

    public abstract String getFragmentType();

    public void onAttachFragment(Context context) {
        // Do Nothing
    }


    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        onAttachFragment(context);
        // onAttach(Context) exists only from API 23, so older platforms reach the hook through
        // onAttach(Activity).
        if (Build.VERSION.SDK_INT >= 23) {
            super.onAttach(context);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        onAttachFragment(activity);
        super.onAttach(activity);

    }

}//end class
