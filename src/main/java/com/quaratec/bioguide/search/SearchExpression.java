/*
 * Holds a search as string key-value pairs, plus optional Bundles of extras per key, and carries
 * it between screens. It can be flattened to a query-style string with toUri and read back with
 * fromUri, merged across tabs with mergeWith, and sent as a Parcelable. Trait criteria use keys
 * built by getTraitKey; the other keys are the constants below. Only the string pairs go through
 * the URI form, the copy constructor, clear and mergeWith, while the extras travel only through
 * the Parcel.
 */
package com.quaratec.bioguide.search;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SearchExpression implements Parcelable {

    public static final String PARCELABLE_NAME = "com.quaratec.SearchExpression";

    // === Content constants ===
    public static final String QUICK_SEARCH = "quick_search";
    public static final String SEARCH_TITLE = "search_title";
    public static final String TEXT = "text";
    public static final String RANK = "rank";
    public static final String SORT_SCORE = "score";
    public static final String SORT_KEY = "sort";
    public static final String SORT_TAXONOMY = "taxonomy";
    public static final String SORT_SCIENTIFIC_NAME = "scientific";
    public static final String SORT_COMMON_NAME = "vernacular";
    public static final String TAXONOMIC_SYSTEM = "taxonomic_system";

    public static final String RELATED_TO = "related_to";
    public static final String DESCENDANT_OF = "descendant_of";
    public static final String DIRECT_DESCENDANT_OF = "direct_descendant_of";
    public static final String LIST = "list";

    public static final String FULLTEXT = "fulltext";
    public static final String ID = "id";
    public static final String HERE = "here";
    public static final String HAS_IMAGE = "has_image";
    public static final String HAS_AUDIO = "has_audio";
    public static final String ONLY_DATASET_PRIMARY = "only_dataset_primary";
    public static final String DATASETS = "datasets";

    public static final String INDEX_DIVIDER = ",";
    public static final String TRAIT = "trait";

    /**
     * The criteria themselves; every accessor except the Extras ones works on this map.
     */
    private HashMap<String, String> mHashMap;
    /**
     * Extra Bundles per key, kept apart from the criteria.
     */
    private HashMap<String, Bundle> mExtraHashMap;

    /**
     * Returns the previous value under the key, or null; an existing value is overwritten without
     * the check that mergeWith makes.
     */
    public String put(String key, String value) {
        return mHashMap.put(key, value);
    }

    public String get(String key) {
        return mHashMap.get(key);
    }

    public boolean containsKey(String key) {
        return mHashMap.containsKey(key);
    }

    public void clear() {
        mHashMap.clear();
    }

    public String remove(String key) {
        return mHashMap.remove(key);
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return mHashMap.entrySet();
    }

    public int size() {
        return mHashMap.size();
    }

    public Bundle putExtras(String key, Bundle extras) {
        return mExtraHashMap.put(key, extras);
    }

    public Bundle getExtras(String key) {
        return mExtraHashMap.get(key);
    }

    public boolean containsKeyExtras(String key) {
        return mExtraHashMap.containsKey(key);
    }

    /**
     * Counts only real criteria, leaving out the title, quick-search, primary-dataset and sort keys.
     * For example, {search_title, trait40,2,2} gives 1.
     */
    public int essentialSize() {
        int result = 0;
        for (String key : mHashMap.keySet()) {
            switch (key) {
                case SearchExpression.ONLY_DATASET_PRIMARY:
                case SearchExpression.SEARCH_TITLE:
                case SearchExpression.QUICK_SEARCH:
                case SearchExpression.SORT_KEY:
                    break;
                default:
                    result++;
            }
        }
        return result;
    }

    /**
     * Example: group 4, id 2, subject 3 gives trait4,2,3; the divider keeps group 1 with id 12
     * apart from group 11 with id 2.
     */
    public static String getTraitKey(int aGroup, int anId, int aSubjectId) {
        return TRAIT
                + String.valueOf(aGroup)
                + INDEX_DIVIDER + String.valueOf(anId)
                + INDEX_DIVIDER + String.valueOf(aSubjectId);
    }

    public SearchExpression() {
        mHashMap = new HashMap<>();
        mExtraHashMap = new HashMap<>();
    }

    /**
     * Creates a search expression holding a single key-value pair.
     */
    public SearchExpression(String aKey, String aValue) {
        mHashMap = new HashMap<>();
        mExtraHashMap = new HashMap<>();
        put(aKey, aValue);
    }

    /**
     * Creates a search expression from an existing instance.
     */
    public SearchExpression(SearchExpression aSource) {
        // Only the criteria are copied into a new map and the copy starts with empty extras; later
        // puts on either object do not affect the other.
        mHashMap = new HashMap<>(aSource.mHashMap);
        mExtraHashMap = new HashMap<>();
    }

    /**
     * Joins pairs as key=value with &, each part passed through Uri.encode, so &, = or , inside
     * keys or values cannot break the format; trait4,2,3 becomes trait4%2C2%2C3. Pair order
     * follows HashMap iteration. An empty expression yields the string null, which fromUri maps
     * back to an empty one.
     */
    public String toUri() {
        String result = null;
        if (mHashMap.size() == 0) {
            result = "null";
        } else {
            String key;
            String value;
            for (Map.Entry<String, String> entry : mHashMap.entrySet()) {
                key = Uri.encode(entry.getKey());
                value = Uri.encode(entry.getValue());
                if (result != null) {
                    result += "&"+key+"="+value;
                } else {
                    result = key+"="+value;
                }
            }
        }

        return result;
    }

    public static SearchExpression fromUri(String anUri) {
        SearchExpression result;
        result = new SearchExpression();
        // The literal null marks an empty expression, as written by toUri.
        if (!anUri.equals("null")) {
            String[] pairList = anUri.split("&");
            String[] pair;
            for (String pairString : pairList) {
                // Empty segments, such as those from a doubled &, are skipped.
                if (!pairString.equals("")) {
                    // The limit -1 keeps a trailing empty value, so key= gives an empty string; a
                    // segment with no = or with more than one = fails the length check and throws.
                    pair = pairString.split("=", -1);
                    if (pair.length == 2) {
                        result.mHashMap.put(Uri.decode(pair[0]), Uri.decode(pair[1]));
                    } else {
                        throw new IllegalArgumentException("Uri format does not appear to be a "
                                + "search expression: \n"
                                + anUri + "\n" + "Problematic expression:\n" + anUri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Merges the contents of two SearchExpressions. Expects the keys and value to be non-ambiguous
     * but will not complain if they're identical.
     */
    public void mergeWith(SearchExpression anOtherAspect) {
        String key;
        String value;
        for (Map.Entry<String, String> entry : anOtherAspect.mHashMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            // Identical pairs pass; only a differing value throws, and pairs merged before that
            // point stay in this map.
            if (mHashMap.containsKey(key)) {
                if (!mHashMap.get(key).equals(value)) {
                    throw new IllegalArgumentException("Attempt to merge two search expressions "
                            + "with same key ('" + key + "') but different values ('"
                            + mHashMap.get(key) + "', '" + value + "').");
                }
            }
            mHashMap.put(key, value);
        }
    }

    // === Parcelable section === //

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Restores a SearchExpression from a Parcel
     */
    public SearchExpression(Parcel in) {
        // Reads in the order writeToParcel writes: criteria keys, criteria values, extras keys,
        // then one Bundle per extras key.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        in.readStringList(keys);
        in.readStringList(values);

        mHashMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            mHashMap.put(keys.get(i), values.get(i));
        }

        // The same list is refilled with the extras keys, whose count then sets how many Bundles
        // are read.
        in.readStringList(keys);
        Bundle extra;

        mExtraHashMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            extra = in.readBundle();
            mExtraHashMap.put(keys.get(i), extra);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keys and values are filled in one pass over the map, so equal indexes pair them again on
        // reading.
        ArrayList<String> keys = new ArrayList<>(mHashMap.size());
        ArrayList<String> values = new ArrayList<>(mHashMap.size());
        int i = 0;
        for (Map.Entry<String, String> entry : mHashMap.entrySet()) {
            keys.add(i, entry.getKey());
            values.add(i, entry.getValue());
            i++;
        }

        dest.writeStringList(keys);
        dest.writeStringList(values);

        ArrayList<String> extraKeys = new ArrayList<>(mExtraHashMap.size());
        i = 0;
        for (Map.Entry<String, Bundle> entry : mExtraHashMap.entrySet()) {
            extraKeys.add(i, entry.getKey());
            i++;
        }

        dest.writeStringList(extraKeys);

        // The map is unchanged since extraKeys was filled, so the Bundles follow the same order as
        // their keys.
        for (Map.Entry<String, Bundle> entry : mExtraHashMap.entrySet()) {
            dest.writeBundle(entry.getValue());
        }
    }

    /** Static field used to regenerate object, individually or as arrays */
    public static final Parcelable.Creator<SearchExpression> CREATOR =
            new Parcelable.Creator<SearchExpression>() {
        @Override
        public SearchExpression createFromParcel(Parcel pc) {
            return new SearchExpression(pc);
        }
        @Override
        public SearchExpression[] newArray(int size) {
            return new SearchExpression[size];
        }
    };

}
