/*
 * Opens a PDF file read-only, keeps its page at index 0 open, and hands that page and the file
 * path to every tile job it creates. The page size comes from that page, while a tile's target
 * bitmap size comes from the tile's own rectangle. The descriptor, renderer and page stay open
 * until close, which releases them in the reverse order of opening.
 */
package se.synenia.media.reader.replica.renderer.pdf;

import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.replica.renderer.TileJobFactory;
import se.synenia.media.reader.reporting.Crashlytics;

import unnamed.Logger;

public class PdfTileJobFactory extends TileJobFactory {

    private static final String TAG = "PdfTileJobFactory";

    private String renderFile;

    private PdfRenderer pdfRenderer;
    private PdfRenderPage pdfPage;
    private ParcelFileDescriptor parcelFileDescriptor;

    public PdfTileJobFactory(int pageNr, TileGrid tileGrid, boolean pageIsVisibleToUser,
                                double zoomStep, double maxZoomStep, File input) {
        super(pageNr, tileGrid, pageIsVisibleToUser, zoomStep, maxZoomStep);
        // If any step throws, the exception is reported and the fields not yet reached stay null;
        // a failure in openPage, for example, leaves pdfPage and renderFile null, so page width
        // and height report 0, while close still releases the renderer and descriptor that did
        // open.
        try {
            parcelFileDescriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            pdfPage = new PdfRenderPage(pdfRenderer.openPage(0));
            renderFile = input.getAbsolutePath();
        } catch (Exception e) {
            Crashlytics.INSTANCE.recordException(e);
            Logger.logError(new Object[0]);
        }
    }

    @Override
    public void close() {
        // Each resource is nulled in finally, so a second close finds nothing left to release and
        // a failure on one does not stop the next from closing.
        if (pdfPage != null) {
            try {
                pdfPage.close();
            } catch (Exception e) {
                Crashlytics.INSTANCE.recordException(e);
                Logger.logError(new Object[0]);
            } finally {
                pdfPage = null;
            }
        }

        if (pdfRenderer != null) {
            try {
                pdfRenderer.close();
            } catch (Exception e) {
                Crashlytics.INSTANCE.recordException(e);
                Logger.logError(new Object[0]);
            } finally {
                pdfRenderer = null;
            }
        }

        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                Crashlytics.INSTANCE.recordException(e);
                Logger.logError(new Object[0]);
            } finally {
                parcelFileDescriptor = null;
            }
        }
    }

    @Override
    public TileJob createTileJob(Tile tile, boolean lowResLoad) {
        return new PdfTileJob(pageNr, tileGrid, tile, pdfPage, lowResLoad, pageIsVisibleToUser, renderFile);
    }

    @Override
    public int getPageHeight() {
        return pdfPage == null ? 0 : pdfPage.getHeight();
    }

    @Override
    public int getPageWidth() {
        return pdfPage == null ? 0 : pdfPage.getWidth();
    }

    @Override
    public int getTargetBitmapHeight(Tile tile) {
        RectF rect = tile.getRect(0);
        // Each edge is rounded on its own before subtracting, so neighbouring tiles that share an
        // edge agree on the pixel boundary; a top of 10.4 and a bottom of 20.6 give 21 - 10 = 11.
        int startingPoint = Math.round(rect.top);
        int endPoint = Math.round(rect.bottom);
        return endPoint - startingPoint;
    }

    @Override
    public int getTargetBitmapWidth(Tile tile) {
        RectF rect = tile.getRect(0);
        int startingPoint = Math.round(rect.left);
        int endPoint = Math.round(rect.right);
        return endPoint - startingPoint;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " @ page " + this.pageNr;
    }
}
