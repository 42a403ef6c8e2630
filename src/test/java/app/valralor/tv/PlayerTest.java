/*
 * Robolectric tests for the NativePlayer plugin: each call goes through the bridge with Host.call,
 * PlayerActivity opens over MainActivity, and the test steers it with key events and clicks,
 * waiting with until while Host.run moves time along. A new IptvServer serving files from
 * stubs/media is started before and stopped after every test, and movie and shortMovie point at an
 * HLS playlist and a TS file on it. A play call stays pending until the player closes, so closed
 * waits for MainActivity to be in front again and then reads the answer's duration, position,
 * playNext and error. Choices such as captions and picture size are checked to carry over into the
 * next player.
 */
package app.valralor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import iptv.IptvServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The NativePlayer plugin and the player's on-demand jobs (4-8, 13-16, 18), against the IPTV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Static so ReceiverTest can start the same server and build its URLs from it.
     */
    static IptvServer iptv;
    String movie, shortMovie;

    static void startStandIn() throws Exception {
        // Port 0 is passed, so every URL is built from iptv.base() rather than from a fixed port.
        iptv = new IptvServer(0, Paths.get("stubs/media"));
    }

    static void stopStandIn() {
        iptv.stop();
    }

    @After
    public void close() {
        Host.closeAll();
        stopStandIn();
    }

    @Before
    public void launch() throws Exception {
        startStandIn();
        Host.launch();
        // Built after startStandIn because base() depends on the server just started.
        movie = iptv.base() + "/movie/u/p/7.m3u8";
        shortMovie = iptv.base() + "/movie/u/p/8.ts";
    }

    static void until(BooleanSupplier done, long ms) {
        // Polls in 50 ms steps of Host.run, so 5000 ms allows up to 100 steps; the final check
        // runs even when ms is 0, and failing it reports "timed out".
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) Host.run(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Plays through the bridge and waits for the player screen; returns the call's id. */
    static String play(String options) throws Exception {
        // The call's id comes back at once, while its answer stays open until the player closes.
        String id = Host.call("NativePlayer", "play", options);
        until(() -> Host.front() instanceof PlayerActivity, 5000);
        return id;
    }

    static PlayerActivity player() {
        return (PlayerActivity) Host.front();
    }

    static PlayerView view() {
        // Finds the PlayerView as the parent of media3's exo_content_frame inside the player's
        // content view.
        return (PlayerView) ((android.view.ViewGroup) player().findViewById(android.R.id.content))
                .findViewById(androidx.media3.ui.R.id.exo_content_frame).getParent();
    }

    static void key(int code) {
        Activity a = Host.front();
        // Sends a full press, down then up, to whichever activity is in front, then gives handlers
        // 20 ms to run.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.run(20);
    }

    /** The resolved play call once the player has closed. */
    static JSONObject closed(String id, long ms) throws Exception {
        // Waits for MainActivity to be in front again, then for the play answer; a rejected call
        // fails here with the whole answer in the message.
        until(() -> Host.front() instanceof MainActivity, ms);
        JSONObject answer = Host.answer(id, 2000);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void playRejectsWithoutUrlAndResolvesWithPositionWhenClosed() throws Exception {
        // Without url the call is rejected at once with "url is required", before any player is
        // waited for.
        JSONObject rejected = Host.answer(Host.call("NativePlayer", "play", "{\"title\":\"x\"}"), 2000);
        assertFalse(rejected.getBoolean("success"));
        assertEquals("url is required", rejected.getJSONObject("error").getString("message"));

        String id = play("{\"url\":\"" + movie + "\",\"title\":\"Movie\",\"startPosition\":60}");
        // About 1.5 s of playback from 60 s gives a position of at least 60 and under 64.
        Host.run(1500);
        key(KeyEvent.KEYCODE_BACK);
        JSONObject r = closed(id, 3000);
        // The served title is 150 s long, and duration reports that in seconds.
        assertEquals(150.0, r.getDouble("duration"), 0.01);
        assertTrue(r.toString(), r.getDouble("position") >= 60 && r.getDouble("position") < 64);
        assertFalse(r.getBoolean("playNext"));
        assertFalse(r.getBoolean("error"));
    }

    @Test
    public void takePendingReturnsTheResumePointOnce() throws Exception {
        // With resumeKey the closing position is kept for takePending as well as returned in the
        // play answer.
        String id = play("{\"url\":\"" + movie + "\",\"startPosition\":30,\"resumeKey\":\"movie:7\"}");
        Host.run(1000);
        key(KeyEvent.KEYCODE_BACK);
        double position = closed(id, 3000).getDouble("position");
        JSONObject first = Host.answer(Host.call("NativePlayer", "takePending", "{}"), 2000).getJSONObject("data");
        assertEquals("movie:7", first.getString("resumeKey"));
        assertEquals(position, first.getDouble("position"), 0.01);
        assertEquals(150.0, first.getDouble("duration"), 0.01);
        // The second call returns empty data: the first takePending consumed the resume point.
        JSONObject second = Host.answer(Host.call("NativePlayer", "takePending", "{}"), 2000).getJSONObject("data");
        assertEquals(0, second.length());
    }

    @Test
    public void logMasksCredentials() throws Exception {
        // Credentials appear both in a URL query and as a bare password=; each value after
        // username= and password= must become ***, while other parameters such as x=1 stay.
        Host.answer(Host.call("NativePlayer", "log",
                "{\"msg\":\"open http://h/live?username=ann&password=s3cret&x=1 password=hunter2\"}"), 2000);
        ShadowLog.LogItem last = null;
        // Keeps only the newest entry logged under the tag Valralor.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Valralor")) last = item;
        assertEquals("open http://h/live?username=***&password=***&x=1 password=***", last.msg);
    }

    @Test
    public void fetchToFileFollowsRedirectsIntoTheCacheAndRejectsEscapesAnd404() throws Exception {
        // The /go/ path leads to the logo; the file must land in the cache directory under the
        // given name, byte for byte equal to stubs/media/logo.png.
        JSONObject saved = Host.answer(Host.call("NativePlayer", "fetchToFile",
                "{\"url\":\"" + iptv.base() + "/go/logo/a.png\",\"name\":\"logo.png\"}"), 5000);
        String path = saved.getJSONObject("data").getString("path");
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png").getAbsolutePath(), path);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get("stubs/media/logo.png")),
                Files.readAllBytes(Paths.get(path))));

        // A name with ../ would point outside the cache directory and is refused.
        JSONObject escape = Host.answer(Host.call("NativePlayer", "fetchToFile",
                "{\"url\":\"" + iptv.base() + "/logo/a.png\",\"name\":\"../x\"}"), 5000);
        assertEquals("Invalid file name", escape.getJSONObject("error").getString("message"));
        // With no name and a path the server doesn't have, the HTTP status ends up in the error
        // message.
        JSONObject missing = Host.answer(Host.call("NativePlayer", "fetchToFile",
                "{\"url\":\"" + iptv.base() + "/nothing\"}"), 5000);
        assertEquals("Server returned 404", missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void aFailingTitleReconnectsThenFallsBackElseClosesWithError() throws Exception {
        // The first URL fails; the player shows "Reconnecting…" and then plays fallbackUrl, so
        // closing it reports error false.
        String id = play("{\"url\":\"" + iptv.base() + "/gone/1.ts\",\"fallbackUrl\":\"" + shortMovie + "\"}");
        until(() -> "Reconnecting…".equals(lastToast()), 8000);
        until(() -> view().getPlayer().isPlaying(), 8000);
        assertEquals(shortMovie, view().getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(closed(id, 3000).getBoolean("error"));

        // With no fallback the player gives up on its own within 20 s, the answer carries error
        // true, and the toast names the playback error code.
        id = play("{\"url\":\"" + iptv.base() + "/gone/2.ts\"}");
        JSONObject r = closed(id, 20000);
        assertTrue(r.getBoolean("error"));
        assertEquals("Can't play this stream (ERROR_CODE_IO_BAD_HTTP_STATUS)", lastToast());
    }

    @Test
    public void upNextCountsDownAndPlayOrTheEndClosesWithPlayNext() throws Exception {
        // Starting at 134 of 150 s leaves 16 s, so the up-next card is expected to read 15 and
        // then 14 a second later.
        String id = play("{\"url\":\"" + movie + "\",\"startPosition\":134,\"nextTitle\":\"Episode 2\","
                + "\"nextImage\":\"" + iptv.base() + "/image/e2.png\"}");
        until(() -> texts(player()).contains("▶  Play in 15"), 8000);
        assertTrue(texts(player()).contains("Episode 2"));
        until(() -> texts(player()).contains("▶  Play in 14"), 2000);
        // Centre on the card plays next: the answer has playNext true and the position set to the
        // full 150 s.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        JSONObject r = closed(id, 3000);
        assertTrue(r.getBoolean("playNext"));
        assertEquals(150.0, r.getDouble("position"), 0.01);

        // With only nextTitle and a short file, letting it run to the end also closes with
        // playNext true.
        id = play("{\"url\":\"" + shortMovie + "\",\"nextTitle\":\"Episode 3\"}");
        assertTrue(closed(id, 10000).getBoolean("playNext"));
    }

    @Test
    public void skipIntroShowsInsideTheIntroAndSeeksPastIt() throws Exception {
        // Start 20 lies inside the intro window 15 to 50.8 s, so the skip button shows; once the
        // controller hides, centre seeks past the intro, to at least 50000 ms.
        String id = play("{\"url\":\"" + movie + "\",\"startPosition\":20,\"introStart\":15,\"introEnd\":50.8}");
        until(() -> texts(player()).contains("Skip intro  ⏭"), 3000);
        until(() -> !view().isControllerFullyVisible(), 8000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(view().getPlayer().getCurrentPosition() >= 50_000);
        // 600 ms later the button is gone, since the position is now past introEnd.
        Host.run(600);
        assertFalse(texts(player()).contains("Skip intro  ⏭"));
        key(KeyEvent.KEYCODE_BACK);
        closed(id, 3000);
    }

    @Test
    public void captionsButtonTogglesAndTheChoiceIsKept() throws Exception {
        String id = play("{\"url\":\"" + movie + "\",\"startPosition\":20}");
        View cc = player().findViewById(androidx.media3.ui.R.id.exo_subtitle);
        // The captions button counts as ready once its alpha reaches 1; the first click turns
        // captions on.
        until(() -> cc.getAlpha() == 1f, 5000);
        cc.performClick();
        assertEquals("Captions on", lastToast());
        key(KeyEvent.KEYCODE_BACK);
        closed(id, 3000);

        id = play("{\"url\":\"" + movie + "\",\"startPosition\":20}");
        // The next player keeps the choice: English is a preferred text language, and a click now
        // turns captions off.
        assertTrue(view().getPlayer().getTrackSelectionParameters().preferredTextLanguages.contains("en"));
        View cc2 = player().findViewById(androidx.media3.ui.R.id.exo_subtitle);
        until(() -> cc2.getAlpha() == 1f, 5000);
        cc2.performClick();
        assertEquals("Captions off", lastToast());
        key(KeyEvent.KEYCODE_BACK);
        closed(id, 3000);
    }

    @Test
    public void sizeButtonCyclesFitZoomStretchAndIsKept() throws Exception {
        String id = play("{\"url\":\"" + shortMovie + "\"}");
        View size = button(player().getWindow().getDecorView(), "Picture size");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view().getResizeMode());
        // Each click steps Fit, Zoom, Stretch, Fit, so four clicks from Fit end on Zoom, with a
        // toast naming each new mode.
        String[] names = {"Zoom", "Stretch", "Fit", "Zoom"};
        for (String name : names) {
            size.performClick();
            assertEquals("Picture: " + name, lastToast());
        }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view().getResizeMode());
        key(KeyEvent.KEYCODE_BACK);
        closed(id, 5000);
        // A new player opens in Zoom, so the last picture size carries over.
        id = play("{\"url\":\"" + movie + "\"}");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view().getResizeMode());
    }

    @Test
    public void menuReportsAProblemToReportUrlOrSaysReportsArentSetUp() throws Exception {
        // reportBase is a JSON string whose fields are copied into the report; reportUrl points at
        // the server's /report, which records each body in iptv.reports.
        String id = play("{\"url\":\"" + movie + "\",\"title\":\"Movie\",\"reportUrl\":\""
                + iptv.base() + "/report\",\"reportBase\":\"{\\\"user\\\":\\\"ann\\\"}\"}");
        // Menu opens a dialog titled with the show's name, whose item 3 is "Wrong show".
        key(KeyEvent.KEYCODE_MENU);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Something's wrong with Movie?", dialog.getTitle().toString());
        assertEquals("Wrong show", dialog.getItems()[3].toString());
        // Counting reports first lets the test read just the one this click sends.
        int before = iptv.reports.size();
        dialog.clickOnItem(3);
        until(() -> "Sent to Sam. Thanks!".equals(lastToast()), 5000);
        JSONObject report = new JSONObject(iptv.reports.get(before));
        assertEquals("ann", report.getString("user"));
        assertEquals("feedback", report.getString("type"));
        // The message joins the chosen item and the title with " · ".
        assertEquals("Wrong show · Movie", report.getString("message"));
        key(KeyEvent.KEYCODE_BACK);
        closed(id, 3000);

        // Without reportUrl, Menu gives a toast saying reports aren't set up.
        id = play("{\"url\":\"" + movie + "\"}");
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("Problem reports aren't set up on this TV", lastToast());
    }

    static View button(View v, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window by content description and returns the first match, failing
        // with that description if none is found.
        v.getRootView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(description, found.isEmpty());
        return found.get(0);
    }

    /** Every shown text on the activity's screen. */
    static String texts(Activity a) {
        // Walks the decor view tree depth-first, one line per TextView.
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
        // whole and only text on screen is collected.
        if (!v.isShown()) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                texts(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
