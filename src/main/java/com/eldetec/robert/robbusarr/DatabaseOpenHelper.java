/*
 * Opens robLTA.db through SQLiteAssetHelper, which supplies the database from the app's assets, at
 * version 1.
 */
package com.eldetec.robert.robbusarr;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseOpenHelper extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "robLTA.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


}
