/*
 * Represents one taxon_concept row, keyed by an id together with a taxonomic system and carrying
 * kingdom and rank codes. findByIdTaxonomicSystem fetches a single row through the content
 * provider. fromCursor and listFromCursor map cursor rows to objects, and the Parcel constructor
 * and writeToParcel carry the four ints in a fixed order.
 */
package com.quaratec.bioguide.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TaxonConcept implements Parcelable {
    public int id;

    public int taxonomicSystem;

    public int taxonomicKingdom;

    public int taxonomicRank;

    public static final String PARCELABLE_NAME = "com.quaratec.TaxonConcept";
    public static final String TABLE_NAME = "taxon_concept";
    /**
     * The lookup URI is CONTENT_URI_ID_1, then the id, then CONTENT_URI_ID_2, then the system
     * number; for id 12 and system 3 that is the first constant, 12, the second constant, then 3.
     */
    public static final String CONTENT_URI_ID_1 = "content://bioguide/taxon_concept/id/";
    public static final String CONTENT_URI_ID_2 = "/taxonomic_system/";

    public TaxonConcept() { }

    /**
     * Returns the single matching row, or null when the cursor is null, empty or holds more than
     * one row; the cursor is closed in each branch.
     */
    public static TaxonConcept findByIdTaxonomicSystem(Context context, int id, int taxonomicSystem) {

        TaxonConcept result = null;
        ContentResolver contentResolver = context.getContentResolver();
        String where = null;
        String[] whereArgs = null;
        String sortOrder = null;

        Uri uri = Uri.parse(CONTENT_URI_ID_1+String.valueOf(id)
                            +CONTENT_URI_ID_2+String.valueOf(taxonomicSystem));
        Cursor cursor = contentResolver.query(uri, null, where, whereArgs, sortOrder);

        // Only returns a result if one and only one match occurs; sanity check
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                TaxonConcept internalResult = TaxonConcept.fromCursor(cursor);
                if (cursor.moveToNext()) {
                    cursor.close();
                } else {
                    result = internalResult;
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Reads the current cursor row by column name; a missing column throws
     * IllegalArgumentException.
     */
    public static TaxonConcept fromCursor(Cursor cursor) {
        TaxonConcept result = new TaxonConcept();

        result.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        result.taxonomicSystem = cursor.getInt(cursor.getColumnIndexOrThrow("taxonomic_system"));
        result.taxonomicKingdom = cursor.getInt(cursor.getColumnIndexOrThrow("taxonomic_kingdom"));
        result.taxonomicRank = cursor.getInt(cursor.getColumnIndexOrThrow("taxonomic_rank"));

        return result;
    }

    /**
     * Converts all rows starting from the first, whatever the cursor's prior position, and leaves
     * the cursor open for the caller.
     */
    public static List<TaxonConcept> listFromCursor(Cursor cursor) {
        List<TaxonConcept> result = new ArrayList<TaxonConcept>(cursor.getCount());

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                result.add(i, TaxonConcept.fromCursor(cursor));
                i++;
            } while(cursor.moveToNext());
        }

        return result;
    }


    // ---------- PARCELABLE ----------


    public TaxonConcept(Parcel in){
        // Must read in the same order writeToParcel writes: id, system, kingdom, rank.
        this.id = in.readInt();
        this.taxonomicSystem = in.readInt();
        this.taxonomicKingdom = in.readInt();
        this.taxonomicRank = in.readInt();
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.id);
        dest.writeInt(this.taxonomicSystem);
        dest.writeInt(this.taxonomicKingdom);
        dest.writeInt(this.taxonomicRank);
    }

    public static final Parcelable.Creator<TaxonConcept> CREATOR = new Parcelable.Creator<TaxonConcept>() {

        public TaxonConcept createFromParcel(Parcel in) {
            return new TaxonConcept(in);
        }

        public TaxonConcept[] newArray(int size) {
            return new TaxonConcept[size];
        }
    };



}
