/*
 * Lets a named list of Taxon rows be passed through a Parcel, for example in an Intent or Bundle,
 * and rebuilt through CREATOR.
 */
package com.quaratec.bioguide;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaratec.bioguide.tables.Taxon;

import java.util.ArrayList;

public class TaxonList implements Parcelable {

	public static final String PARCELABLE_NAME = "com.quaratec.TaxonListTable";

	public ArrayList<Taxon> list;
	public String name;

	public TaxonList(){
		list = new ArrayList<>();
	}

	/**
	 * Fields are read in the same order writeToParcel writes them, name then list; the Taxon class
	 * loader rebuilds the elements.
	 */
	public TaxonList(Parcel input){
		name = input.readString();
		list = new ArrayList<>();
		input.readList(list, Taxon.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeList(list);
	}

	public static final Parcelable.Creator<TaxonList> CREATOR =
			new Parcelable.Creator<TaxonList>() {

		@Override
		public TaxonList createFromParcel(Parcel source) {
			return new TaxonList(source);
		}

		@Override
		public TaxonList[] newArray(int size) {
			return new TaxonList[size];
		}
	};
}
