/*
 * Checks the activity shell around the WebView: the asset page it loads, the callbacks that page
 * must define, inset padding, delivery of shared text, back handling, open and share intents
 * through the FileProvider, and small bridge helpers. Robolectric shadows and a recording WebView
 * capture what was loaded, evaluated, started and shown as a toast.
 */
package com.example.pdfmaster;

import android.content.Intent;
import android.net.Uri;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTest {

    @Test
    public void startLoadsThePageWithTheBridgeAndPadsForInsets() throws Exception {
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertNotNull(bridge);
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        // Native code calls these page functions behind guards such as window.onImagesPicked &&. A
        // function the page fails to define would be skipped silently, so each one is checked in
        // the page source.
        for (String f : new String[]{"onSharedText", "onBack", "onOcrStart", "onOcrResult", "onImagesPicked",
                "onImagesPdf", "onAiResult", "onCloud", "onSignIn"})
            assertTrue(f, page.contains("window." + f + " = function"));
        // System-bar insets of 24 top and 48 bottom must turn into root padding so that the page
        // clears the bars.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }

    @Test
    public void sharedTextReachesThePageOnceOnLaunchAndOnNewIntent() {
        // The call log is static, so it is cleared to count only the calls from this launch.
        RecordingWebView.calls.clear();
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "نص \"مشترك\""));
        assertTrue(calls("onSharedText").isEmpty());   // waits for the page
        // Two page loads still give one delivery: the shared text is held until the page finishes
        // and is then sent once.
        pageFinished();
        pageFinished();
        // The quotes in the text are escaped as \" inside the JavaScript string literal.
        assertEquals(1, calls("onSharedText(\"نص \\\"مشترك\\\"\")").size());

        // A share that reaches the running activity is delivered after the next page finish, which
        // brings the total to two.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "second"));
        pageFinished();
        assertEquals(1, calls("onSharedText(\"second\")").size());
        assertEquals(2, calls("onSharedText").size());
    }

    @Test
    public void backIsKeptOnlyWhenThePageAnswersTrue() {
        // Back is handed to the page. A "true" result keeps the activity open, and any other
        // result, such as "null" when no handler answers, finishes it.
        activity.onBackPressed();
        assertEquals("window.onBack ? onBack() : false", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openAndShareGiveProviderUrisWithReadGrant() throws Exception {
        File dir = new File(activity.getCacheDir(), "exports");
        dir.mkdirs();
        File pdf = new File(dir, "a.pdf");
        Files.write(pdf.toPath(), new byte[]{1});
        // The expected FileProvider authority is the package name followed by .fileprovider.
        String authority = "com.example.pdfmaster.fileprovider";

        bridge.openPdf(pdf.getPath());
        Intent v = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals(authority, v.getData().getAuthority());
        assertEquals("application/pdf", v.getType());
        // The read grant lets the viewer app open the content URI without its own access to the
        // cache.
        assertTrue((v.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        bridge.openFile(pdf.getPath(), "text/plain");
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());

        for (String mime : new String[]{"application/pdf", "application/zip"}) {
            // PDFs go through sharePdf and other types through shareFile with an explicit MIME
            // type. Both wrap an ACTION_SEND in a chooser.
            if (mime.endsWith("pdf")) bridge.sharePdf(pdf.getPath()); else bridge.shareFile(pdf.getPath(), mime);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent s = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, s.getAction());
            assertEquals(mime, s.getType());
            assertEquals(authority, ((Uri) s.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
            assertTrue((s.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        // For this path in the files folder, which was never written, no activity starts and only
        // the error toast appears.
        bridge.openPdf(new File(activity.getFilesDir(), "outside.pdf").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("لا يوجد تطبيق لفتح PDF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipboardAppNameAndFileExists() throws Exception {
        bridge.copy("نسخ 1");
        assertEquals("نسخ 1", bridge.paste());
        // Copying also shows a toast.
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast());
        bridge.toastMsg("مرحبا");
        assertEquals("مرحبا", ShadowToast.getTextOfLatestToast());
        // tick is only called here, so the test checks only that it does not throw.
        bridge.tick();
        assertEquals("Qalamyx", bridge.appName());
        assertTrue(bridge.fileExists(File.createTempFile("exists", ".pdf").getPath()));
        // An empty path reports false.
        assertFalse(bridge.fileExists(""));
    }
}
