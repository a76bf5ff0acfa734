/*
 * Holds the download state of one dataset's database file in one language: the server's filename
 * and size, plus the local filename, size and download time. Rows come in from a cursor, a JSON
 * stream or a Parcel, and go out through SQLiteStatement binding or ContentValues for updates.
 * JSON sets only id, lang, the server fields and the local size; the local filename and download
 * date are set through fillLocalValues and fillDateValues, or cleared by emptyLocalValues. The
 * download time is kept as epoch milliseconds in the database and Parcel, with 0 standing for no
 * date, and longToDate turns it back into a Date or null.
 */
package com.quaratec.bioguide.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Database file information of a dataset for one language
 */
@SuppressWarnings({"NullableProblems", "WeakerAccess"})
public class DatasetText implements Parcelable {

    public static final String TABLE_NAME = "dataset_text";

    // Cols
    public static final String COL_ID = "id";
    public static final String COL_LANG = "lang";
    public static final String COL_LOCAL_FILENAME = "local_filename";
    public static final String COL_SERVER_FILENAME = "server_filename";
    public static final String COL_LOCAL_DATE_DOWNLOADED = "local_date_downloaded";
    public static final String COL_LOCAL_DATABASE_SIZE = "local_database_size";
    public static final String COL_SERVER_DATABASE_SIZE = "server_database_size";
    private static final String[] COLS_ALL_ARRAY =
            {COL_ID, COL_LANG, COL_LOCAL_FILENAME, COL_SERVER_FILENAME,
                    COL_LOCAL_DATE_DOWNLOADED, COL_LOCAL_DATABASE_SIZE, COL_SERVER_DATABASE_SIZE};

    public static final ArrayList<String> COLS_ALL = new ArrayList<>(Arrays.asList(COLS_ALL_ARRAY));
    private static final String[] COLS_LOCAL_ARRAY =
            {COL_LOCAL_FILENAME, COL_LOCAL_DATE_DOWNLOADED, COL_LOCAL_DATABASE_SIZE};
    // These are the three columns that emptyLocalValues resets.
    public static final ArrayList<String> COLS_LOCAL = new ArrayList<>(Arrays.asList(COLS_LOCAL_ARRAY));

    // Parcelable
    public static final String PARCELABLE_NAME = "com.quaratec.DatasetText";

    // Debug support
    public static final String TAG = "DatasetText";

    // Properties
    public int id;
    public int lang;
    public String localFilename;
    public String serverFilename;
    // Null means no download time; it is written as 0 by bindSqliteStatement and writeToParcel.
    public Date localDateDownloaded;
    public long localDatabaseSize;
    public long serverDatabaseSize;

    public DatasetText() {
    }

    public DatasetText(int id) {
        this();
        this.id = id;
    }

    // 0 maps to null and any other value to a Date, so a Date at exactly epoch 0 comes back as
    // null after a round trip.
    private static Date longToDate(long time) {
        if (time == 0) {
            return null;
        }
        return new Date(time);
    }

    // All seven columns are required; a missing one makes getColumnIndexOrThrow throw
    // IllegalArgumentException.
    public static DatasetText fromCursor(Cursor c) {
        DatasetText dataset = new DatasetText();
        dataset.id = c.getInt(c.getColumnIndexOrThrow(COL_ID));
        dataset.lang = c.getInt(c.getColumnIndexOrThrow(COL_LANG));
        dataset.localFilename = c.getString(c.getColumnIndexOrThrow(COL_LOCAL_FILENAME));
        dataset.serverFilename = c.getString(c.getColumnIndexOrThrow(COL_SERVER_FILENAME));
        dataset.localDateDownloaded = longToDate(c.getLong(
                c.getColumnIndexOrThrow(COL_LOCAL_DATE_DOWNLOADED)));
        dataset.localDatabaseSize = c.getLong(c.getColumnIndexOrThrow(COL_LOCAL_DATABASE_SIZE));
        dataset.serverDatabaseSize = c.getLong(c.getColumnIndexOrThrow(COL_SERVER_DATABASE_SIZE));
        return dataset;
    }

    // Starts from the first row whatever the cursor's position was, and leaves the cursor after
    // the last row and open; an empty cursor gives an empty list.
    public static List<DatasetText> listFromCursor(Cursor c) {
        List<DatasetText> value = new ArrayList<>(c.getCount());
        int index = 0;

        if (c.moveToFirst()) {
            do {
                value.add(index++, fromCursor(c));
            } while (c.moveToNext());
        }

        return value;
    }

    // Fills the given instance in place, so fields whose keys are absent keep their old values;
    // the reader must sit at the start of an object, and the object is consumed through its end.
    public static void fromJson(JsonReader reader, DatasetText dataset) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case COL_ID:
                    dataset.id = reader.nextInt();
                    break;
                case COL_LANG:
                    dataset.lang = reader.nextInt();
                    break;
                case "static":
                    reader.nextInt(); // Skip
                    break;
                case COL_SERVER_FILENAME:
                    dataset.serverFilename = reader.nextString();
                    break;
                // local_filename and local_date_downloaded share the default branch, so their
                // values are skipped even when present; the cases written after default still
                // match normally, because switch order does not affect matching.
                case COL_LOCAL_FILENAME:
                case COL_LOCAL_DATE_DOWNLOADED:
                default:
                    reader.skipValue(); // Unused column
                    break;
                case COL_LOCAL_DATABASE_SIZE:
                    dataset.localDatabaseSize = reader.nextLong();
                    break;
                case COL_SERVER_DATABASE_SIZE:
                    dataset.serverDatabaseSize = reader.nextLong();
                    break;
            }
        }
        reader.endObject();
    }

    // Binds 1-based indexes 1 to 7 in COLS_ALL order, so the statement's placeholders must list
    // the columns that way.
    public void bindSqliteStatement(SQLiteStatement sqLiteStatement) {
        int i = 0;
        sqLiteStatement.bindLong(++i, this.id);
        sqLiteStatement.bindLong(++i, this.lang);
        if (this.localFilename == null) {
            sqLiteStatement.bindNull(++i);
        } else {
            sqLiteStatement.bindString(++i, this.localFilename);
        }
        if (this.serverFilename == null) {
            sqLiteStatement.bindNull(++i);
        } else {
            sqLiteStatement.bindString(++i, this.serverFilename);
        }
        sqLiteStatement.bindLong(++i,
                this.localDateDownloaded != null ? this.localDateDownloaded.getTime() : 0);
        sqLiteStatement.bindLong(++i, this.localDatabaseSize);
        sqLiteStatement.bindLong(++i, this.serverDatabaseSize);
    }

    /**
     * Copy local info from server data
     */
    public ContentValues fillLocalValues(ContentValues values) {
        // Reuses the caller's ContentValues when one is given, so several fill methods can build
        // one update; the server filename and size become the local ones, and the date is left
        // alone.
        if (values == null) {
            values = new ContentValues();
        }
        values.put(COL_LOCAL_FILENAME, this.serverFilename);
        values.put(COL_LOCAL_DATABASE_SIZE, this.serverDatabaseSize);
        return values;
    }

    public ContentValues fillDateValues(ContentValues values, long downloadTime) {
        if (values == null) {
            values = new ContentValues();
        }
        // A negative time leaves the date column out of the update. Example: -1 leaves values
        // unchanged, while 0 is written and later reads as null.
        if (downloadTime >= 0) {
            values.put(COL_LOCAL_DATE_DOWNLOADED, downloadTime);
        }
        return values;
    }

    public static ContentValues emptyLocalValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The filename is cleared to an empty string, not NULL; the size and date become 0, and
        // the date then loads as null through longToDate.
        values.put(COL_LOCAL_FILENAME, "");
        values.put(COL_LOCAL_DATABASE_SIZE, 0);
        values.put(COL_LOCAL_DATE_DOWNLOADED, 0);
        return values;
    }

    /**
     * Parcelable
     */

    public static final Creator<DatasetText> CREATOR
            = new Creator<DatasetText>() {
        public DatasetText createFromParcel(Parcel in) {
            return new DatasetText(in);
        }

        public DatasetText[] newArray(int size) {
            return new DatasetText[size];
        }
    };

    // Reads in the same order and types as writeToParcel; the date passes through longToDate, so a
    // null date survives as 0.
    public DatasetText(Parcel in) {
        this.id = in.readInt();
        this.lang = in.readInt();
        this.localFilename = in.readString();
        this.serverFilename = in.readString();
        this.localDateDownloaded = longToDate(in.readLong());
        this.localDatabaseSize = in.readLong();
        this.serverDatabaseSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.lang);
        dest.writeString(this.localFilename);
        dest.writeString(this.serverFilename);
        dest.writeLong(this.localDateDownloaded == null ? 0 : this.localDateDownloaded.getTime());
        dest.writeLong(this.localDatabaseSize);
        dest.writeLong(this.serverDatabaseSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
