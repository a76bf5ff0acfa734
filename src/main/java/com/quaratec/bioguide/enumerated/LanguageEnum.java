/*
 * Caches the language table from the bioguide content provider in two static maps, one by numeric
 * id and one by ISO 639-1 code. It also resolves the user's three preferred languages.
 * loadCachedData fills both maps from one full query, and both find methods call it while the id
 * map is null. getPreferredLanguage turns one preference slot into an entry, and the list, array
 * and string helpers call it once per slot.
 */
package com.quaratec.bioguide.enumerated;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageEnum extends AbstractEnum {
    /**
     * Both maps are assigned together in loadCachedData, so checking one for null tells whether
     * both are loaded.
     */
    private static Map<Integer, LanguageEnum> cachedMapById = null;
    private static Map<String, LanguageEnum> cachedMapByIso = null;

    public int id;
    public String substantivum;
    public String adverbium;
    public String english;
    public String iso_639_1;

    public static final String TABLE_NAME = "enum_language";
    public static final String CONTENT_URI = "content://bioguide/enum/" + TABLE_NAME;
    public static final String CONTENT_URI_ID = CONTENT_URI + "/id/";
    public static final String CONTENT_URI_ISO = CONTENT_URI + "/iso_639_1/";
    public static final int PREFERRED_LANGUAGES_COUNT = 3;

    /**
     * Returns false, leaving both maps as they were, when the cursor is null or empty; on success
     * both maps are replaced and the cursor is closed.
     */
    public static boolean loadCachedData(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
        if (cursor == null)
            return false;
        else if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        } else {
            cachedMapById = new Hashtable<Integer, LanguageEnum>();
            cachedMapByIso = new Hashtable<String, LanguageEnum>();
            do {
                LanguageEnum entry = LanguageEnum.fromCursor(cursor);
                cachedMapById.put(entry.id, entry);
                // Rows that share an ISO code overwrite each other here, so the last one read wins
                // for code lookups.
                cachedMapByIso.put(entry.iso_639_1, entry);
            } while (cursor.moveToNext());
            cursor.close();
            return true;
        }
    }

    public static LanguageEnum findByIdCached(Context context, int id) {
        if (cachedMapById == null)
            if (!loadCachedData(context))
                return null;
        if (cachedMapById.containsKey(id))
            return cachedMapById.get(id);
        else
            return null;
    }

    /**
     * Guards on the id map but reads the ISO map, relying on loadCachedData setting both; code
     * must match iso_639_1 exactly, such as "en".
     */
    public static LanguageEnum findByIsoCached(Context context, String code) {
        if (cachedMapById == null)
            if (!loadCachedData(context))
                return null;
        if (cachedMapByIso.containsKey(code))
            return cachedMapByIso.get(code);
        else
            return null;
    }

    public static LanguageEnum fromCursor(Cursor cursor) {
        LanguageEnum entry = new LanguageEnum();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        entry.substantivum = cursor.getString(cursor.getColumnIndexOrThrow("substantivum"));
        entry.adverbium = cursor.getString(cursor.getColumnIndexOrThrow("adverbium"));
        entry.english = cursor.getString(cursor.getColumnIndexOrThrow("english"));
        entry.iso_639_1 = cursor.getString(cursor.getColumnIndexOrThrow("iso_639_1"));
        return entry;
    }

    /**
     * Returns an open cursor over every row, which the caller must close; it does not touch the
     * caches.
     */
    public static Cursor listAll(Context context) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(Uri.parse(CONTENT_URI), null, null, null, null);
    }

    /**
     * order is the slot, 0 to 2; other values throw ArrayIndexOutOfBoundsException. Slots 0 and 1
     * default to the device language and slot 2 to "en", so a German device with no preferences
     * set gives "de", "de", "en". An unknown code falls back to "en", and null comes back only if
     * that also fails.
     */
    public static LanguageEnum getPreferredLanguage(int order, Context context) {
        final String[] languagesNames = {
                "pref_ui_primary_language",
                "pref_ui_secondary_language",
                "pref_ui_tertiary_language"
        };
        String defaultLanguage = Locale.getDefault().getLanguage();
        if (defaultLanguage == null || defaultLanguage.equals("") || order == 2) {
            defaultLanguage = "en";
        }
        String languageStr = PreferenceManager.getDefaultSharedPreferences(context).getString(languagesNames[order], defaultLanguage);
        LanguageEnum result = LanguageEnum.findByIsoCached(context, languageStr);
        if (result == null)
            result = LanguageEnum.findByIsoCached(context, "en");
        return result;
    }

    public static List<LanguageEnum> getPreferredLanguages(Context context) {
        // Index i holds the language for preference slot i, so the list always has three entries,
        // which may be null.
        List<LanguageEnum> result = new ArrayList<LanguageEnum>(PREFERRED_LANGUAGES_COUNT);
        LanguageEnum lang;
        for (int i = 0; i < PREFERRED_LANGUAGES_COUNT; i++) {
            lang = getPreferredLanguage(i, context);
            result.add(i, lang);
        }
        return result;
    }

    public static int[] getPreferredLanguagesInt(Context context) {
        int[] languagesInt = new int[PREFERRED_LANGUAGES_COUNT];
        LanguageEnum lang;
        for (int i = 0; i < PREFERRED_LANGUAGES_COUNT; i++) {
            lang = getPreferredLanguage(i, context);
            languagesInt[i] = lang.id;
        }
        return languagesInt;
    }

    /**
     * Keeps the first occurrence of each id in slot order, so slots with ids 7, 7, 1 give [7, 1];
     * the array holds one to three ids.
     */
    public static int[] getUniquePreferredLanguagesInt(Context context) {
        List<Integer> list = new ArrayList<Integer>();
        LanguageEnum lang;
        for (int i = 0; i < PREFERRED_LANGUAGES_COUNT; i++) {
            lang = getPreferredLanguage(i, context);
            if (!list.contains(lang.id))
                list.add(lang.id);
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
            result[i] = list.get(i);
        return result;
    }

    /**
     * Joins the three slot ids with ", ", duplicates included, for example "7, 7, 1".
     */
    public static String getPreferredLanguagesStr(Context context) {
        String languagesStr = "";
        LanguageEnum lang;
        for (int i = 0; i < PREFERRED_LANGUAGES_COUNT; i++) {
            lang = getPreferredLanguage(i, context);
            if (i > 0)
                languagesStr += ", ";
            languagesStr += String.valueOf(lang.id);
        }
        return languagesStr;
    }
}
