/*
 * Maps text-type ids to their text. The whole table is loaded from the content provider on the
 * first successful findByIdCached call and kept in a static map for later calls. fromCursor builds
 * one instance per row; NONE and RANGE are two of the ids.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class TextTypeEnum extends AbstractEnum {

    public static final String TABLE_NAME = "enum_text_type";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;

    public static final int NONE = 1;
    public static final int RANGE = 2;

    public int id;
    public String text;

    /**
     * Null until a query returns rows; it is not reloaded afterwards.
     */
    private static Map<Integer, TextTypeEnum> cached = null;

    public static TextTypeEnum findByIdCached(Context context, int id) {
        TextTypeEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // Returns null without caching when the provider gives no cursor or no rows, so a
            // later call retries.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, TextTypeEnum>();

            do {
                TextTypeEnum entry = fromCursor(cursor);
                cached.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Ids not found in the table give null.
        if (cached.containsKey(id)) {
            ret = cached.get(id);
        }
        return ret;
    }

    /**
     * Reads the "id" and "text" columns and throws IllegalArgumentException if either is missing.
     */
    public static TextTypeEnum fromCursor(Cursor cursor) {
        TextTypeEnum tt = new TextTypeEnum();
        tt.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        tt.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        return tt;
    }
}
