/*
 * Caches the data source table from the bioguide content provider in a static id-keyed map. The
 * map is filled on the first findByIdCached call through fromCursor and is not refreshed
 * afterwards. Each entry can build a web address from a reference via getUrlByRef.
 * oversimplifiedGetDirectoryById maps two fixed source ids to directory names without touching the
 * table.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public class DataSourceEnum extends AbstractEnum {
    private static Map<Integer, DataSourceEnum> cachedMap = null;

    public int id;
    /**
     * Boxed, but fromCursor always sets it from the integer column, so it is never null for loaded
     * entries.
     */
    public Boolean is_source;
    public String text;
    public String url;
    public String link_url;
    public String icon;
    public int license;
    public String citation;

    public static final String TABLE_NAME = "enum_data_source";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;
    public static final int WIKIPEDIA = 1;
    public static final int EOL = 4;
    public static final int WIKICOMMONS = 17;
    public static final int XENOCANTO = 20;

    public static DataSourceEnum findByIdCached(Context context, int id) {
        DataSourceEnum dse = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return dse;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return dse;
            }
            cachedMap = new Hashtable<Integer, DataSourceEnum>();
            do {
                DataSourceEnum entry = DataSourceEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (cachedMap.containsKey(id))
            dse = cachedMap.get(id);
        return dse;
    }

    public static DataSourceEnum fromCursor(Cursor cursor) {
        DataSourceEnum entry = new DataSourceEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        // The integer column holds a flag, and any non-zero value becomes true.
        entry.is_source = (cursor.getInt(cursor.getColumnIndexOrThrow("is_source")) != 0);
        entry.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        entry.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        entry.link_url = cursor.getString(cursor.getColumnIndexOrThrow("link_url"));
        entry.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        entry.license = cursor.getInt(cursor.getColumnIndexOrThrow("license"));
        entry.citation = cursor.getString(cursor.getColumnIndexOrThrow("citation"));
        return entry;
    }

    /**
     * With no ref, the plain url is returned; otherwise every "{}" in link_url is replaced, so
     * link_url "x/{}" with ref "42" gives "x/42".
     */
    public String getUrlByRef(String ref) {
        if (ref == null)
            return this.url;
        else
            return this.link_url.replace("{}", ref);
    }

    /**
     * Only XENOCANTO (20) and WIKICOMMONS (17) are handled; any other id is logged under the table
     * name tag and raises ArrayIndexOutOfBoundsException.
     */
    public static String oversimplifiedGetDirectoryById(int id) {
        switch(id) {
            case XENOCANTO:
                return "xenocanto";
            case WIKICOMMONS:
                return "wikicommons";
        }
        Log.e(TABLE_NAME, "Index " + id);
        throw new ArrayIndexOutOfBoundsException();
    }
}
