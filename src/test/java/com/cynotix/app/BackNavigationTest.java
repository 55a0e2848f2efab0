/*
 * Checks back handling on two levels: through onBackPressed on a running MainActivity whose
 * WebView history Robolectric fills, and through BackStackPolicy.decide on bare history lists. The
 * cases cover collapsing repeated loads of one page, sending navbar tabs to the root, asking
 * before exit, and which URLs count as root or navbar.
 */
package com.cynotix.app;

import static com.cynotix.app.AppStartTest.startMainActivity;
import static com.cynotix.app.AppStartTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {

    private static final String ROOT = BackStackPolicy.ROOT_URL;

    @Test
    public void backPopsPastRepeatedLoadsOfOnePage() {
        MainActivity activity = startMainActivity();
        WebView webView = webViewOf(activity);
        // The last URL is the current page; the duplicate forms?id=2 must cost no extra press.
        history(webView, ROOT, ROOT + "forms?id=1", ROOT + "forms?id=2", ROOT + "forms?id=2");

        activity.onBackPressed();

        assertEquals(ROOT + "forms?id=1", webView.getUrl());
    }

    @Test
    public void backFromNavbarTabLoadsRoot() {
        MainActivity activity = startMainActivity();
        WebView webView = webViewOf(activity);
        // Loading chat first moves the last loaded URL away from the root that start-up loaded, so
        // the assertion proves that back loaded the root again.
        webView.loadUrl(ROOT + "chat");
        history(webView, ROOT, ROOT + "forms?id=1", ROOT + "chat");

        activity.onBackPressed();

        assertEquals(ROOT, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backOnRootAsksBeforeLeaving() {
        MainActivity activity = startMainActivity();
        history(webViewOf(activity), ROOT);

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued click handling before the finishing state is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyHistoryAndRootAskToExit() {
        assertAction(BackStackPolicy.Action.CONFIRM_EXIT, decide());
        assertAction(BackStackPolicy.Action.CONFIRM_EXIT, decide(ROOT + "forms", ROOT));
        // index.html under the root is expected to count as the root itself.
        assertAction(BackStackPolicy.Action.CONFIRM_EXIT, decide(ROOT + "forms", ROOT + "index.html"));
    }

    @Test
    public void navbarTabGoesToRootButWithQueryIsAnOrdinaryPage() {
        // The current page is forms/, so a trailing slash still counts as the tab; with a query,
        // forms?tab=1 is an ordinary page popped by one step.
        assertAction(BackStackPolicy.Action.GO_TO_ROOT, decide(ROOT, ROOT + "ads", ROOT + "forms/"));
        BackStackPolicy.Decision withQuery = decide(ROOT, ROOT + "ads?page=2", ROOT + "forms?tab=1");
        assertAction(BackStackPolicy.Action.POP, withQuery);
        assertEquals(-1, withQuery.steps);
    }

    @Test
    public void repeatedLoadsOfOnePageCostOnePress() {
        // Entries are ROOT, a, b, b/, b with b current at index 4; b/ and b at indexes 3 and 2
        // match it, so the nearest distinct page is a at index 1 and steps is 1 - 4 = -3.
        BackStackPolicy.Decision decision = decide(ROOT, ROOT + "a", ROOT + "b", ROOT + "b/", ROOT + "b");
        assertAction(BackStackPolicy.Action.POP, decision);
        assertEquals(-3, decision.steps);
    }

    @Test
    public void rootAsNearestDistinctPageOrNoDistinctPageGoesToRoot() {
        // Skipping the repeated b leaves the root as the nearest distinct page, which reloads the
        // root instead of popping; with only b entries there is no distinct page at all.
        assertAction(BackStackPolicy.Action.GO_TO_ROOT, decide(ROOT + "a", ROOT, ROOT + "b", ROOT + "b"));
        assertAction(BackStackPolicy.Action.GO_TO_ROOT, decide(ROOT + "b", ROOT + "b"));
    }

    @Test
    public void anotherHostIsNeverRootOrNavbar() {
        assertFalse(BackStackPolicy.isRoot("https://other.example/"));
        assertFalse(BackStackPolicy.isRoot("/"));
        assertFalse(BackStackPolicy.isNavbar("https://other.example/forms"));
        // Matching of navbar paths is expected to ignore case.
        assertTrue(BackStackPolicy.isNavbar(ROOT + "FORMS"));
    }

    private static void history(WebView webView, String... urls) {
        for (String url : urls) shadowOf(webView).pushEntryToHistory(url);
    }

    private static BackStackPolicy.Decision decide(String... urls) {
        // Nothing has been loaded into this bare WebView, so its list holds only the given URLs.
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        history(webView, urls);
        WebBackForwardList list = webView.copyBackForwardList();
        return BackStackPolicy.decide(list);
    }

    private static void assertAction(BackStackPolicy.Action expected, BackStackPolicy.Decision decision) {
        assertEquals(expected, decision.action);
    }
}
