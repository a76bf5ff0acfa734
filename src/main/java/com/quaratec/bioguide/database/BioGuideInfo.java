/*
 * Stores string key/value settings in the bioguide_info table through a ContentResolver and keeps
 * one in-memory copy of them for the whole process. findByKeyCached loads the entire table into a
 * static map on first use. upsert reads through that map to choose between an insert, an update or
 * no write, then changes the map to match. clearCache drops the map so the next lookup reloads
 * from the provider. Instances carry one row and can be built from a Cursor or passed through a
 * Parcel.
 */
package com.quaratec.bioguide.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BioGuideInfo implements Parcelable {

    public static final String TAG = "BioGuideInfo";

    public String key;
    public String value;

    public static final String TABLE_NAME = "bioguide_info";
    public static final String CONTENT_URI = "content://bioguide/" + TABLE_NAME;
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";

    // keys that get downloaded from the server bioguide_info.json file
    public static final String KEY_SERVER_DATASETS_LIST_DATE = "server_datasets_list_date";
    public static final String KEY_SERVER_STRUCTURE_VERSION = "structure_version";

    // local keys
    public static final String KEY_AGREED_WITH_TERMS_OF_USE = "agreed_with_terms_of_use";
    public static final String KEY_DISPLAYED_CHANGE_LOG = "displayed_change_log";
    public static final String KEY_LAST_DATASETS_LIST_UPDATE = "last_datasets_list_update";
    public static final String KEY_LAST_DATASETS_LIST_CHECK = "last_datasets_list_check";
    public static final String KEY_LAST_STRUCTURE_VERSION = "last_structure_version";
    public static final String KEY_REACTED_ON_RATING_BANNER = "reacted_on_rating_banner";

    /**
     * Shared by every caller in the process; null means not loaded yet, and it is filled only from
     * a table that has at least one row.
     */
    private static Map<String, String> cachedMap = null;

    public static String findByKeyCached(Context context, String key) {
        if (context == null) {
            return null;
        }

        // The first call reads every row at once; later calls answer from memory without touching
        // the provider until clearCache resets the map.
        if (cachedMap == null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse(CONTENT_URI);
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            // With no rows the map stays null, so the next call queries the provider again.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            cachedMap = new Hashtable<String, String>();
            do {
                BioGuideInfo bioGuideInfo = fromCursor(cursor);
                // Hashtable refuses null values, so rows with a null value are left out and such a
                // key reads back as null, just like a missing one.
                if (bioGuideInfo.value != null) {
                    cachedMap.put(bioGuideInfo.key, bioGuideInfo.value);
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        if (cachedMap.containsKey(key)) {
            return cachedMap.get(key);
        }
        return null;
    }

    public static void clearCache() {
        cachedMap = null;
    }

    // inserts or updates based on if the key is in the DB
    // returns the previous value, if any
    public static String upsert(Context context, String key, String value) {
        if (context == null) {
            return null;
        }

        // The cached value decides the write: null leads to an insert, a different value to an
        // update of the row with this key, and an equal value to no write at all. Example: with
        // "1" stored, upserting "2" updates the row and returns "1"; a second upsert of "2" writes
        // nothing and returns "2".
        String original = findByKeyCached(context, key);
        if (original == null || !original.equals(value)) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_KEY, key);
            contentValues.put(COL_VALUE, value);
            if (original == null) {
                Uri uri = Uri.parse(CONTENT_URI);
                contentResolver.insert(uri, contentValues);
            } else if (!original.equals(value)) {
                Uri uri = Uri.parse(CONTENT_URI);
                String selection = BioGuideInfo.COL_KEY + " = ?";
                String[] selectionArgs = { key };

                contentResolver.update(uri, contentValues, selection, selectionArgs);
            }

            // Loads the map if it was never filled, so that the change below lands in it.
            if (cachedMap == null) {
                findByKeyCached(context, key);
            }
            // the cache, like findByKeyCached, holds no null values
            if (value == null) {
                cachedMap.remove(key);
            } else {
                cachedMap.put(key, value);
            }
        }

        return original;
    }

    public static BioGuideInfo fromCursor(Cursor c) {
        BioGuideInfo instance = new BioGuideInfo();
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks either column.
        instance.key = c.getString(c.getColumnIndexOrThrow(COL_KEY));
        instance.value = c.getString(c.getColumnIndexOrThrow(COL_VALUE));
        return instance;
    }

    public static List<BioGuideInfo> listFromCursor(Cursor c) {
        // Walks from the first row to the last and leaves the cursor past the end and still open;
        // an empty cursor gives an empty list.
        List<BioGuideInfo> result = new ArrayList<BioGuideInfo>(c.getCount());
        if (c.moveToFirst()) {
            int i = 0;
            do {
                result.add(i++, BioGuideInfo.fromCursor(c));
            } while (c.moveToNext());
        }
        return result;
    }

    public static final String PARCELABLE_NAME = "com.quaratec.BioGuideInfo";

    /**
     * Android uses this to rebuild single instances and arrays when a BioGuideInfo is read back
     * from a Parcel.
     */
    public static final Parcelable.Creator<BioGuideInfo> CREATOR = new Parcelable.Creator<BioGuideInfo>() {
        public BioGuideInfo createFromParcel(Parcel in) {
            return new BioGuideInfo(in);
        }

        public BioGuideInfo[] newArray(int size) {
            return new BioGuideInfo[size];
        }
    };

    public BioGuideInfo() {
        super();
    }

    public BioGuideInfo(Parcel in) {
        this();
        // Reads in the same order that writeToParcel writes, key then value; changing one order
        // without the other would swap the fields.
        key = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }
}
