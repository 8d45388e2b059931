/*
 * Keeps one shared handle to a bundled SQLite bus-stop database, opened through
 * DatabaseOpenHelper, and returns the stops closest to a given coordinate. getInstance builds the
 * single instance on first use. open() must run before getBus, because getBus reads the database
 * field that only open() sets. Each stop comes back as a map keyed by the FIELD_ constants, in
 * nearest-first order.
 */
package com.eldetec.robert.robbusarr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseAccess {

    /**
     * Map keys used for each stop returned by getBus.
     */
    public static final String FIELD_BSID = "bsid";
    public static final String FIELD_LOCDESC = "locdesc";
    public static final String FIELD_LONG = "long";
    public static final String FIELD_LAT = "lat";
    /**
     * getBus never stores under this key, because the roof id is folded into the FIELD_BSID value.
     */
    public static final String FIELD_ROOFID = "roofid";
    private SQLiteOpenHelper openHelper;
    private SQLiteDatabase database;
    private static DatabaseAccess instance;

    private DatabaseAccess(Context context) {
        this.openHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Return a singleton instance of DatabaseAccess.
     *
     * @param context the Context
     * @return the instance of DatabaseAccess
     */

    public static DatabaseAccess getInstance(Context context) {
        if (instance == null) {
            // Only the Context from the first call is kept; contexts passed in later calls are
            // ignored.
            instance = new DatabaseAccess(context);
        }
        return instance;
    }

    /**
     * Open the database connection.
     */

    public void open() {
        this.database = openHelper.getWritableDatabase();
    }

    /**
     * Close the database connection.
     */

    public void close() {
        // Guards against close() being called before open() ever ran.
        if (database != null) {
            this.database.close();
        }
    }

    /**
     * Read the ten bus stops nearest to the given position from the database.
     *
     * @return a List of bus stops
     */

    public ArrayList<HashMap<String, String>> getBus(double curLat, double curLong) {
        ArrayList<HashMap<String,String>> buslist = new ArrayList<HashMap<String,String>>();
        // Sorts by squared difference in degrees, so no square root is needed and the order stays
        // the same. For example, a stop 0.01 off in lat and 0.02 off in long scores 0.0001 +
        // 0.0004 = 0.0005. The first column joins the two ids as "bsid (roofid)".
        Cursor cursor = database.rawQuery("SELECT bsid||\" (\"||roofid||\")\",locdesc,long,lat FROM RobBusStop " +
                " ORDER BY ((" + curLat + " - lat) * (" + curLat + " - lat) + (" + curLong + " - long) * (" + curLong + " - long)) LIMIT 10", null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            HashMap<String,String> data = new HashMap<String,String>();
            data.put(FIELD_BSID,cursor.getString(0));
            data.put(FIELD_LOCDESC,cursor.getString(1));
            data.put(FIELD_LONG,cursor.getString(2));
            data.put(FIELD_LAT,cursor.getString(3));
            buslist.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return buslist;
    }

}
