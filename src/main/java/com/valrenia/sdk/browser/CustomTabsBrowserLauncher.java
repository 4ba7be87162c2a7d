/*
 * Opens an http or https link from an Activity, preferring a Custom Tab and falling back to a
 * plain browser intent. openUrl checks the URL and the activity, then runs launchNow on the main
 * thread. launchNow tries the launcher's Custom Tab path first and then its system browser path.
 * The Android launcher gathers browser packages with collectBrowserPackageCandidates, picks the
 * first one that exposes the Custom Tabs service through pickCustomTabsPackage and
 * AndroidCustomTabsSupportChecker, and pins the tab to that package. Failures are logged, never
 * thrown.
 */
package com.valrenia.sdk.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CustomTabsBrowserLauncher {
    private static final String CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";
    private static final String TAG = "[VALRENIA SDK] CustomTabsBrowserLauncher";

    private CustomTabsBrowserLauncher() {
    }

    /**
     * Returns the distinct package names of activities that can handle the URL as a browsable VIEW
     * intent, in order of preference. A null activity or URI gives an empty list.
     */
    static List<String> collectBrowserPackageCandidates(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return new ArrayList<>();
        }

        final PackageManager packageManager = activity.getPackageManager();
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The LinkedHashSet drops the repeat when the default handler also appears in the query
        // results, while keeping first-seen order.
        final Set<String> packages = new LinkedHashSet<>();

        // The default handler goes first so it is preferred when picking a Custom Tabs provider.
        final ResolveInfo defaultHandler = packageManager.resolveActivity(browserIntent, 0);
        if (defaultHandler != null
                && defaultHandler.activityInfo != null
                && !TextUtils.isEmpty(defaultHandler.activityInfo.packageName)) {
            packages.add(defaultHandler.activityInfo.packageName);
        }

        // An empty result here leads launchCustomTab to log a hint about the manifest's <queries>
        // element.
        final List<ResolveInfo> browsers = packageManager.queryIntentActivities(browserIntent, 0);
        for (ResolveInfo info : browsers) {
            if (info == null || info.activityInfo == null || TextUtils.isEmpty(info.activityInfo.packageName)) {
                continue;
            }
            packages.add(info.activityInfo.packageName);
        }

        return new ArrayList<>(packages);
    }

    public static void openUrl(Activity activity, String rawUrl) {
        // Public entry point that uses the real Android launcher; whether the launch succeeded is
        // not returned to the caller.
        openUrl(activity, rawUrl, new AndroidBrowserIntentLauncher());
    }

    static void openUrl(
            Activity activity,
            String rawUrl,
            BrowserIntentLauncher browserIntentLauncher) {
        final Uri uri = parseHttpUri(rawUrl);
        // The URL is checked before the Activity, so an invalid URL logs that reason even when the
        // activity is also null.
        if (uri == null) {
            Log.w(TAG, "openurl skipped: invalid http/https URL.");
            return;
        }

        if (activity == null) {
            Log.w(TAG, "openurl skipped: current Activity is unavailable.");
            return;
        }

        final Runnable action = new Runnable() {
            @Override
            public void run() {
                launchNow(activity, uri, browserIntentLauncher);
            }
        };

        // The launch always runs on the UI thread: on the main looper it runs at once and
        // synchronously, otherwise it is posted through runOnUiThread and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }

        activity.runOnUiThread(action);
    }

    /**
     * Returns the first non-empty, not-yet-seen candidate that the checker accepts, or null. For
     * example, with ["a", "", "a", "b"] where only "b" is supported, it asks about "a" once, skips
     * "" and the repeated "a", and returns "b".
     */
    static String pickCustomTabsPackage(List<String> candidates, CustomTabsSupportChecker checker) {
        if (candidates == null || checker == null) {
            return null;
        }

        final Set<String> seen = new LinkedHashSet<>();
        for (String candidate : candidates) {
            if (TextUtils.isEmpty(candidate) || !seen.add(candidate)) {
                continue;
            }

            if (checker.supports(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    static Uri parseHttpUri(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }

        final Uri uri;
        try {
            uri = Uri.parse(rawUrl.trim());
        } catch (RuntimeException e) {
            return null;
        }

        final String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }

        if (TextUtils.isEmpty(uri.getHost())) {
            return null;
        }

        return uri;
    }

    static boolean launchNow(Activity activity, Uri uri, BrowserIntentLauncher browserIntentLauncher) {
        // The system browser is tried only when the Custom Tab path returns false, and a false
        // result here means neither path handled the URL.
        if (browserIntentLauncher.launchCustomTab(activity, uri)) {
            return true;
        }

        if (browserIntentLauncher.launchSystemBrowser(activity, uri)) {
            Log.w(TAG, "openurl fallback: launched system browser.");
            return true;
        }

        Log.w(TAG, "openurl failed: no browser handled the URL.");
        return false;
    }

    interface CustomTabsSupportChecker {
        boolean supports(String packageName);
    }

    interface BrowserIntentLauncher {
        boolean launchCustomTab(Activity activity, Uri uri);

        boolean launchSystemBrowser(Activity activity, Uri uri);
    }

    static final class AndroidBrowserIntentLauncher implements BrowserIntentLauncher {
        @Override
        public boolean launchCustomTab(Activity activity, Uri uri) {
            // Declared outside the try so that both catch blocks can name the chosen package in
            // their log line.
            String packageName = null;

            try {
                final List<String> candidates = collectBrowserPackageCandidates(activity, uri);
                if (candidates.isEmpty()) {
                    Log.w(
                            TAG,
                            "openurl custom tabs unavailable: no visible browser candidates. Check manifest <queries>."
                    );
                    return false;
                }

                packageName = pickCustomTabsPackage(
                        candidates,
                        new AndroidCustomTabsSupportChecker(activity)
                );
                if (TextUtils.isEmpty(packageName)) {
                    Log.w(
                            TAG,
                            "openurl custom tabs unavailable: no visible browser supports Custom Tabs."
                    );
                    return false;
                }

                final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // Setting the package sends the tab to the provider chosen above instead of
                // letting the system pick the handler.
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(activity, uri);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w(
                        TAG,
                        "openurl custom tabs launch failed: activity not found"
                                + (TextUtils.isEmpty(packageName) ? "." : " for package " + packageName + ".")
                );
            } catch (RuntimeException e) {
                Log.w(
                        TAG,
                        "openurl custom tabs launch failed: " + e.getClass().getSimpleName()
                                + (TextUtils.isEmpty(packageName) ? "." : " package=" + packageName)
                );
            }
            return false;
        }

        @Override
        public boolean launchSystemBrowser(Activity activity, Uri uri) {
            try {
                // No package is set here, so whichever browsable handler the system resolves
                // receives the URL.
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(browserIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "openurl system browser activity not found.");
            } catch (RuntimeException e) {
                Log.w(
                        TAG,
                        "openurl system browser launch failed: " + e.getClass().getSimpleName()
                );
            }
            return false;
        }
    }

    /**
     * Treats a package as a Custom Tabs provider when it exposes a service for the Custom Tabs
     * service action.
     */
    static final class AndroidCustomTabsSupportChecker implements CustomTabsSupportChecker {
        private final PackageManager packageManager;

        AndroidCustomTabsSupportChecker(Activity activity) {
            this.packageManager = activity.getPackageManager();
        }

        @Override
        public boolean supports(String packageName) {
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }

            final Intent serviceIntent = new Intent(CUSTOM_TABS_SERVICE_ACTION);
            serviceIntent.setPackage(packageName);
            final ResolveInfo serviceInfo = packageManager.resolveService(serviceIntent, 0);
            // A non-null ResolveInfo means the package declares a matching service; null counts as
            // unsupported.
            return serviceInfo != null;
        }
    }
}
