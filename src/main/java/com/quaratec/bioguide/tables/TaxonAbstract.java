/*
 * A lightweight taxon summary read from search queries: names, rank, kingdom, thumbnail, score and
 * position in a tree (depth, parent, children). fromCursor reads every field by column name, and
 * the Parcel constructor mirrors writeToParcel field by field. findById fetches one summary
 * through the search URI and rejects both empty and multi-row results.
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
import java.util.List;

public class TaxonAbstract implements Parcelable {
    public static final String CONTENT_URI_ID = "content://bioguide/search/id=";

    public static final String PARCELABLE_NAME = "com.quaratec.TaxonAbstract";

    public int                 id;
    public String              scientificName;
    public String              commonName;
    public int                 taxonomicRank;
    public int                 taxonomicKingdom;
    public int                 taxonomicSystem;
    public String              thumbnail;
    public boolean             hasChildren;
    public int                 depth;
    public boolean             isInCustomDataset;
    public float               score;
    public int                 parentId;

    /**
     * These two come from the query row like the rest, and they are parcelled as well.
     */
    public int                 relationType;
    public boolean             ancestorOnly;

    public String getRelativeThumbFilename() {
        return "thumbnails/" + thumbnail;
    }

    public String getThumbTag() {
        return "blob://" + getRelativeThumbFilename();
    }

    /**
     * Joins the blob storage directory from FileUtils with the relative thumbnail path.
     */
    public String getThumbFilename(Context context) {
        return FileUtils.getBlobStorageDir(context).toString() + "/" +
                getRelativeThumbFilename();
    }

    /**
     * Falls back to the scientific name when the common name is null or empty. For example,
     * commonName "" with scientificName "Quercus robur" returns "Quercus robur".
     */
    public String getName() {
        return (commonName == null || commonName.equals("")) ? scientificName : commonName;
    }

    /**
     * Reads the current row without moving the cursor. All fourteen columns must be in the
     * projection, or getColumnIndexOrThrow throws.
     */
    public static TaxonAbstract fromCursor(Cursor cur) {
        TaxonAbstract o = new TaxonAbstract();

        o.score               = cur.getFloat(cur.getColumnIndexOrThrow("score"));
        o.id                  = cur.getInt(cur.getColumnIndexOrThrow("id"));
        o.scientificName      = cur.getString(cur.getColumnIndexOrThrow("scientific_name"));
        o.commonName          = cur.getString(cur.getColumnIndexOrThrow("common_name"));
        o.taxonomicRank       = cur.getInt(cur.getColumnIndexOrThrow("taxonomic_rank"));
        o.taxonomicKingdom    = cur.getInt(cur.getColumnIndexOrThrow("taxonomic_kingdom"));
        o.relationType        = cur.getInt(cur.getColumnIndexOrThrow("relation_type"));
        o.taxonomicSystem     = cur.getInt(cur.getColumnIndexOrThrow("taxonomic_system"));
        o.thumbnail           = cur.getString(cur.getColumnIndexOrThrow("thumbnail"));
        // Integer flag columns become booleans, with any positive value meaning true.
        o.ancestorOnly        = cur.getInt(cur.getColumnIndexOrThrow("ancestor_only")) > 0;
        o.hasChildren         = cur.getInt(cur.getColumnIndexOrThrow("has_children")) > 0;
        o.depth               = cur.getInt(cur.getColumnIndexOrThrow("depth"));
        o.parentId            = cur.getInt(cur.getColumnIndexOrThrow("parent_id"));
        o.isInCustomDataset   = cur.getInt(cur.getColumnIndexOrThrow("is_in_custom_dataset")) > 0;

        return o;
    }

    public TaxonAbstract() { }

    // Parcelable-related

    public TaxonAbstract(Parcel in) {
        // The read order differs from the field declarations but must match writeToParcel exactly.
        score            = in.readFloat();
        id               = in.readInt();
        scientificName   = in.readString();
        commonName       = in.readString();
        taxonomicRank    = in.readInt();
        taxonomicKingdom = in.readInt();
        relationType     = in.readInt();
        taxonomicSystem  = in.readInt();
        thumbnail        = in.readString();
        // Booleans travel as 1 or 0 ints and are decoded with > 0.
        ancestorOnly     = in.readInt() > 0;
        hasChildren      = in.readInt() > 0;
        depth            = in.readInt();
        parentId         = in.readInt();
        isInCustomDataset= in.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(score);
        dest.writeInt(id);
        dest.writeString(scientificName);
        dest.writeString(commonName);
        dest.writeInt(taxonomicRank);
        dest.writeInt(taxonomicKingdom);
        dest.writeInt(relationType);
        dest.writeInt(taxonomicSystem);
        dest.writeString(thumbnail);
        dest.writeInt(ancestorOnly ? 1 : 0);
        dest.writeInt(hasChildren ? 1 : 0);
        dest.writeInt(depth);
        dest.writeInt(parentId);
        dest.writeInt(isInCustomDataset ? 1 : 0);
    }

    public static final Parcelable.Creator<TaxonAbstract> CREATOR
            = new Parcelable.Creator<TaxonAbstract>() {
        public TaxonAbstract createFromParcel(Parcel in) {
            return new TaxonAbstract(in);
        }

        public TaxonAbstract[] newArray(int size) {
            return new TaxonAbstract[size];
        }
    };

    /**
     * Starts from the first row and leaves the cursor open. An empty cursor gives an empty list.
     */
    public static List<TaxonAbstract> listFromCursor(Cursor cur) {
        List<TaxonAbstract> list = new ArrayList<>(cur.getCount());

        if(cur.moveToFirst()) {
            int next = 0;

            do {
                list.add(next++, TaxonAbstract.fromCursor(cur));
            } while(cur.moveToNext());
        }

        return list;
    }

    /**
     * Returns null if the query returns no cursor, no row, or more than one row. The cursor is
     * closed on every path where one was returned.
     */
    public static TaxonAbstract findById(Context context, int id) {
        TaxonAbstract result = null;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(CONTENT_URI_ID + String.valueOf(id)), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                TaxonAbstract taxonAbstract = fromCursor(cursor);

                // A second row makes the id ambiguous, so the summary read from the first row is
                // dropped.
                if (cursor.moveToNext()) {
                    cursor.close();
                } else {
                    result = taxonAbstract;

                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }

        return result;
    }
}
