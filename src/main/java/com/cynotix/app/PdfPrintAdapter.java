/*
 * Passes an already written PDF file to Android printing without rendering it. The framework calls
 * onLayout first, which reports a document named after the job with an unknown page count. It then
 * calls onWrite, which copies the file's bytes to the destination descriptor and reports all
 * pages. The file is read only in onWrite, so it must still exist then.
 */
package com.cynotix.app;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Hands a staged PDF file to the print service as it is. */
final class PdfPrintAdapter extends PrintDocumentAdapter {

    private final File pdf;
    private final String jobName;

    PdfPrintAdapter(File pdf, String jobName) {
        this.pdf = pdf;
        this.jobName = jobName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The page count stays unknown because the file is never parsed here.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // true marks the layout as changed, so the framework goes on to request a write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // pages and cancellationSignal are not consulted: the whole file is copied in 8 KB chunks,
        // and both streams close before either callback runs.
        try (InputStream in = new FileInputStream(pdf);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
            return;
        }
        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
    }
}
