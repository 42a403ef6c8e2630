/*
 * A singleton binds a TCP port on a daemon thread, announces it over DNS-SD only after the bind
 * succeeds, then accepts connections and hands each to a three-thread pool. Each worker rejects
 * non-local peers, parses a minimal HTTP/1.1 request with bounded line and body sizes, and routes
 * GET /info, POST /play and POST /stop to the Listener. Play bodies pass through check, which
 * builds a fresh object from validated fields, so the listener never sees the raw JSON. Every
 * answer, success or error, is a JSON body written by reply on a connection that is then closed.
 */
package app.valralor.tv;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Receives play and stop requests over the local network.
 *
 * Discovery is DNS-SD ({@value #SERVICE_TYPE}); requests go to a plain HTTP
 * server on {@value #PORT}. Only loopback and private-network peers are
 * accepted (RFC 1918, link-local, ULA).
 */
public final class CastReceiver {
    /**
     * Its methods are called from the request pool threads, up to three at once, not from the
     * thread that called start.
     */
    public interface Listener {
        /** Start playing the given, already validated request. */
        void onPlay(JSONObject request);

        /** Stop playback. Returns whether something was actually playing. */
        boolean onStop();

        /** What the player is currently showing, or null when it is idle. */
        JSONObject playing();
    }

    private static final String TAG = "ValralorCast";
    public static final String SERVICE_TYPE = "_valralor._tcp";
    public static final int PORT = 8765;
    /** Largest request body accepted. */
    private static final int MAX_BODY = 8 * 1024;

    /**
     * Used for both id and seriesId: "ep_12-a" matches, while "a/b" or a 33-character string does
     * not.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * "mp4" matches, but ".mp4" fails and the ext is silently dropped rather than rejecting the
     * request.
     */
    private static final Pattern EXT = Pattern.compile("[A-Za-z0-9]{1,5}");

    /**
     * Set once under the class lock in start and never cleared here, so later start calls always
     * return early.
     */
    private static CastReceiver instance;
    private final Context ctx;
    private final String name;
    private final String version;
    private final Listener listener;
    /**
     * With three workers, a fourth simultaneous client waits in the pool queue while the accept
     * loop keeps running.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    private ServerSocket server;
    private NsdManager nsd;
    private NsdManager.RegistrationListener reg;

    private CastReceiver(Context ctx, String version, Listener listener) {
        this.ctx = ctx;
        this.version = version;
        this.listener = listener;
        // Announced name, built from the device name or the model.
        String dev = null;
        // A thrown exception or a null or blank value both fall through to the device model.
        try {
            dev = Settings.Global.getString(ctx.getContentResolver(), "device_name");
        } catch (Exception ignored) {}
        if (dev == null || dev.trim().isEmpty()) dev = Build.MODEL;
        this.name = "Valralor - " + dev.trim();
    }

    /** Starts the receiver once; later calls do nothing. */
    public static synchronized void start(Context ctx, String version, Listener listener) {
        if (instance != null) return;
        // The application context is kept so the singleton does not hold the caller's context;
        // version and listener from later calls are ignored.
        instance = new CastReceiver(ctx.getApplicationContext(), version, listener);
        instance.run();
    }

    private void run() {
        // If the bind fails, for example with the port already in use, the thread logs and ends,
        // and nothing is announced because register runs only after the bind.
        Thread t = new Thread(() -> {
            try {
                server = new ServerSocket(PORT);
                Log.i(TAG, "listening on " + PORT + " as \"" + name + "\"");
                register();
                while (!server.isClosed()) {
                    Socket s = server.accept();
                    // The accepted socket is handed off so accept can return at once; handle
                    // closes it when done.
                    pool.execute(() -> handle(s));
                }
            } catch (Exception e) {
                Log.w(TAG, "server stopped: " + e);
            }
        }, "valralor-cast-server");
        t.setDaemon(true);
        t.start();
    }

    private void register() {
        try {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(name);
            info.setServiceType(SERVICE_TYPE);
            info.setPort(PORT);
            // The "v" TXT attribute lets a browsing client read the version without opening a
            // connection.
            info.setAttribute("v", version);
            nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            reg = new NsdManager.RegistrationListener() {
                public void onServiceRegistered(NsdServiceInfo i) {
                    Log.i(TAG, "announced as " + i.getServiceName());
                }
                public void onRegistrationFailed(NsdServiceInfo i, int err) {
                    Log.w(TAG, "announce failed " + err);
                }
                public void onServiceUnregistered(NsdServiceInfo i) {}
                public void onUnregistrationFailed(NsdServiceInfo i, int err) {}
            };
            // Registration is asynchronous; success or failure is reported later through the reg
            // callbacks.
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg);
        } catch (Exception e) {
            // Discovery failing does not stop the server.
            Log.w(TAG, "announce error: " + e);
        }
    }

    /** Loopback, RFC 1918, link-local and IPv6 ULA, nothing else. */
    static boolean isLocal(InetAddress a) {
        if (a == null) return false;
        if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()) return true;
        // IPv6 ULA (fc00::/7): isSiteLocalAddress() does not cover it.
        if (a instanceof Inet6Address) {
            byte[] b = a.getAddress();
            // fc00::/7 means the top seven bits are 1111110: fd12::1 gives 0xfd & 0xfe = 0xfc, so
            // true, while 2001:db8:: gives 0x20, so false.
            return (b[0] & 0xfe) == 0xfc;
        }
        return false;
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            // Every later read blocks at most 5 seconds; a stalled client raises a timeout that
            // the outer catch logs.
            sock.setSoTimeout(5000);
            OutputStream out = sock.getOutputStream();
            // Refuse anything that did not come from the local network.
            if (!isLocal(sock.getInetAddress())) {
                reply(out, 403, err("local network only"));
                return;
            }
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String request = readLine(in);
            // A client that closes before sending anything gets no reply at all.
            if (request == null) return;
            // "POST /play HTTP/1.1" gives method POST and path /play; the protocol version is not
            // checked.
            String[] parts = request.split(" ");
            if (parts.length < 2) {
                reply(out, 400, err("bad request"));
                return;
            }
            String method = parts[0];
            String path = parts[1];
            int q = path.indexOf('?');
            // "/info?x=1" becomes "/info", so query strings never affect routing.
            if (q >= 0) path = path.substring(0, q);

            int contentLength = 0;
            // Headers end at the blank line or at EOF; if Content-Length repeats, the last one
            // wins, and with none the body length stays 0.
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    // An unparsable length is treated as invalid.
                    contentLength = -1;
                    try { contentLength = Integer.parseInt(h.substring(colon + 1).trim()); }
                    catch (NumberFormatException ignored) {}
                }
            }
            // "Content-Length: 9000" exceeds 8192 and "Content-Length: abc" leaves -1, so both get
            // 413.
            if (contentLength < 0 || contentLength > MAX_BODY) {
                reply(out, 413, err("body too large"));
                return;
            }
            byte[] body = new byte[contentLength];
            // A single read may return fewer bytes than asked, so it loops until the declared
            // length is filled or the stream ends.
            for (int off = 0; off < contentLength; ) {
                int n = in.read(body, off, contentLength - off);
                if (n < 0) break;
                off += n;
            }

            // Routing needs an exact method and path, so GET /play falls through to 404.
            if ("GET".equals(method) && "/info".equals(path)) {
                JSONObject info = new JSONObject();
                info.put("name", name);
                info.put("version", version);
                JSONObject play = listener.playing();
                // JSONObject.NULL keeps the "playing" key present with a JSON null instead of
                // omitting it.
                info.put("playing", play == null ? JSONObject.NULL : play);
                reply(out, 200, info);
            } else if ("POST".equals(method) && "/play".equals(path)) {
                JSONObject req;
                try { req = new JSONObject(new String(body, StandardCharsets.UTF_8)); }
                catch (Exception e) { reply(out, 400, err("body must be JSON")); return; }
                JSONObject clean = check(req);
                if (clean == null) {
                    reply(out, 400, err("need kind (live, movie or episode) and id"));
                    return;
                }
                Log.i(TAG, "play " + clean.optString("kind") + " " + clean.optString("id")
                        + " from " + sock.getInetAddress().getHostAddress());
                listener.onPlay(clean);
                reply(out, 200, new JSONObject().put("ok", true));
            } else if ("POST".equals(method) && "/stop".equals(path)) {
                boolean stopped = listener.onStop();
                reply(out, 200, new JSONObject().put("ok", true).put("stopped", stopped));
            } else {
                reply(out, 404, err("not found"));
            }
        } catch (Exception e) {
            Log.w(TAG, "request error: " + e);
        }
    }

    /**
     * Keeps only the known fields of a play request and bounds their values;
     * returns null when kind or id is invalid.
     */
    static JSONObject check(JSONObject in) {
        try {
            String kind = in.optString("kind", "");
            // The match is exact and case-sensitive, so "Live" is rejected.
            if (!kind.equals("live") && !kind.equals("movie") && !kind.equals("episode")) return null;
            Object rawId = in.opt("id");
            // The id may arrive as a number or a string.
            String id = rawId instanceof Number
                    ? String.valueOf(((Number) rawId).longValue())
                    : rawId instanceof String ? (String) rawId : "";
            if (!ID.matcher(id).matches()) return null;
            JSONObject out = new JSONObject();
            out.put("kind", kind);
            out.put("id", id);
            String seriesId = in.optString("seriesId", "");
            // An invalid or non-episode seriesId is dropped without failing the request.
            if (kind.equals("episode") && ID.matcher(seriesId).matches()) out.put("seriesId", seriesId);
            String ext = in.optString("ext", "");
            if (EXT.matcher(ext).matches()) out.put("ext", ext.toLowerCase());
            String title = in.optString("title", "");
            // A missing title becomes "", and a longer one is cut to its first 200 chars.
            if (title.length() > 200) title = title.substring(0, 200);
            out.put("title", title);
            double pos = in.optDouble("position", 0);
            // A missing position gives 0, and -5 becomes 0; any finite non-negative value passes
            // unchanged.
            out.put("position", Double.isNaN(pos) || Double.isInfinite(pos) || pos < 0 ? 0 : pos);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject err(String msg) {
        // put declares a checked JSONException, so the fallback is an empty object.
        try { return new JSONObject().put("ok", false).put("error", msg); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Reads one LF-terminated line, dropping CRs. Returns null at EOF with
     * nothing read and throws on a line longer than 4096 bytes.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') break;
            if (b != '\r') line.write(b);
            // The size is checked after each stored byte, so memory for one line stays bounded
            // even without a newline.
            if (line.size() > 4096) throw new IOException("line too long");
        }
        // A final line cut off by EOF without a newline is still returned as a line.
        if (b < 0 && line.size() == 0) return null;
        return line.toString("UTF-8");
    }

    private static void reply(OutputStream out, int code, JSONObject body) throws IOException {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        // Only the codes handle actually sends get a proper reason phrase; any other code is
        // labelled "Error".
        String status = code == 200 ? "OK" : code == 400 ? "Bad Request" : code == 403 ? "Forbidden"
                : code == 404 ? "Not Found" : code == 413 ? "Payload Too Large" : "Error";
        String head = "HTTP/1.1 " + code + " " + status + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + json.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(json);
        out.flush();
    }
}
