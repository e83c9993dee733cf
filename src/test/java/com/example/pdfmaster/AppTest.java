package com.example.pdfmaster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Launches MainActivity as the host does and records every call that Java makes on the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            calls.add(script);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.Bridge bridge;
    ShadowWebView web;
    ViewGroup root;

    @Before
    public void launch() {
        RecordingWebView.calls.clear();
        // FileProvider keeps each authority's folders in a static cache; every test has new ones.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Context ctx = RuntimeEnvironment.getApplication();
        launch(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf((WebView) root.getChildAt(0));
        bridge = (MainActivity.Bridge) web.getJavascriptInterface("Android");
    }

    /** The WebView's client hears that the page has loaded. */
    void pageFinished() {
        web.getWebViewClient().onPageFinished((WebView) root.getChildAt(0), web.getLastLoadedUrl());
    }

    /** A PDF of the given number of pages, made with PDFBox. */
    File pdf(String name, int pages) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) d.addPage(new PDPage(i == 0 ? PDRectangle.A4 : PDRectangle.A5));
            d.save(f);
        }
        return f;
    }

    /** An image file of the given size, with optional text drawn on it. */
    File image(File f, int w, int h, String text) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        if (text != null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(h / 5f);
            c.drawText(text, w / 20f, h / 2f, p);
        }
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, os); }
        return f;
    }

    /** Answers the activity's last request for a result, as the picker or camera would. */
    void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(req.intent, resultCode, data);
    }

    /** Answers a camera request by writing the image into the file that it asked for. */
    void answerCamera(int w, int h, String text) throws Exception {
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(new File(activity.getCacheDir(), "captures"), out.getLastPathSegment()), w, h, text);
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, null);
    }

    /** Page calls so far that contain the fragment. */
    static List<String> calls(String fragment) {
        List<String> out = new java.util.ArrayList<>();
        for (String c : RecordingWebView.calls) if (c.contains(fragment)) out.add(c);
        return out;
    }

    /** Runs the main looper until the page receives a call containing the fragment. */
    static String awaitJs(String fragment) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> c = calls(fragment);
            if (!c.isEmpty()) return c.get(c.size() - 1);
            Thread.sleep(20);
        }
        fail("no page call with " + fragment + " in " + RecordingWebView.calls);
        return null;
    }
}
