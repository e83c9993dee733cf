/*
 * Turns plain text into a paginated PDF with the platform PdfDocument and returns how many pages
 * it wrote. Each input line becomes one paragraph; lines starting with "# " or "## " become
 * headings, and each paragraph gets one StaticLayout. Pages are then filled line by line, and
 * every page gets its background, decorations, watermark and footer. For "x / y" numbering, export
 * runs render twice: first into a stream that drops everything, only to count pages, then into the
 * real stream. An optional cover page from drawCover comes first and is left out of the numbering.
 */
package com.example.pdfmaster;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.BidiFormatter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LeadingMarginSpan;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * محرّك تصدير PDF باستخدام StaticLayout،
 * ويدعم في تقرير واحد: تنسيق الهويّة البصرية، ترويسة المستند، أرقام الصفحات
 * (وسط/جانب/س-من-ص)، إطار زخرفي + شريط لوني، علامة مائية قطرية، صفحة غلاف،
 * تكرار عنوان المستند بأعلى الصفحات، وتحرير متقدّم (تباعد/هوامش/محاذاة/تدرّج
 * عناوين). يدعم تنسيقات ثانوية داخل النص بالصيغة: ⟦+6:نص كبير بعد الأساسي
 * ⟧ ⟦-4:نص أصغر⟧.
 */
public final class PdfExporter {

    /**
     * Discards every byte, so the counting pass can run the full layout and write without
     * producing output.
     */
    private static final OutputStream NOWHERE = new OutputStream() {
        @Override public void write(int b) {}
        @Override public void write(byte[] b, int o, int l) {}
    };

    /**
     * Mutable settings read by both render passes and by drawCover. Colours are ARGB ints and
     * sizes are in PDF points; unrecognised pageSize or align strings fall back to A4 and start
     * alignment.
     */
    public static class Options {
        public String title = "";
        public int bg = 0xFFFBF7EE, fg = 0xFF22201A, accent = 0xFFB8892F;
        public float fontSize = 14f, lineSp = 1.45f, paraSp = 6f, margin = 52f; // margin بالنقاط (يُحدّد بـ 20..110)
        public String align = "start";        // start | justify | center
        public boolean indent = false;        // مسافة بادئة للفقرات
        public float headScale = 1f;          // قياس العناوين
        public boolean headAccent = true;     // تلوين العناوين (س1) بلون التمييز
        public String pageSize = "A4";        // A4 | Letter | A5
        public boolean landscape = false;
        public String pageNum = "center";     // center | side | xofy | none
        public boolean headerTitle = false;   // عنوان المستند بأعلى الصفحات الداخلية
        public boolean topBar = true;         // شريط لوني سميك بأعلى الصفحة
        public boolean border = false;        // إطار زخرفي
        public boolean watermark = false;     // علامة مائية قطرية
        public String wmText = "";            // نص العلامة (افتراضي: اسم التطبيق)
        public boolean cover = false;         // صفحة غلاف
        public String titleAlign = "start";   // محاذاة كتلة العنوان
        public String lang = "ar";            // لتاريخ الغلاف ولموضع رقم الصفحة الجانبي
        public String appName = "Qalamyx";
        public Typeface regular = Typeface.DEFAULT;
        public Typeface bold = null;          // null => سمكية مُصطنعة من regular
    }

    /** تُصدِّر النص إلى PDF في المجرى المُعطى، وتُعيد عدد الصفحات (للترقيم "ص / ع"). */
    public static int export(String text, Options o, OutputStream out) throws Exception {
        // With "xofy" and a cover, a counting pass that returns 5 pages gives total 4, because the
        // cover is not numbered. In every other mode total stays 0, and render then prints plain
        // numbers. The returned count includes the cover page.
        int total = "xofy".equals(o.pageNum) ? render(text, o, NOWHERE, 0) - (o.cover ? 1 : 0) : 0;
        return render(text, o, out, total);
    }

    /** تمزج لونين بنسبة ر ∈ [0,1] (0 ⇒ أ، 1 ⇒ ب). */
    private static int mix(int a, int b, float r) {
        // Alpha is dropped and only RGB is blended. For example, red channels 0x22 (34) and 0xFB
        // (251) at r = 0.55 give 34*0.45 + 251*0.55 = 153.35, which rounds to 153.
        return Color.rgb(Math.round(Color.red(a) * (1 - r) + Color.red(b) * r),
                Math.round(Color.green(a) * (1 - r) + Color.green(b) * r),
                Math.round(Color.blue(a) * (1 - r) + Color.blue(b) * r));
    }

    // صيغة تنسيق نصّي داخل الفقرة: ⟦+6:كلمة⟧ أو ⟦-4:حاشية⟧ (حجم خطّ نسبي لحجم الأساس)
    private static SpannableStringBuilder parseRuns(String line, float baseSize) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Group 1 is a signed integer offset and group 2 is the text up to the closing bracket.
        // The brackets and offset are removed, so "a ⟦+6:b⟧" with base 14 becomes "a b", with "b"
        // at size 20.
        Matcher m = Pattern.compile("⟦([-+]?\\d+):([^⟧]*)⟧").matcher(line);
        int last = 0;
        while (m.find()) {
            sb.append(line, last, m.start());
            int s = sb.length();
            sb.append(m.group(2));
            float d = 0;
            // If parsing fails, the offset stays 0 and the run keeps the base size.
            try { d = Float.parseFloat(m.group(1)); } catch (Exception ignored) {}
            // Sizes are floored at 6, so base 14 with offset -10 gives 4, which becomes 6.
            int sz = Math.max(6, Math.round(baseSize + d));
            // An empty run gets no span. With dip = false the size is in canvas units, the same
            // units as the paint's text size.
            if (sb.length() > s) sb.setSpan(new AbsoluteSizeSpan(sz, false), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = m.end();
        }
        // Appends the text after the last marker; an unmatched opening bracket stays as literal
        // text.
        sb.append(line, last, line.length());
        return sb;
    }

    /**
     * Lays out all paragraphs once, then fills pages in one pass. The pair (p, line) carries the
     * position over from one page to the next.
     */
    private static int render(String text, Options o, OutputStream out, int totalPages) throws Exception {
        int pw, ph;
        // Page sizes are in PDF points (1/72 inch).
        switch (o.pageSize) {
            case "Letter": pw = 612; ph = 792; break;
            case "A5": pw = 420; ph = 595; break;
            default: pw = 595; ph = 842; break;
        }
        if (o.landscape) { int t = pw; pw = ph; ph = t; }
        // The margin is clamped to 20..110. For A4 with margin 52, contentW = 595 - 104 = 491.
        float margin = Math.max(20f, Math.min(110f, o.margin));
        int pad = Math.round(margin);
        int contentW = pw - pad * 2;
        boolean english = "en".equals(o.lang);

        // Palette indices: 0 is background, 1 is text, 2 is accent, and 3 is a muted tone (45%
        // text, 55% background) used for the footer, header and watermark.
        int[] co = {o.bg, o.fg, o.accent, mix(o.fg, o.bg, 0.55f)};
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(co[1]); tp.setTextSize(o.fontSize); tp.setTypeface(o.regular);
        TextPaint hp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Paint for the document title: 1.9 times the base size, scaled by headScale, in the
        // accent colour.
        hp.setColor(co[2]); hp.setTextSize(o.fontSize * 1.9f * o.headScale);
        if (o.bold != null) hp.setTypeface(o.bold); else { hp.setTypeface(o.regular); hp.setFakeBoldText(true); }
        TextPaint fp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fp.setColor(co[3]); fp.setTextSize(10f);

        // "justify" keeps ALIGN_NORMAL here; justification is added per body paragraph further
        // down.
        Layout.Alignment al = "center".equals(o.align) ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
        boolean justify = "justify".equals(o.align);
        // The -1 limit keeps trailing empty strings, so blank lines stay as empty paragraphs that
        // take up vertical space. Null text becomes one empty paragraph.
        String[] paras = (text == null ? "" : text.replace("\r\n", "\n")).split("\n", -1);
        StaticLayout[] layouts = new StaticLayout[paras.length];
        int[] kinds = new int[paras.length]; // 0 فقرة، 1 عنوان س1، 2 عنوان س2
        for (int p = 0; p < paras.length; p++) {
            String ln = paras[p];
            if (ln.startsWith("## ")) { kinds[p] = 2; ln = ln.substring(3); }
            else if (ln.startsWith("# ")) { kinds[p] = 1; ln = ln.substring(2); }
            TextPaint lp = tp;
            if (kinds[p] != 0) { // عناوين بقياس مُدرّج، وسمكية لازمة حتى بخطّ عادي
                // Headings copy the body paint so changes to size, colour and weight do not leak
                // into tp. Level 1 is 1.65 times the base size and level 2 is 1.3 times, both
                // times headScale.
                lp = new TextPaint(tp);
                lp.setTextSize(o.fontSize * (kinds[p] == 1 ? 1.65f : 1.3f) * o.headScale);
                if (kinds[p] == 1 && o.headAccent) lp.setColor(co[2]);
                if (o.bold != null) lp.setTypeface(o.bold); else lp.setFakeBoldText(true);
            }
            // Run offsets are added to this paragraph's own size, so inside a heading "+6" is
            // relative to the heading size.
            SpannableStringBuilder sb = parseRuns(ln, lp.getTextSize());
            // Indents only the first line of a non-empty body paragraph, by 1.8 times the font
            // size; wrapped lines get no margin.
            if (kinds[p] == 0 && o.indent && sb.length() > 0)
                sb.setSpan(new LeadingMarginSpan.Standard(Math.round(o.fontSize * 1.8f), 0),
                        0, sb.length(), Spannable.SPAN_PARAGRAPH);
            // FIRSTSTRONG_LTR takes the direction from the first strong character, so an Arabic
            // paragraph runs right to left and ALIGN_NORMAL puts it on the right. Headings use
            // tighter spacing: lineSp 1.45 gives max(1.15, 1.276) = 1.276.
            StaticLayout.Builder b = StaticLayout.Builder.obtain(sb, 0, sb.length(), lp, contentW)
                    .setAlignment(al).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                    .setLineSpacing(0f, kinds[p] == 0 ? o.lineSp : Math.max(1.15f, o.lineSp * 0.88f))
                    .setIncludePad(false);
            if (justify && kinds[p] == 0)
                b.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            layouts[p] = b.build();
        }
        String docTitle = o.title == null ? "" : o.title.trim();
        boolean titleCenter = "center".equals(o.titleAlign);
        StaticLayout docTitleLayout = null;
        int titleBlock = 0;
        if (docTitle.length() > 0) {
            docTitleLayout = StaticLayout.Builder.obtain(docTitle, 0, docTitle.length(), hp, contentW)
                    .setAlignment(titleCenter ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR).setIncludePad(false).build();
            // Reserves space below the title for the accent rule, drawn 10 to 13 points under it,
            // plus a gap.
            titleBlock = docTitleLayout.getHeight() + 26;
        }

        PdfDocument doc = new PdfDocument();
        try {
            int n = 0;
            // The cover takes page number 1, so body PageInfo numbers start at 2.
            if (o.cover) { drawCover(doc, pw, ph, co, o, hp, fp); n = 1; }
            // p is the paragraph index and line is the first undrawn line of that paragraph; both
            // survive across pages so a split paragraph resumes where it stopped.
            int p = 0, line = 0;
            boolean first = true;
            int paraSp = Math.round(o.paraSp);
            // do-while makes sure at least one body page is produced.
            do {
                n++;
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pw, ph, n).create();
                PdfDocument.Page page = doc.startPage(info);
                Canvas c = page.getCanvas();
                // Fills the background first because everything drawn afterwards lies on top of
                // it.
                c.drawColor(co[0]);
                if (o.topBar) {
                    Paint bar = new Paint(); bar.setColor(co[2]);
                    c.drawRect(0, 0, pw, 6, bar);
                }
                if (o.border) {
                    Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bp.setStyle(Paint.Style.STROKE); bp.setColor(co[2]); bp.setStrokeWidth(0.9f);
                    // The frame sits at most 18 points in from the page edge, and at half the
                    // margin when margins are small.
                    float off = Math.min(18f, pad / 2f);
                    c.drawRect(off, off, pw - off, ph - off, bp);
                }
                // The running header appears only from the second body page on. It is cut with an
                // ellipsis to contentW and anchored right when the title is RTL, left otherwise,
                // at y = max(22, pad - 14); with pad 52 that is y = 38.
                if (o.headerTitle && !first && docTitle.length() > 0) {
                    TextPaint hdr = new TextPaint(fp); hdr.setTextSize(9f);
                    CharSequence et = TextUtils.ellipsize(docTitle, hdr, contentW, TextUtils.TruncateAt.END);
                    boolean rtlT = BidiFormatter.getInstance().isRtl(docTitle);
                    hdr.setTextAlign(rtlT ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    c.drawText(et, 0, et.length(), rtlT ? pw - pad : pad,
                            Math.max(22f, pad - 14f), hdr);
                }
                int ytop = pad;
                // The document title and its 60x3 accent rule appear only on the first body page.
                // The rule is centred when titleAlign is "center".
                if (first && docTitleLayout != null) {
                    c.save(); c.translate(pad, ytop);
                    docTitleLayout.draw(c); c.restore();
                    Paint acc = new Paint(); acc.setColor(co[2]);
                    float ax = titleCenter ? (pw / 2f - 30f) : pad;
                    c.drawRect(ax, ytop + docTitleLayout.getHeight() + 10, ax + 60f, ytop + docTitleLayout.getHeight() + 13, acc);
                    ytop += titleBlock;
                }
                // Usable height below ytop, after the bottom margin and 26 points kept clear for
                // the page number.
                int avail = ph - ytop - pad - 26;
                int used = 0;
                // While placed is false, content is always drawn even if it overflows. This
                // guarantees progress so a tall item cannot cause an endless run of empty pages.
                boolean placed = false; // هل رُسم سطر على هذه الصفحة بعد
                // تخطيط الصفحة: لا تُقسم الأسطر بين صفحتين، ولا يُترك عنوان وحيداً بأسفل الصفحة
                while (p < paras.length) {
                    StaticLayout lay = layouts[p];
                    int kind = kinds[p], nl = lay.getLineCount();
                    // Keep-with-next check at the start of a heading. Its cost is the gap above
                    // it, plus up to two of its lines, plus up to two lines of the next paragraph
                    // when the heading has at most two lines. If that does not fit on a page that
                    // already has content, a new page starts. Example: fontSize 14 and level 1
                    // give a gap of round(15.4) = 15.
                    if (line == 0 && kind != 0) {
                        int gapBefore = placed ? Math.round((kind == 1 ? 1.1f : 0.7f) * o.fontSize) : 0;
                        int headCost = gapBefore + lay.getLineBottom(Math.min(2, nl) - 1);
                        if (nl <= 2 && p + 1 < paras.length)
                            headCost += layouts[p + 1].getLineBottom(Math.min(2, layouts[p + 1].getLineCount()) - 1);
                        if (placed && used + headCost > avail) break;
                        used += gapBefore;
                    }
                    boolean paraDone = true;
                    // Lines are never split across pages. The first line that does not fit ends
                    // the page and is saved in line. On an empty page a line is drawn even if it
                    // is taller than avail.
                    for (int l = line; l < nl; l++) {
                        int h = lay.getLineBottom(l) - lay.getLineTop(l);
                        if (used + h > avail && placed) { line = l; paraDone = false; break; }
                        c.save();
                        // Clips to one line's box and shifts so that line's top lands at ytop +
                        // used. The whole layout is drawn, but only line l shows.
                        c.clipRect(pad, ytop + used, pad + contentW, ytop + used + h);
                        c.translate(pad, ytop + used - lay.getLineTop(l));
                        lay.draw(c); c.restore();
                        used += h;
                        placed = true;
                    }
                    if (!paraDone) break;
                    line = 0;
                    // After a heading, adds 0.3 times the font size. After a non-empty body
                    // paragraph, adds paraSp. An empty paragraph adds only its own line height.
                    if (kind != 0) used += Math.round(o.fontSize * 0.3f);
                    else if (lay.getText().length() > 0) used += paraSp;
                    p++;
                }
                // Drawn after the body so it overlays the text, at alpha 30/255 and rotated -30°
                // about the page centre.
                if (o.watermark) {
                    String wm = (o.wmText != null && !o.wmText.trim().isEmpty()) ? o.wmText.trim() : o.appName;
                    Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    wp.setColor(Color.argb(30, Color.red(co[3]), Color.green(co[3]), Color.blue(co[3])));
                    // Size shrinks with text length and is capped at 64. With contentW 491,
                    // "Qalamyx" (7 chars) gives 98.2, so 64; a 20-char text gives about 34.4.
                    wp.setTextSize(Math.min(64f, contentW * 1.4f / Math.max(4, wm.length())));
                    wp.setTextAlign(Paint.Align.CENTER); wp.setTypeface(o.regular);
                    c.save(); c.rotate(-30f, pw / 2f, ph / 2f);
                    c.drawText(wm, pw / 2f, ph / 2f, wp); c.restore();
                }
                if (!"none".equals(o.pageNum)) {
                    // The cover is excluded, so the first body page shows 1. In the counting pass
                    // totalPages is 0, so only the plain number is drawn.
                    int shownPage = n - (o.cover ? 1 : 0);
                    String pn = String.valueOf(shownPage);
                    if ("xofy".equals(o.pageNum) && totalPages > 0)
                        pn = shownPage + " / " + totalPages;
                    TextPaint np = new TextPaint(fp);
                    if ("side".equals(o.pageNum)) {
                        // In "side" mode, English puts the number in the right corner; any other
                        // language puts it on the left.
                        np.setTextAlign(english ? Paint.Align.RIGHT : Paint.Align.LEFT);
                        c.drawText(pn, english ? pw - pad : pad, ph - 24, np);
                    } else {
                        np.setTextAlign(Paint.Align.CENTER);
                        c.drawText(pn, pw / 2f, ph - 24, np);
                    }
                }
                doc.finishPage(page);
                first = false;
            } while (p < paras.length);
            // Writes only after every page is finished. The returned count includes the cover, and
            // the document is closed in finally even if writing fails.
            doc.writeTo(out);
            return n;
        } finally { doc.close(); }
    }

    /**
     * Builds page 1 with a double accent frame (34 and 42 points in) and the title centred on 42%
     * of the page height. Under the title go two short rules with a diamond, then today's
     * long-form date, then the app name near the bottom.
     */
    private static void drawCover(PdfDocument doc, int pw, int ph, int[] co, Options o, TextPaint hp, TextPaint fp) {
        PdfDocument.PageInfo ci = new PdfDocument.PageInfo.Builder(pw, ph, 1).create();
        PdfDocument.Page cp = doc.startPage(ci);
        Canvas cc = cp.getCanvas();
        cc.drawColor(co[0]);
        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame.setStyle(Paint.Style.STROKE); frame.setColor(co[2]); frame.setStrokeWidth(1.4f);
        cc.drawRect(34, 34, pw - 34, ph - 34, frame);
        frame.setStrokeWidth(0.5f);
        cc.drawRect(42, 42, pw - 42, ph - 42, frame);
        Paint acc = new Paint(Paint.ANTI_ALIAS_FLAG); acc.setColor(co[2]);
        String title = o.title == null ? "" : o.title.trim();
        // The paint copies hp's accent colour and weight, but its size comes straight from
        // fontSize, so headScale does not affect the cover.
        TextPaint tp = new TextPaint(hp); tp.setTextSize(o.fontSize * 1.9f * 1.35f);
        // Width pw - 150, translated by 75 below, centres the text block horizontally with 75
        // points on each side.
        StaticLayout tl = StaticLayout.Builder.obtain(title, 0, title.length(), tp, pw - 150)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setLineSpacing(0f, 1.25f).setIncludePad(false).build();
        float ty = ph * 0.42f - tl.getHeight() / 2f;
        cc.save(); cc.translate(75, ty); tl.draw(cc); cc.restore();
        float ay = ty + tl.getHeight() + 30;
        cc.drawRect(pw / 2f - 70, ay - 0.5f, pw / 2f - 12, ay + 0.5f, acc);
        cc.drawRect(pw / 2f + 12, ay - 0.5f, pw / 2f + 70, ay + 0.5f, acc);
        Path dm = new Path();
        dm.moveTo(pw / 2f, ay - 5); dm.lineTo(pw / 2f + 5, ay); dm.lineTo(pw / 2f, ay + 5); dm.lineTo(pw / 2f - 5, ay); dm.close();
        cc.drawPath(dm, acc);
        // Only "en" gives an English date; any other lang value formats it in Arabic.
        String date = DateFormat.getDateInstance(DateFormat.LONG,
                "en".equals(o.lang) ? Locale.ENGLISH : new Locale("ar")).format(new Date());
        TextPaint dp = new TextPaint(fp); dp.setTextSize(13f); dp.setTextAlign(Paint.Align.CENTER);
        cc.drawText(date, pw / 2f, ay + 40f, dp);
        TextPaint brand = new TextPaint(fp); brand.setTextAlign(Paint.Align.CENTER); brand.setTextSize(10f);
        brand.setLetterSpacing(0.25f);
        cc.drawText(o.appName, pw / 2f, ph - 62, brand);
        doc.finishPage(cp);
    }
}
