/*
 * Holds one row of the taxon_blob table as public fields and converts it between a
 * content-provider query or Cursor row, a JSON object, a bound SQLiteStatement and a Parcel. Each
 * of these paths visits the eleven columns in the same order as COLS_ALL, so adding or reordering
 * a column means changing every path together. The row also names a file on disk:
 * getRelativeFilename picks a subdirectory from formalType or source, and getFilename, getBlobTag
 * and moveFile all build on that path. As a TaxonCopyrightedItem it supplies title, author,
 * license and source URL to code working through that base type.
 */
package com.quaratec.bioguide.tables;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import com.quaratec.bioguide.enumerated.DataBlobFormalTypeEnum;
import com.quaratec.bioguide.enumerated.DataSourceEnum;
import com.quaratec.bioguide.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaxonBlob extends TaxonCopyrightedItem implements Parcelable {
    public int id;

    public int formalType;

    public int semanticType;

    public int source;

    public String filename;

    public String description;

    public String author;

    public int license;

    public String sourceRef;

    public long size;

    public double score;

    public static final String PARCELABLE_NAME = "com.quaratec.TaxonBlob";
    public static final String TABLE_NAME = "taxon_blob";
    public static final String COL_ID = "id";
    public static final String COL_FORMAL_TYPE = "formal_type";
    public static final String COL_SEMANTIC_TYPE = "semantic_type";
    public static final String COL_SOURCE = "source";
    public static final String COL_FILENAME = "filename";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_AUTHOR = "author";
    public static final String COL_LICENSE = "license";
    public static final String COL_SOURCE_REF = "source_ref";
    public static final String COL_SIZE = "size";
    public static final String COL_SCORE = "score";
    public static final String CONTENT_URI_ID = "content://bioguide/taxon_blob/id/";

    /**
     * Column names in the order bindSqliteStatement binds them, positions 1 to 11, so a statement
     * whose column list follows this order receives each value in its own column.
     */
    private static final String COLS_ALL_ARRAY[] = {
            COL_ID,
            COL_FORMAL_TYPE,
            COL_SEMANTIC_TYPE,
            COL_SOURCE,
            COL_FILENAME,
            COL_DESCRIPTION,
            COL_AUTHOR,
            COL_LICENSE,
            COL_SOURCE_REF,
            COL_SIZE,
            COL_SCORE,
    };
    public static final ArrayList<String> COLS_ALL = new ArrayList<String>(Arrays.asList(COLS_ALL_ARRAY));

    public TaxonBlob() {
    }

    /**
     * Path relative to the blob storage root. Thumbnails share one directory whatever their
     * source, while other blobs go under the directory their data source maps to; for example a
     * thumbnail with filename a.jpg gives thumbnails/a.jpg, and a non-thumbnail gets its source's
     * directory name in place of thumbnails.
     */
    public String getRelativeFilename() {
        if (this.formalType == DataBlobFormalTypeEnum.THUMBNAIL) {
            return "thumbnails" + "/" + this.filename;
        } else {
            return DataSourceEnum.oversimplifiedGetDirectoryById(this.source) + "/" + this.filename;
        }
    }

    /**
     * Absolute path formed by putting the storage directory from FileUtils in front of the
     * relative path, with a slash between them.
     */
    public String getFilename(Context context) {
        return FileUtils.getBlobStorageDir(context).toString() + "/" + this.getRelativeFilename();
    }

    public String getBlobTag() {
        return "blob" + "://" + this.getRelativeFilename();
    }

    /**
     * Moves this blob's file between two root directories by copying and then deleting, keeping
     * the same relative path beneath each root. Returns true when the source file is absent, since
     * there is nothing to move, or when both copy and delete report success. Returns false if the
     * copy fails, in which case the delete is never attempted, or if the delete fails after a
     * reported successful copy, so the file may then exist under both roots.
     */
    public boolean moveFile(String sourceDirectory, String targetDirectory) {
        boolean result = false;

        String filename = this.getRelativeFilename();

        File sourceFile = new File(sourceDirectory + "/" + filename);
        if (!sourceFile.exists()) {
            result = true;
        } else {
            File targetFile = new File(targetDirectory + "/" + filename);
            boolean copied = FileUtils.copyFile(sourceFile, targetFile);
            if (copied) {
                boolean deleted = FileUtils.deleteFileOrDirectory(sourceFile);
                if (deleted) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Queries the content provider with the id appended to CONTENT_URI_ID. Returns the row as a
     * TaxonBlob, or null when the query gives no cursor, no row or more than one row; the cursor
     * is closed on every path that received one.
     */
    public static TaxonBlob findById(Context context, int id) {
        TaxonBlob result = null;

        ContentResolver contentResolver = context.getContentResolver();
        String where = null;
        String[] whereArgs = null;
        String sortOrder = null;

        Uri uri = Uri.parse(CONTENT_URI_ID+String.valueOf(id));
        Cursor cursor = contentResolver.query(uri, null, where, whereArgs, sortOrder);

        // Only returns a result if one and only one match occurs; sanity check
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                TaxonBlob internalResult = TaxonBlob.fromCursor(cursor);
                if (cursor.moveToNext()) {
                    cursor.close();
                } else {
                    result = internalResult;
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must already have moved it to a
     * valid row. Columns are looked up by name, so their order in the query does not matter, but a
     * missing column throws IllegalArgumentException.
     */
    public static TaxonBlob fromCursor(Cursor cursor) {
        TaxonBlob result = new TaxonBlob();

        result.id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID));
        result.formalType = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FORMAL_TYPE));
        result.semanticType = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SEMANTIC_TYPE));
        result.source = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SOURCE));
        result.filename = cursor.getString(cursor.getColumnIndexOrThrow(COL_FILENAME));
        result.description = cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRIPTION));
        result.author = cursor.getString(cursor.getColumnIndexOrThrow(COL_AUTHOR));
        result.license = cursor.getInt(cursor.getColumnIndexOrThrow(COL_LICENSE));
        result.sourceRef = cursor.getString(cursor.getColumnIndexOrThrow(COL_SOURCE_REF));
        result.size = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SIZE));
        result.score = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_SCORE));

        return result;
    }

    /**
     * Rewinds to the first row and converts every row in order, leaving the cursor past the end
     * and still open. An empty cursor yields an empty list.
     */
    public static List<TaxonBlob> listFromCursor(Cursor cursor) {
        List<TaxonBlob> result = new ArrayList<TaxonBlob>(cursor.getCount());

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                // i always equals the list size here, so add(i, ...) appends.
                result.add(i, TaxonBlob.fromCursor(cursor));
                i++;
            } while(cursor.moveToNext());
        }

        return result;
    }

    /**
     * Fills an existing TaxonBlob from the JSON object the reader is positioned at, matching keys
     * against the column-name constants. Fields whose keys are absent keep whatever value result
     * already had, and the reader is left just after the object's end.
     */
    public static void fromJson(JsonReader reader, TaxonBlob result) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case COL_ID: result.id = reader.nextInt(); break;
                case COL_FORMAL_TYPE: result.formalType = reader.nextInt(); break;
                case COL_SEMANTIC_TYPE: result.semanticType = reader.nextInt(); break;
                case COL_SOURCE: result.source = reader.nextInt(); break;
                case COL_FILENAME: result.filename = reader.nextString(); break;
                case COL_DESCRIPTION: result.description = reader.nextString(); break;
                case COL_AUTHOR: result.author = reader.nextString(); break;
                case COL_LICENSE: result.license = reader.nextInt(); break;
                case COL_SOURCE_REF: result.sourceRef = reader.nextString(); break;
                case COL_SIZE: result.size = reader.nextLong(); break;
                case COL_SCORE: result.score = reader.nextDouble(); break;
                default: break;
            }
        }
        reader.endObject();
    }

    /**
     * Binds the fields to parameters 1 to 11 in COLS_ALL order. Int fields are widened to long,
     * and null strings are bound as SQL NULL because bindString does not accept null.
     */
    public void bindSqliteStatement(SQLiteStatement statement) {

        statement.bindLong(1, this.id);
        statement.bindLong(2, this.formalType);
        statement.bindLong(3, this.semanticType);
        statement.bindLong(4, this.source);

        if (this.filename == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, this.filename);
        }

        if (this.description == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, this.description);
        }

        if (this.author == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, this.author);
        }

        statement.bindLong(8, this.license);

        if (this.sourceRef == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, this.sourceRef);
        }

        statement.bindLong(10, this.size);

        statement.bindDouble(11, this.score);
    }

    /**
     * The description serves as the display title.
     */
    @Override
    public String getTitle(Context context) {
        return this.description;
    }

    @Override
    public String getAuthor() {
        return this.author;
    }

    @Override
    public int getLicense() {
        return this.license;
    }

    @Override
    public int getFormalType() {
        return this.formalType;
    }

    @Override
    public int getSemanticType() {
        return this.semanticType;
    }

    @Override
    public int getSource() {
        return this.source;
    }

    @Override
    public String getRef() {
        return this.sourceRef;
    }

    /**
     * Looks up the data source by the source id and lets it turn sourceRef into a URL; returns
     * null when no data source has that id.
     */
    @Override
    public String getSourceUrl(Context context) {
        String result = null;

        DataSourceEnum dataSource = DataSourceEnum.findByIdCached(context, this.source);
        if (dataSource != null) {
            result = dataSource.getUrlByRef(this.sourceRef);
        }

        return result;
    }


    // ---------- PARCELABLE ----------


    public TaxonBlob(Parcel in){
        // Reads the fields in exactly the order writeToParcel writes them. A change on one side
        // must be mirrored on the other, or values shift into the wrong fields.
        this.id = in.readInt();
        this.formalType = in.readInt();
        this.semanticType = in.readInt();
        this.source = in.readInt();
        this.filename = in.readString();
        this.description = in.readString();
        this.author = in.readString();
        this.license = in.readInt();
        this.sourceRef = in.readString();
        this.size = in.readLong();
        this.score = in.readDouble();
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.id);
        dest.writeInt(this.formalType);
        dest.writeInt(this.semanticType);
        dest.writeInt(this.source);
        dest.writeString(this.filename);
        dest.writeString(this.description);
        dest.writeString(this.author);
        dest.writeInt(this.license);
        dest.writeString(this.sourceRef);
        dest.writeLong(this.size);
        dest.writeDouble(this.score);
    }

    /**
     * Required by the Parcelable contract so the platform can rebuild TaxonBlob instances and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<TaxonBlob> CREATOR = new Parcelable.Creator<TaxonBlob>() {

        public TaxonBlob createFromParcel(Parcel in) {
            return new TaxonBlob(in);
        }

        public TaxonBlob[] newArray(int size) {
            return new TaxonBlob[size];
        }
    };



}
