/*
 * Stores the chat contact list in a one-table SQLite database whose rows hold user name (the
 * primary key), nick and header. saveContactList overwrites the whole table in one transaction,
 * and getContactList reads it back into a map keyed by user name. Each call opens the database
 * through the helper and closes it when done. The unread count of a User is not stored.
 */
package com.elneto.mibaby.bureau.chatui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elneto.mibaby.bureau.chatui.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat contact list, kept in its own SQLite table so it is there before the chat server
 * answers.
 */
public class UserDao {
    private static final String TABLE_NAME = "users";
    private static final String COLUMN_NAME_ID = "username";
    private static final String COLUMN_NAME_NICK = "nick";
    private static final String COLUMN_NAME_HEADER = "header";

    private final SQLiteOpenHelper dbHelper;

    public UserDao(Context context) {
        // Schema version 1 with an empty onUpgrade, so the table created in onCreate stays as it
        // is on existing installs.
        dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), "chat_users.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_NAME_ID + " TEXT PRIMARY KEY, "
                        + COLUMN_NAME_NICK + " TEXT, " + COLUMN_NAME_HEADER + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Replaces the stored list with this one.
     */
    public void saveContactList(List<User> contactList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first, inside the transaction, makes the save a full replacement; if any
            // step throws, endTransaction rolls back and the old list remains.
            db.delete(TABLE_NAME, null, null);
            for (User user : contactList) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_ID, user.getUsername());
                values.put(COLUMN_NAME_NICK, user.getNick());
                values.put(COLUMN_NAME_HEADER, user.getHeader());
                // replace rather than insert, so two entries with the same user name leave one
                // row, the later one.
                db.replace(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public Map<String, User> getContactList() {
        Map<String, User> users = new HashMap<String, User>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            User user = new User();
            user.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
            user.setNick(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK)));
            user.setHeader(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HEADER)));
            // An empty table gives an empty map.
            users.put(user.getUsername(), user);
        }
        cursor.close();
        db.close();
        return users;
    }
}
