/*
 * Wraps one open PDF page so that size queries, rendering and closing all run under one lock
 * shared by every instance, and so that rendering after close is refused rather than attempted. A
 * page starts open and stays closed for good after the first close call.
 */
package se.synenia.media.reader.replica.renderer.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import se.synenia.media.reader.reporting.Crashlytics;

import unnamed.Logger;

public class PdfRenderPage {
    /**
     * Static, so calls on different pages are serialized against each other too, not only calls on
     * the same page.
     */
    public static final Object lock = new Object();

    private final PdfRenderer.Page pdfPage;
    private boolean isOpen = true;

    public PdfRenderPage(PdfRenderer.Page pdfPage) {
        this.pdfPage = pdfPage;
    }

    public int getHeight() {
        synchronized (lock) {
            return pdfPage.getHeight();
        }
    }

    public int getWidth() {
        synchronized (lock) {
            return pdfPage.getWidth();
        }
    }

    public boolean render(Bitmap bitmap, Rect clip, Matrix transform, int renderMode) {
        synchronized (lock) {
            if (!isOpen) {
                return false;
            }
            pdfPage.render(bitmap, clip, transform, renderMode);
        }
        return true;
    }

    public void close() {
        synchronized (lock) {
            if (isOpen) {
                try {
                    pdfPage.close();
                } catch (Exception e) {
                    Crashlytics.INSTANCE.recordException(e);
                    Logger.logError(new Object[0]);
                } finally {
                    // Cleared in finally so a page whose close threw still counts as closed and
                    // later render calls return false.
                    isOpen = false;
                }
            }
        }
    }
}
