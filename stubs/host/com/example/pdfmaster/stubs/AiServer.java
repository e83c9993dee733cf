/*
 * Stand-in for the AI service (the app's AI proxy and Gemini's generateContent), which can't be
 * had here: an HTTP server on loopback. With an image it does real OCR with Debian's tesseract
 * and answers NO_TEXT when it finds none; with text alone it answers the text it was given
 * (no served package generates text). start() points the app's settings at it.
 */
package com.example.pdfmaster.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

public final class AiServer {

    private final HttpServer server;

    private AiServer(HttpServer server) { this.server = server; }

    /** Starts on a free loopback port and points pdfmaster.aiProxy and pdfmaster.geminiBase at it. */
    public static AiServer start() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/proxy", ex -> handle(ex, false));
        s.createContext("/models/", ex -> handle(ex, true));
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        System.setProperty("pdfmaster.aiProxy", base + "/proxy");
        System.setProperty("pdfmaster.geminiBase", base + "/models/");
        return new AiServer(s);
    }

    public void stop() { server.stop(0); }

    private static void handle(HttpExchange ex, boolean gemini) {
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String text, image = null;
            if (gemini) {
                StringBuilder sb = new StringBuilder();
                JSONArray parts = req.getJSONArray("contents").getJSONObject(0).getJSONArray("parts");
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject p = parts.getJSONObject(i);
                    if (p.has("inline_data")) image = p.getJSONObject("inline_data").getString("data");
                    else sb.append(p.optString("text"));
                }
                text = sb.toString();
            } else {
                text = req.getString("text");
                image = req.optString("image", null);
            }
            String answer = image != null ? ocr(image) : text;
            JSONObject reply = gemini
                ? new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content",
                        new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", answer))))))
                : new JSONObject().put("text", answer);
            send(ex, 200, reply.toString());
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    /** tesseract on the image (Arabic and English); no text found gives NO_TEXT. */
    private static String ocr(String b64) throws Exception {
        File img = File.createTempFile("ocr", ".jpg");
        try {
            Files.write(img.toPath(), Base64.getDecoder().decode(b64));
            Process p = new ProcessBuilder("tesseract", img.getPath(), "stdout", "-l", "ara+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new Exception("tesseract failed");
            return out.isEmpty() ? "NO_TEXT" : out;
        } finally { img.delete(); }
    }

    static void send(HttpExchange ex, int code, String body) {
        try (OutputStream os = ex.getResponseBody()) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            os.write(b);
        } catch (Exception ignore) {}
    }
}
