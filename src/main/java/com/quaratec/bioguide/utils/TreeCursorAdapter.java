/*
 * Base for a CursorAdapter that shows rows as a collapsible tree: subclasses build TreeItem
 * objects and register them with putTreeItem, keyed both by list position and by id. A parent id
 * resolves to a position through mPositionById, then to the item through mTree. Visibility,
 * descendant lookup and bulk expand or collapse all climb parent chains and rely on each subtree
 * following its root contiguously.
 */
package com.quaratec.bioguide.utils;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public abstract class TreeCursorAdapter extends CursorAdapter {

    /**
     * Maps list position to item; mPositionById maps item id to position. Both are created lazily
     * in getTreeItem and set to null by swapCursor, so putTreeItem needs a getTreeItem call first.
     */
    private HashMap<Integer, TreeItem> mTree;
    private HashMap<Integer, Integer> mPositionById;


    protected abstract class TreeItem {
        protected int mId;
        protected int mParentId;
        protected int mPosition;
        protected boolean mIsExpanded;
        protected boolean mIsLocked;

        public TreeItem getParent() {
            // A parent id of zero or less, or one never registered, makes this item a root.
            return mParentId > 0 && mPositionById.containsKey(mParentId) ?
                    mTree.get(mPositionById.get(mParentId)) : null;
        }

        public int getId() {
            return mId;
        }

        public Collection<TreeItem> getDescendants() {
            Collection<TreeItem> result = new ArrayList<>();
            TreeItem currentItem;
            // Example: rows A(0), B(1, parent A), C(2, parent B), D(3, root) give A the
            // descendants B and C; the climb from D reaches null and ends the scan.
            for (int i=this.mPosition + 1; i < getCount(); i++) {
                currentItem = getTreeItem(i, null);
                TreeItem parent = currentItem;
                while (true) {
                    parent = parent.getParent();
                    // Descendants are contiguous, so the first non-descendant ends the search
                    if (parent == null) return result;
                    if (parent.mPosition == this.mPosition) {
                        result.add(currentItem);
                        break;
                    }
                }

            }
            return result;
        }

        public boolean isExpanded() {
            return mIsExpanded;
        }

        public boolean toggleExpanded() {
            // A locked item keeps its state; the returned value is the state after the attempt.
            if (!mIsLocked) mIsExpanded = !mIsExpanded;
            return mIsExpanded;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    protected void putTreeItem(TreeItem treeItem) {
        // Registering a new item at a used position replaces it in mTree, while the old id still
        // maps to that position.
        mTree.put(treeItem.mPosition, treeItem);
        mPositionById.put(treeItem.mId, treeItem.mPosition);
    }

    /**
     * The cursor argument is not read here; callers in this class pass null.
     */
    protected TreeItem getTreeItem(int position, Cursor cursor) {
        /* Cursor is position-synchronized and cursor item (Category, Article...) that
        * points to it is populated with TreeItem data (data like ParentId and such.) */

        // A lazy object initialization
        if (mTree == null || mPositionById == null) {
            mTree = new HashMap<>();
            mPositionById = new HashMap<>();
        }

        // Returns null if no TreeItem has been created for this position yet
        return mTree.containsKey(position) ? mTree.get(position) : null;
    }

    public TreeCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Dropping both maps forces subclasses to register items again for the new rows.
        Cursor oldCursor = super.swapCursor(newCursor);

        // Reset the whole tree results
        mTree = null;
        mPositionById = null;

        // Force new data population as fast as possible
        notifyDataSetChanged();

        return oldCursor;
    }

    protected boolean isVisible(int position) {
        TreeItem currentItem = getTreeItem(position, getCursor());
        while (true) {
            TreeItem parent = currentItem.getParent();
            // Roots are always visible; any collapsed ancestor hides the row.
            if (parent == null) return true;
            if (!parent.isExpanded()) return false;
            currentItem = parent;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void expandOrCollapseAllDescendants(int position, boolean isExpanded) {
        TreeItem thisItem = getTreeItem(position, null);
        // The lock guards only each item's own flag: a locked descendant is skipped, but rows
        // below it are still updated, since every row climbs its own ancestor chain.
        if (!thisItem.mIsLocked) {
            thisItem.mIsExpanded = isExpanded;
        }

        if (position + 1< getCount())
            for (int i = position + 1; i < getCount(); i++) {
                TreeItem currentItem = getTreeItem(i, null);
                if (currentItem.mIsLocked) continue;
                TreeItem parent = currentItem;
                while (true) {
                    parent = parent.getParent();
                    // Reached an item outside the subtree, no more descendants follow
                    if (parent == null) return;
                    if (parent.mPosition == thisItem.mPosition) {
                        currentItem.mIsExpanded = isExpanded;
                        break;
                    }
                }
            }
    }
}
