/*
 * A SurfaceView that lists the names of taxa related to one taxon, child taxa first and then the
 * parent-importance-1 group, as white text on black. setTaxonId starts or restarts loader 100
 * through the host fragment; the loader queries the bioguide content provider for taxa related to
 * that id, and onLoadFinished stores the cursor and draws a frame. Each frame is drawn once by a
 * fresh thread that locks the canvas, and one is started on surface creation, on size change and
 * on new data.
 */
package com.quaratec.bioguide.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.RelationTypeEnum;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.TaxonAbstract;

public class TaxonomyTreeView extends SurfaceView implements SurfaceHolder.Callback, LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_TAXON_ID = "taxon_id";
	
	/**
	 * setFragment must be called before setTaxonId, or no loader is started.
	 */
	private Fragment mFragment;
	
	private SurfaceHolder mSurfaceHolder;
    private Thread mDrawingThread;
    private ShapeDrawable mDrawable;
    private Paint mTextPaint;

    private Cursor mRelationCursor;
    
    private int mTaxonId;
    
	private void init() {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

        {
            int x = 10;
            int y = 10;

            mDrawable = new ShapeDrawable(new OvalShape());
            mDrawable.getPaint().setColor(0xff74AC23);
            mDrawable.setBounds(x, y, x + 300, y + 50);
        }
        
        {
            mTextPaint = new Paint();
            mTextPaint.setTextSize(getResources().getDimension(R.dimen.paint_text_size));
            mTextPaint.setColor(Color.WHITE);
        }
	}

	public TaxonomyTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TaxonomyTreeView(Context context) {
		super(context);
		init();
	}
	

	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}
	
	public void setTaxonId(int taxonId) {
		mTaxonId = taxonId;
		if (mFragment != null) {
			Bundle bundle = new Bundle(1);
			// The key matches the one read in onCreateLoader.
			bundle.putInt("taxon_id", mTaxonId);
			LoaderManager loaderManager = mFragment.getLoaderManager();
			Loader<Cursor> loader = loaderManager.getLoader(100);
			// initLoader the first time; afterwards restartLoader, since initLoader would keep the
			// existing loader and ignore the new taxon id.
			if (loader == null) {
				loaderManager.initLoader(100, bundle, this);
			} else {
				loaderManager.restartLoader(100, bundle, this);
			}
			invalidate();
		}
	}
	
	/**
	 * Returns false when interrupted mid-draw. Synchronized with the loader callbacks, so the
	 * cursor is neither replaced nor closed while a thread reads it.
	 */
	private synchronized boolean onAsyncDraw(Canvas canvas) {
		// the previous frame is cleared before the names are drawn again
		canvas.drawColor(Color.BLACK);
		if (mRelationCursor != null) {
			int x = 10;
			int y = 30;
			// one group of names per relation type
			for (int relationType : new int[] { RelationTypeEnum.CHILD_TAXON, RelationTypeEnum.PARENT_IMPORTANCE_1, }) {
				// An empty cursor ends the loop, so no names are drawn.
				if (mRelationCursor.moveToFirst()) {
					do {
						TaxonAbstract taxon = TaxonAbstract.fromCursor(mRelationCursor);
						// Checked on each row so a draw stops soon after surfaceDestroyed
						// interrupts its thread.
						if (Thread.currentThread().isInterrupted()) {
							return false;
						}
						if (taxon.relationType != relationType) {
							continue;
						}
						// Falls back to the scientific name when there is no common name; each
						// name moves down 30 px, and each group adds another 30 px gap.
						canvas.drawText(taxon.commonName != null ? taxon.commonName : taxon.scientificName, x, y, mTextPaint);
						y+=30;
					} while (mRelationCursor.moveToNext());
				} else {
					break;
				}
				y+=30;
			}
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each call starts a new thread and replaces the reference, so surfaceDestroyed interrupts
		// only the latest one.
		mDrawingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Canvas canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null) {
					// posted even when interrupted: only posting unlocks the surface
					onAsyncDraw(canvas);
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
        });
		mDrawingThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Redraws the whole list for the new size.
		surfaceCreated(holder);
	}
	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mDrawingThread != null) {
			mDrawingThread.interrupt();
		}
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reads the id put in the bundle by setTaxonId.
		int taxonId = args.getInt("taxon_id");
		SearchExpression searchExpression = new SearchExpression();
		searchExpression.put("related_to", String.valueOf(taxonId));
		Uri uri = Uri.parse("content://bioguide/search/" + searchExpression.toUri());
		return new CursorLoader(getContext(), uri, null, null, null, null);
	}
	

	@Override
	public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mRelationCursor = cursor;
		// Starts a draw for the new data; lockCanvas returns null when there is no surface, so
		// that thread ends without drawing.
		surfaceCreated(getHolder());
	}
	

	@Override
	public synchronized void onLoaderReset(Loader<Cursor> loader) {
		// With no cursor, onAsyncDraw draws no names.
		mRelationCursor = null;
	}
}
