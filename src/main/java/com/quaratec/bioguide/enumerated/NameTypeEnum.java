/*
 * Reads the name type table from the bioguide content provider into a static id-keyed map. This
 * happens on the first findByIdCached call that gets rows, using fromCursor for each row. Later
 * lookups are answered from that map alone. SCIENTIFIC, SYNONYM and COMMON are known ids.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class NameTypeEnum extends AbstractEnum {
    /**
     * Remains null after a null or empty query result, which makes the next lookup query again.
     */
    private static Map<Integer, NameTypeEnum> cachedMap = null;

    public int id;
    public String text;

    public static final String TABLE_NAME = "enum_name_type";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;
    public static final int SCIENTIFIC = 1;
    public static final int SYNONYM = 2;
    public static final int COMMON = 3;

    /**
     * Returns null for an unknown id as well as when loading fails.
     */
    public static NameTypeEnum findByIdCached(Context context, int id) {
        NameTypeEnum nte = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return nte;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return nte;
            }
            cachedMap = new Hashtable<Integer, NameTypeEnum>();
            do {
                NameTypeEnum entry = NameTypeEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (cachedMap.containsKey(id))
            nte = cachedMap.get(id);
        return nte;
    }

    public static NameTypeEnum fromCursor(Cursor cursor) {
        NameTypeEnum entry = new NameTypeEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        // A missing id or text column makes getColumnIndexOrThrow throw IllegalArgumentException.
        entry.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        return entry;
    }
}
