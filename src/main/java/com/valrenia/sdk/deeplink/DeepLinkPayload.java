/*
 * Maps a null payload to the empty string; other values pass unchanged.
 */
package com.valrenia.sdk.deeplink;

final class DeepLinkPayload {
    private DeepLinkPayload() {
    }

    static String normalize(String value) {
        return value == null ? "" : value;
    }
}
