package com.example.pdfmaster;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.pdfmaster.stubs.AiServer;
import com.example.pdfmaster.stubs.FirebaseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: the stand-ins in stubs/ run and the settings
 * point at them; MainActivity is launched through the manifest's launcher intent, and what the
 * screen loaded is printed. Not part of the test run: `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AiServer ai = AiServer.start();
        FirebaseServer cloud = FirebaseServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView view = (WebView) root.getChildAt(0);
        ShadowWebView web = shadowOf(view);
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        System.out.println("Screen loaded: " + web.getLastLoadedUrl()
                + "\nBridge: window.Android = " + web.getJavascriptInterface("Android").getClass().getName()
                + "\nAI stand-in: " + System.getProperty("pdfmaster.aiProxy")
                + "\nCloud stand-in: " + System.getProperty("pdfmaster.firestoreBase"));
        ai.stop();
        cloud.stop();
    }
}
