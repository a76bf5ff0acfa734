/*
 * Caches the license table, fetched from the bioguide content provider, as objects in a static map
 * keyed by id. findByIdCached runs one full-table query on first use, converts each row with
 * fromCursor and closes the cursor. After that, lookups come from memory only.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class DataLicenseEnum extends AbstractEnum {
    /**
     * Stays null while no non-empty result has been read, so a failed query is retried on the next
     * lookup.
     */
    private static Map<Integer, DataLicenseEnum> cachedMap = null;

    public int id;
    public String text;
    public String url;
    public String path;

    public static final String TABLE_NAME = "enum_data_license";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;

    public static DataLicenseEnum findByIdCached(Context context, int id) {
        DataLicenseEnum dle = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return dle;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return dle;
            }
            cachedMap = new Hashtable<Integer, DataLicenseEnum>();
            do {
                DataLicenseEnum entry = DataLicenseEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (cachedMap.containsKey(id))
            dle = cachedMap.get(id);
        return dle;
    }

    /**
     * Expects the cursor to be positioned on a row already; each of the four columns must exist,
     * or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public static DataLicenseEnum fromCursor(Cursor cursor) {
        DataLicenseEnum entry = new DataLicenseEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        entry.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        entry.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        entry.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        return entry;
    }
}
