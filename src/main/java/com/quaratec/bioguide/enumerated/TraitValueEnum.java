/*
 * Caches the selectable values of traits in a three-level static map: trait group, then trait id,
 * then value id. findByIdCached fills the map from one query of CONTENT_URI_ALL on its first
 * successful call, then walks the three levels for each lookup and returns null at the first
 * missing key. fromCursor maps one row through the COL_ column names. getListContentUri builds a
 * URI narrowed to one group and trait. Each value also carries a parent id, a children flag and a
 * depth.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class TraitValueEnum extends AbstractEnum {

    /**
     * Column names read by fromCursor; changing one here changes which cursor column each field is
     * taken from.
     */
    public static final String COL_TRAIT_ID = "trait_id";
    public static final String COL_TRAIT_GROUP = "trait_group";
    public static final String COL_VALUE_ID = "value_id";
    public static final String COL_VALUE_NAME = "value_name";
    public static final String COL_VALUE_ABBREV = "value_abbrev";
    public static final String COL_VALUE_ICON = "value_icon";
    public static final String COL_VALUE_HINT = "value_hint";
    public static final String COL_VALUE_SORT = "value_sort";
    public static final String COL_VALUE_PARENT = "value_parent_id";
    public static final String COL_VALUE_HAS_CHILDREN = "value_has_children";
    public static final String COL_VALUE_HIERARCHY_DEPTH = "value_hierarchy_depth";

    public static final String TABLE_NAME = "enum_trait_value";
    public static final String CONTENT_URI_ALL = "content://bioguide/enum/value_name/" + TABLE_NAME;
    /**
     * Path pieces appended in order: the group number follows CONTENT_URI_ID1 and the trait number
     * follows CONTENT_URI_ID2.
     */
    public static final String CONTENT_URI_ID1 =  CONTENT_URI_ALL + "/trait_group/";
    public static final String CONTENT_URI_ID2 = "/trait_id/";
    public static final String CONTENT_URI_ID3 = "/value_id/";

    public int traitId;
    public int traitGroup;
    public int valueId;
    public String valueName;
    public String valueAbbrev;
    public String valueIcon;
    public String valueHint;
    public String valueSort;
    public int valueParentId;
    public boolean valueHasChildren;
    public int hierarchyDepth;

    /**
     * Keys by level are trait group, trait id and value id. The map is null until the first query
     * returns rows and is not reloaded after that.
     */
    private static Map<Integer, Map<Integer, Map<Integer, TraitValueEnum>>> cached = null;

    public static String getListContentUri(int traitGroup, int traitId) {
        return CONTENT_URI_ID1 + String.valueOf(traitGroup) + CONTENT_URI_ID2 + traitId;
    }

    public static TraitValueEnum findByIdCached(Context context, int traitGroup, int traitId, int valueId) {
        TraitValueEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI_ALL);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // With no cursor or no rows, null is returned and the map stays unset, so the next
            // call retries the query.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, Map<Integer, Map<Integer, TraitValueEnum>>>();

            do {
                TraitValueEnum entry = fromCursor(cursor);

                if (!cached.containsKey(entry.traitGroup)) {
                    // A group's middle map is created the first time one of its rows is seen.
                    cached.put(entry.traitGroup, new Hashtable<Integer, Map<Integer, TraitValueEnum>>(1));
                }
                // This is read after the put above, so it is never null here.
                Map<Integer, Map<Integer, TraitValueEnum>> trait = cached.get(entry.traitGroup);

                if (!trait.containsKey(entry.traitId)) {
                    trait.put(entry.traitId, new Hashtable<Integer, TraitValueEnum>(1));
                }
                // A repeated value id within the same group and trait replaces the earlier row;
                // equal value ids under different traits are kept apart.
                trait.get(entry.traitId).put(entry.valueId, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Each level is checked before descending, so an unknown group, trait or value yields null
        // instead of a NullPointerException.
        if (cached.containsKey(traitGroup)) {
            Map<Integer, Map<Integer, TraitValueEnum>> trait = cached.get(traitGroup);
            if (trait.containsKey(traitId)) {
                Map<Integer, TraitValueEnum> value = trait.get(traitId);
                if (value.containsKey(valueId)) {
                    ret = value.get(valueId);
                }
            }
        }
        return ret;
    }

    public static TraitValueEnum fromCursor(Cursor cursor) {
        TraitValueEnum tv = new TraitValueEnum();
        tv.traitId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TRAIT_ID));
        tv.traitGroup = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TRAIT_GROUP));
        tv.valueId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_VALUE_ID));
        tv.valueName = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE_NAME));
        tv.valueAbbrev = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE_ABBREV));
        tv.valueIcon = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE_ICON));
        tv.valueHint = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE_HINT));
        tv.valueSort = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE_SORT));
        tv.valueParentId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_VALUE_PARENT));
        // Only positive values count as true here, so 0 and negative values give false.
        tv.valueHasChildren = cursor.getInt(cursor.getColumnIndexOrThrow(COL_VALUE_HAS_CHILDREN)) > 0;
        tv.hierarchyDepth = cursor.getInt(cursor.getColumnIndexOrThrow(COL_VALUE_HIERARCHY_DEPTH));
        return tv;
    }
}
