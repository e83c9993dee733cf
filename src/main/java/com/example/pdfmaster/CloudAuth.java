package com.example.pdfmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * عميل Firebase للمزامنة: Auth + Firestore عبر REST.
 * الدخول بحساب Google (الطريقة القديمة)، ثم يُبادَل رمز Google برمز Firebase،
 * وتُحفظ الجلسة ليبقى المستخدم داخلاً بعد إعادة التشغيل.
 */
final class CloudAuth {

    private final Context ctx;
    private final SharedPreferences sp;
    private Consumer<String> pending;

    CloudAuth(Context ctx) {
        this.ctx = ctx;
        sp = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE);
        AppConfig.idToken = sp.getString("idToken", "");
    }

    private GoogleSignInClient client() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(AppConfig.webClientId()).requestEmail().build();
        return GoogleSignIn.getClient(ctx, gso);
    }

    /** حالة الحساب للواجهة: {signedIn, uid, email} */
    String state() {
        try {
            String uid = sp.getString("uid", "");
            return new JSONObject().put("signedIn", !uid.isEmpty()).put("uid", uid)
                    .put("email", sp.getString("email", "")).toString();
        } catch (Exception e) { return "{\"signedIn\":false}"; }
    }

    /** يبدأ الدخول بحساب Google؛ النتيجة تعود عبر legacyResult ثم done */
    void signIn(Activity activity, Consumer<String> done) {
        if (!AppConfig.cloudReady()) { done.accept("CONFIG"); return; }
        pending = done;
        activity.startActivityForResult(client().getSignInIntent(), 9317);
    }

    /** نتيجة طلب 9317: رمز Google ⇒ جلسة Firebase (signInWithIdp) */
    void legacyResult(Intent data) {
        Consumer<String> done = pending != null ? pending : msg -> {};
        pending = null;
        GoogleSignInAccount acc;
        try {
            acc = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            done.accept(e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ? "CANCEL" : "FAIL");
            return;
        } catch (Throwable t) { done.accept("FAIL"); return; }
        String googleToken = acc.getIdToken();
        // The exchange is network work, so it runs off the UI thread.
        new Thread(() -> {
            try {
                JSONObject req = new JSONObject()
                        .put("postBody", "id_token=" + URLEncoder.encode(googleToken, "UTF-8") + "&providerId=google.com")
                        .put("requestUri", "http://localhost").put("returnSecureToken", true)
                        .put("returnIdpCredential", true);
                JSONObject r = call("POST", AppConfig.authBase() + "accounts:signInWithIdp?key="
                        + AppConfig.firebaseKey(), req.toString(), null, "application/json");
                if (r.getInt("code") != 200) { done.accept("FAIL"); return; }
                JSONObject b = new JSONObject(r.getString("body"));
                save(b.getString("idToken"), b.getString("refreshToken"), b.optLong("expiresIn", 3600));
                sp.edit().putString("uid", b.getString("localId"))
                        .putString("email", b.optString("email", acc.getEmail() == null ? "" : acc.getEmail())).apply();
                done.accept("OK");
            } catch (Throwable t) { done.accept("OFFLINE"); }
        }).start();
    }

    private void save(String idToken, String refreshToken, long expiresInSec) {
        sp.edit().putString("idToken", idToken).putString("refreshToken", refreshToken)
                .putLong("expiresAt", System.currentTimeMillis() + expiresInSec * 1000L - 60_000L).apply();
        AppConfig.idToken = idToken;
    }

    void signOut() {
        try { client().signOut(); } catch (Throwable ignore) {}
        sp.edit().clear().apply();
        AppConfig.idToken = "";
    }

    /** رمز صالح: يُجدَّد عبر securetoken عند انتهائه */
    private String token() throws Exception {
        if (System.currentTimeMillis() < sp.getLong("expiresAt", 0)) return sp.getString("idToken", "");
        JSONObject r = call("POST", AppConfig.tokenBase() + "token?key=" + AppConfig.firebaseKey(),
                "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(sp.getString("refreshToken", ""), "UTF-8"),
                null, "application/x-www-form-urlencoded");
        if (r.getInt("code") != 200) throw new Exception("token refresh " + r.getInt("code"));
        JSONObject b = new JSONObject(r.getString("body"));
        save(b.getString("id_token"), b.getString("refresh_token"), b.optLong("expires_in", 3600));
        return b.getString("id_token");
    }

    /** نداء Firestore REST؛ يُعيد {code, body} — 401 دون دخول، 0 عند فشل الشبكة */
    String firestore(String method, String path, String body) {
        String uid = sp.getString("uid", "");
        try {
            if (uid.isEmpty()) return MainActivity.cloudReply(401, "not signed in");
            String url = AppConfig.firestoreBase() + "projects/" + AppConfig.projectId()
                    + "/databases/(default)/documents/" + path.replace("{uid}", uid);
            return call(method, url, body, token(), "application/json").toString();
        } catch (Throwable e) {
            return MainActivity.cloudReply(0, String.valueOf(e));
        }
    }

    /** حذف الحساب (accounts:delete)؛ النجاح يُخرج المستخدم */
    boolean deleteAccount() {
        try {
            if (sp.getString("uid", "").isEmpty()) return false;
            JSONObject r = call("POST", AppConfig.authBase() + "accounts:delete?key=" + AppConfig.firebaseKey(),
                    new JSONObject().put("idToken", token()).toString(), null, "application/json");
            if (r.getInt("code") != 200) return false;
            signOut();
            return true;
        } catch (Throwable e) { return false; }
    }

    private static JSONObject call(String method, String url, String body, String bearer, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // HttpURLConnection has no PATCH: Google's REST APIs take it as a POST with an override header.
            if ("PATCH".equals(method)) {
                c.setRequestMethod("POST");
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else c.setRequestMethod(method);
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type + "; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            return new JSONObject().put("code", code).put("body", MainActivity.readAll(c, code));
        } finally { c.disconnect(); }
    }
}
