/*
 * Shows one image full screen under a description overlay, both passed as intent extras. Tapping
 * the text hides it, and tapping the image closes the activity. The image loads in the background
 * through ImageLoadingAsyncTask, which is given the view and a full-screen mode, and navigation is
 * hidden again once loading ends.
 */
package com.quaratec.bioguide.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaratec.bioguide.R;

/**
 * Simply shows a full screen image with its description
 */
public class FullScreenImageActivity extends Activity {

    private static final String TAG = "FullScreenImageActivity";

    private FullScreenImageView mImageView;
    private TextView mTextView;

    private String mImageUri;
    private String mDescription;

    /**
     * Intent extra for the image uri
     */
    public static final String EXTRA_IMAGE_URI = "image_uri";

    /**
     * Intent extra for the description
     */
    public static final String EXTRA_DESCRIPTION = "description";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fullscreen_image_activity);

        // The extras are used without a null check, so the activity must be started with an intent
        // that carries them.
        Bundle extras = getIntent().getExtras();

        mDescription = extras.getString(EXTRA_DESCRIPTION);
        mTextView = (TextView)findViewById(R.id.textView);
        mTextView.setText(mDescription);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextView.setVisibility(View.GONE);
            }
        });

        mImageUri = extras.getString(EXTRA_IMAGE_URI);
        mImageView = (FullScreenImageView)findViewById(R.id.imageView);
        mImageView.init(this,mTextView);
        // Navigation is hidden at start and again in the load callback, since loading can finish
        // later.
        mImageView.setNavVisibility(false);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The URI is placed in the view's tag before the task is built; the task is given the view
        // and a mode, not the URI.
        mImageView.setTag( mImageUri);

        ImageLoadingAsyncTask asyncTask = new ImageLoadingAsyncTask(this,mImageView, ImageLoadingAsyncTask.MODE_FULLSCREEN);
        asyncTask.setOnImageLoadedCallback(new ImageLoadingAsyncTask.OnImageLoadedCallback() {
            @Override
            public void onImageLoaded(boolean success) {
                mImageView.setNavVisibility(false);
            }
        });

        // Runs asynchronously; onCreate returns before the image is shown.
        asyncTask.execute();



    }
}
