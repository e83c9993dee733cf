/*
 * Stand-in for pdfbox-android (com.tom_roush.pdfbox), which no registry here serves: only the
 * members that PdfTools calls, each handing the work on to Apache PDFBox 2.0 (same API).
 */
package com.tom_roush.pdfbox.android;

import android.content.Context;

public final class PDFBoxResourceLoader {

    private PDFBoxResourceLoader() {}

    /** Apache PDFBox reads its fonts and glyph lists from its own jar, so no context is kept. */
    public static void init(Context context) {}
}
