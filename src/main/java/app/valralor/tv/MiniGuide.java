/*
 * Builds and drives a bottom-of-screen channel strip from a JSON channel array, using only
 * code-built Views added to the caller's FrameLayout. The owner calls show, move, choose and hide
 * on the main thread; each change sets `sel`, repaints through render and restarts a 12-second
 * auto-hide. render paints from two main-thread caches (now/next listings per channel id and a
 * bounded logo cache) and schedules a debounced fetchVisible. fetchVisible sends downloads for the
 * five visible channels to a three-thread pool and posts the results back to the main thread for
 * another repaint. release stops the pool and pending callbacks when the owner is done.
 */
package app.valralor.tv;

import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A native "channel strip" mini guide shown at the bottom of the player, built from plain
 * Android Views.
 *
 * It shows the whole channel list five cards at a time (selection in the centre, scrolling through
 * all channels), each with its logo + live now/next + progress from the channel's EPG. The host
 * supplies the current channel and performs the channel switch.
 */
class MiniGuide {

  /**
   * Implemented by the owner: currentIndex reports the playing channel's index in the channels
   * array (show treats a negative value as 0), and tune is called only when choose picks a
   * different index.
   */
  interface Host {
    void tune(int index);
    int currentIndex();
  }

  /**
   * indexAt and selectedSlot rely on CARDS / 2, which is 2, being the centre slot of the window.
   */
  private static final int GOLD = 0xFFF5B83D, CARDS = 5;
  private static final long EPG_TTL = 15 * 60 * 1000;  // re-fetch listings after 15 min

  private final Host host;

  private final android.content.Context ctx;
  private final JSONArray channels;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Three worker threads cap concurrent downloads; each fetchVisible pass queues at most five
   * listings and five logos.
   */
  private final java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(3);

  private final LinearLayout panel;            // host: animated in/out, pinned bottom
  private final TextView header;
  /**
   * Per-slot view references are filled in by the constructor, so render rewrites text and bitmaps
   * in place instead of rebuilding the cards.
   */
  private final LinearLayout[] cards = new LinearLayout[CARDS];
  private final ImageView[] logos = new ImageView[CARDS];
  private final TextView[] names = new TextView[CARDS], tags = new TextView[CARDS], nows = new TextView[CARDS], nexts = new TextView[CARDS];
  private final android.view.View[] fills = new android.view.View[CARDS];
  private final FrameLayout[] tracks = new FrameLayout[CARDS];

  /**
   * Times are epoch milliseconds: start and end bound the current programme, nextStart begins the
   * next one, and at records the fetch time for TTL checks. now stays null when nothing was airing
   * at fetch time.
   */
  private static class Epg { String now, next; long start, end, nextStart, at; }
  private final Map<String, Epg> epg = new HashMap<>();          // now/next per channel id
  /**
   * Channel ids with a listing request in flight. Together with imgLoading it stops fetchVisible
   * from sending a second request for the same id or URL before the first answers; both sets
   * change only on the main thread.
   */
  private final Set<String> loading = new HashSet<>();
  /** Decoded logo bitmaps, bounded LRU so scrolling a big list can't balloon memory. */
  private final Map<String, android.graphics.Bitmap> imgs =
      new LinkedHashMap<String, android.graphics.Bitmap>(64, 0.75f, true) {
        // Access order (the true argument) makes get() refresh an entry, so adding a 41st logo
        // drops the least recently shown one.
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, android.graphics.Bitmap> e) { return size() > 40; }
      };
  private final Set<String> imgLoading = new HashSet<>();

  private boolean open = false;
  private int sel = 0;   // index into `channels`; which card slot it occupies is derived (see selectedSlot)

  /**
   * Kept as fields so removeCallbacks can find the same Runnable instances that postDelayed
   * queued.
   */
  private final Runnable autoHide = this::hide;
  private final Runnable fetchSoon = this::fetchVisible;

  private int n() { return channels.length(); }

  /**
   * Builds every view once, hidden as GONE, and attaches the panel to the bottom of frame at
   * WRAP_CONTENT height. The channels array is held by reference and `sel` indexes into it, so its
   * length and order are assumed fixed.
   */
  MiniGuide(android.content.Context ctx, FrameLayout frame, JSONArray channels, Host host) {
    this.ctx = ctx;
    this.channels = channels;
    this.host = host;

    panel = new LinearLayout(ctx);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(48, 90, 48, 44);
    // Gradient backing: transparent at the top, darkening toward the bottom so the text stays legible.
    panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0x000B0D12, 0xD90B0D12, 0xF20B0D12 }));
    panel.setVisibility(View.GONE);

    header = new TextView(ctx);
    header.setTextColor(0xFFA0A6B4);
    header.setTextSize(15);
    header.setPadding(8, 0, 0, 16);
    panel.addView(header);

    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.HORIZONTAL);
    for (int i = 0; i < CARDS; i++) {
      LinearLayout card = new LinearLayout(ctx);
      card.setOrientation(LinearLayout.VERTICAL);

      card.setPadding(22, 18, 22, 20);

      // Top row: logo + (full, wrapping) name in a card with a clear gap
      LinearLayout top = new LinearLayout(ctx);
      top.setOrientation(LinearLayout.HORIZONTAL);
      top.setGravity(Gravity.CENTER_VERTICAL);
      ImageView logo = new ImageView(ctx);
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      top.addView(logo, new LinearLayout.LayoutParams(72, 48));
      TextView name = new TextView(ctx);
      name.setTextColor(0xFFFFFFFF);
      name.setTextSize(15);
      name.setTypeface(null, android.graphics.Typeface.BOLD);
      name.setMaxLines(2);
      name.setEllipsize(android.text.TextUtils.TruncateAt.END);
      name.setLineSpacing(0, 0.92f);
      // Full channel name, wraps onto a tight-leaded second line so it doesn't float in a tall block.
      name.setPadding(14, 0, 0, 0);
      top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      card.addView(top);

      TextView tag = new TextView(ctx);
      tag.setTextColor(GOLD);
      tag.setTextSize(11);
      tag.setAllCaps(true);
      tag.setLetterSpacing(0.08f);
      tag.setPadding(0, 10, 0, 0);
      card.addView(tag);

      TextView now = new TextView(ctx);
      now.setTextColor(0xFFFFFFFF);
      now.setTextSize(15);
      now.setMaxLines(2);
      now.setEllipsize(android.text.TextUtils.TruncateAt.END);
      now.setPadding(0, 6, 0, 0);
      // A two-line minimum keeps every card the same height whether the text is a short title, a
      // long one or a status message.
      now.setMinLines(2);
      card.addView(now);

      // Progress bar: a gold fill over a faint track, sized from the programme's start/end.
      FrameLayout track = new FrameLayout(ctx);
      android.graphics.drawable.GradientDrawable tb = new android.graphics.drawable.GradientDrawable();
      tb.setColor(0x40FFFFFF);
      tb.setCornerRadius(3);
      track.setBackground(tb);
      android.view.View fill = new android.view.View(ctx);
      android.graphics.drawable.GradientDrawable fb = new android.graphics.drawable.GradientDrawable();
      fb.setColor(GOLD);
      fb.setCornerRadius(3);
      fill.setBackground(fb);
      // The fill starts at zero width; render sets its width as a fraction of the track's measured
      // width.
      track.addView(fill, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
      LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6);
      trackLp.setMargins(0, 12, 0, 10);
      card.addView(track, trackLp);

      TextView next = new TextView(ctx);
      next.setTextColor(0xFFA0A6B4);
      next.setTextSize(13);
      next.setSingleLine(true);
      next.setEllipsize(android.text.TextUtils.TruncateAt.END);
      card.addView(next);

      // Zero width with weight 1 splits the row evenly across the five cards; the 10-pixel side
      // margins are dropped at the outer edges.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      lp.setMargins(i == 0 ? 0 : 10, 0, i == CARDS - 1 ? 0 : 10, 0);
      row.addView(card, lp);
      cards[i] = card;
      logos[i] = logo;
      names[i] = name;
      tags[i] = tag;
      nows[i] = now;
      nexts[i] = next;
      fills[i] = fill;
      tracks[i] = track;
    }
    panel.addView(row);
    frame.addView(panel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
  }

  boolean isOpen() { return open; }

  // --- the visible window, CAPPED AT FIVE. Large playlists are BROWSED (the view scrolls by one
  // per press via `sel`) but never RENDERED/FETCHED beyond five items, so a huge list stays small
  // and memory-bounded. -------
  /** List index shown at card slot 0..CARDS-1 (-1 for off-list slots), advancing as `sel` moves. */
  private int indexAt(int slot) {
    int n = n();
    // Lists shorter than five are shown in order from slot 0 without wrapping; e.g. with 3
    // channels, slots 0-2 show indexes 0-2 and slots 3-4 return -1 and are hidden.
    if (n < CARDS) return slot >= n ? -1 : slot;
    // Example, 10 channels, sel 0: slot 0 gives ((0 - 2) % 10 + 10) % 10 = 8, so the slots show 8,
    // 9, 0, 1, 2 with the selection in slot 2. The added n keeps Java's negative remainder in
    // range.
    return (((sel + (slot - CARDS / 2)) % n) + n) % n;   // selection pinned to centre, wrapping
  }
  /** Which card slot holds the selection: the centre of the five-wide window, or `sel` for short lists. */
  private int selectedSlot() { return n() < CARDS ? sel : CARDS / 2; }

  void show() {
    // A negative current index, meaning nothing is playing, starts the selection at the first
    // channel.
    sel = Math.max(0, host.currentIndex());
    open = true;
    panel.setVisibility(View.VISIBLE);
    // The panel starts 80 pixels low and transparent, then slides up and fades in over 180 ms.
    panel.setTranslationY(80);
    panel.setAlpha(0);
    panel.animate().translationY(0).alpha(1).setDuration(180).start();
    render();
    // Starts the auto-hide countdown; every move restarts it.
    bump();
  }

  void hide() {
    // A second call is ignored, so the exit animation is not restarted.
    if (!open) return;
    open = false;
    ui.removeCallbacks(autoHide);
    // The end action checks open again, so a show() that arrives during the 150 ms fade keeps the
    // panel visible instead of being set GONE.
    panel.animate().translationY(80).alpha(0).setDuration(150)
        .withEndAction(() -> { if (!open) panel.setVisibility(View.GONE); }).start();
  }

  /**
   * Wraps in both directions: with 10 channels, sel 0 and dir -1 gives ((-1 % 10) + 10) % 10 = 9,
   * and sel 9 with dir 1 gives 0.
   */
  void move(int dir) { sel = (((sel + dir) % n()) + n()) % n(); render(); bump(); }

  void choose() {
    // If we're already on the selected channel we just dismiss; only tune when the selection
    // actually differs from what's playing.
    int cur = host.currentIndex();
    // The playing index is read before hiding, and tune runs after the exit animation has started,
    // so the strip slides away while the switch happens.
    hide();
    if (sel != cur) host.tune(sel);
  }

  /**
   * Interrupts running downloads and drops queued autoHide, fetchSoon and repaint posts; the panel
   * view stays in frame.
   */
  void release() { pool.shutdownNow(); ui.removeCallbacksAndMessages(null); }

  /**
   * Each browse action pushes the auto-hide back to 12 seconds from now.
   */
  private void bump() { ui.removeCallbacks(autoHide); ui.postDelayed(autoHide, 12000); }

  private void render() {
    int total = n();
    // The header shows a 1-based position; e.g. sel 4 with 10 channels gives "Channel 5 of 10".
    header.setText("Channel " + (sel + 1) + " of " + total
        + "   \u00b7   \u25C0 \u25B6 browse   \u00b7   OK watch   \u00b7   Back close");
    long t = System.currentTimeMillis();
    for (int i = 0; i < CARDS; i++) {
      int idx = indexAt(i);
      LinearLayout card = cards[i];
      if (idx < 0) { card.setVisibility(View.INVISIBLE); continue; }   // off-list slots (small playlists)
      card.setVisibility(View.VISIBLE);
      // Only the selected slot gets the opaque fill, the thick gold outline and full alpha; the
      // other visible cards are dimmed to 78%.
      boolean isSel = (i == selectedSlot());
      android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
      bg.setCornerRadius(14);
      bg.setColor(isSel ? 0xF2232936 : 0xCC161A23);
      bg.setStroke(isSel ? 5 : 2, isSel ? GOLD : 0x22FFFFFF);
      card.setBackground(bg);
      card.setAlpha(isSel ? 1f : 0.78f);

      JSONObject ch = channels.optJSONObject(idx);
      if (ch == null) continue;
      String id = ch.optString("id");
      names[i].setText(ch.optString("name"));
      // The tag compares against the playing index, not the selection, so the channel on air stays
      // marked while browsing. Other cards show the channel's num field, or its 1-based position
      // if num is absent.
      tags[i].setText(idx == host.currentIndex() ? "\u25B6 Watching" : "Ch " + ch.optString("num", String.valueOf(idx + 1)));
      tags[i].setTextColor(idx == host.currentIndex() ? GOLD : 0xFF7D8494);

      String logo = ch.optString("image", "");
      // Only cached bitmaps are shown; an uncached logo stays empty until fetchVisible loads it
      // and triggers another render.
      android.graphics.Bitmap bmp = logo.isEmpty() ? null : imgs.get(logo);
      logos[i].setImageBitmap(bmp);
      logos[i].setVisibility(logo.isEmpty() ? View.GONE : View.VISIBLE);

      Epg e = epg.get(id);
      // There are three states: no entry yet (Loading if the channel has an epg URL, otherwise No
      // listings), a fetched listing with nothing airing, or a current programme with an optional
      // next one.
      if (e == null) {
        nows[i].setText(ch.optString("epg", "").isEmpty() ? "No listings" : "Loading\u2026");
        nexts[i].setText("");
        tracks[i].setVisibility(View.INVISIBLE);   // reserve the row so cards don't jump in height
      } else if (e.now == null) {
        nows[i].setText("No listings for this channel");
        nexts[i].setText("");
        tracks[i].setVisibility(View.INVISIBLE);
      } else {
        nows[i].setText(e.now);
        // Without a next programme, the line shows when the current one ends instead.
        nexts[i].setText(e.next != null ? "Next  " + clock(e.nextStart) + "  " + e.next : "Until " + clock(e.end));
        tracks[i].setVisibility(View.VISIBLE);
        // Progress is elapsed time over duration, clamped to 0..1; e.g. a 10:00-11:00 programme at
        // 10:15 gives 0.25. A zero or inverted duration gives 0.
        float prog = (e.end > e.start) ? Math.max(0, Math.min(1, (t - e.start) / (float) (e.end - e.start))) : 0f;
        final android.view.View f = fills[i];
        final FrameLayout trk = tracks[i];
        // Posted so the width is set after the track is laid out; on the first show, getWidth() is
        // still 0 before layout.
        trk.post(() -> { f.getLayoutParams().width = Math.round(trk.getWidth() * prog); f.requestLayout(); });
      }
    }
    ui.removeCallbacks(fetchSoon);
    ui.postDelayed(fetchSoon, 250);   // debounce: sweeping the list triggers ONE fetch, not per press
  }

  /**
   * Formats epoch milliseconds with the fixed pattern h:mm, so it is always 12-hour time, e.g.
   * 9:05.
   */
  private static String clock(long ms) { return DateFormat.format("h:mm", ms).toString(); }

  /** Fetch EPG + logos only for the VISIBLE cards, on a small thread pool, then repaint, so a huge
   *  playlist never fires hundreds of requests. */
  private void fetchVisible() {
    long t = System.currentTimeMillis();
    for (int i = 0; i < CARDS; i++) {
      int idx = indexAt(i);
      if (idx < 0) continue;
      JSONObject ch = channels.optJSONObject(idx);
      if (ch == null) continue;
      String id = ch.optString("id");
      String epgUrl = ch.optString("epg", "");

      String logo = ch.optString("image", "");
      Epg cur = epg.get(id);

      // A listing is refetched when none is cached, when it is older than 15 minutes, or when the
      // cached programme has ended. end is 0 for listings with nothing airing, so those refresh
      // only by age.
      boolean epgStale = cur == null || t - cur.at > EPG_TTL || (cur.end > 0 && t > cur.end);
      // loading.add returns false while a request for this id is running, so repeated renders
      // never send duplicates; a channel without an epg URL is never fetched.
      if (!epgUrl.isEmpty() && epgStale && loading.add(id)) {
        pool.execute(() -> {
          Epg fetched = loadEpg(epgUrl);
          // Results are applied on the main thread. A failed fetch (null) only clears the
          // in-flight mark, so the next fetchVisible pass retries it; render runs only while the
          // guide is open.
          ui.post(() -> { loading.remove(id); if (fetched != null) { epg.put(id, fetched); if (open) render(); } });
        });
      }
      // Logos are keyed by URL, so channels that share an image share one download and one cache
      // entry.
      if (!logo.isEmpty() && !imgs.containsKey(logo) && imgLoading.add(logo)) {
        pool.execute(() -> {
          android.graphics.Bitmap b = loadImage(logo);
          ui.post(() -> { imgLoading.remove(logo); if (b != null) { imgs.put(logo, b); if (open) render(); } });
        });
      }
    }
  }

  /** Fetch the programme listings over the shared fetcher and reduce them to a simple
   *  now/next + progress (start/end). */
  private static Epg loadEpg(String url) {
    try {
      // The body is read and the connection disconnected whether the read succeeds or throws.
      HttpURLConnection c = StreamFetcher.open(url);
      String body;
      try (InputStream in = c.getInputStream()) {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0 && bo.size() < 200_000) bo.write(buf, 0, n);   // byte-bounded
        body = bo.toString("UTF-8");
      } finally { c.disconnect(); }
      // Expects an object with an epg_listings array whose start_timestamp and stop_timestamp are
      // epoch seconds; a missing array yields an Epg with now and next both null.
      JSONArray listings = new JSONObject(body).optJSONArray("epg_listings");
      Epg e = new Epg();
      e.at = System.currentTimeMillis();
      long nowSec = e.at / 1000L;
      if (listings != null) {
        for (int j = 0; j < listings.length(); j++) {
          JSONObject p = listings.getJSONObject(j);
          long s = p.optLong("start_timestamp"), en = p.optLong("stop_timestamp");
          if (en <= nowSec) continue;   // skip past programmes
          String title = p.optString("title", "");
          // Titles are Base64-decoded as UTF-8; if decoding throws, the raw title is kept.
          try { title = new String(android.util.Base64.decode(title, android.util.Base64.DEFAULT), "UTF-8"); } catch (Exception ignored) {}
          title = title.trim();
          // The first entry in array order that has already started becomes now, and the first
          // entry not yet started becomes next. E.g. at 10:15, with 10:00-11:00 and 11:00-12:00,
          // now is the first and next starts at 11:00; seconds are scaled to milliseconds here.
          if (e.now == null && s <= nowSec) {
            e.now = title; e.start = s * 1000L; e.end = en * 1000L;
          } else if (e.next == null && s > nowSec) {
            e.next = title; e.nextStart = s * 1000L;
          }
        }
      }
      // Returned even when nothing matched, so render shows "No listings for this channel"; any
      // network, read or JSON error returns null instead.
      return e;
    } catch (Exception ex) { return null; }
  }

  /** Fetch a channel logo over the shared fetcher and downscale it to at most 240x160 px. */
  private static android.graphics.Bitmap loadImage(String url) {
    try {
      HttpURLConnection c = StreamFetcher.open(url);
      // Logos are small: decode directly, then cap the size.
      final int CAP_W = 240, CAP_H = 160;
      android.graphics.Bitmap bmp;
      try {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;   // keeps logo transparency
        try (InputStream in = c.getInputStream()) {
          bmp = BitmapFactory.decodeStream(in, null, opts);
        }
      } finally { c.disconnect(); }   // always disconnect, even if decoding throws
      // decodeStream returns null for data it cannot decode, and the caller treats that like a
      // failed download.
      if (bmp == null) return null;
      // Only oversized logos are scaled, keeping the aspect ratio by taking the smaller factor;
      // e.g. 600x100 gives s = min(0.4, 1.6) = 0.4 and 240x40, while 480x320 gives 240x160.
      // Math.max(1, ...) keeps extreme shapes from rounding to zero.
      if (bmp.getWidth() > CAP_W || bmp.getHeight() > CAP_H) {   // oversized: scale down
        float s = Math.min((float) CAP_W / bmp.getWidth(), (float) CAP_H / bmp.getHeight());
        bmp = android.graphics.Bitmap.createScaledBitmap(bmp,
            Math.max(1, Math.round(bmp.getWidth() * s)), Math.max(1, Math.round(bmp.getHeight() * s)), true);
      }
      return bmp;
    } catch (Exception ex) { return null; }
  }
}
