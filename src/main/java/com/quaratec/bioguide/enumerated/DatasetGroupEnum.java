/*
 * Caches dataset group rows, each with a title, an icon and an integer type list, from the
 * bioguide content provider in a static id-keyed map. reload rebuilds the map from a full query
 * and can be called again to replace it; findByIdCached calls it only while the map is still null.
 * fromCursor parses the comma-separated types column and yields null for rows it cannot use.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class DatasetGroupEnum extends AbstractEnum {
    private static Map<Integer, DatasetGroupEnum> cachedMap = null;

    public int id;
    public String title;
    public String icon;
    public int[] types;

    public static final String TABLE_NAME = "enum_dataset_group";
    public static final String CONTENT_URI = "content://bioguide/enum/title/" + TABLE_NAME;

    public static final int LOCAL = 9999;

    /**
     * A null or empty cursor leaves the current map untouched, whether it is still null or was
     * loaded before.
     */
    public static void reload(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
        if (cursor == null)
            return;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        cachedMap = new Hashtable<Integer, DatasetGroupEnum>();
        do {
            DatasetGroupEnum entry = fromCursor(cursor);
            if (entry != null)
                cachedMap.put(entry.id, entry);
        } while (cursor.moveToNext());
        cursor.close();
    }

    public static DatasetGroupEnum findByIdCached(Context context, int id) {
        if (cachedMap == null)
            reload(context);

        // The null check covers a reload that found nothing.
        return (cachedMap != null && cachedMap.containsKey(id) ? cachedMap.get(id) : null);
    }

    public static DatasetGroupEnum fromCursor(Cursor cursor) {
        DatasetGroupEnum entry = new DatasetGroupEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        entry.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        entry.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        // Without a types column the row is dropped: returning null here makes reload skip it.
        if (cursor.getColumnIndex("types") == -1)
            return null;
        String[] typesStr = cursor.getString(cursor.getColumnIndexOrThrow("types")).split(",");
        // Splitting "" yields a single empty string, which means no types; "3,5" instead gives [3,
        // 5].
        if (typesStr.length == 1 && typesStr[0].equals("")) {
            entry.types = new int[0];
        } else {
            entry.types = new int[typesStr.length];
            for (int i = 0; i < typesStr.length; i++)
                entry.types[i] = Integer.valueOf(typesStr[i]);
        }
        return entry;
    }
}
