/*
 * Keeps at most one pending deep link under a single preferences key, so a new save overwrites the
 * old one. Public peek reads the link, and consume reads it and then deletes it. Both return the
 * empty string when nothing is stored or the context is null.
 */
package com.valrenia.sdk.deeplink;

import android.content.Context;
import android.content.SharedPreferences;

public final class DeepLinkStore {
    private static final String PREFS = "valrenia.sdk.deeplink";
    private static final String KEY = "pending";

    private DeepLinkStore() {
    }

    public static String consume(Context context) {
        if (context == null)
            return "";
        return consume(openStore(context));
    }

    public static String peek(Context context) {
        if (context == null)
            return "";
        return peek(openStore(context));
    }

    /**
     * The value is read before it is removed. A second consume returns the empty string.
     */
    static String consume(DeepLinkKeyValueStore store) {
        String value = store.getString(KEY);
        store.remove(KEY);
        return DeepLinkPayload.normalize(value);
    }

    static String peek(DeepLinkKeyValueStore store) {
        return DeepLinkPayload.normalize(store.getString(KEY));
    }

    /**
     * A null context drops the save silently, and a null payload is stored as the empty string.
     */
    static void save(Context context, String rawPayload) {
        if (context == null)
            return;
        save(openStore(context), rawPayload);
    }

    static void save(DeepLinkKeyValueStore store, String rawPayload) {
        store.putString(KEY, DeepLinkPayload.normalize(rawPayload));
    }

    private static DeepLinkKeyValueStore openStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new SharedPreferencesKeyValueStore(prefs);
    }
}
