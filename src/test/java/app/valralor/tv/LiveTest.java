package app.valralor.tv;

import static app.valralor.tv.PlayerTest.closed;
import static app.valralor.tv.PlayerTest.iptv;
import static app.valralor.tv.PlayerTest.key;
import static app.valralor.tv.PlayerTest.play;
import static app.valralor.tv.PlayerTest.player;
import static app.valralor.tv.PlayerTest.texts;
import static app.valralor.tv.PlayerTest.until;
import static app.valralor.tv.PlayerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Live channels (jobs 9-12, 17) against the IPTV stand-in's channels. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @After
    public void close() {
        Host.closeAll();
        PlayerTest.stopStandIn();
    }

    @Before
    public void launch() throws Exception {
        PlayerTest.startStandIn();
        Host.launch();
    }

    static JSONObject channel(String id) throws Exception {
        String b = iptv.base();
        return new JSONObject().put("id", id).put("num", "10" + id).put("name", "Ch" + id)
                .put("url", b + "/live/u/p/" + id + ".ts")
                .put("epg", b + "/player_api.php?username=u&password=p&action=get_short_epg&stream_id=" + id)
                .put("image", b + "/logo/" + id + ".png");
    }

    static String live(JSONArray channels, int index) throws Exception {
        JSONObject ch = channels.getJSONObject(index);
        JSONObject o = new JSONObject().put("url", ch.getString("url")).put("title", ch.getString("name"))
                .put("live", true).put("channels", channels).put("channelIndex", index);
        if (ch.has("fallbackUrl")) o.put("fallbackUrl", ch.getString("fallbackUrl")).put("timeshift", true);
        return o.toString();
    }

    static JSONArray channels(int n) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 1; i <= n; i++) a.put(channel(String.valueOf(i)));
        return a;
    }

    /** Like until, but moves Android's clock on ten times faster than real time. */
    static void soon(java.util.function.BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
            Host.run(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String playing() {
        androidx.media3.common.MediaItem item = view().getPlayer().getCurrentMediaItem();
        return item == null ? "" : item.localConfiguration.uri.toString();
    }

    static void waitPlaying() {
        until(() -> view().getPlayer().isPlaying(), 8000);
    }

    /** The programme the stand-in airs now on a channel, or the one after it. */
    static String show(String id, int slotsAhead) {
        return (slotsAhead == 0 ? "Now showing on " : "Next up on ") + id;
    }

    static void holdBack() {
        long down = SystemClock.uptimeMillis();
        player().dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        Host.run(650);
        player().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK, 1));
        Host.run(20);
    }

    static void swipeUp() {
        long t = SystemClock.uptimeMillis();
        player().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        player().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        player().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        player().dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
        Host.run(20);
    }

    @Test
    public void zappingShowsTheBadgeBackReturnsAndBackAgainOrHeldBackLeaves() throws Exception {
        JSONArray chs = channels(3);
        String id = play(live(chs, 0));
        waitPlaying();
        until(() -> !view().isControllerFullyVisible(), 8000);
        Host.run(6000);   // watched for over 10 s: it counts as visited
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        until(() -> texts(player()).contains("102  Ch2\nNow: " + show("2", 0)), 5000);
        assertEquals(chs.getJSONObject(1).getString("url"), playing());
        swipeUp();
        until(() -> texts(player()).contains("103  Ch3"), 2000);
        until(() -> !view().isControllerFullyVisible(), 8000);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(texts(player()).contains("102  Ch2"));
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(texts(player()).contains("103  Ch3\n"));
        assertTrue(texts(player()).contains("\nBack again to leave"));
        waitPlaying();
        key(KeyEvent.KEYCODE_BACK);
        JSONObject r = closed(id, 3000);
        assertEquals("3", r.getString("channelId"));
        assertEquals("[\"1\",\"3\"]", r.getJSONArray("visited").toString());

        id = play(live(chs, 1));
        holdBack();
        assertEquals("2", closed(id, 3000).getString("channelId"));
    }

    @Test
    public void miniGuideBrowsesWithWrapAroundShowsNowNextAndTunes() throws Exception {
        JSONArray chs = channels(6);
        String id = play(live(chs, 0));
        waitPlaying();
        until(() -> !view().isControllerFullyVisible(), 6000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(texts(player()).startsWith("Channel 1 of 6"));
        // Five cards, the selection in the centre: Ch5 Ch6 [Ch1] Ch2 Ch3.
        until(() -> texts(player()).contains(show("3", 0)), 5000);
        String strip = texts(player());
        assertTrue(strip, strip.indexOf("Ch5\n") < strip.indexOf("Ch6\n") && strip.indexOf("Ch6\n") < strip.indexOf("Ch1\n")
                && strip.indexOf("Ch1\n▶ Watching\n" + show("1", 0)) < strip.indexOf("Ch2\nCh 102\n")
                && strip.indexOf("Ch2\n") < strip.indexOf("Ch3\n") && !strip.contains("Ch4\n"));
        TextView now = find(player().getWindow().getDecorView(), show("1", 0));
        LinearLayout card = (LinearLayout) now.getParent();
        TextView next = (TextView) card.getChildAt(4);
        assertTrue(next.getText().toString(), next.getText().toString().endsWith("  " + show("1", 1)));
        FrameLayout track = (FrameLayout) card.getChildAt(3);
        long t = System.currentTimeMillis() / 1000;
        float progress = (t % 1800) / 1800f;
        until(() -> ((ImageView) ((ViewGroup) card.getChildAt(0)).getChildAt(0)).getDrawable() != null, 3000);
        assertEquals(progress, track.getChildAt(0).getWidth() / (float) track.getWidth(), 0.05f);

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(player()).startsWith("Channel 2 of 6"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(texts(player()).startsWith("Channel 6 of 6"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(texts(player()).startsWith("Channel 5 of 6"));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(texts(player()).startsWith("Channel 6 of 6"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> texts(player()).contains("106  Ch6"), 2000);
        assertEquals(chs.getJSONObject(5).getString("url"), playing());
        holdBack();
        assertEquals("6", closed(id, 3000).getString("channelId"));
    }

    @Test
    public void timeshiftPlaysTheLocalRecordingOrTheChannelWhenRecordingFails() throws Exception {
        JSONArray chs = new JSONArray().put(channel("1").put("fallbackUrl", iptv.base() + "/live/u/p/1.ts?ts"));
        String id = play(live(chs, 0));
        until(() -> playing().startsWith("file:") && playing().endsWith("/timeshift/s1/index.m3u8"), 8000);
        waitPlaying();
        assertTrue(PlayerActivity.streaming);
        holdBack();
        closed(id, 3000);

        chs = new JSONArray().put(channel("2").put("fallbackUrl", iptv.base() + "/live/u/p/dead2.ts"));
        id = play(live(chs, 0));
        until(() -> playing().equals(iptv.base() + "/live/u/p/2.ts"), 10000);
        waitPlaying();
        holdBack();
        closed(id, 3000);
    }

    @Test
    public void aFailingChannelReconnectsThenSwitchesVersionThenGivesUp() throws Exception {
        JSONObject ch = channel("dead1").put("version", "SD").put("alts", new JSONArray()
                .put(new JSONObject().put("url", iptv.base() + "/live/u/p/4.ts").put("label", "HD")));
        String id = play(live(new JSONArray().put(ch), 0));
        soon(() -> playing().endsWith("/4.ts"), 40000);
        waitPlaying();
        holdBack();
        JSONArray recovered = closed(id, 3000).getJSONArray("recovered");
        assertEquals(3, recovered.length());
        assertEquals("reconnected Chdead1 (SD) (ERROR_CODE_IO_BAD_HTTP_STATUS 404)", recovered.getString(0));
        assertEquals("switched Chdead1 from SD to HD (ERROR_CODE_IO_BAD_HTTP_STATUS 404)", recovered.getString(2));

        ch.getJSONArray("alts").getJSONObject(0).put("url", iptv.base() + "/live/u/p/dead4.ts");
        id = play(live(new JSONArray().put(ch), 0));
        soon(() -> Host.front() instanceof MainActivity, 60000);
        JSONObject r = closed(id, 1000);
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS 404 (tried 2 versions)", r.getString("errorText"));
        assertTrue(r.getBoolean("error"));
        assertEquals("This channel isn't working right now. Sam has been told.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBusyAccountBacksOffAndRetriesTheSameVersion() throws Exception {
        HttpURLConnection other = (HttpURLConnection) new URL(iptv.base() + "/live/u/p/9.ts").openConnection();
        other.getInputStream().read(new byte[188]);
        JSONObject ch = channel("1").put("alts", new JSONArray()
                .put(new JSONObject().put("url", iptv.base() + "/live/v/p/1.ts").put("label", "HD")));
        String id = play(live(new JSONArray().put(ch), 0));
        until(() -> texts(player()).contains("Reconnecting… (account busy)"), 10000);
        other.disconnect();
        until(() -> view().getPlayer().isPlaying(), 15000);
        assertEquals(ch.getString("url"), playing());
        holdBack();
        assertEquals("[\"account busy, retried Ch1\"]", closed(id, 3000).getJSONArray("recovered").toString());
    }

    @Test
    public void noPictureAndStallLimitsReconnect() throws Exception {
        String id = play(live(new JSONArray().put(channel("quiet1")), 0));
        soon(() -> texts(player()).contains("Chquiet1\nReconnecting…"), 30000);
        holdBack();
        assertTrue(closed(id, 3000).getJSONArray("recovered").getString(0).endsWith("(no picture after 25 s)"));

        id = play(live(new JSONArray().put(channel("stall1")), 0));
        waitPlaying();
        until(() -> !view().getPlayer().isPlaying(), 8000);
        soon(() -> texts(player()).contains("Reconnecting…"), 20000);
        holdBack();
        assertTrue(closed(id, 3000).getJSONArray("recovered").getString(0).endsWith("(stopped for 15 s)"));
    }

    @Test
    public void theWatchdogRestartsAFrozenPicture() throws Exception {
        String id = play(live(new JSONArray().put(channel("frozen1")), 0));
        waitPlaying();
        until(() -> "Picture froze. Restarting it…".equals(ShadowToast.getTextOfLatestToast()), 15000);
        String log = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(player().getFilesDir(), "player-log.txt").toPath()), "UTF-8");
        assertTrue(log, log.endsWith(" freeze video live=true timeshift=false action=seek\n"));
        holdBack();
        closed(id, 3000);
    }

    @Test
    public void adBreakOpensTheMusicAppAndComingBackPlaysTheChannel() throws Exception {
        String id = play(live(channels(2), 0));
        waitPlaying();
        androidx.media3.common.Player exo = view().getPlayer();
        // Down focuses CC even on a channel without captions; the remote reaches the size and
        // music buttons to its left.
        until(() -> !view().isControllerFullyVisible(), 6000);
        PlayerTest.key(KeyEvent.KEYCODE_DPAD_DOWN);
        View cc = player().getCurrentFocus();
        assertEquals(androidx.media3.ui.R.id.exo_subtitle, cc.getId());
        ViewGroup row = (ViewGroup) cc.getParent();
        assertEquals("Picture size", row.getChildAt(row.indexOfChild(cc) - 1).getContentDescription());
        View music = row.getChildAt(row.indexOfChild(cc) - 2);
        until(() -> view().isControllerFullyVisible(), 2000);
        PlayerTest.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("No captions in this channel", ShadowToast.getTextOfLatestToast());
        music.performClick();
        Host.run(50);
        assertEquals(null, Host.front());
        assertEquals("spotify:artist:0ECwFtbIWEVNwjlrfc6xoL",
                ((Intent) Host.stack.get(Host.stack.size() - 1)).getDataString());
        assertFalse(exo.isPlaying());
        assertTrue(Host.leaveOutsideApp());
        waitPlaying();
        assertEquals(iptv.base() + "/live/u/p/1.ts", playing());

        // Where nothing takes the music link, the installed music app is launched instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName app = new ComponentName("com.spotify.music", "com.spotify.music.Main");
        android.content.pm.PackageInfo pkg = new android.content.pm.PackageInfo();
        pkg.packageName = app.getPackageName();
        shadowOf(player().getPackageManager()).installPackage(pkg);
        shadowOf(player().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(player().getPackageManager()).addIntentFilterForActivity(app, launcher);
        PlayerTest.button(player().getWindow().getDecorView(), "Ad break: play music").performClick();
        Host.run(50);
        assertEquals(app, ((Intent) Host.stack.get(Host.stack.size() - 1)).getComponent());
        assertEquals("Pick The Eagles in Spotify. Press Back to return to the game.", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.leaveOutsideApp());
        waitPlaying();
        holdBack();
        closed(id, 3000);
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
