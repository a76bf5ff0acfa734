/*
 * Describes the taxonomic systems. The table is read once from the content provider into a static
 * map keyed by id and served from memory afterwards through findByIdCached, with fromCursor
 * turning each row into an instance. getDefaultTaxonomicSystems reads the chosen systems from the
 * default shared preferences and returns them wrapped in parentheses, falling back to the
 * CONSOLIDATED id when nothing is stored.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Hashtable;
import java.util.Map;

public class TaxonomicSystemEnum extends AbstractEnum {

    public static final int WIKIPEDIA = 1;
    public static final int ITIS = 2;
    public static final int CLADES = 3;
    public static final int EOL = 4;
    public static final int IUCN = 5;

    public static final int CONSOLIDATED = 99;

    public static final String TABLE_NAME = "enum_taxonomic_system";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;

    /**
     * The string "99", built from the CONSOLIDATED id.
     */
    private static final String DEFAULT_TAXONOMIC_SYSTEMS = "" + CONSOLIDATED;

    public int id;
    public String text;
    public String description;

    private static Map<Integer, TaxonomicSystemEnum> cached = null;

    /**
     * The stored preference string goes between the parentheses as it is. With nothing stored the
     * result is "(99)"; a stored "1,2" gives "(1,2)".
     */
    public static String getDefaultTaxonomicSystems(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return "(" + sp.getString("pref_ui_taxonomic_system", DEFAULT_TAXONOMIC_SYSTEMS) + ")";
    }

    public static TaxonomicSystemEnum findByIdCached(Context context, int id) {
        TaxonomicSystemEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // With no cursor or an empty table, null is returned and the map stays unset, so the
            // next call queries again.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, TaxonomicSystemEnum>();

            do {
                TaxonomicSystemEnum entry = fromCursor(cursor);
                // A repeated id keeps only the last row read.
                cached.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // An id absent from the table gives null.
        if (cached.containsKey(id)) {
            ret = cached.get(id);
        }
        return ret;
    }

    public static TaxonomicSystemEnum fromCursor(Cursor cursor) {
        TaxonomicSystemEnum ts = new TaxonomicSystemEnum();
        ts.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        ts.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        ts.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        return ts;
    }
}
