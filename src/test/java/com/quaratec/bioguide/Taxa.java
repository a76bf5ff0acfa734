package com.quaratec.bioguide;

import static com.quaratec.bioguide.Sample.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.quaratec.bioguide.taxon.TaxonActivity;
import com.quaratec.bioguide.taxonlist.TaxonListActivity;
import com.quaratec.bioguide.ui.BioGuideFragmentPagerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper for the taxon screens: the list (TaxonListActivity) and the detail (TaxonActivity) opened with the
 * intents the app sends. Rows of the whole "Garden birds" list, by common name: 0 Birds, 1 Common blackbird,
 * 2 Eurasian blue tit, 3 Great tit, 4 Perching birds, 5 Thrushes, 6 Tits.
 */
public final class Taxa {
    private Taxa() {
    }

    /** The taxon list opened with the intent (null: the whole list, no search), once its rows have arrived. */
    public static TaxonListActivity list(Intent intent) throws Exception {
        TaxonListActivity list = Robolectric.buildActivity(TaxonListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.taxon_list);
        waitFor(() -> rows.getCount() > 0);
        return list;
    }

    /** The list's row at a position, scrolled into view. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        Sample.idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row of the list and opens the detail screen with the intent the tap sends, once the taxon has arrived. */
    public static TaxonActivity detail(TaxonListActivity list, int position) throws Exception {
        row(list.findViewById(R.id.taxon_list), position).performClick();
        TaxonActivity detail = Robolectric.buildActivity(TaxonActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ViewPager pager = detail.findViewById(R.id.taxon_viewpager);
        waitFor(() -> pager.getAdapter().getCount() > 0);
        return detail;
    }

    /** Taps the tab with the title; returns the page it shows. */
    public static View tab(TaxonActivity detail, String title) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.taxon_sliding_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) {
                tabs.getChildAt(i).performClick();
            }
        }
        Sample.idle();
        ViewPager pager = detail.findViewById(R.id.taxon_viewpager);
        return ((BioGuideFragmentPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    /** The menu the screen's action bar shows. */
    public static Menu menu(Activity activity) {
        Toolbar bar = activity.findViewById(activity.getResources().getIdentifier("android:id/action_bar", null, null));
        return bar.getMenu();
    }

    /** Host part: the media player gets the duration of the sample sound (50 ms), as a device reads it from the file. */
    public static void sound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }
}
