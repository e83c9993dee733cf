/*
 * Stand-in for the host's android.graphics.pdf.PdfDocument, which has no native code under
 * Robolectric: a shadow registered for every run (robolectric.properties). Each page's canvas
 * draws on a Bitmap at twice the page's size in points; finishPage adds that picture to an
 * Apache PDFBox document as a page of the same size in points.
 */
package com.example.pdfmaster.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final PDDocument pdf = new PDDocument();
    private Bitmap bitmap;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        bitmap = Bitmap.createBitmap(info.getPageWidth() * 2, info.getPageHeight() * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);   // paper
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(2f, 2f);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        PdfDocument.PageInfo info = page.getInfo();
        PDPage p = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        pdf.addPage(p);
        try (PDPageContentStream cs = new PDPageContentStream(pdf, p)) {
            cs.drawImage(LosslessFactory.createFromImage(pdf, img), 0, 0, info.getPageWidth(), info.getPageHeight());
        }
        bitmap.recycle();
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException { pdf.save(out); }

    @Implementation
    protected void close() throws IOException { pdf.close(); }
}
