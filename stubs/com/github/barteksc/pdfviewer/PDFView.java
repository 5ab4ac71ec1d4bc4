/*
 * Stand-in for the PDF viewer library's PDFView, which needs Pdfium's native code. This plain
 * view shows one page at a time, rendered through the Pdfium stand-in; a tap shows the next page
 * (after the last, the first), and each page shown is reported to onPageChanged(page, pageCount).
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class PDFView extends ImageView {
    private static final int PREVIEW_WIDTH = 600;
    private File file;
    private OnPageChangeListener listener;
    private int page;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(view -> jumpTo(pageCount == 0 ? 0 : (page + 1) % pageCount));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public void jumpTo(int pageIndex) {
        PdfiumCore core = new PdfiumCore(getContext());
        try {
            PdfDocument document = core.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            pageCount = core.getPageCount(document);
            page = Math.max(0, Math.min(pageIndex, pageCount - 1));
            int width = core.getPageWidthPoint(document, page);
            int height = core.getPageHeightPoint(document, page);
            Bitmap bitmap = Bitmap.createBitmap(PREVIEW_WIDTH, Math.max(1, PREVIEW_WIDTH * height / width), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            core.renderPageBitmap(document, bitmap, page, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            core.closeDocument(document);
            setImageBitmap(bitmap);
        } catch (IOException e) {
            // Like the library, a file that cannot be loaded reports no page.
            pageCount = 0;
            setImageBitmap(null);
            return;
        }
        if (listener != null) {
            listener.onPageChanged(page, pageCount);
        }
    }

    public class Configurator {
        private int defaultPage;

        Configurator(File pdf) {
            file = pdf;
        }

        public Configurator defaultPage(int pageIndex) {
            defaultPage = pageIndex;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            listener = onPageChangeListener;
            return this;
        }

        /**
         * The flag is ignored here, whereas the library renders annotations such as comments and
         * form fields when it is true.
         */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        /**
         * The handle is dropped here; the library draws it beside the pages for scrolling.
         */
        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        public void load() {
            jumpTo(defaultPage);
        }
    }
}
