/*
 * Represents one trait of a taxon: a group and key that name the trait, and a value held as an
 * enumerated integer code, free text or a pair of floats, plus subject, source, license and score.
 * fromCursor and listFromCursor build instances from query rows. The Parcel constructor and
 * writeToParcel move instances between components in one fixed field order. formatValue turns
 * whichever value slot is filled into display text, and sameSubject decides whether two traits
 * describe the same thing. The display accessors derive the title, attribution and link through
 * the cached trait and source tables.
 */
package com.quaratec.bioguide.tables;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.bioguide.enumerated.DataBlobFormalTypeEnum;
import com.quaratec.bioguide.enumerated.DataBlobSemanticTypeEnum;
import com.quaratec.bioguide.enumerated.DataSourceEnum;
import com.quaratec.bioguide.enumerated.SubjectEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.enumerated.TraitValueEnum;
import com.quaratec.bioguide.utils.Quantity;

import java.util.ArrayList;
import java.util.List;

public class TaxonTrait extends TaxonCopyrightedItem implements Parcelable {

	public static String CONTENT_URI_ID = "content://bioguide/taxon_trait/id/";
	public static final String PARCELABLE_NAME = "com.quaratec.TaxonTrait";
	public static final String TABLE_NAME = "taxon_trait";

	// Fields ------------------------------------------------------------------

	public int id;
	public int traitGroup;
	public int traitKey;
	public long traitValueInt;
	public double traitValueFloatA;
	public double traitValueFloatB;
	public String traitValueText;
	public int source;
	public String sourceText;
	public int license;
	public int traitSubject;
	public double score;

	// Constructors ------------------------------------------------------------

	public TaxonTrait() {
	}

	// Conversions -------------------------------------------------------------

	public static TaxonTrait fromCursor(Cursor c) {
		// Maps only the cursor's current row, and getColumnIndexOrThrow throws if any of the
		// twelve columns is missing.
		TaxonTrait result = new TaxonTrait();
		result.id = c.getInt(c.getColumnIndexOrThrow("id"));
		result.traitGroup = c.getInt(c.getColumnIndexOrThrow("trait_group"));
		result.traitKey = c.getInt(c.getColumnIndexOrThrow("trait_key"));
		result.traitValueInt = c.getLong(c.getColumnIndexOrThrow("trait_value_int"));
		result.traitValueFloatA = c.getDouble(c.getColumnIndexOrThrow("trait_value_float_a"));
		result.traitValueFloatB = c.getDouble(c.getColumnIndexOrThrow("trait_value_float_b"));
		result.traitValueText = c.getString(c.getColumnIndexOrThrow("trait_value_text"));
		result.source = c.getInt(c.getColumnIndexOrThrow("source"));
		result.sourceText = c.getString(c.getColumnIndexOrThrow("source_text"));
		result.license = c.getInt(c.getColumnIndexOrThrow("license"));
		result.traitSubject = c.getInt(c.getColumnIndexOrThrow("trait_subject"));
		result.score = c.getDouble(c.getColumnIndexOrThrow("score"));
		return result;
	}

	public static List<TaxonTrait> listFromCursor(Cursor c) {
		// Maps rows first to last, and an empty cursor gives an empty list.
		List<TaxonTrait> result = new ArrayList<TaxonTrait>(c.getCount());
		if (c.moveToFirst()) {
			int i = 0;
			do {
				result.add(i++, fromCursor(c));
			} while (c.moveToNext());
		}
		return result;
	}

	// Data helpers ------------------------------------------------------------

	public String formatValue(Context context, int systemOfMeasurement) {
		// The value slots are tried in a fixed order, and only the first filled one is used:
		// integer code, then text, then floats. The result is null when no slot applies.
		String result = null;

		// A nonzero integer code takes priority. If the code has no matching entry, the result
		// stays null and the text and float slots are not consulted.
		if (traitValueInt != 0) {
			TraitValueEnum tve = TraitValueEnum.findByIdCached(context, traitGroup, traitKey, (int) traitValueInt);
			if (tve != null) {
				result = tve.valueName;
			}
		} else if (traitValueText != null) {
			result = traitValueText;
		} else if ((traitValueFloatA != 0) || (traitValueFloatB != 0)) {
			TraitEnum te = TraitEnum.findByIdCached(context, traitGroup, traitKey);
			// When the trait has a known unit, formatting and any conversion to the requested
			// system of measurement are left to Quantity.convertQuantity.
			if ((te != null) && (te.unit != null)) {
				result = Quantity.convertQuantity(context, traitValueFloatA, traitValueFloatB, te.unit, systemOfMeasurement);
			} else {
				result = Quantity.formatFloat(traitValueFloatA, 3);
				// B is shown as the upper end of a range only when it exceeds A by more than 0.1
				// percent of A. With A = 10, B = 10.005 stays below the 10.01 limit and only A is
				// printed, while B = 10.5 prints "A - B".
				if (traitValueFloatB > traitValueFloatA * 1.001) {
					result += " - " + Quantity.formatFloat(traitValueFloatB, 3);
				}
			}
		}

		return result;
	}

	/**
	 * Returns true only for two non-null traits with the same group and key whose subjects are
	 * either both specific and equal, or both non-specific. A specific subject never matches a
	 * non-specific one.
	 */
	public static boolean sameSubject(TaxonTrait a, TaxonTrait b) {
		boolean result = false;
		if ((a != null) && (b != null) && (a.traitGroup == b.traitGroup) && (a.traitKey == b.traitKey)) {
			if (SubjectEnum.isSpecific(a.traitSubject)) {
				if (SubjectEnum.isSpecific(b.traitSubject)) {
					result = (a.traitSubject == b.traitSubject);
				} else {
					result = false;
				}
			} else {
				if (SubjectEnum.isSpecific(b.traitSubject)) {
					result = false;
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	// Display informations ----------------------------------------------------

	@Override
	public String getTitle(Context context) {
		// Returns null if the trait is unknown. Otherwise, SubjectEnum.formatTraitName combines
		// the trait name with the subject.
		TraitEnum traitEnum = TraitEnum.findByIdCached(context, traitGroup, traitKey);
		return (traitEnum == null) ? null : SubjectEnum.formatTraitName(context, traitSubject, traitEnum.name);
	}

	@Override
	public String getAuthor() {
		// A null or empty sourceText both give a null author, so callers only need to check for
		// null.
		return ((sourceText == null) || (sourceText.equals(""))) ? null : sourceText;
	}

	@Override
	public int getLicense() {
		return license;
	}
	
	@Override
	public int getFormalType() {
		return DataBlobFormalTypeEnum.TRAIT;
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
		// Traits carry no per-item reference, so getRef is always null and getSourceUrl builds the
		// link with a null ref.
		return null;
	}
	
	@Override
	public String getSourceUrl(Context context) {
		DataSourceEnum source = DataSourceEnum.findByIdCached(context, this.source);
		return (source == null) ? null : source.getUrlByRef(null);
	}

	// Parcelable --------------------------------------------------------------

	public TaxonTrait(Parcel in) {
		// Reads the fields in exactly the order writeToParcel writes them. Changing the type or
		// position of one field on either side shifts every later read.
		this.id = in.readInt();
		this.traitGroup = in.readInt();
		this.traitKey = in.readInt();
		this.traitValueInt = in.readLong();
		this.traitValueFloatA = in.readDouble();
		this.traitValueFloatB = in.readDouble();
		this.traitValueText = in.readString();
		this.source = in.readInt();
		this.sourceText = in.readString();
		this.license = in.readInt();
		this.traitSubject = in.readInt();
		this.score = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.traitGroup);
		dest.writeInt(this.traitKey);
		dest.writeLong(this.traitValueInt);
		dest.writeDouble(this.traitValueFloatA);
		dest.writeDouble(this.traitValueFloatB);
		dest.writeString(this.traitValueText);
		dest.writeInt(this.source);
		dest.writeString(this.sourceText);
		dest.writeInt(this.license);
		dest.writeInt(this.traitSubject);
		dest.writeDouble(this.score);
	}

	public static final Parcelable.Creator<TaxonTrait> CREATOR = new Parcelable.Creator<TaxonTrait>() {

		public TaxonTrait createFromParcel(Parcel in) {
			return new TaxonTrait(in);
		}

		public TaxonTrait[] newArray(int size) {
			return new TaxonTrait[size];
		}

	};

}
