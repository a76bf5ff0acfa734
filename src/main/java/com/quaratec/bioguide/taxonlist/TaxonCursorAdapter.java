/*
 * Adapts a cursor of taxa into a collapsible tree list, keeping one TaxonTreeItem per row in the
 * TreeCursorAdapter base, whose expansion state decides which rows are visible. Each row gets one
 * of three layouts. A full row shows a thumbnail, names, rank and a mark icon. A taxon with
 * children below the species rank value gets an indented heading. Rows hidden by a collapsed
 * ancestor, or whose rank is not displayed, get an empty layout. Tree items are built lazily from
 * the cursor on first lookup and then reused, so expand and mark state survive rebinding. Clicks
 * on full rows go to the listeners passed in, with the row position and taxon id.
 */
package com.quaratec.bioguide.taxonlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.TaxonomicRankEnum;
import com.quaratec.bioguide.tables.TaxonAbstract;
import com.quaratec.bioguide.ui.ImageLoadingAsyncTask;
import com.quaratec.bioguide.utils.TreeCursorAdapter;

public class TaxonCursorAdapter extends TreeCursorAdapter implements FilterQueryProvider {
    public static final String TAG = "TaxonCursorAdapter";
    private static final int VIEW_TYPE_FULL = 0;
    private static final int VIEW_TYPE_HEADING = 1;
    private static final int VIEW_TYPE_GONE = 2;
    private static final int VIEW_TYPE_COUNT = 3;
    private Context mContext = null;
    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;

    /**
     * Adds a mark flag to the base tree item. It starts from whether the taxon is in the custom
     * dataset and can then be changed without touching the cursor.
     */
    protected class TaxonTreeItem extends TreeItem {
        protected boolean mIsMarked = false;

        public TaxonTreeItem(int position, TaxonAbstract ta) {
            super();
            mId = ta.id;
            mPosition = position;
            mParentId = ta.parentId;
            // Both branches start expanded, so the whole tree is open at first. Taxa whose rank is
            // not displayed are additionally flagged as locked, since their own row is gone and
            // only their children show.
            if (!shouldRankBeDisplayed(ta)) {
                mIsExpanded = true;
                mIsLocked = true;
            } else {
                mIsExpanded = true;
                mIsLocked = false;
            }
            mIsMarked = ta.isInCustomDataset;
        }

        public boolean isMarked() {
            return mIsMarked;
        }

        /**
         * Returns the previous value so the caller can tell whether the mark actually changed.
         */
        public boolean setMarked(boolean marked) {
            boolean old = mIsMarked;
            mIsMarked = marked;
            return old;
        }
    }

    public TaxonCursorAdapter(Context context, Cursor cursor, int flags, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener) {
        super(context, cursor, flags);

        mContext = context;
        mOnItemClickListener = onItemClickListener;
        mOnItemLongClickListener = onItemLongClickListener;
    }

    /**
     * A rank counts as displayed only when the cached lookup finds it and its importance is 0 or
     * 1. An unknown rank yields false, which later makes the row gone.
     */
    private boolean shouldRankBeDisplayed(TaxonAbstract ta) {
        TaxonomicRankEnum rank = TaxonomicRankEnum.findByIdKingdomCached(mContext, ta.taxonomicRank, ta.taxonomicKingdom);

        return (rank != null && rank.importance <= 1);
    }

    /**
     * Returns the taxon id only when the mark flipped, and 0 otherwise. For example, marking an
     * already marked row returns 0, and so does a position with no tree item.
     */
    public int setMarked(int position, boolean newIsMarked) {
        TaxonTreeItem thisItem = (TaxonTreeItem) getTreeItem(position, null);
        if (thisItem != null) {
            boolean oldIsMarked = thisItem.setMarked(newIsMarked);
            if (oldIsMarked != newIsMarked) {
                return thisItem.getId();
            }
        }
        return 0;
    }

    @Override
    protected TreeItem getTreeItem(int position, Cursor cursor) {
        // On a miss in the base store, the item is built from the cursor row at this position and
        // stored with putTreeItem. Later calls then get the same object and its state.
        TreeItem treeItem = super.getTreeItem(position, cursor);
        if (treeItem == null) {
            if (cursor == null) {
                // Callers outside a bind pass null, so the adapter's own cursor is moved to the
                // position.
                cursor = getCursor();
            }
            cursor.moveToPosition(position);
            TaxonAbstract ta = TaxonAbstract.fromCursor(cursor);
            treeItem = new TaxonTreeItem(position, ta);
            putTreeItem(treeItem);
        }
        return treeItem;
    }

    @Override
    public int getViewTypeCount() {
        // Three view types keep the list from recycling an empty gone-row view for a full or
        // heading row, or the other way round.
        return VIEW_TYPE_COUNT;
    }

    // Returns appropriate View type for given position
    private int getItemViewType(TaxonAbstract ta, int position) {
        // Hidden rows and rows with a non-displayed rank are gone. Otherwise a taxon with children
        // and a rank value below RANK_SPECIES is a heading, and anything without children is a
        // full row whatever its rank.
        return (!isVisible(position) || !shouldRankBeDisplayed(ta) ? VIEW_TYPE_GONE : (ta.hasChildren && ta.taxonomicRank < TaxonomicRankEnum.RANK_SPECIES ? VIEW_TYPE_HEADING : VIEW_TYPE_FULL));
    }

    @Override
    public int getItemViewType(int position) {
        // Get the item corresponding to this position
        Cursor cursor = (Cursor) getItem(position);
        TaxonAbstract ta = TaxonAbstract.fromCursor(cursor);
        return getItemViewType(ta, position);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TaxonAbstract ta = TaxonAbstract.fromCursor(cursor);
        switch (getItemViewType(ta, cursor.getPosition())) {
            case VIEW_TYPE_FULL:
                view = inflater.inflate(R.layout.taxonlist_full_item, parent, false);
                break;
            case VIEW_TYPE_HEADING:
                view = inflater.inflate(R.layout.taxonlist_heading_item, parent, false);
                break;
            case VIEW_TYPE_GONE:
                view = inflater.inflate(R.layout.empty_layout, parent, false);
                break;
        }
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // Pointer to the taxon that will be in this view
        final TaxonAbstract ta = TaxonAbstract.fromCursor(cursor);
        final int position = cursor.getPosition();

        int viewType = getItemViewType(ta, position);

        // Gone rows use the empty layout, which has none of the views looked up below.
        if (viewType == VIEW_TYPE_GONE) {
            return;
        }

        final ImageView expandButton = (ImageView) view.findViewById(R.id.taxonlist_expand);
        // The bind cursor already sits at this position, so a missing tree item is built from this
        // same row.
        final TaxonTreeItem treeItem = (TaxonTreeItem) getTreeItem(position, cursor);
        if (treeItem.isExpanded()) {
            expandButton.setImageResource(R.drawable.ic_action_collapse);
        } else {
            expandButton.setImageResource(R.drawable.ic_action_expand);
        }
        // Both the heading and the full layout hold the expand button. It is hidden for taxa
        // without children.
        expandButton.setVisibility((ta.hasChildren ? View.VISIBLE : View.GONE));
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (treeItem.toggleExpanded()) {
                    expandButton.setImageResource(R.drawable.ic_action_collapse);
                } else {
                    expandButton.setImageResource(R.drawable.ic_action_expand);
                }
                // Toggling changes which later rows are visible, so every row's view type must be
                // recomputed and rebound.
                notifyDataSetChanged();
            }
        });

        TaxonomicRankEnum rank = TaxonomicRankEnum.findByIdKingdomCached(context, ta.taxonomicRank, ta.taxonomicKingdom);
        if (viewType == VIEW_TYPE_HEADING) {
            // Indent heading according to taxon depth
            LinearLayout layoutCore = (LinearLayout) view.findViewById(R.id.taxonlist_layout_core);
            // Left padding is depth times the step dimension, so depth 3 with a 16px step gives
            // 48px.
            layoutCore.setPadding(Math.round(ta.depth * mContext.getResources().getDimension(R.dimen.taxonlist_hierarchy_step)), 0, 0, 0);

            TextView textView = (TextView) view.findViewById(R.id.taxonlist_name);
            String text;
            if (ta.commonName != null && !ta.commonName.equals("")) {
                text = ta.commonName + " (" + ta.scientificName + ")";
                // Only importance 0 or 1 reaches here. Importance 0 omits the rank suffix, and
                // importance 1 appends it after " - ".
                if (rank != null && rank.importance  != 0) {
                    text += " - " + rank.getNormalizedRankName();
                }
            } else {
                text = ta.scientificName;
                if (rank != null && rank.importance != 0) {
                    text += " - " + rank.getNormalizedRankName();
                }
            }
            textView.setText(text);
        } else {
            ImageView imageView = (ImageView) view.findViewById(R.id.taxon_list_image);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.getBoolean("pref_ui_taxonlist_large_icons", false)) {
                // The large-icons preference doubles both thumbnail dimensions, so a 48×48
                // thumbnail slot becomes 96×96.
                int width = Math.round(context.getResources().getDimension(R.dimen.list_thumb_width) * 2);
                int height = Math.round(context.getResources().getDimension(R.dimen.list_thumb_height) * 2);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (width, height);
                imageView.setLayoutParams(layoutParams);
            }
            // Also clears any bitmap left in a recycled row before the asynchronous load fills it.
            imageView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)); // To make ImageView transparent

            if (ta.thumbnail != null) {
                // The tag is set before the task starts. Rows without a thumbnail get a null tag
                // and no task, so a recycled view keeps no stale key.
                imageView.setTag(ta.getThumbTag());
                new ImageLoadingAsyncTask(context, imageView, ImageLoadingAsyncTask.MODE_LIST_THUMBNAIL).execute();
            } else {
                imageView.setTag(null);
            }

            // The whole row is clickable
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The parent argument is null, so listeners must not rely on it. Position and
                    // taxon are captured at bind time, so a recycled view reports the row it
                    // currently shows.
                    mOnItemClickListener.onItemClick(null, view, position, ta.id);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mOnItemLongClickListener.onItemLongClick(null, view, position, ta.id);
                }
            });

            TextView scientificNameTextView = (TextView) view.findViewById(R.id.taxon_list_scientific_name);
            TextView commonNameTextView = (TextView) view.findViewById(R.id.taxon_list_common_name);
            // With a common name, that name fills the main line and the scientific name the
            // secondary one. Without it, the scientific name moves to the common-name view and the
            // other view is blanked.
            if (ta.commonName != null && !ta.commonName.equals("")) {
                scientificNameTextView.setText(ta.scientificName);
                commonNameTextView.setText(ta.commonName);
            } else {
                scientificNameTextView.setText("");
                commonNameTextView.setText(ta.scientificName);
            }

            TextView rankTextView = (TextView) view.findViewById(R.id.taxon_list_rank);
            if (rank == null) {
                rankTextView.setText("");
            } else {
                rankTextView.setText(rank.name.toLowerCase());
            }

            ImageView markedImageView = (ImageView) view.findViewById(R.id.taxonlist_favourite);
            // The mark comes from the tree item, not the cursor, so a change made through
            // setMarked shows on the next bind without requerying.
            markedImageView.setVisibility(treeItem.isMarked() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // An empty or null constraint keeps the current cursor. Any non-empty constraint returns
        // null.
        if (constraint == null || constraint.length() == 0) {
            return getCursor();
        } else {
            return null;
        }
    }
}
