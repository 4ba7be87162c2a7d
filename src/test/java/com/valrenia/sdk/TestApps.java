package com.valrenia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

/** Installed apps and the main looper, played for the tests as JOBS.md says. */
public final class TestApps {
    private TestApps() {
    }

    /** Registers the game's launch activity as the package's MAIN/LAUNCHER entry. */
    public static ComponentName registerLaunchActivity(Context context, String className) {
        ComponentName game = new ComponentName(context.getPackageName(), className);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(game, filter);
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
