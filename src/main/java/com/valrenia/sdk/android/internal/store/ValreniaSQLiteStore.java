/*
 * Keeps a device id and a queue of pending messages in a SQLite database through SQLiteOpenHelper.
 * Settings such as the device id live in the System table and go through readValue and writeValue.
 * Messages live in the Message table with only their key, payload and retry count, so messageType
 * and correlationId come back empty when read. Every public method is synchronized on the store
 * instance, so a read-then-write such as getOrCreateDeviceId cannot interleave with other calls on
 * the same instance.
 */
package com.valrenia.sdk.android.internal.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ValreniaSQLiteStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "analytics.db";
    private static final int DATABASE_VERSION = 4;
    private static final String DEVICE_ID_KEY = "deviceId";

    public ValreniaSQLiteStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(ValreniaSQLiteSchema.CREATE_SYSTEM_TABLE);
        database.execSQL(ValreniaSQLiteSchema.CREATE_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrading only reruns the IF NOT EXISTS statements: missing tables are created, and
        // existing tables and their rows stay as they are.
        onCreate(database);
    }

    public synchronized String getOrCreateDeviceId() {
        // readValue returns "" both for a missing key and for a stored empty value, so in either
        // case a fresh random UUID is stored and returned.
        String deviceId = readValue(DEVICE_ID_KEY);
        if (!deviceId.isEmpty()) {
            return deviceId;
        }

        String newDeviceId = UUID.randomUUID().toString();
        writeValue(DEVICE_ID_KEY, newDeviceId);
        return newDeviceId;
    }

    public synchronized List<ValreniaPendingMessage> getPendingMessages() {
        List<ValreniaPendingMessage> messages = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        // Ordering by rowid gives insertion order. savePendingMessage replaces a conflicting key
        // by deleting and reinserting the row, so a re-saved message gets a new rowid.
        Cursor cursor = database.query(
                "Message",
                new String[]{"key", "value", "number"},
                null,
                null,
                null,
                null,
                "rowid ASC"
        );

        try {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection above: 0 is key, 1 is value, 2 is
                // number.
                messages.add(fromLegacyRow(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    public synchronized String readValue(String key) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(
                "System",
                new String[]{"value"},
                "key = ?",
                new String[]{key},
                null,
                null,
                null,
                "1"
        );

        try {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(0);
                return value == null ? "" : value;
            }
            return "";
        } finally {
            cursor.close();
        }
    }

    public synchronized void removePendingMessage(String key) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("Message", "key = ?", new String[]{key});
    }

    public synchronized void savePendingMessage(ValreniaPendingMessage message) {
        ContentValues values = new ContentValues();
        values.put("key", message.getKey());
        values.put("value", message.getPayload());
        values.put("number", message.getRetryCount());

        SQLiteDatabase database = getWritableDatabase();
        // CONFLICT_REPLACE makes this an upsert on key: saving the same key twice leaves one row
        // holding the later payload and retry count.
        database.insertWithOnConflict(
                "Message",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    public synchronized void updateRetryCount(String key, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("number", retryCount);

        SQLiteDatabase database = getWritableDatabase();
        // Rows are matched by key only; if no row matches, nothing is inserted and the call has no
        // effect.
        database.update("Message", values, "key = ?", new String[]{key});
    }

    public synchronized void writeValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value == null ? "" : value);

        SQLiteDatabase database = getWritableDatabase();
        database.insertWithOnConflict(
                "System",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    /**
     * Builds a message from the three stored columns and fills messageType and correlationId with
     * empty strings, because the Message table has no columns for them.
     */
    static ValreniaPendingMessage fromLegacyRow(String key, String payload, int retryCount) {
        return new ValreniaPendingMessage(key, payload, retryCount, "", "");
    }
}
