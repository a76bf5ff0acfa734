/*
 * Robolectric tests of the launcher screen's first look and of the startup checks it makes from
 * the package's install times. installed returns the package record Robolectric keeps, so a test
 * can set its first-install and last-update times before building the activity. birdsPublished
 * reads the stored publish time of the birds dataset through the content provider. The catalogue
 * tests publish a server update and wait until that stored time grows by one day (86400000
 * milliseconds), which shows the app fetched the catalogue again.
 */
package com.quaratec.bioguide.datasets;

import static com.quaratec.bioguide.Sample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.database.BioGuideInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DatasetListActivityTest {

    /** Host part: the app's package as the device records its install. */
    private static PackageInfo installed() {
        Application app = RuntimeEnvironment.getApplication();
        // The mutable record is the one the package manager hands to the app, so times written to
        // it are what the app's startup checks read.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /** The server_date_published that the app keeps for Garden birds. */
    private static long birdsPublished() {
        // Queries a single dataset row by id; try-with-resources closes the cursor, and
        // getColumnIndexOrThrow throws if the column is absent rather than reading a wrong index.
        try (Cursor birds = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://bioguide/bioguide_dataset/id/" + Sample.BIRDS), null, null, null, null)) {
            birds.moveToFirst();
            return birds.getLong(birds.getColumnIndexOrThrow("server_date_published"));
        }
    }

    @Test
    public void launcherShowsIntroAndGroupGrid() throws Exception {
        DatasetListActivity activity = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.dataset_list_dataset_list_view);
        // Polls up to 200 times at 50 ms, about 10 seconds in all, idling the main looper each
        // time so background loading can post its result. Polling stops once the list has an
        // adapter and at least one header.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getHeaderViewsCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
        TextView heading = activity.findViewById(R.id.dataset_list_heading);
        assertEquals(activity.getString(R.string.dataset_list_intro_heading), heading.getText().toString());
        assertEquals(View.VISIBLE, heading.getVisibility());
        GridLayout grid = activity.findViewById(R.id.dataset_list_group_grid_layout);
        // Four group buttons are expected; the first is birds, and its icon path is kept as the
        // image view's tag.
        assertEquals(4, grid.getChildCount());
        View birds = grid.getChildAt(0).findViewById(R.id.intro_item_image_view);
        assertEquals("icon://enum_dataset_group/birds.png", birds.getTag());
        assertEquals("Birds", birds.getContentDescription());
        TextView header = activity.findViewById(R.id.dataset_list_title);
        assertEquals(activity.getString(R.string.dataset_list_installed_datasets), header.getText().toString());
        assertTrue(list.getAdapter().isEmpty());
    }

    @Test
    public void anInstallFromBeforeMay2016ShowsTheChangeLogOnce() throws Exception {
        // An early first install time makes the launcher show the change log dialog during setup.
        installed().firstInstallTime = new GregorianCalendar(2016, Calendar.APRIL, 1).getTimeInMillis();
        ActivityController<DatasetListActivity> launcher = Robolectric.buildActivity(DatasetListActivity.class).setup();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 0.5.5", shadowOf(log).getTitle().toString());
        assertEquals(launcher.get().getString(R.string.app_changelog_0_5), shadowOf(log).getMessage().toString());
        log.dismiss();
        // Pausing and resuming must not show the dialog again, so the latest recorded dialog is
        // still the same dismissed instance.
        launcher.pause().resume();
        assertSame(log, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAppUpdateAfterTheLastCatalogueCheckRefreshesTheCatalogue() throws Exception {
        Application app = Sample.start().getApplication();
        long before = birdsPublished();
        Sample.server.publishUpdate();
        // Setting the last update one millisecond after the stored last catalogue check makes the
        // app update newer than the check, which is expected to trigger a catalogue refresh at
        // launch.
        installed().lastUpdateTime = Long.parseLong(BioGuideInfo.findByKeyCached(app, "last_datasets_list_check")) + 1;
        Robolectric.buildActivity(DatasetListActivity.class).setup();
        waitFor(() -> birdsPublished() == before + 86400000L);
    }

    @Test
    public void aCatalogueCheckedTwoDaysAgoOnMobileDataOffersRefresh() throws Exception {
        Application app = Sample.start().getApplication();
        long before = birdsPublished(), now = System.currentTimeMillis();
        // Both install times are moved 30 days back so neither counts as recent; only the last
        // check, set two days back, is left to decide whether refresh is offered.
        installed().firstInstallTime = installed().lastUpdateTime = now - 30 * 86400000L;
        BioGuideInfo.upsert(app, "last_datasets_list_check", String.valueOf(now - 2 * 86400000L));
        Sample.server.publishUpdate();
        DatasetListActivity group = Sample.birdsGroup();
        // The refresh item must be visible in the group screen's menu, and clicking it is what the
        // following wait checks.
        assertTrue(shadowOf(group).getOptionsMenu().findItem(R.id.dataset_list_refresh).isVisible());
        shadowOf(group).clickMenuItem(R.id.dataset_list_refresh);
        waitFor(() -> birdsPublished() == before + 86400000L);
    }
}
