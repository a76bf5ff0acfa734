/*
 * Maps one row of the "list" table to a plain object and carries it between Android components as
 * a Parcelable. fromCursor reads the cursor's current row by column name, listFromCursor walks
 * every row from the first, and the Parcel constructor reads the fields in the same order that
 * writeToParcel writes them.
 */
package com.quaratec.bioguide.tables;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ListTable implements Parcelable {
    public static final String TABLE_NAME = "list";

    public static final String COL_ID      = "id";
    public static final String COL_NAME    = "name";
    public static final String COL_SOURCE  = "source";
    public static final String COL_THUMBNAIL  = "thumbnail";
    public static final String COL_LEAD  = "lead";
    public static final String COL_DATASET_GROUP  = "dataset_group";

    public static final String PARCELABLE_NAME = "com.quaratec.ListTable";

    public int     id;
    public String  name;
    public int     source;
    public String  thumbnail;
    public String  lead;
    public int     datasetGroup;

    public ListTable() { }

    /**
     * Reads only the row the cursor points at and does not move it. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the six columns is missing from the query's projection.
     */
    public static ListTable fromCursor(Cursor cur) {
        ListTable o = new ListTable();

        o.id         = cur.getInt(cur.getColumnIndexOrThrow(COL_ID));
        o.name       = cur.getString(cur.getColumnIndexOrThrow(COL_NAME));
        o.source     = cur.getInt(cur.getColumnIndexOrThrow(COL_SOURCE));
        o.thumbnail     = cur.getString(cur.getColumnIndexOrThrow(COL_THUMBNAIL));
        o.lead     = cur.getString(cur.getColumnIndexOrThrow(COL_LEAD));
        o.datasetGroup     = cur.getInt(cur.getColumnIndexOrThrow(COL_DATASET_GROUP));

        return o;
    }

    /**
     * Moves the cursor to its first row, so any earlier position is lost. An empty cursor gives an
     * empty list. The cursor is left open for the caller to close.
     */
    public static List<ListTable> listFromCursor(Cursor cur) {
        List<ListTable> list = new ArrayList<>(cur.getCount());

        if(cur.moveToFirst()) {
            // next always equals the list size, so each add appends in cursor order.
            int next = 0;

            do {
                list.add(next++, ListTable.fromCursor(cur));
            } while(cur.moveToNext());
        }

        return list;
    }

    // Parcelable-related

    public ListTable(Parcel in) {
        // A Parcel holds no field names, so this read order must match writeToParcel exactly.
        // Reordering either side shifts every later field.
        id         = in.readInt();
        name       = in.readString();
        source     = in.readInt();
        thumbnail     = in.readString();
        lead     = in.readString();
        datasetGroup     = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the written fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(source);
        dest.writeString(thumbnail);
        dest.writeString(lead);
        dest.writeInt(datasetGroup);
    }

    /**
     * Android unparcels this type only through a public static field with exactly this name.
     */
    public static final Parcelable.Creator<ListTable> CREATOR
            = new Parcelable.Creator<ListTable>() {
        public ListTable createFromParcel(Parcel in) {
            return new ListTable(in);
        }

        public ListTable[] newArray(int size) {
            return new ListTable[size];
        }
    };
}
