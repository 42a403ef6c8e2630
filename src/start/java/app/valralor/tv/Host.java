/*
 * Android's part on these machines, shared by the start command and the tests: Robolectric hosts
 * the app. Two shadows stand in for the WebView provider that Robolectric lacks (a do-nothing
 * ServiceWorkerController, and a WebView that keeps every script the app sends the page, where
 * ShadowWebView keeps only the last); two more make Back call the activity's own finish() as
 * Android does and give a SurfaceView a display surface, and the device gets an H.264 decoder
 * that passes frames through; robolectric.properties installs the shadows. launch() builds
 * MainActivity through its lifecycle, call() posts a plugin call to the bridge exactly as the
 * page's bridge script does, and run() keeps Android's clock and main looper moving in real time
 * while it does Android's part: it starts the activities and services that the app starts (an
 * outside app's activity only stands on the back stack), fires alarms when they come due, hands a
 * finished activity's result back to its caller and brings that caller back to the front.
 */
package app.valralor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.MimeTypes;

import com.getcapacitor.MessageHandler;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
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

    /** Where a line goes when an activity or service starts or finishes; null says nothing. */
    public static PrintStream out;
    /** The back stack, front last: an app activity's controller, or an outside app's intent. */
    public static final List<Object> stack = new ArrayList<>();
    private static final Map<Activity, Activity> callers = new HashMap<>();
    private static final Map<Activity, Integer> requestCodes = new HashMap<>();
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static int startId = 0;

    /**
     * Robolectric's Back marks an activity finished without calling its finish(); Android calls it.
     * Its getCurrentFocus only answers what a test set; Android's is the window's focused view.
     */
    @Implements(Activity.class)
    public static class ShadowBackActivity extends ShadowActivity {
        @RealObject private Activity real;

        @Implementation
        @Override
        protected void onBackPressed() {
            if (real.isTaskRoot()) super.onBackPressed();
            else real.finish();
        }

        @Implementation
        @Override
        protected View getCurrentFocus() {
            return real.getWindow().getCurrentFocus();
        }
    }

    /**
     * The display behind a SurfaceView: Robolectric's holder has no Surface and never says one was
     * created, so a player would skip every frame. Here the holder has one once the view is attached.
     */
    @Implements(SurfaceView.class)
    public static class ShadowScreenSurfaceView extends ShadowSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 1920, 1080); }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() { return holder; }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 1920, 1080);
        }
    }

    /** Starts the app as the launcher does. */
    public static MainActivity launch() {
        page.clear();
        stack.clear();
        callers.clear();
        requestCodes.clear();
        services.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The device's H.264 decoder: frames pass through (Robolectric lists no codecs, and a
        // player with no track it can play ends a live stream at once).
        MediaFormat avc = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {
                                profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                                        MediaCodecInfo.CodecProfileLevel.AVCLevel42),
                                profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                                        MediaCodecInfo.CodecProfileLevel.AVCLevel42)})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        ShadowMediaCodec.addDecoder("stand-in.avc.decoder", new ShadowMediaCodec.CodecConfig(
                512 * 1024, 512 * 1024, (in, out) -> out.put(in)));
        Context ctx = RuntimeEnvironment.getApplication();
        startActivity(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), null);
        return app();
    }

    private static MediaCodecInfo.CodecProfileLevel profileLevel(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel p = new MediaCodecInfo.CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }

    /** Closes every activity and stops every service, as when the app's process ends. */
    public static void closeAll() {
        while (!stack.isEmpty()) close(stack.size() - 1);
        for (ServiceController<?> sc : services.values()) sc.destroy();
        services.clear();
        RecorderService.stopActive();
        for (int i = 0; i < 500 && RecorderService.activeId != null; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** The newest MainActivity on the back stack. */
    public static MainActivity app() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = activity(stack.get(i));
            if (a instanceof MainActivity) return (MainActivity) a;
        }
        return null;
    }

    /** The activity in front, or null while an outside app is there. */
    public static Activity front() {
        return stack.isEmpty() ? null : activity(stack.get(stack.size() - 1));
    }

    private static Activity activity(Object entry) {
        return entry instanceof ActivityController ? ((ActivityController<?>) entry).get() : null;
    }

    private static void say(String line) {
        if (out != null) out.println(line);
    }

    @SuppressWarnings("unchecked")
    private static void startActivity(Intent intent, Integer requestCode) {
        Context ctx = RuntimeEnvironment.getApplication();
        ComponentName c = intent.getComponent();
        Class<? extends Activity> cls = null;
        try {
            if (c != null && c.getPackageName().equals(ctx.getPackageName()))
                cls = (Class<? extends Activity>) Class.forName(c.getClassName());
        } catch (ClassNotFoundException ignored) {}
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.size() - 1);
        }
        Activity caller = front();
        // MainActivity is singleTask: an intent for it clears what stands above it.
        for (int i = 0; cls == MainActivity.class && i < stack.size(); i++) {
            if (activity(stack.get(i)) instanceof MainActivity) {
                while (stack.size() > i + 1) close(stack.size() - 1);
                ActivityController<?> main = (ActivityController<?>) stack.get(i);
                main.newIntent(intent);
                say("front " + cls.getSimpleName());
                return;
            }
        }
        if (caller != null) {
            ActivityController<?> below = (ActivityController<?>) stack.get(stack.size() - 1);
            below.pause().stop();
        }
        if (cls == null) {
            stack.add(intent);
            say("started outside app: " + intent.toUri(0));
            return;
        }
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent);
        // Only the first activity of the task is its root: Back finishes the others.
        ((ShadowActivity) Shadow.extract(ctl.get())).setIsTaskRoot(stack.isEmpty());
        ctl.setup();
        stack.add(ctl);
        if (requestCode != null && caller != null) {
            callers.put(ctl.get(), caller);
            requestCodes.put(ctl.get(), requestCode);
        }
        say("started " + cls.getSimpleName());
    }

    /** Takes the entry at i off the back stack, destroying an app activity. */
    private static void close(int i) {
        Object entry = stack.remove(i);
        if (!(entry instanceof ActivityController)) return;
        ActivityController<?> ctl = (ActivityController<?>) entry;
        Activity a = ctl.get();
        if (!a.isFinishing()) a.finish();
        ctl.pause().stop().destroy();
        say("finished " + a.getClass().getSimpleName());
        Activity caller = callers.remove(a);
        Integer code = requestCodes.remove(a);
        boolean wasFront = i == stack.size();
        ActivityController<?> back = wasFront && !stack.isEmpty()
                && stack.get(stack.size() - 1) instanceof ActivityController
                ? (ActivityController<?>) stack.get(stack.size() - 1) : null;
        if (back != null) back.restart();
        if (caller != null && code != null) {
            ShadowActivity shadow = Shadow.extract(a);
            ((ShadowActivity) Shadow.extract(caller)).callOnActivityResult(
                    code, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (back != null) back.resume();
    }

    /** Back in an outside app returns to the activity below it. */
    public static boolean leaveOutsideApp() {
        if (stack.isEmpty() || front() != null) return false;
        close(stack.size() - 1);
        ActivityController<?> back = (ActivityController<?>) stack.get(stack.size() - 1);
        back.restart().resume();
        return true;
    }

    /** Android's part, once: starts, finishes, results, services and alarms. */
    public static void android() {
        Application ctx = RuntimeEnvironment.getApplication();
        ShadowApplication app = Shadow.extract(ctx);
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) started.add(0, i);
        // A plugin starts activities on its own thread, which records the start a moment before
        // its request code: give that a few milliseconds to land.
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        for (Intent i : started) {
            Integer code = null;
            for (int wait = 0; code == null && wait < 20; wait++) {
                for (ShadowActivity.IntentForResult r; (r = app.getNextStartedActivityForResult()) != null; )
                    forResult.add(r);
                for (ShadowActivity.IntentForResult r : forResult) {
                    if (r.intent == i || r.intent.filterEquals(i)) { code = r.requestCode; forResult.remove(r); break; }
                }
                if (code == null) try { Thread.sleep(1); } catch (InterruptedException e) { break; }
            }
            startActivity(i, code);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = i < stack.size() ? activity(stack.get(i)) : null;
            if (a != null && a.isFinishing()) close(i);
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                ServiceController<?> sc = services.get(cls);
                if (sc == null) {
                    sc = Robolectric.buildService(cls, i).create();
                    services.put(cls, sc);
                    say("started service " + cls.getSimpleName());
                }
                sc.withIntent(i).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                say("no service for " + i);
            }
        }
        for (Map.Entry<Class<?>, ServiceController<?>> e : new ArrayList<>(services.entrySet())) {
            if (((ShadowService) Shadow.extract(e.getValue().get())).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                say("stopped service " + e.getKey().getSimpleName());
            }
        }
        ShadowAlarmManager alarms = Shadow.extract(ctx.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(a);
        }
    }

    /** Posts Plugin.method(options) through the bridge's message handler; returns its callback id. */
    public static String call(String plugin, String method, String options) throws JSONException {
        MainActivity app = app();
        String id = String.valueOf(nextCallback++);
        MessageHandler bridge = (MessageHandler) shadowOf(app.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Moves Android's clock and main looper on by ms, in step with real time, doing Android's part. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            android();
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
