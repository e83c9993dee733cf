/*
 * Stand-in for pdfbox-android (com.tom_roush.pdfbox), which no registry here serves: only the
 * members that PdfTools calls, each handing the work on to Apache PDFBox 2.0 (same API).
 */
package com.tom_roush.pdfbox.pdmodel.encryption;

/** A new AccessPermission grants every permission, as Apache's does. */
public class AccessPermission extends org.apache.pdfbox.pdmodel.encryption.AccessPermission {
}
