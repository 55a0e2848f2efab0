/*
 * Clears a WebView's cache when it is considered stale, and keeps the app version and the time of
 * the last clear in private shared preferences. enforce reads those values, asks staleReason for a
 * cause, and clears only when one comes back, then stores the current version and time. A missing
 * clear time defaults to 0, which staleReason treats as a first run.
 */
package com.cynotix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

final class WebCachePolicy {

    private static final String PREFS_NAME = "web_cache";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_CLEARED_AT = "cleared_at";
    private static final String TAG = "me";
    /**
     * Six hours is 21,600,000 ms.
     */
    static final long MAX_CACHE_AGE_MS = TimeUnit.HOURS.toMillis(6);

    private WebCachePolicy() {}

    static void enforce(Context context, WebView webView) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        long currentVersion = appVersion(context);
        long rememberedVersion = prefs.getLong(KEY_APP_VERSION, -1);
        long clearedAt = prefs.getLong(KEY_CLEARED_AT, 0);
        long now = System.currentTimeMillis();

        String reason = staleReason(currentVersion, rememberedVersion, clearedAt, now);
        if (reason == null) {
            return;
        }

        // Passing true also removes disk files, not just memory; preferences are updated only
        // after the clear, and apply() writes them asynchronously.
        webView.clearCache(true);
        prefs.edit()
                .putLong(KEY_APP_VERSION, currentVersion)
                .putLong(KEY_CLEARED_AT, now)
                .apply();
        Log.d(TAG, "web cache cleared: " + reason);
    }

    // Null means there is no reason to clear the cache.
    private static String staleReason(long currentVersion, long rememberedVersion,
                                      long clearedAt, long now) {
        // Checks run in a fixed order and the first match is reported, so a first run wins over a
        // version change.
        if (clearedAt == 0) {
            return "first run";
        }
        if (rememberedVersion != currentVersion) {
            return "app updated (" + rememberedVersion + " -> " + currentVersion + ")";
        }
        // Without this, a clock set back gives a negative age that never reaches the limit until
        // the clock passes clearedAt again.
        if (now < clearedAt) {
            return "clock moved backwards";
        }
        // For example, clearedAt 1,000 and now 21,601,000 give exactly 21,600,000, which meets the
        // limit and clears.
        if (now - clearedAt >= MAX_CACHE_AGE_MS) {
            return "older than " + TimeUnit.MILLISECONDS.toHours(MAX_CACHE_AGE_MS) + "h";
        }
        return null;
    }

    private static long appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return legacyVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "cannot read own version", e);
            // -1 equals the default for an unset stored version, so an unreadable version matches
            // it.
            return -1;
        }
    }

    // PackageInfo.versionCode is deprecated since API 28; this path only runs
    // on older releases, so the warning is accurate but irrelevant.
    @SuppressWarnings("deprecation")
    private static long legacyVersionCode(PackageInfo info) {
        return info.versionCode;
    }
}
