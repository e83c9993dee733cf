/*
 * Stand-in for Firebase Auth and Firestore, servers that can't be had here: one HTTP server on
 * loopback doing the REST subset that CloudAuth calls, for real, with data in memory:
 * signInWithIdp (uid and email from the Google ID token's payload, fresh tokens), token renewal,
 * accounts:delete, and Firestore documents (GET, POST create with documentId, PATCH upsert,
 * DELETE); 401 without a token that it issued. start() points the app's settings at it.
 */
package com.example.pdfmaster.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseServer {

    private static final String DOCS = "/databases/(default)/documents/";

    private final HttpServer server;
    private final Map<String, String> idTokens = new ConcurrentHashMap<>();      // token → uid
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token → uid
    private final Map<String, JSONObject> docs = new ConcurrentHashMap<>();      // path → document

    private FirebaseServer(HttpServer server) { this.server = server; }

    /** Starts on a free loopback port and points the app's cloud settings at it. */
    public static FirebaseServer start() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        FirebaseServer fs = new FirebaseServer(s);
        s.createContext("/auth/", fs::auth);
        s.createContext("/token/", fs::token);
        s.createContext("/firestore/", fs::firestore);
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        System.setProperty("pdfmaster.firebaseKey", "local-key");
        System.setProperty("pdfmaster.projectId", "local-project");
        System.setProperty("pdfmaster.webClientId", "local-client.apps.googleusercontent.com");
        System.setProperty("pdfmaster.authBase", base + "/auth/");
        System.setProperty("pdfmaster.tokenBase", base + "/token/");
        System.setProperty("pdfmaster.firestoreBase", base + "/firestore/");
        return fs;
    }

    public void stop() { server.stop(0); }

    private static String body(HttpExchange ex) throws Exception {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONObject session(String uid) throws Exception {
        String id = "id-" + UUID.randomUUID(), refresh = "rf-" + UUID.randomUUID();
        idTokens.put(id, uid);
        refreshTokens.put(refresh, uid);
        return new JSONObject().put("idToken", id).put("refreshToken", refresh).put("localId", uid).put("expiresIn", "3600");
    }

    private void auth(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject req = new JSONObject(body(ex));
            if (path.endsWith("accounts:signInWithIdp")) {
                String idToken = null;
                for (String kv : req.getString("postBody").split("&"))
                    if (kv.startsWith("id_token=")) idToken = URLDecoder.decode(kv.substring(9), "UTF-8");
                String[] jwt = idToken == null ? new String[0] : idToken.split("\\.");
                if (jwt.length < 2) { AiServer.send(ex, 400, "{\"error\":{\"message\":\"INVALID_IDP_RESPONSE\"}}"); return; }
                // The payload of the Google ID token is decoded without checking its signature,
                // audience or expiry, unlike Firebase Auth, which verifies the token before
                // signing in.
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
                AiServer.send(ex, 200, session(claims.getString("sub")).put("email", claims.optString("email")).toString());
            } else if (path.endsWith("accounts:delete")) {
                String uid = idTokens.get(req.optString("idToken"));
                if (uid == null) { AiServer.send(ex, 400, "{\"error\":{\"message\":\"INVALID_ID_TOKEN\"}}"); return; }
                idTokens.values().removeIf(uid::equals);
                refreshTokens.values().removeIf(uid::equals);
                AiServer.send(ex, 200, "{}");
            } else AiServer.send(ex, 404, "{}");
        } catch (Exception e) { AiServer.send(ex, 400, "{}"); }
    }

    private void token(HttpExchange ex) {
        try {
            String refresh = null;
            for (String kv : body(ex).split("&"))
                if (kv.startsWith("refresh_token=")) refresh = URLDecoder.decode(kv.substring(14), "UTF-8");
            String uid = refresh == null ? null : refreshTokens.remove(refresh);
            if (uid == null) { AiServer.send(ex, 400, "{\"error\":{\"message\":\"INVALID_REFRESH_TOKEN\"}}"); return; }
            JSONObject s = session(uid);
            AiServer.send(ex, 200, new JSONObject().put("id_token", s.getString("idToken"))
                    .put("refresh_token", s.getString("refreshToken")).put("user_id", uid)
                    .put("expires_in", "3600").toString());
        } catch (Exception e) { AiServer.send(ex, 400, "{}"); }
    }

    private void firestore(HttpExchange ex) {
        try {
            String req = body(ex);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // ID tokens issued here never expire, although 3600 is reported, unlike Firebase,
            // which rejects ID tokens after an hour.
            if (auth == null || !auth.startsWith("Bearer ") || !idTokens.containsKey(auth.substring(7))) {
                AiServer.send(ex, 401, "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
                return;
            }
            String full = ex.getRequestURI().getPath();
            int at = full.indexOf(DOCS);
            String name = full.substring("/firestore/".length()), path = full.substring(at + DOCS.length());
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = ex.getRequestMethod();
            String q = ex.getRequestURI().getQuery();
            String now = Instant.now().toString();
            switch (method) {
                case "GET": {
                    JSONObject d = docs.get(path);
                    if (d == null) notFound(ex); else AiServer.send(ex, 200, d.toString());
                    return;
                }
                case "POST": {
                    String id = q != null && q.startsWith("documentId=") ? q.substring(11) : UUID.randomUUID().toString();
                    path += "/" + id;
                    name += "/" + id;
                    if (docs.containsKey(path)) {
                        AiServer.send(ex, 409, "{\"error\":{\"code\":409,\"status\":\"ALREADY_EXISTS\"}}");
                        return;
                    }
                    JSONObject d = doc(name, new JSONObject(req), now, now);
                    docs.put(path, d);
                    AiServer.send(ex, 200, d.toString());
                    return;
                }
                case "PATCH": {
                    JSONObject old = docs.get(path);
                    JSONObject d = doc(name, new JSONObject(req), old == null ? now : old.getString("createTime"), now);
                    docs.put(path, d);
                    AiServer.send(ex, 200, d.toString());
                    return;
                }
                case "DELETE":
                    // Deleting a document that does not exist gives 404 here, while Firestore's
                    // delete without a precondition succeeds for a missing document.
                    if (docs.remove(path) == null) notFound(ex); else AiServer.send(ex, 200, "{}");
                    return;
                default:
                    AiServer.send(ex, 405, "{}");
            }
        } catch (Exception e) { AiServer.send(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"); }
    }

    private static JSONObject doc(String name, JSONObject req, String created, String updated) throws Exception {
        return new JSONObject().put("name", name).put("fields", req.optJSONObject("fields") == null
                ? new JSONObject() : req.getJSONObject("fields")).put("createTime", created).put("updateTime", updated);
    }

    private static void notFound(HttpExchange ex) {
        AiServer.send(ex, 404, "{\"error\":{\"code\":404,\"status\":\"NOT_FOUND\"}}");
    }
}
