/*
 * Robolectric tests for app start: the Application launches MainActivity, which enables
 * JavaScript, runs the cache policy and loads the root URL. The second test walks through the
 * conditions under which a start clears the cache. Its two static helpers are shared by the other
 * test classes.
 */
package com.cynotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * MainActivity's content view is the WebView itself, so it is the first child of the content
     * frame.
     */
    static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity startMainActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void applicationStartsMainActivityWhichEnforcesCachePolicyAndLoadsRoot() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof AppContext);
        // Expects the Application to have started MainActivity itself during startup.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();

        WebView webView = webViewOf(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(BackStackPolicy.ROOT_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cacheIsClearedOnFirstRunNewVersionClockSetBackAndAfterSixHours() {
        // Each start builds a new activity and WebView, so the clear flag covers that start alone,
        // while the preferences persist between starts.
        assertTrue("first run", startClearsCache());
        assertFalse("second start within 6 h", startClearsCache());

        // A stored version of 0 is expected to count as a version change.
        prefs().edit().putLong("app_version", 0).apply();
        assertTrue("new version", startClearsCache());

        prefs().edit().putLong("cleared_at", System.currentTimeMillis() + 60_000).apply();
        assertTrue("clock set back", startClearsCache());

        // A clear exactly MAX_CACHE_AGE_MS ago must already count as expired; the start after that
        // one is expected to keep the cache.
        prefs().edit().putLong("cleared_at", System.currentTimeMillis() - WebCachePolicy.MAX_CACHE_AGE_MS).apply();
        assertTrue("6 h since the last clear", startClearsCache());
        assertFalse(startClearsCache());
    }

    private static boolean startClearsCache() {
        return shadowOf(webViewOf(startMainActivity())).wasClearCacheCalled();
    }

    /**
     * Must name the preferences file the cache policy uses, or the edits above would change
     * nothing it reads.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("web_cache", Context.MODE_PRIVATE);
    }
}
