/*
 * One row of the region_relation table, linking id1 to id2 under a relation type, together with a
 * process-wide lookup cache. The first call to findById1TypeCached loads the whole table through
 * the content provider into nested maps keyed relationType → id1 → id2. Later calls answer from
 * memory without querying again.
 */
package com.quaratec.bioguide.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class RegionRelation implements Parcelable {
    public static final String TABLE_NAME = "region_relation";

    public static final String CONTENT_URI = "content://bioguide/" + TABLE_NAME;

    public static final String PARCELABLE_NAME = "com.quaratec.RegionRelation";

    public int id1;
    public int id2;
    public int relationType;

    public static RegionRelation fromCursor(Cursor cur) {
        RegionRelation o = new RegionRelation();

        // Column names are written inline here rather than as constants.
        o.id1           = cur.getInt(cur.getColumnIndexOrThrow("id1"));
        o.id2           = cur.getInt(cur.getColumnIndexOrThrow("id2"));
        o.relationType  = cur.getInt(cur.getColumnIndexOrThrow("relation_type"));

        return o;
    }

    public RegionRelation() { }

    // Parcelable-related

    public RegionRelation(Parcel in) {
        id1         = in.readInt();
        id2         = in.readInt();
        relationType= in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id1);
        dest.writeInt(id2);
        dest.writeInt(relationType);
    }

    public static final Parcelable.Creator<RegionRelation> CREATOR
            = new Parcelable.Creator<RegionRelation>() {
        public RegionRelation createFromParcel(Parcel in) {
            return new RegionRelation(in);
        }

        public RegionRelation[] newArray(int size) {
            return new RegionRelation[size];
        }
    };

    /**
     * The map is static, so once built it lasts as long as the loaded class and is never
     * refreshed; later table changes are not seen. Each Hashtable synchronizes its own operations,
     * but the build as a whole is not guarded.
     */
    private static Map<Integer, Map<Integer, Map<Integer, RegionRelation>>> cachedMap = null;

    /**
     * Returns every relation of the given type whose id1 equals id, as a live view of the inner
     * map's values. It returns null when there is no match. It also returns null when the query
     * returns no cursor or no rows, and in those cases the cache stays null, so the next call
     * queries again.
     */
    public static Collection<RegionRelation> findById1TypeCached(Context context, int id, int relationType) {
        if (cachedMap == null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse(RegionRelation.CONTENT_URI), null, null, null, null);

            if (cursor == null) return null;

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            cachedMap = new Hashtable<>();

            do {
                RegionRelation record = RegionRelation.fromCursor(cursor);

                if (!cachedMap.containsKey(record.relationType)) {
                    Map<Integer, Map<Integer, RegionRelation>> map = new Hashtable<>();
                    cachedMap.put(record.relationType, map);
                }
                if (!cachedMap.get(record.relationType).containsKey(record.id1)) {
                    Map<Integer, RegionRelation> map = new Hashtable<>();
                    cachedMap.get(record.relationType).put(record.id1, map);
                }
                // A repeated (type, id1, id2) triple keeps only the last row read.
                cachedMap.get(record.relationType).get(record.id1).put(record.id2, record);
            } while (cursor.moveToNext());

            cursor.close();
        }

        // Checks each level first, because get on a missing key would return null and the chained
        // call would fail.
        if (!cachedMap.containsKey(relationType)) return null;
        if (!cachedMap.get(relationType).containsKey(id)) return null;

        return cachedMap.get(relationType).get(id).values();
    }
}
