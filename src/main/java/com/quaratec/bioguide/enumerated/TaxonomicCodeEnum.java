/*
 * Loads the taxonomic-code rows from the content provider into a static map keyed by id the first
 * time findByIdCached succeeds. Later lookups are answered from that map without querying again.
 * fromCursor turns each row into an instance. getIdByKingdom maps a kingdom constant from
 * TaxonomicKingdomEnum to one of this class's code ids, and TaxonomicRankEnum uses that id to
 * choose which group of ranks to search.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class TaxonomicCodeEnum extends AbstractEnum {

    public static final String TABLE_NAME = "enum_taxonomic_code";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;

    public static final int ICN = 1;
    public static final int ICZN = 2;


    public int id;
    public String shortName;
    public String description;

    /**
     * Stays null until a query returns at least one row. Once it is filled it is never reloaded,
     * so later changes to the table are not seen.
     */
    private static Map<Integer, TaxonomicCodeEnum> cached = null;

    public static TaxonomicCodeEnum findByIdCached(Context context, int id) {
        TaxonomicCodeEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // A null or empty cursor returns null and leaves the cache unset, so the next call
            // queries again.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, TaxonomicCodeEnum>();

            do {
                TaxonomicCodeEnum entry = fromCursor(cursor);
                // A repeated id replaces the row read before it.
                cached.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        if (cached.containsKey(id)) {
            ret = cached.get(id);
        }
        return ret;
    }

    public static TaxonomicCodeEnum fromCursor(Cursor cursor) {
        TaxonomicCodeEnum tc = new TaxonomicCodeEnum();
        tc.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        tc.shortName = cursor.getString(cursor.getColumnIndexOrThrow("short"));
        tc.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        return tc;
    }

    /**
     * Any kingdom not listed gives 0. For example, ANIMALS (1) gives ICZN (2), and PLANTS (2) or
     * FUNGI (3) gives ICN (1).
     */
    public static int getIdByKingdom(int kingdomId) {
        int id = 0;
        switch (kingdomId) {
            case TaxonomicKingdomEnum.ANIMALS:
                id = ICZN;
                break;

            case TaxonomicKingdomEnum.PLANTS:
            case TaxonomicKingdomEnum.FUNGI:
                id = ICN;
                break;
        }
        return id;
    }
}
