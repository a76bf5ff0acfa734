/*
 * Represents one taxon_reference row: an id, the data source it belongs to, a reference string and
 * a primary flag. Rows come from a cursor through fromCursor or listFromCursor, and the Parcel
 * constructor and writeToParcel carry the fields in the same order.
 */
package com.quaratec.bioguide.tables;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TaxonReference implements Parcelable {
    public int id;
    public int dataSourceId;
    public String reference;
    public boolean isPrimary;

    public static final String PARCELABLE_NAME = "com.quaratec.TaxonReference";
    public static final String TABLE_NAME = "taxon_reference";

    public TaxonReference() { }

    public static TaxonReference fromCursor(Cursor cursor) {
        TaxonReference result = new TaxonReference();

        result.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        result.dataSourceId = cursor.getInt(cursor.getColumnIndexOrThrow("data_source_id"));
        result.reference = cursor.getString(cursor.getColumnIndexOrThrow("reference"));
        // is_primary is stored as an int, and any nonzero value means primary.
        result.isPrimary = cursor.getInt(cursor.getColumnIndexOrThrow("is_primary")) != 0;

        return result;
    }

    /**
     * Converts every row from the first onward; an empty cursor gives an empty list, and the
     * cursor stays open.
     */
    public static List<TaxonReference> listFromCursor(Cursor cursor) {
        List<TaxonReference> result = new ArrayList<TaxonReference>(cursor.getCount());

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                result.add(i, TaxonReference.fromCursor(cursor));
                i++;
            } while(cursor.moveToNext());
        }

        return result;
    }


    // ---------- PARCELABLE ----------


    public TaxonReference(Parcel in){
        // Reads in the order writeToParcel writes; the flag travels as 1 or 0.
        this.id = in.readInt();
        this.dataSourceId = in.readInt();
        this.reference = in.readString();
        this.isPrimary = in.readInt() != 0;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.id);
        dest.writeInt(this.dataSourceId);
        dest.writeString(this.reference);
        dest.writeInt(this.isPrimary ? 1 : 0);
    }

    /**
     * Required by Parcelable so the platform can recreate instances and arrays.
     */
    public static final Parcelable.Creator<TaxonReference> CREATOR =
            new Parcelable.Creator<TaxonReference>() {
        public TaxonReference createFromParcel(Parcel in) {
            return new TaxonReference(in);
        }
        public TaxonReference[] newArray(int size) {
            return new TaxonReference[size];
        }
    };



}
