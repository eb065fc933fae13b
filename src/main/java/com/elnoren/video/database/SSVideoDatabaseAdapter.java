/*
 * Builds and opens the local SQLite database through an inner SQLiteOpenHelper, taking every
 * table's name, columns and column types from SSVideoDbDescription. open() lazily makes the helper
 * and returns a writable database, which on first use runs onCreate to create the three tables. On
 * an upgrade or downgrade the helper adds any described column that the existing table lacks, and
 * never drops or rebuilds a table. close() closes the helper, so it must be called only after
 * open().
 */
package com.elnoren.video.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public class SSVideoDatabaseAdapter {
    private static final String TAG = "System.out";
    /**
     * Stays null until the first open(), which builds it once and reuses it afterwards; close()
     * calls it without a null check.
     */
    private DatabaseHelper mDBHelper = null;
    private Context mContext = null;

    public SSVideoDatabaseAdapter(Context context) {
        this.mContext = context;
    }

    public void createLocalVideoTable(SQLiteDatabase db) {
        db.execSQL(("CREATE TABLE IF NOT EXISTS \"" + SSVideoDbDescription.T_localVideo.TABLE_NAME + "\"") + "(" + getCreateSql(new SSVideoDbDescription.T_localVideo()) + ")");
    }

    public void createPlayListTable(SQLiteDatabase db) {
        db.execSQL(("CREATE TABLE IF NOT EXISTS \"play_list\"") + "(" + getCreateSql(new SSVideoDbDescription.T_PlayList()) + ")");
    }

    public void createVideoCategoryTable(SQLiteDatabase db) {
        db.execSQL(("CREATE TABLE IF NOT EXISTS \"video_category\"") + "(" + getCreateSql(new SSVideoDbDescription.T_videoCategory()) + ")");
    }

    /**
     * Joins each column name to the type at the same index, separated by commas; the types begin
     * with a space, so T_videoCategory gives "category_id VARCHAR PRIMARY KEY,category_name
     * VARCHAR".
     */
    private String getCreateSql(SSVideoDbDescription.T_Base table) {
        StringBuffer sbCreate = new StringBuffer();
        String[] columns = table.getColumns();
        String[] types = table.getTypes();
        // Null or empty arrays give an empty string; types must be at least as long as columns, or
        // the loop throws.
        if (columns != null && types != null && columns.length > 0 && types.length > 0) {
            sbCreate.append(columns[0]).append(types[0]);
            for (int i = 1; i < columns.length; i++) {
                sbCreate.append(",").append(columns[i]).append(types[i]);
            }
        }
        return sbCreate.toString();
    }

    /**
     * Brings an existing table up to the described schema by adding each missing column with one
     * ALTER TABLE statement; a null tableName falls back to the description's own table name.
     */
    private void alterTable(SQLiteDatabase db, SSVideoDbDescription.T_Base table, String tableName) {
        Cursor c = null;
        String tableName2 = tableName == null ? table.getTableName() : tableName;
        try {
            // The query only serves to read the table's current column names; if it fails, for
            // instance because the table does not exist, c stays null and nothing is altered.
            c = db.query(tableName2, null, null, null, null, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (c != null) {
            StringBuffer sbAdd = new StringBuffer(" ADD ");
            String[] oldColNames = c.getColumnNames();
            c.close();
            String[] newColumns = table.getColumns();
            String[] newTypes = table.getTypes();
            for (int i = 0; i < newColumns.length; i++) {
                String newCol = newColumns[i];
                // Cuts the buffer back to the five characters of " ADD " before each column, so a
                // statement never carries an earlier column.
                sbAdd.setLength(5);
                boolean isConstain = false;
                int j = 0;
                while (true) {
                    if (j >= oldColNames.length) {
                        break;
                    }
                    String columnName = oldColNames[j];
                    if (!columnName.equals(newCol)) {
                        j++;
                    } else {
                        isConstain = true;
                        break;
                    }
                }
                // For an old play_list that lacks "score", this runs "ALTER TABLE play_list ADD
                // score VARCHAR DEFAULT 0".
                if (!isConstain) {
                    sbAdd.append(newCol).append(newTypes[i]);
                    db.execSQL("ALTER TABLE " + tableName2 + sbAdd.toString());
                }
            }
        }
    }

    /**
     * Getting the writable database is what sets off onCreate, onUpgrade or onDowngrade on the
     * helper, depending on the version stored in the file.
     */
    public SQLiteDatabase open() throws SQLException {
        if (this.mDBHelper == null) {
            this.mDBHelper = new DatabaseHelper(this.mContext, SSVideoDbDescription.DB_NAME);
        }
        SQLiteDatabase mb = this.mDBHelper.getWritableDatabase();
        return mb;
    }

    public void close() {
        this.mDBHelper.close();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public DatabaseHelper(Context context, String name) {
            // The version is fixed at 1 here, so onUpgrade runs only when a file with a different
            // stored version is opened.
            this(context, name, 1);
        }

        public DatabaseHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onCreate(SQLiteDatabase db) {
            SSVideoDatabaseAdapter.this.createLocalVideoTable(db);
            SSVideoDatabaseAdapter.this.createPlayListTable(db);
            SSVideoDatabaseAdapter.this.createVideoCategoryTable(db);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            SSVideoDatabaseAdapter.this.alterTable(db, new SSVideoDbDescription.T_localVideo(), null);
            SSVideoDatabaseAdapter.this.alterTable(db, new SSVideoDbDescription.T_PlayList(), null);
            SSVideoDatabaseAdapter.this.alterTable(db, new SSVideoDbDescription.T_videoCategory(), null);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }
}
