/*
 * Reads and writes the t_apps table, where each row holds a package name, a label and a locked
 * flag kept as 1 or 0, and maps rows to AppItem objects. Every method builds its own DBHelper,
 * opens the database, runs one query or update, and closes the cursor and database in a finally
 * block, so no connection outlives a call. Read failures are only logged: callers get whatever was
 * collected before the error, which is an empty or partial list, or null for a single item. The
 * icon argument of every AppItem built here is passed as null.
 */
package com.md.block.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.md.block.app.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class AppRepository
{
    private static final String TAG = "myLog_AppRepo";


    

    /**
     * Get apps item from DB
     *
     * @param ctx      Context
     * @param isLocked Locked flag
     *                 0 - get unlocked apps
     *                 1 - get locked apps
     *                 negative - get all apps
     */
    public static List<AppItem> getItems(Context ctx, int isLocked)
    {
        List<AppItem> itemsList = new ArrayList<>();
        // An empty condition adds no WHERE clause, so the query returns every row.
        String condition = "";


        // ------------------------------------------------------------
        // Query builder

        if (isLocked > -1) {
            // The int is formatted straight into the SQL: isLocked 1 gives " WHERE f_locked = 1"
            // and 0 gives " WHERE f_locked = 0", while any negative value skips this step and
            // selects all apps.
            condition = String.format(" WHERE %s = %s", "f_locked", isLocked);
        }


        // ------------------------------------------------------------
        // Get data

        DBHelper dbHelper = new DBHelper(ctx);
        // A writable handle is opened even though this method only reads.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tblName = "t_apps";
        String sql = "SELECT * FROM " + tblName + condition;
        // No bind arguments are needed because the condition already carries the integer literal.
        Cursor cursor = db.rawQuery(sql, null);

        try {
            // moveToFirst returns false on an empty result, leaving the list empty rather than
            // null.
            if (cursor.moveToFirst()) {
                do {
                    // The locked flag is true only when the column holds exactly 1; 0 or any other
                    // value reads as unlocked.
                    AppItem appItem = new AppItem(
                            cursor.getString(cursor.getColumnIndex("f_package_name")),
                            cursor.getString(cursor.getColumnIndex("f_label")),
                            null,
                            1 == cursor.getInt(cursor.getColumnIndex("f_locked"))
                    );

                    itemsList.add(appItem);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception thrown partway through the loop keeps the items added before it, and
            // those are still returned.
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }

        return itemsList;
    }

    /**
     * Get app item from DB
     *
     * @param ctx         Context
     * @param packageName Field package name value
     */
    public static AppItem getItem(Context ctx, String packageName)
    {
        // Stays null when no row has the given package name or reading fails.
        AppItem appItem = null;


        // ------------------------------------------------------------
        // Query builder

        String condition = " WHERE f_package_name=?";


        // ------------------------------------------------------------
        // Get data

        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tblName = "t_apps";
        String sql = "SELECT * FROM " + tblName + condition;
        // The package name is passed as a bound argument, so quotes in it cannot alter the SQL;
        // String.valueOf turns a null name into the text "null", which is then looked up as an
        // ordinary value.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(packageName)});

        try {
            // Only the first matching row is read, even if several rows share the package name.
            if (cursor.moveToFirst()) {
                appItem = new AppItem(
                        cursor.getString(cursor.getColumnIndex("f_package_name")),
                        cursor.getString(cursor.getColumnIndex("f_label")),
                        null,
                        1 == cursor.getInt(cursor.getColumnIndex("f_locked"))
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "getItem error: " + e);
        } finally {
            cursor.close();
            db.close();
        }

        return appItem;
    }

    /**
     * Get package names of locked apps from DB
     *
     * @param ctx Context
     */
    public static List<String> getLockedItems(Context ctx)
    {
        List<String> itemsList = new ArrayList<>();


        // ------------------------------------------------------------
        // Query builder

        String condition = String.format(" WHERE %s=%s", "f_locked", 1);


        // ------------------------------------------------------------
        // Get data

        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tblName = "t_apps";
        // Selecting just the package name column makes it column 0, which is why the loop reads
        // index 0.
        String sql = "SELECT " + "f_package_name" + " FROM " + tblName + condition;
        Cursor cursor = db.rawQuery(sql, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    itemsList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "getItems error: " + e);
        } finally {
            cursor.close();
            db.close();
        }

        return itemsList;
    }

    /**
     * Update/Insert all fields
     *
     * @param ctx     Context
     * @param appItem AppItem
     */
    public static void updateInsertItem(Context ctx, AppItem appItem)
    {
        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        try {
            // First tries to change only the locked flag of an existing row; the boolean is stored
            // by SQLite as 1 or 0, which is what the readers compare against.
            values.put("f_locked", appItem.isLocked());
            String condition = "f_package_name=?";
            int res = db.update("t_apps", values, condition,
                    new String[]{String.valueOf(appItem.getPackageName())});

            // update returns the number of rows changed, so 0 means this package has no row yet
            // and a full row is inserted; an existing row keeps its stored label because only the
            // insert path writes f_label.
            if (res != 1) {
                // Clearing drops the update-only values before the complete row is built.
                values.clear();
                values.put("f_package_name", appItem.getPackageName());
                values.put("f_label", appItem.getLabel());
                values.put("f_locked", appItem.isLocked());
                db.insert("t_apps", null, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateInsertItem  Exception: " + e);
        } finally {
            db.close();
        }
    }

}
