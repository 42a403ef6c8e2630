/*
 * Robolectric tests drive MainActivity through the Host helper: launching it, checking its bridge,
 * web view and window colours, sending the Menu key, and provoking an uncaught thread exception
 * and a lost renderer to see what lands in crash.txt. Before each test the static crashRecorderOn
 * flag is cleared by reflection and the default uncaught handler removed, so each launch installs
 * the recorder anew. Crash text written by the recorder is then read back through the NativePlayer
 * takeCrash call, which hands it over only once.
 */
package app.valralor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-3: launch, the Menu key and crash capture. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test because the flag and the default handler are static, so without this
     * they would carry over from one test into the next within the same JVM.
     */
    @Before
    public void freshProcess() throws Exception {
        // A new process would install the crash recorder again for its own application.
        Field on = MainActivity.class.getDeclaredField("crashRecorderOn");
        on.setAccessible(true);
        // The field is static, so null is passed as the receiver; false lets the next launch
        // install its handler again.
        on.setBoolean(null, false);
        // Removing the handler left by an earlier launch means a thread crash in this test reaches
        // only what this test's launch sets up.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Checks every nested type of R field by field: the type name must equal the resource's type
     * name, and the field name must equal the entry name with dots turned into underscores, so an
     * entry a.b matches a field a_b.
     */
    @Test
    public void everyIdInRIsThatResourcesIdInTheBuiltTable() throws Exception {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                int id = f.getInt(null);
                assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(f.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void launchRegistersThePluginsAndLoadsTheTransparentPage() throws Exception {
        MainActivity app = Host.launch();
        Bridge bridge = app.getBridge();
        for (String p : new String[] {"NativePlayer", "Updater", "Recorder", "Receiver"}) {
            assertNotNull(p, bridge.getPlugin(p));
        }
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals(0, shadowOf(bridge.getWebView()).getBackgroundColor());
        assertEquals(0xFF0B0D12, ((ColorDrawable) app.getWindow().getDecorView().getBackground()).getColor());
        // Asks the local server directly with a hand-built GET for the root, shaped like the web
        // view's main-frame request, and reads the whole response body as UTF-8.
        String html = new String(bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }).getData().readAllBytes(), "UTF-8");
        assertTrue(html.contains("Valralor TV"));
    }

    @Test
    public void menuReleaseFiresTheDocumentEvent() {
        MainActivity app = Host.launch();
        // Key down is consumed but must not fire the event yet; the page only sees it on release.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // Lets queued main-thread work run before the page text is checked.
        Host.run(50);
        assertFalse(Host.page.toString().contains("valralorMenu"));
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        Host.run(50);
        assertTrue(Host.page.contains("window.Capacitor.triggerEvent(\"valralorMenu\", \"document\")"));
    }

    @Test
    public void crashIsRecordedWithAddressesHiddenAndTakenOnce() throws Exception {
        MainActivity app = Host.launch();
        StringBuilder longText = new StringBuilder();
        // 900 runs of 10 digits give a 9000-character tail, longer than the 8000 characters the
        // file may hold.
        for (int i = 0; i < 900; i++) longText.append("0123456789");
        // An exception left uncaught on a fresh thread goes to the default handler that the launch
        // installed, not to the test thread.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("stream http://10.0.0.2/live/a.ts?password=x " + longText);
        });
        t.start();
        // join waits until the thread has died, and so until the handler has run and written the
        // file.
        t.join();
        File crash = new File(app.getFilesDir(), "crash.txt");
        String text = new String(Files.readAllBytes(crash.toPath()), "UTF-8");
        // The URL with its query is replaced by "(address hidden)", and the text starts with the
        // exception's class name.
        assertTrue(text.startsWith("App crashed: java.lang.IllegalStateException: stream (address hidden)"));
        assertFalse(text.contains("http"));
        assertEquals(8000, text.length());

        // The first takeCrash returns the whole recorded text under data.crash; the second returns
        // empty data, so the note is removed once taken.
        JSONObject first = Host.answer(Host.call("NativePlayer", "takeCrash", "{}"), 2000);
        assertEquals(text, first.getJSONObject("data").getString("crash"));
        JSONObject second = Host.answer(Host.call("NativePlayer", "takeCrash", "{}"), 2000);
        assertEquals(0, second.getJSONObject("data").length());
    }

    @Test
    public void lostRendererWritesItsNoteAndRelaunches() throws Exception {
        MainActivity app = Host.launch();
        // Calls the client's onRenderProcessGone directly with a detail reporting a crash; true
        // means the app handled the loss itself.
        boolean handled = shadowOf(app.getBridge().getWebView()).getWebViewClient()
                .onRenderProcessGone(app.getBridge().getWebView(), new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
        assertTrue(handled);
        String text = new String(Files.readAllBytes(
                new File(app.getFilesDir(), "crash.txt").toPath()), "UTF-8");
        assertEquals("The screen's web page stopped (crashed). Valralor restarted itself.\n", text);
        // After the looper runs, the old activity is destroyed and exactly one new MainActivity,
        // with its own bridge, remains on Host.stack.
        Host.run(50);
        assertTrue(app.isDestroyed());
        assertEquals(1, Host.stack.size());
        assertTrue(Host.app() != app && Host.app().getBridge() != null);
    }
}
