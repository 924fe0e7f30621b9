/*
 * Stores walks in one SQLite table and turns its rows into Walks objects. Each method opens the
 * database, runs its statement or query, and closes the connection before returning, so callers
 * hold no cursor or connection. Rows are read by column position, which follows the column order
 * of the CREATE TABLE statement; reordering those columns would shift every getter. addWalk saves
 * the user's current profile from myService with each walk, while addWalks inserts complete rows
 * with their own ids.
 */
package com.welberel.justwalking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "walks";

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database reports version 0, so onCreate runs the upgrade chain from its start and
        // case 0 builds the table.
        onUpgrade(db, db.getVersion(), DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int iOldVersion, int iNewVersion) throws IllegalStateException {
        if (iOldVersion >= iNewVersion)  // no upgrade needed!
            return;

        // Each case holds the step up from its version. Case 0 has no break and falls into case
        // 100, whose break keeps a fresh create from reaching default. Any other old version below
        // the new one throws.
        switch (iOldVersion) {
            case 0: {
                Common.LogMessage("Creating tables");
                // Build the database tables
                db.execSQL("CREATE TABLE IF NOT EXISTS walks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, startTime INTEGER, endTime INTEGER, name VARCHAR(50), stride REAL, steps INTEGER,height REAL, weight REAL, dob INTEGER, gender INTEGER, sensor INTEGER NOT NULL DEFAULT 0)");
            }
            case 100: {
                // Add migration code below here, version by version...
                break;
            }
            default:
                throw new IllegalStateException("No upgrade specified for " + iOldVersion + " -> " + iNewVersion);
        }
    }

    /**
     * Newest first by startTime, and a limit of 0 or less returns every row. An empty table gives
     * null, not an empty list, so callers must check for null.
     */
    ArrayList<Walks> getWalks(int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM walks order by startTime desc";
        if (limit > 0)
            selectQuery += " limit " + limit;

        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<Walks> list;

        // check to see if we have at least one record
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Create a list to store results
            list = new ArrayList<>();
            do { // looping through all rows and adding to list
                Walks row = new Walks();
                row.id = cursor.getInt(0);
                row.startTime = cursor.getLong(1);
                row.endTime = cursor.getLong(2);
                row.name = cursor.getString(3);
                row.stride = cursor.getDouble(4);
                row.steps = cursor.getInt(5);
                row.height = cursor.getDouble(6);
                row.weight = cursor.getDouble(7);
                row.dob = cursor.getLong(8);
                // The insert methods write gender as 1 or 0, so only 1 reads as true.
                row.gender = cursor.getInt(9) == 1;
                row.sensor = cursor.getInt(10);

                list.add(row);
            } while (cursor.moveToNext());
        } else { // empty database, return null
            list = null;
        }

        cursor.close();
        db.close(); // Closing database connection
        return list;
    }

    /**
     * A walk with 0 or fewer steps is not saved. Height, weight, dob and gender are taken from
     * myService at save time. Only name is bound as a parameter; the numbers are joined into the
     * SQL text.
     */
    void addWalk(long startTime, long endTime, String name, double stride, int steps, int sensor) {
        if (steps <= 0)
            return;

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "INSERT INTO walks (startTime, endTime, name, stride, steps, height, weight, dob, gender, sensor) VALUES ("
                + startTime + ", " + endTime + ", ?, " + stride
                + ", " + steps + ", " + myService.height + ", " + myService.weight
                + ", " + myService.dob + ", ";
        query += myService.gender ? "1" : "0";
        query += ", " + sensor + ")";
        db.execSQL(query, new Object[]{name});
        db.close();
    }

    /**
     * Inserts rows with their own ids and skips any id already in the table, so adding the same
     * list twice adds nothing the second time. An empty list returns before the database is
     * opened, and one connection serves the whole loop.
     */
    void addWalks(ArrayList<Walks> list) {
        if (list.size() == 0)
            return;

        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < list.size(); i++) {
            Walks row = list.get(i);

            //does this row exist already?
            Cursor cursor = db.rawQuery("SELECT * FROM walks where id=" + row.id, null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                Common.LogMessage("found record, skipping insert...");
                cursor.close();
                continue;
            }

            cursor.close();
            String query = "INSERT INTO walks (id, startTime, endTime, name, stride, steps, height, weight, dob, gender, sensor) VALUES ("
                    + row.id + ", "
                    + row.startTime + ", " + row.endTime + ", ?, " + row.stride
                    + ", " + row.steps + ", " + row.height + ", " + row.weight + ", " + row.dob + ", ";
            query += row.gender ? "1" : "0";
            query += ", " + row.sensor + ")";
            Common.LogMessage(query);
            db.execSQL(query, new Object[]{row.name});
        }

        db.close();
    }


    /**
     * Returns null when no row has this id.
     */
    Walks getWalk(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM walks where id=" + id, null);
        cursor.moveToFirst();

        Walks row = null;

        // check to see if we have at least one record
        if (cursor.getCount() > 0) {
            row = new Walks();
            row.id = cursor.getInt(0);
            row.startTime = cursor.getLong(1);
            row.endTime = cursor.getLong(2);
            row.name = cursor.getString(3);
            row.stride = cursor.getDouble(4);
            row.steps = cursor.getInt(5);
            row.height = cursor.getDouble(6);
            row.weight = cursor.getDouble(7);
            row.dob = cursor.getLong(8);
            row.gender = cursor.getInt(9) == 1;
            row.sensor = cursor.getInt(10);
        }

        cursor.close();
        db.close(); // Closing database connection
        return row;
    }

    void removeWalk(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM walks where id=" + id);
        db.close();
    }

    void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM walks");
        db.close();
    }

    /**
     * The query has no ORDER BY, so the row is whichever one SQLite returns first, not necessarily
     * the earliest by startTime; it is null when the table is empty.
     */
    Walks getFirst() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM walks limit 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        Walks walk = null;

        // check to see if we have at least one record
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            walk = new Walks();
            walk.id = cursor.getInt(0);
            walk.startTime = cursor.getLong(1);
            walk.endTime = cursor.getLong(2);
            walk.name = cursor.getString(3);
            walk.stride = cursor.getDouble(4);
            walk.steps = cursor.getInt(5);
            walk.height = cursor.getDouble(6);
            walk.weight = cursor.getDouble(7);
            walk.dob = cursor.getLong(8);
            walk.gender = cursor.getInt(9) == 1;
            walk.sensor = cursor.getInt(10);
        }

        cursor.close();
        db.close(); // Closing database connection
        return walk;
    }

    /**
     * Builds one Walks of sums over the whole table, with stride and dob averaged. The difference
     * of the summed times is the summed duration, and getMET uses it as stop minus start. Example:
     * walks from 10 to 40 and from 100 to 130 give 140-110 = 30+30 = 60.
     */
    Walks getTotals() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT name, sum(steps) as steps, sum(endTime) as endTime, sum(startTime) as startTime, " +
                "avg(stride) as stride, avg(dob) as dob FROM walks";

        Cursor cursor = db.rawQuery(selectQuery, null);
        Walks walk = null;

        // check to see if we have at least one record
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            walk = new Walks();
            walk.name = cursor.getString(0);
            walk.steps = cursor.getInt(1);
            walk.endTime = cursor.getLong(2);
            walk.startTime = cursor.getLong(3);
            walk.stride = cursor.getDouble(4);
            walk.dob = cursor.getLong(5);
        }

        cursor.close();
        db.close(); // Closing database connection
        return walk;
    }
}
