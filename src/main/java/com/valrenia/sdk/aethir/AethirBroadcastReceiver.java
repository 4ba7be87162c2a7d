/*
 * Receives the cloud-gaming-started broadcast and hands its GameParas extra to one static
 * AethirReceiverDelegate; getGameParas returns that delegate's cached value.
 * registerRuntimeReceiver registers one instance on the application context, only once, guarded by
 * LOCK.
 */
package com.valrenia.sdk.aethir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class AethirBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance writes to the same cache that getGameParas reads.
     */
    private static final AethirReceiverDelegate DELEGATE = new AethirReceiverDelegate();
    private static final Object LOCK = new Object();
    private static final int RECEIVER_EXPORTED_FLAG = Context.RECEIVER_EXPORTED;

    private static boolean sRuntimeRegistered;
    private static BroadcastReceiver sRuntimeReceiver;

    public static String getGameParas() {
        return DELEGATE.getGameParas();
    }

    /**
     * 通过反射调用 {@code Context.registerReceiver(receiver, filter, flags)}，
     * 配合 {@code RECEIVER_EXPORTED = 2}。
     *
     * <p>反射失败时退回两参数的注册方式。
     */
    private static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            Context.class
                    .getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class, int.class)
                    .invoke(context, receiver, filter, RECEIVER_EXPORTED_FLAG);
        } catch (ReflectiveOperationException ignored) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 由{@link Aethir}调用，在 ApplicationContext 上动态注册接收器。
     *
     * <p>说明：
     * 重复调用时只会注册一次。
     */
    public static void registerRuntimeReceiver(Context context) {
        if (context == null) {
            return;
        }

        // The application context outlives Aethir, which finishes right after calling this.
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            if (sRuntimeRegistered) {
                return;
            }

            IntentFilter filter = new IntentFilter(AethirReceiverDelegate.TARGET_ACTION);
            BroadcastReceiver receiver = new AethirBroadcastReceiver();
            // On API 33 and up, registration tries the flagged overload with the exported flag and
            // falls back to the two-argument call if reflection fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiverCompat(appContext, receiver, filter);
            } else {
                appContext.registerReceiver(receiver, filter);
            }

            // The flag is set only after registration returns, so if registration throws, a later
            // call tries again.
            sRuntimeReceiver = receiver;
            sRuntimeRegistered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing extra gives null, which the delegate ignores, so the previous value stays.
        DELEGATE.onReceive(intent.getAction(), intent.getStringExtra("GameParas"));
    }
}
