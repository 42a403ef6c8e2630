/*
 * Stand-in for the IPTV provider's server, which can't be had here (README: "IPTV stand-in").
 * Serves what the app asks a provider for, from the sample media in stubs/media:
 *   GET  /live/USER/PASS/ID.ts        a live channel: endless MPEG-TS, the sample looped with its
 *                                     timestamps carried on, paced at real time; 509 while the
 *                                     account's single stream is already open; ids starting with
 *                                     "dead" answer 404, "quiet" send nothing, "stall" stop after 3 s,
 *                                     "frozen" leap an hour ahead after 3 s
 *   GET  /movie/USER/PASS/ID.ts       an on-demand title: the sample MPEG-TS as a file
 *   GET  /movie/USER/PASS/ID.m3u8     the same as HLS (looped to the title length, English captions)
 *   GET  /player_api.php?action=get_short_epg&stream_id=ID
 *                                     the channel's EPG: {"epg_listings":[...]}, Base64 titles,
 *                                     half-hour programmes around now
 *   GET  /logo/..., /image/...        a placeholder PNG
 *   POST /report                      prints the JSON body, answers 200
 *   GET  /go/PATH                     302 to /PATH
 * Run: java stubs/iptv/IptvServer.java [port] (default 8090, or IPTV_PORT).
 */
package iptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class IptvServer {
    private static final int PKT = 188;
    /** The sample's length in 90 kHz ticks: each loop of a live channel is moved on by this. */
    private static final long LOOP_TICKS = 3 * 90000;
    private static final int LOOP_MS = 3000;

    private final HttpServer server;
    private final Path media;
    private final byte[] sample;
    /** The title length of the HLS copy, in seconds (whole loops of the 3 s sample). */
    public int vodSeconds = 150;
    /** Every report body received, in order. */
    public final List<String> reports = new ArrayList<>();
    private final Set<String> busyAccounts = new HashSet<>();

    public IptvServer(int port, Path media) throws IOException {
        this.media = media;
        this.sample = Files.readAllBytes(media.resolve("sample.ts"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "iptv");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("IPTV_PORT");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : env != null ? Integer.parseInt(env) : 8090;
        IptvServer s = new IptvServer(port, Paths.get("stubs/media"));
        System.out.println("IPTV stand-in on " + s.base());
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String[] p = path.split("/");
        try {
            if (x.getRequestMethod().equals("POST") && path.equals("/report")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (reports) { reports.add(body); }
                System.out.println("report: " + body);
                send(x, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (p.length > 2 && p[1].equals("go")) {
                x.getResponseHeaders().set("Location", path.substring(3));
                x.sendResponseHeaders(302, -1);
            } else if (p.length == 5 && p[1].equals("live") && p[4].endsWith(".ts")) {
                live(x, p[2], p[4]);
            } else if (p.length == 5 && p[1].equals("movie") && p[4].endsWith(".ts")) {
                send(x, 200, "video/mp2t", sample);
            } else if (p.length == 5 && p[1].equals("movie") && p[4].endsWith(".m3u8")) {
                send(x, 200, "application/vnd.apple.mpegurl", text("#EXTM3U\n"
                        + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"/hls/subs.m3u8\"\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=160x90,CODECS=\"avc1.42c00c,mp4a.40.2\",SUBTITLES=\"subs\"\n"
                        + "/hls/media.m3u8\n"));
            } else if (path.equals("/hls/media.m3u8")) {
                StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
                        + "#EXT-X-PLAYLIST-TYPE:VOD\n");
                for (int loop = 0; loop < vodSeconds / 3; loop++) {
                    if (loop > 0) m.append("#EXT-X-DISCONTINUITY\n");
                    for (int i = 0; i < 3; i++) m.append("#EXTINF:1.0,\n/hls/seg").append(i).append(".ts\n");
                }
                send(x, 200, "application/vnd.apple.mpegurl", text(m.append("#EXT-X-ENDLIST\n").toString()));
            } else if (path.equals("/hls/subs.m3u8")) {
                send(x, 200, "application/vnd.apple.mpegurl", text("#EXTM3U\n#EXT-X-TARGETDURATION:"
                        + vodSeconds + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:" + vodSeconds
                        + ".0,\n/hls/subs.vtt\n#EXT-X-ENDLIST\n"));
            } else if (p.length == 3 && p[1].equals("hls") && p[2].matches("seg\\d\\.ts|subs\\.vtt")) {
                send(x, 200, p[2].endsWith(".ts") ? "video/mp2t" : "text/vtt",
                        Files.readAllBytes(media.resolve("hls").resolve(p[2])));
            } else if (path.equals("/player_api.php") && query(x, "action").equals("get_short_epg")) {
                send(x, 200, "application/json", text(epg(query(x, "stream_id"))));
            } else if (p.length > 2 && (p[1].equals("logo") || p[1].equals("image"))) {
                send(x, 200, "image/png", Files.readAllBytes(media.resolve("logo.png")));
            } else {
                send(x, 404, "text/plain", text("not found"));
            }
        } finally {
            x.close();
        }
    }

    /** Half-hour programmes: the one before now, the one on now, and the two after it. */
    static String epg(String id) {
        long now = System.currentTimeMillis() / 1000, slot = now - now % 1800;
        StringBuilder out = new StringBuilder("{\"epg_listings\":[");
        for (int i = -1; i < 3; i++) {
            long start = slot + i * 1800L;
            String title = new String[] {"Earlier", "Now showing", "Next up", "Later"}[i + 1] + " on " + id;
            if (i > -1) out.append(',');
            out.append("{\"title\":\"").append(Base64.getEncoder().encodeToString(text(title)))
                    .append("\",\"start_timestamp\":").append(start)
                    .append(",\"stop_timestamp\":").append(start + 1800).append('}');
        }
        return out.append("]}").toString();
    }

    private void live(HttpExchange x, String account, String file) throws IOException {
        if (file.startsWith("dead")) { send(x, 404, "text/plain", text("no such channel")); return; }
        // A channel that goes silent: "quiet" sends nothing, "stall" one loop; neither holds the account.
        long loops = file.startsWith("quiet") ? 0 : file.startsWith("stall") ? 1 : Long.MAX_VALUE;
        // A stream just closed by the player may take a moment to be noticed here.
        for (int wait = 0; loops == Long.MAX_VALUE; wait += 50) {
            synchronized (busyAccounts) {
                if (busyAccounts.add(account)) break;
            }
            if (wait >= 600) { send(x, 509, "text/plain", text("account busy")); return; }
            sleep(50);
        }
        try {
            x.getResponseHeaders().set("Content-Type", "video/mp2t");
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            long began = System.currentTimeMillis();
            int pieces = 10, per = (sample.length / PKT + pieces - 1) / pieces * PKT;
            for (long loop = 0; loop < loops; loop++) {
                byte[] data = sample.clone();
                // A "frozen" channel's clock leaps an hour ahead after its first loop.
                long leap = file.startsWith("frozen") && loop > 0 ? 3600 * 90000L : 0;
                for (int i = 0; i + PKT <= data.length; i += PKT) shift(data, i, loop * LOOP_TICKS + leap);
                for (int k = 0; k < pieces; k++) {
                    long due = began + loop * LOOP_MS + (long) k * LOOP_MS / pieces;
                    sleep(due - System.currentTimeMillis());
                    int from = k * per, to = Math.min(data.length, from + per);
                    if (from < to) out.write(data, from, to - from);
                    out.flush();
                }
            }
            sleep(60_000);
        } catch (IOException gone) {
            // The player closed the stream.
        } finally {
            if (loops == Long.MAX_VALUE) synchronized (busyAccounts) { busyAccounts.remove(account); }
        }
    }

    /** Moves one TS packet's PCR, PTS and DTS on by ticks. */
    private static void shift(byte[] b, int i, long ticks) {
        if (b[i] != 0x47 || ticks == 0) return;
        int afc = (b[i + 3] >> 4) & 3, pos = i + 4;
        if ((afc & 2) != 0) {
            int len = b[pos] & 0xff;
            if (len > 0 && (b[pos + 1] & 0x10) != 0) {
                long base = ((b[pos + 2] & 0xffL) << 25) | ((b[pos + 3] & 0xffL) << 17)
                        | ((b[pos + 4] & 0xffL) << 9) | ((b[pos + 5] & 0xffL) << 1) | ((b[pos + 6] & 0x80) >> 7);
                base = (base + ticks) & 0x1FFFFFFFFL;
                b[pos + 2] = (byte) (base >> 25); b[pos + 3] = (byte) (base >> 17);
                b[pos + 4] = (byte) (base >> 9); b[pos + 5] = (byte) (base >> 1);
                b[pos + 6] = (byte) ((b[pos + 6] & 0x7f) | ((base & 1) << 7));
            }
            pos += 1 + len;
        }
        boolean start = (b[i + 1] & 0x40) != 0;
        if (!start || (afc & 1) == 0 || pos + 19 > i + PKT) return;
        if (b[pos] != 0 || b[pos + 1] != 0 || b[pos + 2] != 1) return;
        int flags = (b[pos + 7] >> 6) & 3;
        if ((flags & 2) != 0) timestamp(b, pos + 9, ticks);
        if (flags == 3) timestamp(b, pos + 14, ticks);
    }

    private static void timestamp(byte[] b, int at, long ticks) {
        long v = ((b[at] & 0x0eL) << 29) | ((b[at + 1] & 0xffL) << 22) | ((b[at + 2] & 0xfeL) << 14)
                | ((b[at + 3] & 0xffL) << 7) | ((b[at + 4] & 0xfeL) >> 1);
        v = (v + ticks) & 0x1FFFFFFFFL;
        b[at] = (byte) ((b[at] & 0xf1) | ((v >> 29) & 0x0e));
        b[at + 1] = (byte) (v >> 22);
        b[at + 2] = (byte) (((v >> 14) & 0xfe) | 1);
        b[at + 3] = (byte) (v >> 7);
        b[at + 4] = (byte) (((v << 1) & 0xfe) | 1);
    }

    private static String query(HttpExchange x, String key) {
        String q = x.getRequestURI().getQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        }
        return "";
    }

    private static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void sleep(long ms) {
        if (ms > 0) try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }
}
