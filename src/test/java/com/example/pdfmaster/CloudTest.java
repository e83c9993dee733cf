package com.example.pdfmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.pdfmaster.stubs.FirebaseServer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud account, documents and chunked files against the Firebase stand-in. */
public class CloudTest extends AppTest {

    FirebaseServer server;
    int calls;

    @Before
    public void startCloud() throws Exception { server = FirebaseServer.start(); }

    @After
    public void stopCloud() { server.stop(); }

    /** Signs in as Google's sign-in would answer request 9317. */
    void signIn() throws Exception {
        bridge.cloudSignIn();
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"sub\":\"u1\",\"email\":\"a@example.com\"}".getBytes(StandardCharsets.UTF_8));
        GoogleSignInAccount acc = GoogleSignInAccount.zaa("g1", "h." + payload + ".s", "a@example.com",
                "A", "A", "B", null, Long.MAX_VALUE / 1000, "g1", Collections.emptySet());
        answer(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", acc)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals("window.onSignIn && onSignIn(\"OK\")", awaitJs("onSignIn("));
    }

    /** A cloud call through the bridge; its {code, body} reply. */
    JSONObject cloud(String kind, Object... args) throws Exception {
        String id = "k" + (++calls);
        switch (kind) {
            case "request": bridge.cloudRequest(id, (String) args[0], (String) args[1], (String) args[2]); break;
            case "push": bridge.cloudFilePush(id, (String) args[0], (String) args[1]); break;
            case "pull": bridge.cloudFilePull(id, (String) args[0], (int) args[1], (String) args[2], (long) args[3]); break;
            case "delete": bridge.cloudFileDelete(id, (String) args[0], (int) args[1]); break;
            default: bridge.cloudDeleteAccount(id);
        }
        String js = awaitJs("onCloud(\"" + id + "\"");
        return new JSONObject(new JSONObject("{\"r\":" + js.substring(js.indexOf(',') + 1, js.length() - 1) + "}").getString("r"));
    }

    @Test
    public void signInShowsTheUserAndSignOutClearsIt() throws Exception {
        assertTrue(bridge.cloudReady());
        assertFalse(new JSONObject(bridge.cloudState()).getBoolean("signedIn"));
        signIn();
        JSONObject st = new JSONObject(bridge.cloudState());
        assertTrue(st.getBoolean("signedIn"));
        assertEquals("u1", st.getString("uid"));
        assertEquals("a@example.com", st.getString("email"));
        assertFalse(AppConfig.idToken.isEmpty());
        bridge.cloudSignOut();
        assertFalse(new JSONObject(bridge.cloudState()).getBoolean("signedIn"));
        assertEquals("", AppConfig.idToken);
    }

    @Test
    public void signInIsRefusedAtOnceWithoutSettingsAndReportsACancel() throws Exception {
        System.clearProperty("pdfmaster.firebaseKey");
        assertFalse(bridge.cloudReady());
        bridge.cloudSignIn();
        assertEquals("window.onSignIn && onSignIn(\"CONFIG\")", awaitJs("onSignIn("));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        System.setProperty("pdfmaster.firebaseKey", "local-key");
        RecordingWebView.calls.clear();
        bridge.cloudSignIn();
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("window.onSignIn && onSignIn(\"CANCEL\")", awaitJs("onSignIn("));
        assertFalse(new JSONObject(bridge.cloudState()).getBoolean("signedIn"));
    }

    @Test
    public void documentsAreWrittenAndReadUnderTheUser() throws Exception {
        assertEquals(401, cloud("request", "GET", "users/{uid}/docs/a", "").getInt("code"));
        signIn();
        String doc = "{\"fields\":{\"text\":{\"stringValue\":\"نص محفوظ\"}}}";
        assertEquals(200, cloud("request", "PATCH", "users/{uid}/docs/a", doc).getInt("code"));
        JSONObject got = cloud("request", "GET", "users/{uid}/docs/a", "");
        assertEquals(200, got.getInt("code"));
        JSONObject body = new JSONObject(got.getString("body"));
        assertEquals("نص محفوظ", body.getJSONObject("fields").getJSONObject("text").getString("stringValue"));
        assertTrue(body.getString("name").endsWith("/documents/users/u1/docs/a"));

        // an expired token is renewed before the call
        String before = AppConfig.idToken;
        activity.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putLong("expiresAt", 0).commit();
        assertEquals(200, cloud("request", "GET", "users/{uid}/docs/a", "").getInt("code"));
        assertFalse(before.equals(AppConfig.idToken));
        assertEquals(404, cloud("request", "GET", "users/{uid}/docs/none", "").getInt("code"));
    }

    @Test
    public void filesArePushedInChunksPulledWholeAndDeleted() throws Exception {
        signIn();
        byte[] data = new byte[1_200_000];
        new Random(7).nextBytes(data);
        File f = new File(activity.getCacheDir(), "big.pdf");
        Files.write(f.toPath(), data);

        JSONObject push = cloud("push", "f1", f.getPath());
        assertEquals(200, push.getInt("code"));
        assertEquals(3, new JSONObject(push.getString("body")).getInt("n"));
        JSONObject again = cloud("push", "f1", f.getPath());
        assertEquals(again.toString(), 200, again.getInt("code"));   // 409s pass

        JSONObject bad = cloud("pull", "f1", 3, "copy", 5L);
        assertEquals(422, bad.getInt("code"));
        assertFalse(new File(activity.getCacheDir(), "exports/copy.pdf").exists());

        JSONObject pull = cloud("pull", "f1", 3, "copy.pdf", (long) data.length);
        assertEquals(pull.toString(), 200, pull.getInt("code"));
        JSONObject b = new JSONObject(pull.getString("body"));
        assertEquals("copy.pdf", b.getString("name"));
        assertTrue(b.getString("ref").startsWith("content://"));
        assertArrayEquals(data, Files.readAllBytes(new File(b.getString("path")).toPath()));

        // a delete that gets no status at all is a failure, and the chunks stay
        String base = System.getProperty("pdfmaster.firestoreBase");
        System.setProperty("pdfmaster.firestoreBase", "http://127.0.0.1:1/");
        assertEquals(0, cloud("delete", "f1", 3).getInt("code"));
        System.setProperty("pdfmaster.firestoreBase", base);
        assertEquals(200, cloud("pull", "f1", 3, "kept", (long) data.length).getInt("code"));

        assertEquals(200, cloud("delete", "f1", 3).getInt("code"));
        assertEquals(200, cloud("delete", "f1", 3).getInt("code"));
        assertEquals(404, cloud("pull", "f1", 3, "gone", 0L).getInt("code"));
    }

    @Test
    public void deleteAccountSignsOut() throws Exception {
        signIn();
        assertEquals(200, cloud("account").getInt("code"));
        assertFalse(new JSONObject(bridge.cloudState()).getBoolean("signedIn"));
        assertEquals(401, cloud("request", "GET", "users/{uid}/docs/a", "").getInt("code"));
    }
}
