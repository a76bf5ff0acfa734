/*
 * Represents one name record: its type, language, text, author, year, score, source and preferred
 * flag. findAllById returns the raw cursor of every name row the provider gives for an id, and
 * fromCursor or listFromCursor turn those rows into objects. formatName builds display text, and
 * the Parcel constructor and writeToParcel carry the fields in matching order.
 */
package com.quaratec.bioguide.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.bioguide.enumerated.NameTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class TaxonName implements Parcelable {
    public int id;

    public int type;

    public int language;

    public String name;

    public String author;

    public int year;

    public double score;

    public int source;

    public boolean preferred;

    public static final String PARCELABLE_NAME = "com.quaratec.TaxonName";
    public static final String TABLE_NAME = "taxon_name";
    public static final String CONTENT_URI_ID = "content://bioguide/taxon_name/id/";

    public TaxonName() { }

    /**
     * Returns the provider's cursor without converting it, and it may be null. The caller owns the
     * cursor and must close it after reading.
     */
    public static Cursor findAllById(Context context, int id) {
        ContentResolver contentResolver = context.getContentResolver();
        String where = null;
        String[] whereArgs = null;
        String sortOrder = null;

        Uri uri = Uri.parse(CONTENT_URI_ID+String.valueOf(id));
        return contentResolver.query(uri, null, where, whereArgs, sortOrder);
    }

    public static TaxonName fromCursor(Cursor cursor) {
        TaxonName result = new TaxonName();

        result.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        result.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        result.language = cursor.getInt(cursor.getColumnIndexOrThrow("language"));
        result.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        result.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
        result.year = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
        result.score = cursor.getDouble(cursor.getColumnIndexOrThrow("score"));
        result.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
        // Only positive stored values count as preferred, the same > 0 test the Parcel constructor
        // uses.
        result.preferred = (cursor.getInt(cursor.getColumnIndexOrThrow("preferred")) > 0);

        return result;
    }

    /**
     * Rewinds to the first row and converts all rows; the cursor is left open.
     */
    public static List<TaxonName> listFromCursor(Cursor cursor) {
        List<TaxonName> result = new ArrayList<TaxonName>(cursor.getCount());

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                result.add(i, TaxonName.fromCursor(cursor));
                i++;
            } while(cursor.moveToNext());
        }

        return result;
    }

    /**
     * Appends author and year in parentheses only for scientific names that have a non-empty
     * author and a nonzero year; name N with author A and year Y gives N (A, Y). Other names, or
     * names with no author or a zero year, come back unchanged.
     */
    public String formatName() {
        String result = this.name;

        if (this.type == NameTypeEnum.SCIENTIFIC &&
                this.author != null && this.author.length() > 0 &&
                this.year != 0) {
            result += " ("+this.author+", "+this.year+")";
        }

        return result;
    }


    // ---------- PARCELABLE ----------


    public TaxonName(Parcel in){
        // Reads the fields in the order writeToParcel writes them; preferred comes back true for
        // the 1 written for true.
        this.id = in.readInt();
        this.type = in.readInt();
        this.language = in.readInt();
        this.name = in.readString();
        this.author = in.readString();
        this.year = in.readInt();
        this.score = in.readDouble();
        this.source = in.readInt();
        this.preferred = in.readInt() > 0;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.language);
        dest.writeString(this.name);
        dest.writeString(this.author);
        dest.writeInt(this.year);
        dest.writeDouble(this.score);
        dest.writeInt(this.source);
        dest.writeInt(this.preferred ? 1 : 0);
    }

    /**
     * Lets the platform rebuild TaxonName objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TaxonName> CREATOR = new Parcelable.Creator<TaxonName>() {

        public TaxonName createFromParcel(Parcel in) {
            return new TaxonName(in);
        }

        public TaxonName[] newArray(int size) {
            return new TaxonName[size];
        }
    };



}
