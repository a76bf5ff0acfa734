/*
 * Represents one row of the taxon_relation table, which links two ids with a relation type, a
 * taxonomic system and a score. findById queries the content resolver by id and maps the row
 * through fromCursor, and listFromCursor maps every row of a cursor the same way. The Parcel
 * constructor and writeToParcel carry the same five fields between components in one fixed order.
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

public class TaxonRelation implements Parcelable {

	public static final String PARCELABLE_NAME = "com.quaratec.TaxonRelation";
	public static final String TABLE_NAME = "taxon_relation";
	public static final String CONTENT_URI_ID = "content://bioguide/taxon_relation/id/";

	// Fields ------------------------------------------------------------------

	public int id1;
	public int id2;
	public int relationType;
	public int taxonomicSystem;
	public float score;

	// Constructors ------------------------------------------------------------

	public TaxonRelation() {
	}

	/**
	 * Returns null when the resolver gives no cursor, when no row matches, or when more than one
	 * row matches, so a non-null result always comes from exactly one row. The cursor is closed
	 * whenever one was returned.
	 */
	public static TaxonRelation findById(Context context, int id) {
		TaxonRelation result = null;

		ContentResolver cr = context.getContentResolver();
		Uri queryUri = Uri.parse(CONTENT_URI_ID + String.valueOf(id));
		Cursor c = cr.query(queryUri, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = fromCursor(c);
				if (c.moveToNext()) {
					result = null;
				}
			}
			c.close();
		}

		return result;
	}

	// Conversions -------------------------------------------------------------

	public static TaxonRelation fromCursor(Cursor c) {
		// Reads only the row the cursor is currently on. getColumnIndexOrThrow throws if any of
		// the five columns is missing from the result.
		TaxonRelation result = new TaxonRelation();
		result.id1 = c.getInt(c.getColumnIndexOrThrow("id1"));
		result.id2 = c.getInt(c.getColumnIndexOrThrow("id2"));
		result.relationType = c.getInt(c.getColumnIndexOrThrow("relation_type"));
		result.taxonomicSystem = c.getInt(c.getColumnIndexOrThrow("taxonomic_system"));
		result.score = c.getFloat(c.getColumnIndexOrThrow("score"));
		return result;
	}

	public static List<TaxonRelation> listFromCursor(Cursor c) {
		// Rows are mapped from first to last, so the list keeps the cursor's order, and an empty
		// cursor gives an empty list.
		List<TaxonRelation> result = new ArrayList<TaxonRelation>(c.getCount());
		if (c.moveToFirst()) {
			int i = 0;
			do {
				result.add(i++, fromCursor(c));
			} while (c.moveToNext());
		}
		return result;
	}

	// Parcelable --------------------------------------------------------------

	public TaxonRelation(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them: four ints, then the
		// float. Any change to one side must be made to the other.
		this.id1 = in.readInt();
		this.id2 = in.readInt();
		this.relationType = in.readInt();
		this.taxonomicSystem = in.readInt();
		this.score = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id1);
		dest.writeInt(this.id2);
		dest.writeInt(this.relationType);
		dest.writeInt(this.taxonomicSystem);
		dest.writeFloat(this.score);
	}

	public static final Parcelable.Creator<TaxonRelation> CREATOR = new Parcelable.Creator<TaxonRelation>() {

		public TaxonRelation createFromParcel(Parcel in) {
			return new TaxonRelation(in);
		}

		public TaxonRelation[] newArray(int size) {
			return new TaxonRelation[size];
		}

	};

}
