/*
 * Checks the dataset catalogue through the launcher screen, with the host and server that Sample
 * sets up. The first refresh must list the server's three datasets. A later refresh after
 * publishUpdate must keep the installed dataset and the favourites entry. Both tests wait on
 * screen or database state rather than fixed delays.
 */
package com.quaratec.bioguide.datasets;

import static com.quaratec.bioguide.Sample.BIRDS;
import static com.quaratec.bioguide.Sample.waitFor;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.database.BioGuideDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatasetCatalogueTest {

    @Test
    public void refreshListsTheServersDatasets() throws Exception {
        DatasetListActivity list = Sample.start();
        ListView rows = list.findViewById(R.id.dataset_list_dataset_list_view);
        // The adapter count includes header and footer views, so the rows between them must be
        // exactly the three datasets. The titles are sorted before comparing, so the list's own
        // order does not matter.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == rows.getHeaderViewsCount() + 3 + rows.getFooterViewsCount());
        List<String> names = new ArrayList<>();
        ListAdapter adapter = rows.getAdapter();
        for (int i = rows.getHeaderViewsCount(); i < adapter.getCount() - rows.getFooterViewsCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, rows).findViewById(R.id.dataset_list_title)).getText().toString());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("Forest trees", "Garden birds", "Mushrooms"), names);
    }

    @Test
    public void laterRefreshKeepsTheFavourites() throws Exception {
        Sample.install(false, BIRDS);
        // Marking taxon 104 of the birds dataset brings a favourites entry into the installed
        // datasets. After the update and refresh, that entry must still follow Garden birds in
        // this order.
        BioGuideDbHelper.getInstance(RuntimeEnvironment.getApplication()).setTaxonMarked(104, true);
        Sample.server.publishUpdate();
        DatasetListActivity list = Sample.refreshCatalogue();
        List<String> installed = new ArrayList<>();
        try (Cursor cursor = list.getContentResolver().query(Uri.parse("content://bioguide/bioguide_dataset_installed"), null, null, null, null)) {
            while (cursor.moveToNext()) installed.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        assertEquals(Arrays.asList("Garden birds", list.getString(R.string.uni_favourites)), installed);
    }
}
