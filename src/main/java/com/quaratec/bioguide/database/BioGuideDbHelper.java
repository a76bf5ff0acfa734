/*
 * Manages one SQLite connection whose main file is a placeholder and whose real tables live in
 * separate "tablespace" files attached under aliases: base, enum, data, plus downloaded dataset
 * files. The attached files start as copies of packaged assets. getWritableDatabase opens the
 * connection, attaches the basic tablespaces, then runs any pending upgrade scripts that onUpgrade
 * recorded. installDataset and installDatasetText attach a downloaded file, delete the rows it
 * supersedes, copy its tables into data, and detach it. A background task merges server dataset
 * lists into base and data through temporary _new and _merged tables. Another task adds or removes
 * taxa in the custom marked dataset.
 */
package com.quaratec.bioguide.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.DataBlobFormalTypeEnum;
import com.quaratec.bioguide.enumerated.DatasetTypeEnum;
import com.quaratec.bioguide.tables.TaxonAbstract;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.tables.TaxonDataset;
import com.quaratec.bioguide.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BioGuideDbHelper extends SQLiteOpenHelper {
    public static final String TAG = "BioGuideDbHelper";
    /**
     * The version is stored in the placeholder main file. A higher value makes the helper call
     * onUpgrade, which leads to one script per skipped version being run from db_upgrade in
     * assets.
     */
    public static final int DATABASE_VERSION = 6;

    private static final String TABLESPACE_BASE_NAME = "base";
    private static final String TABLESPACE_ENUM_NAME = "enum";
    private static final String TABLESPACE_DATA_NAME = "data";

    // basic tablespaces are copied from assets and attached when starting
    // the application
    private static final String[] BASIC_TABLESPACES_ARRAY = {TABLESPACE_BASE_NAME,
        TABLESPACE_ENUM_NAME, TABLESPACE_DATA_NAME};
    /**
     * List form of the basic names, used by contains() checks and as the starting set in
     * attachAllTablespaces. Only these names may be created from assets; any other tablespace must
     * already exist on disk.
     */
    private static final ArrayList<String> BASIC_TABLESPACES = new ArrayList<>(Arrays.asList(BASIC_TABLESPACES_ARRAY));

    private static boolean debugSqlAlreadyRun = false;

    /**
     * Used to resolve tablespace files in the app database directory and to open assets and string
     * resources.
     */
    private final Context mContext;

    private static BioGuideDbHelper sInstance;
    /**
     * Cached connection returned by getWritableDatabase. It is rebuilt when it is null, closed or
     * read-only, and the tablespaces are reattached each time.
     */
    private SQLiteDatabase mWritableDatabase;

    private BioGuideDbHelper(Context context) {
        // dummy filename used for the main database - the attached ones with tables
        // are the actual database files
        super(context, "dummy.db", null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Lazily creates the single instance under the class lock. The context passed on the first
     * call is the one kept; contexts passed on later calls are ignored.
     */
    public static synchronized BioGuideDbHelper getInstance(Context context) {
        if (sInstance == null) sInstance = new BioGuideDbHelper(context);
        return sInstance;
    }

    /**
     * Locks on the helper so that two threads cannot both rebuild the connection. Returns null
     * when SQLite reports the file locked, so callers must check for null.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            // A read-only connection counts as unusable, so a read-only handle obtained elsewhere
            // forces a rebuild.
            if (mWritableDatabase == null || !mWritableDatabase.isOpen()|| mWritableDatabase.isReadOnly()) {
                // The enum tablespace is rebuilt from its packaged asset before each rebuild of
                // the connection, so its contents always come from the app package rather than
                // from earlier writes.
                createBasicTablespace(TABLESPACE_ENUM_NAME);
                try {
                    mWritableDatabase = super.getWritableDatabase();
                } catch (SQLiteDatabaseLockedException ex) {
                    Log.e(TAG, "Database locked!");
                    // The cached field is left as it was, so the next call retries the whole
                    // sequence.
                    return null;
                }
                // Attaching happens here rather than in onUpgrade because the superclass calls
                // onUpgrade inside its own transaction, and SQLite refuses ATTACH inside a
                // transaction. Upgrade scripts therefore run only after every basic alias exists.
                attachAllTablespaces(mWritableDatabase);
                reallyUpgradeIfNeeded(mWritableDatabase);
            }
            return mWritableDatabase;
        }
    }

    /**
     * Returns the byte size of "<normalized name>.db" in the app database directory. It returns 0
     * for a null name or a missing file, so 0 does not distinguish an empty file from an absent
     * one.
     */
    public long getTablespaceFileSize(String tablespace) {
        long tablespaceFileSize = 0;

        if (tablespace != null) {
            String tablespaceName = FileUtils.normalizeTablespaceName(tablespace);

            String path = mContext.getDatabasePath(tablespaceName + ".db").toString();
            File f = new File(path);
            if (f.exists()) {
                tablespaceFileSize = f.length();
            }
        }

        return tablespaceFileSize;
    }

    /**
     * Attach the given tablespace to the database. A tablespace that is already
     * attached is only logged.
     *
     * @return name of tablespace or null if attach fails
     */
    private String attachTablespace(SQLiteDatabase db, String tablespace) {
        String tablespaceName = FileUtils.normalizeTablespaceName(tablespace);
        String filename = tablespaceName + ".db";
        String path = mContext.getDatabasePath(filename).toString();

        File f = new File(path);
        // A missing file is acceptable only for base, enum and data, which can be copied from
        // assets. Any downloaded dataset must already be on disk, or the method returns null.
        if (!f.exists()) {
            if (BASIC_TABLESPACES.contains(tablespaceName)) {
                // is a basic tablespace, so we can create or copy from assets
                if (!createBasicTablespace(tablespaceName)) {
                    return null;
                }
            } else {
                // is not a basic tablespace, cannot create
                Log.d(TAG, "Cannot find tablespace " + filename + " to attach");
                return null;
            }
        }

        // replace "-" with "" - e.g. tablespace 0-CS => attached as 0CS
        tablespaceName = tablespaceName.replace("-", "");

        // attach tablespace
        String[] args = new String[] {path, tablespaceName};
        try {
            // Both the path and the alias are bound as parameters, so neither needs quoting here.
            db.execSQL("ATTACH DATABASE ? AS ?", args);
            Log.d(TAG, "Attached tablespace " + filename + " as " + tablespaceName);
        } catch (SQLiteException e) {
            // already attached
            Log.d(TAG, "Tablespace " + tablespaceName + " already attached");
        }
        // The returned alias is the hyphen-free name. Callers must use it, not the original name,
        // in later SQL and when detaching.
        return tablespaceName;
    }

    /**
     * Detach tablespace.
     * @param tablespace Tablespace to detach
     * @return 0 on success, -1 when the database is no more attached, -2 on another error
     */
    private int detachTablespace(SQLiteDatabase db, String tablespace) {
        // Callers pass the alias returned by attachTablespace. That alias is already hyphen-free,
        // so it matches the name SQLite registered.
        String tablespaceName = FileUtils.normalizeTablespaceName(tablespace);

        String[] args = new String[] {tablespaceName};
        try {
            db.execSQL("DETACH DATABASE ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to detached tablespace " + tablespaceName);
            // SQLite reports an unknown alias with a message starting "no such database". That
            // case maps to -1 so a caller can tell "already gone" apart from other failures, which
            // map to -2.
            if (e.getMessage().startsWith("no such database")) {
                return -1;
            }
            return -2;
        }
        Log.d(TAG, "Detached tablespace " + tablespaceName);
        return 0;
    }

    /**
     * Attach basic tablespaces that are copied from assets when creating first time a database.
     * @param db Database
     * @return true on success, false on error.
     */
    private boolean attachAllTablespaces(SQLiteDatabase db) {
        Log.d(TAG, "Attaching tablespaces - database version is " + String.valueOf(db.getVersion()));

        // Works on a copy so that the shared static list is never modified.
        ArrayList<String> tablespacesToAttach = new ArrayList<>(BASIC_TABLESPACES);
        List<Pair<String, String>> attachedTablespaces = db.getAttachedDbs();
        for (Pair<String, String> attachedTablespace: attachedTablespaces) {
            // getAttachedDbs yields (alias, path) pairs that include "main". Only matching basic
            // names are removed, so a second call attaches nothing new.
            tablespacesToAttach.remove(attachedTablespace.first);
        }

        for (String tablespace: tablespacesToAttach) {
            String tablespaceName = attachTablespace(db, tablespace);
            // Stops at the first tablespace that can neither be found nor created. Aliases
            // attached earlier in the loop stay attached.
            if (tablespaceName == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drop dataset data from the given table. Resulting table should be as if the
     * data was just inserted into it.
     *
     * @param db Database
     * @param dataset Dataset id (as it is saved in bioguide_dataset table)
     * @param tableName Table from which to drop the data
     * @param datasetIdColumn Name of the id column compared with the taxon ids
     * @param newTablespaceName Tablespace in which new data are saved
     * @param newTableName Table in which new data are saved
     * @param additionalCondition Additional condition at the end of where clause
     */
    private void dropDatasetData(SQLiteDatabase db,
            int dataset,
            String tableName,
            String datasetIdColumn,
            String newTablespaceName,
            String newTableName,
            String additionalCondition) {
        // The first DELETE removes rows for taxa whose taxon_dataset entries all point to this
        // dataset. For example, taxon 7 listed only under dataset 3 is deleted when dataset 3 is
        // reinstalled. Taxon 8, listed under datasets 3 and 5, is kept because MIN and MAX differ.
        // This must run before installDataset clears this dataset's taxon_dataset rows, or the
        // subquery finds nothing.
        String sql;

        // Drop data that are from the old dataset
        sql = "DELETE FROM data." + tableName + " WHERE " + datasetIdColumn + " IN ("
                + " SELECT id FROM taxon_dataset GROUP BY id HAVING MIN(dataset) = MAX(dataset) AND MIN(dataset) = " + dataset
                + ")";
        // The condition is appended verbatim right after the closing parenthesis, so it must be a
        // complete fragment such as "AND ...".
        if (additionalCondition != null) {
            sql += additionalCondition;
        }
        try {
            // Errors are logged and rethrown so that an enclosing transaction in the caller rolls
            // back.
            db.execSQL(sql);
        } catch (RuntimeException e) {
            Log.e(TAG, "Sqlite error");
            throw e;
        }

        // Drop data that will be inserted from the new dataset
        sql = "DELETE FROM data." + tableName + " WHERE " + datasetIdColumn + " IN ("
                + " SELECT id FROM " + quoteIdentifier(newTablespaceName) + "." + newTableName + ")";
        // The second DELETE clears rows whose ids appear in the incoming table, so taxa shared
        // with other datasets are also replaced by the new copy. The same extra condition narrows
        // it. For taxon_text, only the matching language is removed.
        if (additionalCondition != null) {
            sql += additionalCondition;
        }
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            Log.e(TAG, "Sqlite error");
            throw e;
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it; for example, a"b becomes
     * "a""b". Aliases such as 0CS start with a digit and cannot be written bare.
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Install new data into the database.
     *
     * @param dataset Dataset to install
     * @return Success or failure?
     */
    public boolean installDataset(BioGuideDataset dataset) {
        // Order of work: attach the downloaded file, then inside one transaction drop the
        // superseded rows and this dataset's taxon_dataset rows, then copy every data table from
        // the file. The file is detached only after the transaction has ended.
        boolean success = false;

        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return false;
        }

        // attach dataset tablespace (it should be already downloaded!)
        String newDatasetTablespace = attachTablespace(db, dataset.serverFilename);
        // Either the download is missing or the asset copy failed. Nothing has been changed yet.
        if (newDatasetTablespace == null) {
            return false;
        }

        // A non-exclusive transaction lets readers keep reading the old rows while the deletes and
        // copies are staged. Any rethrown error rolls back all of them together.
        db.beginTransactionNonExclusive();
        try {
            // Drop outdated data
            for (String[] tableDef: BioGuideContentProvider.TAXON_TABLES_TO_DELETE) {
                // taxon_text rows are per language and are replaced only by installDatasetText, so
                // a dataset install leaves every text untouched.
                if (!tableDef[0].equals("taxon_text")) {
                    dropDatasetData(db, dataset.id, tableDef[0], tableDef[1], newDatasetTablespace, "taxon", null);
                }
            }

            try {
                // The dataset id is an int concatenated into the SQL. The new taxon_dataset rows
                // come back in the table copy below.
                db.execSQL("DELETE FROM data.taxon_dataset WHERE dataset = " + dataset.id);
            } catch (RuntimeException e) {
                Log.e(TAG, "Sqlite error");
                throw e;
            }

            // copy (=install) new data
            String select = "SELECT name FROM " + "data"
                    + ".sqlite_master WHERE type='table'";
            // The table list comes from data's own schema. Every table there except the two
            // skipped ones must also exist in the downloaded file with compatible columns, or the
            // INSERT throws and the transaction rolls back.
            Cursor c = db.rawQuery(select, new String[0]);
            if (c.moveToFirst()) {
                do {
                    String tableName = c.getString(c.getColumnIndexOrThrow("name"));
                    // taxon_blob_new is a staging table of the server merge task and is never
                    // copied.
                    if (tableName.equals("taxon_blob_new") ||
                            tableName.equals("taxon_text")) {
                        // never copy this type of data or copy later
                    } else {
                        try {
                            // SELECT * copies columns by position, so the downloaded table must
                            // list its columns in the same order as data's table. OR REPLACE
                            // overwrites rows that collide on a unique key.
                            db.execSQL("INSERT OR REPLACE INTO " + "data"
                                    + "." + tableName + " SELECT * FROM " + quoteIdentifier(newDatasetTablespace) + "."
                                    + tableName + ";");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Sqlite error");
                            // The cursor is closed before rethrowing because the close at the end
                            // of the loop would be skipped.
                            c.close();
                            throw e;
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
            success = true;

        } finally {
            db.endTransaction();
        }
        // Detaching must wait until endTransaction, since SQLite will not detach while a
        // transaction is open. A detach failure is only logged and does not change the result.
        if (detachTablespace(db, newDatasetTablespace) != 0) {
            Log.e(TAG, "Failed to detach " + newDatasetTablespace);
        }
        return success;
    }

    /**
     * Replaces one language's taxon texts with those from a downloaded file. Unlike
     * installDataset, these steps run without an explicit transaction, so each statement commits
     * on its own.
     */
    public boolean installDatasetText(DatasetText datasetText) {
        boolean success = false;

        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return false;
        }

        // attach dataset tablespace (it should be already downloaded!)
        String newDatasetTablespace = attachTablespace(db, datasetText.serverFilename);
        if (newDatasetTablespace == null) {
            return false;
        }

        // The language is escaped as an SQL string literal; for example, lang en becomes "AND
        // language = 'en'". The result limits both deletes to that language.
        dropDatasetData(db, datasetText.id, "taxon_text", "id",
                newDatasetTablespace, "taxon_text",
                "AND language = " + DatabaseUtils.sqlEscapeString(String.valueOf(datasetText.lang)));

        // insert new taxon_text data (old ones should be dropped by the method above)
        try {
            // Copies the file's taxon_text rows by position into data.taxon_text. Earlier rows for
            // the same language and ids were already deleted.
            db.execSQL("INSERT OR REPLACE INTO " + "data"
                    + "." + "taxon_text" + " SELECT * FROM "
                    + quoteIdentifier(newDatasetTablespace) + "."
                    + "taxon_text" + ";");
        } catch (RuntimeException e) {
            Log.e(TAG, "Sqlite error");
            throw e;
        }

        success = true;

        if (detachTablespace(db, newDatasetTablespace) != 0) {
            Log.e(TAG, "Failed to detach " + newDatasetTablespace);
        }
        return success;
    }

    /**
     * Create new empty basic tablespace, even when one already exists
     * @param tablespaceName Name of the basic tablespace
     * @return true on success, false on failure
     */
    private boolean createBasicTablespace (String tablespaceName) {
        // Only basic names are allowed. The target is "<name>.db" in the app database directory,
        // and the source is the asset "databases/<name>.db".
        if (BASIC_TABLESPACES.contains(tablespaceName)) {
            final File dbFile = mContext.getDatabasePath(tablespaceName + ".db");
            // A failed mkdirs is only logged; the copy attempt that follows then reports the real
            // outcome.
            if (!dbFile.getParentFile().exists()) {
                if (!dbFile.getParentFile().mkdirs()) {
                    Log.e(TAG, "Error when making database directory (" + dbFile.getParentFile() + ").");
                }
            }
            // empty db can be accessed as an asset
            if (FileUtils.copyFileFromAssets(mContext, "databases/" + tablespaceName + ".db", dbFile)) {
                Log.d(TAG, "Copied tablespace " + tablespaceName + " from assets");
                return true;
            } else {
                return false;
            }
        } else {
            Log.e(TAG, "Cannot copy a non-basic tablespace '" + tablespaceName + "' from assets.");
            return false;
        }
    }

    /**
     * Runs once, when the placeholder main file is first created inside getWritableDatabase. It
     * seeds every basic tablespace from assets before attachAllTablespaces looks for the files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // when onCreate method is run, we should create a new empty
        // version of each basic tablespace
        Log.d(TAG, "Creating database, version is " + String.valueOf(db.getVersion()));

        for (String tablespaceName: BASIC_TABLESPACES) {
            createBasicTablespace(tablespaceName);
        }
    }

    /**
     * Shared between onUpgrade, which fills them in, and reallyUpgradeIfNeeded, which consumes
     * them. Both 0 means no upgrade is pending.
     */
    private int toUpgradeOld = 0;
    private int toUpgradeNew = 0;
    /**
     * Only records the range. The scripts cannot run here because the tablespaces they work on are
     * attached only after this callback returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Will upgrade from version " + String.valueOf(oldVersion) + " to version "
                + String.valueOf(newVersion));
        toUpgradeOld = oldVersion;
        toUpgradeNew = newVersion;
    }

    /**
     * Blank or whitespace-only text is skipped, so leftover separators produce no empty statement.
     * SQL errors are rethrown and stop the script at that point.
     */
    private void runSQL(SQLiteDatabase db, String sql) {
        if (!sql.trim().equals("")) {
            try {
                Log.d(TAG, "Executing SQL: " + sql);
                db.execSQL(sql.trim());
            } catch (SQLiteException e) {
                Log.e(TAG, "Error.");
                throw e;
            }
            Log.d(TAG, "OK.");
        }
    }

    /**
     * Runs a script read from assets/db_upgrade as a series of statements. An IOException is only
     * logged, so a missing file is skipped silently while an SQL error propagates.
     */
    private void runSqlFileFromAssets(SQLiteDatabase db, String filename) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open("db_upgrade/" + filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            // available() is only a capacity hint for the buffer, so a low or zero value is
            // harmless.
            StringBuilder sb = new StringBuilder(in.available());
            String line = null;
            // statements are separated by empty lines, lines starting with "--" are skipped
            while ((line = reader.readLine()) != null) {
                // A blank line ends the current statement. For example, the lines "CREATE TABLE t
                // (", "  x INT);" and "" run as one statement.
                if (line.trim().equals("")) {
                    runSQL(db, sb.toString());
                    sb.delete(0, sb.length());
                } else if (!line.startsWith("--")) {
                    // Only lines whose first two characters are "--" are dropped. An indented
                    // comment line, or a comment after code on the same line, is passed on to
                    // SQLite.
                    sb.append(line).append("\n");
                }
            }

            in.close();
            // Runs the last statement when the file does not end with a blank line.
            runSQL(db, sb.toString());

            Log.d(TAG, "SQL script " + filename + " successfully completed.");
        } catch (IOException e) {
            Log.e(TAG, "IO error.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Runs one script per version step. For example, an upgrade from 4 to 6 runs 5.sql and then
     * 6.sql.
     */
    private void reallyUpgradeIfNeeded(SQLiteDatabase db) {
        synchronized (this) {
            for (int i = toUpgradeOld + 1; i <= toUpgradeNew; i++) {
                Log.d(TAG, "Loading upgrade to version " + String.valueOf(i) + " from assets.");
                runSqlFileFromAssets(db, String.valueOf(i) + ".sql");
            }

            // Resets both values so that later rebuilds of the connection run no scripts (the loop
            // from 1 to 0 is empty).
            toUpgradeOld = 0;
            toUpgradeNew = 0;
        }
    }

    /**
     * Receives the outcome of updateDatasetsAsync, delivered after the task finishes.
     */
    public interface OnUpdateDatasetsFinishedCallback {
        public void onFinished(boolean successful);
    }

    /**
     * A single field shared by every update task. Each call to updateDatasetsAsync overwrites it,
     * so a running task reports to the most recently supplied callback.
     */
    private OnUpdateDatasetsFinishedCallback mOnFinishedCallback;

    /**
     * Merges server lists into base and data in stages. It creates empty staging tables, fills the
     * _new tables from the lists, builds _merged from local rows plus server rows, copies the
     * results back in one transaction, and finally drops the staging tables.
     */
    private class UpdateDatasetsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        List<BioGuideDataset> mDatasets;
        List<DatasetText> mDatasetTexts;
        List<DatasetDescription> mDatasetDescriptions;
        List<TaxonBlob> mBlobs;

        public UpdateDatasetsAsyncTask(
                List<BioGuideDataset> datasets,
                List<DatasetText> datasetTexts,
                List<DatasetDescription> datasetDescriptions,
                List<TaxonBlob> blobs) {
            mDatasets = datasets;
            mDatasetTexts = datasetTexts;
            mDatasetDescriptions = datasetDescriptions;
            mBlobs = blobs;
        }

        /**
         * Builds a parameterized INSERT with one placeholder per column. For example, columns [id,
         * name] on table t give "INSERT INTO t (id, name ) VALUES (?, ?);". Placeholder positions
         * follow the list order, so values must be bound in that order.
         */
        private SQLiteStatement createInsertStatement(SQLiteDatabase db, String tableName, List<String> columns) {
            StringBuilder sql = new StringBuilder("INSERT INTO " + tableName + " (");

            int i = 0;

            for (String col: columns) {
                if (i > 0) sql.append(", ");
                i += 1;
                sql.append(col);
            }

            sql.append(" ) VALUES (");

            i = 0;

            for (String col: columns) {
                if (i > 0) sql.append(", ");
                i += 1;
                sql.append("?");
            }

            sql.append(");");

            return db.compileStatement(sql.toString());
        }

        /**
         * Builds an INSERT ... SELECT that copies every server row into <base>_merged. For
         * example, with all columns [id, name, cnt], local [cnt] and key [id], it selects n.id,
         * n.name and COALESCE(a.cnt, n.cnt). baseTableName includes the tablespace prefix, so the
         * suffixes attach after it.
         */
        private String createMergingStatement(String baseTableName,
                                              ArrayList<String> allColumns,
                                              ArrayList<String> localColumns,
                                              String[] pkColumns) {
            StringBuilder sql = new StringBuilder(" INSERT INTO ");

            // INSERT INTO x_merged
            sql.append(baseTableName);
            sql.append("_merged");

            // (t1_n, t1_b, ...)
            sql.append(" (");
            int i = 0;
            for (String col: allColumns) {
                if (i > 0) {
                    sql.append(", ");
                }
                i += 1;
                sql.append(col);
            }
            sql.append(" ) ");

            // SELECT local columns from the current table if set, the rest from the downloaded table
            sql.append("SELECT ");
            i = 0;
            for (String col: allColumns) {
                if (i > 0) {
                    sql.append(", ");
                }
                i += 1;
                if (localColumns.contains(col)) {
                    // COALESCE(a.x, n.x)
                    sql.append("COALESCE(a.").append(col).append(", n.").append(col).append(")");
                } else {
                    sql.append("n.").append(col);
                }
            }

            // FROM x_new n LEFT OUTER JOIN x a ON a.t1_n = n.t1_n AND ...
            sql.append(" FROM ");
            // The left outer join keeps every server row. When no current row shares its key, all
            // a.* values are NULL and COALESCE falls back to the server value for local columns.
            sql.append(baseTableName).append("_new").append(" n").append(" LEFT OUTER JOIN ").append(baseTableName).append(" a").append(" ON ");
            i = 0;
            for (String col: pkColumns) {
                if (i > 0) {
                    sql.append(" AND ");
                }
                i += 1;

                sql.append("a.").append(col).append(" = ").append("n.").append(col);
            }

            return sql.toString();
        }

        /**
         * Returns false without touching the database only when the dataset list is null. All
         * other lists are iterated directly.
         */
        @Override
        protected synchronized Boolean doInBackground(Void... params) {
            Log.d("BioGuideDbHelper", "Updating datasets with data from server - starting");

            if (mDatasets == null) {
                return false;
            }

            SQLiteDatabase db = getWritableDatabase();

            // Drops any staging tables left by an earlier run so that the CREATE statements below
            // do not fail.
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "bioguide_dataset_new" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "bioguide_dataset_merged" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "dataset_text_new" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "dataset_text_merged" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "dataset_description_new" + ";");

            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_DATA_NAME +
                    "." + "taxon_blob_new" + ";");

            // CREATE TABLE x_new AS SELECT * FROM x WHERE 1 != 1;

            db.execSQL("CREATE TABLE " + TABLESPACE_BASE_NAME +
                    "." + "bioguide_dataset_new" + " AS SELECT * FROM " +
                    TABLESPACE_BASE_NAME + "." + "bioguide_dataset" +
                    " WHERE 1 != 1;");

            // "WHERE 1 != 1" selects no rows, so each staging table gets the source's columns but
            // no data. In SQLite, CREATE TABLE AS does not copy keys or constraints, so the
            // staging tables accept duplicates.
            db.execSQL("CREATE TABLE " + TABLESPACE_BASE_NAME +
                    "." + "bioguide_dataset_merged" +
                    " AS SELECT * FROM " + TABLESPACE_BASE_NAME + "." +
                    "bioguide_dataset" +
                    " WHERE 1 != 1;");

            db.execSQL("CREATE TABLE " + TABLESPACE_BASE_NAME +
                    "." + "dataset_text_new" +
                    " AS SELECT * FROM " + TABLESPACE_BASE_NAME + "." +
                    "dataset_text" +
                    " WHERE 1 != 1;");

            db.execSQL("CREATE TABLE " + TABLESPACE_BASE_NAME +
                    "." + "dataset_text_merged" +
                    " AS SELECT * FROM " + TABLESPACE_BASE_NAME + "." +
                    "dataset_text" +
                    " WHERE 1 != 1;");

            db.execSQL("CREATE TABLE " + TABLESPACE_BASE_NAME +
                    "." + "dataset_description_new" +
                    " AS SELECT * FROM " + TABLESPACE_BASE_NAME + "." +
                    "dataset_description" +
                    " WHERE 1 != 1;");

            db.execSQL("CREATE TABLE " + TABLESPACE_DATA_NAME +
                    "." + "taxon_blob_new" +
                    " AS SELECT * FROM " + TABLESPACE_DATA_NAME + "." +
                    "taxon_blob" +
                    " WHERE 1 != 1;");

            // Each list is written to its _new table in a separate transaction. The statement is
            // closed in finally even when an insert throws.
            SQLiteStatement bgInsertStatement = createInsertStatement(
                    db,
                    TABLESPACE_BASE_NAME + "." +
                            "bioguide_dataset_new",
                    BioGuideDataset.COLS_ALL);

            db.beginTransactionNonExclusive();
            try {
                for (BioGuideDataset ds: mDatasets) {
                    // Clears the previous object's values so that a column it bound is not reused
                    // by the next object.
                    bgInsertStatement.clearBindings();
                    ds.bindSqliteStatement(bgInsertStatement);
                    bgInsertStatement.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                bgInsertStatement.close();
            }

            SQLiteStatement dtInsertStatement = createInsertStatement(
                    db,
                    TABLESPACE_BASE_NAME + "." +
                            "dataset_text_new",
                    DatasetText.COLS_ALL);

            db.beginTransactionNonExclusive();
            try {
                for (DatasetText dt: mDatasetTexts) {
                    dtInsertStatement.clearBindings();
                    dt.bindSqliteStatement(dtInsertStatement);
                    dtInsertStatement.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                dtInsertStatement.close();
            }

            SQLiteStatement dInsertStatement = createInsertStatement(
                    db,
                    TABLESPACE_BASE_NAME + "." +
                            "dataset_description_new",
                    DatasetDescription.COLS_ALL);

            db.beginTransactionNonExclusive();
            try {
                for (DatasetDescription dd: mDatasetDescriptions) {
                    dInsertStatement.clearBindings();
                    dd.bindSqliteStatement(dInsertStatement);
                    dInsertStatement.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                dInsertStatement.close();
            }

            SQLiteStatement tbInsertStatement = createInsertStatement(
                    db,
                    TABLESPACE_DATA_NAME + "." +
                            "taxon_blob_new",
                    TaxonBlob.COLS_ALL);

            db.beginTransactionNonExclusive();
            try {
                for (TaxonBlob tb: mBlobs) {
                    tbInsertStatement.clearBindings();
                    tb.bindSqliteStatement(tbInsertStatement);
                    tbInsertStatement.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                tbInsertStatement.close();
            }

            // dataset merging
            String mergingSql;

            // keep local datasets and texts that are not available from the server
            mergingSql = " INSERT INTO " + TABLESPACE_BASE_NAME +
                    ".bioguide_dataset_merged SELECT * FROM " + TABLESPACE_BASE_NAME +
                    ".bioguide_dataset a " +
                    " WHERE (a.local_taxon_count > 0 OR a.local_date_published > 0 OR a.type = ?) " +
                    " AND NOT EXISTS (SELECT 1 FROM " +
                    TABLESPACE_BASE_NAME + ".bioguide_dataset_new n WHERE n.id = a.id); ";
            // Keeps current datasets the server no longer lists, but only those with local
            // content: a positive local taxon count, a positive local publish date, or the custom
            // type. Other unlisted datasets disappear when base.bioguide_dataset is replaced.
            db.execSQL(mergingSql, new Object[] {DatasetTypeEnum.CUSTOM});

            mergingSql = " INSERT INTO " + TABLESPACE_BASE_NAME +
                    ".dataset_text_merged SELECT * FROM " + TABLESPACE_BASE_NAME +
                    ".dataset_text a " +
                    " WHERE (a.local_date_downloaded > 0) " +
                    " AND NOT EXISTS (SELECT 1 FROM " +
                    TABLESPACE_BASE_NAME + ".dataset_text_new n WHERE n.id = a.id AND n.lang = a.lang); ";
            // Keeps downloaded texts (local_date_downloaded > 0) that the server no longer lists,
            // matching on id together with lang.
            db.execSQL(mergingSql);

            // Join keys for the merge: datasets match on id alone, texts on id and lang.
            String[] BG_PK = {"id"};
            String[] DS_PK = {"id", "lang"};
            // add the rows from "_new" to "_merged", keeping the local columns of the current rows
            mergingSql = createMergingStatement(
                    "base.bioguide_dataset",
                    BioGuideDataset.COLS_ALL,
                    BioGuideDataset.COLS_LOCAL,
                    BG_PK);
            // Adds every server dataset to the merged table, carrying over local columns from the
            // matching current row. Rows kept by the step above are exactly those with no server
            // counterpart, so no key appears twice.
            db.execSQL(mergingSql);

            mergingSql = createMergingStatement(
                    "base.dataset_text",
                    DatasetText.COLS_ALL,
                    DatasetText.COLS_LOCAL,
                    DS_PK);
            db.execSQL(mergingSql);

            Cursor mergedTexts = db.rawQuery("SELECT * FROM " + TABLESPACE_BASE_NAME + "." +
                    "dataset_text_merged" + ";", new String[0]);
            mergedTexts.getCount();
            mergedTexts.close();

            // Full replacement of both tables happens in one transaction, so a failure leaves the
            // original rows in place.
            db.beginTransactionNonExclusive();
            try {
                // delete original datasets
                mergingSql = " DELETE FROM " + TABLESPACE_BASE_NAME +
                        "." + "bioguide_dataset" + "; ";
                db.execSQL(mergingSql);

                mergingSql = " INSERT INTO " + TABLESPACE_BASE_NAME +
                        "." + "bioguide_dataset" +
                        " SELECT * FROM " + TABLESPACE_BASE_NAME +
                        "." + "bioguide_dataset_merged" + "; ";
                db.execSQL(mergingSql);

                mergingSql = " DELETE FROM " + TABLESPACE_BASE_NAME +
                        "." + "dataset_text" + "; ";
                db.execSQL(mergingSql);

                mergingSql = " INSERT INTO " + TABLESPACE_BASE_NAME +
                        "." + "dataset_text" +
                        " SELECT * FROM " + TABLESPACE_BASE_NAME +
                        "." + "dataset_text_merged" + "; ";
                db.execSQL(mergingSql);

                // replace dataset descriptions with the downloaded ones
                mergingSql = " DELETE FROM " + TABLESPACE_BASE_NAME +
                        "." + "dataset_description" + " WHERE id IN (SELECT id FROM " + TABLESPACE_BASE_NAME +
                        "." + "dataset_description_new" + "); ";
                // Only descriptions for ids present in the download are replaced; all others
                // remain. DISTINCT collapses identical downloaded rows.
                db.execSQL(mergingSql);

                mergingSql = " INSERT INTO " + TABLESPACE_BASE_NAME +
                        "." + "dataset_description" +
                        " SELECT DISTINCT * FROM " + TABLESPACE_BASE_NAME +
                        "." + "dataset_description_new" + "; ";
                db.execSQL(mergingSql);

                // taxon blobs
                mergingSql = " DELETE FROM " + TABLESPACE_DATA_NAME +
                        "." + "taxon_blob" +
                        " WHERE formal_type = " + String.valueOf(DataBlobFormalTypeEnum.THUMBNAIL) +
                        " AND id IN (SELECT id FROM " + TABLESPACE_DATA_NAME +
                        "." + "taxon_blob_new" + "); ";
                // Only thumbnail blobs for ids in the download are deleted before the insert.
                // Other blob types for those ids are left in place next to the inserted rows.
                db.execSQL(mergingSql);

                mergingSql = " INSERT INTO " + TABLESPACE_DATA_NAME +
                        "." + "taxon_blob" +
                        " SELECT DISTINCT * FROM " + TABLESPACE_DATA_NAME +
                        "." + "taxon_blob_new" + "; ";
                db.execSQL(mergingSql);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Staging tables are dropped only after a successful pass. An exception earlier leaves
            // them behind until the next run drops them at the start.
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "bioguide_dataset_new" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "bioguide_dataset_merged" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "dataset_text_new" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "dataset_text_merged" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_BASE_NAME +
                    "." + "dataset_description_new" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLESPACE_DATA_NAME +
                    "." + "taxon_blob_new" + ";");

            Log.d("BioGuideDbHelper", "Updating datasets with data from server - finished");

            // An exception thrown earlier in this method is not turned into false. In that case
            // this line is not reached and the callback is not called.
            return true;
        }

        /**
         * AsyncTask runs this on the main thread, so the callback can update the UI.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            mOnFinishedCallback.onFinished(success);
        }
    }

    /**
     * Stores the callback, then starts a new task. The lists are read later on a background
     * thread, so they must not be modified until the callback fires.
     */
    public void updateDatasetsAsync(
            List<BioGuideDataset> datasets,
            List<DatasetText> datasetTexts,
            List<DatasetDescription> datasetDescriptions,
            List<TaxonBlob> blobs,
            OnUpdateDatasetsFinishedCallback onFinished) {
        mOnFinishedCallback = onFinished;

        new UpdateDatasetsAsyncTask(datasets, datasetTexts, datasetDescriptions, blobs).execute();
    }

    /**
     * Adds or removes taxa in the custom marked dataset. It creates that dataset, with its
     * description, when the first taxon is marked and deletes it when the last one is unmarked.
     */
    private class UpdateTaxonMarkedAsyncTask extends AsyncTask<Integer, Void, Boolean> {

        private boolean mValue;

        public UpdateTaxonMarkedAsyncTask (boolean value) {
            mValue = value;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // With no taxon ids, nothing is done and false is returned.
            if (params.length > 0) {

                SQLiteDatabase db = BioGuideDbHelper.this.getWritableDatabase();

                if (mValue) {

                    // insert into dataset and taxon_dataset tables
                    String[] args = new String[] {String.valueOf(BioGuideDataset.CUSTOM_DATASET_ID)};
                    Cursor c = db.rawQuery("SELECT * FROM base.bioguide_dataset WHERE id = ?", args);
                    // Zero rows means the custom dataset has not been created yet.
                    int datasetRowCount = c.getCount();
                    c.close();


                    // The new dataset uses the first id's taxon thumbnail, so that id must exist.
                    // Otherwise the method returns false before any row is written.
                    if (datasetRowCount == 0) {
                        // dataset not found in the list yet (no taxa marked)

                        TaxonAbstract taxon = TaxonAbstract.findById(mContext, params[0]);
                        if (taxon == null) {
                            Log.e(TAG, "Taxon id=" + params[0] + " not found");
                            return false;
                        }

                        String bgInsertStatement = BioGuideDataset.getInsertCustomStatement(BioGuideDataset.CUSTOM_DATASET_ID, taxon.thumbnail);
                        db.execSQL(bgInsertStatement);


                        String dInsertStatement = DatasetDescription.getInsertCustomStatement(
                                BioGuideDataset.CUSTOM_DATASET_ID,
                                0,
                                mContext.getString(R.string.uni_favourites),
                                mContext.getString(R.string.uni_custom_dataset));
                        db.execSQL(dInsertStatement);
                    }

                    // mark taxa as marked
                    for (Integer taxonId: params) {
                        // One taxon_dataset row is written per id, flagged as primary, under the
                        // custom dataset id.
                        TaxonDataset td = new TaxonDataset();
                        td.id = taxonId;
                        td.dataset = BioGuideDataset.CUSTOM_DATASET_ID;
                        td.is_primary = true;
                        String tdInsertStatement = td.getInsertStatement();
                        db.execSQL(tdInsertStatement);
                    }
                } else {
                    // mark taxa as unmarked
                    for (Integer taxonId: params) {
                        TaxonDataset td = new TaxonDataset();
                        td.id = taxonId;
                        td.dataset = BioGuideDataset.CUSTOM_DATASET_ID;
                        String tdDeleteStatement = td.getDeleteStatement();
                        db.execSQL(tdDeleteStatement);
                    }

                    // Counts the remaining marked rows after the deletions, to decide whether the
                    // custom dataset is now empty.
                    String[] args = new String[] {String.valueOf(BioGuideDataset.CUSTOM_DATASET_ID)};
                    Cursor c = db.rawQuery(
                            "SELECT COUNT(1) AS cnt FROM taxon_dataset WHERE dataset = ?",
                            args);
                    c.moveToFirst();
                    int markedCount = c.getInt(c.getColumnIndexOrThrow("cnt"));
                    c.close();

                    // When the count reaches zero, the dataset row and its description are both
                    // removed, and the next mark creates them again.
                    if (markedCount == 0) {
                        // no more marked taxa - delete from datasets
                        String bgDeleteStatement = BioGuideDataset.getDeleteStatement(BioGuideDataset.CUSTOM_DATASET_ID);
                        db.execSQL(bgDeleteStatement);

                        String dDeleteStatement = DatasetDescription.getDeleteStatement(BioGuideDataset.CUSTOM_DATASET_ID);
                        db.execSQL(dDeleteStatement);
                    }
                }

            } else {
                Log.e(TAG, "Marking 0 taxa?");
                return false;
            }
            return true;
        }
    }

    /**
     * Calls doInBackground directly instead of execute, so the work runs synchronously on the
     * caller's thread and its boolean result is discarded.
     */
    public void setTaxonMarked(int taxonId, boolean value) {
        new UpdateTaxonMarkedAsyncTask(value).doInBackground(taxonId);
    }
}
