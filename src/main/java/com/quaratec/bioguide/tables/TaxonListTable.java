/*
 * Maps one taxon_list row, a pair of taxon id and list id, from a cursor and across a Parcel.
 * listFromCursor collects every row of a cursor into TaxonListTable objects.
 */
package com.quaratec.bioguide.tables;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TaxonListTable implements Parcelable {
    public int taxonId;
    public int listId;

    public static final String PARCELABLE_NAME = "com.quaratec.TaxonListTable";
    public static final String TABLE_NAME = "taxon_list";

    public TaxonListTable() { }

    /**
     * Reads the current row's taxon_id and list_id columns; if either is missing,
     * IllegalArgumentException is thrown.
     */
    public static TaxonListTable fromCursor(Cursor cursor) {
        TaxonListTable result = new TaxonListTable();

        result.taxonId = cursor.getInt(cursor.getColumnIndexOrThrow("taxon_id"));
        result.listId = cursor.getInt(cursor.getColumnIndexOrThrow("list_id"));

        return result;
    }

    /**
     * Starts from the first row whatever the cursor's position, yields an empty list for an empty
     * cursor, and leaves closing the cursor to the caller.
     */
    public static List<TaxonListTable> listFromCursor(Cursor cursor) {
        List<TaxonListTable> result = new ArrayList<TaxonListTable>(cursor.getCount());

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                result.add(i, TaxonListTable.fromCursor(cursor));
                i++;
            } while(cursor.moveToNext());
        }

        return result;
    }


    // ---------- PARCELABLE ----------


    public TaxonListTable(Parcel in){
        // Order must match writeToParcel: taxonId first, then listId.
        this.taxonId = in.readInt();
        this.listId = in.readInt();
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.taxonId);
        dest.writeInt(this.listId);
    }

    public static final Parcelable.Creator<TaxonListTable> CREATOR = new Parcelable.Creator<TaxonListTable>() {
        public TaxonListTable createFromParcel(Parcel in) {
            return new TaxonListTable(in);
        }
        public TaxonListTable[] newArray(int size) {
            return new TaxonListTable[size];
        }
    };



}
