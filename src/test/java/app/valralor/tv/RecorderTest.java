package app.valralor.tv;

import static app.valralor.tv.PlayerTest.iptv;
import static app.valralor.tv.PlayerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The Recorder plugin, RecorderService, BootReceiver (jobs 19-23), HlsSegmenter and RecStore. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    Context ctx;

    @Before
    public void launch() throws Exception {
        PlayerTest.startStandIn();
        Host.launch();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        Host.closeAll();
        PlayerTest.stopStandIn();
    }

    /**
     * Waits up to 3000 ms for the answer and fails the test with the whole answer as its message
     * unless success is true; the returned data is null when the answer carries no data object.
     */
    static JSONObject call(String method, String options) throws Exception {
        JSONObject a = Host.answer(Host.call("Recorder", method, options), 3000);
        assertTrue(a.toString(), a.getBoolean("success"));
        return a.optJSONObject("data");
    }

    static String job(String id, String channel, long startIn, long endIn) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("id", id).put("title", "Title " + id)
                .put("url", iptv.base() + "/live/u/p/" + channel + ".ts")
                .put("start", now + startIn).put("end", now + endIn).toString();
    }

    /**
     * Goes through the plugin's list call and returns null when no row has the id, which is how
     * removal is asserted.
     */
    static JSONObject row(String id) throws Exception {
        JSONArray all = call("list", "{}").getJSONArray("recordings");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    /**
     * Reads the store directly, with no plugin round trip, so it can be polled cheaply inside
     * until; null means the id is unknown.
     */
    static String status(String id) {
        JSONObject j = RecStore.get(RuntimeEnvironment.getApplication(), id);
        return j == null ? null : j.optString("status");
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void aScheduledJobRecordsTheChannelWhenItsAlarmFires() throws Exception {
        // Starting 1.5 s ahead keeps the job scheduled with one alarm long enough to be seen
        // before that alarm fires.
        call("schedule", job("r1", "1", 1500, 6000));
        assertEquals("scheduled", row("r1").getString("status"));
        assertEquals(1, alarms().size());
        until(() -> "recording".equals(status("r1")), 4000);
        // While recording, active reports only the job's id and title.
        assertEquals("{\"id\":\"r1\",\"title\":\"Title r1\"}", call("active", "{}").toString());
        until(() -> "ready".equals(status("r1")), 8000);
        JSONObject r = row("r1");
        File playlist = new File(URI.create(r.getString("path")));
        assertEquals("index.m3u8", playlist.getName());
        assertEquals("r1", playlist.getParentFile().getName());
        String m3u8 = new String(Files.readAllBytes(playlist.toPath()), "UTF-8");
        assertTrue(m3u8, m3u8.contains("#EXT-X-PLAYLIST-TYPE:VOD") && m3u8.endsWith("#EXT-X-ENDLIST\n"));
        assertTrue(new File(playlist.getParentFile(), "seg0.ts").length() > 0);
        long bytes = 0;
        // The row's byte count must equal the summed size of every .ts segment in the job's
        // directory.
        for (File f : playlist.getParentFile().listFiles()) if (f.getName().endsWith(".ts")) bytes += f.length();
        assertEquals(bytes, r.getLong("bytes"));
        assertFalse(r.has("error"));
        assertEquals(0, call("active", "{}").length());
        assertEquals(0, alarms().size());
    }

    @Test
    public void aJobAlreadyDueStartsAtOnceAndASecondOneFails() throws Exception {
        // A start 1 s in the past begins recording at once, without waiting for an alarm.
        call("schedule", job("a", "1", -1000, 60000));
        until(() -> "recording".equals(status("a")), 3000);
        call("schedule", job("b", "2", 0, 60000));
        until(() -> "failed".equals(status("b")), 3000);
        assertEquals("Another recording was already using your connection.", row("b").getString("error"));
        assertEquals("recording", status("a"));
    }

    @Test
    public void aJobDueWhileThePlayerStreamsFails() throws Exception {
        // The player now holds the account's single stream, so the due job cannot connect.
        PlayerTest.play("{\"url\":\"" + iptv.base() + "/live/u/p/1.ts\",\"live\":true}");
        call("schedule", job("w", "2", 0, 60000));
        until(() -> "failed".equals(status("w")), 3000);
        assertEquals("You were watching something else at the time.", row("w").getString("error"));
    }

    @Test
    public void aChannelThatCannotBeReachedFailsWithItsReason() throws Exception {
        call("schedule", job("d", "dead1", 0, 60000));
        // The wait allows up to 30 s for the job to give up on the 404.
        until(() -> "failed".equals(status("d")), 30000);
        assertEquals("Could not reach the channel (Server returned 404).", row("d").getString("error"));
    }

    @Test
    public void cancelDropsAScheduledJobAndStopsARunningOneRemoveDeletesIt() throws Exception {
        call("schedule", job("later", "1", 60000, 120000));
        assertEquals(1, alarms().size());
        call("cancel", "{\"id\":\"later\"}");
        assertNull(row("later"));
        assertEquals(0, alarms().size());

        call("schedule", job("now", "1", 0, 60000));
        until(() -> "recording".equals(status("now")), 3000);
        // Waiting for the playlist file means a stopped recording has something to keep;
        // cancelling then ends it as ready rather than dropping it, unlike the scheduled job
        // above, whose row and alarm are removed.
        until(() -> new File(URI.create(RecStore.get(ctx, "now").optString("path"))).exists(), 8000);
        call("cancel", "{\"id\":\"now\"}");
        until(() -> "ready".equals(status("now")), 3000);
        assertEquals("Stopped early.", row("now").getString("error"));
        File dir = new File(URI.create(row("now").getString("path"))).getParentFile();
        assertTrue(dir.exists());
        call("remove", "{\"id\":\"now\"}");
        assertNull(row("now"));
        // Remove deletes the recording's directory along with its row.
        assertFalse(dir.exists());
    }

    @Test
    public void stopActiveEndsTheRunningRecordingEarly() throws Exception {
        assertEquals(0, call("active", "{}").length());
        call("schedule", job("s", "1", 0, 60000));
        until(() -> call2("active").length() > 0, 3000);
        assertEquals("Title s", call("active", "{}").getString("title"));
        until(() -> new File(URI.create(RecStore.get(ctx, "s").optString("path"))).exists(), 8000);
        call("stopActive", "{}");
        until(() -> "ready".equals(status("s")), 3000);
        assertEquals("Stopped early.", row("s").getString("error"));
        assertEquals(0, call("active", "{}").length());
    }

    /**
     * Wraps checked exceptions as AssertionError so the call can run inside an until condition.
     */
    static JSONObject call2(String method) {
        try { return call(method, "{}"); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void storageTellsFreeBytesWhereRecordingsGo() throws Exception {
        JSONObject s = call("storage", "{}");
        File root = ctx.getExternalFilesDir(null);
        // The 64 MiB tolerance allows free space to change between the plugin's reading and this
        // one.
        assertEquals(root.getUsableSpace(), s.getLong("freeBytes"), 64L * 1024 * 1024);
        assertFalse(s.getBoolean("usb"));
    }

    @Test
    public void bootArmsScheduledJobsAndOnesCutOffWhileRecording() throws Exception {
        call("schedule", job("x", "1", 60000, 120000));
        call("schedule", job("y", "2", 90000, 120000));
        // "gone" ended a minute ago, and "x" is marked recording to stand for a job cut off by a
        // restart.
        call("schedule", job("gone", "2", -120000, -60000));
        RecStore.update(ctx, "x", "status", "recording");
        // A restart leaves no alarm behind.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms())
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the boot broadcast 100 ms to be handled.
        Host.run(100);
        // The cut-off job is put back to scheduled, and only x and y get alarms, each at its start
        // time; the job already over gets none.
        assertEquals("scheduled", status("x"));
        assertEquals(2, alarms().size());
        assertEquals(RecStore.get(ctx, "x").getLong("start"), alarms().get(0).getTriggerAtMs());
        assertEquals(RecStore.get(ctx, "y").getLong("start"), alarms().get(1).getTriggerAtMs());
    }

    // ---- the rules the recordings rest on ----

    static HlsSegmenter segment(File dir, boolean event, double target, double window) throws Exception {
        // target and window are in seconds, and event selects an EVENT playlist. A window of 0
        // keeps every segment, as the tests that use it show.
        return feed(new HlsSegmenter(dir, event, target, window));
    }

    /** One connection's worth of stream: the sample, read through as the recorder reads it. */
    static HlsSegmenter feed(HlsSegmenter s) throws Exception {
        try (FileInputStream in = new FileInputStream("stubs/media/sample.ts")) {
            // The stop check never asks to stop, so consume reads the whole sample.
            s.consume(in, () -> false);
        }
        return s;
    }

    static String playlist(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "index.m3u8").toPath()), "UTF-8");
    }

    @Test
    public void segmentsAreCutOnKeyframesPastTheTargetOrAtThreeTimesIt() throws Exception {
        File a = Files.createTempDirectory("seg").toFile();
        // With a 0.5 s target each cut waits for the next keyframe, giving segments of 1.000,
        // 1.000 and 0.933 s.
        segment(a, true, 0.5, 0).finish();
        // Keyframes come each second: every cut waits for one.
        assertTrue(playlist(a), playlist(a).contains("#EXTINF:1.000,\nseg0.ts\n#EXTINF:1.000,\nseg1.ts\n"
                + "#EXTINF:0.933,\nseg2.ts\n#EXT-X-ENDLIST\n"));
        File b = Files.createTempDirectory("seg").toFile();
        segment(b, true, 0.3, 0).finish();
        // Past 0.9 s a cut no longer waits for a keyframe: 14 frames at 15 fps.
        assertTrue(playlist(b), playlist(b).startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:0.933,\nseg0.ts\n#EXTINF:0.933,\nseg1.ts\n"));
    }

    @Test
    public void anEventPlaylistMarksGapsAndRestartsAndTurnsVodWithEndlistAtFinish() throws Exception {
        File dir = Files.createTempDirectory("seg").toFile();
        // The discontinuity marks a gap before the second connection's data is fed.
        HlsSegmenter s = segment(dir, true, 1.0, 0);
        s.discontinuity();
        feed(s);
        String growing = playlist(dir);
        // Until finish the playlist stays EVENT and has no ENDLIST.
        assertTrue(growing.contains("#EXT-X-PLAYLIST-TYPE:EVENT\n") && !growing.contains("ENDLIST"));
        // Timestamps that restart with no gap: past the target by the wall clock, a cut and a mark.
        Thread.sleep(1100);
        feed(s);
        s.finish();
        String done = playlist(dir);
        assertTrue(done.contains("#EXT-X-PLAYLIST-TYPE:VOD\n"));
        assertTrue(done.endsWith("#EXT-X-ENDLIST\n"));
        // The second connection starts after the gap, at seg3.
        assertTrue(done, done.contains("seg2.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:1.000,\nseg3.ts\n"));
        assertTrue(done, done.contains("seg5.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:1.000,\nseg6.ts\n"));
        // The mark is expected twice: once for the declared gap and once for the restarted
        // timestamps.
        assertEquals(2, done.split("DISCONTINUITY").length - 1);
    }

    @Test
    public void theSlidingWindowDropsOldSegmentsAndCountsThem() throws Exception {
        File dir = Files.createTempDirectory("seg").toFile();
        // A non-event playlist with a 2.5 s window slides, so it carries no PLAYLIST-TYPE.
        HlsSegmenter s = segment(dir, false, 1.0, 2.5);
        s.discontinuity();
        feed(s);
        s.discontinuity();
        feed(s);
        String p = playlist(dir);
        // Eight segments closed; the window keeps three, and the gap it dropped is counted.
        assertTrue(p, p.endsWith("#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-DISCONTINUITY-SEQUENCE:1\n#EXTINF:0.933,\n"
                + "seg5.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:1.000,\nseg6.ts\n#EXTINF:1.000,\nseg7.ts\n"));
        // Dropped segments have their files deleted as well as their entries.
        assertFalse(new File(dir, "seg4.ts").exists());
        assertTrue(new File(dir, "seg5.ts").exists());
        assertFalse(p.contains("PLAYLIST-TYPE"));
        // Once the gap's segment comes first, its tag goes and the sequence counts it instead.
        s.finish();
        // Finishing closes the last open segment and the window slides past seg5, so seg6 comes
        // first. The gap before it is then counted in DISCONTINUITY-SEQUENCE, taking it from 1 to
        // 2, instead of being tagged.
        assertTrue(playlist(dir), playlist(dir).contains("#EXT-X-DISCONTINUITY-SEQUENCE:2\n#EXTINF:1.000,\nseg6.ts\n"));
    }

    @Test
    public void recStoreReplacesInPlaceAndIgnoresUnknownIds() throws Exception {
        RecStore.put(ctx, new JSONObject().put("id", "a").put("v", 1));
        RecStore.put(ctx, new JSONObject().put("id", "b").put("v", 1));
        // Putting an existing id replaces that row where it stands, so "a" stays first with v now
        // 2.
        RecStore.put(ctx, new JSONObject().put("id", "a").put("v", 2));
        List<JSONObject> all = RecStore.all(ctx);
        assertEquals(2, all.size());
        assertEquals("a", all.get(0).getString("id"));
        assertEquals(2, all.get(0).getInt("v"));
        // Update and remove with an unknown id throw nothing and leave both rows as they were.
        RecStore.update(ctx, "zzz", "status", "ready");
        RecStore.remove(ctx, "zzz");
        assertEquals(2, RecStore.all(ctx).size());
        assertNull(RecStore.get(ctx, "zzz"));
    }
}
