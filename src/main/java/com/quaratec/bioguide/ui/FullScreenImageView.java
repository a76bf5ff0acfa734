/*
 * An ImageView that hides the system bars for an immersive full-screen display and lets the user
 * pan with one finger and pinch-zoom with two. Showing the bars through setNavVisibility(true)
 * schedules mNavHider to hide them again after 2000 ms, unless an action bar menu is open. The
 * menu and system UI visibility callbacks both route back into setNavVisibility. Each touch
 * gesture rebuilds matrix from savedMatrix, which is captured when a finger goes down. A gesture
 * that neither moved more than 7 pixels nor zoomed is passed on as a click. init must run before
 * the view is attached, or no menu listener is registered.
 */
package com.quaratec.bioguide.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FullScreenImageView extends ImageView implements
		View.OnSystemUiVisibilityChangeListener, View.OnClickListener,
		ActionBar.OnMenuVisibilityListener, View.OnTouchListener {

	private static final String TAG = "FullScreenImageView";

	/**
	 * Set by init and needed to reach the action bar; attaching before init leaves it null, so no
	 * listener is added.
	 */
	Activity mActivity;
	TextView mTitleView;
	/**
	 * Records that attach registered the menu listener, so detach removes only what attach added.
	 */
	boolean mAddedMenuListener;
	/**
	 * While a menu is open, showing the bars does not schedule them to hide again.
	 */
	boolean mMenusOpen;

	/**
	 * Last flags seen by onSystemUiVisibilityChange, XORed with the next value to find which flags
	 * changed.
	 */
	int mLastSystemUiVis;

	/**
	 * Posted through the view's handler; each show removes and reposts it, so only one hide is
	 * pending at a time.
	 */
	Runnable mNavHider =  new Runnable() {
		@Override public void run() {
			setNavVisibility(false);
		}
	};
	
   /**
    * matrix is the transform shown on screen; savedMatrix is its snapshot at gesture start, and
    * each move rebuilds from the snapshot so deltas do not accumulate.
    */
   Matrix matrix = new Matrix();
   Matrix savedMatrix = new Matrix();

   // Remember some things for zooming
   PointF start = new PointF();
   /**
    * Static, so the pinch midpoint is shared by every instance of this view.
    */
   public static PointF mid = new PointF();
   /**
    * Finger distance when the pinch began; the divisor for the zoom scale.
    */
   float oldDist;

   public static final int NONE = 0;
   public static final int DRAG = 1;
   public static final int ZOOM = 2;
   /**
    * Static like mid, so the gesture mode is shared by every instance.
    */
   public static int mode = NONE;

   // true once the current gesture moved or zoomed, so it is not a click
   private boolean handledTouchAction = false;

	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnSystemUiVisibilityChangeListener(this);
		this.setOnClickListener(this);
		this.setOnTouchListener(this);
	}
	
	public void init(Activity activity, TextView titleTextView) {
		mActivity = activity;
		mTitleView = titleTextView;
		setNavVisibility(true);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mActivity != null) {
			mAddedMenuListener = true;
			ActionBar actionBar = mActivity.getActionBar();
			if (actionBar != null) {
				actionBar.addOnMenuVisibilityListener(this);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAddedMenuListener) {
			ActionBar actionBar = mActivity.getActionBar();
			if (actionBar != null) {
				actionBar.removeOnMenuVisibilityListener(this);
			}
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}
	
	@Override
	public void onClick(View v) {
		// nop
	}

	@Override
	public void onMenuVisibilityChanged(boolean isVisible) {
		mMenusOpen = isVisible;
		setNavVisibility(true);
	}

	@Override
	public void onSystemUiVisibilityChange(int vis) {
		// If navigation was hidden and the new flags show it (the user revealed the bars), the bit
		// is set in diff but clear in vis, so the hide timer is restarted.
		int diff = mLastSystemUiVis ^ vis;
		mLastSystemUiVis = vis;
		if ((diff&SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
				&& (vis&SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
			setNavVisibility(true);
		}
	}

	/**
	 * The layout flags are set in both states on API 16+, so content is laid out the same whether
	 * or not the bars show; hiding adds low profile and hide navigation, plus fullscreen on 16+
	 * and immersive on 19+.
	 */
	void setNavVisibility(boolean visible) {
		int newVis = 0;
		if (Build.VERSION.SDK_INT >= 16) {
			newVis = SYSTEM_UI_FLAG_LAYOUT_STABLE
					| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		if (!visible) {
			
			// Non-important changes in app layout: hiding action bar or status bar
			// Use SYSTEM_UI_FLAG_LAYOUT_STABLE with
			// SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION and/or
			// SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN to help the system minimize the
			// logic required to recalculate your application's layout within
			// the smaller content areas.

			newVis |= SYSTEM_UI_FLAG_LOW_PROFILE
					| SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if (Build.VERSION.SDK_INT >= 16) {
				newVis |= SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= 19) {
				newVis |= SYSTEM_UI_FLAG_IMMERSIVE;
			}
		}
		if (visible) {
			// getHandler is null while the view is detached, and then no hide is scheduled.
			Handler h = getHandler();
			if (h != null) {
				h.removeCallbacks(mNavHider);
				if (!mMenusOpen) {
					h.postDelayed(mNavHider, 2000);
				}
			}
		}
		setSystemUiVisibility(newVis);
		// The title is only ever made visible here, never hidden.
		if (mTitleView != null && visible) {
			mTitleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		ImageView imageView = (ImageView) view;
		// ACTION_MASK strips the pointer index bits so POINTER_DOWN and POINTER_UP match their
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            handledTouchAction = false;
            return true;

         case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            Log.d(TAG, "oldDist=" + oldDist);
            // A second finger under 10 px away leaves the mode at DRAG, avoiding a huge scale from
            // a tiny divisor.
            if (oldDist > 10f) {
               savedMatrix.set(matrix);
               midPoint(mid, event);
               mode = ZOOM;
            }
            handledTouchAction = false;
            return true;

         case MotionEvent.ACTION_UP:
         // Lifting any finger ends the gesture; after a pinch the remaining finger neither drags
         // nor zooms until the next down.
         case MotionEvent.ACTION_POINTER_UP:
             mode = NONE;
             if (!handledTouchAction) {
            	 view.performClick();
             }
             break;

         case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
              matrix.set(savedMatrix);
              matrix.postTranslate(event.getX() - start.x, event.getY()
                     - start.y); // create the transformation in the matrix of points
              // Uses the sum of horizontal and vertical distance: moving 5 px right and 3 px down
              // gives 8, which exceeds 7, so the gesture no longer counts as a click.
              if ((Math.abs(event.getX() - start.x) + Math.abs(event.getY() - start.y)) > 7.0f) {
            	  handledTouchAction = true;
              }
            } else if (mode == ZOOM) {
              // pinch zooming
              float newDist = spacing(event);
              if (newDist > 10f) {
                 matrix.set(savedMatrix);
                 // Example: fingers 100 px apart at the start and 150 px now give scale 1.5,
                 // applied around the midpoint.
                 float scale = (newDist / oldDist); // setting the scaling of the
                    // matrix...if scale > 1 means
                    // zoom in...if scale < 1 means
                    // zoom out
                 matrix.postScale(scale, scale, mid.x, mid.y);
              }
              // Any move in ZOOM mode cancels the click, even when the fingers are too close to
              // rescale.
              handledTouchAction = true;
            }
             break;

         default:
             // Other actions, such as cancel, are not consumed and leave the matrix unchanged.
             return false;
      }

       imageView.setImageMatrix(matrix); // display the transformation on screen
       return true; // indicate event was handled
   }

   /*
    * --------------------------------------------------------------------------
    * Method: spacing Parameters: MotionEvent Returns: float Description:
    * checks the spacing between the two fingers on touch
    * ----------------------------------------------------
    */
   private float spacing(MotionEvent event) {
      // Reads pointers 0 and 1, so it is called only on a second pointer down or a ZOOM move, when
      // at least two fingers are down.
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float)Math.sqrt(x * x + y * y);
   }

   /*
    * --------------------------------------------------------------------------
    * Method: midPoint Parameters: PointF object, MotionEvent Returns: void
    * Description: calculates the midpoint between the two fingers
    * ------------------------------------------------------------
    */
   private void midPoint(PointF point, MotionEvent event) {
      float x = event.getX(0) + event.getX(1);
      float y = event.getY(0) + event.getY(1);
      point.set(x / 2, y / 2);
   }
}
