package com.example.pdfmaster;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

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
