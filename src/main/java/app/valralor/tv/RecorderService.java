package app.valralor.tv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Recorder: one recording at a time, run in a foreground service,
 * reconnecting after stream errors and writing HLS segments through
 * {@link HlsSegmenter}.
 *
 * Scheduling is AlarmManager (exact & idle-allowed where allowed) →
 * foreground service start. When the alarm fires, the service re-reads
 * the job from RecStore and does nothing if it's gone or already over.
 */
public class RecorderService extends Service {

    public static final String ACTION_RECORD = "app.valralor.tv.RECORD";
    public static final String ACTION_STOP  = "app.valralor.tv.STOP";
    private static final String EXTRA_ID    = "id";

    private static final String CHANNEL = "recordings";
    /**
     * Every startForeground call uses this id, so each one replaces the notification's text.
     */
    private static final int    NOTE_ID = 4207;

    /** The recording in progress, if any (only one runs at a time). */
    public static volatile String activeId = null;
    public static volatile String activeTitle = null;
    /**
     * These are read on the recorder thread and set from the main thread.
     */
    private static volatile boolean stopRequested = false;
    private static volatile HttpURLConnection activeConn = null;
    /** The latest start's id, which a finishing recording stops the service with. */
    private volatile int lastStartId;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first on every start, even one that stops at once. A service started with
        // startForegroundService must go foreground promptly.
        startForegroundCompat("Valralor is recording");
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        String id = intent != null ? intent.getStringExtra(EXTRA_ID) : null;
        if (ACTION_STOP.equals(action)) {
            stopActive();
            // While a recording runs, its thread stops the service when it ends.
            if (activeId == null) stopSelfCompat();
            return START_NOT_STICKY;
        }
        if (ACTION_RECORD.equals(action) && id != null) {
            JSONObject job = RecStore.get(this, id);
            long now = System.currentTimeMillis();
            // The job may be gone (cancelled), or its end already passed.
            if (job == null || now >= job.optLong("end")) {
                if (activeId == null) stopSelfCompat();
                return START_NOT_STICKY;
            }
            // The service keeps running here, for the recording already in progress.
            if (activeId != null) {
                // Only one recording at a time: the second one fails.
                fail(id, "Another recording was already using your connection.");
                return START_NOT_STICKY;
            }
            if (PlayerActivity.streaming) {
                // Don't compete with playback: mark the job failed with the reason.
                fail(id, "You were watching something else at the time.");
                stopSelfCompat();
                return START_NOT_STICKY;
            }
            // Set on the main thread before the worker starts, so a start that arrives next
            // already sees it.
            activeId = id;
            activeTitle = job.optString("title");
            stopRequested = false;
            startForegroundCompat("Recording " + activeTitle);
            // The network work runs off the main thread, which onStartCommand runs on.
            new Thread(() -> record(job), "valralor-recorder").start();
            return START_NOT_STICKY;
        }
        // Nothing to do: don't linger.
        if (activeId == null) stopSelfCompat();
        return START_NOT_STICKY;
    }

    private void record(JSONObject job) {
        String id = job.optString("id");
        long end = job.optLong("end");
        PowerManager.WakeLock wake = null;
        WifiManager.WifiLock wifi = null;
        try {
            // Keep the CPU and Wi-Fi awake until the recording ends.
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valralor:recorder");
            // The timeout is the time left plus two minutes, never under 60 s. A job ending in 30
            // min holds the lock for 32 min (1,920,000 ms).
            wake.acquire(Math.max(60_000, end - System.currentTimeMillis() + 120_000));
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "valralor:recorder");
                // Held without a timeout and released once the loop ends.
                wifi.acquire();
            }
        } catch (Exception ignored) {}

        File workDir = new File(storageRoot(this), "recordings/" + id);
        HlsSegmenter mux = new HlsSegmenter(workDir, true, 4.0, 0.0);
        RecStore.update(this, id, "status", "recording");
        // The path is stored before any segment exists, so the list shows it while recording.
        RecStore.update(this, id, "path", Uri.fromFile(mux.playlist()).toString());

        String failure = null;
        int attempts = 0;
        while (!stopRequested && System.currentTimeMillis() < end) {
            HttpURLConnection conn;
            try {
                conn = StreamFetcher.open(job.optString("url"));
                activeConn = conn;
                // The lambda can only capture final variables, so these one-element arrays hold
                // values it changes.
                final long[] lastBeat = {0};
                final String[] stopReason = {null};
                try (InputStream in = conn.getInputStream()) {
                    mux.consume(in, () -> {
                        long t = System.currentTimeMillis();
                        // Runs at most every 30 s. The first callback runs it at once, since
                        // lastBeat starts at 0.
                        if (t - lastBeat[0] > 30_000) {
                            lastBeat[0] = t;
                            RecStore.update(this, id, "bytes", mux.totalBytes());
                            // 300 × 1,048,576 = 314,572,800 bytes (300 MiB).
                            if (workDir.getUsableSpace() < 300L * 1_048_576) {
                                stopReason[0] = "Storage is full.";
                                return true;
                            }
                        }
                        // True ends this connection's read: storage low, stop requested, or end
                        // time reached.
                        return stopRequested || t >= end;
                    });
                    failure = stopReason[0];
                } finally {
                    conn.disconnect();
                    activeConn = null;
                }
                // Out of storage: end the recording here.
                if (failure != null) break;
                // A connection that ended without an exception resets the retry count and backoff.
                attempts = 0;
            } catch (Exception e) {
                // stopActive() disconnects the stream, and that surfaces here as an exception. It
                // is not counted as a failure.
                if (stopRequested) break;
                attempts++;
                // Give up only if nothing was recorded yet; otherwise keep
                // retrying and leave a gap in the recording.
                if (mux.segmentCount() == 0 && attempts >= 5) {
                    failure = "Could not reach the channel (" + e.getMessage() + ").";
                    break;
                }
                // Backoff is 2 s, 4 s, 6 s, and so on, capped at 15 s (attempt 8 would be 16 s).
                try { Thread.sleep(Math.min(15_000, 2_000L * attempts)); }
                catch (InterruptedException ie) { break; }
            }
            // Between connections: mark the gap in the playlist.
            if (!stopRequested && System.currentTimeMillis() < end) {
                try { mux.discontinuity(); } catch (Exception ignored) {}
            }
        }
        // Finished before the byte total and status are read below.
        try { mux.finish(); } catch (Exception ignored) {}

        RecStore.update(this, id, "bytes", mux.totalBytes());
        // Any segment makes the job "ready", even after a failure. The reason goes to "error".
        if (mux.segmentCount() > 0) {
            RecStore.update(this, id, "status", "ready");
            if (failure != null)
                RecStore.update(this, id, "error", failure);
            else if (stopRequested)
                RecStore.update(this, id, "error", "Stopped early.");
        } else {
            RecStore.update(this, id, "status", "failed");
            RecStore.update(this, id, "error",
                    failure != null ? failure : (stopRequested ? "Stopped before it started." : "Nothing was recorded."));
        }

        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
        try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Exception ignored) {}
        // Cleared last, after the store is updated, so a new job can only start once this one is
        // fully recorded.
        int startId = lastStartId;
        activeId = null;
        activeTitle = null;
        // Stops only if no start came after startId: a job that starts as this one finishes keeps
        // the service, and the notification goes with a stopped service.
        stopSelfResult(startId);
    }

    /** Stop the recording in progress, if any. */
    public static void stopActive() {
        // Does nothing when no recording runs, so the flag is never left set.
        if (activeId == null) return;
        stopRequested = true;
        HttpURLConnection c = activeConn;
        // Disconnecting unblocks the read on the recorder thread, so the stop takes effect without
        // waiting for data.
        if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
    }

    private void fail(String id, String why) {
        RecStore.update(this, id, "status", "failed");
        RecStore.update(this, id, "error", why);
    }

    // ---- scheduling ----

    private static PendingIntent pending(Context ctx, String id) {
        Intent i = new Intent(ctx, RecorderService.class)
                .setAction(ACTION_RECORD)
                .putExtra(EXTRA_ID, id)
                .setData(Uri.parse("valralor://rec/" + id)); // unique PendingIntent per job
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing alarm intent. IMMUTABLE is
        // required from Android 12.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From Android O a background service start is restricted, so the alarm starts it as a
        // foreground service.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(ctx, id.hashCode(), i, flags)
                : PendingIntent.getService(ctx, id.hashCode(), i, flags);
    }

    /** Arm the alarm for a scheduled job (caller has written RecStore). */
    public static void arm(Context ctx, JSONObject job) {
        String id = job.optString("id");
        long start = job.optLong("start"), end = job.optLong("end");
        long now = System.currentTimeMillis();
        // A job already over arms nothing.
        if (now >= end) return;
        if (now >= start) {
            // It should be on the air already: go now.
            ContextCompat.startForegroundService(ctx,
                    new Intent(ctx, RecorderService.class)
                            .setAction(ACTION_RECORD).putExtra(EXTRA_ID, id));
            return;
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        PendingIntent pi = pending(ctx, id);
        // Without the exact-alarm permission the alarm is inexact and may fire late, so recording
        // starts late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pi);
        else
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pi);
    }

    /** Disarm (and stop if running). The JSON status is the caller's
     *  business; this is only the alarm + the live stream. */
    public static void disarm(Context ctx, String id) {
        ((AlarmManager) ctx.getSystemService(ALARM_SERVICE)).cancel(pending(ctx, id));
        // This also stops a recording of this id that is already running, not just the pending
        // alarm.
        if (id.equals(activeId)) stopActive();
    }

    // ---- storage selection: the removable app dir with the most space
    //      (over 1 GiB free) wins; otherwise the app's external files dir,
    //      then internal files ----

    public static File storageRoot(Context ctx) {
        File best = null;
        // One entry per volume, primary first.
        for (File d : ContextCompat.getExternalFilesDirs(ctx, null)) {
            if (d == null) continue; // unavailable volumes come back as null
            try {
                if (Environment.isExternalStorageRemovable(d)
                        && d.getUsableSpace() > 1024L * 1_048_576) {
                    if (best == null || d.getUsableSpace() > best.getUsableSpace()) best = d;
                }
            } catch (Exception ignored) {}
        }
        if (best != null) return best;
        // Neither fallback volume is checked for free space.
        File internal = ctx.getExternalFilesDir(null);
        return internal != null ? internal : ctx.getFilesDir();
    }

    public static boolean onUsb(Context ctx) {
        // True only when a removable volume won the selection in storageRoot.
        try { return Environment.isExternalStorageRemovable(storageRoot(ctx)); }
        catch (Exception e) { return false; }
    }

    // ---- plumbing ----

    private void startForegroundCompat(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once. Later calls reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Recordings",
                    NotificationManager.IMPORTANCE_LOW)); // low: no sound
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Valralor")
                .setContentText(text)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(NOTE_ID, n);
    }

    private void stopSelfCompat() {
        // Removes the notification as the service leaves the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        stopSelf();
    }
}
