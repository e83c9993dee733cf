/*
 * Runs the protect and merge tools on small generated PDFs and reopens the outputs with PDFBox to
 * check encryption and page order. Bad input comes back as JSON with an error code. For protect, a
 * short password writes no output file.
 */
package com.example.pdfmaster;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Protect with a password and merge, through the bridge. */
public class PdfToolsTest extends AppTest {

    @Test
    public void protectWritesAnAes128CopyThatOpensOnlyWithThePassword() throws Exception {
        File in = pdf("in.pdf", 2);
        File exports = new File(activity.getCacheDir(), "exports");
        // A three-character password is refused with SHORT; the six-character one below is
        // accepted.
        assertEquals("SHORT", new JSONObject(bridge.protectPdf(in.getPath(), "abc", "locked")).getString("error"));
        assertFalse(new File(exports, "locked.pdf").exists());

        JSONObject r = new JSONObject(bridge.protectPdf(in.getPath(), "سر1234", "locked"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        File out = new File(r.getString("path"));
        assertEquals(new File(exports, "locked.pdf"), out);
        // Loading without a password must throw InvalidPasswordException. Reaching fail means the
        // output was not encrypted.
        try (PDDocument d = PDDocument.load(out)) {
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {}
        try (PDDocument d = PDDocument.load(out, "سر1234")) {
            assertEquals(2, d.getNumberOfPages());
            PDEncryption enc = d.getEncryption();
            // A 128-bit key with the AESV2 crypt filter is AES-128 in the PDF standard security
            // handler, not 128-bit RC4.
            assertEquals(128, enc.getLength());
            assertEquals("AESV2", enc.getStdCryptFilterDictionary().getCryptFilterMethod().getName());
        }
    }

    @Test
    public void mergeKeepsTheGivenOrderAndNeedsTwoFiles() throws Exception {
        File one = pdf("one.pdf", 1), two = pdf("two.pdf", 2);
        // A list with one path is refused with FEW, before any output is written.
        assertEquals("FEW", new JSONObject(bridge.mergePdfs("[\"" + one.getPath() + "\"]", "m")).getString("error"));

        // Merging two.pdf and then one.pdf with an empty name falls back to merged.pdf, and 2 + 1
        // pages gives 3.
        JSONObject r = new JSONObject(bridge.mergePdfs("[\"" + two.getPath() + "\",\"" + one.getPath() + "\"]", ""));
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("merged.pdf", r.getString("name"));
        assertEquals(3, r.getInt("pages"));
        try (PDDocument d = PDDocument.load(new File(r.getString("path")))) {
            assertEquals(3, d.getNumberOfPages());
            // two.pdf's A4 first page leads, then its A5 page, then one.pdf's A4 page
            float[] widths = {d.getPage(0).getMediaBox().getWidth(), d.getPage(1).getMediaBox().getWidth(),
                    d.getPage(2).getMediaBox().getWidth()};
            assertEquals(595f, widths[0], 1f);
            // 420 is the width of a portrait A5 page.
            assertEquals(420f, widths[1], 1f);
            assertEquals(595f, widths[2], 1f);
        }
    }
}
