package com.quaratec.bioguide.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.utils.FileUtils;
import com.quaratec.bioguide.utils.ProgressiveAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BioGuideDataset implements Parcelable {
	
	public static final String TAG = "BioGuideDataset";
	public static final String PARCELABLE_NAME = "com.quaratec.BioGuideDataset";

	/**
	 * Content URI string under the bioguide authority for installed datasets; the methods below
	 * build their own URIs instead of using it.
	 */
	public static final String CONTENT_URI_LIST_INSTALLED = "content://bioguide/bioguide_dataset_installed";
	public static final String TABLE_NAME = "bioguide_dataset";

	// Columns
	public static final String COL_ID = "id";
	public static final String COL_LOCAL_FILENAME = "local_filename";
	public static final String COL_SERVER_FILENAME = "server_filename";
	public static final String COL_LOCAL_STRUCTURE_VERSION = "local_structure_version";
	public static final String COL_SERVER_STRUCTURE_VERSION = "server_structure_version";
	public static final String COL_LOCAL_DATE_PUBLISHED = "local_date_published";
	public static final String COL_SERVER_DATE_PUBLISHED = "server_date_published";
	public static final String COL_LOCAL_DATE_DOWNLOADED = "local_date_downloaded";
	public static final String COL_LOCAL_DATE_BLOBS_DOWNLOADED = "local_date_blobs_downloaded";
	public static final String COL_LOCAL_TAXON_COUNT = "local_taxon_count";
	public static final String COL_SERVER_TAXON_COUNT = "server_taxon_count";
	public static final String COL_SERVER_DATABASE_SIZE = "server_database_size";
	public static final String COL_LOCAL_DATABASE_SIZE = "local_database_size";
	public static final String COL_SERVER_BLOBS_SIZE = "server_blobs_size";
	public static final String COL_TYPE = "type";
	public static final String COL_EXTINCTION = "extinction";
	public static final String COL_REGIONS = "regions";
	public static final String COL_THUMBNAIL = "thumbnail";
	public static final String COL_NAME = "name";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_LEAD = "lead";
	public static final String COL_DATASET_GROUP = "dataset_group";
	public static final String COL_LOCAL_BLOBS_IMAGE_COUNT = "local_blobs_image_count";
	public static final String COL_LOCAL_BLOBS_AUDIO_COUNT = "local_blobs_audio_count";
	public static final String COL_SERVER_BLOBS_IMAGE_COUNT = "server_blobs_image_count";
	public static final String COL_SERVER_BLOBS_AUDIO_COUNT = "server_blobs_audio_count";
	public static final String COL_LOCAL_USED_TRAITS = "local_used_traits";
	public static final String COL_SERVER_USED_TRAITS = "server_used_traits";
	public static final String COL_SCORE = "score";
	public static final String COL_COMMON_ANCESTOR = "common_ancestor";
	public static final String COL_LOCAL_SPECIES_COUNT = "local_species_count";
	public static final String COL_SERVER_SPECIES_COUNT = "server_species_count";

	public static final String JSON_ITEM_DESCRIPTIONS = "descriptions";
	public static final String JSON_ITEM_TEXTS = "texts";
	
	/**
	 * Id for the custom dataset row, the kind of row that getInsertCustomStatement and
	 * getDeleteStatement build raw SQL for.
	 */
	public static final int CUSTOM_DATASET_ID = -1;

	/**
	 * Column order here is the parameter order of bindSqliteStatement (id is 1,
	 * server_species_count is 29), so a statement built from COLS_ALL lines up with the bindings.
	 * Adding or reordering a column needs the same change there.
	 */
	private static final String[] COLS_ALL_ARRAY = {
		COL_ID,
		COL_LOCAL_FILENAME, COL_SERVER_FILENAME,
		COL_LOCAL_STRUCTURE_VERSION, COL_SERVER_STRUCTURE_VERSION,
		COL_LOCAL_DATE_PUBLISHED, COL_SERVER_DATE_PUBLISHED, COL_LOCAL_DATE_DOWNLOADED, COL_LOCAL_DATE_BLOBS_DOWNLOADED,
		COL_LOCAL_TAXON_COUNT, COL_SERVER_TAXON_COUNT, COL_LOCAL_DATABASE_SIZE, COL_SERVER_DATABASE_SIZE,
		COL_SERVER_BLOBS_SIZE, COL_TYPE, COL_EXTINCTION, COL_REGIONS, COL_THUMBNAIL,
		COL_DATASET_GROUP, COL_LOCAL_BLOBS_IMAGE_COUNT, COL_SERVER_BLOBS_IMAGE_COUNT, COL_LOCAL_BLOBS_AUDIO_COUNT,
		COL_SERVER_BLOBS_AUDIO_COUNT, COL_LOCAL_USED_TRAITS, COL_SERVER_USED_TRAITS, COL_SCORE,
		COL_COMMON_ANCESTOR, COL_LOCAL_SPECIES_COUNT, COL_SERVER_SPECIES_COUNT
	};
	public static final ArrayList<String> COLS_ALL = new ArrayList<>(Arrays.asList(COLS_ALL_ARRAY));

	/**
	 * These are exactly the eleven local columns that emptyLocalValues resets. fillLocalValues
	 * writes nine of them and fillDateValues writes the two download dates.
	 */
	private static final String[] COLS_LOCAL_ARRAY = {
		COL_LOCAL_FILENAME, COL_LOCAL_STRUCTURE_VERSION,
		COL_LOCAL_DATE_PUBLISHED, COL_LOCAL_DATE_BLOBS_DOWNLOADED, COL_LOCAL_DATE_DOWNLOADED,
		COL_LOCAL_TAXON_COUNT, COL_LOCAL_DATABASE_SIZE, COL_LOCAL_BLOBS_IMAGE_COUNT,
		COL_LOCAL_BLOBS_AUDIO_COUNT, COL_LOCAL_USED_TRAITS, COL_LOCAL_SPECIES_COUNT
	};
	public static final ArrayList<String> COLS_LOCAL = new ArrayList<>(Arrays.asList(COLS_LOCAL_ARRAY));

	// Dataset members

	public int id;
	/**
	 * Local fields describe the installed copy and are filled from the matching server fields by
	 * fillLocalValues; fromJson fills the server fields.
	 */
	public String localFilename;
	public String serverFilename;
	public int localStructureVersion;
	public int serverStructureVersion;
	/**
	 * Each Date stays null when its stored value is 0; see longToDate.
	 */
	public Date localDatePublished;
	public Date serverDatePublished;
	public Date localDateDownloaded;
	public Date localDateBlobsDownloaded;
	public int localTaxonCount;
	public int serverTaxonCount;
	public long localDatabaseSize;
	public long serverDatabaseSize;
	public long serverBlobsSize;
	public int type;
	public int extinction;
	public String regions;
	/**
	 * File name below thumbnails/; getRelativeThumbFilename and getThumbTag add prefixes to it.
	 */
	public String thumbnail;
	public int datasetGroup;
	public int localBlobsImageCount;
	public int serverBlobsImageCount;
	public int localBlobsAudioCount;
	public int serverBlobsAudioCount;
	public String localUsedTraits;
	public String serverUsedTraits;
	/**
	 * Read as a double from cursor, JSON and parcel; a JSON null becomes 0.
	 */
	public double score;
	public int commonAncestor;
	public int localSpeciesCount;
	public int serverSpeciesCount;

	// Constructors

	public BioGuideDataset() {}

	// Methods

	private static Date longToDate(long longDate) {
		// 0 marks an absent date, matching the 0 that bindSqliteStatement, fillLocalValues and
		// writeToParcel write for a null Date. A real timestamp of exactly 0 therefore also reads
		// back as null.
		if (longDate == 0) return null;
		else return new Date(longDate);
	}

	/**
	 * Reads only the cursor's current row and does not move the cursor. getColumnIndexOrThrow
	 * throws IllegalArgumentException for a missing column, so the query must project every column
	 * in COLS_ALL, for example by passing a null projection.
	 */
	public static BioGuideDataset fromCursor(Cursor c) {
		BioGuideDataset ret = new BioGuideDataset();
		ret.id = c.getInt(c.getColumnIndexOrThrow(COL_ID));
		ret.localFilename = c.getString(c.getColumnIndexOrThrow(COL_LOCAL_FILENAME));
		ret.serverFilename = c.getString(c.getColumnIndexOrThrow(COL_SERVER_FILENAME));
		ret.localStructureVersion = c.getInt(c.getColumnIndexOrThrow(COL_LOCAL_STRUCTURE_VERSION));
		ret.serverStructureVersion = c.getInt(c.getColumnIndexOrThrow(COL_SERVER_STRUCTURE_VERSION));
		ret.localDatePublished = longToDate(c.getLong(c.getColumnIndexOrThrow(COL_LOCAL_DATE_PUBLISHED)));
		ret.serverDatePublished = longToDate(c.getLong(c.getColumnIndexOrThrow(COL_SERVER_DATE_PUBLISHED)));
		ret.localDateDownloaded = longToDate(c.getLong(c.getColumnIndexOrThrow(COL_LOCAL_DATE_DOWNLOADED)));
		ret.localDateBlobsDownloaded = longToDate(c.getLong(c.getColumnIndexOrThrow(COL_LOCAL_DATE_BLOBS_DOWNLOADED)));
		ret.localTaxonCount = c.getInt(c.getColumnIndexOrThrow(COL_LOCAL_TAXON_COUNT));
		ret.serverTaxonCount = c.getInt(c.getColumnIndexOrThrow(COL_SERVER_TAXON_COUNT));
		ret.localDatabaseSize = c.getLong(c.getColumnIndexOrThrow(COL_LOCAL_DATABASE_SIZE));
		ret.serverDatabaseSize = c.getLong(c.getColumnIndexOrThrow(COL_SERVER_DATABASE_SIZE));
		ret.serverBlobsSize = c.getLong(c.getColumnIndexOrThrow(COL_SERVER_BLOBS_SIZE));
		ret.type = c.getInt(c.getColumnIndexOrThrow(COL_TYPE));
		ret.extinction = c.getInt(c.getColumnIndexOrThrow(COL_EXTINCTION));
		ret.regions = c.getString(c.getColumnIndexOrThrow(COL_REGIONS));
		ret.thumbnail = c.getString(c.getColumnIndexOrThrow(COL_THUMBNAIL));
		ret.datasetGroup = c.getInt(c.getColumnIndexOrThrow(COL_DATASET_GROUP));
		ret.localBlobsImageCount = c.getInt(c.getColumnIndexOrThrow(COL_LOCAL_BLOBS_IMAGE_COUNT));
		ret.serverBlobsImageCount = c.getInt(c.getColumnIndexOrThrow(COL_SERVER_BLOBS_IMAGE_COUNT));
		ret.localBlobsAudioCount = c.getInt(c.getColumnIndexOrThrow(COL_LOCAL_BLOBS_AUDIO_COUNT));
		ret.serverBlobsAudioCount = c.getInt(c.getColumnIndexOrThrow(COL_SERVER_BLOBS_AUDIO_COUNT));
		ret.localUsedTraits = c.getString(c.getColumnIndexOrThrow(COL_LOCAL_USED_TRAITS));
		ret.serverUsedTraits = c.getString(c.getColumnIndexOrThrow(COL_SERVER_USED_TRAITS));
		ret.score = c.getDouble(c.getColumnIndexOrThrow(COL_SCORE));
		ret.commonAncestor = c.getInt(c.getColumnIndexOrThrow(COL_COMMON_ANCESTOR));
		ret.localSpeciesCount = c.getInt(c.getColumnIndexOrThrow(COL_LOCAL_SPECIES_COUNT));
		ret.serverSpeciesCount = c.getInt(c.getColumnIndexOrThrow(COL_SERVER_SPECIES_COUNT));
		return ret;
	}

	/**
	 * For thumbnail "a.png" this yields "thumbnails/a.png".
	 */
	public String getRelativeThumbFilename() {
		return "thumbnails/" + thumbnail;
	}

	public String getThumbTag() {
		return "blob://" + getRelativeThumbFilename();
	}

	/**
	 * Walks the cursor from its first row, so an empty cursor gives an empty list. The cursor is
	 * left past its last row and is not closed here.
	 */
	public static List<BioGuideDataset> listFromCursor(Cursor c) {
		List<BioGuideDataset> ret = new ArrayList<BioGuideDataset>(c.getCount());
		int i;
		if (c.moveToFirst()) {
			i = 0;
		    do {
		    	// Index i always equals the current list size, so each row is appended in cursor
		    	// order.
		    	ret.add(i++, BioGuideDataset.fromCursor(c));	    	
		    }
		    while (c.moveToNext());
		}
		return ret;
	}

	/**
	 * Parses one dataset JSON object into the caller-supplied ret. It appends nested descriptions
	 * and texts to the given lists and fills lead when the thumbnail is an object. Keys that are
	 * absent leave ret's fields unchanged, and unknown keys are skipped. The reader must be
	 * positioned on the object's opening brace and ends just past its closing one.
	 */
	public static void fromJson(JsonReader r, BioGuideDataset ret, List<DatasetDescription> descriptionsToAdd, List<DatasetText> textsToAdd, TaxonBlob lead) throws IOException {
		// These sizes mark where this object's entries begin, so the id fix-up at the end touches
		// only entries added by this call, even when the lists collect several datasets.
		int descriptionsInitialIndex = descriptionsToAdd.size();
		int textsInitialIndex = textsToAdd.size();

		r.beginObject();
		while (r.hasNext()) {
			switch (r.nextName()) {
			case COL_ID:             ret.id = r.nextInt(); break;
			// Local install state is not taken from JSON, except localTaxonCount and
			// localDatabaseSize below.
			case COL_LOCAL_FILENAME: r.skipValue(); break;
			case COL_SERVER_FILENAME: ret.serverFilename = r.nextString(); break;
			case COL_LOCAL_STRUCTURE_VERSION: r.skipValue(); break;
			case COL_SERVER_STRUCTURE_VERSION: ret.serverStructureVersion = r.nextInt(); break;
			case COL_LOCAL_DATE_PUBLISHED: r.skipValue(); break;
			case COL_SERVER_DATE_PUBLISHED: ret.serverDatePublished = longToDate(r.nextLong()); break;
			case COL_LOCAL_DATE_DOWNLOADED: r.skipValue(); break;
			case COL_LOCAL_DATE_BLOBS_DOWNLOADED: r.skipValue(); break;
			case COL_LOCAL_TAXON_COUNT: ret.localTaxonCount = r.nextInt(); break;
			case COL_SERVER_TAXON_COUNT: ret.serverTaxonCount = r.nextInt(); break;
			case COL_LOCAL_DATABASE_SIZE: ret.localDatabaseSize = r.nextLong(); break;
			case COL_SERVER_DATABASE_SIZE: ret.serverDatabaseSize = r.nextLong(); break;
			case COL_SERVER_BLOBS_SIZE: ret.serverBlobsSize = r.nextLong(); break;
			case COL_TYPE: ret.type = r.nextInt(); break;
			case COL_EXTINCTION: ret.extinction = r.nextInt(); break;
			case COL_REGIONS:
				// A JSON null must be consumed with skipValue before assigning null; calling
				// nextString on a null token would throw.
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.regions = null; }
				else ret.regions = r.nextString();
				break;
			// The thumbnail may be null, a plain file name, or a blob object. For an object, it is
			// parsed into lead and lead's filename becomes the thumbnail.
			case COL_THUMBNAIL:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.thumbnail = null; }
				else if (r.peek() == JsonToken.STRING) ret.thumbnail = r.nextString();
				else {
					TaxonBlob.fromJson(r, lead);
					ret.thumbnail = lead.filename;
				}
				break;
			// These keys are read and discarded so the reader stays aligned; name and description
			// are not kept on this object.
			case "static": r.nextInt(); break;
			case "name": r.nextString(); break;
			case "description": r.nextString(); break;
			// A string lead is read and dropped; the lead parameter is only filled from an object
			// thumbnail.
			case COL_LEAD:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); }
				else r.nextString();
				break;
			// Nullable numeric keys map null to 0 and nullable string keys map null to null, so a
			// later bindSqliteStatement writes 0 or SQL NULL respectively.
			case COL_DATASET_GROUP:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.datasetGroup = 0; }
				else ret.datasetGroup = r.nextInt();
				break;
			case COL_LOCAL_BLOBS_IMAGE_COUNT:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.localBlobsImageCount = 0; }
				else ret.localBlobsImageCount = r.nextInt();
				break;
			case COL_SERVER_BLOBS_IMAGE_COUNT:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.serverBlobsImageCount = 0; }
				else ret.serverBlobsImageCount = r.nextInt();
				break;
			case COL_LOCAL_BLOBS_AUDIO_COUNT:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.localBlobsAudioCount = 0; }
				else ret.localBlobsAudioCount = r.nextInt();
				break;
			case COL_SERVER_BLOBS_AUDIO_COUNT:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.serverBlobsAudioCount = 0; }
				else ret.serverBlobsAudioCount = r.nextInt();
				break;
			case COL_LOCAL_USED_TRAITS:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.localUsedTraits = null; }
				else ret.localUsedTraits = r.nextString();
				break;
			case COL_SERVER_USED_TRAITS:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.serverUsedTraits = null; }
				else ret.serverUsedTraits = r.nextString();
				break;
			case COL_SCORE:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.score = 0; }
				else ret.score = r.nextDouble();
				break;
			case COL_COMMON_ANCESTOR:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.commonAncestor = 0; }
				else ret.commonAncestor = r.nextInt();
				break;
			case COL_LOCAL_SPECIES_COUNT:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.localSpeciesCount = 0; }
				else ret.localSpeciesCount = r.nextInt();
				break;
			case COL_SERVER_SPECIES_COUNT:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); ret.serverSpeciesCount = 0; }
				else ret.serverSpeciesCount = r.nextInt();
				break;
			case JSON_ITEM_DESCRIPTIONS:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); }
				else {
					r.beginArray();
					while (r.hasNext()) {
						// Each description is created with ret.id as known at this point, which
						// may still be the earlier value if the id key comes later in the object.
						DatasetDescription dd = new DatasetDescription(ret.id);
						DatasetDescription.fromJson(r, dd);
						descriptionsToAdd.add(dd);
					}
					r.endArray();
				}
				break;
			case JSON_ITEM_TEXTS:
				if (r.peek() == JsonToken.NULL) { r.skipValue(); }
				else {
					r.beginArray();
					while (r.hasNext()) {
						DatasetText dt = new DatasetText(ret.id);
						DatasetText.fromJson(r, dt);
						textsToAdd.add(dt);
					}
					r.endArray();
				}
				break;
			// Any other key, including a nested object or array, is skipped whole.
			default: r.skipValue(); break;
			}
		}
		r.endObject();

		// Set the id of the imported descriptions and texts to the final dataset id.
		for (int i = descriptionsInitialIndex; i < descriptionsToAdd.size(); i++) {
			// Example: if descriptions precede "id": 12, entries built with the earlier id are
			// rewritten to 12 here.
			descriptionsToAdd.get(i).id = ret.id;
		}
		for (int i = textsInitialIndex; i < textsToAdd.size(); i++) {
			textsToAdd.get(i).id = ret.id;
		}
	}

	/**
	 * Binds all columns as parameters 1 to 29, in the order of COLS_ALL.
	 */
	public void bindSqliteStatement(SQLiteStatement sqliteStatement) {
		// Nullable strings are bound as SQL NULL and null dates as 0, which fromCursor turns back
		// into null. All int and long fields go through bindLong.
		sqliteStatement.bindLong(1, id);
		if (localFilename == null) sqliteStatement.bindNull(2); else sqliteStatement.bindString(2, localFilename);
		if (serverFilename == null) sqliteStatement.bindNull(3); else sqliteStatement.bindString(3, serverFilename);
		sqliteStatement.bindLong(4, localStructureVersion);
		sqliteStatement.bindLong(5, serverStructureVersion);
		sqliteStatement.bindLong(6, (localDatePublished != null ? localDatePublished.getTime() : 0));
		sqliteStatement.bindLong(7, (serverDatePublished != null ? serverDatePublished.getTime() : 0));
		sqliteStatement.bindLong(8, (localDateDownloaded != null ? localDateDownloaded.getTime() : 0));
		sqliteStatement.bindLong(9, (localDateBlobsDownloaded != null ? localDateBlobsDownloaded.getTime() : 0));
		sqliteStatement.bindLong(10, localTaxonCount);
		sqliteStatement.bindLong(11, serverTaxonCount);
		sqliteStatement.bindLong(12, localDatabaseSize);
		sqliteStatement.bindLong(13, serverDatabaseSize);
		sqliteStatement.bindLong(14, serverBlobsSize);
		sqliteStatement.bindLong(15, type);
		sqliteStatement.bindLong(16, extinction);
		if (regions == null) sqliteStatement.bindNull(17); else sqliteStatement.bindString(17, regions);
		if (thumbnail == null) sqliteStatement.bindNull(18); else sqliteStatement.bindString(18, thumbnail);
		sqliteStatement.bindLong(19, datasetGroup);
		sqliteStatement.bindLong(20, localBlobsImageCount);
		sqliteStatement.bindLong(21, serverBlobsImageCount);
		sqliteStatement.bindLong(22, localBlobsAudioCount);
		sqliteStatement.bindLong(23, serverBlobsAudioCount);
		if (localUsedTraits == null) sqliteStatement.bindNull(24); else sqliteStatement.bindString(24, localUsedTraits);
		if (serverUsedTraits == null) sqliteStatement.bindNull(25); else sqliteStatement.bindString(25, serverUsedTraits);
		sqliteStatement.bindDouble(26, score);
		sqliteStatement.bindLong(27, commonAncestor);
		sqliteStatement.bindLong(28, localSpeciesCount);
		sqliteStatement.bindLong(29, serverSpeciesCount);
	}

	/**
	 * Fill ContentValues with only local columns, set from the server values of this dataset.
	 */
	public ContentValues fillLocalValues(ContentValues values) {
		// A null argument creates fresh values; otherwise the caller's object is filled and
		// returned, so the result can be passed on to fillDateValues.
		if (values == null) values = new ContentValues();
		// Server values become the local ones; the two download dates are not written here.
		values.put(COL_LOCAL_FILENAME, serverFilename);
		values.put(COL_LOCAL_STRUCTURE_VERSION, serverStructureVersion);
		// A missing publish date is stored as 0, which reads back as null.
		values.put(COL_LOCAL_DATE_PUBLISHED, (serverDatePublished != null ? serverDatePublished.getTime() : 0));
		values.put(COL_LOCAL_TAXON_COUNT, serverTaxonCount);
		values.put(COL_LOCAL_DATABASE_SIZE, serverDatabaseSize);
		values.put(COL_LOCAL_BLOBS_IMAGE_COUNT, serverBlobsImageCount);
		values.put(COL_LOCAL_BLOBS_AUDIO_COUNT, serverBlobsAudioCount);
		values.put(COL_LOCAL_USED_TRAITS, serverUsedTraits);
		values.put(COL_LOCAL_SPECIES_COUNT, serverSpeciesCount);
		return values;
	}

	/**
	 * A negative argument leaves that column out, so a caller can change one date only. For
	 * example, deleteBlobs passes -1 and 0: the download date is kept and the blobs date becomes
	 * 0, which reads back as null.
	 */
	public static ContentValues fillDateValues(ContentValues values, long localDateDownloaded, long localDateBlobsDownloaded) {
		if (values == null) values = new ContentValues();
		if (localDateDownloaded >= 0) values.put(COL_LOCAL_DATE_DOWNLOADED, localDateDownloaded);
		if (localDateBlobsDownloaded >= 0) values.put(COL_LOCAL_DATE_BLOBS_DOWNLOADED, localDateBlobsDownloaded);
		return values;
	}

	/**
	 * Writes every column of COLS_LOCAL, so a row updated with these values reads back with null
	 * local dates and zero local counts.
	 */
	public static ContentValues emptyLocalValues(ContentValues values) {
		if (values == null) values = new ContentValues();
		values.put(BioGuideDataset.COL_LOCAL_FILENAME, "");
		values.put(BioGuideDataset.COL_LOCAL_STRUCTURE_VERSION, 0);
		values.put(BioGuideDataset.COL_LOCAL_DATE_PUBLISHED, 0);
		values.put(BioGuideDataset.COL_LOCAL_TAXON_COUNT, 0);
		values.put(BioGuideDataset.COL_LOCAL_DATABASE_SIZE, 0);
		values.put(BioGuideDataset.COL_LOCAL_BLOBS_IMAGE_COUNT, 0);
		values.put(BioGuideDataset.COL_LOCAL_BLOBS_AUDIO_COUNT, 0);
		values.put(BioGuideDataset.COL_LOCAL_USED_TRAITS, 0);
		values.put(BioGuideDataset.COL_LOCAL_SPECIES_COUNT, 0);
		values.put(BioGuideDataset.COL_LOCAL_DATE_DOWNLOADED, 0);
		values.put(BioGuideDataset.COL_LOCAL_DATE_BLOBS_DOWNLOADED, 0);
		return values;
	}

	/**
	 * @return the total blobs file length in bytes, -1 on error, or 0 if already deleted
	 */
	public long getLocalBlobsSize(Context context) {
		// Sums File.length over the dataset's blob rows. A file that does not exist adds 0, so
		// blobs already removed count as 0 while their rows remain. Example: two blobs of 1000 and
		// 2500 bytes give 3500.
		long ret = 0;
		Cursor c;
		Uri uri;
		uri = Uri.parse("content://bioguide/taxon_blob/dataset_id/" + id);
		c = context.getContentResolver().query(uri, null, null, null, null);
		// A null cursor from the resolver is reported as -1 rather than 0.
		if (c == null) { ret = -1; }
		else {
			if (c.moveToFirst()) {
				do {
					TaxonBlob tb = TaxonBlob.fromCursor(c);
					File file = new File(tb.getFilename(context));
					ret += file.length();
				}
				while (c.moveToNext());
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Reinit dataset values.
	 * Only the database and depending tables are deleted, not the blobs.
	 */
	public boolean deleteDatabase(Context context) {
		// Runs three steps in order, each only after the previous one succeeds: delete the dataset
		// through the provider, reset the local columns of its bioguide_dataset row, then reset
		// the local values of its dataset_text rows. Returns true only if all three pass.
		boolean ret = false;
		// Delete whole dataset
		Uri uri = Uri.parse("content://bioguide/bioguide_dataset/id/" + id);
		// Only a negative count is treated as failure; deleting zero rows still continues.
		if (context.getContentResolver().delete(uri, null, null) < 0) {
			Log.e(TAG, "Failed to delete whole dataset.");
		}
		else {
			// Update BioguideDataset
			uri = Uri.parse("content://bioguide/bioguide_dataset");
			ContentValues values = BioGuideDataset.emptyLocalValues(null);
			// The bioguide_dataset row must still exist after the delete, so fewer than one
			// updated row counts as failure.
			if (context.getContentResolver().update(uri, values, COL_ID + " = " + id, null) < 1) {
				Log.e(TAG, "Failed to update bioguide_dataset.");
			}
			else {
				// Update DatasetText
				uri = Uri.parse("content://bioguide/dataset_text");
				values = DatasetText.emptyLocalValues(null);
				// dataset_text rows carry the dataset id in their id column, as set at the end of
				// fromJson. A dataset may have no text rows.
				if (context.getContentResolver().update(uri, values, COL_ID + " = " + id, null) < 0) {
					Log.e(TAG, "Failed to update dataset_text.");
				}
				else ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * @return true if blobs deletion was successful, false otherwise
	 */
	public boolean deleteBlobs(Context context) {
		// Deletes every blob file listed for this dataset, then measures again with
		// getLocalBlobsSize. Only when no bytes remain is the blobs date reset, and true is
		// returned if exactly one bioguide_dataset row was updated. The taxon_blob rows themselves
		// are not deleted here.
		boolean ret = false;
		// Delete whole blobs
		Cursor c;
		Uri uri;
		uri = Uri.parse("content://bioguide/taxon_blob/dataset_id/" + id);
		c = context.getContentResolver().query(uri, null, null, null, null);
		// With a null cursor nothing is deleted or updated and false is returned.
		if (c == null) { }
		else {
			if (c.moveToFirst()) {
				do {
					TaxonBlob tb = TaxonBlob.fromCursor(c);
					File file = new File(tb.getFilename(context));
					FileUtils.deleteFileOrDirectory(file);
				}
				while (c.moveToNext());
			}
			c.close();
			// Any remaining bytes mean at least one file survived deletion, so the date is kept
			// and false is returned.
			if (getLocalBlobsSize(context) > 0) { } // remaining blobs -> failed to delete all blobs
			else {
				// Update BioguideDataset
				uri = Uri.parse("content://bioguide/bioguide_dataset");
				// -1 leaves local_date_downloaded unchanged, and 0 clears
				// local_date_blobs_downloaded.
				ContentValues values = BioGuideDataset.fillDateValues(null, -1, 0);
				int updatedCount = context.getContentResolver().update(uri, values, COL_ID + " = " + id, null);
				if (updatedCount != 1) Log.e(TAG, "Update of 0 or more than 1 row.");
				else ret = true;
			}
		}
		return ret;
	}

	/**
	 * Moves the file of every taxon_blob row, across all datasets, from fromDirname to toDirname
	 * through TaxonBlob.moveFile. It stops at the first failed move and returns false, and files
	 * moved before that stay moved. It returns true when all moves succeed or there are no rows,
	 * and false for a null cursor.
	 */
	public static boolean moveBlobs(Context context, String fromDirname, String toDirname, ProgressiveAsyncTask asyncTask) {
		boolean ret = false; 
		Cursor c;
		Uri uri;
		uri = Uri.parse("content://bioguide/taxon_blob");
		c = context.getContentResolver().query(uri, null, null, null, null);
		if (c == null) { }
		else {
			if (c.moveToFirst()) {
				// The progress range is the row count and progress is set after each move, so 3
				// rows report 1, 2, 3; asyncTask may be null.
				if (asyncTask != null) asyncTask.setMaxProgress(c.getCount());
				int i = 0;
				do {
					TaxonBlob tb = TaxonBlob.fromCursor(c);
					boolean moveOk = tb.moveFile(fromDirname, toDirname);
					if (!moveOk) {
						// The cursor is closed before the early return as well as on the normal
						// path.
						c.close();
						return false;
					}
					i++;
					if (asyncTask != null) asyncTask.setProgress(i);
				}
				while (c.moveToNext());
			}
			c.close();
			ret = true;
		}
		return ret;
	}

	/**
	 * Builds a raw INSERT into the table in the schema named base, setting only id, type and
	 * thumbnail. Example: id -1 and thumbnail a"b give VALUES (-1,6,"a""b").
	 */
	public static String getInsertCustomStatement(int customDatasetId, String customDatasetThumbnail) {
		// Double quotes are doubled so the thumbnail stays inside the SQL string literal
		String escapedThumbnail = (customDatasetThumbnail == null ? null : customDatasetThumbnail.replace("\"", "\"\""));
		return "INSERT INTO base." + BioGuideDataset.TABLE_NAME +
				" (" + COL_ID + ", " + COL_TYPE + ", " + COL_THUMBNAIL + ") VALUES "
				+ "(" + customDatasetId + ",6,\"" + escapedThumbnail + "\")";
	}

	/**
	 * Raw DELETE of one id from the same base schema; the id is an int, so it is concatenated
	 * directly.
	 */
	public static String getDeleteStatement(int customDatasetId) {
		return "DELETE FROM base." + BioGuideDataset.TABLE_NAME +
				" WHERE " + BioGuideDataset.COL_ID + " = " + customDatasetId;
	}

	// --- PARCELABLE METHODS ---

	public BioGuideDataset(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. A change to one must be
		// mirrored in the other, or every later field reads the wrong bytes.
		id = in.readInt();
		localFilename = in.readString();
		serverFilename = in.readString();
		localStructureVersion = in.readInt();
		serverStructureVersion = in.readInt();
		// Dates written as 0 for null come back as null.
		localDatePublished = longToDate(in.readLong());
		serverDatePublished = longToDate(in.readLong());
		localDateDownloaded = longToDate(in.readLong());
		localDateBlobsDownloaded = longToDate(in.readLong());
		localTaxonCount = in.readInt();
		serverTaxonCount = in.readInt();
		localDatabaseSize = in.readLong();
		serverDatabaseSize = in.readLong();
		serverBlobsSize = in.readLong();
		
		type = in.readInt();
		extinction = in.readInt();
		regions = in.readString();
		thumbnail = in.readString();
		datasetGroup = in.readInt();
		localBlobsImageCount = in.readInt();
		serverBlobsImageCount = in.readInt();
		localBlobsAudioCount = in.readInt();
		serverBlobsAudioCount = in.readInt();
		localUsedTraits = in.readString();
		serverUsedTraits = in.readString();
		score = in.readDouble();
		commonAncestor = in.readInt();
		localSpeciesCount = in.readInt();
		serverSpeciesCount = in.readInt();
    }

    @Override
    public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
    }

	@Override
    public void writeToParcel(Parcel out, int flags) {
    	// The order must match the Parcel constructor field by field; null dates are written as 0.
    	out.writeInt(id);
    	out.writeString(localFilename);
    	out.writeString(serverFilename);
    	out.writeInt(localStructureVersion);
    	out.writeInt(serverStructureVersion);
    	out.writeLong(localDatePublished == null ? 0 : localDatePublished.getTime());
    	out.writeLong(serverDatePublished == null ? 0 : serverDatePublished.getTime());
    	out.writeLong(localDateDownloaded == null ? 0 : localDateDownloaded.getTime());
    	out.writeLong(localDateBlobsDownloaded == null ? 0 : localDateBlobsDownloaded.getTime());
    	out.writeInt(localTaxonCount);
    	out.writeInt(serverTaxonCount);
    	out.writeLong(localDatabaseSize);
    	out.writeLong(serverDatabaseSize);
    	out.writeLong(serverBlobsSize);

		out.writeInt(type);
		out.writeInt(extinction);
		out.writeString(regions);
		out.writeString(thumbnail);
		out.writeInt(datasetGroup);
		out.writeInt(localBlobsImageCount);
		out.writeInt(serverBlobsImageCount);
		out.writeInt(localBlobsAudioCount);
		out.writeInt(serverBlobsAudioCount);
		out.writeString(localUsedTraits);
		out.writeString(serverUsedTraits);
		out.writeDouble(score);
		out.writeInt(commonAncestor);
		out.writeInt(localSpeciesCount);
		out.writeInt(serverSpeciesCount);
    }

    /**
     * Android uses this static CREATOR to rebuild instances through the Parcel constructor and to
     * allocate arrays of them.
     */
    public static final Parcelable.Creator<BioGuideDataset> CREATOR = new Parcelable.Creator<BioGuideDataset>() {
    	@Override
    	public BioGuideDataset createFromParcel(Parcel in) {
    		return new BioGuideDataset(in);
    	}
    
    	@Override
    	public BioGuideDataset[] newArray(int size) {
    		return new BioGuideDataset[size];
    	}
    };

}
