/*
 * Keeps the logged in user in SQLite. addUser replaces the single row inside a transaction, and
 * getUserDetails reads it back as a map of strings. updateUser changes only the first name, and
 * deleteUsers empties the table. Every method opens the database through SQLiteOpenHelper and
 * closes it before returning, so no connection is held between calls.
 */
package com.tallanor.starlink.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Stores the logged in user (customer id, e-mail and name) in one SQLite table that holds at most
 * one row.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; a higher value
     * runs onUpgrade, which drops the table and so discards the stored user.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "starlink_user";
    private static final String TABLE_USER = "user";

    private static final String KEY_ID = "id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FIRST_NAME = "first_name";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or uniqueness constraint, so the one-row rule holds only because
        // addUser deletes before it inserts.
        db.execSQL("CREATE TABLE " + TABLE_USER + " ("
                + KEY_ID + " INTEGER, "
                + KEY_EMAIL + " TEXT, "
                + KEY_FIRST_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    /**
     * Stores the user, replacing any row already there.
     */
    public void addUser(int customerId, String email, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, customerId);
        values.put(KEY_EMAIL, email);
        values.put(KEY_FIRST_NAME, name);
        // The delete and the insert share one transaction, so if the insert fails, endTransaction
        // rolls the delete back and the previous user stays.
        db.beginTransaction();
        try {
            db.delete(TABLE_USER, null, null);
            db.insert(TABLE_USER, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * @return the stored user under the keys "id", "email" and "first_name"; an empty map when no
     * user is stored
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The limit "1" reads at most one row, and column indexes 0, 1 and 2 below follow the
        // order of this projection.
        Cursor cursor = db.query(TABLE_USER, new String[]{KEY_ID, KEY_EMAIL, KEY_FIRST_NAME},
                null, null, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                // The id is stored as INTEGER and turned into a string here, so 42 becomes "42"
                // and the map holds only strings.
                user.put(KEY_ID, String.valueOf(cursor.getInt(0)));
                user.put(KEY_EMAIL, cursor.getString(1));
                user.put(KEY_FIRST_NAME, cursor.getString(2));
            }
        } finally {
            cursor.close();
        }
        db.close();
        return user;
    }

    /**
     * Changes the first name of the user with this customer id.
     */
    public void updateUser(int id, String firstName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, firstName);
        // Matches on the id column; when no row has that id, nothing changes and no row is added.
        db.update(TABLE_USER, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Deletes the stored user, as on logout.
     */
    public void deleteUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_USER, null, null);
        db.close();
    }

}
