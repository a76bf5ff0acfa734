package com.quaratec.bioguide.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.tables.TaxonCopyrightedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CopyrightedItemsAdapterTest {

    /**
     * Builds a TaxonBlob with formalType fixed at 3 and the given credit fields; nulls and zeros
     * stand for missing credits.
     */
    private static TaxonBlob blob(String description, String author, int source, int license) {
        TaxonBlob blob = new TaxonBlob();
        blob.formalType = 3;
        blob.description = description;
        blob.author = author;
        blob.source = source;
        blob.license = license;
        return blob;
    }

    @Test
    public void aRowRecycledFromAnItemWithoutCreditsShowsTheNextItemsCredits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<TaxonCopyrightedItem> items = new ArrayList<>();
        items.add(blob(null, null, 0, 0));
        items.add(blob("Photo", "A. Author", 17, 1));
        // The activity is passed twice, filling both context parameters of the constructor.
        CopyrightedItemsAdapter adapter = new CopyrightedItemsAdapter(activity, activity, items);
        ListView list = new ListView(activity);
        // the list view hands the first item's row back to the adapter for the second item
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        int[] lines = {R.id.copyrighted_item_dialog_item_title, R.id.copyrighted_item_dialog_item_author,
                R.id.copyrighted_item_dialog_item_source, R.id.copyrighted_item_dialog_item_license};
        for (int id : lines) {
            TextView line = row.findViewById(id);
            // The line's text is the failure message, so a failing assertion shows which credit
            // line stayed hidden.
            assertEquals(line.getText().toString(), View.VISIBLE, line.getVisibility());
        }
    }
}
