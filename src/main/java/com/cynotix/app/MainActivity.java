/*
 * Hosts the portal in one full-screen WebView with JavaScript on and a bridge object exposed to
 * the page, then loads the root URL once the cache policy has seen the WebView. Back presses are
 * decided by BackStackPolicy from a snapshot of the WebView history and carried out here as a
 * history jump, a fresh root load or an exit prompt.
 */
package com.cynotix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    // The name under which the page reaches DocumentBridge, as window.CynotixApp.
    static final String JS_INTERFACE = "CynotixApp";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client, links would open in the browser instead of staying in the portal.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new DocumentBridge(), JS_INTERFACE);
        setContentView(webView);
        // Runs after setContentView and before the first load, so the root page is requested only
        // after the policy has acted.
        WebCachePolicy.enforce(this, webView);
        webView.loadUrl(BackStackPolicy.ROOT_URL);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // copyBackForwardList hands the policy a copy, so later navigation cannot change the list
        // it reads.
        BackStackPolicy.Decision decision = BackStackPolicy.decide(webView.copyBackForwardList());
        switch (decision.action) {
            case POP:
                // steps is negative for going back; -3, for example, skips repeated loads of one
                // page to reach the page before them.
                webView.goBackOrForward(decision.steps);
                break;
            case GO_TO_ROOT:
                // Loads the root as a new page instead of jumping back, so this works even when
                // the root is not in the history.
                webView.loadUrl(BackStackPolicy.ROOT_URL);
                break;
            case CONFIRM_EXIT:
                // Only the positive button finishes the activity; the negative one just closes the
                // dialog.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.confirm_exit)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> finish())
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                break;
        }
    }

    // JavaScript calls arrive on a background thread, so each one is handed to the UI thread.
    final class DocumentBridge {

        /**
         * Only methods with this annotation are reachable from the page; the arguments pass
         * unchanged to DocumentActions.
         */
        @JavascriptInterface
        public void shareFile(String dataUrl, String suggestedName, String fallbackMime) {
            runOnUiThread(() -> DocumentActions.shareFile(MainActivity.this, dataUrl, suggestedName, fallbackMime));
        }

        @JavascriptInterface
        public void openOrPrint(String dataUrl, String suggestedName, String fallbackMime) {
            runOnUiThread(() -> DocumentActions.openOrPrint(MainActivity.this, dataUrl, suggestedName, fallbackMime));
        }
    }
}
