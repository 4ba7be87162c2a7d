/*
 * Receives the raw deep-link payloads handed over by the activity delegate.
 */
package com.valrenia.sdk.deeplink;

interface PendingDeepLinkStore {
    void save(String rawPayload);
}
