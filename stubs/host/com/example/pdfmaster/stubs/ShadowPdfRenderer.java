/*
 * Stand-in for the host's android.graphics.pdf.PdfRenderer, which has no native code under
 * Robolectric: a shadow registered for every run (robolectric.properties) that opens the file
 * with Apache PDFBox. An encrypted file fails to open, as it does on a device.
 */
package com.example.pdfmaster.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the whole file into one PDFBox document that every page opened from it shares, taking each
 * page's size from its crop box. render scales the page to the bitmap's width and ignores the
 * clip, matrix and mode that Android's PdfRenderer applies. openPage allows several open pages,
 * where Android throws while one is open.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument pdf;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        pdf = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getPageCount() { return pdf.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        ShadowPage sp = Shadow.extract(page);
        sp.pdf = pdf;
        sp.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException { pdf.close(); }

    /** One page: its size in points, and render that paints it into the given Bitmap at its size. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        PDDocument pdf;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        private PDRectangle box() { return pdf.getPage(index).getCropBox(); }

        @Implementation
        protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(box().getHeight()); }

        @Implementation
        protected void render(Bitmap dest, Rect destClip, Matrix transform, int renderMode) throws IOException {
            BufferedImage img = new PDFRenderer(pdf).renderImage(index, dest.getWidth() / box().getWidth(), ImageType.RGB);
            int w = Math.min(img.getWidth(), dest.getWidth()), h = Math.min(img.getHeight(), dest.getHeight());
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            dest.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {}
    }
}
