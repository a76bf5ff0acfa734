/*
 * Holds one language's name, description and lead text for a dataset and moves it between a
 * database cursor, a JSON stream, a compiled SQLite statement, literal SQL strings and an Android
 * Parcel. The column constants serve as cursor column names, JSON keys and SQL identifiers at
 * once, so renaming one changes every one of these formats together. bindSqliteStatement binds
 * fields in COLS_ALL order, and the Parcel constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package com.quaratec.bioguide.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Partial information about a dataset that is specific to each language.
 */
@SuppressWarnings({"NullableProblems", "WeakerAccess"})
public class DatasetDescription implements Parcelable {

    public static final String TABLE_NAME = "dataset_description";

    // Cols
    public static final String COL_ID = "id";
    public static final String COL_LANG = "lang";
    public static final String COL_NAME = "name";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_LEAD = "lead";
    private static final String[] COLS_ALL_ARRAY =
            {COL_ID, COL_LANG, COL_NAME, COL_DESCRIPTION, COL_LEAD};
    // Built as a separate ArrayList from the array, so it can be changed, and any change made
    // through this shared static is seen by every caller.
    public static final ArrayList<String> COLS_ALL = new ArrayList<>(Arrays.asList(COLS_ALL_ARRAY));

    // Parcelable
    public static final String PARCELABLE_NAME = "com.quaratec.DatasetDescription";

    // Debug support
    public static final String TAG = "DatasetDescription";

    // Properties
    public int id;
    public int lang;
    public String name;
    public String description;
    public String lead;

    public DatasetDescription() {
    }

    public DatasetDescription(int id) {
        this();
        this.id = id;
    }

    private static Date longToDate(long time) {
        if (time == 0) {
            return null;
        }
        return new Date(time);
    }

    // Reads only the cursor's current row and does not move it; id, name, description and lead are
    // required columns, since getColumnIndexOrThrow throws IllegalArgumentException when one is
    // missing.
    public static DatasetDescription fromCursor(Cursor c) {
        DatasetDescription dataset = new DatasetDescription();
        dataset.id = c.getInt(c.getColumnIndexOrThrow(COL_ID));
        int langIndex = c.getColumnIndex(COL_LANG);
        if (langIndex >= 0) {
            dataset.lang = c.getInt(langIndex);
        } else {
            // Projections without the lang column still load, with language code 0.
            dataset.lang = 0; // Lang column not available
        }
        dataset.name = c.getString(c.getColumnIndexOrThrow(COL_NAME));
        dataset.description = c.getString(c.getColumnIndexOrThrow(COL_DESCRIPTION));
        dataset.lead = c.getString(c.getColumnIndexOrThrow(COL_LEAD));
        return dataset;
    }

    // Starts from the first row whatever the cursor's position was, and leaves the cursor after
    // the last row and open; an empty cursor gives an empty list.
    public static List<DatasetDescription> listFromCursor(Cursor c) {
        List<DatasetDescription> value = new ArrayList<>(c.getCount());
        int index = 0;

        if (c.moveToFirst()) {
            do {
                value.add(index++, fromCursor(c));
            } while (c.moveToNext());
        }

        return value;
    }

    // Fills the given instance in place, so fields whose keys are absent keep their previous
    // values; the reader must sit at the start of an object, and the whole object is consumed
    // through its closing brace.
    public static void fromJson(JsonReader reader,
                                DatasetDescription dataset) throws IOException {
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
                case COL_NAME:
                    dataset.name = reader.nextString();
                    break;
                case COL_DESCRIPTION:
                    dataset.description = reader.nextString();
                    break;
                case COL_LEAD:
                    // Only lead accepts a JSON null; a null for name or description reaches
                    // nextString, which throws IllegalStateException.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        dataset.lead = null;
                    } else {
                        dataset.lead = reader.nextString();
                    }
                    break;
                case "static":
                    // The value is read as an integer and dropped, so nothing from this key is
                    // stored.
                    reader.nextInt(); // Skip
                    break;
                default:
                    reader.skipValue(); // Unused column
            }
        }
        reader.endObject();
    }

    // Binds 1-based indexes 1 to 5 as id, lang, name, description, lead, so the statement's
    // placeholders must list the columns in that order; null strings become SQL NULL.
    public void bindSqliteStatement(SQLiteStatement sqLiteStatement) {
        int i = 0;
        sqLiteStatement.bindLong(++i, this.id);
        sqLiteStatement.bindLong(++i, this.lang);
        if (this.name == null) {
            sqLiteStatement.bindNull(++i);
        } else {
            sqLiteStatement.bindString(++i, this.name);
        }
        if (this.description == null) {
            sqLiteStatement.bindNull(++i);
        } else {
            sqLiteStatement.bindString(++i, this.description);
        }
        if (this.lead == null) {
            sqLiteStatement.bindNull(++i);
        } else {
            sqLiteStatement.bindString(++i, this.lead);
        }
    }

    /**
     * SQL query for inserting the description of a custom dataset
     *
     * @param id          ID of the custom dataset
     * @param lang        Language of the description
     * @param name        Name of the dataset
     * @param description Description of the dataset
     * @return SQL query for creating insert entry in dataset description
     */
    public static String getInsertCustomStatement(int id, int lang, String name, String description) {
        final String q = "\"";
        // The lead column is left out and so gets the table's default. Example: id 5, lang 2, name
        // He said "hi", null description gives INSERT INTO base.dataset_description (id, lang,
        // name, description) VALUES (5,2,"He said ""hi""",NULL).
        return "INSERT INTO base." + TABLE_NAME +
                " (" + COL_ID + ", " + COL_LANG + ", " + COL_NAME + ", " + COL_DESCRIPTION + ")" +
                " VALUES " +
                "(" +
                id +
                "," + lang +
                "," + (name == null ? "NULL" : q + escapeQuotes(name) + q) +
                "," + (description == null ? "NULL" : q + escapeQuotes(description) + q) +
                ")";
    }

    // Doubles quotes so the value stays inside its quoted SQL literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    // Only id is in the WHERE clause, so the rows for every language of that dataset are deleted.
    public static String getDeleteStatement(int id) {
        return "DELETE FROM base." + TABLE_NAME +
                " WHERE " + COL_ID + " = " + id;
    }

    /**
     * Parcelable
     */

    public static final Creator<DatasetDescription> CREATOR
            = new Creator<DatasetDescription>() {
        public DatasetDescription createFromParcel(Parcel in) {
            return new DatasetDescription(in);
        }

        public DatasetDescription[] newArray(int size) {
            return new DatasetDescription[size];
        }
    };

    // Must read in the same order and with the same types as writeToParcel, or fields shift into
    // each other.
    public DatasetDescription(Parcel in) {
        this.id = in.readInt();
        this.lang = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.lead = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.lang);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.lead);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
