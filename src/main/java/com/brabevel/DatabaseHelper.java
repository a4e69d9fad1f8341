/*
 * Defines the SQLite schema for the upload queue and for cached message, point-of-interest, wall
 * and graph data, in a database file that can be scoped to one venue.
 */
package com.brabevel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabevel.core.management.models.Venue;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * file is opened.
     */
    final static int DBversion = 2;

    public DatabaseHelper(Context context) {
        super(context, "Pointr.db", null, DBversion);
    }

    public DatabaseHelper(Context context, Venue venue) {
        // A null venue yields the same Pointr.db file as the one-argument constructor; venue id 12
        // yields 12Pointr.db.
        super(context, (venue != null ? venue.getVenueId() : "") + "Pointr.db", null, DBversion);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE data_uploader (ID INTEGER PRIMARY KEY AUTOINCREMENT,json TEXT )");
        db.execSQL("CREATE TABLE message_data (ID INTEGER PRIMARY KEY AUTOINCREMENT,MESSAGE_ID INTEGER,ALERT TEXT,IMAGE_URL TEXT,FACILITY INTEGER,FLOOR INTEGER,CORNERS TEXT )");
        // poi_data is the one table without an autoincrement key; its ID is free text.
        db.execSQL("CREATE TABLE poi_data (ID TEXT,TYPE TEXT,FLOOR INTEGER,NAME TEXT,DESCRIPTION TEXT,KEYWORDS TEXT,X DOUBLE,Y DOUBLE )");
        db.execSQL("CREATE TABLE wall_data (ID INTEGER PRIMARY KEY AUTOINCREMENT,WALLS BLOB )");
        db.execSQL("CREATE TABLE graph_data (ID INTEGER PRIMARY KEY AUTOINCREMENT,GRAPH BLOB )");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades ignore the old and new version numbers. All five tables and their rows are
        // dropped before onCreate rebuilds the schema.
        db.execSQL("DROP TABLE IF EXISTS data_uploader");
        db.execSQL("DROP TABLE IF EXISTS message_data");
        db.execSQL("DROP TABLE IF EXISTS poi_data");
        db.execSQL("DROP TABLE IF EXISTS wall_data");
        db.execSQL("DROP TABLE IF EXISTS graph_data");
        onCreate(db);
    }
}
