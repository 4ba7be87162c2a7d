/*
 * Holds Runnables while the web view is unavailable and replays them in insertion order on flush.
 * Every list access is synchronized.
 */
package com.valrenia.sdk.webview;

import java.util.ArrayList;
import java.util.List;

final class PendingWebViewCommandQueue {
    private final List<Runnable> pendingCommands = new ArrayList<>();

    synchronized void enqueue(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        pendingCommands.add(runnable);
    }

    /**
     * When the view is available, the command runs at once on the caller's thread, with the lock
     * still held.
     */
    synchronized void runOrEnqueue(boolean isAvailable, Runnable runnable) {
        if (isAvailable) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        enqueue(runnable);
    }

    synchronized boolean hasPendingCommands() {
        return !pendingCommands.isEmpty();
    }

    synchronized void clear() {
        pendingCommands.clear();
    }

    void flush() {
        List<Runnable> toRun;
        synchronized (this) {
            if (pendingCommands.isEmpty()) {
                return;
            }
            // The list is copied and cleared under the lock, and the commands run outside it, so
            // other threads are not blocked while they run. Commands enqueued during the run wait
            // for the next flush.
            toRun = new ArrayList<>(pendingCommands);
            pendingCommands.clear();
        }

        for (Runnable command : toRun) {
            if (command != null) {
                command.run();
            }
        }
    }
}
