/*
 * Holds the SQL for the store's two tables: System stores key/value pairs, and Message stores
 * payloads by key with a retry number that defaults to 0. IF NOT EXISTS lets both statements run
 * again on an existing database without error.
 */
package com.valrenia.sdk.android.internal.store;

final class ValreniaSQLiteSchema {
    static final String CREATE_SYSTEM_TABLE =
            "CREATE TABLE IF NOT EXISTS System (" +
                    "key TEXT PRIMARY KEY," +
                    "value TEXT NOT NULL);";

    static final String CREATE_MESSAGE_TABLE =
            "CREATE TABLE IF NOT EXISTS Message (" +
                    "key TEXT PRIMARY KEY," +
                    "value TEXT NOT NULL," +
                    "number INTEGER NOT NULL DEFAULT 0);";

    private ValreniaSQLiteSchema() {
    }
}
