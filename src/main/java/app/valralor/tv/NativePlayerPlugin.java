/*
 * Bridges JS calls to native playback and storage. play copies the call's options into Intent
 * extras and launches PlayerActivity. Capacitor routes the closing result to onPlayerClosed, which
 * resolves that same saved call with position, duration and flags. takeCrash and takePending each
 * read a record left on disk and clear it, so each value is delivered at most once. log masks
 * credentials before writing to logcat, and fetchToFile downloads on a background thread and
 * resolves with the cached file's path.
 */
package app.valralor.tv;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Hands stream playback to a native player screen
 * (PlayerActivity) over Intent extras and resolves the JS
 * promise when the player closes, carrying the playback position.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // url is the only required option; every other extra has a default or is passed through as
        // null.
        if (url == null) {
            call.reject("url is required");
            return;
        }
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("fallbackUrl", call.getString("fallbackUrl"));
        intent.putExtra("title", call.getString("title", ""));
        intent.putExtra("startPosition", call.getDouble("startPosition", 0.0));
        intent.putExtra("live", call.getBoolean("live", false));
        intent.putExtra("timeshift", call.getBoolean("timeshift", false));
        intent.putExtra("bufferSec", call.getInt("bufferSec", 10));
        // Intent extras cannot hold a JSArray, so the arrays travel as JSON text and are left off
        // when absent.
        if (call.getArray("channels") != null) {
            intent.putExtra("channels", call.getArray("channels").toString());
        }
        // -1 is sent when the call gives no channelIndex.
        intent.putExtra("channelIndex", call.getInt("channelIndex", -1));
        if (call.getArray("alts") != null) {
            intent.putExtra("alts", call.getArray("alts").toString());
        }
        intent.putExtra("version", call.getString("version"));
        intent.putExtra("reportUrl", call.getString("reportUrl"));
        intent.putExtra("reportBase", call.getString("reportBase"));
        intent.putExtra("resumeKey", call.getString("resumeKey"));
        intent.putExtra("nextTitle", call.getString("nextTitle"));
        intent.putExtra("nextImage", call.getString("nextImage"));
        intent.putExtra("nextLabel", call.getString("nextLabel"));
        // Each marker present arrives in seconds and is sent in whole milliseconds, as the player
        // reads it, e.g. 83.7 becomes 83700. Keys missing from the call are left off the Intent
        // entirely rather than sent as -1.
        String[] marks = {"introStart", "introEnd", "recapStart", "recapEnd", "creditsStart"};
        for (String m : marks) {
            if (call.getData().has(m)) intent.putExtra(m, Math.round(call.getDouble(m, -1.0) * 1000));
        }
        // Capacitor keeps the call and hands the result to the method named by this string, so it
        // must match onPlayerClosed exactly.
        startActivityForResult(call, intent, "onPlayerClosed");
    }

    @ActivityCallback
    private void onPlayerClosed(PluginCall call, ActivityResult result) {
        // A result delivered with no saved call is not fatal: it is
        // only logged.
        if (call == null) {
            android.util.Log.i("Valralor", "player result with no call, kept as pending");
            return;
        }
        JSObject ret = new JSObject();
        // data is null when the player finishes without a result Intent. Every field then falls
        // back to 0 or false, so JS always receives position, duration, playNext and error.
        Intent data = result.getData();
        ret.put("position", data != null ? data.getDoubleExtra("position", 0) : 0);
        ret.put("duration", data != null ? data.getDoubleExtra("duration", 0) : 0);
        ret.put("playNext", data != null && data.getBooleanExtra("playNext", false));
        ret.put("error", data != null && data.getBooleanExtra("error", false));
        if (data != null && data.getStringExtra("channelId") != null) ret.put("channelId", data.getStringExtra("channelId"));
        if (data != null && data.getStringExtra("visited") != null) {
            // visited and recovered arrive as JSON array text. Text that fails to parse leaves the
            // key out instead of rejecting the call.
            try { ret.put("visited", new com.getcapacitor.JSArray(data.getStringExtra("visited"))); } catch (Exception ignored) {}
        }
        if (data != null && data.getStringExtra("recovered") != null) {
            try { ret.put("recovered", new com.getcapacitor.JSArray(data.getStringExtra("recovered"))); } catch (Exception ignored) {}
        }
        // The player's error text and log ride back with the result.
        if (data != null && data.getStringExtra("errorText") != null) ret.put("errorText", data.getStringExtra("errorText"));
        if (data != null && data.getStringExtra("log") != null) ret.put("log", data.getStringExtra("log"));
        call.resolve(ret);
    }

    /** Returns and clears the native crash record from the last run. */
    @PluginMethod
    public void takeCrash(PluginCall call) {
        JSObject ret = new JSObject();
        // The record is read from the app's files dir, not its cache dir.
        File crash = new File(getContext().getFilesDir(), "crash.txt");
        if (crash.exists()) {
            try {
                ret.put("crash", new String(java.nio.file.Files.readAllBytes(crash.toPath()), "UTF-8"));
            } catch (Exception ignored) { /* unreadable record: drop it */ }
            // The delete runs whether or not the read succeeded, so an unreadable record is
            // discarded. With no file, the call resolves with an empty object.
            crash.delete();
        }
        call.resolve(ret);
    }

    /** Picks up the saved playback position: it is returned exactly
     *  once and then cleared, so stale data is not re-applied later. */
    @PluginMethod
    public void takePending(PluginCall call) {
        android.content.SharedPreferences p = getContext()
                .getSharedPreferences("valralor.player", android.content.Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        // resumeKey gates the whole record: without it nothing is returned and nothing is cleared.
        String rk = p.getString("resumeKey", null);
        if (rk != null) {
            ret.put("resumeKey", rk);
            // The values are stored as floats and widened to double for JS.
            ret.put("position", p.getFloat("position", 0));
            ret.put("duration", p.getFloat("duration", 0));
            // clear() wipes every key in valralor.player, not only these three. apply() writes
            // asynchronously.
            p.edit().clear().apply();
        }
        call.resolve(ret);
    }

    /** Routes a log line to logcat, with credentials scrubbed first. */
    @PluginMethod
    public void log(PluginCall call) {
        String msg = call.getString("msg", "");
        // Mask username/password query values before logging.
        msg = msg.replaceAll("(username|password)=[^&\\s]*", "$1=***");
        android.util.Log.i("Valralor", msg);
        call.resolve();
    }

    /** Downloads a URL by streaming it into the cache dir, following
     *  up to five redirects by hand, and resolves with the file path. */
    @PluginMethod
    public void fetchToFile(PluginCall call) {
        String urlStr = call.getString("url");
        String name = call.getString("name", "download.json");
        // Network I/O runs off the calling thread, and the call is resolved or rejected from this
        // background thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                File base = getContext().getCacheDir();
                File out = new File(base, name);
                // Comparing canonical paths rejects names that escape the cache dir, e.g. "../x".
                // The trailing separator stops a sibling such as "cache2" from matching the
                // prefix.
                if (!out.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                    call.reject("Invalid file name");
                    return;
                }
                // A missing or malformed url throws here and reaches the catch, which rejects the
                // call with the exception text.
                URL url = new URL(urlStr);
                int hops = 0;
                int code = 0;
                while (true) {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(60000);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Valralor");
                    code = conn.getResponseCode();
                    // Hops 0 to 4 each follow a redirect, so at most five are taken. A
                    // sixth 3xx leaves the loop with that code and is rejected below as "Server
                    // returned 3xx". A relative Location is resolved against the current URL.
                    if (code >= 300 && code < 400 && hops < 5) {
                        url = new URL(url, conn.getHeaderField("Location"));
                        conn.disconnect();
                        hops++;
                        continue;
                    }
                    break;
                }
                if (code != 200) {
                    call.reject("Server returned " + code);
                    return;
                }
                // try-with-resources closes both streams even when the copy fails partway.
                try (java.io.InputStream in = new java.io.BufferedInputStream(conn.getInputStream());
                     java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
                JSObject ret = new JSObject();
                ret.put("path", out.getAbsolutePath());
                call.resolve(ret);
            } catch (Exception e) {
                // Some exceptions carry a null message, so toString() is used instead.
                call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                // The finally block disconnects the last connection on every path, including early
                // rejects.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
