package com.quaratec.bioguide.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quaratec.bioguide.enumerated.DataBlobFormalTypeEnum;
import com.quaratec.bioguide.enumerated.DataBlobSemanticTypeEnum;
import com.quaratec.bioguide.enumerated.DataSourceEnum;

import java.util.ArrayList;
import java.util.List;

public class TaxonText extends TaxonCopyrightedItem implements Parcelable {

	public static final String PARCELABLE_NAME = "com.quaratec.TaxonText";
	public static final String TABLE_NAME = "taxon_text";
	public static final String CONTENT_URI_ID = "content://bioguide/taxon_text/id/";

	// Fields ------------------------------------------------------------------

	public int id;
	public String name;
	public String content;
	public int[] types;
	public int source;
	public String author;
	public int license;
	public String sourceRef;
	public int language;
	public int subpageId;
	public int formalType;

	// Constructors ------------------------------------------------------------

	public TaxonText() {
	}

	/**
	 * Yields null when no cursor is returned, when nothing matches, or when more than one row
	 * matches the id. The cursor is closed whenever it exists.
	 */
	public static TaxonText findById(Context context, int id) {
		TaxonText result = null;

		ContentResolver cr = context.getContentResolver();
		Uri queryUri = Uri.parse(CONTENT_URI_ID + String.valueOf(id));
		Cursor c = cr.query(queryUri, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = TaxonText.fromCursor(c);
				if (c.moveToNext()) {
					result = null;
				}
			}
			c.close();
		}

		return result;
	}
	
	// Conversions -------------------------------------------------------------

	public static TaxonText fromCursor(Cursor c) {
		TaxonText result = new TaxonText();
		// Maps only the current row, and getColumnIndexOrThrow throws if a column is absent. The
		// types column must be non-null because it is split directly.
		result.id = c.getInt(c.getColumnIndexOrThrow("id"));
		result.name = c.getString(c.getColumnIndexOrThrow("name"));
		result.content = c.getString(c.getColumnIndexOrThrow("content"));
		String[] strTypes = c.getString(c.getColumnIndexOrThrow("types")).split(",");
		// Java's split turns an empty string into a single empty token, so that case becomes an
		// empty array instead of being parsed. For example, "4,12" becomes {4, 12}, while any
		// non-numeric token makes Integer.valueOf throw NumberFormatException.
		if ((strTypes.length == 1) && (strTypes[0].equals(""))) {
			result.types = new int[0];
		} else {
			result.types = new int[strTypes.length];
			for (int i = 0; i < strTypes.length; i++) {
				result.types[i] = Integer.valueOf(strTypes[i]);
			}
		}
		result.source = c.getInt(c.getColumnIndexOrThrow("source"));
		result.author = c.getString(c.getColumnIndexOrThrow("author"));
		result.license = c.getInt(c.getColumnIndexOrThrow("license"));
		result.sourceRef = c.getString(c.getColumnIndexOrThrow("source_ref"));
		result.language = c.getInt(c.getColumnIndexOrThrow("language"));
		result.subpageId = c.getInt(c.getColumnIndexOrThrow("subpage_id"));
		result.formalType = c.getInt(c.getColumnIndexOrThrow("formal_type"));
		return result;
	}

	public static List<TaxonText> listFromCursor(Cursor c) {
		// Builds one instance per row in cursor order, and an empty cursor gives an empty list.
		List<TaxonText> result = new ArrayList<TaxonText>(c.getCount());
		if (c.moveToFirst()) {
			int i = 0;
			do {
				result.add(i++, fromCursor(c));
			} while (c.moveToNext());
		}
		return result;
	}
	
	// Display informations ----------------------------------------------------
	
	@Override
	public String getTitle(Context context) {
		return name;
	}
	
	@Override
	public String getAuthor() {
		// An empty author string falls back to a fixed default attribution, so a text without a
		// recorded author still gets a name.
		return (!author.equals("")) ? author : "Wikipedia contributors";
	}

	@Override
	public int getLicense() {
		return license;
	}
	
	@Override
	public int getFormalType() {
		// Always reports the text formal type from the enum constant, whatever value the
		// formalType field holds.
		return DataBlobFormalTypeEnum.TEXT;
	}
	
	@Override
	public int getSemanticType() {
		return DataBlobSemanticTypeEnum.UNSPECIFIED;
	}
	
	@Override
	public int getSource() {
		return source;
	}
	
	@Override
	public String getRef() {
		return sourceRef;
	}
	
	@Override
	public String getSourceUrl(Context context) {
		// Looks up the source id in the cached source table and builds the link from sourceRef. An
		// unknown source id gives null.
		DataSourceEnum source = DataSourceEnum.findByIdCached(context, this.source);
		return (source == null) ? null : source.getUrlByRef(this.sourceRef);
	}

	// Parcelable --------------------------------------------------------------

	public TaxonText(Parcel in) {
		// Reads the fields in exactly the order writeToParcel writes them, with the type codes
		// arriving as one joined string.
		this.id = in.readInt();
		this.name = in.readString();
		this.content = in.readString();
		String[] strTypes = in.readString().split(",");
		// An empty type list is written as an empty string
		if ((strTypes.length == 1) && (strTypes[0].equals(""))) {
			this.types = new int[0];
		} else {
			this.types = new int[strTypes.length];
			for (int i = 0; i < strTypes.length; i++) {
				this.types[i] = Integer.valueOf(strTypes[i]);
			}
		}
		this.source = in.readInt();
		this.author = in.readString();
		this.license = in.readInt();
		this.sourceRef = in.readString();
		this.language = in.readInt();
		this.subpageId = in.readInt();
		this.formalType = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.content);
		// Each type code becomes its decimal string and the codes are joined with commas. For
		// example, {4, 12} is written as "4,12" and an empty array as "", which the Parcel
		// constructor turns back into the same array.
		String[] strTypes = new String[this.types.length];
		for (int i = 0; i < this.types.length; i++)
			strTypes[i] = String.valueOf(this.types[i]);
		dest.writeString(TextUtils.join(",", strTypes));
		dest.writeInt(this.source);
		dest.writeString(this.author);
		dest.writeInt(this.license);
		dest.writeString(this.sourceRef);
		dest.writeInt(this.language);
		dest.writeInt(this.subpageId);
		dest.writeInt(this.formalType);
	}

	public static final Parcelable.Creator<TaxonText> CREATOR = new Parcelable.Creator<TaxonText>() {

		public TaxonText createFromParcel(Parcel in) {
			return new TaxonText(in);
		}

		public TaxonText[] newArray(int size) {
			return new TaxonText[size];
		}

	};

}
