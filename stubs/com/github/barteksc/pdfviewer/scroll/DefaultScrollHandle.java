/*
 * Stand-in for the PDF viewer library's DefaultScrollHandle; the stand-in PDFView does not
 * scroll, so it draws nothing.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
