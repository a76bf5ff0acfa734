/*
 * Holds one taxon_dataset row linking an id to a dataset with a primary flag. It converts the row
 * between cursor rows, literal SQL insert and delete statements, and a Parcel. The boolean is
 * stored as an int both in the table and in the Parcel.
 */
package com.quaratec.bioguide.tables;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TaxonDataset implements Parcelable {
    public int id;

    public int dataset;

    public boolean is_primary;

    public static final String PARCELABLE_NAME = "com.quaratec.TaxonDataset";
    public static final String TABLE_NAME = "taxon_dataset";
    public static final String COL_ID = "id";
    public static final String COL_DATASET = "dataset";
    public static final String COL_IS_PRIMARY = "is_primary";

    public TaxonDataset() { }

    public static TaxonDataset fromCursor(Cursor cursor) {
        TaxonDataset result = new TaxonDataset();

        result.id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID));
        result.dataset = cursor.getInt(cursor.getColumnIndexOrThrow(COL_DATASET));
        // Any nonzero stored value counts as primary.
        result.is_primary = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_PRIMARY)) != 0;

        return result;
    }

    /**
     * Converts every row from the first onward and leaves the cursor open.
     */
    public static List<TaxonDataset> listFromCursor(Cursor cursor) {
        List<TaxonDataset> result = new ArrayList<TaxonDataset>(cursor.getCount());

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                result.add(i, TaxonDataset.fromCursor(cursor));
                i++;
            } while(cursor.moveToNext());
        }

        return result;
    }

    /**
     * Builds the statement with the values written inline; for id 5, dataset 2 and primary true it
     * yields INSERT INTO taxon_dataset (id, dataset, is_primary) VALUES (5,2,1).
     */
    public String getInsertStatement() {
        return "INSERT INTO"+" "+
                TABLE_NAME+" ("+
                COL_ID+", "+
                COL_DATASET+", "+
                COL_IS_PRIMARY+") VALUES ("+
                id+","+
                dataset+","+
                (is_primary?"1":"0")+")";
    }

    /**
     * Deletes by the id and dataset pair only, so the row is removed whatever its is_primary
     * value; for id 5 and dataset 2 the condition is id = 5 AND dataset = 2.
     */
    public String getDeleteStatement() {
        return "DELETE FROM"+" "+
                TABLE_NAME+" "+
                "WHERE"+" "+
                COL_ID+" = "+id+" "+
                "AND"+" "+
                COL_DATASET+" = "+dataset;
    }


    // ---------- PARCELABLE ----------


    public TaxonDataset(Parcel in){
        this.id = in.readInt();
        this.dataset = in.readInt();
        // Reverses the 1 or 0 written by writeToParcel.
        this.is_primary = in.readInt() != 0;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.id);
        dest.writeInt(this.dataset);
        dest.writeInt(this.is_primary ? 1 : 0);
    }

    public static final Parcelable.Creator<TaxonDataset> CREATOR =
            new Parcelable.Creator<TaxonDataset>() {
        public TaxonDataset createFromParcel(Parcel in) {
            return new TaxonDataset(in);
        }
        public TaxonDataset[] newArray(int size) {
            return new TaxonDataset[size];
        }
    };



}
