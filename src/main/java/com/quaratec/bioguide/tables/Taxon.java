/*
 * A taxon record holding dates, a blob size and a thumbnail name, plus six arrays of related
 * records that travel with it in a Parcel. fromCursor fills only the scalar columns and leaves the
 * arrays null. findById fetches one taxon through an id URI of the content provider and returns it
 * only when exactly one row matches.
 */
package com.quaratec.bioguide.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.bioguide.utils.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Taxon implements Parcelable {
    public static final String TABLE_NAME = "taxon";

    public static final String CONTENT_URI_ID = "content://bioguide/" + TABLE_NAME + "/id/";

    public static final String PARCELABLE_NAME = "com.quaratec.Taxon";

    public int                  id;
    public Date                 dateDownloadedMin;
    public Date                 dateDownloadedMax;
    public Date                 dateProcessed;
    public String               thumbnail;
    public long                 blobsSize;
    public float                searchScore;

    public TaxonBlob[]          taxonBlobs;
    public TaxonConcept[]       taxonConcepts;
    public TaxonName[]          taxonNames;
    public TaxonReference[]     taxonReferences;
    public TaxonRelation[]      taxonRelations;
    public TaxonText[]          taxonTexts;

    public static Taxon fromCursor(Cursor cur) {
        Taxon o = new Taxon();

        // searchScore is not a column here. It starts at 0 and is parcelled with the other fields.
        o.searchScore = 0f;

        o.id = cur.getInt(cur.getColumnIndexOrThrow("id"));
        o.thumbnail = cur.getString(cur.getColumnIndexOrThrow("thumbnail"));
        // Each date column is read as a long and passed to Date(long), so it must hold
        // milliseconds since the epoch.
        o.dateDownloadedMin = new Date(cur.getLong(cur.getColumnIndexOrThrow("date_downloaded_min")));
        o.dateDownloadedMax = new Date(cur.getLong(cur.getColumnIndexOrThrow("date_downloaded_max")));
        o.dateProcessed = new Date(cur.getLong(cur.getColumnIndexOrThrow("date_processed")));
        o.blobsSize = cur.getLong(cur.getColumnIndexOrThrow("blobs_size"));

        return o;
    }

    public Taxon() { }

    // Parcelable-related

    public Taxon(Parcel in) {
        // The read order must mirror writeToParcel, starting with searchScore, then the scalars,
        // then the six arrays.
        searchScore = in.readFloat();
        id               = in.readInt();
        thumbnail        = in.readString();
        dateDownloadedMin= new Date(in.readLong());
        dateDownloadedMax= new Date(in.readLong());
        dateProcessed    = new Date(in.readLong());
        blobsSize        = in.readLong();

        // Each array must be read with the creator of the element type written in the same
        // position.
        taxonBlobs       = in.createTypedArray(TaxonBlob.CREATOR);
        taxonConcepts    = in.createTypedArray(TaxonConcept.CREATOR);
        taxonNames       = in.createTypedArray(TaxonName.CREATOR);
        taxonReferences  = in.createTypedArray(TaxonReference.CREATOR);
        taxonRelations   = in.createTypedArray(TaxonRelation.CREATOR);
        taxonTexts       = in.createTypedArray(TaxonText.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(searchScore);
        dest.writeInt(id);
        dest.writeString(thumbnail);
        // The three dates must be non-null before parcelling, because getTime is called on each.
        // fromCursor always sets them.
        dest.writeLong(dateDownloadedMin.getTime());
        dest.writeLong(dateDownloadedMax.getTime());
        dest.writeLong(dateProcessed.getTime());
        dest.writeLong(blobsSize);
        // writeTypedArray records a null array as null, so a Taxon from fromCursor comes back with
        // null arrays.
        dest.writeTypedArray(taxonBlobs, flags);
        dest.writeTypedArray(taxonConcepts, flags);
        dest.writeTypedArray(taxonNames, flags);
        dest.writeTypedArray(taxonReferences, flags);
        dest.writeTypedArray(taxonRelations, flags);
        dest.writeTypedArray(taxonTexts, flags);
    }

    public static final Parcelable.Creator<Taxon> CREATOR
            = new Parcelable.Creator<Taxon>() {
        public Taxon createFromParcel(Parcel in) {
            return new Taxon(in);
        }

        public Taxon[] newArray(int size) {
            return new Taxon[size];
        }
    };

    /**
     * Starts from the first row and leaves the cursor open. An empty cursor gives an empty list.
     */
    public static List<Taxon> listFromCursor(Cursor cur) {
        List<Taxon> list = new ArrayList<>(cur.getCount());

        if(cur.moveToFirst()) {
            int next = 0;

            do {
                list.add(next++, Taxon.fromCursor(cur));
            } while(cur.moveToNext());
        }

        return list;
    }

    public String getRelativeThumbFilename() {
        return "thumbnails/" + thumbnail;
    }

    /**
     * Joins the blob storage directory from FileUtils with the relative thumbnail path.
     */
    public String getThumbFilename(Context context) {
        return FileUtils.getBlobStorageDir(context).toString() + "/" +
                getRelativeThumbFilename();
    }

    public static Taxon findById(Context context, int id) {
        Taxon result = null;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(CONTENT_URI_ID + String.valueOf(id)), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Taxon taxon = fromCursor(cursor);

                // A second row makes the id ambiguous, so result stays null.
                if (cursor.moveToNext()) {
                    cursor.close();
                } else {
                    result = taxon;

                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }

        return result;
    }
}
