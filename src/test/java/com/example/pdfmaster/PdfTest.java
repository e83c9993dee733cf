/*
 * Drives the PDF features of the bridge under Robolectric and checks the files with PDFBox and the
 * content-resolver shadow. The features are styled export of Arabic and English text, rename and
 * delete of an export together with its Downloads copy, building a PDF from picked and captured
 * images, and rendering pages to PNGs. Most calls return a JSON string. The image-to-PDF flow
 * instead reports through page callbacks such as onImagesPicked and onImagesPdf, which the test
 * reads back with awaitJs.
 */
package com.example.pdfmaster;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Styled PDF export, rename and delete, images to PDF and PDF pages to images. */
public class PdfTest extends AppTest {

    /**
     * fileName sets the output name, and A5 with landscape sets the media box that is checked
     * below. Both exports in the first test use these options, which is what forces the second one
     * to take a new name.
     */
    static final String OPTIONS = "{\"title\":\"تقرير\",\"fileName\":\"report\",\"cover\":true,\"pageNum\":\"xofy\","
            + "\"watermark\":true,\"wmText\":\"سري\",\"pageSize\":\"A5\",\"landscape\":true,\"font\":\"amiri\","
            + "\"headerTitle\":true,\"border\":true,\"indent\":true,\"align\":\"justify\",\"bg\":\"FFFFFF\"}";

    /**
     * Returns a heading, 40 mixed-direction paragraphs that each have one enlarged and one shrunk
     * run, and a second heading. That is enough text to need more than two pages.
     */
    static String longText() {
        StringBuilder sb = new StringBuilder("# عنوان أول\n");
        for (int i = 0; i < 40; i++)
            sb.append("فقرة رقم ").append(i).append(" فيها ⟦+6:كلمة كبيرة⟧ وكلام English mixed ⟦-4:صغير⟧ يكفي لسطرين كاملين.\n");
        return sb.append("## عنوان ثان\nالنهاية").toString();
    }

    @Test
    public void exportPdfWritesAllPagesAndADownloadsCopyUnderAUniqueName() throws Exception {
        JSONObject r = new JSONObject(bridge.exportPdf(longText(), OPTIONS));
        assertTrue(r.toString(), r.getBoolean("ok"));
        File out = new File(r.getString("path"));
        assertEquals(new File(activity.getCacheDir(), "exports/report.pdf"), out);
        try (PDDocument d = PDDocument.load(out)) {
            assertEquals(d.getNumberOfPages(), r.getInt("pages"));
            // Index 1 is the second page.
            assertTrue(r.getInt("pages") > 2);
            // A5 is 420 × 595 pt, and landscape swaps the two.
            assertEquals(595f, d.getPage(1).getMediaBox().getWidth(), 0.5f);   // A5 landscape
            assertEquals(420f, d.getPage(1).getMediaBox().getHeight(), 0.5f);
        }
        // The Downloads copy is reported twice: as a relative path in saved and as a content URI
        // in ref, which rename and delete take later.
        assertEquals("Downloads/Qalamyx/report.pdf", r.getString("saved"));
        assertTrue(r.getString("ref").startsWith("content://"));

        // report.pdf already exists from the export above, so this export gets the " (2)" suffix.
        JSONObject again = new JSONObject(bridge.exportPdf("نص", OPTIONS));
        assertEquals("report (2).pdf", again.getString("name"));
    }

    @Test
    public void renameMovesTheFileAndItsDownloadsCopyAndDeleteRemovesBoth() throws Exception {
        JSONObject r = new JSONObject(bridge.exportPdf("نص", "{\"title\":\"old\"}"));
        String path = r.getString("path"), ref = r.getString("ref");

        // The rejected name must leave the file and its copy in place, because the rename below
        // still uses the same path and ref.
        assertEquals("EMPTY", new JSONObject(bridge.renamePdf(path, ref, "  ?* ")).getString("error"));
        // A name that already ends in .pdf keeps a single extension.
        JSONObject n = new JSONObject(bridge.renamePdf(path, ref, "جديد.pdf"));
        assertTrue(n.getBoolean("ok"));
        assertEquals("جديد.pdf", n.getString("name"));
        assertFalse(new File(path).exists());
        assertTrue(new File(n.getString("path")).exists());
        assertEquals("Downloads/Qalamyx/جديد.pdf", n.getString("saved"));
        ShadowContentResolver cr = shadowOf(activity.getContentResolver());
        // The Downloads copy is renamed with a ContentResolver update on the ref URI that sets
        // DISPLAY_NAME. The shadow records that update.
        ContentValues cv = cr.getUpdateStatements().get(0).getContentValues();
        assertEquals("جديد.pdf", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Uri.parse(ref), cr.getUpdateStatements().get(0).getUri());

        // Delete takes both the file path and the ref. It removes the cache file and deletes the
        // MediaStore row through the resolver.
        assertTrue(new JSONObject(bridge.deletePdf(n.getString("path"), n.getString("ref"))).getBoolean("ok"));
        assertFalse(new File(n.getString("path")).exists());
        assertEquals(Uri.parse(ref), cr.getDeletedUris().get(0));
    }

    @Test
    public void imagesToPdfGivesOnePagePerImageTurnedToItsShape() throws Exception {
        // One landscape source image (400 × 300) and one portrait (300 × 400), so the page
        // orientation can be told apart.
        File land = image(new File(activity.getCacheDir(), "in/land.jpg"), 400, 300, null);
        File port = image(new File(activity.getCacheDir(), "in/port.jpg"), 300, 400, null);
        // The picker result carries both URIs as ClipData items, and the page is told the running
        // count of gathered images.
        bridge.pickImage("pdf");
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(land));
        clip.addItem(new ClipData.Item(Uri.fromFile(port)));
        picked.setClipData(clip);
        answer(Activity.RESULT_OK, picked);
        assertEquals("window.onImagesPicked && onImagesPicked(2)", awaitJs("onImagesPicked("));

        // A camera capture adds to the same list, so the count becomes 3.
        bridge.captureImage("pdf");
        answerCamera(200, 300, null);
        awaitJs("onImagesPicked(3)");

        bridge.imagesToPdf("صور");
        // The callback argument is JSON wrapped in window.onImagesPdf(...). The regex strips the
        // wrapper so the JSON can be parsed.
        JSONObject r = new JSONObject(awaitJs("onImagesPdf(").replaceAll("^window.onImagesPdf\\((.*)\\)$", "$1"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(3, r.getInt("pages"));
        try (PDDocument d = PDDocument.load(new File(r.getString("path")))) {
            assertEquals(3, d.getNumberOfPages());
            // 842 wide is landscape A4 (842 × 595) for the 400 × 300 image, and 595 is portrait A4
            // for the 300 × 400 one.
            assertEquals(842f, d.getPage(0).getMediaBox().getWidth(), 0.5f);
            assertEquals(595f, d.getPage(1).getMediaBox().getWidth(), 0.5f);
        }
        // Both captures report a count of 1: building the PDF empties the list, and so does
        // clearImages.
        bridge.captureImage("pdf");
        answerCamera(200, 300, null);
        bridge.clearImages();
        bridge.captureImage("pdf");
        answerCamera(200, 300, null);
        assertEquals(2, calls("onImagesPicked(1)").size());
    }

    @Test
    public void pdfToImagesSavesOnePngPerPage() throws Exception {
        JSONObject r = new JSONObject(bridge.pdfToImages(pdf("two.pdf", 2).getPath(), "صفحة"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(2, r.getInt("count"));
        assertEquals("Pictures/Qalamyx", r.getString("saved"));
        java.util.List<ShadowContentResolver.InsertStatement> ins = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(2, ins.size());
        // Images are named with the prefix, a dash and a page number counted from 1.
        assertEquals("صفحة-2.png", ins.get(1).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The imgs cache folder exists but is empty, so no rendered page is left in the cache
        // after the PNGs go to Pictures.
        assertEquals(0, new File(activity.getCacheDir(), "imgs").list().length);
    }
}
