/*
 * Lists trait groups by id and name. findByIdCached loads the table from the content provider once
 * into a static map keyed by id and serves later lookups from that map; fromCursor builds each
 * instance from a row. The id constants are not contiguous, so gaps such as 3 to 9 or 12 to 20
 * have no named constant here.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class TraitGroupEnum extends AbstractEnum {

    public static final String TABLE_NAME = "enum_trait_group";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;

    public static final int GENERAL = 1;
    public static final int STATISTICS = 2;

    public static final int CONSERVATION = 10;
    public static final int CONSERVATION_STATUS = 11;

    public static final int TAXONOMY = 30;

    public static final int PHYSICAL = 40;

    public static final int BIOGEOGRAPHY = 21;
    public static final int BEHAVIORAL = 22;

    public static final int MYCOLOGY = 101;
    public static final int BOTANY = 111;

    public int id;
    public String name;

    /**
     * Stays null until a query returns rows and is never refreshed afterwards, so groups added to
     * the table later are not found.
     */
    private static Map<Integer, TraitGroupEnum> cached = null;

    public static TraitGroupEnum findByIdCached(Context context, int id) {
        TraitGroupEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // No cursor or no rows returns null and leaves the cache unset, so a later call
            // queries again.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, TraitGroupEnum>();

            do {
                TraitGroupEnum entry = fromCursor(cursor);
                // Duplicate ids keep the last row read.
                cached.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Unknown ids return null.
        if (cached.containsKey(id)) {
            ret = cached.get(id);
        }
        return ret;
    }

    /**
     * Throws IllegalArgumentException when "id" or "name" is missing from the cursor.
     */
    public static TraitGroupEnum fromCursor(Cursor cursor) {
        TraitGroupEnum tg = new TraitGroupEnum();
        tg.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        tg.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        return tg;
    }
}
