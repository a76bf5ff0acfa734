/*
 * Reads the formal blob type table from the bioguide content provider into objects and keeps them
 * in a static map keyed by id. findByIdCached fills that map on its first successful call by
 * walking the whole cursor through fromCursor. Every later lookup is then served from memory
 * without querying again. The int constants are row ids that can be compared against the id field
 * without a lookup.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class DataBlobFormalTypeEnum extends AbstractEnum {
    /**
     * Shared by all lookups; it stays null after a missing cursor or an empty table, so the next
     * call retries the query.
     */
    private static Map<Integer, DataBlobFormalTypeEnum> cachedMap = null;

    public int id;
    public String name;

    public static final String TABLE_NAME = "enum_data_blob_formal_type";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;
    public static final int PICTURE = 1;
    public static final int AUDIO = 2;
    public static final int THUMBNAIL = 3;
    public static final int TEXT = 4;
    public static final int LEAD = 5;
    public static final int TRAIT = 99;

    public static DataBlobFormalTypeEnum findByIdCached(Context context, int id) {
        DataBlobFormalTypeEnum dbfte = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            // Null projection and selection fetch every column and row, because the whole table is
            // cached at once.
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return dbfte;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return dbfte;
            }
            cachedMap = new Hashtable<Integer, DataBlobFormalTypeEnum>();
            do {
                DataBlobFormalTypeEnum entry = DataBlobFormalTypeEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (cachedMap.containsKey(id))
            dbfte = cachedMap.get(id);
        return dbfte;
    }

    public static DataBlobFormalTypeEnum fromCursor(Cursor cursor) {
        DataBlobFormalTypeEnum entry = new DataBlobFormalTypeEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        return entry;
    }
}
