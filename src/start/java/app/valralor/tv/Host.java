/*
 * Android's part on these machines, shared by the start command and the tests: Robolectric hosts
 * the app. Two shadows stand in for the WebView provider that Robolectric lacks (a do-nothing
 * ServiceWorkerController, and a WebView that keeps every script the app sends the page, where
 * ShadowWebView keeps only the last); robolectric.properties installs them. launch() builds
 * MainActivity through its lifecycle, call() posts a plugin call to the bridge exactly as the
 * page's bridge script does, and run() keeps Android's clock and main looper moving in real time.
 */
package app.valralor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    /** Every script the app evaluated in the page, in order. */
    public static final List<String> page = Collections.synchronizedList(new ArrayList<>());
    private static int nextCallback = 1;

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            page.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Starts the app as the launcher does. */
    public static MainActivity launch() {
        page.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts Plugin.method(options) through the bridge's message handler; returns its callback id. */
    public static String call(MainActivity app, String plugin, String method, String options)
            throws JSONException {
        String id = String.valueOf(nextCallback++);
        MessageHandler bridge = (MessageHandler) shadowOf(app.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Moves Android's clock and main looper on by ms, in step with real time. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** The answer the page got for a callback id, or null when none came within ms. */
    public static JSONObject answer(String id, long ms) throws JSONException {
        for (long t = 0; t <= ms; t += 10) {
            for (String s : new ArrayList<>(page)) {
                if (!s.startsWith(ANSWER)) continue;
                JSONObject a = new JSONObject(s.substring(ANSWER.length(), s.length() - 1));
                if (id.equals(a.optString("callbackId"))) return a;
            }
            run(10);
        }
        return null;
    }

    private Host() {}
}
