// A stand-in for the pdfium-android library's PdfiumCore (com.shockwave.pdfium), the native PDF
// renderer, whose real package ships only native code that cannot run here. Page count and page
// sizes are the PDF's own, read with iText; rendering is plain: the page area is filled white with
// a thin grey border.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore {

    private static final Object lock = new Object();

    public PdfiumCore(Context ctx) {
    }

    /**
     * Reads the PDF from the descriptor, which stays open and owned by the caller. Throws
     * IOException when the file is not a readable PDF.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        // Not closed: closing this stream would close the caller's descriptor
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }

        PdfReader reader = new PdfReader(bytes.toByteArray());
        try {
            int pageCount = reader.getNumberOfPages();
            int[] widths = new int[pageCount];
            int[] heights = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                // Like pdfium: the crop box as displayed, so a page rotated by 90 or 270 swaps
                // width and height
                Rectangle box = reader.getCropBox(i + 1);
                boolean sideways = reader.getPageRotation(i + 1) % 180 != 0;
                widths[i] = (int) (sideways ? box.getHeight() : box.getWidth());
                heights[i] = (int) (sideways ? box.getWidth() : box.getHeight());
            }
            return new PdfDocument(widths, heights);
        } finally {
            reader.close();
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageWidths.length;
    }

    /** Opens a page; returns a handle for it (here its index). */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (lock) {
            doc.openedPages.add(pageIndex);
            return pageIndex;
        }
    }

    /** The page's width in points, or 0 when the page has not been opened. */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        synchronized (lock) {
            return doc.openedPages.contains(index) ? doc.pageWidths[index] : 0;
        }
    }

    /** The page's height in points, or 0 when the page has not been opened. */
    public int getPageHeightPoint(PdfDocument doc, int index) {
        synchronized (lock) {
            return doc.openedPages.contains(index) ? doc.pageHeights[index] : 0;
        }
    }

    /**
     * Draws the page scaled to drawSizeX by drawSizeY with its top left at startX, startY of the
     * bitmap (parts outside the bitmap are cut off). An unopened page draws nothing.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        synchronized (lock) {
            if (!doc.openedPages.contains(pageIndex)) {
                return;
            }
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(1f);
            canvas.drawRect(startX, startY, startX + drawSizeX - 1, startY + drawSizeY - 1, paint);
        }
    }

    /** Closes the document's pages; the descriptor stays the caller's to close. */
    public void closeDocument(PdfDocument doc) {
        synchronized (lock) {
            doc.openedPages.clear();
        }
    }
}
