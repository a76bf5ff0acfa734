/*
 * Caches the relation type table, fetched through the bioguide content provider, as objects in a
 * static map keyed by id. findByIdCached builds the map once from a full query, converting rows
 * with fromCursor, and afterwards answers from memory. The constants are fixed relation ids such
 * as CHILD_TAXON and PARENT_REGION.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class RelationTypeEnum extends AbstractEnum {
    /**
     * Null until a query returns at least one row; a failed load leaves it null, so the load is
     * retried.
     */
    private static Map<Integer, RelationTypeEnum> cachedMap = null;

    public int id;
    public boolean taxonomic;
    public String text;

    public static final String TABLE_NAME = "enum_relation_type";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;
    public static final int CHILD_TAXON = 1;
    public static final int PARENT_TAXON = 2;
    public static final int PARENT_REGION = 50;
    public static final int PARENT_IMPORTANCE_1 = 91;

    public static RelationTypeEnum findByIdCached(Context context, int id) {
        RelationTypeEnum rte = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return rte;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return rte;
            }
            cachedMap = new Hashtable<Integer, RelationTypeEnum>();
            do {
                RelationTypeEnum entry = RelationTypeEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        // Unknown ids give null.
        if (cachedMap.containsKey(id))
            rte = cachedMap.get(id);
        return rte;
    }

    public static RelationTypeEnum fromCursor(Cursor cursor) {
        RelationTypeEnum entry = new RelationTypeEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        // The stored integer becomes a boolean: 0 is false and any other value is true.
        entry.taxonomic = (cursor.getInt(cursor.getColumnIndexOrThrow("taxonomic")) != 0);
        entry.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        return entry;
    }
}
