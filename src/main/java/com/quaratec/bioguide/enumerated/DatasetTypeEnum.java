/*
 * Loads the dataset type table from the bioguide content provider into a static map keyed by id.
 * This happens the first time findByIdCached gets a non-empty result, building each entry with
 * fromCursor. Later lookups read only the map. The six constants are known ids, 1 through 6,
 * usable against the id field without a query.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class DatasetTypeEnum extends AbstractEnum{
    /**
     * Null means not loaded yet; a missing cursor or an empty table leaves it null, so the query
     * runs again next time.
     */
    private static Map<Integer, DatasetTypeEnum> cachedMap = null;

    public int id;
    public String text;

    public static final String TABLE_NAME = "enum_dataset_type";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;

    public static final int STATIC_PARENT = 1;
    public static final int STATIC_CHILD = 2;
    public static final int REGIONAL_CHECKLIST = 3;
    public static final int TAXONOMY = 4;
    public static final int GLOBAL_CHECKLIST = 5;
    public static final int CUSTOM = 6;

    public static DatasetTypeEnum findByIdCached(Context context, int id) {
        DatasetTypeEnum dte = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return dte;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return dte;
            }
            cachedMap = new Hashtable<Integer, DatasetTypeEnum>();
            do {
                DatasetTypeEnum entry = DatasetTypeEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        // Ids absent from the table give null rather than an exception.
        if (cachedMap.containsKey(id))
            dte = cachedMap.get(id);
        return dte;
    }

    public static DatasetTypeEnum fromCursor(Cursor cursor) {
        DatasetTypeEnum entry = new DatasetTypeEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        entry.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        return entry;
    }
}
