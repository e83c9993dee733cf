/*
 * Exports three lines of markup to DOCX through the bridge, then opens the result as a ZIP and
 * checks the WordprocessingML of each paragraph and the footer part. The options set a 12 pt base
 * size, a light text colour, an accent, Letter landscape and x-of-y page numbers.
 */
package com.example.pdfmaster;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DocxTest extends AppTest {

    /**
     * Reads one part of the .docx archive as UTF-8 text. A name with no entry makes getInputStream
     * throw, so the test errors instead of failing an assertion.
     */
    static String part(File docx, String name) throws Exception {
        try (ZipFile z = new ZipFile(docx)) {
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void exportDocxWritesParagraphsWithSizesAndDirection() throws Exception {
        JSONObject r = new JSONObject(bridge.exportDocx("# Heading\nplain ⟦+6:big⟧ ⟦-9:tiny⟧\nمرحبا بالعالم",
                "{\"fontSize\":12,\"font\":\"lora\",\"fg\":\"#EEEEEE\",\"accent\":\"#2E7D6E\",\"pageSize\":\"Letter\","
                + "\"landscape\":true,\"pageNum\":\"xofy\",\"fileName\":\"doc\"}"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        File out = new File(r.getString("path"));
        assertEquals(new File(activity.getCacheDir(), "exports/doc.docx"), out);

        // The text before the first <w:p> is element 0, so four pieces mean three paragraphs, one
        // for each input line.
        String[] paras = part(out, "word/document.xml").split("<w:p>");
        assertEquals(4, paras.length);
        // w:sz counts half-points, so 40 is a 20 pt heading drawn in the accent colour.
        assertTrue(paras[1], paras[1].contains("<w:sz w:val=\"40\"/>") && paras[1].contains("2E7D6E")
                && paras[1].contains("<w:b/>") && paras[1].contains(">Heading<"));
        // a light text colour becomes black; runs at size + n, at least 6
        assertTrue(paras[2], paras[2].contains("<w:color w:val=\"000000\"/><w:sz w:val=\"24\"/>"));
        // ⟦+6:big⟧ gives 12 + 6 = 18 pt, which is written as 36 half-points.
        assertTrue(paras[2], paras[2].contains("<w:sz w:val=\"36\"/><w:szCs w:val=\"36\"/></w:rPr><w:t xml:space=\"preserve\">big<"));
        // ⟦-9:tiny⟧ gives 12 − 9 = 3 pt, which is raised to the 6 pt floor, so 12 half-points.
        assertTrue(paras[2], paras[2].contains("<w:sz w:val=\"12\"/><w:szCs w:val=\"12\"/></w:rPr><w:t xml:space=\"preserve\">tiny<"));
        assertTrue(paras[2].contains("w:ascii=\"Georgia\""));
        assertFalse(paras[2].contains("<w:bidi/>"));
        assertTrue(paras[3], paras[3].contains("<w:bidi/>") && paras[3].contains("مرحبا بالعالم"));
        // Letter is 12240 × 15840 twips (8.5 × 11 in at 1440 a inch), and landscape swaps the two.
        // The section properties come after the last paragraph, so they fall in its piece.
        assertTrue(paras[3], paras[3].contains("<w:pgSz w:w=\"15840\" w:h=\"12240\" w:orient=\"landscape\"/>"));
        assertTrue(part(out, "word/footer1.xml").contains("PAGE"));
    }
}
