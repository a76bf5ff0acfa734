package com.quaratec.bioguide.taxon;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.TaxonCopyrightedItem;
import com.quaratec.bioguide.ui.BioGuideAbstractFragment;
import com.quaratec.bioguide.ui.CopyrightedItemsAdapter;

import java.util.ArrayList;

public abstract class TaxonAbstractFragment extends BioGuideAbstractFragment
        implements TaxonFragment.OnTaxonLoadedCallback {
    /** Callback interface, implemented by the host Activity */
    public static interface TaxonCallback {
        /** Call getTaxon() on the current, visible TaxonFragment */
        public void getTaxon(TaxonFragment.OnTaxonLoadedCallback callback);

        /** Load a taxon into a new TaxonFragment */
        public void loadTaxon(int taxonId, SearchExpression search,
                String tabType, int tabNr,
                int searchCursorPosition, int searchCursorCount, boolean firstCheckIfExists);

        /** Implemented by host Activities. */
        public void startActivity(Intent intent);
    }

    public static final String TAG = "TaxonAbstractFragment";

    /**
     * Starts empty and is never reassigned, so the size checks in the menu code work before
     * anything is registered.
     */
    protected ArrayList<TaxonCopyrightedItem> mCopyrightedItems = new ArrayList<TaxonCopyrightedItem>(0);
    protected TaxonCallback mTaxonCallback;

    @Override
    public void onAttachFragment(final Context context) {
        try {
            // A host that is not a TaxonCallback fails here, with a message naming the context,
            // instead of failing later when getTaxon is called on the callback.
            mTaxonCallback = (TaxonCallback) (context);
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TaxonCallback");
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Ask the Activity to get the taxon from the Fragment that is in front.
        // The taxon is delivered through onTaxonLoaded().
        mTaxonCallback.getTaxon(this);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem creditsItem = menu.findItem(R.id.menu_taxon_credits);
        if (creditsItem != null) {
            // The entry is visible and enabled only when at least one item is registered; with
            // zero items it is hidden.
            creditsItem.setVisible(mCopyrightedItems.size() > 0);
            creditsItem.setEnabled(mCopyrightedItems.size() > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_taxon_credits:
            // Returning false leaves the selection unhandled when there is nothing to list.
            if (mCopyrightedItems.size() == 0)
                return false;

            final CopyrightedItemsAdapter adapter
                    = new CopyrightedItemsAdapter(getActivity(), getActivity(), mCopyrightedItems);

            final ListView list = new ListView(getActivity());
            list.setAdapter(adapter);

            (new AlertDialog.Builder(getActivity()))
                    .setTitle(R.string.credits_title)
                    .setView(list)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The listener is empty, so the OK button only dismisses the dialog.
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    })
                    .create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void clearCopyrightedItems() {
        mCopyrightedItems.clear();
        // The menu is invalidated so that onPrepareOptionsMenu hides the credits entry. This is
        // skipped when there is no fragment manager.
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.invalidateOptionsMenu();
        }
    }

    protected void registerCopyrightedItem(final TaxonCopyrightedItem item) {
        // Sources are compared with ==. When both refs are non-null, they are compared with
        // equals; otherwise the items themselves are compared with equals. For example, a second
        // item with the same source and ref "a" is ignored, while a null ref falls back to
        // comparing the whole items.
        for (final TaxonCopyrightedItem inList : mCopyrightedItems) {
            // Same source and ref are considered a duplicate
            if ((inList.getSource() == item.getSource())
                    && ((inList.getRef() != null) && (item.getRef() != null)
                    ? inList.getRef().equals(item.getRef())
                    : inList.equals(item))) {
                return;
            }
        }

        mCopyrightedItems.add(item);
        // Only the first addition turns the list from empty to non-empty, so only then does the
        // menu need recomputing.
        if (mCopyrightedItems.size() == 1) {
            final FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.invalidateOptionsMenu();
            }
        }
    }
}
