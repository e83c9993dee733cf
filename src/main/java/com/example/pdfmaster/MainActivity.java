/*
 * Hosts a full-screen WebView that loads the bundled index.html and exposes a Bridge object to its
 * JavaScript as "Android". Most features are reached through bridge methods called from the page.
 * Quick calls return a JSON string with an ok flag. Slow work (AI requests, OCR, cloud sync,
 * building a PDF from images) runs on a new thread and reports back through js(), which evaluates
 * a window callback such as onAiResult, onCloud, onOcrResult or onImagesPdf on the UI thread.
 * Exports are first written under a unique name in the cache "exports" folder, then copied to
 * public storage by saveToDownloads or saveFile; the returned path and ref let later calls rename,
 * delete, share or open both copies. Picked or captured images arrive in onActivityResult and
 * either go to OCR or collect in pendingImages until imagesToPdf uses them.
 */
package com.example.pdfmaster;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * القشرة: تحمل واجهة الـ WebView (assets/index.html)، وتجسور:
 *  - Android.exportPdf(text, optionsJson) → ملف PDF محلي بالعربية
 *  - Android.sharePdf(path) / Android.openPdf(path)
 *  - Android.copy / paste / toastMsg / tick
 */
public class MainActivity extends Activity {

    /**
     * The only WebView. It is created in onCreate and used by every js() call and by back
     * handling, so bridge callbacks rely on onCreate having already run.
     */
    private WebView web;
    /**
     * Text from an ACTION_SEND intent that is waiting to reach the page. handleIntent sets it, and
     * it is reset to null once delivered: in onPageFinished on a cold start, or straight away in
     * onNewIntent when the page is already loaded.
     */
    private String sharedText = null;

    /** عميل Firebase: Auth + Firestore REST → المزامنة */
    private CloudAuth cloud;

    /* صور OCR + PDF من صور */
    private final java.util.List<Uri> pendingImages = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /**
     * The camera output file. startCapture assigns a fresh timestamped file, and onActivityResult
     * reads it only if the file exists, so a cancelled capture gives nothing to process.
     */
    private File captureFile = null;
    /**
     * Keeps the mode passed to captureImage while the camera activity runs: "pdf" queues the photo
     * in pendingImages, and any other value sends it to OCR.
     */
    private String captureMode = "ocr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar, navigation bar, WebView and root share one dark color, so no light strip
        // shows around the page while it loads or inside the inset padding.
        getWindow().setStatusBarColor(Color.parseColor("#12100E"));
        getWindow().setNavigationBarColor(Color.parseColor("#12100E"));

        // Created before the bridge is registered, because cloudState, cloudSignIn and
        // cloudRequest use cloud without a null check.
        cloud = new CloudAuth(this);

        // Runs before the page loads, so later calls from protectPdf, mergePdfs and pdfToImages
        // find PdfTools already initialized.
        PdfTools.init(this); /* تهيئة أدوات PDF */

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#12100E"));
        // The inset padding below is applied to this root FrameLayout, not to the WebView. The
        // WebView is therefore shrunk by the padding rather than drawing under the bars.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#12100E"));
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        /* إدراج النظام: نبعد محتوى الـ WebView عن شريط الحالة وأزرار التنقّل
           ولوحة المفاتيح ونتوء الشاشة. */
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, wi) -> {
            // Takes the union of system bar, keyboard and cutout insets, so an open keyboard also
            // pushes the page up. Returning CONSUMED keeps these insets from reaching the WebView,
            // which would otherwise pad itself a second time.
            androidx.core.graphics.Insets b = wi.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.ime()
                            | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });

        /* مستقبل رجوع النظام (إيماءة/زر) — يُمرَّر لدالة موحّدة تسأل الـ JS:
           إن لم تعالجه الواجهة يُنهى النشاط. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, the system back gesture goes to this callback. onBackPressed
            // below reaches the same handleBack path.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);   // الواجهة تعمل محلياً (bundled assets)
        s.setDomStorageEnabled(true);   // حفظ إعدادات المحرر
        s.setAllowFileAccess(false);    // لا وصول للملفات النظامية
        // Fixes text zoom at 100 percent so the system font-size setting does not rescale the
        // editor layout.
        s.setTextZoom(100);

        // onPageFinished handles a share on cold start. Text captured by handleIntent before
        // loadUrl can only be delivered once the page, and its onSharedText, exist.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                /* نص مُشارك من تطبيق آخر يُسلَّم للواجهة بعد تحميلها */
                if (sharedText != null) {
                    // JSONObject.quote turns the text into a valid JavaScript string literal, so
                    // any quotes, backslashes or newlines stay inside the argument. The
                    // window.onSharedText guard makes the call do nothing if the page defines no
                    // handler.
                    view.evaluateJavascript("window.onSharedText && onSharedText(" + JSONObject.quote(sharedText) + ")", null);
                    sharedText = null;
                }
            }
        });
        // Each public @JavascriptInterface method of Bridge becomes callable from the page as
        // Android.name(...). These calls arrive on a WebView background thread, which is why
        // Bridge methods that touch views or start activities wrap the work in runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "Android");

        // Read before loadUrl, so sharedText is already set when onPageFinished fires.
        handleIntent(getIntent());
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        // When the activity is already running, the page is normally loaded, so the text is pushed
        // at once instead of waiting for onPageFinished.
        if (sharedText != null) {
            web.evaluateJavascript("window.onSharedText && onSharedText(" + JSONObject.quote(sharedText) + ")", null);
            sharedText = null;
        }
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEND is handled; other actions leave sharedText unchanged. A send without
        // EXTRA_TEXT sets it to null, which skips delivery.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
    }

    /** زر الرجوع في الجهاز: يُمرَّر للواجهة (إغلاق مودال أو رجوع شاشة) */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /** يسأل الواجهة: هل عالجت الرجوع؟ لا → يُنهى النشاط */
    private void handleBack() {
        // The script result comes back JSON-encoded, so a true from the page arrives as the string
        // "true". Anything else, including "null" when onBack is missing or returns nothing,
        // finishes the activity.
        web.evaluateJavascript("window.onBack ? onBack() : false", v -> {
            if (!"true".equals(v)) finish();
        });
    }

    /** نداء للواجهة من خيط واجهة المستخدم */
    private void js(final String code) {
        // evaluateJavascript must run on the UI thread. js() is called both from worker threads
        // and from onActivityResult, so every call is posted through runOnUiThread.
        runOnUiThread(() -> web.evaluateJavascript(code, null));
    }

    /** جسر JS ← Java */
    public class Bridge {

        /**
         * Builds a PDF from the text and an options JSON, and returns the result synchronously as
         * a JSON string. An option missing from the JSON takes the default shown. Colors fall back
         * to the Options field's own initial value through color(). On any throwable the result is
         * ok false, with the exception text as error.
         */
        @JavascriptInterface
        public String exportPdf(String text, String optionsJson) {
            try {
                // A malformed optionsJson throws here and ends in the catch, so the page gets ok
                // false rather than a crash.
                JSONObject o = new JSONObject(optionsJson);

                PdfExporter.Options opt = new PdfExporter.Options();
                opt.title = o.optString("title", "");
                opt.bg = color(o, "bg", opt.bg);
                opt.fg = color(o, "fg", opt.fg);
                opt.accent = color(o, "accent", opt.accent);
                opt.fontSize = (float) o.optDouble("fontSize", 14);
                opt.lineSp = (float) o.optDouble("lineSp", 1.45);
                opt.paraSp = (float) o.optDouble("paraSp", 6);
                opt.margin = (float) o.optDouble("margin", 52);
                opt.align = o.optString("align", "start");
                opt.indent = o.optBoolean("indent", false);
                opt.headScale = (float) o.optDouble("headScale", 1.0);
                opt.headAccent = o.optBoolean("headAccent", true);
                opt.pageSize = o.optString("pageSize", "A4");
                opt.landscape = o.optBoolean("landscape", false);
                opt.pageNum = o.optString("pageNum", "center");
                opt.headerTitle = o.optBoolean("headerTitle", false);
                opt.topBar = o.optBoolean("topBar", true);
                opt.border = o.optBoolean("border", false);
                opt.watermark = o.optBoolean("watermark", false);
                opt.wmText = o.optString("wmText", "");
                opt.cover = o.optBoolean("cover", false);
                opt.titleAlign = o.optString("titleAlign", "start");
                opt.lang = o.optString("lang", "ar");
                // The application name given to the exporter comes from resources, not from the
                // page.
                opt.appName = getString(R.string.app_name);
                // If the font id is unknown or a font file fails to load, applyFont leaves
                // opt.regular and opt.bold as they were.
                applyFont(opt, o.optString("font", "tajawal"));

                /* اسم الملف: مخصّص → عنوان → افتراضي، مع تنظيف ومنع التصادم */
                String base = cleanName(o.optString("fileName", ""));
                // Name fallback example: a fileName of "  Report.PDF " cleans to "Report". A name
                // that cleans to empty, such as "???", falls back to the cleaned title, and then
                // to "document".
                if (base.isEmpty()) base = cleanName(opt.title);
                if (base.isEmpty()) base = "document";
                File dir = new File(getCacheDir(), "exports");
                dir.mkdirs();
                String name = base + ".pdf";
                File out = new File(dir, name);
                int dup = 2;
                // Collision loop: if "Report.pdf" exists, the next export becomes "Report
                // (2).pdf", then "Report (3).pdf", so an existing export is never overwritten.
                // uniqueExport, pullFile and buildImagesPdf use the same pattern.
                while (out.exists()) { name = base + " (" + dup + ").pdf"; out = new File(dir, name); dup++; }

                int pages;
                try (OutputStream os = new FileOutputStream(out)) {
                    // The try-with-resources closes the stream before out.length() and
                    // saveToDownloads read the file, so both see every byte.
                    pages = PdfExporter.export(text, opt, os);
                }

                /* نسخة في Downloads/Qalamyx */
                String[] saved = saveToDownloads(out, name);

                // saved[0] is a display label and saved[1] is the content URI or file path. Both
                // are empty strings when the public copy failed; the cache copy at path still
                // exists and ok stays true.
                JSONObject r = new JSONObject();
                r.put("ok", true);
                r.put("path", out.getAbsolutePath());
                r.put("name", name);
                r.put("pages", pages);
                r.put("size", out.length());
                r.put("saved", saved[0]);
                r.put("ref", saved[1]);
                return r.toString();
            } catch (Throwable e) {
                try {
                    // The inner try guards only the JSON building; the literal string is the last
                    // fallback.
                    return new JSONObject().put("ok", false).put("error", String.valueOf(e)).toString();
                } catch (Exception ignore) { return "{\"ok\":false}"; }
            }
        }

        /** إعادة تسمية ملف PDF موجود: المسار + المرجع المحفوظ في Downloads */
        @JavascriptInterface
        public String renamePdf(String path, String ref, String newName) {
            // Renames both copies made by an export. The cache file is renamed first, and a
            // failure there returns RENAME before the public copy is touched. ref then picks the
            // branch: a content URI gets a new MediaStore display name, and any other non-empty
            // ref is treated as a file path and renamed in its own folder.
            try {
                String base = cleanName(newName);
                // A name that cleans to empty returns EMPTY, and no file is touched.
                if (base.isEmpty()) return new JSONObject().put("ok", false).put("error", "EMPTY").toString();
                File old = new File(path);
                File dir = old.getParentFile();
                String fin = base + ".pdf";
                File out = new File(dir, fin);
                int dup = 2;
                // Unlike exportPdf, this loop stops when the candidate is the file itself.
                // Renaming "a.pdf" to "a" therefore keeps "a.pdf" rather than producing "a
                // (2).pdf".
                while (out.exists() && !out.equals(old)) { fin = base + " (" + dup + ").pdf"; out = new File(dir, fin); dup++; }

                /* 1) نسخة المشاركة: إعادة تسمية داخل مجلد exports */
                if (!out.equals(old) && !old.renameTo(out))
                    return new JSONObject().put("ok", false).put("error", "RENAME").toString();

                /* 2) نسخة Downloads المحفوظة: تحديث الاسم المعروض (ref = uri أو مسار) */
                String newRef = ref, savedLabel = "";
                // For a content URI, newRef stays the same URI and only the display name changes,
                // to fin. fin carries the same collision suffix as the cache file, so both copies
                // get one name.
                if (ref != null && ref.startsWith("content://")) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fin);
                    getContentResolver().update(Uri.parse(ref), cv, null, null);
                    savedLabel = "Downloads/Qalamyx/" + fin;
                } else if (ref != null && !ref.isEmpty()) {
                    File of = new File(ref), nf = new File(of.getParentFile(), fin);
                    // If the path rename fails or the file is gone, newRef keeps the old ref and
                    // savedLabel stays empty. ok is still true, because the cache rename
                    // succeeded.
                    if (of.exists() && of.renameTo(nf)) { newRef = nf.getAbsolutePath(); savedLabel = newRef; }
                }

                return new JSONObject()
                        .put("ok", true).put("name", fin).put("path", out.getAbsolutePath())
                        .put("ref", newRef).put("saved", savedLabel).toString();
            } catch (Throwable e) {
                try { return new JSONObject().put("ok", false).put("error", String.valueOf(e)).toString(); }
                catch (Exception ig) { return "{\"ok\":false}"; }
            }
        }

        /** حذف ملف PDF (المجلد المؤقت + نسخة Downloads) */
        @JavascriptInterface
        public String deletePdf(String path, String ref) {
            // ok starts true and turns false on any failed deletion, so the page sees false if
            // either copy could not be removed. A missing cache file or an empty ref counts as
            // success.
            try {
                boolean ok = true;
                File f = new File(path);
                if (f.exists()) ok = f.delete();
                if (ref != null && ref.startsWith("content://")) {
                    // A failing MediaStore delete is caught here so that ok is still returned; the
                    // row count that delete returns is not checked.
                    try { getContentResolver().delete(Uri.parse(ref), null, null); } catch (Throwable ignore) { ok = false; }
                } else if (ref != null && !ref.isEmpty()) {
                    File sf = new File(ref); if (sf.exists() && !sf.delete()) ok = false;
                }
                return new JSONObject().put("ok", ok).toString();
            } catch (Throwable e) { return "{\"ok\":false}"; }
        }

        /** يفتح نافذة المشاركة لملف PDF */
        @JavascriptInterface
        public void sharePdf(String path) {
            // The cache path is wrapped in a FileProvider content URI with a temporary read grant,
            // so the receiving app can read a file in private storage. getUriForFile throws for
            // paths outside the provider's configured roots, which ends in the toast.
            runOnUiThread(() -> {
                try {
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", new File(path));
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "مشاركة"));
                } catch (Throwable e) {
                    toast("تعذر المشاركة");
                }
            });
        }

        /** يفتح الملف في أي عارض PDF متاح */
        @JavascriptInterface
        public void openPdf(String path) {
            // Uses the same URI and read grant as sharePdf, but with ACTION_VIEW and the PDF type.
            // When no app can handle it, startActivity throws and the toast is shown.
            runOnUiThread(() -> {
                try {
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", new File(path));
                    Intent v = new Intent(Intent.ACTION_VIEW);
                    v.setDataAndType(uri, "application/pdf");
                    v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(v);
                } catch (Throwable e) {
                    toast("لا يوجد تطبيق لفتح PDF");
                }
            });
        }

        @JavascriptInterface
        public void tick() {
            // The haptic call touches the view, so it is posted to the UI thread.
            runOnUiThread(() -> web.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY));
        }

        /* ====== صور OCR + PDF من صور (ميزتا الكاميرا) ====== */

        /** هل الذكاء الاصطناعي مهيّأ؟ */
        @JavascriptInterface
        public boolean aiReady() {
            // Lets the page check whether AppConfig reports AI as ready.
            return AppConfig.aiReady();
        }

        @JavascriptInterface
        public void pickImage(String mode) {
            // startPick and startCapture start activities, so they are posted to the UI thread.
            // Their results come back in onActivityResult.
            runOnUiThread(() -> startPick(mode));
        }

        @JavascriptInterface
        public void captureImage(String mode) {
            runOnUiThread(() -> startCapture(mode));
        }

        @JavascriptInterface
        public void imagesToPdf(String fileName) {
            // Returns at once: buildImagesPdf runs on its own thread and reports through
            // onImagesPdf.
            buildImagesPdf(fileName);
        }

        @JavascriptInterface
        public void clearImages() {
            // pendingImages is a synchronized list, so a clear from the bridge thread does not
            // clash with adds in onActivityResult. A build already running works on its own copy.
            pendingImages.clear();
        }

        /** يحفظ النتيجة في Downloads ويُرجع لها مسار+مرجع */
        private JSONObject fileResult(File out, String name, String mime, int pages) throws Exception {
            // Unlike exportPdf, the public copy is made by saveFile with the caller's MIME type
            // into Downloads, not Pictures.
            String[] saved = saveFile(out, name, mime, false);
            return new JSONObject()
                    .put("ok", true).put("path", out.getAbsolutePath()).put("name", name)
                    .put("pages", pages).put("size", out.length())
                    .put("saved", saved[0]).put("ref", saved[1]);
        }

        /**
         * Returns either the given fixed code or the throwable text. Callers pass null for e when
         * they give a code.
         */
        private String err(Throwable e, String code) {
            try {
                return new JSONObject().put("ok", false)
                        .put("error", code != null ? code : String.valueOf(e)).toString();
            } catch (Exception ig) { return "{\"ok\":false}"; }
        }

        /**
         * Example: base "merged" with ext ".pdf" tries merged.pdf, then "merged (2).pdf", and so
         * on. It returns a file that did not exist when checked, and does not create it.
         */
        private File uniqueExport(String base, String ext) {
            File dir = new File(getCacheDir(), "exports");
            dir.mkdirs();
            File out = new File(dir, base + ext);
            int i = 2;
            while (out.exists()) { out = new File(dir, base + " (" + i + ")" + ext); i++; }
            return out;
        }

        /** حماية بكلمة مرور */
        @JavascriptInterface
        public String protectPdf(String path, String password, String fileName) {
            // A password that is null or shorter than four characters returns SHORT before any
            // file is created.
            try {
                if (password == null || password.length() < 4) return err(null, "SHORT");
                String base = cleanName(fileName);
                if (base.isEmpty()) base = "document";
                File out = uniqueExport(base, ".pdf");
                PdfTools.protect(new File(path), out, password);
                // The page count comes from reading back the file just written.
                return fileResult(out, out.getName(), "application/pdf", PdfTools.pageCount(out)).toString();
            } catch (Throwable e) { return err(e, null); }
        }

        /** دمج عدة ملفات: المسارات تصل كمصفوفة JSON */
        @JavascriptInterface
        public String mergePdfs(String pathsJson, String fileName) {
            try {
                org.json.JSONArray arr = new org.json.JSONArray(pathsJson);
                java.util.List<File> ins = new java.util.ArrayList<>();
                // A pathsJson that is not a JSON array throws into the catch. With fewer than two
                // entries the call returns FEW. Files are passed to merge in the order listed.
                for (int i = 0; i < arr.length(); i++) ins.add(new File(arr.getString(i)));
                if (ins.size() < 2) return err(null, "FEW");
                String base = cleanName(fileName);
                if (base.isEmpty()) base = "merged";
                File out = uniqueExport(base, ".pdf");
                PdfTools.merge(ins, out);
                return fileResult(out, out.getName(), "application/pdf", PdfTools.pageCount(out)).toString();
            } catch (Throwable e) { return err(e, null); }
        }

        /** تحويل صفحات PDF لصور → تُحفظ في Pictures/Qalamyx */
        @JavascriptInterface
        public String pdfToImages(String path, String fileName) {
            try {
                String base = cleanName(fileName);
                if (base.isEmpty()) base = "page";
                File dir = new File(getCacheDir(), "imgs");
                // PdfTools.toImages gets the cache "imgs" folder and the cleaned base name. Each
                // file it returns is copied to public Pictures, and its temporary copy is then
                // deleted.
                File[] pages = PdfTools.toImages(new File(path), dir, base);
                String last = "";
                for (File f : pages) {
                    /* تُحفظ كل صورة ثم تُحذف نسختها المؤقتة؛ يُعاد موضع الأخيرة */
                    String[] saved = saveFile(f, f.getName(), "image/png", true);
                    // Only the last label is kept. On Android 10 and later, a Pictures label is
                    // just the folder, so it is the same for every page. With no pages, saved
                    // stays empty and count is 0.
                    last = saved[0];
                    f.delete();
                }
                return new JSONObject().put("ok", true).put("count", pages.length)
                        .put("saved", last).toString();
            } catch (Throwable e) { return err(e, null); }
        }

        /** تصدير DOCX بنفس خيارات PDF */
        @JavascriptInterface
        public String exportDocx(String text, String optionsJson) {
            try {
                JSONObject o = new JSONObject(optionsJson);
                DocxExporter.Opts opt = new DocxExporter.Opts();
                opt.title = o.optString("title", "");
                String f = o.optString("font", "tajawal");
                // Maps editor font ids to fonts that word processors commonly have: amiri to Times
                // New Roman, lora to Georgia, and anything else to Arial.
                opt.font = "amiri".equals(f) ? "Times New Roman"
                        : "lora".equals(f) ? "Georgia" : "Arial";
                // Font size and margin are rounded to whole points, so a font size of 14.6 becomes
                // 15.
                opt.sizePt = (int) Math.round(o.optDouble("fontSize", 14));
                opt.fg = o.optString("fg", "#222222");
                opt.accent = o.optString("accent", "#B8892F");
                opt.lineSp = (float) o.optDouble("lineSp", 1.5);
                opt.paraSp = (float) o.optDouble("paraSp", 6);
                opt.marginPt = (int) Math.round(o.optDouble("margin", 52));
                opt.align = o.optString("align", "start");
                opt.indent = o.optBoolean("indent", false);
                opt.headScale = (float) o.optDouble("headScale", 1.0);
                opt.pageSize = o.optString("pageSize", "A4");
                opt.landscape = o.optBoolean("landscape", false);
                // Any pageNum value except "none" turns page numbers on. Only a titleAlign of
                // "center" centers the title.
                opt.pageNum = !"none".equals(o.optString("pageNum", "center"));
                opt.titleCenter = "center".equals(o.optString("titleAlign", "start"));
                /* لون النص الفاتح يُحوَّل لأسود */
                try {
                    int c = Color.parseColor(opt.fg);
                    // Worked luminance: for fg #F0F0F0 each channel is 240, so lum = 240/255 ≈
                    // 0.94, which is above 0.6, and the text color becomes black. For #222222, lum
                    // = 34/255 ≈ 0.13, and the color is kept. An fg that cannot be parsed is kept
                    // as given.
                    double lum = (0.299 * Color.red(c)
                            + 0.587 * Color.green(c)
                            + 0.114 * Color.blue(c)) / 255;
                    if (lum > 0.6) opt.fg = "#000000";
                } catch (Throwable ig) {}

                String base = cleanName(o.optString("fileName", ""));
                if (base.isEmpty()) base = cleanName(opt.title);
                // Uses the cleaned fileName, then the cleaned title, then "document", with the
                // same collision suffix, and a .docx extension.
                File out = uniqueExport(base.isEmpty() ? "document" : base, ".docx");
                try (OutputStream os = new FileOutputStream(out)) {
                    DocxExporter.export(text, opt, os);
                }
                // The page count is passed as 0 because none is computed for DOCX.
                return fileResult(out, out.getName(),
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 0).toString();
            } catch (Throwable e) { return err(e, null); }
        }

        /** فتح ملف في تطبيقه (Word/Excel…) */
        @JavascriptInterface
        public void openFile(String path, String mime) {
            // Works like openPdf but with the caller's MIME type, so any exported type can be
            // opened.
            runOnUiThread(() -> {
                try {
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", new File(path));
                    Intent v = new Intent(Intent.ACTION_VIEW);
                    v.setDataAndType(uri, mime);
                    v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(v);
                } catch (Throwable e) { toast("لا يوجد تطبيق لفتح هذا الملف"); }
            });
        }

        /** مشاركة ملف */
        @JavascriptInterface
        public void shareFile(String path, String mime) {
            // Works like sharePdf, but the caller's MIME type goes on the send intent.
            runOnUiThread(() -> {
                try {
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", new File(path));
                    Intent s = new Intent(Intent.ACTION_SEND);
                    s.setType(mime);
                    s.putExtra(Intent.EXTRA_STREAM, uri);
                    s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(s, "مشاركة"));
                } catch (Throwable e) { toast("تعذرت المشاركة"); }
            });
        }

        /* ====== المزامنة (Firebase: Auth + Firestore REST) ====== */

        @JavascriptInterface
        public boolean cloudReady() { return AppConfig.cloudReady(); }

        /**
         * Returns CloudAuth's state string as it stands.
         */
        @JavascriptInterface
        public String cloudState() { return cloud.state(); }

        @JavascriptInterface
        public void cloudSignIn() {
            // signIn receives the activity and a callback. Each message passed to the callback is
            // forwarded, quoted, to the page's onSignIn.
            runOnUiThread(() -> cloud.signIn(MainActivity.this,
                msg -> js("window.onSignIn && onSignIn(" + JSONObject.quote(msg) + ")")));
        }

        /**
         * Called directly on the bridge thread, not posted to the UI thread.
         */
        @JavascriptInterface
        public void cloudSignOut() { cloud.signOut(); }

        /** طلب Firestore عام: الرد يعود للواجهة عبر onCloud */
        @JavascriptInterface
        public void cloudRequest(String callId, String method, String path, String body) {
            // Each call gets a new thread so the bridge is not blocked. callId lets the page match
            // the onCloud reply to its request, since replies from parallel threads may arrive in
            // any order. An empty body is sent as null.
            new Thread(() -> {
                String r = cloud.firestore(method, path,
                        (body == null || body.isEmpty()) ? null : body);
                // r is passed as a quoted string, so the page receives the reply JSON as text and
                // parses it itself.
                js("window.onCloud && onCloud(" + JSONObject.quote(callId)
                    + "," + JSONObject.quote(r) + ")");
            }).start();
        }

        /** حذف الحساب: النتيجة تعود بصيغة {code,body} عبر onCloud */
        @JavascriptInterface
        public void cloudDeleteAccount(String callId) {
            new Thread(() -> {
                // deleteAccount returns only a boolean, so the reply is reduced to code 200 or 500
                // with an empty body, in the {code,body} shape of the other onCloud replies.
                boolean ok = cloud.deleteAccount();
                js("window.onCloud && onCloud(" + JSONObject.quote(callId) + "," +
                   JSONObject.quote("{\"code\":" + (ok ? 200 : 500) + ",\"body\":\"\"}") + ")");
            }).start();
        }

        /** هل الملف موجود محلياً؟ */
        @JavascriptInterface
        public boolean fileExists(String path) {
            // A null or empty path returns false without touching the file system.
            return path != null && !path.isEmpty() && new File(path).exists();
        }

        /* ====== الملفات الثقيلة (Chunked) ======
           الملف يُقطَّع لقطع Base64، وكل قطعة مستند Firestore بمعرّف
           "<fileId>_<رقم القطعة>". النتيجة تعود للواجهة عبر onCloud. */

        /** رفع ملف محلي على قطع */
        @JavascriptInterface
        public void cloudFilePush(String callId, String fileId, String localPath) {
            // Any exception from pushFile becomes a code-0 reply, so onCloud is still called for
            // this callId.
            new Thread(() -> {
                String r;
                try {
                    r = pushFile(fileId, localPath);
                } catch (Throwable e) {
                    r = cloudReply(0, String.valueOf(e));
                }
                js("window.onCloud && onCloud(" + JSONObject.quote(callId)
                    + "," + JSONObject.quote(r) + ")");
            }).start();
        }

        /** تنزيل ملف سحابي: تُلصَق القطع بالترتيب ويُحفظ في Downloads/Qalamyx */
        @JavascriptInterface
        public void cloudFilePull(String callId, String fileId, int n, String name, long expect) {
            // n and expect are used as given. pullFile checks the size only when expect is
            // positive.
            new Thread(() -> {
                String r;
                try {
                    r = pullFile(fileId, n, name, expect);
                } catch (Throwable e) {
                    r = cloudReply(0, String.valueOf(e));
                }
                js("window.onCloud && onCloud(" + JSONObject.quote(callId)
                    + "," + JSONObject.quote(r) + ")");
            }).start();
        }

        /** حذف قطع الملف السحابي؛ القطعة المفقودة (404) لا تُعدّ خطأ */
        @JavascriptInterface
        public void cloudFileDelete(String callId, String fileId, int n) {
            new Thread(() -> {
                // Starts as success and deletes chunks 0 to n−1 in order. It stops at the first
                // chunk whose reply is neither 2xx nor 404, or whose call throws, and later chunks
                // are left in place. An n of zero or below replies success at once.
                String result = cloudReply(200, "");
                int i = 0;
                while (i < n) {
                    try {
                        JSONObject r = new JSONObject(
                            cloud.firestore("DELETE", "users/{uid}/fchunks/" + fileId + "_" + i, null));
                        int c = r.optInt("code");
                        // A 404 counts as done, so repeating a delete after a partial one can
                        // still finish.
                        if ((c >= 200 && c < 300) || c == 404) { i++; continue; }
                        result = r.toString();
                    } catch (Throwable e) {
                        result = cloudReply(0, String.valueOf(e));
                    }
                    break;
                }
                js("window.onCloud && onCloud(" + JSONObject.quote(callId)
                    + "," + JSONObject.quote(result) + ")");
            }).start();
        }

        @JavascriptInterface
        public String appName() {
            // The same resource name that exportPdf passes to the PDF exporter.
            return getString(R.string.app_name);
        }

        @JavascriptInterface
        public String paste() {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // coerceToText turns a non-text clip, such as a URI, into text. An empty clipboard
                // or any failure returns "".
                if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                    CharSequence cs = cm.getPrimaryClip().getItemAt(0).coerceToText(MainActivity.this);
                    return cs != null ? cs.toString() : "";
                }
            } catch (Throwable ignored) {}
            return "";
        }

        @JavascriptInterface
        public void copy(String text) {
            // The clipboard write runs on the UI thread. The toast that confirms the copy is shown
            // even when no clipboard service was found.
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
                toast("تم النسخ");
            });
        }

        /**
         * Passes straight to toast, which posts to the UI thread itself.
         */
        @JavascriptInterface
        public void toastMsg(String msg) { toast(msg); }

        /**
         * طلب ذكاء اصطناعي. المفتاح لا يُرسل للواجهة إطلاقاً.
         * الرد يعود غير متزامن عبر onAiResult.
         */
        @JavascriptInterface
        public void aiRequest(String callId, String system, String userText) {
            // Runs off the bridge thread, and reply is called once for each callId: with the text
            // on success, with the AiError code, or with OFFLINE for any other throwable,
            // including bad JSON in a reply.
            new Thread(() -> {
                try {
                    /* الوكيل إن كان له عنوان، وإلا الاستدعاء المباشر من الجهاز */
                    String out = AppConfig.aiProxy().isEmpty() ? callGemini(system, userText)
                                                      : callProxy(system, userText);
                    reply(callId, true, out);
                } catch (AiError ae) {
                    reply(callId, false, ae.code);
                } catch (Throwable e) {
                    reply(callId, false, "OFFLINE");   /* فشل شبكة/خلل داخلي */
                }
            }).start();
        }

        private void reply(String callId, boolean ok, String payload) {
            // Unlike the other callbacks, onAiResult is called without an existence check, so the
            // page must define it before sending requests. ok is joined in as the JavaScript
            // literal true or false.
            js("window.onAiResult(" + JSONObject.quote(callId) + "," +
               ok + "," + JSONObject.quote(payload) + ")");
        }
    }

    /** خطأ ذكاء مُعنوَن: الرمز يُترجَم للرسالة اللائقة في الواجهة */
    static class AiError extends Exception {
        /**
         * A short code that the page turns into a message. The AI paths here throw LIMIT, BUSY,
         * BADKEY, MODEL, UNKNOWN and BLOCKED.
         */
        final String code;
        AiError(String code) { super(code); this.code = code; }
    }

    /**
     * يختار الرمز من رمز HTTP وجسم الرد:
     *  503 و500 → "BUSY"،
     *  401/403/مفتاح غير صالح في الجسم → "BADKEY"،
     *  404 → "MODEL"، 429 → "LIMIT"، وغير ذلك → "UNKNOWN".
     */
    private static String errorCode(int code, String body) {
        // Checks run in this order. 429 wins over any body text, and 500 or 503 gives BUSY even
        // when the body mentions an invalid key. The key phrases only decide the result for other
        // codes: a 400 containing "API_KEY_INVALID" gives BADKEY, and a 400 without it gives
        // UNKNOWN.
        String b = body == null ? "" : body;
        if (code == 429) return "LIMIT";
        if (code == 503 || code == 500) return "BUSY";
        if (code == 401 || code == 403 || b.contains("API_KEY_INVALID") || b.contains("API key not valid"))
            return "BADKEY";
        if (code == 404) return "MODEL";
        return "UNKNOWN";
    }

    /**
     * يقرأ جسم الرد كاملاً من المجرى المناسب: ErrorStream للرموز 400 فما فوق،
     * وInputStream لغيرها.
     */
    static String readAll(HttpURLConnection c, int code) throws Exception {
        // If the chosen stream is null, an empty string is returned. Lines are joined with '\n',
        // so the result always ends in a newline when there was any content, and original line
        // endings are lost.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String ln; while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * نداء Gemini REST من الجهاز مباشرة مع تدرّج: يجرّب النموذج الأول، فإن
     * أعاد MODEL أو BUSY أو LIMIT يسقط للبديل. المفتاح يُرسل في ترويسة
     * x-goog-api-key لا في الرابط.
     */
    private String callGemini(String system, String userText) throws Exception {
        // Text-only request. A null imageB64 means no inline_data part is added.
        return callGemini(system, userText, null);
    }

    /** نداء Gemini مع صورة اختيارية (Base64·JPEG) — يستخدمه OCR */
    private String callGemini(String system, String userText, String imageB64) throws Exception {
        // Models are tried in this order. The second is used only after the first fails with
        // MODEL, BUSY or LIMIT.
        String[] models = { "gemini-3.1-flash-lite", "gemini-3.5-flash" };
        for (int m = 0; m < models.length; m++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(AppConfig.geminiBase()
                        + models[m] + ":generateContent").openConnection();
                c.setRequestMethod("POST");
                // A 20-second connect timeout and a 90-second read timeout. A timeout throws an
                // IOException, not an AiError, and the loop does not catch it, so no fallback
                // model is tried and callers report OFFLINE.
                c.setConnectTimeout(20000);
                c.setReadTimeout(90000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Each attempt opens a new connection with the same header and body setup.
                c.setRequestProperty("x-goog-api-key", AppConfig.geminiKey());

                /* أجزاء الطلب: صورة (OCR) ثم نصّ */
                org.json.JSONArray reqParts = new org.json.JSONArray();
                // When an image is given, its part comes before the text part in the single user
                // turn.
                if (imageB64 != null)
                    reqParts.put(new JSONObject().put("inline_data",
                        new JSONObject().put("mime_type", "image/jpeg").put("data", imageB64)));
                reqParts.put(new JSONObject().put("text", userText));

                // Request body: the system text as systemInstruction, one user turn with reqParts,
                // and temperature 0.4.
                JSONObject body = new JSONObject()
                    .put("systemInstruction", new JSONObject().put("parts",
                         new org.json.JSONArray().put(new JSONObject().put("text", system))))
                    .put("contents", new org.json.JSONArray().put(new JSONObject()
                         .put("role", "user").put("parts", reqParts)))
                    .put("generationConfig", new JSONObject().put("temperature", 0.4));

                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                // getResponseCode sends the request and waits for the status; readAll then reads
                // from the stream that matches that code.
                int code = c.getResponseCode();
                String resp = readAll(c, code);
                if (code >= 400) {
                    String e = errorCode(code, resp);
                    if (e.equals("MODEL") || e.equals("BUSY") || e.equals("LIMIT")) {
                        // continue still runs the finally block, so this connection is closed
                        // before the next model is tried. On the last model, the same codes fall
                        // through to the throw.
                        if (m + 1 < models.length) continue;   /* تدرّج النموذج */
                    }
                    throw new AiError(e);
                }
                JSONObject json = new JSONObject(resp);
                org.json.JSONArray cands = json.optJSONArray("candidates");
                // An empty candidates array, or a joined text that is empty after trimming, gives
                // BLOCKED.
                if (cands == null || cands.length() == 0) throw new AiError("BLOCKED");
                org.json.JSONArray parts =
                    cands.getJSONObject(0).getJSONObject("content").getJSONArray("parts");
                StringBuilder sb = new StringBuilder();
                // Joins the text of all parts; a part without text adds "".
                for (int i = 0; i < parts.length(); i++) sb.append(parts.getJSONObject(i).optString("text", ""));
                String out = sb.toString().trim();
                if (out.isEmpty()) throw new AiError("BLOCKED");
                return out;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // Every pass of the loop above returns, throws, or continues, and continue happens only
        // before the last model, so this line only guards a models array that is empty.
        throw new AiError("UNKNOWN");
    }

    /** نداء الوكيل: يرسل التعليمات والنص ويعيد الحقل text من الرد. */
    private String callProxy(String system, String userText) throws Exception {
        return callProxy(system, userText, null);
    }

    /** نداء الوكيل مع صورة اختيارية (OCR) */
    private String callProxy(String system, String userText, String imageB64) throws Exception {
        HttpURLConnection c = null;
        try {
            // The URL is AppConfig.aiProxy(); callers come here only when that value is not empty.
            c = (HttpURLConnection) new URL(AppConfig.aiProxy()).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(20000);
            c.setReadTimeout(90000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            /* هويتان إن توفّرتا: Authorization تُثبت الحساب، وApp Check تُثبت التطبيق */
            if (!AppConfig.idToken.isEmpty())
                c.setRequestProperty("Authorization", "Bearer " + AppConfig.idToken);
            // Each identity header is added only if its token is not empty, so the proxy may
            // receive one, both or neither.
            if (!AppConfig.appCheckToken.isEmpty())
                c.setRequestProperty("X-Firebase-AppCheck", AppConfig.appCheckToken);

            // The proxy body has fields system and text, plus image only for OCR.
            JSONObject body = new JSONObject().put("system", system).put("text", userText);
            if (imageB64 != null) body.put("image", imageB64);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = c.getResponseCode();
            String resp = readAll(c, code);
            // Error codes are mapped as in the direct call, but there is no fallback here: any
            // code of 400 or above throws.
            if (code >= 400) throw new AiError(errorCode(code, resp));
            // The reply must be JSON with a string field "text"; otherwise a JSONException follows
            // and callers report OFFLINE.
            return new JSONObject(resp).getString("text").trim();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * CHUNK_SIZE counts raw bytes, before Base64. Each full chunk becomes 4 × ceil(500,000 / 3) =
     * 666,668 characters. MAX_FILE_SIZE is 20 × 1024 × 1024 bytes.
     */
    private static final int    CHUNK_SIZE    = 500_000;        // حجم القطعة الخام
    private static final long   MAX_FILE_SIZE = 20_971_520L;    // سقف 20MB

    /** مساعد: رد بصيغة الجسر {code,body} */
    static String cloudReply(int code, String msg) {
        // Code 0 marks a local failure, so the page can tell it from any HTTP status.
        try { return new JSONObject().put("code", code).put("body", msg).toString(); }
        catch (Exception e) { return "{\"code\":0,\"body\":\"\"}"; }
    }

    /** رفع ملف محلي: يُقطَّع 500KB وكل قطعة مستند مستقل بمعرّف حتمي */
    private String pushFile(String fileId, String localPath) throws Exception {
        // Returns a {code,body} reply: 404 if the local file is missing, 413 if it is too large,
        // the first failing Firestore reply, or 200 with {"n": count}. The page needs that count
        // later for pull and delete.
        File f = new File(localPath);
        if (!f.exists()) return cloudReply(404, "local file missing");
        long size = f.length();
        if (size > MAX_FILE_SIZE) return cloudReply(413, "file too large to sync (max 20MB)");
        // Number of chunks is the size divided by CHUNK_SIZE, rounded up, and never below 1. A
        // 1,200,000-byte file gives (1,200,000 + 499,999) / 500,000 = 3 chunks of 500,000, 500,000
        // and 200,000 bytes. An empty file still uploads one chunk with an empty string. The cast
        // to int holds because MAX_FILE_SIZE caps the size at 42 chunks.
        int n = (int) Math.max(1, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
        // Chunk document ids are fileId_i, so pushing the same fileId again targets the same
        // documents.
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[CHUNK_SIZE];
            for (int i = 0; i < n; i++) {
                // A single read may return fewer bytes than asked for, so the loop fills buf until
                // the chunk is full or the stream ends. Every chunk except possibly the last is
                // exactly CHUNK_SIZE bytes.
                int got = 0, r;
                while (got < CHUNK_SIZE && (r = in.read(buf, got, CHUNK_SIZE - got)) > 0) got += r;
                // Only the first got bytes are encoded, so leftover bytes from the previous chunk
                // never get into a shorter last chunk. NO_WRAP keeps the Base64 text on one line.
                String b64 = Base64.encodeToString(buf, 0, got, Base64.NO_WRAP);
                // Builds a Firestore REST document with one string field, "b".
                String doc = new JSONObject()
                    .put("fields", new JSONObject()
                        .put("b", new JSONObject().put("stringValue", b64)))
                    .toString();
                String r2 = cloud.firestore("POST",
                    "users/{uid}/fchunks?documentId=" + fileId + "_" + i, doc);
                /* 409 = القطعة موجودة سلفاً، فلا تُعدّ خطأ */
                int c2 = new JSONObject(r2).optInt("code");
                if (c2 == 409) continue;
                // Any other code of 300 or above, or 0 for a local failure, stops the upload and
                // returns that reply; chunks already sent stay.
                if (c2 >= 300 || c2 == 0) return r2;
            }
        }
        // The body holds {"n": count} as JSON text.
        return cloudReply(200, new JSONObject().put("n", n).toString());
    }

    /** تنزيل ملف سحابي: يُلصَق بالترتيب، يُفحص حجمه، ويُحفظ في Downloads/Qalamyx */
    private String pullFile(String fileId, int n, String name, long expect) throws Exception {
        // A .pdf ending is removed without regard to case, then cleanName runs. Example:
        // "Notes.PDF" becomes "Notes", and the file is Notes.pdf with the usual collision suffix.
        String base = cleanName(name == null ? "" : name.replaceAll("(?i)\\.pdf$", ""));
        if (base.isEmpty()) base = "document";
        File dir = new File(getCacheDir(), "exports");
        dir.mkdirs();
        String fname = base + ".pdf";
        File out = new File(dir, fname);
        int dup = 2;
        while (out.exists()) { fname = base + " (" + dup + ").pdf"; out = new File(dir, fname); dup++; }
        // Chunks are fetched strictly from 0 to n−1 and appended in that order, so only one
        // chunk's Base64 text is held at a time.
        try (OutputStream os = new FileOutputStream(out)) {
            for (int i = 0; i < n; i++) {
                JSONObject r = new JSONObject(
                    cloud.firestore("GET", "users/{uid}/fchunks/" + fileId + "_" + i, null));
                // Any reply other than 200, including a code-0 local failure, stops the download
                // and is returned as is.
                if (r.optInt("code") != 200) {
                    out.delete();                   // لا ملف مبتور يُظنّ سليماً
                    return r.toString();
                }
                // body holds the Firestore document as text, read down to fields.b.stringValue; a
                // missing field throws, and the thread's catch reports code 0. DEFAULT decoding
                // accepts the single-line NO_WRAP text written by pushFile.
                String b64 = new JSONObject(r.getString("body"))
                    .getJSONObject("fields").getJSONObject("b").getString("stringValue");
                os.write(Base64.decode(b64, Base64.DEFAULT));
            }
        }
        /* فحص الحجم المتوقَّع — تلف القطعة يُكتشف */
        if (expect > 0 && out.length() != expect) {
            // This branch runs only when expect is positive, so a value of 0 or below skips the
            // size check.
            out.delete();
            return cloudReply(422, "size mismatch " + out.length() + " vs " + expect);
        }
        // Only a file that passed the checks is copied to Downloads. The reply carries path, ref
        // and name, but no saved label.
        String[] saved = saveToDownloads(out, fname);
        return cloudReply(200, new JSONObject()
            .put("path", out.getAbsolutePath()).put("ref", saved[1])
            .put("name", fname).toString());
    }

    /**
     * ينظّف اسم الملف من المحارف الممنوعة ويقصّه إلى 60 محرفاً.
     * يحذف لاحقة ‎.pdf لو جاءت في الاسم، فلا ملف بالامتداد
     * مكرّر كـ"كتاب.pdf.pdf".
     */
    static String cleanName(String s) {
        // Null becomes "". Example: " My/Report:v2.pdf " is trimmed, loses ".pdf", then loses "/"
        // and ":", giving "MyReportv2". Periods are removed too, so "v1.2" becomes "v12".
        if (s == null) s = "";
        s = s.trim();
        if (s.toLowerCase().endsWith(".pdf")) s = s.substring(0, s.length() - 4);
        /* يُبقي الحروف بكل اللغات (\p{L}) والأرقام (\p{N}) والمسافة و _ ( ) -
           ويحذف ما سواها */
        s = s.replaceAll("[^\\p{L}\\p{N} _()-]", "").trim();
        // The name is cut to 60 characters and trimmed again, so it has no trailing space. The
        // result may be empty, and callers supply their own default.
        if (s.length() > 60) s = s.substring(0, 60).trim();
        return s;
    }

    private void toast(final String msg) {
        // Posts to the UI thread, so it can be called from any thread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * ينسخ الملف لمجلد التنزيلات العام داخل مجلد فرعيّ "Qalamyx" (Android 10+)،
     * وإلا لمجلد Qalamyx في ملفات التطبيق الخارجية. يُعيد {الموقع المعروض,
     * مرجع uri أو مسار}؛ عند التعذر يُعيد عنصرين فارغين.
     */
    private String[] saveToDownloads(File src, String name) {
        // os is declared outside the try so that finally closes the MediaStore stream on every
        // path.
        OutputStream os = null;
        try {
            // On Android 10 and later, inserts a Downloads row with a relative path. The MIME type
            // here is always application/pdf, which is why non-PDF exports use saveFile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Qalamyx");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // If insert returns null, the pair of empty strings is returned.
                if (uri == null) return new String[]{"", ""};
                os = getContentResolver().openOutputStream(uri);
                try (InputStream fin = new FileInputStream(src)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = fin.read(buf)) > 0) os.write(buf, 0, n);
                }
                return new String[]{"Downloads/Qalamyx/" + name, uri.toString()};
            } else {
                // Before Android 10, the copy goes to the app's external files folder. Label and
                // ref are both the absolute path, which renamePdf and deletePdf treat as a plain
                // file.
                File dir = new File(getExternalFilesDir(null), "Qalamyx");
                dir.mkdirs();
                File dst = new File(dir, name);
                try (OutputStream fos = new FileOutputStream(dst);
                     InputStream fin = new FileInputStream(src)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = fin.read(buf)) > 0) fos.write(buf, 0, n);
                }
                return new String[]{dst.getAbsolutePath(), dst.getAbsolutePath()};
            }
        } catch (Throwable e) {
            // Any failure gives the pair of empty strings, and callers report success or failure
            // from the cache copy.
            return new String[]{"", ""};
        } finally {
            try { if (os != null) os.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * يحفظ نسخة من الملف في Pictures/Qalamyx (للصور) أو Downloads/Qalamyx
     * (لغيرها) على Android 10+، وإلا في مجلد Qalamyx بملفات التطبيق الخارجية.
     * يُعيد {الموقع المعروض, مرجع uri أو مسار}.
     */
    private String[] saveFile(File src, String name, String mime, boolean toPictures) {
        // Works like saveToDownloads, except that the caller gives the MIME type and can choose
        // the images collection.
        OutputStream os = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                Uri uri;
                if (toPictures) {
                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
                    cv.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Qalamyx");
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                } else {
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                    cv.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/Qalamyx");
                    uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                }
                if (uri == null) return new String[]{"", ""};
                os = getContentResolver().openOutputStream(uri);
                try (InputStream fin = new FileInputStream(src)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = fin.read(buf)) > 0) os.write(buf, 0, n);
                }
                // A Pictures label is just the folder, without the file name; a Downloads label
                // includes it, such as ".../report.docx".
                return new String[]{(toPictures ? "Pictures/Qalamyx" : "Downloads/Qalamyx")
                    + (toPictures ? "" : "/" + name), uri.toString()};
            } else {
                File dir = new File(getExternalFilesDir(null), "Qalamyx");
                dir.mkdirs();
                File dst = new File(dir, name);
                try (OutputStream fos = new FileOutputStream(dst);
                     InputStream fin = new FileInputStream(src)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = fin.read(buf)) > 0) fos.write(buf, 0, n);
                }
                return new String[]{dst.getAbsolutePath(), dst.getAbsolutePath()};
            }
        } catch (Throwable e) {
            return new String[]{"", ""};
        } finally {
            try { if (os != null) os.close(); } catch (Throwable ignored) {}
        }
    }

    /** يجلب لون من JSON كـ #RRGGBB إلى int */
    private static int color(JSONObject o, String key, int dflt) {
        try {
            // Example: "F0E0D0" becomes "#F0E0D0". An empty value, or one that parseColor rejects
            // such as "#GG0000", returns dflt.
            String v = o.optString(key, "");
            if (v.isEmpty()) return dflt;
            if (!v.startsWith("#")) v = "#" + v;
            return Color.parseColor(v);
        } catch (Throwable t) {
            return dflt;
        }
    }

    /** يحمّل خط المحرّر من assets ليستعمله المصدّر */
    private void applyFont(PdfExporter.Options opt, String id) {
        // Only tajawal sets both regular and bold; amiri and lora set only regular, so bold keeps
        // the exporter's default.
        try {
            /* أي قيمة غير هذه الثلاث تُبقي خط المصدّر الافتراضي */
            switch (id) {
                case "tajawal":
                    opt.regular = Typeface.createFromAsset(getAssets(), "fonts/Tajawal-Regular.ttf");
                    opt.bold = Typeface.createFromAsset(getAssets(), "fonts/Tajawal-Bold.ttf");
                    break;
                case "amiri":
                    opt.regular = Typeface.createFromAsset(getAssets(), "fonts/Amiri-Regular.ttf");
                    break;
                case "lora":
                    opt.regular = Typeface.createFromAsset(getAssets(), "fonts/Lora.ttf");
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            /* يبقى الخط الافتراضي — أفضل من توقف التصدير */
        }
    }

    /* ====== OCR + PDF من صور: التقاط، اختيار، ضغط، إعادة اتجاه ====== */

    private static final int REQ_PICK_OCR = 21, REQ_PICK_PDF = 22, REQ_CAPTURE = 23;

    /** فك صورة بأصغر عيّنة كافية (OOM مع الصور الضخمة) + تصغير + إعادة اتجاه EXIF */
    private Bitmap decodeImage(Uri uri, int maxSide) throws Exception {
        // The image is opened three times: a bounds-only pass that reads size without pixels, a
        // sampled decode, and an EXIF read. The uri must therefore be readable more than once.
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bo);
        }
        // The sample size doubles while the sampled longest side is more than twice maxSide.
        // Example: 6000 px with maxSide 1800: 6000 > 3600 gives 2, then 3000 ≤ 3600 stops, and the
        // exact scale below brings the image to 1800. If the size is unknown, the longest side is
        // −1 and sample stays 1.
        int sample = 1;
        int longest = Math.max(bo.outWidth, bo.outHeight);
        while (longest / sample > maxSide * 2) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap b;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            b = BitmapFactory.decodeStream(in, null, o2);
        }
        // decodeStream returns null for data it cannot decode, which is turned into an exception
        // here.
        if (b == null) throw new Exception("decode");
        /* إعادة الاتجاه حسب وسم EXIF */
        int rot = 0;
        try {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations are handled; a mirrored orientation is left as
                // decoded.
                if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
                else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
                else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
            }
        } catch (Throwable ignore) {}
        // The scale is never above 1, so small images are not enlarged. Example: 3000×2250 with
        // maxSide 1800 gives 0.6 and a result of 1800×1350.
        float scale = Math.min(1f, (float) maxSide / Math.max(b.getWidth(), b.getHeight()));
        if (rot != 0 || scale < 1f) {
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.postRotate(rot);
            Bitmap out = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // createBitmap can return the same bitmap when the matrix changes nothing, so the
            // source is recycled only when a new bitmap was made.
            if (out != b) b.recycle();
            b = out;
        }
        return b;
    }

    private void startPick(String mode) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Only "pdf" mode allows multiple selection and uses REQ_PICK_PDF; every other mode picks
        // one image for OCR.
        boolean multi = "pdf".equals(mode);
        if (multi) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(i, "اختيار صورة"),
            multi ? REQ_PICK_PDF : REQ_PICK_OCR);
    }

    private void startCapture(String mode) {
        try {
            File dir = new File(getCacheDir(), "captures");
            dir.mkdirs();
            // The timestamp keeps each capture distinct in the cache "captures" folder. The camera
            // gets a FileProvider URI with a write grant, because it cannot write to private
            // storage directly.
            captureFile = new File(dir, "cap-" + System.currentTimeMillis() + ".jpg");
            captureMode = mode;
            Uri uri = FileProvider.getUriForFile(MainActivity.this,
                getPackageName() + ".fileprovider", captureFile);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, REQ_CAPTURE);
        } catch (Throwable e) {
            toast("تعذر فتح الكاميرا");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Request 9317 goes to CloudAuth before the RESULT_OK check, so a cancelled result also
        // reaches legacyResult.
        if (req == 9317) {   /* نتيجة تسجيل الدخول تُمرَّر لـ CloudAuth */
            cloud.legacyResult(data);
            return;
        }
        // All other requests need RESULT_OK; a cancelled pick or capture does nothing.
        if (res != RESULT_OK) return;
        try {
            if (req == REQ_PICK_OCR && data != null && data.getData() != null) {
                runOcr(data.getData());
            } else if (req == REQ_PICK_PDF && data != null) {
                // A new multi-pick replaces the earlier selection, whereas a capture in pdf mode
                // adds to it.
                pendingImages.clear();
                if (data.getClipData() != null) {
                    ClipData cd = data.getClipData();
                    // At most the first 40 items of a ClipData are kept; later ones are dropped.
                    for (int i = 0; i < cd.getItemCount() && i < 40; i++)
                        pendingImages.add(cd.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    pendingImages.add(data.getData());
                }
                // Tells the page the new size of the selection.
                js("window.onImagesPicked && onImagesPicked(" + pendingImages.size() + ")");
            } else if (req == REQ_CAPTURE && captureFile != null && captureFile.exists()) {
                // A file URI to the cache capture. decodeImage opens it through the content
                // resolver, which accepts file URIs.
                Uri uri = Uri.fromFile(captureFile);
                if ("pdf".equals(captureMode)) {
                    pendingImages.add(uri);
                    js("window.onImagesPicked && onImagesPicked(" + pendingImages.size() + ")");
                } else {
                    runOcr(uri);
                }
            }
        } catch (Throwable e) {
            toast("تعذر قراءة الصورة");
        }
    }

    /** OCR عبر نموذج الذكاء؛ النتيجة تعود للواجهة عبر onOcrResult */
    private void runOcr(Uri uri) {
        // Sent before the thread starts, so onOcrStart is queued ahead of any result.
        js("window.onOcrStart && onOcrStart()");
        new Thread(() -> {
            try {
                // The longest side is capped at 1800 px; the image is then compressed to JPEG at
                // quality 85, recycled, and Base64-encoded on one line.
                Bitmap b = decodeImage(uri, 1800);   /* أقصى ضلع 1800px */
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                b.recycle();
                String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                String system =
                        "You are an OCR engine. Extract all the text in the image exactly as written, "
                        + "in reading order, in its original language (Arabic and/or English). Keep line "
                        + "breaks and paragraphs. Do not translate, explain or add anything. "
                        + "If there is no readable text, reply with exactly NO_TEXT.";
                /* الوكيل إن كان له عنوان، وإلا الاستدعاء المباشر */
                String text = AppConfig.aiProxy().isEmpty()
                    ? callGemini(system, "Extract the text.", b64)
                    : callProxy(system, "Extract the text.", b64);
                // The system prompt asks for exactly NO_TEXT when nothing is readable, and that
                // sentinel becomes the failure code NOTEXT.
                if (text.trim().equals("NO_TEXT")) {
                    js("window.onOcrResult(false," + JSONObject.quote("NOTEXT") + ")");
                } else {
                    js("window.onOcrResult(true," + JSONObject.quote(text) + ")");
                }
            } catch (AiError ae) {
                js("window.onOcrResult(false," + JSONObject.quote(ae.code) + ")");
            } catch (Throwable t) {
                js("window.onOcrResult(false," + JSONObject.quote("OFFLINE") + ")");
            }
        }).start();
    }

    /** يصنع PDF من الصور المختارة (صفحة لكل صورة) ويحفظه في Downloads/Qalamyx */
    private void buildImagesPdf(String fileName) {
        // The whole build runs on a worker thread and ends with one onImagesPdf call carrying r:
        // either the success fields or ok false with error IMG.
        new Thread(() -> {
            JSONObject r = new JSONObject();
            try {
                String name = cleanName(fileName);
                if (name.isEmpty()) name = "images";
                // The name gets the same " (n)" suffix as other exports.
                File dir = new File(getCacheDir(), "exports");
                dir.mkdirs();
                String fin = name + ".pdf";
                File out = new File(dir, fin);
                int dup = 2;
                while (out.exists()) { fin = name + " (" + dup + ").pdf"; out = new File(dir, fin); dup++; }

                // Pages are made one at a time with startPage, drawing and finishPage, so each
                // page is finished before the next image is decoded.
                android.graphics.pdf.PdfDocument doc = new android.graphics.pdf.PdfDocument();
                int pageNo = 0;
                // The build works on a copy, so picks or clears on other threads don't disturb it.
                java.util.List<Uri> picked = new java.util.ArrayList<>(pendingImages);
                try {
                    for (Uri uri : picked) {
                        Bitmap b = decodeImage(uri, 1600);
                        boolean land = b.getWidth() > b.getHeight();
                        // An image that is wider than tall gets a landscape page; a square image
                        // gets a portrait page.
                        int pw = land ? 842 : 595, ph = land ? 595 : 842;   /* A4 نقطة @72dpi */
                        android.graphics.pdf.PdfDocument.PageInfo pi =
                            new android.graphics.pdf.PdfDocument.PageInfo.Builder(pw, ph, ++pageNo).create();
                        android.graphics.pdf.PdfDocument.Page pg = doc.startPage(pi);
                        Canvas c = pg.getCanvas();
                        c.drawColor(Color.WHITE);
                        float margin = 24f;
                        // Fits the image inside 24-point margins while keeping its aspect ratio.
                        // Example: a 1600×1200 image on an 842×595 page gives s = min(794/1600,
                        // 547/1200) ≈ 0.456, drawn at about 729×547 with x from 56 to 786 and y
                        // from 24 to 571. s can exceed 1, which enlarges small images.
                        float s = Math.min((pw - 2 * margin) / b.getWidth(), (ph - 2 * margin) / b.getHeight());
                        float w = b.getWidth() * s, hgt = b.getHeight() * s;
                        android.graphics.Paint pt = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
                        c.drawBitmap(b, null, new android.graphics.RectF(
                            (pw - w) / 2f, (ph - hgt) / 2f, (pw + w) / 2f, (ph + hgt) / 2f), pt);
                        doc.finishPage(pg);
                        b.recycle();
                    }
                    // The file is written only after every page is finished; the finally block
                    // closes the document even when a decode fails partway.
                    try (OutputStream os = new FileOutputStream(out)) { doc.writeTo(os); }
                } finally { doc.close(); }

                String[] saved = saveToDownloads(out, fin);
                r.put("ok", true).put("path", out.getAbsolutePath()).put("name", fin)
                    .put("pages", pageNo).put("size", out.length())
                    .put("saved", saved[0]).put("ref", saved[1]);
                // The images used leave the selection only after a successful build, so a failed
                // build keeps them for a retry.
                pendingImages.removeAll(picked);
            } catch (Throwable e) {
                try { r.put("ok", false).put("error", "IMG"); } catch (Exception ig) {}
            }
            // r.toString() is inserted as an object literal, not a quoted string, so the page
            // receives a ready object.
            js("window.onImagesPdf(" + r.toString() + ")");
        }).start();
    }

}
