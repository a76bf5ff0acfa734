package com.quaratec.bioguide.searchitem;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.search.SearchAbstractFragment;
import com.quaratec.bioguide.utils.TreeCursorAdapter;

import java.util.Collection;

/**
 * Multiple-choice search item whose choices form a tree, read from the same cursor with three
 * extra columns: parent id, child count and depth. Checking a parent also checks its descendants,
 * and collapsed branches are hidden in the dialog.
 */
public class SearchHierarchicChoiceItem extends SearchMultipleChoiceItem {
    private static final String TAG = "SearchHierarchicChoiceItem";

    /* Names of the columns in the cursor */
    protected String mColParentId,
                     mColHasChildren,
                     mColHierarchyDepth;

    /* ************************************************************
     * Open constructors.
     * ************************************************************ */

    public SearchHierarchicChoiceItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SearchHierarchicChoiceItem(SearchAbstractFragment hostFragment, String searchExpressionKey, String title, String contentUri, String colName, String colId, String colIcon,
                                      String colParentId, String colHasChildren, String colHierarchyDepth) {
        super(hostFragment, searchExpressionKey, title, contentUri, colName, colId, colIcon, "icon_or_color://", 1.0);
        mColParentId     = colParentId;
        mColHasChildren  = colHasChildren;
        mColHierarchyDepth = colHierarchyDepth;
    }

    /* ************************************************************
     * Changed properties and methods of the inherited class.
     * ************************************************************ */

    /**
     * Inherited from the super class, this returns an adapter to manage the MultiChoiceItems in
     * the dialog.
     **/
    @Override
    protected MultiChoiceAdapter getMultiChoiceAdapter(Cursor data) {
        /* Returns the custom HierarchicChoiceAdapter (defined below), instead of the one from
         * the super class. */
        return new HierarchicChoiceAdapter(this.mHostFragment.getActivity(), data, this.mSearchExpressionValue);
    }

    /**
     * Removes the dividers between the items of the choice list.
     **/
    @Override
    protected void setupChoiceListView(ListView listView) {
        super.setupChoiceListView(listView);
        listView.setDividerHeight(0);
    }

    /**
     * This class takes care of populating the list displayed in the dialog (the choices).
     * It extends the super class, specialising it to manage the hierarchical organisation of the
     * list (with the fold/unfold features, etc.), using the TreeCursorAdapter.
     **/
    protected class HierarchicChoiceAdapter extends MultiChoiceAdapter {

        /**
         * Android requires view types to run from 0 to getViewTypeCount()-1, so these two values
         * must stay 0 and 1 and VIEW_TYPE_COUNT must match.
         */
        private final static int VIEW_TYPE_FULL = 0, VIEW_TYPE_GONE = 1;
        private final static int VIEW_TYPE_COUNT = 2;

        public HierarchicChoiceAdapter(Context context, Cursor c, String checkedIds) {
            super(context, c, checkedIds);
        }

        /**
         * Returns the tree item at the given position, creating it from the cursor row if it
         * does not exist yet.
         * Inherited from the super class.
         **/
        @Override
        protected TreeItem getTreeItem(int cursorPosition, Cursor cursor) {

            /* Get the item from the members */
            TreeItem treeItem = super.getTreeItem(cursorPosition, cursor);

            /* If we can't find it, creates it and adds it to the members */
            if (treeItem == null) {
                /* Uses the adapter's cursor if none was given, and moves it to the position. */
                if (cursor == null) {
                    // The given cursor, or the adapter's own, is moved to cursorPosition, so a
                    // caller must not rely on its cursor staying where it was.
                    cursor = this.getCursor();
                }
                cursor.moveToPosition(cursorPosition);

                /* Read the ids from the cursor */
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(mColId));
                // A NULL parent id is stored as 0, so root rows all share parent 0.
                int parentId = 0;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow(mColParentId))) {
                    parentId = cursor.getInt(cursor.getColumnIndexOrThrow(mColParentId));
                }

                /* Create the new item. */
                treeItem = new HierarchicChoiceTreeItem(cursorPosition, id, parentId);

                /* Stores the tree item in the adapter. */
                this.putTreeItem(treeItem);
            }

            /* Return */
            return treeItem;
        }

        /**
         * A tree item of the hierarchical choice list, collapsed and unlocked by default.
         **/
        protected class HierarchicChoiceTreeItem extends TreeItem {

            /**
             * Creates a tree item for a row of the cursor.
             * @param cursorPosition The position of the row in the cursor.
             * @param id        The id of the current item in the tree (from the DB).
             * @param parentId  The id of the parent (from the DB).
             **/
            public HierarchicChoiceTreeItem(int cursorPosition, int id, int parentId) {
                super();
                this.mId = id;
                this.mPosition = cursorPosition;
                this.mParentId = parentId;
                this.mIsExpanded = false;
                this.mIsLocked = false;
            }
        }

        /**
         * The the number of possible modes of display (see below).
         * Inherited from super class.
         **/
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Returns a different (integer) depending on what mode of display will need to be applied
         * (see below).
         * Inherited from super class.
         **/
        @Override
        public int getItemViewType(int position) {
            // Rows the tree adapter reports as not visible, such as children of a collapsed item,
            // get their own view type. Recycled views then never mix the full layout with the
            // empty one.
            if (this.isVisible(position)) {
                return VIEW_TYPE_FULL;
            }
            else {
                return VIEW_TYPE_GONE;
            }
        }

        /**
         * Creates the appropriate view, according to the type of view (see @link{getItemViewType}.
         * Inherited from super class.
         **/
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            /* Get a layout inflater service */
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            /* Get the appropriate layout for the view type */
            int layoutId;
            // The type is taken from the cursor's current row, so the adapter must have moved the
            // cursor to the row being created.
            switch (this.getItemViewType(cursor.getPosition())) {
                case VIEW_TYPE_FULL:
                    layoutId = R.layout.search_hierarchic_dialog_item;
                    break;
                case VIEW_TYPE_GONE:
                    // Hidden rows inflate an empty layout so that collapsed branches take no room
                    // in the list.
                    layoutId = R.layout.empty_layout;
                    break;
                default:
                    return null;
            }
            return inflater.inflate(layoutId, parent, false);
        }

        /**
         * Assign layout to the retrieved objects and the checking.
         **/
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            /* Retrieves the position. */
            int cursorPosition = cursor.getPosition();

            /* Handles collapsing features */
            int itemViewType = this.getItemViewType(cursorPosition);
            // Hidden rows use the empty layout, which has none of the views below, so nothing is
            // bound for them.
            if (itemViewType != VIEW_TYPE_GONE) {

                /* Handles the checking behaviour using the super method. */
                super.bindView(view, context, cursor);

                /* Handles the indent of the text */
                LinearLayout layoutCore = (LinearLayout)view.findViewById(R.id.search_item_multiple_choice_core);
                // The indent is the depth times the step dimension. For example, depth 2 with a
                // 16px step gives 32px of left padding. Recycled views must always have their
                // padding reset, hence the else branch.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow(mColHierarchyDepth))) {
                    final int hierarchyDepth = cursor.getInt(cursor.getColumnIndexOrThrow(mColHierarchyDepth));
                    float indent = hierarchyDepth*SearchHierarchicChoiceItem.this.getContext().getResources().getDimension(R.dimen.search_hierarchic_choice_hierarchy_step);
                    layoutCore.setPadding(Math.round(indent), 0, 0, 0);
                } else {
                    layoutCore.setPadding(0, 0, 0, 0);
                }

                /* Retrieve the corresponding treeItem */
                final TreeItem treeItem = this.getTreeItem(cursorPosition, cursor);

                /* Handles collapsing features */
                final ImageView imageViewExpand = (ImageView)view.findViewById(R.id.search_item_multiple_choice_item_expand);
                // Both branches set the icon because recycled views keep the previous row's image.
                if (treeItem.isExpanded()) {
                    imageViewExpand.setImageResource(R.drawable.ic_action_collapse);
                } else {
                    imageViewExpand.setImageResource(R.drawable.ic_action_expand);
                }
                int hasChildren = cursor.getInt(cursor.getColumnIndexOrThrow(mColHasChildren));
                // INVISIBLE rather than GONE keeps the space, so labels of leaf rows stay aligned
                // with those of parents.
                imageViewExpand.setVisibility((hasChildren > 0) ? View.VISIBLE : View.INVISIBLE);
                imageViewExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (treeItem.toggleExpanded()) {
                            imageViewExpand.setImageResource(R.drawable.ic_action_collapse);
                        } else {
                            imageViewExpand.setImageResource(R.drawable.ic_action_expand);
                        }
                        // Toggling changes which descendants are visible, so the list is refreshed
                        // to recompute view types.
                        HierarchicChoiceAdapter.this.notifyDataSetChanged();
                    }
                });

                /* Assign layout to the inflated objects */
                String name = cursor.getString(cursor.getColumnIndexOrThrow(mColName));
                TextView textViewLabel = (TextView)view.findViewById(R.id.search_item_multiple_choice_item_textview);
                textViewLabel.setText(name);
            }
        }

        /**
         * Here is the behaviour when the checkbox is changed: checking an item checks all its
         * descendants, unchecking it unchecks them if they were all checked.
         **/
        @Override
        protected void onCheckedChange(int checkedId, int checkedPosition, boolean newChecked) {
            // The base adapter has already stored the new state of the clicked id before this
            // runs.
            super.onCheckedChange(checkedId, checkedPosition, newChecked);
            Cursor cursor = this.getCursor();
            cursor.moveToPosition(checkedPosition);
            // Rows with a child count of 0 are leaves and have no descendants to cascade to.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(mColHasChildren)) != 0) {
                TreeItem checkedTreeItem = this.getTreeItem(checkedPosition, cursor);
                Collection<TreeItem> descendants = checkedTreeItem.getDescendants();
                if (newChecked) {
                    for (TreeItem descendant : descendants) {
                        this.setChecked(descendant.getId(), true);
                    }
                    // The refresh makes the visible descendants redraw their checkboxes with the
                    // new state.
                    this.notifyDataSetChanged();
                } else {
                    // When a parent is unchecked, its descendants are unchecked only if all were
                    // checked. A partial selection made by hand under that parent is kept.
                    boolean allDescendantsChecked = true;
                    for (TreeItem descendant : descendants) {
                        allDescendantsChecked = allDescendantsChecked && this.isChecked(descendant.getId());
                    }
                    if (allDescendantsChecked) {
                        for (TreeItem descendant : descendants) {
                            this.setChecked(descendant.getId(), false);
                        }
                        this.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
