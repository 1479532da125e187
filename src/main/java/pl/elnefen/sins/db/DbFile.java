/*
 * Holds one process-wide SQLiteDatabase opened read-write at the path MyApp reports, and runs raw,
 * table and single-integer queries on it. init must run before getInstance. It creates the
 * instance only when the database file already exists, so getInstance returns null before init or
 * without the file. If opening throws, the error is only logged and sqlDb stays null.
 */
package pl.elnefen.sins.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

import pl.elnefen.sins.MyApp;

public class DbFile {
    private static      DbFile      instance = null;
    private static      MyApp       myApp;
    private final       String      TAG = DbFile.class.getName ();
    private             SQLiteDatabase sqlDb;

    /**
     * Depends on the static myApp that init assigns before calling this constructor.
     */
    private DbFile() {
        try {
            sqlDb = SQLiteDatabase.openDatabase (
                myApp.getDatabasePath(),
                null,
                SQLiteDatabase.OPEN_READWRITE
            );
        } catch (SQLiteException exc) {
            Log.e (TAG, "Open error", exc);
        }
    }

    public static DbFile getInstance() {
        return instance;
    }

    /**
     * A repeated call replaces the instance without closing the previously opened database.
     */
    public static void init (final MyApp app) {
        myApp = app;
        File dbFile = new File (app.getDatabasePath ());
        if (dbFile.exists ()) {
            instance = new DbFile ();
        }
    }

    public void close() {
        sqlDb.close ();
    }

    public Cursor rawSQL (
        final String        sql,
        final String[]      params
    ) {
        // A null argument array is passed on as an empty one.
        final String[] ss = (null == params) ? new String[0] : params;
        return sqlDb.rawQuery (sql, ss);
    }

    public Cursor query (
        final String        table,
        final String[]      cols,
        final String        condition,
        final String[]      conditionParams
    ) {
        return sqlDb.query (
            table,
            cols,
            condition,
            conditionParams,
            null,
            null,
            null
        );
    }

    public Cursor query (
        final String        table,
        final String[]      cols,
        final String        condition,
        final String[]      conditionParams,
        final String        groupBy,
        final String        having,
        final String        orderBy
    ) {
        return sqlDb.query (
            table,
            cols,
            condition,
            conditionParams,
            groupBy,
            having,
            orderBy
        );
    }

    /**
     * Returns column 0 of the only row as an int. Zero rows or more than one row both give 0,
     * which cannot be told apart from a real value of 0. The cursor is closed in finally,
     * including on the early returns.
     */
    public int execScalar (
        final String        sql,
        final String[]      params
    ) {
        int ret = 0;
        Cursor c = null;

        try {
            c = sqlDb.rawQuery (sql, params);
            if (1 != c.getCount ()) {
                return ret;
            }
            if (!c.moveToFirst ()) {
                return ret;
            }
            ret = c.getInt (0);
        } finally {
            if (null != c) {
                c.close ();
            }
        }
        return ret;

    }
}
