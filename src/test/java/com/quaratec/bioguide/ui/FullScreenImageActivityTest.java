/*
 * Checks the full-screen image screen under Robolectric: it installs the bird sample, opens a
 * taxon's Media tab, clicks the first thumbnail and builds the activity from the intent that click
 * started. It then sends synthetic touches through touch() and reads the image matrix through
 * matrix() to check three things: a one-finger drag translates, a two-finger spread scales around
 * the pinch midpoint, and a plain tap finishes the activity.
 */
package com.quaratec.bioguide.ui;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.quaratec.bioguide.Sample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.Taxa;
import com.quaratec.bioguide.taxon.TaxonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenImageActivityTest {

    /** A touch event with one pointer per x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // One pointer per x, y pair, so an odd trailing value is ignored.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Ids equal the pointer indexes, so the index packed into a POINTER_DOWN or POINTER_UP
            // action names the matching pair.
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Sent through dispatchTouchEvent so the view handles it as a real touch; pressure and
        // size are 1, precision is 1, and all flags are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] matrix(ImageView image) {
        // Row-major 3x3: scaleX, skewX, transX, skewY, scaleY, transY and the perspective row.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void aMediaImageOpensFullScreenDragsPinchesAndClosesOnATap() throws Exception {
        Sample.install(true, Sample.BIRDS);
        Taxa.sound();
        TaxonActivity detail = Taxa.detail(Taxa.list(null), 3);
        ListView media = Taxa.tab(detail, "Media").findViewById(R.id.taxon_media_listview);
        ImageView thumbnail = Taxa.row(media, 0).findViewById(R.id.taxon_media_thumb_imageview);
        waitFor(() -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        FullScreenImageActivity screen = Robolectric.buildActivity(FullScreenImageActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("Great tit on a branch\nAuthor: BioGuide sample", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
        ImageView image = screen.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);

        touch(image, ACTION_DOWN, 100, 100); // drag by (30, 40)
        touch(image, ACTION_MOVE, 130, 140);
        touch(image, ACTION_UP, 130, 140);
        assertArrayEquals(new float[]{1, 0, 30, 0, 1, 40, 0, 0, 1}, matrix(image), 0.01f);
        // Shifts pointer index 1 into the action's index bits.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT; // pinch from 100 to 200 px apart around (150, 100)
        touch(image, ACTION_DOWN, 100, 100);
        touch(image, ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        touch(image, ACTION_MOVE, 50, 100, 250, 100);
        touch(image, ACTION_POINTER_UP | second, 50, 100, 250, 100);
        touch(image, ACTION_UP, 50, 100);
        // A spread from 100 to 200 px gives scale 2 about (150, 100), so transX = 2 * 30 - 150 =
        // -90 and transY = 2 * 40 - 100 = -20.
        assertArrayEquals(new float[]{2, 0, 2 * 30 - 150, 0, 2, 2 * 40 - 100, 0, 0, 1}, matrix(image), 0.01f);
        assertFalse(screen.isFinishing());

        // A down and up at one point with no move between them.
        touch(image, ACTION_DOWN, 10, 10); // a tap
        touch(image, ACTION_UP, 10, 10);
        assertTrue(screen.isFinishing());
    }
}
