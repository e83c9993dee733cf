/*
 * Stand-in for pdfbox-android (com.tom_roush.pdfbox), which no registry here serves: only the
 * members that PdfTools calls, each handing the work on to Apache PDFBox 2.0 (same API).
 */
package com.tom_roush.pdfbox.pdmodel.encryption;

public final class StandardProtectionPolicy {

    private final org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy policy;

    public StandardProtectionPolicy(String ownerPassword, String userPassword, AccessPermission permissions) {
        policy = new org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy(
                ownerPassword, userPassword, permissions);
    }

    public void setEncryptionKeyLength(int length) { policy.setEncryptionKeyLength(length); }

    public void setPreferAES(boolean preferAES) { policy.setPreferAES(preferAES); }

    /** The Apache policy that this one stands for. */
    public org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy apache() { return policy; }
}
