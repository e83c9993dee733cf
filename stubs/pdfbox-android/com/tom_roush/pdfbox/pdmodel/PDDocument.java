/*
 * Stand-in for pdfbox-android (com.tom_roush.pdfbox), which no registry here serves: only the
 * members that PdfTools calls, each handing the work on to Apache PDFBox 2.0 (same API).
 */
package com.tom_roush.pdfbox.pdmodel;

import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class PDDocument implements Closeable {

    private final org.apache.pdfbox.pdmodel.PDDocument doc;

    private PDDocument(org.apache.pdfbox.pdmodel.PDDocument doc) { this.doc = doc; }

    public static PDDocument load(File file) throws IOException {
        return new PDDocument(org.apache.pdfbox.pdmodel.PDDocument.load(file));
    }

    public void protect(StandardProtectionPolicy policy) throws IOException {
        doc.protect(policy.apache());
    }

    public void save(OutputStream out) throws IOException { doc.save(out); }

    @Override
    public void close() throws IOException { doc.close(); }
}
