/*
 * Works out what a Back press should do in a WebView history: step back to an earlier page, jump
 * to the root page, or ask before exiting. Pages are compared by normalized path plus encoded
 * query. This lets runs of entries for the same page be skipped in one step, rather than popped
 * one at a time.
 */
package com.cynotix.app;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebBackForwardList;

final class BackStackPolicy {

    static final String ROOT_URL = "https://beta.portal.example/";

    private static final String[] NAVBAR_PATHS = {"/notifications", "/forms", "/ads", "/chat"};

    enum Action { POP, GO_TO_ROOT, CONFIRM_EXIT }

    /**
     * Result of decide; steps is a negative offset from the current entry and is set only for POP,
     * while the other actions carry 0.
     */
    static final class Decision {
        final Action action;
        final int steps;
        private Decision(Action action, int steps) { this.action = action; this.steps = steps; }
        private static Decision of(Action action) { return new Decision(action, 0); }
    }

    private static final String ROOT_HOST = hostOf(ROOT_URL);

    private BackStackPolicy() {}

    /**
     * An empty list (index -1) or being on the root asks to exit, and a navbar page goes to the
     * root. Example: at index 4, suppose entries 3 and 2 share entry 4's key and entry 1 is a
     * different non-root page; the result is POP with steps 1 - 4 = -3. If every earlier entry
     * matches, or the first different one is the root, the result is GO_TO_ROOT.
     */
    static Decision decide(WebBackForwardList list) {
        int current = list.getCurrentIndex();
        if (current < 0) return Decision.of(Action.CONFIRM_EXIT);
        String currentUrl = list.getItemAtIndex(current).getUrl();
        if (isRoot(currentUrl)) return Decision.of(Action.CONFIRM_EXIT);
        if (isNavbar(currentUrl)) return Decision.of(Action.GO_TO_ROOT);
        String currentKey = keyOf(currentUrl);
        // Walk back past entries that are the same page as the current one
        for (int i = current - 1; i >= 0; i--) {
            String earlierUrl = list.getItemAtIndex(i).getUrl();
            if (keyOf(earlierUrl).equals(currentKey)) continue;
            if (isRoot(earlierUrl)) return Decision.of(Action.GO_TO_ROOT);
            return new Decision(Action.POP, i - current);
        }
        return Decision.of(Action.GO_TO_ROOT);
    }

    /**
     * Only own-host URLs count; after normalizing, an empty path, "/" and "/index.html" in any
     * letter case all qualify.
     */
    static boolean isRoot(String url) {
        if (!isOwnHost(url)) return false;
        String path = normalizedPath(url);
        return path.isEmpty() || path.equals("/") || path.equalsIgnoreCase("/index.html");
    }

    /**
     * Any query disqualifies a navbar path, so "/forms?id=3" is handled as an ordinary page.
     */
    static boolean isNavbar(String url) {
        if (!isOwnHost(url)) return false;
        if (!TextUtils.isEmpty(queryOf(url))) return false;
        String path = normalizedPath(url);
        for (String navbarPath : NAVBAR_PATHS) {
            if (path.equalsIgnoreCase(navbarPath)) return true;
        }
        return false;
    }

    private static String keyOf(String url) {
        String query = queryOf(url);
        return TextUtils.isEmpty(query) ? normalizedPath(url) : normalizedPath(url) + "?" + query;
    }

    private static boolean isOwnHost(String url) {
        String host = hostOf(url);
        return !host.isEmpty() && host.equalsIgnoreCase(ROOT_HOST);
    }

    /**
     * Drops one trailing slash, so "/chat/" becomes "/chat" while "/" stays as it is.
     */
    private static String normalizedPath(String url) {
        String path = partOf(url, true);
        if (path.length() > 1 && path.endsWith("/")) return path.substring(0, path.length() - 1);
        return path;
    }

    private static String queryOf(String url) {
        return partOf(url, false);
    }

    /**
     * Null or unparsable input gives an empty string; the path comes back decoded, while the query
     * keeps its percent-encoding.
     */
    private static String partOf(String url, boolean wantPath) {
        if (url == null) return "";
        try {
            Uri uri = Uri.parse(url);
            String part = wantPath ? uri.getPath() : uri.getEncodedQuery();
            return part == null ? "" : part;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String hostOf(String url) {
        if (url == null) return "";
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host;
        } catch (Exception ignored) {
            return "";
        }
    }
}
