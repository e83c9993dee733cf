/*
 * Works on existing PDF files: password protection and merging through PDFBox-Android, and page
 * counting and PNG rasterising through the platform PdfRenderer. Every method is static and keeps
 * no state between calls. init sets up PDFBox's resource loader, which PDFBox-Android needs before
 * it loads documents.
 */
package com.example.pdfmaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * === أدوات PDF المحلية ===
 * PDFBox-Android: حماية بكلمة مرور، ودمج ملفات PDF.
 */
final class PdfTools {

    private PdfTools() {}

    static void init(Context ctx) {
        // Uses the application context so no Activity is held.
        PDFBoxResourceLoader.init(ctx.getApplicationContext());
    }

    /** يحمي ملف PDF بكلمة مرور (تُستخدم لفتحه وكمالك) AES-128. */
    static void protect(File input, File output, String password) throws Exception {
        // Loads the whole document; it is closed in finally even if encryption or saving throws.
        PDDocument doc = PDDocument.load(input);
        try {
            // A default AccessPermission grants every permission.
            AccessPermission ap = new AccessPermission();          // السماح بكل شيء بعد الفتح
            // The same password is used as owner and user password, so anyone who opens the file
            // also gets owner rights.
            StandardProtectionPolicy spp = new StandardProtectionPolicy(password, password, ap);
            spp.setEncryptionKeyLength(128);
            spp.setPreferAES(true);
            doc.protect(spp);
            // Writes to output, replacing any existing file.
            try (OutputStream fos = new FileOutputStream(output)) { doc.save(fos); }
        } finally { doc.close(); }
    }

    /** يدمج عدة ملفات PDF في ملف واحد بالترتيب المُعطى. */
    static void merge(List<File> inputs, File output) throws Exception {
        // Sources are appended in list order and written to the output path.
        PDFMergerUtility merger = new PDFMergerUtility();
        for (File f : inputs) merger.addSource(f);
        merger.setDestinationFileName(output.getAbsolutePath());
        // Buffers the merge in main memory rather than temporary files.
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
    }

    /** يُعيد عدد صفحات ملف PDF (0 عند التعذّر). */
    static int pageCount(File pdf) {
        // Catches Throwable, so any failure, such as a missing or damaged file, returns 0, the
        // same result as a file with no pages.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd)) {
            return renderer.getPageCount();
        } catch (Throwable x) { return 0; }
    }

    /**
     * يُحوّل صفحات PDF إلى صور PNG.
     * يُعيد قائمة ملفات الصور بالترتيب. الدقة: 2x تقريباً.
     */
    static File[] toImages(File pdf, File outDir, String baseName) throws Exception {
        // Creates the output directory if it is missing.
        outDir.mkdirs();
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd)) {
            int pc = renderer.getPageCount();
            File[] out = new File[pc];
            for (int i = 0; i < pc; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Page size in points times 2 gives pixels; for example, A4 at 595x842 becomes
                // 1190x1684.
                int w = page.getWidth() * 2, h = page.getHeight() * 2;
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Fills the bitmap with white first; without this, the PNG would be transparent
                // where the page draws nothing.
                new Canvas(bmp).drawColor(Color.WHITE); // خلفية بيضاء
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one page open at a time, so each page is closed before
                // the next openPage.
                page.close();
                // Adds a suffix only for multi-page files: "doc.png" for one page, "doc-1.png",
                // "doc-2.png" and so on otherwise.
                File f = new File(outDir, baseName + (pc > 1 ? "-" + (i + 1) : "") + ".png");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                // Frees each bitmap's pixels right after it is written, before the next page's
                // bitmap is allocated.
                bmp.recycle();
                out[i] = f;
            }
            return out;
        }
    }
}
