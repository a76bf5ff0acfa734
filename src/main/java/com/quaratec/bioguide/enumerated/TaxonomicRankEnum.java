/*
 * Caches taxonomic ranks grouped first by taxonomic code and then by rank id, since the same rank
 * id can appear under different codes. findByIdKingdomCached reads the whole table once through
 * the content provider. To resolve an id, it checks the general group stored under code 0 first
 * and, failing that, the group for the code that TaxonomicCodeEnum.getIdByKingdom derives from the
 * kingdom. fromCursor maps one row using the COL_ column names.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class TaxonomicRankEnum extends AbstractEnum {
    public static final String COL_ID = "id";
    public static final String COL_TAXONOMIC_CODE = "taxonomic_code";
    public static final String COL_NAME = "name";
    public static final String COL_IMPORTANCE = "importance";

    public static final String TABLE_NAME = "enum_taxonomic_rank";
    public static final String CONTENT_URI = "content://bioguide/enum/name/" + TABLE_NAME;

    public static final String CONTENT_URI_ID_1 = CONTENT_URI + "/id/";
    public static final String CONTENT_URI_ID_2 = "/kingdom/";

    public static final int RANK_SPECIES = 8000000;

    public int id;
    public int taxonomicCode;
    public String name;
    public int importance;

    /**
     * The outer key is the taxonomic code and the inner key is the rank id. It stays null until
     * the first query returns rows and is not reloaded afterwards.
     */
    private static Map<Integer, Map<Integer, TaxonomicRankEnum>> cached = null;

    /**
     * Returns the stored name unchanged.
     */
    public String getNormalizedRankName(){
        return name;
    }

    public static TaxonomicRankEnum findByIdKingdomCached(Context context, int id, int kingdomId) {
        TaxonomicRankEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // With no cursor or no rows, null is returned and the cache stays unset, so the next
            // call queries again.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, Map<Integer, TaxonomicRankEnum>>();

            do {
                TaxonomicRankEnum entry = fromCursor(cursor);
                if (!cached.containsKey(entry.taxonomicCode)){
                    // Each code gets its own inner map the first time one of its rows appears; the
                    // initial capacity of 1 grows as rows are added.
                    cached.put(entry.taxonomicCode, new Hashtable<Integer, TaxonomicRankEnum>(1));
                }
                cached.get(entry.taxonomicCode).put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // A rank stored under code 0 is returned for every kingdom, so the kingdom is not
        // consulted when the id is found there.
        if (cached.containsKey(0) && cached.get(0).containsKey(id)) {
            // first try general
            ret = cached.get(0).get(id);
        }
        else {
            // then try kingdom by kingdom ID
            int taxCode = TaxonomicCodeEnum.getIdByKingdom(kingdomId);
            // Example: id 8000000, missing from code 0, with kingdom 1 is looked up in code 2. An
            // unknown kingdom yields 0, and the method returns null.
            if (taxCode != 0) {
                if (cached.containsKey(taxCode) && cached.get(taxCode).containsKey(id)) {
                    ret = cached.get(taxCode).get(id);
                }
            }
        }
        return ret;
    }

    public static TaxonomicRankEnum fromCursor(Cursor cursor) {
        TaxonomicRankEnum tr = new TaxonomicRankEnum();
        tr.id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID));
        tr.taxonomicCode = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TAXONOMIC_CODE));
        tr.name = cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME));
        tr.importance = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IMPORTANCE));
        return tr;
    }
}
