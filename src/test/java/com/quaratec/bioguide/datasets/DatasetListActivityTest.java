package com.quaratec.bioguide.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatasetListActivityTest {

    @Test
    public void launcherShowsIntroAndGroupGrid() throws Exception {
        DatasetListActivity activity = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.dataset_list_dataset_list_view);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getHeaderViewsCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
        TextView heading = activity.findViewById(R.id.dataset_list_heading);
        assertEquals(activity.getString(R.string.dataset_list_intro_heading), heading.getText().toString());
        assertEquals(View.VISIBLE, heading.getVisibility());
        GridLayout grid = activity.findViewById(R.id.dataset_list_group_grid_layout);
        assertEquals(4, grid.getChildCount());
        View birds = grid.getChildAt(0).findViewById(R.id.intro_item_image_view);
        assertEquals("icon://enum_dataset_group/birds.png", birds.getTag());
        assertEquals("Birds", birds.getContentDescription());
        TextView header = activity.findViewById(R.id.dataset_list_title);
        assertEquals(activity.getString(R.string.dataset_list_installed_datasets), header.getText().toString());
        assertTrue(list.getAdapter().isEmpty());
    }
}
