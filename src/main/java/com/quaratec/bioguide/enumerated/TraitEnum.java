/*
 * Describes traits whose ids are numbered within each trait group. The constants of different
 * groups therefore reuse the same small numbers, and a trait is found only by group and id
 * together. findByIdCached queries the whole table once through the content provider and builds a
 * two-level map, group then id. After that it answers from memory and returns null for any pair
 * not present. fromCursor turns one row into an instance and converts the integer flag columns
 * into booleans.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class TraitEnum extends AbstractEnum {

    public static final int DATA_TYPE_ENUM = 1;
    public static final int DATA_TYPE_INT = 2;
    public static final int DATA_TYPE_FLOAT = 3;

    public static final int PHYSICAL_WEIGHT = 1;
    public static final int PHYSICAL_LENGTH = 2;
    public static final int PHYSICAL_WINGSPAN = 3;
    public static final int PHYSICAL_TYPE_SIZE = 4;
    public static final int PHYSICAL_SPECIAL_TRAITS = 5;
    public static final int PHYSICAL_VIVIPARY = 6;
    public static final int PHYSICAL_POSSIBLE_DANGER= 7;
    public static final int PHYSICAL_COLOR = 8;
    public static final int PHYSICAL_HEIGHT = 9;

    public static final int BEHAVIORAL_DIET = 1;
    public static final int BEHAVIORAL_CIRCADIAN_RHYTHM = 2;
    public static final int BEHAVIORAL_MIGRATORY_STATUS = 3;
    public static final int BEHAVIORAL_ANNUAL_RHYTHM = 4;
    public static final int BEHAVIORAL_LOCOMOTION = 5;

    public static final int CONSERVATION_STATUS_IUCN_31 = 1;
    public static final int CONSERVATION_TREND = 2;
    /**
     * This has the same value as CONSERVATION_STATUS_IUCN_31, so the two constants cannot be told
     * apart by value.
     */
    public static final int CONSERVATION_EXTINCTION = 1;

    public static final int BIOGEOGRAPHY_ECOZONE = 1;
    public static final int BIOGEOGRAPHY_HABITAT = 2;
    public static final int BIOGEOGRAPHY_TERRESTRIALITY = 3;

    public static final int TAXONOMY_BIOGUIDE_CATEGORY = 2;

    public static final int BOTANY_GROWTH_HABIT = 1;

    public static final String TABLE_NAME = "enum_trait";
    public static final String CONTENT_URI = "content://bioguide/enum/name/" + TABLE_NAME;
    public static final String CONTENT_URI_ID1 = CONTENT_URI + "/trait_group/";

    public int traitGroup;
    public int id;
    public String name;
    public boolean isMultivalue;
    public int dataType;
    public String unit;
    public boolean isHierarchic;
    public boolean isExperimental;

    /**
     * The outer key is the trait group and the inner key is the trait id. For example, group 40
     * and id 2 is read as cached.get(40).get(2). It stays null until the first query returns rows
     * and is not reloaded afterwards.
     */
    private static Map<Integer, Map<Integer, TraitEnum>> cached = null;

    public static TraitEnum findByIdCached(Context context, int traitGroup, int id) {
        TraitEnum ret = null;
        if (cached == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // No cursor or no rows returns null and leaves the map unset, so the next call queries
            // again.
            if (cursor == null)
                return ret;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return ret;
            }

            cached = new Hashtable<Integer, Map<Integer, TraitEnum>>();

            do {
                TraitEnum entry = fromCursor(cursor);
                if (!cached.containsKey(entry.traitGroup)) {
                    // A group's inner map is created the first time one of its rows appears; the
                    // initial capacity of 1 grows as needed.
                    cached.put(entry.traitGroup, new Hashtable<Integer, TraitEnum>(1));
                }
                // A repeated id within the same group replaces the earlier row; equal ids in
                // different groups do not collide.
                cached.get(entry.traitGroup).put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Both the group and the id must be present. A miss at either level returns null instead
        // of throwing.
        if (cached.containsKey(traitGroup) && cached.get(traitGroup).containsKey(id)) {
            ret = cached.get(traitGroup).get(id);
        }
        return ret;
    }

    public static TraitEnum fromCursor(Cursor cursor) {
        TraitEnum t = new TraitEnum();
        t.traitGroup = cursor.getInt(cursor.getColumnIndexOrThrow("trait_group"));
        t.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        t.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // For the three flag columns, any non-zero integer, including a negative one, counts as
        // true.
        t.isMultivalue = (cursor.getInt(cursor.getColumnIndexOrThrow("is_multivalue")) != 0);
        t.dataType = cursor.getInt(cursor.getColumnIndexOrThrow("data_type"));
        t.unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"));
        t.isHierarchic = (cursor.getInt(cursor.getColumnIndexOrThrow("is_hierarchic")) != 0);
        t.isExperimental = (cursor.getInt(cursor.getColumnIndexOrThrow("is_experimental")) != 0);
        return t;
    }

}
