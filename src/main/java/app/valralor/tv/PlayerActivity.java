/*
 * Runs full-screen playback of live channels and on-demand titles with Media3 ExoPlayer. onCreate
 * reads the intent extras (URLs, alternate versions, channel list, resume key, next-episode data,
 * skip markers), builds the player and its overlays, then either loads the URL directly or starts
 * a timeshift session that writes a live HTTP stream into local HLS segments. Repeating
 * main-thread Runnables poll the player: the watchdog and checkLiveHealth turn freezes and long
 * buffering into recoverLive, which retries the same URL, then each alternate, then gives up.
 * finish() builds the result intent, writes or clears resume prefs and cancels every Runnable. The
 * static current, snapshot and stopCurrent let other threads inspect or close the running
 * instance.
 */
package app.valralor.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Set in onCreate. Being weak, it lets a finished activity be collected; callers must treat a
     * cleared reference as "no player".
     */
    private static volatile WeakReference<PlayerActivity> current;

    /**
     * True while an http URL or a timeshift session feeds the player. load() sets it to whether
     * timeshift is active when it plays a local file: URL, and finish() clears it. It is volatile
     * because other threads read it.
     */
    public static volatile boolean streaming = false;

    /**
     * Reads title, position in seconds, live flag and channel id on the main thread, because the
     * player is built there, and blocks the caller until then. The caller must not be on the main
     * thread: the posted task could not run until await returns, so the result would always be
     * null after 800 ms. It also returns null when no instance is open or it is finishing.
     */
    public static org.json.JSONObject snapshot() {
        PlayerActivity a = current != null ? current.get() : null;
        if (a == null || a.isFinishing()) return null;
        // One-element array so the lambda can hand its result back through an effectively final
        // local.
        final org.json.JSONObject[] out = {null};
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (a.player != null && !a.isFinishing()) {
                    org.json.JSONObject o = new org.json.JSONObject();
                    String ch = a.currentChannelName();
                    o.put("title", ch != null ? ch : a.titleText);
                    // Live streams report 0 because their position is not a title offset. VOD
                    // milliseconds become seconds, e.g. 125,400 gives 125.4.
                    o.put("position", a.live ? 0 : Math.max(0, a.player.getCurrentPosition()) / 1000.0);
                    o.put("live", a.live);
                    if (a.currentChannelId() != null) o.put("channelId", a.currentChannelId());
                    out[0] = o;
                }
            } catch (Exception e) {}
            latch.countDown();
        });
        // On timeout or interrupt the caller gets null. A late result written by the posted task
        // is then discarded.
        try { latch.await(800, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
        return out[0];
    }

    /**
     * Queues finish() on the main thread and returns true at once, before the activity has
     * actually closed.
     */
    public static boolean stopCurrent() {
        PlayerActivity a = current != null ? current.get() : null;
        if (a == null || a.isFinishing()) return false;
        new Handler(Looper.getMainLooper()).post(a::finish);
        return true;
    }

    /**
     * Choices for the MENU-key dialog; the chosen text becomes the report's message.
     */
    private static final String[] PROBLEMS = {
            "Keeps buffering or freezing", "Won't play / black screen",
            "Picture or sound problem", "Wrong show", "Something else"};

    /**
     * Label of the version now playing. tuneTo takes it from the channel, and recoverLive replaces
     * it when it switches to an alternate.
     */
    private String versionLabel;

    /**
     * Parallel to SIZE_NAMES by index. sizeIndex clamps to 0..2, so both arrays must keep exactly
     * three entries.
     */
    private static final int[] SIZES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FILL};
    private static final String[] SIZE_NAMES = {"Fit", "Zoom", "Stretch"};

    private PlayerView view;
    private ExoPlayer player;
    private View ccButton;
    /**
     * Once true, onPlayerError no longer loads fallbackUrl and sends live errors to recoverLive.
     * tuneTo resets it, and a recovery reopen sets it so a failed reopen escalates instead of
     * trying the fallback.
     */
    private boolean triedFallback = false;
    private String fallbackUrl;
    private String directUrl;
    private String titleText = "";
    private String currentUrl;
    /**
     * Numbers timeshift directories s1, s2 and so on, so a new session never writes into a folder
     * an older thread may still be deleting.
     */
    private int sessionSeq = 0;
    /**
     * Comes from the bufferSec extra clamped to 5..60 s. It drives the load-control thresholds,
     * the live offsets and the timeshift start threshold.
     */
    private int bufferMs = 10000;
    /**
     * Uptime when the latest load began. onRenderedFirstFrame logs the zap time once and sets it
     * to 0 so later frames don't log again.
     */
    private long zapStartedAt = 0;
    /**
     * Allows only one delayed VOD reconnect per activity for the network or container errors
     * onPlayerError lists.
     */
    private boolean retried = false;
    private long requestedStartMs = 0;
    private String resumeKey;
    private boolean everReady = false;
    private boolean failed = false;
    /**
     * Last VOD position seen while healthy, -1 until one is recorded. It is used instead of the
     * live position once an error has occurred.
     */
    private long lastGoodMs = -1;
    /**
     * Position fixed when a VOD error closes the player; safePositionMs prefers it over everything
     * else.
     */
    private long finalPosMs = -1;
    private JSONArray alts;
    /**
     * Same-URL reconnect count for the current URL: 0 and 1 allow another retry, 2 moves
     * recoverLive on to the next alternate.
     */
    private int recoverStep = 0;
    /**
     * Index in alts of the version last switched to; -1 means the first version is still playing.
     */
    private int altAt = -1;
    private int busyTries = 0;
    /**
     * True once the current attempt has rendered a frame. It chooses between the stall limits and
     * the no-start limits in checkLiveHealth.
     */
    private boolean attemptPlayed = false;
    /**
     * True from a recovery reopen until its first frame. While set, a timeshift that gets no
     * segments calls recoverLive instead of falling back to the direct URL.
     */
    private boolean recoveryOpen = false;
    private long bufferingSince = 0;
    private long healthySince = 0;
    private boolean recovering = false;

    private static final String EAGLES = "spotify:artist:0ECwFtbIWEVNwjlrfc6xoL";
    private boolean inAdBreak = false;

    /**
     * reportUrl enables problem reports; reportBase is a JSON object string whose fields every
     * report starts from.
     */
    private String reportUrl;
    private String reportBase;
    /**
     * One description per recovery. Reports include them, and finish() returns them in the result
     * when the list is not empty.
     */
    private final java.util.ArrayList<String> recovered = new java.util.ArrayList<>();
    private String errorText = null;
    private String nextTitle, nextImage, nextLabel;
    private boolean nextShown = false, nextDismissed = false, playNext = false;
    private android.widget.TextView nextPlay, nextCancel;
    private android.widget.LinearLayout nextCard;
    private android.graphics.drawable.ClipDrawable nextFill;
    private int countdown = 15;
    private int nextFocus = 0;
    private static final int NEXT_SECS = 15;
    private static final int LIVE_READ_TIMEOUT_MS = 10000;
    private static final float REFILL_SPEED = 0.97f;
    private static final int FAST_START_MS = 2500;
    private static final long STALL_MS = 15000;
    private static final long NO_START_MS = 25000;
    private static final long HEALTHY_MS = 60000;
    private static final long BACK_AGAIN_MS = 4000;
    /**
     * Runs each second for VOD with a next title. The card appears only when duration is known and
     * over 2 minutes, playback is running, and either at most 20 s remain or the position has
     * reached a credits marker that lies past 70% of the duration. Example: duration 3,000,000 and
     * creditsStart 2,820,000 (above 2,100,000) show it at 2,820,000, three minutes early.
     * nextDismissed keeps it from reappearing after Cancel.
     */
    private final Runnable recheckNext = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            long dur = player.getDuration(), pos = player.getCurrentPosition();
            boolean past = creditsStart > 0 && dur != C.TIME_UNSET
                    && creditsStart > dur * 0.7 && pos >= creditsStart;
            if (!nextShown && !nextDismissed && dur != C.TIME_UNSET
                    && dur > 120000 && (dur - pos <= 20000 || past)
                    && player.isPlaying()) {
                showNext();
            }
            ui.postDelayed(this, 1000);
        }
    };

    private android.widget.TextView skipBtn;
    /**
     * Marker times in milliseconds from the intent; -1 means absent.
     */
    private long introStart = -1, introEnd = -1, recapStart = -1, recapEnd = -1, creditsStart = -1;
    private long skipTo = -1;

    /**
     * Every 500 ms, shows the skip button while the position is inside the intro range (checked
     * first) or the recap range. Each range stops 1.5 s before its end so a nearly finished part
     * is not offered. Example: intro 30,000 to 90,000 shows the button from 30,000 until just
     * before 88,500. The button stays hidden while the next card is up, and the log line is
     * written only when it turns visible.
     */
    private final Runnable watchSkip = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            long p = player.getCurrentPosition();
            String label = null; long to = -1;
            if (introEnd > 0 && p >= introStart && p < introEnd - 1500) {
                to = introEnd; label = "Skip intro  ⏭";
            } else if (recapEnd > 0 && p >= recapStart && p < recapEnd - 1500) {
                to = recapEnd; label = "Skip recap  ⏭";
            }
            if (to > 0 && !nextShown) {
                if (skipBtn.getVisibility() != android.view.View.VISIBLE)
                    Log.i("Valralor", "skip shown " + label.trim() + " to=" + to);
                skipTo = to; skipBtn.setText(label);
                skipBtn.setVisibility(android.view.View.VISIBLE);
            } else if (skipBtn.getVisibility() == android.view.View.VISIBLE) {
                skipTo = -1; skipBtn.setVisibility(android.view.View.GONE);
            }
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Built only for VOD with an intro or recap end, and watchSkip is scheduled only when this
     * button exists, so watchSkip can use skipBtn without a null check.
     */
    private void buildSkipButton(FrameLayout root) {
        skipBtn = new android.widget.TextView(this);
        skipBtn.setTextSize(17); skipBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        skipBtn.setTextColor(0xFF0B0D12); skipBtn.setPadding(40, 22, 40, 22);
        skipBtn.setBackground(rounded(0xFFF2F3F5, 0xFFF5B83D, 5));
        skipBtn.setVisibility(android.view.View.GONE);
        skipBtn.setOnClickListener(v -> doSkip());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        lp.setMargins(0, 0, 56, 150); root.addView(skipBtn, lp);
    }

    private void doSkip() {
        if (player != null && skipTo > 0) {
            // Clearing skipTo at once stops dispatchKeyEvent from capturing D-pad center for a
            // skip until watchSkip sets a new target.
            player.seekTo(skipTo); skipTo = -1;
            skipBtn.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Corner radius 10 px. A stroke width of 0 leaves the shape without a border.
     */
    private android.graphics.drawable.GradientDrawable rounded(int fill, int stroke, int sw) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setCornerRadius(10); d.setColor(fill);
        if (sw > 0) d.setStroke(sw, stroke); return d;
    }

    /**
     * Builds the hidden up-next card: thumbnail, label, title and a Play/Cancel row, with Play
     * given 1.6 times Cancel's width. The texts are set once here from the intent.
     */
    private void buildNextCard(FrameLayout root) {
        nextCard = new android.widget.LinearLayout(this);
        nextCard.setOrientation(android.widget.LinearLayout.VERTICAL);
        nextCard.setBackground(rounded(0xF00B0D12, 0x33FFFFFF, 2));
        nextCard.setPadding(22, 22, 22, 22); nextCard.setVisibility(android.view.View.GONE);
        android.widget.ImageView thumb = new android.widget.ImageView(this);
        thumb.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(0xFF1A1F2B);
        thumb.setClipToOutline(true);
        thumb.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(android.view.View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 8); } });
        nextCard.addView(thumb, new android.widget.LinearLayout.LayoutParams(440, 248));
        android.widget.TextView label = new android.widget.TextView(this);
        label.setTextColor(0xFFA0A6B4); label.setTextSize(12);
        label.setAllCaps(true); label.setLetterSpacing(0.08f);
        label.setPadding(0, 16, 0, 2); label.setText(nextLabel);
        nextCard.addView(label, new android.widget.LinearLayout.LayoutParams(440, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        android.widget.TextView t = new android.widget.TextView(this);
        t.setTextColor(0xFFFFFFFF); t.setTextSize(17); t.setMaxLines(2);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setText(nextTitle);
        nextCard.addView(t, new android.widget.LinearLayout.LayoutParams(440, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setPadding(0, 18, 0, 0);
        nextPlay = new android.widget.TextView(this);
        nextCancel = new android.widget.TextView(this);
        android.widget.TextView[] btns = {nextPlay, nextCancel};
        for (android.widget.TextView b : btns) {
            b.setTextSize(15); b.setTypeface(null, android.graphics.Typeface.BOLD);
            b.setGravity(Gravity.CENTER); b.setPadding(0, 16, 0, 16);
        }
        nextCancel.setText("Cancel");
        android.widget.LinearLayout.LayoutParams lpP = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.6f);
        android.widget.LinearLayout.LayoutParams lpC = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lpC.setMargins(14, 0, 0, 0);
        row.addView(nextPlay, lpP); row.addView(nextCancel, lpC);
        nextCard.addView(row, new android.widget.LinearLayout.LayoutParams(440, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        lp.setMargins(0, 0, 56, 56); root.addView(nextCard, lp);
        // Fetches the thumbnail on a background thread, decodes it as RGB_565 (2 bytes per pixel)
        // to save memory and posts it to the main thread. Any failure leaves the dark placeholder.
        if (nextImage != null && !nextImage.isEmpty()) {
            new Thread(() -> {
                try {
                    java.net.HttpURLConnection uc = StreamFetcher.open(nextImage);
                    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                    o.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                    android.graphics.Bitmap b;
                    try {
                        try (java.io.InputStream in = uc.getInputStream()) {
                            b = android.graphics.BitmapFactory.decodeStream(in, null, o);
                        }
                    } finally {
                        uc.disconnect();
                    }
                    if (b != null) ui.post(() -> thumb.setImageBitmap(b));
                } catch (Exception e) {}
            }, "valralor-nextimg").start();
        }
    }

    /**
     * Rebuilds both button backgrounds for the current focus (0 = Play, 1 = Cancel). The old fill
     * level is carried over so countdown progress survives a focus change.
     */
    private void styleNextButtons() {
        int level = nextFill != null ? nextFill.getLevel() : 0;
        // Clip levels run 0..10000 and reveal the amber fill from the start edge, so the Play
        // button fills left to right as tick raises the level.
        nextFill = new android.graphics.drawable.ClipDrawable(
                rounded(0xFFF5B83D, 0, 0), Gravity.START,
                android.graphics.drawable.ClipDrawable.HORIZONTAL);
        nextFill.setLevel(level);
        // The third layer is a transparent shape that only draws an amber outline when Play has
        // focus, on top of the fill.
        android.graphics.drawable.LayerDrawable fillBtn = new android.graphics.drawable.LayerDrawable(
                new android.graphics.drawable.Drawable[] {
                        rounded(0xFFF2F3F5, 0, 0), nextFill,
                        rounded(0, nextFocus == 0 ? 0xFFF5B83D : 0, 5)});
        nextPlay.setBackground(fillBtn);
        nextPlay.setTextColor(0xFF0B0D12);
        nextPlay.setAlpha(nextFocus == 0 ? 1f : 0.75f);
        nextCancel.setBackground(nextFocus == 1
                ? rounded(0xFFF5B83D, 0, 0) : rounded(0x22FFFFFF, 0x55FFFFFF, 2));
        nextCancel.setTextColor(nextFocus == 1 ? 0xFF0B0D12 : 0xFFFFFFFF);
    }

    /**
     * Setting nextFill to null first makes styleNextButtons start the fill at level 0 for a fresh
     * countdown.
     */
    private void showNext() {
        nextShown = true;
        countdown = NEXT_SECS; nextFocus = 0;
        if (view.isControllerFullyVisible()) view.hideController();
        nextFill = null;
        styleNextButtons();
        nextPlay.setText("▶  Play in " + NEXT_SECS);
        nextCard.setVisibility(android.view.View.VISIBLE);
        nextStartedAt = SystemClock.uptimeMillis();
        ui.post(tick);
    }

    /**
     * Setting nextDismissed stops recheckNext and the ended-state auto start from bringing the
     * card back.
     */
    private void hideNext() {
        nextShown = false; nextDismissed = true;
        ui.removeCallbacks(tick);
        nextCard.setVisibility(android.view.View.GONE);
    }

    /**
     * finish() reads playNext: it reports the full duration as the position, returns playNext=true
     * and releases the player immediately.
     */
    private void startNext() {
        playNext = true;
        ui.removeCallbacks(tick);
        finish();
    }

    private long nextStartedAt;
    /**
     * Every 50 ms the countdown is derived from uptime, not from a call count, so late callbacks
     * cannot stretch it. Example: elapsed 3,200 ms gives left = ceil(11.8) = 12 and fill level
     * 3,200 × 10,000 / 15,000 = 2,133. At 15,000 ms it starts the next title.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!nextShown) return;
            long elapsed = SystemClock.uptimeMillis() - nextStartedAt;
            if (elapsed >= NEXT_SECS * 1000L) { startNext(); return; }
            int left = (int) Math.ceil((NEXT_SECS * 1000L - elapsed) / 1000.0);
            if (left != countdown) {
                countdown = left;
                nextPlay.setText("▶  Play in " + countdown);
            }
            if (nextFill != null)
                nextFill.setLevel((int)(elapsed * 10_000L / (NEXT_SECS * 1000L)));
            ui.postDelayed(this, 50);
        }
    };

    private long lastKeyAt = 0;
    /**
     * Checks each second and hides a fully shown controller during playback once no key has been
     * pressed for 4 s; dispatchKeyEvent updates lastKeyAt.
     */
    private final Runnable controlsNudge = new Runnable() {
        @Override public void run() {
            if (player != null && view != null && player.isPlaying()
                    && view.isControllerFullyVisible()
                    && SystemClock.uptimeMillis() - lastKeyAt > 4000)
                view.hideController();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Set by onTracksChanged. While false, toggleCaptions only shows a toast.
     */
    private boolean hasText = false;

    /**
     * Records the position only for VOD after the first READY, with no player error and while
     * READY or BUFFERING, so a position read after a failure never replaces a good one.
     */
    private void noteGoodPosition() {
        if (player == null || live || !everReady) return;
        if (player.getPlayerError() != null) return;
        int s = player.getPlaybackState();
        if (s != Player.STATE_READY && s != Player.STATE_BUFFERING) return;
        long p = player.getCurrentPosition();
        if (p > 0) lastGoodMs = p;
    }

    /**
     * Picks the position to save or report: the fixed error position, then lastGoodMs when the
     * player is gone or has an error, otherwise the current position clamped to at least 0.
     */
    private long safePositionMs() {
        if (finalPosMs >= 0) return finalPosMs;
        if (player == null) return Math.max(0, lastGoodMs);
        if (player.getPlayerError() != null && lastGoodMs > 0)
            return lastGoodMs;
        return Math.max(0, player.getCurrentPosition());
    }

    private static final long SAVE_OVER_MS = 5000;

    /**
     * Writes the resume key, position and duration in seconds (duration 0 when unknown) for VOD.
     * It skips positions under 5 s. It runs every 10 s and from onStop; finish() later overwrites
     * or clears these values.
     */
    private void savePending() {
        if (resumeKey == null || player == null || live) return;
        long p = safePositionMs();
        long d = player.getDuration();
        if (p < SAVE_OVER_MS) return;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_RESUME_KEY, resumeKey)
                .putFloat(KEY_POSITION, p / 1000f)
                .putFloat(KEY_DURATION, d == C.TIME_UNSET ? 0 : d / 1000f).apply();
    }
    private final Runnable saveResume = new Runnable() {
        @Override public void run() {
            noteGoodPosition();
            savePending();
            ui.postDelayed(this, 10000);
        }
    };

    private static final String PREFS = "valralor.player";
    private static final String KEY_RESUME_KEY = "resumeKey";
    private static final String KEY_POSITION = "position";
    private static final String KEY_DURATION = "duration";

    private boolean live;
    private TextView channelBadge;
    private MiniGuide mini;
    private FrameLayout root;
    private JSONArray channels;
    private int channelIndex = -1;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private int prevIndex = -1;
    private long backAgainUntil = 0;
    private boolean backAgainPending = false;
    private String badgeFooter = null;
    private final java.util.ArrayList<String> visited = new java.util.ArrayList<>();
    private long tunedAt = 0;

    private void noteVisited() {
        String id = currentChannelId();
        if (id == null) return;
        visited.remove(id);
        visited.add(id);
    }

    /**
     * Stored per sizeKey and clamped to 0..2, so a bad stored value cannot index past SIZES.
     */
    private int sizeIndex() {
        return Math.max(0, Math.min(2, getSharedPreferences("valralor.player.size",
                MODE_PRIVATE).getInt(sizeKey(), 0)));
    }

    /**
     * All VOD shares the key "vod". Live is keyed per channel id, e.g. "live:42", or by the hash
     * of the direct URL without its query when there is no id, and "live:0" when there is no URL
     * either.
     */
    private String sizeKey() {
        if (!live) return "vod";
        String id = currentChannelId();
        return "live:" + (id != null ? id
                : String.valueOf(directUrl != null ? directUrl.split("\\?")[0].hashCode() : 0));
    }

    private void applySize() {
        view.setResizeMode(SIZES[sizeIndex()]);
    }

    /**
     * Steps Fit, Zoom, Stretch and back to Fit, stores the choice for this key and applies it.
     */
    private void cycleSize() {
        int i = (sizeIndex() + 1) % SIZES.length;
        getSharedPreferences("valralor.player.size", MODE_PRIVATE)
                .edit().putInt(sizeKey(), i).apply();
        applySize();
        Toast.makeText(this, "Picture: " + SIZE_NAMES[i], Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts the button just before the controller's subtitle button, sharing its row and layout
     * params. Nothing is added if the layout has no subtitle button.
     */
    private void addSizeButton() {
        android.view.View cc = view.findViewById(
                androidx.media3.ui.R.id.exo_subtitle);
        android.view.ViewGroup row = cc != null ? (android.view.ViewGroup) cc.getParent() : null;
        if (row == null) return;
        android.widget.ImageButton btn = new android.widget.ImageButton(this, null, 0,
                androidx.media3.ui.R.style.ExoStyledControls_Button_Bottom);
        btn.setImageResource(androidx.media3.ui.R.drawable.exo_ic_fullscreen_enter);
        btn.setContentDescription("Picture size");
        btn.setFocusable(true);
        btn.setOnClickListener(v -> cycleSize());
        row.addView(btn, row.indexOfChild(cc), cc.getLayoutParams());
    }

    /**
     * Walks the view tree and gives every ImageButton an amber oval background and a dark icon
     * tint when focused, and a clear background with a white icon otherwise. Only buttons that
     * exist at the time are styled, which is why onCreate calls it after adding its own buttons.
     */
    private void highlightFocus(android.view.View v) {
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) highlightFocus(g.getChildAt(i));
        } else if (v instanceof android.widget.ImageButton) {
            android.graphics.drawable.GradientDrawable ring = new android.graphics.drawable.GradientDrawable();
            ring.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            ring.setColor(0xFFF5B942); ring.setStroke(4, 0xFFFFFFFF);
            android.graphics.drawable.StateListDrawable sel = new android.graphics.drawable.StateListDrawable();
            sel.addState(new int[]{android.R.attr.state_focused}, ring);
            sel.addState(new int[0], new android.graphics.drawable.ColorDrawable(0));
            v.setBackground(sel);
            ((android.widget.ImageButton) v).setImageTintList(new android.content.res.ColorStateList(
                    new int[][]{{android.R.attr.state_focused}, {}},
                    new int[]{0xFF0B0D12, 0xFFFFFFFF}));
        }
    }

    /**
     * Called from the watchdog every 1.5 s for live playback. Buffering with playWhenReady is
     * timed: after a first frame the limit is 15 s (6 s while the timeshift is failing), before
     * one it is 25 s (12 s). Example: played, no failures, buffering since uptime 100,000; at
     * 115,001 recoverLive gets "stopped for 15 s". A 509 or 458 in the last timeshift error
     * becomes code 509, which recoverLive treats as busy.
     */
    private void checkLiveHealth() {
        if (!live || player == null || recovering || isFinishing()) {
            // Clears the buffering start so a stall from before recovery, or from before leaving
            // live, is not counted later.
            bufferingSince = 0; return;
        }
        long now = SystemClock.uptimeMillis();
        int st = player.getPlaybackState();
        if (st == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
            healthySince = 0;
            if (bufferingSince == 0) bufferingSince = now;
            boolean retrying = ts != null && ts.failures > 0;
            long limit;
            if (attemptPlayed) limit = retrying ? 6000 : STALL_MS;
            else                limit = retrying ? 12000 : NO_START_MS;
            if (now - bufferingSince > limit) {
                bufferingSince = 0;
                String why = (attemptPlayed
                        ? "stopped for " : "no picture after ") + (limit / 1000) + " s";
                int code = (ts != null && ts.lastError != null
                        && ts.lastError.matches(".*\\b(509|458)\\b.*")) ? 509 : 0;
                recoverLive(why + (ts != null && ts.lastError != null
                        ? " (" + ts.lastError + ")" : ""), code);
            }
            return;
        }
        bufferingSince = 0;
        // After four or more straight timeshift failures with an alternate left and a non-busy
        // error, setting recoverStep to 2 makes recoverLive skip same-URL retries and switch
        // versions at once.
        if (ts != null && ts.failures >= 4 && alts != null
                && altAt + 1 < alts.length()) {
            boolean unplayable = ts.lastError != null
                    && ts.lastError.matches(".*\\b(509|458)\\b.*");
            if (!unplayable) {
                recoverStep = 2;
                recoverLive("channel stopped sending" + (
                        ts.lastError != null ? " (" + ts.lastError + ")" : ""), 0);
                return;
            }
        }
        // After 60 s of continuous playing, the retry counters reset so a later failure starts
        // again from the quick reconnects.
        if (st == Player.STATE_READY && player.isPlaying()) {
            if (healthySince == 0) healthySince = now;
            else if (now - healthySince > HEALTHY_MS && (recoverStep > 0 || busyTries > 0)) {
                recoverStep = 0; busyTries = 0;
            }
        }
    }

    /**
     * Follows the cause chain to the first invalid-response exception and returns its HTTP status,
     * or 0 when there is none.
     */
    private static int httpCode(PlaybackException e) {
        Throwable c = e.getCause();
        while (c != null) {
            if (c instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException)
                return ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) c).responseCode;
            c = c.getCause();
        }
        return 0;
    }

    /**
     * Adds " (version)" unless the label already ends with it, ignoring case. Example: "News HD"
     * with version "HD" stays as is.
     */
    private String labelWithVersion() {
        String ch = currentChannelLabel();
        if (versionLabel != null && ch != null
                && !ch.toUpperCase(Locale.US).endsWith(versionLabel.toUpperCase(Locale.US)))
            ch += " (" + versionLabel + ")";
        return ch;
    }

    private String currentChannelLabel() {
        String ch = currentChannelName();
        return ch != null ? ch : titleText;
    }

    /**
     * The delayed reopen queued by recoverLive. tuneTo and finish remove it so a reopen cannot
     * load a channel that is no longer current.
     */
    private Runnable pendingReopen;

    /**
     * Picks the next recovery step. Busy errors (509/458) retry the same URLs after 6, 15 and 30 s
     * and never switch versions. Other errors retry the same URLs after 2 s and then 5 s, then
     * move through alts, each after 2.5 s. Setting recoverStep to 1 gives each alternate one more
     * 5 s retry before the next one. When every path is used up, it gives up. The recovering flag
     * drops re-entry until the reopen runs.
     */
    private void recoverLive(String why, int code) {
        if (isFinishing() || player == null) return;
        if (recovering) return;
        boolean busy = code == 509 || code == 458;
        String url, fb, what; long wait;
        if (busy && busyTries < 3) {
            busyTries++;
            long[] waits = {6000, 15000, 30000};
            wait = waits[busyTries - 1];
            url = directUrl; fb = fallbackUrl;
            what = "account busy, retried " + currentChannelLabel();
            showStatus("Reconnecting… (account busy)");
        } else if (!busy && recoverStep < 2) {
            wait = recoverStep == 0 ? 2000 : 5000;
            recoverStep++;
            url = directUrl; fb = fallbackUrl;
            what = "reconnected " + labelWithVersion() + " (" + why + ")";
            showStatus("Reconnecting…");
        } else if (!busy && alts != null && altAt + 1 < alts.length()) {
            JSONObject alt = alts.optJSONObject(++altAt);
            // altAt has already moved past the null entry, so the recursive call tries the
            // following alternate or gives up.
            if (alt == null) { recoverLive(why, code); return; }
            recoverStep = 1;
            url = alt.optString("url");
            fb = alt.optString("fallbackUrl", null);
            String lbl = alt.optString("label", "another");
            wait = 2500;
            what = "switched " + currentChannelLabel() + " from "
                    + (versionLabel != null ? versionLabel : "first version")
                    + " to " + lbl + " (" + why + ")";
            versionLabel = lbl;
            showStatus("Switching to the " + lbl + " version…");
        } else {
            giveUpLive(why, busy);
            return;
        }
        recovering = true;
        recovered.add(what);
        logEvent("recover: " + what + " wait=" + wait);
        // Stops the player and the timeshift before the wait so nothing keeps reading the failing
        // stream in the meantime.
        player.stop();
        stopTimeshift();
        ui.postDelayed(pendingReopen = () -> {
            pendingReopen = null;
            recovering = false;
            if (isFinishing() || player == null) return;
            // The reopen counts as a new attempt, so first-frame and stall timing start over and
            // recoveryOpen lets a silent timeshift escalate.
            attemptPlayed = false; bufferingSince = 0; healthySince = 0;
            recoveryOpen = true;
            directUrl = url;
            fallbackUrl = fb;
            triedFallback = true;
            zapStartedAt = SystemClock.uptimeMillis();
            // Timeshift restarts only if this version has a fallback URL to record from; otherwise
            // the URL loads directly.
            if (timeshiftOn && fb != null) startTimeshift(fb, url);
            else load(url, 0);
        }, wait);
    }

    /**
     * Adds the version count as alts plus the first one; with 2 alts the text ends "(tried 3
     * versions)". failed is reported only when playback never reached READY, then the activity
     * closes.
     */
    private void giveUpLive(String why, boolean busy) {
        errorText = (busy ? "account busy: " : "") + why
                + (alts != null && alts.length() > 0
                ? " (tried " + (alts.length() + 1) + " versions)" : "");
        logEvent("gave up: " + currentChannelLabel() + " " + errorText);
        Toast.makeText(this, busy
                ? "Your account is busy on another TV or phone (it allows one stream). "
                + "Try again in a minute."
                : "This channel isn't working right now. Sam has been told.",
                Toast.LENGTH_LONG).show();
        failed = !everReady;
        finish();
    }

    /**
     * Shows the channel name above the message for 6 s and drops any Back footer so it is not
     * appended later.
     */
    private void showStatus(String msg) {
        badgeFooter = null;
        channelBadge.setText(((currentChannelName() != null ? currentChannelName() + "\n" : "")
                + msg).trim());
        channelBadge.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideBadge);
        ui.postDelayed(hideBadge, 6000);
    }

    /**
     * Returns the last lines of the player log, or an empty string when the file is missing or
     * unreadable.
     */
    private String logTail(int lines) {
        try {
            java.io.File f = new java.io.File(getFilesDir(), "player-log.txt");
            if (!f.exists()) return "";
            java.util.List<String> all = java.nio.file.Files.readAllLines(f.toPath());
            return android.text.TextUtils.join("\n",
                    all.subList(Math.max(0, all.size() - lines), all.size()));
        } catch (Exception e) { return ""; }
    }

    /**
     * Opened by the MENU key. Without a report URL it only shows a toast.
     */
    private void showProblemDialog() {
        if (reportUrl == null) {
            Toast.makeText(this, "Problem reports aren't set up on this TV",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Something's wrong with " + currentChannelLabel() + "?")
                .setItems(PROBLEMS, (d, which) -> sendProblem(PROBLEMS[which]))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds the report on the main thread from reportBase plus channel, version, player state,
     * recoveries and the last 15 log lines. Only the POST runs on a background thread, and its
     * result toast is posted back. A status below 300 counts as sent. A reportBase that is not
     * valid JSON throws before sending and shows the short failure toast.
     */
    private void sendProblem(String choice) {
        String url = reportUrl;
        try {
            JSONObject o = reportBase != null ? new JSONObject(reportBase)
                    : new JSONObject();
            String ch = currentChannelLabel();
            o.put("type", "feedback");
            o.put("message", choice + " · " + ch);
            o.put("screen", "Player: " + ch);
            o.put("channel", (live ? "Channel: " : "Title: ") + ch
                    + (currentChannelId() != null ? " (#" + currentChannelId() + ")" : ""));
            if (versionLabel != null) o.put("version", versionLabel);
            StringBuilder d = new StringBuilder();
            if (player != null) d.append("state=").append(player.getPlaybackState())
                    .append(" playing=").append(player.isPlaying())
                    .append(" buffered=").append(player.getTotalBufferedDuration())
                    .append("ms timeshift=").append(ts != null).append('\n');
            for (String r : recovered) d.append("recovered: ").append(r).append('\n');
            d.append(logTail(15));
            o.put("detail", d.toString());
            o.put("at", System.currentTimeMillis());
            byte[] body = o.toString().getBytes("UTF-8");
            new Thread(() -> {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new java.net.URL(url)
                            .openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(15000);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (java.io.OutputStream out = c.getOutputStream()) { out.write(body); }
                    int code = c.getResponseCode();
                    ui.post(() -> Toast.makeText(this, code < 300
                            ? "Sent to Sam. Thanks!" : "Couldn't send it (" + code + ")",
                            Toast.LENGTH_LONG).show());
                } catch (Exception e) {
                    ui.post(() -> Toast.makeText(this, "Couldn't send it: no internet?",
                            Toast.LENGTH_LONG).show());
                } finally {
                    if (c != null) c.disconnect();
                }
            }, "valralor-report").start();
            logEvent("problem reported: " + choice);
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't send it", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Watchdog state: the frame count and position from the previous tick, consecutive frozen
     * ticks, and the chain of recent freeze recoveries.
     */
    private long lastFrames = -1;
    private long lastPos = -1;
    private int stuckTicks = 0;
    private long lastRecover = 0;
    private int recentRecovers = 0;

    /**
     * Every 1.5 s while READY, set to play and with no next card showing, a tick counts as frozen
     * when the rendered-frame count did not change or the position did not move. Without video
     * decoder counters frames stays -1, so only the position is checked. Three frozen ticks in a
     * row, about 4.5 s, trigger recoverFrozen. Any other state resets the counters, and
     * checkLiveHealth runs on every tick.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            noteGoodPosition();
            if (player != null && player.getPlaybackState() == Player.STATE_READY
                    && player.getPlayWhenReady() && !nextShown) {
                long frames = -1;
                DecoderCounters c = player.getVideoDecoderCounters();
                if (c != null && player.getVideoFormat() != null) {
                    c.ensureUpdated();
                    frames = c.renderedOutputBufferCount;
                }
                long pos = player.getCurrentPosition();
                // stuck when no new frames were rendered or the clock didn't move
                boolean framesFrozen = frames >= 0 && frames == lastFrames;
                boolean frozen = framesFrozen || pos == lastPos;
                stuckTicks = frozen ? stuckTicks + 1 : 0;
                lastFrames = frames; lastPos = pos;
                if (stuckTicks >= 3) {
                    stuckTicks = 0;
                    recoverFrozen(framesFrozen, pos);
                }
            } else {
                stuckTicks = 0; lastFrames = -1; lastPos = -1;
            }
            checkLiveHealth();
            ui.postDelayed(this, 1500);
        }
    };

    /**
     * Counts freezes that each come within 60 s of the previous one; freezes at 0, 40 and 80 s
     * count 1, 2 and 3. On live, the third escalates to recoverLive, passing the busy code when
     * the timeshift's last error was busy. Otherwise VOD reloads at the frozen position on the
     * third freeze. Live without timeshift jumps to the live edge and prepares again, and other
     * cases just seek to the same position to restart output.
     */
    private void recoverFrozen(boolean framesFrozen, long pos) {
        long now = System.currentTimeMillis();
        recentRecovers = (now - lastRecover < 60_000 ? recentRecovers + 1 : 1);
        lastRecover = now;
        boolean reload = recentRecovers >= 3 || currentUrl == null;
        if (live && recentRecovers >= 3) {
            recentRecovers = 0;
            boolean busy = ts != null && ts.failures > 0 && ts.lastError != null
                    && ts.lastError.matches(".*\\b(509|458)\\b.*");
            recoverLive("picture kept freezing" + (busy ? " (" + ts.lastError + ")" : ""), busy ? 509 : 0);
            return;
        }
        logEvent("freeze " + (framesFrozen ? "video" : "clock")
                + " live=" + live
                + " timeshift=" + (ts != null)
                + " action=" + (reload ? "reload" : "seek"));
        Toast.makeText(this, "Picture froze. Restarting it…",
                Toast.LENGTH_SHORT).show();
        if (reload && currentUrl != null && (!live || ts == null)) {
            recentRecovers = 0;
            load(currentUrl, live ? 0 : pos);
        } else if (live && ts == null) {
            player.seekToDefaultPosition();
            player.prepare();
        } else {
            player.seekTo(pos);
        }
    }

    /**
     * Writes to logcat and appends a timestamped line to player-log.txt. The timeshift thread also
     * calls it. The file is deleted once it passes 200,000 bytes so the log restarts instead of
     * growing, and write errors are ignored.
     */
    private void logEvent(String line) {
        android.util.Log.w("ValralorPlayer", line);
        try {
            java.io.File f = new java.io.File(getFilesDir(), "player-log.txt");
            if (f.length() > 200_000) f.delete();
            try (java.io.FileWriter w = new java.io.FileWriter(f, true)) {
                w.write(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        java.util.Locale.US).format(new java.util.Date()) + " " + line + "\n");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Live only. It draws a music-note glyph into a 64×64 bitmap for the icon. The index one
     * before the subtitle button lands it just before the size button that addSizeButton already
     * put there.
     */
    private void addAdBreakButton() {
        android.view.View cc = view.findViewById(androidx.media3.ui.R.id.exo_subtitle);
        android.view.ViewGroup row = cc != null ? (android.view.ViewGroup) cc.getParent() : null;
        if (row == null) return;
        android.widget.ImageButton btn = new android.widget.ImageButton(this, null, 0,
                androidx.media3.ui.R.style.ExoStyledControls_Button_Bottom);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF); p.setTextSize(52); p.setTextAlign(android.graphics.Paint.Align.CENTER);
        new android.graphics.Canvas(b).drawText("♫", 32, 50, p);
        btn.setImageBitmap(b);
        btn.setContentDescription("Ad break: play music");
        btn.setFocusable(true);
        btn.setOnClickListener(v -> startAdBreak());
        row.addView(btn, Math.max(0, row.indexOfChild(cc) - 1), cc.getLayoutParams());
    }

    /**
     * Tries the music deep link first; when no app handles it, it launches the first of the two
     * listed packages that is installed, and otherwise only shows a toast. Setting inAdBreak makes
     * onRestart resume playback when the user comes back.
     */
    private void startAdBreak() {
        android.content.Intent i = new android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(EAGLES));
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
            inAdBreak = true;
            logEvent("adbreak deeplink");
            return;
        } catch (Exception ignored) {}
        for (String pkg : new String[]{"com.spotify.tv.android", "com.spotify.music"}) {
            android.content.Intent li = getPackageManager().getLaunchIntentForPackage(pkg);
            if (li != null) {
                startActivity(li);
                inAdBreak = true;
                logEvent("adbreak launch " + pkg);
                Toast.makeText(this, "Pick The Eagles in Spotify. Press Back to return to the game.",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, "Install Spotify from the Amazon Appstore to use ad breaks.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * On return from an ad break, a pause media key is sent through AudioManager to stop the other
     * app's audio. Without a timeshift the direct URL reloads at the live edge. With one, the
     * player resumes, since onStop only paused it and the recording thread kept running.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (inAdBreak && player != null) {
            inAdBreak = false;
            android.media.AudioManager am = (android.media.AudioManager)
                    getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.dispatchMediaKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                am.dispatchMediaKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
            }
            if (ts == null && directUrl != null) load(directUrl, 0);
            else player.play();
        }
    }

    /**
     * True when any track-selection override targets text tracks, which counts as captions being
     * on.
     */
    private static boolean hasTextOverride(TrackSelectionParameters p) {
        for (TrackSelectionOverride o : p.overrides.values()) {
            if (o.getType() == C.TRACK_TYPE_TEXT) return true;
        }
        return false;
    }

    /**
     * The setting lives in its own prefs file and is written by the track-selection listener, so
     * any change of text selection, including the player's own menu, is remembered.
     */
    private boolean captionsOn() {
        return getSharedPreferences("valralor.player.cc", MODE_PRIVATE).getBoolean("on", false);
    }

    /**
     * The text type is always enabled. On prefers English or undetermined-language tracks and
     * allows every selection flag. Off clears preferred languages and ignores every flag except
     * FORCED, so forced subtitle tracks can still play. That same ~FORCED value is what the
     * listener checks to read the setting as off.
     */
    private void applyCaptions(boolean on) {
        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT);
        if (on) {
            b.setPreferredTextLanguage("en")
                    .setSelectUndeterminedTextLanguage(true)
                    .setIgnoredTextSelectionFlags(0);
        } else {
            b.setPreferredTextLanguages()
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(~C.SELECTION_FLAG_FORCED);
        }
        player.setTrackSelectionParameters(b.build());
    }

    /**
     * Flips the stored setting; the listener then persists the new state.
     */
    private void toggleCaptions() {
        if (!hasText) {
            Toast.makeText(this, "No captions in this " + (live ? "channel" : "video"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        boolean on = captionsOn();
        applyCaptions(!on);
        Toast.makeText(this, on ? "Captions off" : "Captions on",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads every extra before building the player, because the buffer size, live flag and
     * timeshift flag shape the load control and the overlays built afterwards.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        Intent intent = getIntent();
        current = new WeakReference<>(this);
        titleText = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
        String url = intent.getStringExtra("url");
        fallbackUrl = intent.getStringExtra("fallbackUrl");
        live = intent.getBooleanExtra("live", false);
        // startPosition arrives in seconds as a double; 12.5 becomes 12,500 ms.
        long startMs = (long) (intent.getDoubleExtra("startPosition", 0) * 1000);
        requestedStartMs = startMs;
        if (!live) Log.i("Valralor", "open start=" + startMs);
        // Timeshift needs live mode, the extra and a fallback URL, because the fallback URL is the
        // one recorded and the main URL is kept for direct play.
        timeshiftOn = live && intent.getBooleanExtra("timeshift", false)
                && fallbackUrl != null;
        try {
            if (intent.getStringExtra("channels") != null)
                channels = new JSONArray(intent.getStringExtra("channels"));
        } catch (Exception ignored) {}
        channelIndex = intent.getIntExtra("channelIndex", -1);
        resumeKey = intent.getStringExtra("resumeKey");
        try {
            if (intent.getStringExtra("alts") != null)
                alts = new JSONArray(intent.getStringExtra("alts"));
        } catch (Exception ignored) {}
        versionLabel = intent.getStringExtra("version");
        // A valid channel entry's own alts and version replace the ones passed in the intent.
        if (channels != null && channelIndex >= 0 && channels.optJSONObject(channelIndex) != null) {
            JSONObject ch = channels.optJSONObject(channelIndex);
            if (ch.optJSONArray("alts") != null) alts = ch.optJSONArray("alts");
            if (ch.has("version")) versionLabel = ch.optString("version", versionLabel);
        }
        reportUrl = intent.getStringExtra("reportUrl");
        reportBase = intent.getStringExtra("reportBase");
        nextTitle = intent.getStringExtra("nextTitle");
        nextImage = intent.getStringExtra("nextImage");
        nextLabel = intent.getStringExtra("nextLabel") != null
                ? intent.getStringExtra("nextLabel") : "Up next";
        // Seconds clamped to 5..60 before conversion, so bufferSec 90 gives 60,000 ms and 2 gives
        // 5,000.
        bufferMs = Math.max(5, Math.min(60, intent.getIntExtra("bufferSec", 10))) * 1000;
        streaming = url != null && url.startsWith("http");
        directUrl = url;

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(StreamFetcher.UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        // With bufferMs 10,000 the thresholds are min 50,000, max 120,000, start 2,500 for live or
        // 10,000 for VOD, and 10,000 after a rebuffer. Preferring time over size keeps buffering
        // up to those durations even past the byte target.
        player = new ExoPlayer.Builder(this)
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                Math.max(50_000, bufferMs * 3),
                                Math.max(120_000, bufferMs * 6),
                                live ? Math.min(FAST_START_MS, bufferMs) : bufferMs,
                                bufferMs)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build())
                .setRenderersFactory(new DefaultRenderersFactory(this) {
                    // The text renderer decodes subtitles itself, matching the later setting that
                    // turns off subtitle parsing during extraction.
                    @Override protected void buildTextRenderers(Context context,
                            TextOutput output, Looper outputLooper, int extensionMode,
                            java.util.ArrayList<Renderer> out) {
                        TextRenderer r = new TextRenderer(output, outputLooper);
                        r.experimentalSetLegacyDecodingEnabled(true);
                        out.add(r);
                    }
                })
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(
                                new DefaultDataSource.Factory(this, httpFactory))
                        .experimentalParseSubtitlesDuringExtraction(false))
                .build();
        // Applies the saved caption choice before any media loads so the first selection already
        // follows it.
        applyCaptions(captionsOn());

        view = new PlayerView(this);
        view.setKeepScreenOn(true);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        view.setControllerShowTimeoutMs(3500);
        view.setShowSubtitleButton(true);
        if (view.getSubtitleView() != null) {
            view.getSubtitleView().setUserDefaultStyle();
            view.getSubtitleView().setUserDefaultTextSize();
        }
        view.setPlayer(player);
        // Replaces the subtitle button's click with toggleCaptions so it flips the saved setting.
        ccButton = view.findViewById(androidx.media3.ui.R.id.exo_subtitle);
        if (ccButton != null) {
            ccButton.setOnClickListener(v -> toggleCaptions());
            ccButton.setFocusable(true);
        }
        // These buttons must exist before highlightFocus runs, or they would miss the focus
        // styling.
        addSizeButton();
        if (live) addAdBreakButton();
        applySize();
        highlightFocus(view);
        root = new FrameLayout(this);
        root.addView(view);
        channelBadge = new TextView(this);
        channelBadge.setTextColor(0xFFFFFFFF);
        channelBadge.setTextSize(22);
        channelBadge.setBackgroundColor(0xCC0B0D12);
        channelBadge.setPadding(36, 20, 36, 20);
        channelBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        badgeLp.setMargins(48, 48, 0, 0);
        root.addView(channelBadge, badgeLp);
        if (!live && nextTitle != null) buildNextCard(root);
        introStart = intent.getLongExtra("introStart", -1);
        introEnd = intent.getLongExtra("introEnd", -1);
        recapStart = intent.getLongExtra("recapStart", -1);
        recapEnd = intent.getLongExtra("recapEnd", -1);
        creditsStart = intent.getLongExtra("creditsStart", -1);
        if (!live && (introEnd > 0 || recapEnd > 0)) buildSkipButton(root);
        // The mini guide exists only for live playback with more than one channel and a valid
        // index; dispatchKeyEvent and liveBack check it for null.
        if (live && channels != null && channels.length() > 1 && channelIndex >= 0) {
            mini = new MiniGuide(this, root, channels, new MiniGuide.Host() {
                @Override public void tune(int i) { tuneTo(i); }
                @Override public int currentIndex() { return channelIndex; }
            });
        }
        tunedAt = SystemClock.uptimeMillis();
        setContentView(root);
        zapStartedAt = SystemClock.uptimeMillis();

        player.addListener(new Player.Listener() {
            // Marks the attempt as played, which switches checkLiveHealth to the stall limits.
            // After a Back-triggered tune, it moves the "Back again" window to 4 s from the first
            // frame and shortens the badge to match.
            @Override public void onRenderedFirstFrame() {
                attemptPlayed = true; recoveryOpen = false;
                if (zapStartedAt > 0) {
                    Log.i("Valralor", "zap ms=" + (SystemClock.uptimeMillis() - zapStartedAt)
                            + " live=" + live + " timeshift=" + (ts != null));
                    zapStartedAt = 0;
                }
                if (backAgainPending) {
                    backAgainPending = false;
                    backAgainUntil = SystemClock.uptimeMillis() + BACK_AGAIN_MS;
                    if (channelBadge.getVisibility() == View.VISIBLE) {
                        ui.removeCallbacks(hideBadge);
                        ui.postDelayed(hideBadge, BACK_AGAIN_MS);
                    }
                }
            }
            @Override public void onTrackSelectionParametersChanged(
                    TrackSelectionParameters p) {
                // Reads captions as on when text is not disabled, the flags are not the "off"
                // value from applyCaptions, and a language is preferred or a text override is
                // present.
                boolean on = !p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
                        && p.ignoredTextSelectionFlags != ~C.SELECTION_FLAG_FORCED
                        && (!p.preferredTextLanguages.isEmpty()
                        || hasTextOverride(p));
                getSharedPreferences("valralor.player.cc", MODE_PRIVATE)
                        .edit().putBoolean("on", on).apply();
            }
            @Override public void onTracksChanged(Tracks tracks) {
                hasText = tracks.containsType(C.TRACK_TYPE_TEXT);
                // The button stays enabled even without text tracks so pressing it can explain
                // that none exist; it is only dimmed.
                ui.post(() -> {
                    if (ccButton != null) {
                        ccButton.setEnabled(true);
                        ccButton.setAlpha(hasText ? 1f : 0.55f);
                    }
                });
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && !everReady) {
                    everReady = true;
                    // Only logs and warns when a resume past 10 s cannot seek; load already passed
                    // the start position.
                    if (!live && requestedStartMs > 10_000) {
                        boolean seek = player.isCurrentMediaItemSeekable();
                        Log.i("Valralor", "resume start=" + requestedStartMs
                                + " seekable=" + seek + " pos=" + player.getCurrentPosition());
                        if (!seek) Toast.makeText(PlayerActivity.this,
                                "This copy can't resume, starting from the beginning",
                                Toast.LENGTH_LONG).show();
                    }
                }
                if (state == Player.STATE_ENDED && nextTitle != null
                        && !nextDismissed && !live) startNext();
            }
            // Handled in order: timeshift errors drop to the direct URL once the old thread
            // closes; VOD gets one delayed reconnect; live behind-window jumps to the edge; the
            // fallback URL is tried once; live then escalates through recoverLive; VOD finally
            // closes with a message.
            @Override public void onPlayerError(PlaybackException error) {
                if (ts != null) {
                    Session dead = ts;
                    logEvent("timeshift: player error " + error.getErrorCodeName()
                            + ", playing the channel directly");
                    stopTimeshift();
                    loadWhenClosed(dead, directUrl);
                    return;
                }
                if (!live && !retried && (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                        || error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                        || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)) {
                    retried = true;
                    // After READY it resumes at the last good position; before it, at whichever is
                    // later of the current and requested start. Example: requested 600,000 and
                    // never ready resumes at 600,000.
                    long resume = everReady
                            ? (lastGoodMs > 0 ? lastGoodMs : Math.max(0, player.getCurrentPosition()))
                            : Math.max(Math.max(0, player.getCurrentPosition()), requestedStartMs);
                    Toast.makeText(PlayerActivity.this, "Reconnecting…",
                            Toast.LENGTH_SHORT).show();
                    ui.postDelayed(() -> {
                        if (player != null) {
                            player.setMediaItem(MediaItem.fromUri(directUrl), resume);
                            player.prepare();
                            player.setPlayWhenReady(true);
                        }
                    }, 3000);
                    return;
                }
                if (live && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                if (fallbackUrl != null && !triedFallback) {
                    triedFallback = true;
                    load(fallbackUrl, 0);
                } else if (live) {
                    int code = httpCode(error);
                    recoverLive(error.getErrorCodeName()
                            + (code > 0 ? " " + code : ""), code);
                } else {
                    String msg = error.errorCode ==
                            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                            ? "This file is damaged on the provider's server. "
                            + "Try another copy of this title (e.g. a 4K or different section)."
                            : "Can't play this stream (" + error.getErrorCodeName() + ")";
                    Toast.makeText(PlayerActivity.this, msg, Toast.LENGTH_LONG).show();
                    failed = !everReady;
                    // Fixes the position finish() will report so the failed player's position is
                    // not read after closing.
                    if (!live && !failed)
                        finalPosMs = lastGoodMs > 0 ? lastGoodMs
                                : Math.max(0, player.getCurrentPosition());
                    Log.i("Valralor", "error close code=" + error.getErrorCodeName()
                            + " everReady=" + everReady
                            + " lastGood=" + lastGoodMs
                            + " report=" + finalPosMs);
                    finish();
                }
            }
        });

        // The Runnables start after their first delays so the player has begun loading before any
        // check runs.
        if (timeshiftOn) startTimeshift(fallbackUrl, url);
        else load(url, startMs);
        ui.postDelayed(saveResume, 10000);
        ui.postDelayed(watchdog, 5000);
        ui.postDelayed(controlsNudge, 1000);
        if (!live && nextTitle != null) ui.postDelayed(recheckNext, 5000);
        if (skipBtn != null) ui.postDelayed(watchSkip, 1000);
    }

    private final Runnable hideBadge = () -> channelBadge.setVisibility(View.GONE);

    /**
     * Wraps around both ends; with 5 channels, index 0 and direction -1 gives (0 − 1 + 5) % 5 = 4.
     */
    private void switchChannel(int direction) {
        if (channels == null || channels.length() < 2 || channelIndex < 0) return;
        tuneTo((channelIndex + direction + channels.length()) % channels.length());
    }

    private float swipeX, swipeY;
    private boolean swiping;

    /**
     * On live with several channels, a vertical move of over 80 dp that is more than twice the
     * horizontal move becomes a swipe. Children get a CANCEL so the controller does not also
     * react, and the rest of the gesture is consumed. Lifting above the start point tunes to the
     * next channel, below it to the previous.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        if (live && channels != null && channels.length() > 1) {
            float slop = 80 * getResources().getDisplayMetrics().density;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeX = e.getX(); swipeY = e.getY(); swiping = false; break;
                case MotionEvent.ACTION_MOVE:
                    if (!swiping && Math.abs(e.getY() - swipeY) > slop
                            && Math.abs(e.getY() - swipeY) > Math.abs(e.getX() - swipeX) * 2) {
                        swiping = true;
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (swiping) return true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (swiping) { swiping = false;
                        switchChannel(e.getY() < swipeY ? +1 : -1); return true; }
                    break;
            }
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Returns true if Back was used: it closes the open guide, or returns to the previous channel
     * while outside the "Back again" window. A false result makes the caller finish.
     */
    private boolean liveBack() {
        if (mini != null && mini.isOpen()) { mini.hide(); return true; }
        long now = SystemClock.uptimeMillis();
        if (prevIndex >= 0 && prevIndex != channelIndex
                && now >= backAgainUntil) {
            // Set after tuneTo, which clears them, so this tune opens a 12 s window in which the
            // next Back leaves; the first frame then cuts it to 4 s.
            tuneTo(prevIndex);
            badgeFooter = "Back again to leave";
            channelBadge.setText(channelBadge.getText() + "\n" + badgeFooter);
            ui.removeCallbacks(hideBadge);
            ui.postDelayed(hideBadge, BACK_AGAIN_MS * 3);
            backAgainUntil = SystemClock.uptimeMillis() + BACK_AGAIN_MS * 3;
            backAgainPending = true;
            return true;
        }
        return false;
    }

    private String currentChannelName() {
        if (channels == null || channelIndex < 0) return null;
        JSONObject o = channels.optJSONObject(channelIndex);
        return o != null ? o.optString("name", null) : null;
    }

    private String currentChannelId() {
        if (channels == null || channelIndex < 0) return null;
        JSONObject o = channels.optJSONObject(channelIndex);
        return o != null ? o.optString("id", null) : null;
    }

    /**
     * Ignores out-of-range or same-channel requests. The channel being left joins visited only if
     * it was watched for at least 10 s. All recovery counters reset, a pending reopen is
     * cancelled, and the old player and timeshift stop before the new channel loads, so nothing
     * from the previous channel acts on this one.
     */
    private void tuneTo(int index) {
        if (channels == null || index < 0 || index >= channels.length()
                || index == channelIndex) return;
        backAgainPending = false;
        backAgainUntil = 0;
        if (SystemClock.uptimeMillis() - tunedAt >= 10_000) noteVisited();
        tunedAt = SystemClock.uptimeMillis();
        prevIndex = channelIndex;
        channelIndex = index;
        final JSONObject channel = channels.optJSONObject(channelIndex);
        if (channel == null) return;
        // Badge text is the channel number and name with two spaces between, trimmed when the
        // number is missing.
        String badgeText = (channel.optString("num", "") + "  " + channel.optString("name"))
                .trim();
        showBadge(badgeText);
        loadNowPlaying(channel.optString("epg", null), badgeText, channelIndex);
        // Posted because the size key depends on the new channel id, which later code can read
        // once this tune has finished.
        ui.post(this::applySize);
        zapStartedAt = SystemClock.uptimeMillis();
        directUrl = channel.optString("url");
        this.fallbackUrl = channel.optString("fallbackUrl", null);
        triedFallback = false;
        alts = channel.optJSONArray("alts");
        versionLabel = channel.has("version") ? channel.optString("version") : null;
        recoverStep = 0; altAt = -1; busyTries = 0;
        attemptPlayed = false;
        bufferingSince = 0;
        healthySince = 0; recoveryOpen = false;
        if (pendingReopen != null) { ui.removeCallbacks(pendingReopen); pendingReopen = null; }
        recovering = false;
        player.stop();
        stopTimeshift();
        if (timeshiftOn && fallbackUrl != null) startTimeshift(fallbackUrl, directUrl);
        else load(directUrl, 0);
    }

    /**
     * Fetches the guide on a background thread, reading about 200,000 bytes at most, and finds the
     * listing with start ≤ now < stop in Unix seconds. The title is Base64-decoded, keeping the
     * raw text if decoding fails. The badge is updated only if the same channel is still tuned and
     * the badge is showing, and any Back footer is kept.
     */
    private void loadNowPlaying(String epgUrl, String badgeText, int index) {
        if (epgUrl == null || epgUrl.isEmpty()) return;
        new Thread(() -> {
            try {
                HttpURLConnection c = StreamFetcher.open(epgUrl);
                String body;
                try {
                    try (java.io.InputStream in = c.getInputStream()) {
                        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                        byte[] b = new byte[8192]; int n;
                        while ((n = in.read(b)) > 0 && bos.size() < 200_000) bos.write(b, 0, n);
                        body = bos.toString("UTF-8");
                    }
                } finally {
                    c.disconnect();
                }
                JSONArray a = new JSONObject(body).optJSONArray("epg_listings");
                long now = System.currentTimeMillis() / 1000;
                String title = null;
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject ev = a.getJSONObject(i);
                    if (ev.optLong("start_timestamp") <= now
                            && now < ev.optLong("stop_timestamp")) {
                        String t = ev.optString("title", "");
                        try { t = new String(android.util.Base64.decode(t, android.util.Base64.DEFAULT),
                                "UTF-8"); } catch (Exception ignored) {}
                        title = t.trim();
                        break;
                    }
                }
                if (title != null && !title.isEmpty()) {
                    final String line = badgeText + "\nNow: " + title;
                    ui.post(() -> {
                        if (channelIndex == index && channelBadge.getVisibility() == View.VISIBLE)
                            channelBadge.setText(badgeFooter != null ? line + "\n" + badgeFooter : line);
                    });
                }
            } catch (Exception ignored) {}
        }, "valralor-now").start();
    }

    /**
     * Channel badges show for 3 s, shorter than status messages, and replace any footer.
     */
    private void showBadge(String text) {
        badgeFooter = null;
        channelBadge.setText(text.trim());
        channelBadge.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideBadge);
        ui.postDelayed(hideBadge, 3000);
    }

    private boolean backHeld = false;

    /**
     * Handlers run in order and the first match consumes the event: MENU, live Back, open guide,
     * opening the guide, next card, skip, channel keys, then showing the controller. Each key
     * press also refreshes lastKeyAt for controlsNudge.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        lastKeyAt = SystemClock.uptimeMillis();
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0)
                showProblemDialog();
            return true;
        }
        // Holding Back for 600 ms leaves straight away through key repeats, and backHeld stops the
        // matching release from acting again. A short release goes to liveBack first.
        if (live && channels != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) backHeld = false;
                else if (!backHeld && event.getEventTime() - event.getDownTime() >= 600) {
                    // holding Back leaves the player at once
                    backHeld = true;
                    finish();
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && !backHeld
                    && (event.getEventTime() - event.getDownTime() >= 600 || !liveBack()))
                finish();
            return true;
        }
        if (mini != null && mini.isOpen()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:  if (event.getAction() == KeyEvent.ACTION_DOWN) mini.move(-1); break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: if (event.getAction() == KeyEvent.ACTION_DOWN) mini.move(+1); break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Chooses on release with no repeat, so the press that opened the guide cannot
                    // also pick a channel.
                    if (event.getAction() != KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) mini.choose(); break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) mini.move(-5); break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) mini.move(+5); break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return super.dispatchKeyEvent(event);
            }
            return true;
        }
        // Center opens the guide when the controller is hidden or focus sits on play/pause or the
        // player view; it acts on release and consumes the press.
        if (mini != null && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            android.view.View focused = getCurrentFocus();
            if (!view.isControllerFullyVisible() || focused == null
                    || focused.getId() == androidx.media3.ui.R.id.exo_play_pause
                    || focused == view) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (view.isControllerFullyVisible()) view.hideController();
                    mini.show();
                }
                return true;
            }
        }
        if (nextShown) {
            int k = event.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    nextFocus = k == KeyEvent.KEYCODE_DPAD_LEFT ? 0 : 1;
                    styleNextButtons();
                }
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                    || k == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (k == KeyEvent.KEYCODE_BACK || nextFocus == 1) hideNext();
                    else startNext();
                }
                return true;
            }
        }
        if (skipBtn != null && skipTo > 0 && !view.isControllerFullyVisible()
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (event.getAction() == KeyEvent.ACTION_UP) doSkip();
            return true;
        }
        // D-pad down is not a channel key here; it falls through to show the controller and focus
        // the captions button.
        if (live && channels != null && event.getAction() == KeyEvent.ACTION_DOWN
                && !view.isControllerFullyVisible() && (
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
            switchChannel(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : +1);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && !view.isControllerFullyVisible()) {
            view.showController();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && ccButton != null) {
                // Showing the controller disables its subtitle button without text tracks; the
                // button stays enabled, as in onTracksChanged.
                ccButton.setEnabled(true);
                ccButton.requestFocus();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
                return true;
            }
        }
        if (view.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every path that starts playback goes through here, and it records the URL for freeze
     * reloads. A path ending in .m3u8, ignoring the query, is marked HLS explicitly.
     */
    private void load(String url, long startMs) {
        currentUrl = url;
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        if (url.split("\\?")[0].toLowerCase().endsWith(".m3u8")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        if (live) {
            // With bufferMs 10,000 the player aims 12,000 ms behind live, no closer than 10,000 or
            // further than 60,000, and may slow to 0.97× to rebuild the buffer.
            item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(bufferMs + 2000)
                    .setMinOffsetMs(bufferMs)
                    .setMaxOffsetMs(Math.max(60_000, bufferMs * 4))
                    .setMinPlaybackSpeed(REFILL_SPEED)
                    .setMaxPlaybackSpeed(1f).build());
        }
        if (url.startsWith("file:"))
            streaming = ts != null;
        // Starts of 10 s or less use the default position, the live edge for live streams, rather
        // than a nearby offset.
        player.setMediaItem(item.build(),
                startMs > 10_000 ? startMs : C.TIME_UNSET);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * ts is the running session; lastStopped is the last one stopped, which startTimeshift waits
     * on and loadWhenClosed checks is still the newest.
     */
    private boolean timeshiftOn;
    private Session ts;
    private Session lastStopped;
    /**
     * 2-second segments, with up to 1,800 s of recording kept.
     */
    private static final int FAST_CHUNK_SEC = 2;
    private static final double FAST_RETAIN_SEC = 1800;

    /**
     * Fields shared between the worker thread and the main thread are volatile. conn is held so
     * stopTimeshift can disconnect a blocked read from outside.
     */
    private static class Session {
        volatile boolean stop;
        volatile java.net.HttpURLConnection conn;
        volatile int failures;
        volatile String lastError;
        Thread thread;
        java.io.File dir;
    }

    /**
     * Records url into local HLS in a fresh per-session directory and keeps directUrl for falling
     * back.
     */
    private void startTimeshift(String url, String directUrl) {
        final Session s = new Session();
        File dir = new File(getCacheDir(), "timeshift");
        s.dir = new File(dir, "s" + (++sessionSeq));
        deleteDir(s.dir);
        HlsSegmenter seg = new HlsSegmenter(s.dir, false,
                FAST_CHUNK_SEC, FAST_RETAIN_SEC);
        final long began = System.currentTimeMillis();
        Session previous = ts != null ? ts : lastStopped;
        ts = s;
        s.thread = new Thread(() -> {
            // Waits up to 11.5 s for the previous session's thread to end before opening a new
            // connection, so the two do not overlap.
            if (previous != null && previous.thread != null) {
                try { previous.thread.join(11500); } catch (InterruptedException ignored) {}
                if (previous.thread.isAlive())
                    logEvent("timeshift: previous connection still closing");
            }
            int failFast = 0;
            while (!s.stop) {
                try {
                    HttpURLConnection c = StreamFetcher.open(url,
                            LIVE_READ_TIMEOUT_MS);
                    s.conn = c;
                    try {
                        try (java.io.InputStream body = c.getInputStream()) {
                            seg.consume(body, () -> s.stop);
                        }
                    } finally {
                        c.disconnect();
                        s.conn = null;
                    }
                    // A stream that ended normally resets the failure counters and reconnects.
                    failFast = 0; s.failures = 0;
                    if (!s.stop) logEvent("timeshift: stream ended, reconnecting");
                } catch (Exception e) {
                    if (s.stop) break;
                    s.lastError = e.getMessage();
                    logEvent("timeshift: " + e.getClass().getSimpleName()
                            + " " + e.getMessage() + " (try " + (failFast + 1) + ")");
                    s.failures = ++failFast;
                    // Stops after three straight failures if nothing was ever recorded, which ends
                    // the thread and lets the poller fall back.
                    if (failFast >= 3 && seg.segmentCount() == 0) break;
                    // Busy errors back off 5 s per failure up to 30 s, others 1 s per failure up
                    // to 8 s. Example: second non-busy failure waits 2,000 ms; fourth busy failure
                    // waits 20,000.
                    long backoff = s.lastError != null
                            && s.lastError.matches(".*\\b(509|458)\\b.*")
                            ? Math.min(failFast * 5000L, 30000)
                            : Math.min(failFast, 8) * 1000L;
                    try { Thread.sleep(backoff); } catch (InterruptedException ie) { break; }
                }
                // Marks a discontinuity between connections so the playlist does not join two
                // streams as one.
                if (!s.stop) try { seg.discontinuity(); } catch (Exception ignored) {}
            }
            if (s.stop) deleteDir(s.dir);
        }, "valralor-timeshift");
        s.thread.start();
        // Polls every 150 ms. Once the recording reaches min(2.5 s, bufferMs) minus 0.5 s (2,000
        // ms by default) it loads the local playlist and stops polling. It gives up after bufferMs
        // + 20 s, when the thread dies, or during recovery with two failures and no segments. It
        // then recovers if this was a reopen, else plays the direct URL. Polling ends early if the
        // session was stopped or replaced.
        ui.post(new Runnable() { @Override public void run() {
            if (player == null || s.stop || ts != s) return;
            if (seg.bufferedSec() * 1000
                    >= Math.min(FAST_START_MS, bufferMs) - 500) {
                load(Uri.fromFile(seg.playlist()).toString(), 0);
            } else if (System.currentTimeMillis() - began
                    > bufferMs + 20000
                    || !s.thread.isAlive()
                    || (recoveryOpen && s.failures >= 2
                    && seg.segmentCount() == 0)) {
                stopTimeshift();
                if (recoveryOpen) {
                    int code = s.lastError != null
                            && s.lastError.matches(".*\\b(509|458)\\b.*") ? 509 : 0;
                    recoverLive("channel sent nothing"
                            + (s.lastError != null ? " (" + s.lastError + ")" : ""), code);
                } else loadWhenClosed(s, directUrl);
            } else {
                ui.postDelayed(this, 150);
            }
        }});
    }

    /**
     * Loads at once if the old thread is gone. Otherwise it waits up to 11.5 s off the main
     * thread, then loads only if no new session started and this is still the last stopped one.
     */
    private void loadWhenClosed(final Session dead, final String url) {
        if (dead == null || dead.thread == null || !dead.thread.isAlive()) {
            load(url, 0); return;
        }
        new Thread(() -> {
            try { dead.thread.join(11500); } catch (InterruptedException ignored) {}
            ui.post(() -> {
                if (player != null && !isFinishing() && ts == null && lastStopped == dead)
                    load(url, 0);
            });
        }).start();
    }

    /**
     * Sets the stop flag, interrupts any backoff sleep and disconnects the open connection on a
     * separate thread, off the main thread. The worker deletes the segment files itself when it
     * exits.
     */
    private void stopTimeshift() {
        Session s = ts;
        ts = null;
        if (s == null) return;
        lastStopped = s;
        s.stop = true;
        if (s.thread != null) s.thread.interrupt();
        final java.net.HttpURLConnection c = s.conn;
        if (c != null) new Thread(() -> { try { c.disconnect(); } catch (Exception ignored) {} }).start();
    }

    /**
     * Deletes only the files directly inside dir; the directory itself stays.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /**
     * A temporary stop saves the resume point and pauses. A finishing stop releases the player and
     * clears every timeshift session's files on a background thread.
     */
    @Override protected void onStop() {
        super.onStop();
        if (!isFinishing()) savePending();
        if (player != null && isFinishing()) {
            player.release();
            player = null;
            File dir = new File(getCacheDir(), "timeshift");
            new Thread(() -> {
                File[] subs = dir.listFiles();
                if (subs != null) for (File d : subs) deleteDir(d);
            }).start();
        } else if (player != null) {
            player.pause();
        }
    }

    private double finishPosSec = -1, finishDurSec = 0;

    /**
     * Builds the result from the player: with playNext the position is the full duration, and live
     * reports duration 0. It cancels every repeating Runnable and the pending reopen. Resume prefs
     * are kept only for non-failed VOD with a key and at least 5 s watched; otherwise the whole
     * prefs file is cleared, dropping anything savePending wrote. If the player was already
     * released, the position stays -1 and the prefs are cleared.
     */
    @Override public void finish() {
        stopTimeshift();
        streaming = false;
        if (player != null) {
            Intent result = new Intent();
            long d = player.getDuration();
            finishPosSec = (playNext && d != C.TIME_UNSET
                    ? d : safePositionMs()) / 1000.0;
            finishDurSec = (d == C.TIME_UNSET || live) ? 0 : d / 1000.0;
            result.putExtra("position", finishPosSec);
            result.putExtra("playNext", playNext);
            result.putExtra("error", failed);
            result.putExtra("duration", finishDurSec);
            if (currentChannelId() != null)
                result.putExtra("channelId", currentChannelId());
            noteVisited();
            result.putExtra("visited", new org.json.JSONArray(visited).toString());
            if (!recovered.isEmpty())
                result.putExtra("recovered", new org.json.JSONArray(recovered).toString());
            if (errorText != null) result.putExtra("errorText", errorText);
            if (errorText != null || failed || !recovered.isEmpty())
                result.putExtra("log", logTail(20));
            setResult(RESULT_OK, result);
            if (playNext) {
                player.release();
                player = null;
            }
        }
        if (pendingReopen != null) { ui.removeCallbacks(pendingReopen); pendingReopen = null; }
        ui.removeCallbacks(saveResume);
        ui.removeCallbacks(watchdog);
        ui.removeCallbacks(controlsNudge);
        ui.removeCallbacks(recheckNext);
        ui.removeCallbacks(tick);
        ui.removeCallbacks(watchSkip);
        if (mini != null) mini.release();
        android.content.SharedPreferences.Editor ed =
                getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        if (resumeKey != null && !live && !failed && finishPosSec >= 5) {
            ed.putString(KEY_RESUME_KEY, resumeKey)
                    .putFloat(KEY_POSITION, (float) finishPosSec)
                    .putFloat(KEY_DURATION, (float) finishDurSec);
            Log.i("Valralor", "close pos=" + Math.round(finishPosSec * 1000));
        } else {
            ed.clear();
        }
        ed.apply();
        super.finish();
    }
}
