package com.md.block.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.md.block.app.util.Consts;

/**
 * The app's database: t_apps holds the lock state of each app, t_credentials its single row of
 * credentials.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "md_block.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        // onCreate runs once, when the database file is first opened.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_apps ("
                + "f_package_name TEXT, "
                + "f_label TEXT, "
                + "f_locked INTEGER)");
        // The columns hold CredentialItem's fields: auth type, password, pattern and relock value.
        db.execSQL("CREATE TABLE t_credentials ("
                + "f_type_authentication INTEGER, "
                + "f_password TEXT, "
                + "f_pattern TEXT, "
                + "f_type_relock INTEGER)");

        // The repositories only read and update this row. Empty password and pattern mean no
        // credentials yet, so MainActivity opens the wizard; 555 relocks on screen off.
        db.execSQL("INSERT INTO t_credentials (f_type_authentication, f_password, f_pattern, "
                + "f_type_relock) VALUES (?, ?, ?, ?)", new Object[]{Consts.AUTH_PIN, "", "", 555});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
