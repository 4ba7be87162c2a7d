/*
 * Adapts SharedPreferences to DeepLinkKeyValueStore. A missing key reads as null. Writes use
 * apply(), which updates memory at once and writes to disk in the background.
 */
package com.valrenia.sdk.deeplink;

import android.content.SharedPreferences;

final class SharedPreferencesKeyValueStore implements DeepLinkKeyValueStore {
    private final SharedPreferences preferences;

    SharedPreferencesKeyValueStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
