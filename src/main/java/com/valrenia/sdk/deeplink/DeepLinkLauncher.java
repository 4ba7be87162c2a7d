/*
 * Callback that starts the app after a deep link is saved.
 */
package com.valrenia.sdk.deeplink;

interface DeepLinkLauncher {
    void launch();
}
