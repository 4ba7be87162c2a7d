/*
 * Uses time since boot, which keeps counting in deep sleep and ignores wall-clock changes.
 */
package com.valrenia.sdk.webview;

import android.os.SystemClock;

final class SystemAppClock implements AppClock {
    @Override
    public long nowMs() {
        return SystemClock.elapsedRealtime();
    }
}
