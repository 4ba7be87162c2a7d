/*
 * Builds a ValreniaSystemInfoSnapshot from one Activity: display metrics, Android ID, the store's
 * device id, package version, default locale, OS build fields, active-network transport and VPN
 * status. When a service, network or package lookup fails, the helpers return a fallback instead
 * of throwing: "unknow", false, 0 or an empty string.
 */
package com.valrenia.sdk.android.internal.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valrenia.sdk.android.internal.store.ValreniaSQLiteStore;

import java.util.Locale;

public final class AndroidSystemInfoReader {

    private static final String TAG = "VALRENIA SDK";

    private AndroidSystemInfoReader() { }

    public static ValreniaSystemInfoSnapshot read(Activity activity, ValreniaSQLiteStore store) {
        Log.i(TAG, "[" + TAG + "] analytics snapshot read begin");
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Log.i(TAG, "[" + TAG + "] analytics snapshot metrics ready");
        // Settings.Secure.getString may return null; the snapshot constructor turns that into an
        // empty string.
        String androidId = readAndroidId(activity);
        Log.i(TAG, "[" + TAG + "] analytics snapshot android id ready");
        String deviceId = store.getOrCreateDeviceId();
        Log.i(TAG, "[" + TAG + "] analytics snapshot device id ready");
        String packageName = activity.getPackageName();
        String versionName = readVersionName(activity);
        long versionCode = readVersionCode(activity);
        // Arguments must follow the constructor's parameter order. Locale and Build values are
        // read at call time, so a locale change shows up in the next read.
        ValreniaSystemInfoSnapshot snapshot = new ValreniaSystemInfoSnapshot(
                androidId,
                deviceId,
                packageName,
                versionName,
                versionCode,
                metrics.widthPixels,
                metrics.heightPixels,
                metrics.densityDpi,
                metrics.density,
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry(),
                Build.VERSION.RELEASE,
                Build.MODEL,
                Build.BRAND,
                readNetworkType(activity),
                readUsesVpn(activity));
        Log.i(TAG, "[" + TAG + "] analytics snapshot read success");
        return snapshot;
    }

    /**
     * Checks transports in a fixed order, so a network reporting both Wi-Fi and cellular yields
     * "wifi". Transports not listed fall through to "unknow".
     */
    private static String readNetworkType(Activity activity) {
        // A SecurityException from ConnectivityManager, as thrown without the network-state
        // permission, is swallowed and reported as "unknow".
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "unknow";
            }

            // No active network, for example when offline, reports "unknow".
            if (connectivityManager.getActiveNetwork() == null) {
                return "unknow";
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities == null) {
                return "unknow";
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "mobile";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return "bluetooth";
            }
        } catch (SecurityException ignored) {
        }
        return "unknow";
    }

    private static String readAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True only when the active network's capabilities include the VPN transport. A missing
     * service, no network, null capabilities or a SecurityException all give false.
     */
    private static boolean readUsesVpn(Activity activity) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }

            if (connectivityManager.getActiveNetwork() == null) {
                return false;
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (SecurityException ignored) {
        }
        return false;
    }

    /**
     * From API 28 this uses getLongVersionCode, which carries versionCodeMajor in the upper 32
     * bits. Older releases widen the int versionCode, so 42 becomes 42L.
     */
    private static long readVersionCode(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // The lookup is for this app's own package; if it is not found, the snapshot gets 0.
            return 0L;
        }
    }

    private static String readVersionName(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // A null versionName becomes an empty string, and so does a failed lookup.
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }
}
