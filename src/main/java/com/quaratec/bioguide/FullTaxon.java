/*
 * Holds one taxon row together with its loaded child tables and derives display names from them.
 * Once mTaxonNames is filled, loadRest uses getName to pick the top-scoring scientific name and
 * one common name per preferred language. It turns these into the labelled preferredNames list and
 * sets bestName, then calls the callback on the same thread. loadRest must therefore run after the
 * name list is loaded; the other lists are only carried along.
 */
package com.quaratec.bioguide;

import android.content.Context;

import com.quaratec.bioguide.database.DatasetDescription;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.enumerated.NameTypeEnum;
import com.quaratec.bioguide.tables.ListTable;
import com.quaratec.bioguide.tables.Taxon;
import com.quaratec.bioguide.tables.TaxonAbstract;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.tables.TaxonConcept;
import com.quaratec.bioguide.tables.TaxonName;
import com.quaratec.bioguide.tables.TaxonReference;
import com.quaratec.bioguide.tables.TaxonRelation;
import com.quaratec.bioguide.tables.TaxonText;
import com.quaratec.bioguide.tables.TaxonTrait;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for the taxon and all associated abstracts
 */
public class FullTaxon {

	public Taxon mTaxon = null;
	public List<TaxonBlob> mTaxonBlobs = null;
	public List<TaxonConcept> mTaxonConcepts = null;
	public List<TaxonName> mTaxonNames = null;
	public List<TaxonReference> mTaxonReferences = null;
	public List<TaxonRelation> mTaxonRelations = null;
	public List<TaxonAbstract> mTaxonRelationAbstracts = null;
	public List<TaxonText> mTaxonTexts = null;
	public List<TaxonTrait> mTaxonTraits = null;
	public List<ListTable> mLists = null;
	public List<DatasetDescription> mDatasetDescriptions = null;

	public String bestName = null;

	public List<String> preferredNames = null;

	/**
	 * @return the most suitable name of particular search type
	 */
	public TaxonName getName(int searchType, int langId){
		TaxonName result = null;
		// Starting at -10.0 lets any name scoring above -10 win. The strict comparison keeps the
		// earlier entry on ties. With matching names scored 0.5 and 0.9, the 0.9 one is returned.
		double score = -10.0;
		if(mTaxonNames == null) return result;
		for(TaxonName tn: mTaxonNames){
			// A langId of -1 matches names in any language.
			if(tn.type == searchType && (tn.language == langId || langId == -1) && tn.score > score){
				result = tn;
				score = tn.score;
			}
		}
		return result;
	}

	/**
	 * Make the rest of the FullTaxon from the loaded child tables
	 */
	public void loadRest(Context context, OnTaxonLoadedCallback callback){
		bestName = null;
		// Resetting here keeps repeated calls from piling up labels.
		preferredNames = new ArrayList<>(0);
		// type 1: scientific name
		TaxonName tnSci = getName(NameTypeEnum.SCIENTIFIC, -1);
		if(tnSci != null) {
			String scientificName = "Scientific name: " + tnSci.name;
			// The author suffix is added only when the author is non-empty and the year is
			// non-zero; "Parus major", "Linnaeus", 1758 gives "Scientific name: Parus
			// major(Linnaeus, 1758)".
			if(tnSci.author != null && tnSci.author.length() > 0
					&& tnSci.year != 0) {
				scientificName += "(" + tnSci.author + ", " + tnSci.year + ")";
			}
			preferredNames.add(scientificName);
		}
		for(int i=0; i<LanguageEnum.PREFERRED_LANGUAGES_COUNT; i++){
			LanguageEnum lang = LanguageEnum.getPreferredLanguage(i, context);
			// type 3: common name
			TaxonName tn = getName(NameTypeEnum.COMMON, lang.id);
			// A common name identical to the scientific name is skipped.
			if(tn != null && (tnSci == null ||
					!tn.name.equals(tnSci.name))){
				String name = lang.adverbium+ ": "+tn.name;
				if(!preferredNames.contains(name))
					preferredNames.add(name);
				// bestName takes the first common name found in preferred-language order and falls
				// back to the scientific name below.
				if(bestName == null){
					bestName = tn.name;
				}
			}
		}
		if(bestName == null && tnSci != null){
			bestName = tnSci.name;
		}
		callback.onTaxonLoaded();
	}

	public interface OnTaxonLoadedCallback {
		public void onTaxonLoaded();
	}

}
