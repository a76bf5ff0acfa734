/*
 * Loads the semantic blob type table through the bioguide content provider and caches it in a
 * static map keyed by id. The first findByIdCached call that gets a non-empty cursor builds the
 * map row by row with fromCursor, and later calls only read the map. UNSPECIFIED and RANGE_MAP are
 * known row ids.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class DataBlobSemanticTypeEnum extends AbstractEnum {
    private static Map<Integer, DataBlobSemanticTypeEnum> cachedMap = null;

    public int id;
    public String text;

    public static final String TABLE_NAME = "enum_data_blob_semantic_type";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;
    public static final int UNSPECIFIED = 1;
    public static final int RANGE_MAP = 2;

    /**
     * Returns null if the cursor is missing, the table is empty or id has no row; once the map is
     * built, later table changes are not seen.
     */
    public static DataBlobSemanticTypeEnum findByIdCached(Context context, int id) {
        DataBlobSemanticTypeEnum dbste = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return dbste;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return dbste;
            }
            cachedMap = new Hashtable<Integer, DataBlobSemanticTypeEnum>();
            do {
                DataBlobSemanticTypeEnum entry = DataBlobSemanticTypeEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (cachedMap.containsKey(id))
            dbste = cachedMap.get(id);
        return dbste;
    }

    public static DataBlobSemanticTypeEnum fromCursor(Cursor cursor) {
        DataBlobSemanticTypeEnum entry = new DataBlobSemanticTypeEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        // Throws IllegalArgumentException if the cursor lacks an id or text column.
        entry.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        return entry;
    }
}
