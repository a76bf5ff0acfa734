/*
 * Holds kingdom ids and their text. The table is read once from the content provider into a static
 * map keyed by id; findByIdCached fills the map on its first successful call and serves later
 * lookups from memory. fromCursor turns the current cursor row into an instance. The ANIMALS,
 * PLANTS and FUNGI constants are the ids that TaxonomicCodeEnum.getIdByKingdom switches on.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class TaxonomicKingdomEnum extends AbstractEnum {

    public static final String TABLE_NAME = "enum_taxonomic_kingdom";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;


    public static final int ANIMALS = 1;
    public static final int PLANTS = 2;
    public static final int FUNGI = 3;

    public int id;
    public String text;

    private static Map<Integer, TaxonomicKingdomEnum> cached = null;

    public static TaxonomicKingdomEnum findByIdCached(Context context, int id) {
        TaxonomicKingdomEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // If the provider gives no cursor or no rows, null is returned and the map stays null,
            // so a later call tries the query again.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, TaxonomicKingdomEnum>();

            do {
                TaxonomicKingdomEnum entry = fromCursor(cursor);
                // A repeated id replaces the earlier row.
                cached.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        if (cached.containsKey(id)) {
            ret = cached.get(id);
        }
        return ret;
    }

    /**
     * Throws IllegalArgumentException if the "id" or "text" column is missing.
     */
    public static TaxonomicKingdomEnum fromCursor(Cursor cursor) {
        TaxonomicKingdomEnum tk = new TaxonomicKingdomEnum();
        tk.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        tk.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        return tk;
    }
}
