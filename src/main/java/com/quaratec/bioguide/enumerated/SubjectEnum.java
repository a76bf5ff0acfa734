/*
 * Caches the subject table from the bioguide content provider in a static id-keyed map, built on
 * the first findByIdCached call that returns data. The map is used to prefix trait names with a
 * subject name. isSpecific decides which subject ids get a prefix, and formatTraitName combines
 * that test with the cached lookup.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Map;

public class SubjectEnum extends AbstractEnum {
    private static Map<Integer, SubjectEnum> cachedMap = null;

    public int id;
    public String name;

    public static final String TABLE_NAME = "enum_subject";
    public static final String CONTENT_URI = "content://bioguide/enum/name/" + TABLE_NAME;
    public static final int UNSPECIFIED = 0;
    public static final int ANY = -1;
    public static final int INDIVIDUAL = 2;
    public static final int WING = 101;
    public static final int FLOWER = 202;
    public static final int FRUIT = 203;

    public static SubjectEnum findByIdCached(Context context, int id) {
        SubjectEnum se = null;
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
            if (cursor == null)
                return se;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return se;
            }
            cachedMap = new Hashtable<Integer, SubjectEnum>();
            do {
                SubjectEnum entry = SubjectEnum.fromCursor(cursor);
                cachedMap.put(entry.id, entry);
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (cachedMap.containsKey(id))
            se = cachedMap.get(id);
        return se;
    }

    public static SubjectEnum fromCursor(Cursor cursor) {
        SubjectEnum entry = new SubjectEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        return entry;
    }

    /**
     * False exactly for ANY (-1), UNSPECIFIED (0) and INDIVIDUAL (2); every other id, including
     * ones not in the table, counts as specific.
     */
    public static boolean isSpecific(int subject) {
        if (subject == SubjectEnum.ANY || subject == SubjectEnum.INDIVIDUAL || subject == SubjectEnum.UNSPECIFIED)
            return false;
        else
            return true;
    }

    /**
     * For subject FLOWER (202) and name "color", returns that subject's stored name, then " - ",
     * then "color". For a non-specific subject, or a specific id with no row or a failed load,
     * name comes back unchanged.
     */
    public static String formatTraitName(Context context, int subject, String name) {
        if (SubjectEnum.isSpecific(subject)) {
            SubjectEnum subjectEnum = SubjectEnum.findByIdCached(context, subject);
            if (subjectEnum != null)
                name = subjectEnum.name + " - " + name;
        }
        return name;
    }
}
