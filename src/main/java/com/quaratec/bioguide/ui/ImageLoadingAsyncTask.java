package com.quaratec.bioguide.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideServerHelper;
import com.quaratec.bioguide.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoadingAsyncTask extends AsyncTask<Void, Void, Bitmap> implements View.OnLongClickListener {

	/**
	 * Only MODE_DIALOG_ICON, MODE_LIST_THUMBNAIL and MODE_MEDIA_THUMBNAIL get their own handling;
	 * the other modes just set the bitmap.
	 */
	public static final int MODE_ICON = 1;
	public static final int MODE_MEDIA_THUMBNAIL = 2;
	public static final int MODE_FULLSCREEN = 3;
	public static final int MODE_LIST_THUMBNAIL = 4;
	public static final int MODE_DIALOG_ICON = 5;
	
	private static final String TAG = "ImageLoadingAsyncTask";

	private ImageView mThumbView = null;
	private Button mButton = null;
	/**
	 * Set on the background thread when decoding runs out of memory and read in onPostExecute to
	 * show a toast.
	 */
	private boolean outOfMemoryError = false;

	private final Context mContext;
	private final int mMode;
	private final String mBitmapFilename;
	private String mDescription;
	
	OnImageLoadedCallback mOnImageLoadedCallback;
	
	public ImageLoadingAsyncTask(Context context, ImageView target, int mode) {
		this.mContext = context;
		this.mThumbView = target;
		this.mButton = null;
		// The tag must be a String; it is read once here and later compared by reference against
		// the view's current tag.
		this.mBitmapFilename = (String) mThumbView.getTag();
		this.mMode = mode;
	}
	
	private File getImageFile() {
		// blob tags map to an app file through FileUtils; every other tag is treated as a plain
		// path.
		if (mBitmapFilename.startsWith("blob://")) {
			return new File(FileUtils.blobTagToAbsoluteFilename(mContext, mBitmapFilename));
		} else {
			return new File(mBitmapFilename);
		}
	}
	

	@Override
	protected Bitmap doInBackground(Void... params) {

		Bitmap bitmap = null;
		
		// slow down
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A debug preference that delays each load by a resource-defined time.
		if (settings.getBoolean("pref_ui_slow", false)) {
			try {
				Thread.sleep(mContext.getResources().getInteger(R.integer.delay_when_slow_like_hell));
			} catch (InterruptedException interruptedException) {
				// nop
			}
		}
		
		// load actual bitmap
		if (mBitmapFilename != null && !mBitmapFilename.startsWith("color://")) {
			if (mBitmapFilename.startsWith("icon://")) {
				try {
					InputStream ims = mContext.getAssets().open("icons" + "/"
							+ mBitmapFilename.substring("icon://".length()));
					bitmap = BitmapFactory.decodeStream(ims);
					ims.close();
					return bitmap;
					
				} catch (IOException ioe) {
					Log.e(TAG, "Did not find image " + mBitmapFilename + " in assets");
				}
			}

			File file = getImageFile();
			// A missing plain path leaves the bitmap null; only blob tags try a download into the
			// cache.
			if (file.exists()) {
				try {
					// On OutOfMemoryError the bitmap stays null, so the callback gets false.
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Out of memory!");
					outOfMemoryError = true;
				}
			} else if (mBitmapFilename.startsWith("blob://")) {
				String cacheFile = BioGuideServerHelper.downloadSingleBlobToCache(mContext, mBitmapFilename);
				if (cacheFile != null) {
					file = new File(cacheFile);
					if (file.exists()) {
						try {
							bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						} catch (OutOfMemoryError e) {
							Log.e(TAG, "Out of memory!");
							outOfMemoryError = true;
						}
					}
				}
			}

		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (outOfMemoryError) {
			Toast.makeText(mContext, "Out of memory!", Toast.LENGTH_SHORT).show();
		}

		boolean bitmapLoadedSuccessfully = false;
		if (result != null) {
			// A reused view carries a new tag, so a stale result is discarded without calling the
			// callback.
			if (mThumbView.getTag() != mBitmapFilename)
				return;
			
			if (mButton != null) {
				if (mMode != ImageLoadingAsyncTask.MODE_ICON
						&& mMode != ImageLoadingAsyncTask.MODE_DIALOG_ICON
						&& mMode != ImageLoadingAsyncTask.MODE_LIST_THUMBNAIL)
					return;
				// Sets the bitmap above the button text, scaled by the button-to-bitmap size
				// ratios, and returns before the callback.
				BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), result);
				float ratioHeight = 1.0f * (float)mButton.getHeight() / (float)result.getHeight(); 
				float ratioWidth = 1.0f * (float)mButton.getWidth() / (float)result.getWidth();
				ScaleDrawable newDrawable = new ScaleDrawable(drawable, Gravity.CENTER, ratioHeight, ratioWidth);
				mButton.setCompoundDrawablesWithIntrinsicBounds(null, newDrawable, null, null);
				return;
			} else {
			
				if (mMode == MODE_DIALOG_ICON) {
					// Example: a layout width of 200 and a 400-px-wide bitmap give 0.5, so the
					// bitmap is rescaled to 200 wide at half height; a ratio near zero, as with a
					// zero layout width, skips rescaling.
					float ratioWidth = 1.0f * (float)mThumbView.getLayoutParams().width / (float)result.getWidth(); 
					float shrinkImage = 1.0f;
					if (Math.abs(ratioWidth) > 1e-4) {
						result = Bitmap.createScaledBitmap(result, Math.round(result.getWidth() * ratioWidth * shrinkImage), Math.round(result.getHeight() * ratioWidth * shrinkImage), true);
					}
				} else if (mMode == MODE_LIST_THUMBNAIL) {
					double ratio = (double)result.getWidth() * 1.0 / (double)result.getHeight();
					double viewRatio = (double)mThumbView.getWidth() * 1.0 / (double)mThumbView.getHeight();
					// Compares the bitmap's aspect with the view's: a bitmap of 300x600 (0.5) in a
					// 200x200 view (1.0) gives 0.5, below about 0.77, so it is treated as
					// relatively tall.
					double ratioRatio = ratio/viewRatio;
					if (ratioRatio < 3.0/3.9) {
						// The matrix takes effect through setImageMatrix and the MATRIX scale type.
						Matrix matrix = mThumbView.getImageMatrix();
						// Keeps the band from 8% to 86% of the bitmap height and fits it centered
						// into the view.
						matrix.setRectToRect(new RectF(0.0f, (float)result.getHeight() * 0.08f, (float)result.getWidth(), (float)result.getHeight() * 0.86f), new RectF(0.0f, 0.0f, mThumbView.getWidth(), mThumbView.getHeight()), Matrix.ScaleToFit.CENTER);
						mThumbView.setScaleType(ImageView.ScaleType.MATRIX);
						mThumbView.setImageMatrix(matrix);
					} else if (ratioRatio > 1.3) {
						Matrix matrix = mThumbView.getImageMatrix();
						// A relatively wide bitmap, above 1.3, loses 4% on each side before being
						// fitted centered.
						matrix.setRectToRect(new RectF((float)result.getWidth() * 0.04f, 0.0f, (float)result.getWidth() * 0.96f, (float)result.getHeight()), new RectF(0.0f, 0.0f, mThumbView.getWidth(), mThumbView.getHeight()), Matrix.ScaleToFit.CENTER);						
						mThumbView.setScaleType(ImageView.ScaleType.MATRIX);
						mThumbView.setImageMatrix(matrix);
					} else {
						// Bitmaps close to the view's aspect simply fill it with center crop.
						mThumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				}
				
				mThumbView.setImageBitmap(result);
				
				if (mMode == MODE_MEDIA_THUMBNAIL) {
					mThumbView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// mDescription is read at tap time, so setDescription after the task
							// ran still reaches the activity.
							Intent myIntent = new Intent();
							myIntent.setClass(mContext, FullScreenImageActivity.class);
							myIntent.putExtra("image_uri", mBitmapFilename);
							myIntent.putExtra("description", mDescription);
							mContext.startActivity(myIntent);
						}
					});
					mThumbView.setOnLongClickListener(this);
				}
				bitmapLoadedSuccessfully = true;
			}
		} else {
			if (mBitmapFilename != null && mBitmapFilename.startsWith("color://")) {
				String colorString = "#" + mBitmapFilename.substring("color://".length());
				mThumbView.setBackgroundColor(Color.parseColor(colorString));
				// Pins the maximum size to the current size while adjusting bounds.
				mThumbView.setMaxHeight(mThumbView.getHeight());
				mThumbView.setMaxWidth(mThumbView.getWidth());
				mThumbView.setAdjustViewBounds(true);
				bitmapLoadedSuccessfully = true;
			}
		}
		// Receives false when nothing was shown; stale results and the button path return before
		// reaching here.
		if (mOnImageLoadedCallback != null) {
			mOnImageLoadedCallback.onImageLoaded(bitmapLoadedSuccessfully);
		}
	}
	
	public void setOnImageLoadedCallback(OnImageLoadedCallback callback) {
		mOnImageLoadedCallback = callback;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	

	/*
	 * On long click the image is copied to the public pictures directory and
	 * the user can choose what to set it as (e.g. wallpaper).
	 */
	@Override
	public boolean onLongClick(View view) {
		// Stays false when the file is missing, so the long click is not consumed.
		boolean ret = false;
		
	    File privateFile = getImageFile();
	    if (privateFile.exists()) {
	    	// scan file
	    	String extension = mBitmapFilename.substring(mBitmapFilename.lastIndexOf('.') + 1);
	    	final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    	File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    	
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Log.e(TAG, "Failed to create dirs " + dir.toString());
				}
			}
			// The public copy keeps the private file's name.
			final File publicFile = new File(dir, privateFile.getName());
	    	
	    	FileUtils.copyFile(privateFile, publicFile);
	    	MediaScannerConnection.scanFile(mContext,
	    			new String[] { publicFile.getAbsolutePath() },
	    			new String[] { mimeType }, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							// Falls back to a file Uri when the scan yields none, so the chooser
							// still gets data.
							if (uri == null) {
								uri = Uri.fromFile(publicFile);
							}
	    	                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	    	                intent.setDataAndType(uri, mimeType);
	    	                intent.putExtra("mimeType", mimeType);
	    	                mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.uni_set_image_as)));
						}
	    	});
			ret = true;
	    }
	    
	    return ret;
	}


	/**
	 * succ is true when a bitmap was set on the ImageView or a color background was applied.
	 */
	public static interface OnImageLoadedCallback {
		void onImageLoaded(boolean succ);
	}
	
}
