/*
 * Turns a data URL into a file in the app cache and hands it to other apps. shareFile sends it
 * through a chooser, and openOrPrint prints PDFs and opens anything else in a viewer. Both decode
 * through DownloadHelper, write with stage, and expose the file as a content URI from the app's
 * FileProvider. Failures are logged and reported with a toast rather than thrown.
 */
package com.cynotix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

final class DocumentActions {

    private static final String TAG = "me";
    private static final String CACHE_SUBDIR = "shared";

    private DocumentActions() {}

    /**
     * The MIME type falls back to fallbackMime when the data URL does not supply one, and the
     * subject is set only when a name was given. ActivityNotFoundException is a subclass of
     * Exception, so it is caught first to get its own message.
     */
    static void shareFile(Activity activity, String dataUrl, String suggestedName, String fallbackMime) {
        try {
            String mime = DownloadHelper.mimeFromDataUrl(dataUrl, fallbackMime);
            File staged = stage(activity, DownloadHelper.decodeDataUrl(dataUrl), safeName(suggestedName, mime));
            Uri uri = contentUriFor(activity, staged);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (!TextUtils.isEmpty(suggestedName)) send.putExtra(Intent.EXTRA_SUBJECT, suggestedName);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_chooser_title)));
        } catch (ActivityNotFoundException anf) {
            Log.e(TAG, "no share target for file", anf);
            Toast.makeText(activity, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "shareFile failed", e);
            Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any failure here, including staging or content URI errors on the view path, ends in the
     * print_failed toast; only a missing viewer app gets its own message, inside view.
     */
    static void openOrPrint(Activity activity, String dataUrl, String suggestedName, String fallbackMime) {
        try {
            String mime = DownloadHelper.mimeFromDataUrl(dataUrl, fallbackMime);
            String name = safeName(suggestedName, mime);
            File staged = stage(activity, DownloadHelper.decodeDataUrl(dataUrl), name);
            if ("application/pdf".equalsIgnoreCase(mime)) print(activity, staged, name);
            else view(activity, staged, mime);
        } catch (Exception e) {
            Log.e(TAG, "openOrPrint failed", e);
            Toast.makeText(activity, R.string.print_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private static void print(Activity activity, File pdf, String jobName) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            Toast.makeText(activity, R.string.print_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Landscape A4 is offered as the starting page size for the print job.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                .build();
        printManager.print(jobName, new PdfPrintAdapter(pdf, jobName), attributes);
    }

    private static void view(Activity activity, File file, String mime) {
        Uri uri = contentUriFor(activity, file);
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(uri, mime);
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(open);
        } catch (ActivityNotFoundException anf) {
            Log.e(TAG, "nothing can view " + mime, anf);
            Toast.makeText(activity, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Files live under cache/shared and reuse the given name, so a later document with the same
     * name overwrites the earlier one; try-with-resources closes the stream even when write fails.
     */
    private static File stage(Activity activity, byte[] bytes, String name) throws Exception {
        File dir = new File(activity.getCacheDir(), CACHE_SUBDIR);
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("cannot create " + dir);
        File target = new File(dir, name);
        try (OutputStream os = new FileOutputStream(target)) {
            os.write(bytes);
        }
        return target;
    }

    /**
     * The authority must match a FileProvider declared for this package whose paths cover
     * cache/shared; otherwise getUriForFile throws IllegalArgumentException.
     */
    private static Uri contentUriFor(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    /**
     * Trims the name and swaps path separators for underscores, so " a/b.pdf " becomes "a_b.pdf";
     * a null or empty name becomes "document", with ".pdf" added only for PDFs.
     */
    private static String safeName(String name, String mime) {
        String clean = (TextUtils.isEmpty(name) ? "" : name.trim()).replace('/', '_').replace('\\', '_');
        if (clean.isEmpty()) clean = "document" + ("application/pdf".equalsIgnoreCase(mime) ? ".pdf" : "");
        return clean;
    }
}
