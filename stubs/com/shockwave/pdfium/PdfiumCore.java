/*
 * Stand-in for Pdfium's PdfiumCore. Pdfium is native Android code that cannot load here, so the
 * page count, page sizes and rendering are handed on to Apache PDFBox.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor descriptor) throws IOException {
        byte[] bytes = new FileInputStream(descriptor.getFileDescriptor()).readAllBytes();
        return new PdfDocument(Loader.loadPDF(bytes), descriptor);
    }

    public int getPageCount(PdfDocument document) {
        return document.document.getNumberOfPages();
    }

    public long openPage(PdfDocument document, int pageIndex) {
        document.document.getPage(pageIndex);
        return pageIndex;
    }

    /** The crop box, as PDFBox renders it: width and height swap on a page turned by 90 or 270. */
    private static PDRectangle size(PdfDocument document, int pageIndex) {
        PDPage page = document.document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
    }

    public int getPageWidthPoint(PdfDocument document, int pageIndex) {
        return (int) size(document, pageIndex).getWidth();
    }

    public int getPageHeightPoint(PdfDocument document, int pageIndex) {
        return (int) size(document, pageIndex).getHeight();
    }

    /** Draws the page scaled to drawSizeX by drawSizeY at (startX, startY) of the bitmap. */
    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        try {
            PDRectangle page = size(document, pageIndex);
            // Each side is scaled on its own, so the page fills the drawn area to the last pixel.
            BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, drawSizeX, drawSizeY);
            new PDFRenderer(document.document).renderPageToGraphics(pageIndex, graphics,
                    drawSizeX / page.getWidth(), drawSizeY / page.getHeight());
            graphics.dispose();
            int width = Math.min(image.getWidth(), bitmap.getWidth() - startX);
            int height = Math.min(image.getHeight(), bitmap.getHeight() - startY);
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, startX, startY, width, height);
        } catch (IOException e) {
            throw new IllegalStateException("Page " + pageIndex + " could not be rendered", e);
        }
    }

    public void closeDocument(PdfDocument document) {
        try {
            document.document.close();
            document.descriptor.close();
        } catch (IOException ignored) {
            // Nothing is left open that the caller could act on.
        }
    }
}
