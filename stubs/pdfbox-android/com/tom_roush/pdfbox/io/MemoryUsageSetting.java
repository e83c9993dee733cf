/*
 * Stand-in for pdfbox-android (com.tom_roush.pdfbox), which no registry here serves: only the
 * members that PdfTools calls, each handing the work on to Apache PDFBox 2.0 (same API).
 */
package com.tom_roush.pdfbox.io;

public final class MemoryUsageSetting {

    final org.apache.pdfbox.io.MemoryUsageSetting setting;

    private MemoryUsageSetting(org.apache.pdfbox.io.MemoryUsageSetting setting) { this.setting = setting; }

    public static MemoryUsageSetting setupMainMemoryOnly() {
        return new MemoryUsageSetting(org.apache.pdfbox.io.MemoryUsageSetting.setupMainMemoryOnly());
    }

    /** The Apache setting that this one stands for. */
    public org.apache.pdfbox.io.MemoryUsageSetting apache() { return setting; }
}
