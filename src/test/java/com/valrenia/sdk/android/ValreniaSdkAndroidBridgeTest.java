package com.valrenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ValreniaSdkAndroidBridgeTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    /** Each test is a fresh process: the store opens on this test's own database. */
    @Before
    public void openFreshStore() throws Exception {
        Field store = ValreniaSdkAndroidBridge.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }

    @Test
    public void storedValuesComeBackFromSqlite() {
        ValreniaSdkAndroidBridge.writeStoredValue(game, "level", "12");
        ValreniaSdkAndroidBridge.writeStoredValue(game, "coins", "300");
        ValreniaSdkAndroidBridge.writeStoredValue(game, "level", "13");
        ValreniaSdkAndroidBridge.writeStoredValue(game, "nickname", null);

        assertEquals("13", ValreniaSdkAndroidBridge.readStoredValue(game, "level"));
        assertEquals("300", ValreniaSdkAndroidBridge.readStoredValue(game, "coins"));
        assertEquals("", ValreniaSdkAndroidBridge.readStoredValue(game, "nickname"));
        assertEquals("", ValreniaSdkAndroidBridge.readStoredValue(game, "unknown"));
        assertTrue(game.getDatabasePath("analytics.db").exists());
    }

    @Test
    public void deviceIdIsCreatedOnceAndAnEmptyOneIsReplaced() {
        String first = ValreniaSdkAndroidBridge.getOrCreateDeviceId(game);
        assertEquals(first, UUID.fromString(first).toString());
        assertEquals(first, ValreniaSdkAndroidBridge.getOrCreateDeviceId(game));

        ValreniaSdkAndroidBridge.writeStoredValue(game, "deviceId", "");
        String replaced = ValreniaSdkAndroidBridge.getOrCreateDeviceId(game);
        assertNotEquals("", replaced);
        assertNotEquals(first, replaced);
        assertEquals(replaced, ValreniaSdkAndroidBridge.readStoredValue(game, "deviceId"));
    }

    @Test
    public void systemInfoSnapshotIsOneJsonObjectOfWhatTheDeviceReports() throws Exception {
        JSONObject snapshot = new JSONObject(ValreniaSdkAndroidBridge.getSystemInfoSnapshot(game));

        assertEquals(16, snapshot.length());
        for (String key : new String[] {"androidId", "versionName", "versionCode", "densityDpi", "density",
                "language", "country", "osVersion", "deviceModel", "deviceBrand", "network", "usesVpn"}) {
            assertTrue(key, snapshot.has(key));
        }
        assertEquals(game.getPackageName(), snapshot.getString("packageName"));
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, snapshot.getInt("width"));
        assertEquals(game.getResources().getDisplayMetrics().heightPixels, snapshot.getInt("height"));
        assertEquals(ValreniaSdkAndroidBridge.getOrCreateDeviceId(game), snapshot.getString("deviceId"));
    }

    @Test
    public void pendingMessagesKeepTheirContentInOrder() throws Exception {
        ValreniaSdkAndroidBridge.savePendingMessage(game, "m1", "purchase", 0, "first", "c1");
        ValreniaSdkAndroidBridge.savePendingMessage(game, "m2", "event", 1, "second", "c2");
        ValreniaSdkAndroidBridge.savePendingMessage(game, "m1", "purchase", 0, "first again", "c1");
        ValreniaSdkAndroidBridge.updateRetryCount(game, "m2", 5);
        ValreniaSdkAndroidBridge.updateRetryCount(game, "unknown", 9);
        ValreniaSdkAndroidBridge.removePendingMessage(game, "unknown");

        JSONArray messages = new JSONArray(ValreniaSdkAndroidBridge.getPendingMessages(game));
        assertEquals(2, messages.length());
        assertMessage(messages.getJSONObject(0), "m2", "second", 5);
        assertMessage(messages.getJSONObject(1), "m1", "first again", 0);
        assertEquals("", messages.getJSONObject(0).getString("messageType"));
        assertEquals("", messages.getJSONObject(0).getString("correlationId"));

        ValreniaSdkAndroidBridge.removePendingMessage(game, "m2");
        messages = new JSONArray(ValreniaSdkAndroidBridge.getPendingMessages(game));
        assertEquals(1, messages.length());
        assertMessage(messages.getJSONObject(0), "m1", "first again", 0);
    }

    @Test
    public void contentWithQuotesAndControlCharactersReadsBackUnchanged() throws Exception {
        String content = "{\"say\":\"a \\\"b\\\"\"}\n\tC:\\path\r\u0001";
        ValreniaSdkAndroidBridge.savePendingMessage(game, "raw", "t", 0, content, "");

        String json = ValreniaSdkAndroidBridge.getPendingMessages(game);
        // Android's org.json reads raw control characters too; valid JSON text holds none.
        assertFalse(json.matches("(?s).*[\\x00-\\x1f].*"));
        assertEquals(content, new JSONArray(json).getJSONObject(0).getString("payload"));
    }

    private static void assertMessage(JSONObject message, String key, String payload, int retryCount)
            throws Exception {
        assertEquals(key, message.getString("key"));
        assertEquals(payload, message.getString("payload"));
        assertEquals(retryCount, message.getInt("retryCount"));
    }
}
