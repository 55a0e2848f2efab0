/*
 * Drives the page-facing bridge end to end: it is fetched from the WebView under JS_INTERFACE and
 * called as the page would call it, and the resulting files, intents, print calls and toasts are
 * read back from Robolectric shadows. Bridge calls finish before the next line because the test
 * runs on the main thread, where runOnUiThread executes its action at once. A PrintManager shadow
 * records print calls in static fields, and the last test exercises PdfPrintAdapter directly on
 * real files.
 */
package com.cynotix.app;

import static com.cynotix.app.AppStartTest.startMainActivity;
import static com.cynotix.app.AppStartTest.webViewOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentJobsTest.RecordingPrintManager.class)
public class DocumentJobsTest {

    // "%PDF-1.4" in Base64.
    private static final String PDF_URL = "data:application/pdf;base64,JVBERi0xLjQ=";

    /** Robolectric has no print service: this records what would reach it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static because Robolectric creates the shadow instance itself; each print call
         * overwrites the previous values.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            jobName = name;
            adapter = documentAdapter;
            attributes = printAttributes;
            return null;
        }
    }

    // FileProvider keeps its roots in a static cache that outlives each test's data folder.
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private field, so it is reached through reflection and made accessible
        // before clearing.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void shareStagesFileAndOffersReadableContentUri() throws Exception { 
        MainActivity activity = startMainActivity();
        // The URL carries a charset parameter; the sent type is expected to be the bare MIME
        // text/plain, not the octet-stream fallback.
        bridge(activity).shareFile("data:text/plain;charset=utf-8;base64,SGVsbG8=", "note.txt", "application/octet-stream");

        // The file is staged in the cache folder's shared subfolder under the suggested name.
        assertTrue(new File(new File(activity.getCacheDir(), "shared"), "note.txt").isFile());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("note.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cynotix.app.fileprovider", uri.getAuthority());
        // Reading through the content resolver shows the provider serves the staged bytes.
        assertEquals("Hello", read(uri));
    }

    @Test
    public void openHandsNonPdfToViewerWithFallbackMime() throws Exception {
        MainActivity activity = startMainActivity();
        // "data:," names no MIME, so the text/plain fallback is expected, and the percent escapes
        // must be decoded in the opened content.
        bridge(activity).openOrPrint("data:,Hello%20World%21", "greeting.txt", "text/plain");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Hello World!", read(view.getData()));
    }

    @Test
    public void printSendsPdfToPrintManagerInA4Landscape() {
        // The data URL's own application/pdf outweighs the text/plain fallback and sends the file
        // to printing, not to a viewer.
        bridge(startMainActivity()).openOrPrint(PDF_URL, "invoice.pdf", "text/plain");

        assertEquals("invoice.pdf", RecordingPrintManager.jobName);
        assertTrue(RecordingPrintManager.adapter instanceof PdfPrintAdapter);
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), RecordingPrintManager.attributes.getMediaSize());
    }

    @Test
    public void failuresShowTheirToasts() {
        MainActivity activity = startMainActivity();
        MainActivity.DocumentBridge bridge = bridge(activity);

        // Not a data URL at all, so sharing is expected to fail with the share_failed toast.
        bridge.shareFile("not a data url", "x.txt", "text/plain");
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());

        // No comma follows the header, so there is no payload to print.
        bridge.openOrPrint("data:application/pdf;base64", "", "application/pdf");
        assertEquals(activity.getString(R.string.print_failed), ShadowToast.getTextOfLatestToast());

        // With this set, Robolectric throws ActivityNotFoundException for intents no installed
        // activity handles, which must turn into the no_app_found toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openOrPrint("data:image/png;base64,iVBORw0K", "", "application/octet-stream");
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printAdapterLaysOutNamedDocumentHonoursCancelAndWritesPdf() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File pdf = new File(dir, "in.pdf");
        byte[] bytes = "%PDF-1.4 body".getBytes(StandardCharsets.US_ASCII);
        Files.write(pdf.toPath(), bytes);
        PdfPrintAdapter adapter = new PdfPrintAdapter(pdf, "job");
        // One-element arrays let the anonymous callbacks hand results back to the test.
        String[] outcome = new String[1];

        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { outcome[0] = info.getName(); }
            @Override public void onLayoutCancelled() { outcome[0] = "cancelled"; }
        };
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // The attribute arguments are null because the adapter does not read them; a cancelled
        // signal must end in onLayoutCancelled.
        adapter.onLayout(null, null, cancelled, layout, new Bundle());
        assertEquals("cancelled", outcome[0]);
        adapter.onLayout(null, null, new CancellationSignal(), layout, new Bundle());
        assertEquals("job", outcome[0]);

        File out = new File(dir, "out.pdf");
        PageRange[][] written = new PageRange[1][];
        // The descriptor is closed before the file is read back.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            // Only onWriteFinished is overridden; a failed write leaves written[0] null and fails
            // the assertion below.
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
                    });
        }
        assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }

    private static MainActivity.DocumentBridge bridge(MainActivity activity) {
        // The cast holds because MainActivity registers a DocumentBridge under this name.
        Object bridge = shadowOf(webViewOf(activity)).getJavascriptInterface(MainActivity.JS_INTERFACE);
        assertNotNull(bridge);
        return (MainActivity.DocumentBridge) bridge;
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
