/*
 * Keeps deep-link handling apart from Android. Each non-null payload is saved, and only onCreate
 * also starts the launcher.
 */
package com.valrenia.sdk.deeplink;

final class DeepLinkActivityDelegate {
    private final PendingDeepLinkStore store;
    private final DeepLinkLauncher launcher;

    DeepLinkActivityDelegate(PendingDeepLinkStore store, DeepLinkLauncher launcher) {
        this.store = store;
        this.launcher = launcher;
    }

    void onCreate(String rawPayload) {
        saveIfPresent(rawPayload);
        launcher.launch();
    }

    void onNewIntent(String rawPayload) {
        saveIfPresent(rawPayload);
    }

    /**
     * A null payload is skipped, so any earlier stored link is left intact.
     */
    private void saveIfPresent(String rawPayload) {
        if (rawPayload != null)
            store.save(rawPayload);
    }
}
