package com.example.pdfmaster;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.example.pdfmaster.stubs.AiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AI helper and OCR through the proxy and the direct Gemini call. */
public class AiTest extends AppTest {

    AiServer ai;

    @Before
    public void startAi() throws Exception {
        ai = AiServer.start();
        System.clearProperty("pdfmaster.geminiKey");
    }

    @After
    public void stopAi() { ai.stop(); }

    /** Directs the app's AI calls straight at Gemini's address with a key, not through the proxy. */
    static void direct() {
        System.setProperty("pdfmaster.aiProxy", "");
        System.setProperty("pdfmaster.geminiKey", "test-key");
    }

    @Test
    public void aiRequestAnswersThroughTheProxyAndOfflineWhenItIsDown() throws Exception {
        assertTrue(bridge.aiReady());
        bridge.aiRequest("c1", "Rewrite.", "نص \"للتجربة\"");
        assertEquals("window.onAiResult(\"c1\",true,\"نص \\\"للتجربة\\\"\")", awaitJs("onAiResult(\"c1\""));
        ai.stop();
        bridge.aiRequest("c2", "Rewrite.", "x");
        assertEquals("window.onAiResult(\"c2\",false,\"OFFLINE\")", awaitJs("onAiResult(\"c2\""));
    }

    @Test
    public void ocrReadsPrintedTextAndReportsNoText() throws Exception {
        File img = image(new File(activity.getCacheDir(), "in/text.jpg"), 900, 220, "HELLO OCR 2026");
        bridge.pickImage("ocr");
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        awaitJs("onOcrStart()");
        assertEquals("window.onOcrResult(true,\"HELLO OCR 2026\")", awaitJs("onOcrResult("));

        RecordingWebView.calls.clear();
        direct();
        bridge.captureImage("ocr");
        answerCamera(600, 400, null);
        awaitJs("onOcrStart()");
        assertEquals("window.onOcrResult(false,\"NOTEXT\")", awaitJs("onOcrResult("));
    }

    /** A loopback server that answers each path containing a key with its {code, body}. */
    static HttpServer scripted(Map<String, String[]> script, List<String> hits) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.add(path);
            ex.getRequestBody().readAllBytes();
            String[] r = {"500", ""};
            for (Map.Entry<String, String[]> e : script.entrySet()) if (path.contains(e.getKey())) r = e.getValue();
            byte[] b = r[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(r[0]), b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        s.start();
        return s;
    }

    @Test
    public void errorCodesFollowTheirOrder() throws Exception {
        String[][] cases = {
            {"429", "API_KEY_INVALID", "LIMIT"}, {"503", "API key not valid", "BUSY"}, {"500", "", "BUSY"},
            {"404", "API_KEY_INVALID", "BADKEY"}, {"403", "", "BADKEY"}, {"400", "API key not valid", "BADKEY"},
            {"404", "", "MODEL"}, {"400", "", "UNKNOWN"}};
        Map<String, String[]> script = new java.util.HashMap<>();
        HttpServer s = scripted(script, new CopyOnWriteArrayList<>());
        System.setProperty("pdfmaster.aiProxy", "http://127.0.0.1:" + s.getAddress().getPort() + "/proxy");
        try {
            for (String[] c : cases) {
                script.put("/proxy", new String[]{c[0], c[1]});
                String id = c[0] + c[1];
                bridge.aiRequest(id, "s", "t");
                assertEquals(id, "window.onAiResult(\"" + id + "\",false,\"" + c[2] + "\")", awaitJs("onAiResult(\"" + id + "\""));
            }
        } finally { s.stop(0); }
    }

    @Test
    public void directCallFallsToTheSecondModelOnlyOnModelBusyOrLimit() throws Exception {
        String ok = "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\" from \"},{\"text\":\"second \"}]}}]}";
        List<String> hits = new CopyOnWriteArrayList<>();
        Map<String, String[]> script = new java.util.HashMap<>();
        HttpServer s = scripted(script, hits);
        direct();
        System.setProperty("pdfmaster.geminiBase", "http://127.0.0.1:" + s.getAddress().getPort() + "/models/");
        try {
            String[][] firsts = {{"404", "", "true", "from second"}, {"503", "", "true", "from second"},
                    {"429", "", "true", "from second"}, {"401", "", "false", "BADKEY"}, {"400", "API_KEY_INVALID", "false", "BADKEY"}};
            for (String[] f : firsts) {
                hits.clear();
                script.put("flash-lite", new String[]{f[0], f[1]});
                script.put("3.5-flash", new String[]{"200", ok});
                String id = "d" + f[0] + f[1];
                bridge.aiRequest(id, "s", "t");
                assertEquals("window.onAiResult(\"" + id + "\"," + f[2] + ",\"" + f[3] + "\")", awaitJs("onAiResult(\"" + id + "\""));
                assertEquals(f[2].equals("true") ? 2 : 1, hits.size());
            }
            script.put("flash-lite", new String[]{"503", ""});
            script.put("3.5-flash", new String[]{"404", ""});
            bridge.aiRequest("last", "s", "t");
            assertEquals("window.onAiResult(\"last\",false,\"MODEL\")", awaitJs("onAiResult(\"last\""));
            script.put("flash-lite", new String[]{"200", "{\"candidates\":[]}"});
            bridge.aiRequest("blocked", "s", "t");
            assertEquals("window.onAiResult(\"blocked\",false,\"BLOCKED\")", awaitJs("onAiResult(\"blocked\""));
        } finally { s.stop(0); }
    }
}
