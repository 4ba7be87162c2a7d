/*
 * String storage that DeepLinkStore reads, writes and clears by key.
 */
package com.valrenia.sdk.deeplink;

interface DeepLinkKeyValueStore {
    String getString(String key);

    void putString(String key, String value);

    void remove(String key);
}
