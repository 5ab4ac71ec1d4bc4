/*
 * Stand-in for Pdfium's PdfDocument: an open PDF, held as an Apache PDFBox document.
 */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class PdfDocument {
    final PDDocument document;
    final ParcelFileDescriptor descriptor;

    PdfDocument(PDDocument document, ParcelFileDescriptor descriptor) {
        this.document = document;
        this.descriptor = descriptor;
    }
}
