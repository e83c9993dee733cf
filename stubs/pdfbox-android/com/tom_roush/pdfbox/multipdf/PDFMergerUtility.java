/*
 * Stand-in for pdfbox-android (com.tom_roush.pdfbox), which no registry here serves: only the
 * members that PdfTools calls, each handing the work on to Apache PDFBox 2.0 (same API).
 */
package com.tom_roush.pdfbox.multipdf;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;

import java.io.IOException;

public class PDFMergerUtility extends org.apache.pdfbox.multipdf.PDFMergerUtility {

    public void mergeDocuments(MemoryUsageSetting setting) throws IOException {
        mergeDocuments(setting.apache());
    }
}
