/*
 * Keeps network packages waiting for upload as JSON rows in the data_uploader table of Pointr.db.
 * The take methods read the highest-ID rows, parse each with Gson and then delete every row they
 * read, parsed or not. Each public method opens the database itself and closes the helper in
 * finally, so the database field is usable only during a call. Failures are logged, not thrown:
 * callers get null, zero or true instead.
 */
package com.brabevel;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.brabevel.core.api.NetworkPackage;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.Collection;

public class UploadQueue {
    private static final String TAG = UploadQueue.class.getSimpleName();

    public SQLiteDatabase database;
    public DatabaseHelper helper;
    public String[] columns = {
            "ID",
            "json"
    };

    public UploadQueue(Context context) {
        helper = new DatabaseHelper(context);
    }

    public final void openWritableDatabase() throws SQLException {
        database = helper.getWritableDatabase();
    }

    public final NetworkPackage takeNextPackage() {
        NetworkPackage item = null;
        Cursor dbCursor = null;
        try {
            openWritableDatabase();

            // Sorted by ID descending with a limit of 1, the cursor holds only the row with the
            // highest ID.
            dbCursor = database.query("data_uploader",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    "ID DESC",
                    "1"
            );

            // iterate over the cursor and delete rows from DB
            String idList = "";
            // On an empty result the cursor reports before-first, so the loop body never runs and
            // idList stays empty.
            dbCursor.moveToLast();
            int i = 0;
            while (!dbCursor.isBeforeFirst()) {
                if (i != 0) {
                    idList += ", ";
                }
                // The ID joins the delete list before parsing, so a row whose JSON cannot be
                // parsed is still removed.
                String id = dbCursor.getString(dbCursor.getColumnIndex("ID"));
                idList += id;
                try {
                    item = parsePackage(dbCursor);
                } catch (Exception e) {
                    Plog.w("Skipping unreadable network package " + id + " - " + e.getMessage());
                }
                dbCursor.moveToPrevious();
                i++;
            }
            dbCursor.close();

            // Here idList is a single ID such as 42, giving DELETE FROM data_uploader WHERE ID IN
            // (42);.
            String sql = String.format("DELETE FROM data_uploader WHERE ID IN (%s);", idList);
            database.execSQL(sql);

        } catch (SQLException ex) {
            Plog.w("Exception (SQL) while getting network package data from local database - " + ex.getMessage());
        } catch (Exception e) {
            Plog.w("Exception while getting network package data from local database - " + e.getMessage());
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
            // Closing the helper also closes the database opened at the start of the call.
            helper.close();
        }

        return item;
    }

    public final Collection<NetworkPackage> takePackages(int count) {
        Collection<NetworkPackage> dataList = null;
        Cursor dbCursor = null;

        try {
            openWritableDatabase();
            dataList = new ArrayList<>();
            // Selects the count newest rows; with IDs 1 to 5 and count 3, the cursor holds 5, 4,
            // 3.
            dbCursor = database.query("data_uploader",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    "ID DESC",
                    String.valueOf(count));

            // iterate over the cursor and delete rows from DB
            String idList = "";
            // Walking from the last cursor row back to the first visits those rows in ascending ID
            // order, 3, 4, 5. dataList therefore runs from oldest to newest, and idList becomes 3,
            // 4, 5.
            dbCursor.moveToLast();
            int i = 0;
            while (!dbCursor.isBeforeFirst()) {
                if (i != 0) {
                    idList += ", ";
                }
                String id = dbCursor.getString(dbCursor.getColumnIndex("ID"));
                idList += id;
                try {
                    NetworkPackage networkPackage = parsePackage(dbCursor);
                    // A package that fails to parse is logged and left out of dataList, but its ID
                    // is already in idList, so its row is deleted.
                    dataList.add(networkPackage);
                } catch (Exception e) {
                    Plog.w("Skipping unreadable network package " + id + " - " + e.getMessage());
                }
                dbCursor.moveToPrevious();
                i++;
            }
            dbCursor.close();

            // If any earlier step throws, this DELETE is skipped and the rows remain, while
            // packages already added to dataList are still returned.
            String sql = String.format("DELETE FROM data_uploader WHERE ID IN (%s);", idList);
            database.execSQL(sql);

        } catch (SQLException e) {
            Plog.w("getData: " + e);
        } catch (Exception e) {
            Plog.e("Exception while getting DB data " + e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
            helper.close();
        }

        return dataList;
    }

    /**
     * Reads the json column of the cursor's current row; Gson throws on malformed JSON, which each
     * caller catches per row.
     */
    private static NetworkPackage parsePackage(Cursor cursor) {
        NetworkPackage networkPackage;

        String json = cursor.getString(cursor.getColumnIndex("json"));

        Gson gson = new Gson();
        networkPackage = gson.fromJson(json, NetworkPackage.class);

        return networkPackage;
    }


    public final boolean isEmpty() {
        // Starts true, so a failed query reports the queue as empty.
        boolean empty = true;
        try{
            openWritableDatabase();
            Cursor cur = database.rawQuery("SELECT COUNT(*) FROM data_uploader", null);
            // Any nonzero COUNT(*) marks the queue non-empty; a cursor with no first row leaves it
            // empty.
            if (cur != null && cur.moveToFirst() && cur.getInt (0) != 0) {
                empty = false;
            }
            cur.close();
        }
        catch (SQLException e) {
            Plog.w("isTableEmpty: " + e);
        }
        catch (Exception e) {
            Plog.e("Exception while checking isTableEmpty " + e);
        } finally {
            helper.close();
        }

        return empty;
    }

    public final int count() {
        // Stays 0 when the query fails, so an error reads the same as an empty queue.
        int count = 0;
        try{
            openWritableDatabase();
            Cursor cur = database.rawQuery("SELECT COUNT(*) FROM data_uploader", null);
            if (cur != null && cur.moveToFirst()) {
                count = cur.getInt (0);
            }
            cur.close();
        }
        catch (SQLException e) {
            Plog.w("entryCount: " + e);
        }
        catch (Exception e) {
            Plog.e("Exception during entryCount " + e);
        }
        finally {
            helper.close();
        }

        return count;
    }
}
