package com.quaratec.bioguide.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.quaratec.bioguide.search.SearchExpression;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BioGuideContentProviderTest {
    private ContentResolver resolver;

    @Before
    public void insertTaxa() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The relation rows make 2 a child of 1 and 3 a child of 2. Only taxon 3 is on list 1, and
        // list 1 is tied to region 2.
        SQLiteDatabase db = BioGuideDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // 1 Paridae > 2 Parus > 3 Parus major; 3 is on list 1 of region 2 (Czech Republic)
        db.execSQL("INSERT INTO taxon (id) VALUES (1), (2), (3)");
        // Taxa 2 and 3 also get a type 3 name in language 1. Those are the two names that
        // quick_search 'tit' matches, one is read back as common_name, and the ampersand in it is
        // what quickSearchKeepsAmpersand searches for.
        db.execSQL("INSERT INTO taxon_name (id, type, language, name, score, preferred) VALUES"
                + " (1, 1, 0, 'Paridae', 1, 1), (2, 1, 0, 'Parus', 1, 1), (2, 3, 1, 'Black & white tit', 1, 1),"
                + " (3, 1, 0, 'Parus major', 1, 1), (3, 3, 1, 'Great tit', 1, 1)");
        db.execSQL("INSERT INTO taxon_relation VALUES (2, 1, 91, 99, 1), (3, 2, 91, 99, 1)");
        db.execSQL("INSERT INTO taxon_list VALUES (3, 1)");
        db.execSQL("INSERT INTO list_region VALUES (1, 2)");
        // Trait group 40, key 1 gives taxon 2 the range 1.0 to 2.2 and taxon 3 the range 2.4 to
        // 2.6. rangeLowerBoundKeepsItsLastDigit depends on these bounds.
        db.execSQL("INSERT INTO taxon_trait (id, trait_group, trait_key, trait_value_float_a, trait_value_float_b, trait_subject, score)"
                + " VALUES (2, 40, 1, 1.0, 2.2, 0, 1), (3, 40, 1, 2.4, 2.6, 0, 1)");
    }

    /**
     * Arguments come in pairs, key then value; an odd count throws ArrayIndexOutOfBoundsException.
     * The expression is serialised into the URI path after search/, so spaces and ampersands in
     * values must survive toUri and the provider's parsing.
     */
    private Cursor search(String... keyValues) {
        SearchExpression se = new SearchExpression();
        for (int i = 0; i < keyValues.length; i += 2) se.put(keyValues[i], keyValues[i + 1]);
        return resolver.query(Uri.parse("content://bioguide/search/" + se.toUri()), null, null, null, null);
    }

    /**
     * Inserts dataset 7 of type 3 in region 2, plus its description in language 1, through the
     * provider's insert. The lookup test and the region test both need these rows.
     */
    private void insertDataset() {
        ContentValues v = new ContentValues();
        v.put("id", 7);
        v.put("type", 3);
        v.put("regions", "2");
        resolver.insert(Uri.parse("content://bioguide/bioguide_dataset"), v);
        v = new ContentValues();
        v.put("id", 7);
        v.put("lang", 1);
        v.put("name", "Birds of Prague");
        resolver.insert(Uri.parse("content://bioguide/dataset_description"), v);
    }

    @Test
    public void enumAndDatasetUrisAnswer() {
        // Four dataset groups are expected, the first titled Birds. insertTaxa adds none, so these
        // rows come with the created database.
        Cursor c = resolver.query(Uri.parse("content://bioguide/enum/title/enum_dataset_group"), null, null, null, null);
        assertEquals(4, c.getCount());
        c.moveToFirst();
        assertEquals("Birds", c.getString(c.getColumnIndexOrThrow("title")));
        insertDataset();
        // The dataset row fetched by id carries the description's name, so the provider joins the
        // two rows inserted above.
        c = resolver.query(Uri.parse("content://bioguide/bioguide_dataset/id/7"), null, null, null, null);
        c.moveToFirst();
        assertEquals("Birds of Prague", c.getString(c.getColumnIndexOrThrow("name")));
    }

    @Test
    public void taxaOfAListAnswerByListId() {
        // Only taxon 3 is on list 1, so exactly one row with taxon_id 3 comes back.
        Cursor c = resolver.query(Uri.parse("content://bioguide/taxon_list/list_id/1"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(3, c.getInt(c.getColumnIndexOrThrow("taxon_id")));
    }

    @Test
    public void clearingAStoredSettingForgetsIt() {
        Context app = RuntimeEnvironment.getApplication();
        // Upserting null removes the setting. The cached lookup must return null both at once and
        // after clearCache forces a fresh read, so neither the cache nor the stored row may keep
        // the old value.
        BioGuideInfo.upsert(app, "reacted_on_rating_banner", "closed");
        BioGuideInfo.upsert(app, "reacted_on_rating_banner", null);
        assertNull(BioGuideInfo.findByKeyCached(app, "reacted_on_rating_banner"));
        BioGuideInfo.clearCache();
        assertNull(BioGuideInfo.findByKeyCached(app, "reacted_on_rating_banner"));
    }

    @Test
    public void searchFindsTaxaByName() {
        // 'tit' matches the common names of taxa 2 and 3, and 'Black & white tit' must come first.
        Cursor c = search("quick_search", "tit");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Black & white tit", c.getString(c.getColumnIndexOrThrow("common_name")));
    }

    @Test
    public void quickSearchKeepsAmpersand() {
        // If the ampersand were cut off or treated as a separator, the one name containing it
        // would not match.
        Cursor c = search("quick_search", "Black & white");
        assertEquals(1, c.getCount());
    }

    @Test
    public void rangeLowerBoundKeepsItsLastDigit() {
        // '2.5to' is a range open at the top, starting at 2.5. Taxon 2's range of 1.0 to 2.2 lies
        // below it, and taxon 3's range of 2.4 to 2.6 reaches past 2.5, so only taxon 3 matches.
        // Read as 2, the bound would also let in taxon 2, whose range reaches 2.2.
        Cursor c = search("trait40,1", "2.5to");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(3, c.getInt(c.getColumnIndexOrThrow("id")));
    }

    @Test
    public void taxonomySortKeepsFlags() {
        // 'Parus' matches taxa 2 and 3 by name, yet three rows come back, so the taxonomy sort
        // adds ancestor 1. Row 1 is taxon 2, which matched in its own right (ancestor_only 0) and
        // has child 3 (has_children 1).
        Cursor c = search("quick_search", "Parus", "sort", "taxonomy");
        assertEquals(3, c.getCount());
        c.moveToPosition(1);
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("id")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("ancestor_only")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("has_children")));
    }

    @Test
    public void localDatasetsWithoutRegionAreNone() {
        insertDataset();
        // Region 0 must give no local datasets even though dataset 7 exists, while its own region
        // 2 gives that dataset.
        assertEquals(0, resolver.query(Uri.parse("content://bioguide/bioguide_dataset_local/region/0/"), null, null, null, null).getCount());
        assertEquals(1, resolver.query(Uri.parse("content://bioguide/bioguide_dataset_local/region/2/"), null, null, null, null).getCount());
    }

    @Test
    public void hereSearchWaitsForRequestedPosition() throws Exception {
        // The permission lets the query ask for a location. The loop polls up to 400 times 50 ms
        // until a GPS request is registered, so the simulated location answers that request rather
        // than arriving before it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Cursor[] result = new Cursor[1];
        Thread query = new Thread(() -> result[0] = search("here", "1"));
        query.start();
        for (int i = 0; i < 400 && shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) Thread.sleep(50);
        // Exactly one row is expected, matching the single taxon that is on a list of region 2.
        Location prague = new Location(LocationManager.GPS_PROVIDER);
        prague.setLatitude(50.08);
        prague.setLongitude(14.43);
        prague.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(prague);
        // join waits at most 20 s. If the query has not ended by then, result[0] is still null and
        // the count call throws.
        query.join(20000);
        assertEquals(1, result[0].getCount());
    }

}
