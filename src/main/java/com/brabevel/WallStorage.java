/*
 * Reads and clears serialized walls kept in a per-venue SQLite database. Each public operation
 * opens the writable database through openDatabase and closes the helper when done, so db is only
 * usable between those two steps.
 */
package com.brabevel;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;

public class WallStorage {

    private static final String TAG = WallStorage.class.getSimpleName();

    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;

    /**
     * ID is queried, but only the WALLS blob is read from each row.
     */
    private String[] columns = {"ID", "WALLS"};

    public String tableName = "wall_data";

    public WallStorage(Context context, Venue venue) {
        dbHelper = new DatabaseHelper(context, venue);
    }

    public final void openDatabase() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public final List<Wall> getAllWalls() {
        List<Wall> walls = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();

            cursor = db.query("wall_data", columns, null, null, null, null, null);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // runs zero times and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int index = cursor.getColumnIndex("WALLS");
                byte[] wallsBlob = cursor.getBlob(index);
                Wall wall = new Wall().deserializeObject(wallsBlob);
                walls.add(wall);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Plog.w("Exception (SQL) while getting wall data from local database - " + e.getMessage());
        } catch (Exception e) {
            Plog.w("Exception while getting wall data from local storage - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return walls;
    }

    public final void removeAll() {
        try {
            openDatabase();
            db.delete("wall_data", null, null);
        } catch (SQLException e) {
            // Failures are only logged, so the caller cannot tell whether any rows were deleted.
            Plog.w("removeAll: " + e);
        } finally {
            dbHelper.close();
        }
    }
}
