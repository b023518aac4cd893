/*
 * Loads and saves the lock credential kept in the t_credentials table. getItem reads only the
 * first row and returns null when the table is empty or any column fails to convert, and
 * updateItem overwrites all rows with the four fields without ever inserting. A save therefore
 * takes effect only if a row already exists. Each call opens and closes its own database.
 */
package com.md.block.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.md.block.app.DBHelper;

public class CredentialRepository
{
    private static final String TAG = "myLog_CredentialRepo";

    public static CredentialItem getItem(Context ctx)
    {
        CredentialItem credentialItem = null;


        // ------------------------------------------------------------
        // Get data

        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String tblName = "t_credentials";
        String sql = "SELECT * FROM " + tblName;
        Cursor cursor = db.rawQuery(sql, null);

        try {
            // Only the first row is used, whatever else the table holds.
            if (cursor.moveToFirst()) {
                credentialItem = new CredentialItem(
                        cursor.getInt(cursor.getColumnIndex("f_type_authentication")),
                        cursor.getString(cursor.getColumnIndex("f_password")),
                        cursor.getString(cursor.getColumnIndex("f_pattern")),
                        Integer.parseInt(cursor.getString(cursor.getColumnIndex("f_type_relock")))
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "getItem Exception: " + e);
        } finally {
            cursor.close();
            db.close();
        }

        return credentialItem;
    }

    public static void updateItem(Context ctx, CredentialItem credentialItem)
    {
        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        try {
            values.put("f_type_authentication", credentialItem.getTypeAuthentication());
            values.put("f_password", credentialItem.getPassword());
            values.put("f_pattern", credentialItem.getPattern());
            values.put("f_type_relock", credentialItem.getTypeRelock());
            // With a null where clause every row in the table is updated; on an empty table
            // nothing changes and no row is created.
            db.update("t_credentials", values, null, null);
        } catch (Exception e) {
            Log.e(TAG, "updateItem Exception: " + e);
        } finally {
            db.close();
        }
    }

}
