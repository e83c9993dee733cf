package com.example.pdfmaster;

/**
 * إعدادات خدمات التطبيق: كل إعداد يُقرأ من خاصية نظام (فيوجّهه التشغيل إلى هذا الجهاز)،
 * وقيمته الافتراضية هي القيمة المشحونة.
 */
final class AppConfig {

    private AppConfig() {}

    /** رمز جلسة Firebase (تضبطه CloudAuth)، ورمز App Check (لا يحصل عليه هذا التطبيق). */
    static volatile String idToken = "";
    static volatile String appCheckToken = "";

    private static String get(String key, String dflt) {
        return System.getProperty("pdfmaster." + key, dflt);
    }

    /** عنوان وكيل الذكاء؛ فارغ ⇒ نداء Gemini المباشر */
    static String aiProxy() { return get("aiProxy", "https://ai-proxy.example"); }

    static String geminiKey() { return get("geminiKey", ""); }

    static String geminiBase() { return get("geminiBase", "https://generativelanguage.googleapis.com/v1beta/models/"); }

    static String firebaseKey() { return get("firebaseKey", ""); }

    static String projectId() { return get("projectId", ""); }

    static String webClientId() { return get("webClientId", ""); }

    static String authBase() { return get("authBase", "https://identitytoolkit.googleapis.com/v1/"); }

    static String tokenBase() { return get("tokenBase", "https://securetoken.googleapis.com/v1/"); }

    static String firestoreBase() { return get("firestoreBase", "https://firestore.googleapis.com/v1/"); }

    static boolean aiReady() { return !aiProxy().isEmpty() || !geminiKey().isEmpty(); }

    static boolean cloudReady() {
        return !firebaseKey().isEmpty() && !projectId().isEmpty() && !webClientId().isEmpty();
    }
}
