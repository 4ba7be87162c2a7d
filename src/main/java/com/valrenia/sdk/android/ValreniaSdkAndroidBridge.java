/*
 * Static entry points that take an Activity. Each call resolves one lazily created
 * ValreniaSQLiteStore and forwards key-value, device-id, system-info and pending-message
 * operations to it. Pending messages come back as one JSON array string, and the system-info
 * snapshot as one JSON object string.
 */
package com.valrenia.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valrenia.sdk.android.internal.device.AndroidSystemInfoReader;
import com.valrenia.sdk.android.internal.store.ValreniaPendingMessage;
import com.valrenia.sdk.android.internal.store.ValreniaSQLiteStore;

import java.util.List;

/** SDK 原生函数的静态门面。 */
public final class ValreniaSdkAndroidBridge {

    private static final String TAG = "VALRENIA SDK";

    /**
     * Equals this class's fully qualified name.
     */
    public static final String PLUGIN_NAME = "com.valrenia.sdk.android.ValreniaSdkAndroidBridge";

    /**
     * Process-wide; requireStore sets it once and nothing here clears it.
     */
    private static ValreniaSQLiteStore store;

    private ValreniaSdkAndroidBridge() { }

    /**
     * Both capability checks return a constant true.
     */
    public static boolean supportsNativeSqlite() {
        return true;
    }

    public static boolean supportsNativeSystemInfo() {
        return true;
    }

    public static String readStoredValue(Activity unityActivity, String key) {
        return requireStore(unityActivity).readValue(key);
    }

    public static void writeStoredValue(Activity unityActivity, String key, String value) {
        requireStore(unityActivity).writeValue(key, value);
    }

    public static String getOrCreateDeviceId(Activity unityActivity) {
        Log.i(TAG, "[" + TAG + "] analytics getOrCreateDeviceId begin");
        return requireStore(unityActivity).getOrCreateDeviceId();
    }

    public static String getSystemInfoSnapshot(Activity activity) {
        Log.i(TAG, "[" + TAG + "] analytics getSystemInfoSnapshot begin");
        ValreniaSQLiteStore sqliteStore = requireStore(activity);
        Log.i(TAG, "[" + TAG + "] analytics getSystemInfoSnapshot store ready");
        // The snapshot reads the device id through the same store, so it matches what
        // getOrCreateDeviceId returns.
        String json = AndroidSystemInfoReader.read(activity, sqliteStore).toJson();
        Log.i(TAG, "[" + TAG + "] analytics getSystemInfoSnapshot success");
        return json;
    }

    public static void savePendingMessage(
            Activity unityActivity,
            String id,
            String type,
            int retryCount,
            String content,
            String extra) {
        // The constructor order is id, content, retryCount, type, extra, which differs from this
        // method's parameter order, so keep the two in step when editing either.
        requireStore(unityActivity).savePendingMessage(
                new ValreniaPendingMessage(id, content, retryCount, type, extra));
    }

    public static String getPendingMessages(Activity unityActivity) {
        // 返回含方括号的 JSON 数组文本，每个元素是一条 pending 消息。
        List<ValreniaPendingMessage> messages = requireStore(unityActivity).getPendingMessages();
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        // A comma goes before every element but the first: two messages give [a,b], and an empty
        // list gives [].
        for (int index = 0; index < messages.size(); index++) {
            if (index != 0) {
                builder.append(',');
            }
            builder.append(messages.get(index).toJson());
        }
        builder.append(']');
        return builder.toString();
    }

    public static void removePendingMessage(Activity unityActivity, String messageId) {
        requireStore(unityActivity).removePendingMessage(messageId);
    }

    public static void updateRetryCount(Activity unityActivity, String messageId, int retryCount) {
        requireStore(unityActivity).updateRetryCount(messageId, retryCount);
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one store. The context is
     * read only on that first call; later calls, even with a null context, return the cached
     * instance.
     */
    private static synchronized ValreniaSQLiteStore requireStore(Context context) {
        // 通过 ApplicationContext 创建 store，避免长期持有 Activity 引用；
        // 之后的调用都复用同一个实例。
        if (store == null) {
            Log.i(TAG, "[" + TAG + "] analytics creating sqlite store");
            store = new ValreniaSQLiteStore(context.getApplicationContext());
        }
        return store;
    }
}
