package app.valralor.tv;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * The receiving end of casting: start the on-device receiver, and tell it
 * what's playing so a sender can ask about it.
 */
@CapacitorPlugin(name = "Receiver")
public class ReceiverPlugin extends Plugin {

    /** What the JS side said it's playing (kind, id, title). */
    private static volatile JSONObject nowPlaying = null;

    @PluginMethod
    public void start(PluginCall call) {
        String version;
        try {
            version = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            // An empty version is passed on if the package lookup fails.
            version = "";
        }

        CastReceiver.start(getContext(), version, new CastReceiver.Listener() {
            @Override
            public void onPlay(JSONObject item) {
                // Hand the item over on the main thread.
                ui.post(() -> remotePlay(item));
            }

            // The receiver gets back whatever PlayerActivity.stopCurrent() reports.
            @Override
            public boolean onStop() {
                return PlayerActivity.stopCurrent();
            }

            @Override
            public JSONObject playing() {
                return currentlyPlaying();
            }
        });

        JSObject ret = new JSObject();
        // The port sent to JS is the receiver's fixed port.
        ret.put("port", CastReceiver.PORT);
        call.resolve(ret);
    }

    /** The JS side reports what's on screen; missing kind or id clears it. */
    @PluginMethod
    public void setPlaying(PluginCall call) {
        String kind = call.getString("kind");
        String id = call.getString("id");
        // Either field missing clears the hint.
        if (kind == null || id == null) {
            nowPlaying = null;
        } else {
            try {
                nowPlaying = new JSONObject()
                        .put("kind", kind)
                        .put("id", id)
                        .put("title", call.getString("title", ""));
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    /** Assemble the now-playing description a sender needs: what it is,
     *  its id (channel id for live), its title and the playback position. */
    private JSONObject currentlyPlaying() {
        JSONObject snap = PlayerActivity.snapshot();
        // With no player snapshot, nothing is reported, whatever JS last said.
        if (snap == null) return null;
        try {
            JSONObject hint = nowPlaying; // may be null
            JSONObject j = new JSONObject();
            boolean live = snap.optBoolean("live");
            // The JS hint decides the kind. Without one, the snapshot's live flag picks "live" or
            // "movie".
            j.put("kind", hint != null ? hint.optString("kind")
                    : (live ? "live" : "movie"));
            // For live playback the snapshot's channel id beats the hint's id. With neither, the
            // id is "".
            j.put("id", live && snap.has("channelId") ? snap.optString("channelId")
                    : hint != null ? hint.optString("id") : "");
            // The snapshot's title wins. The hint's title is used only when the snapshot has none.
            j.put("title", snap.optString("title",
                    hint != null ? hint.optString("title") : ""));
            j.put("position", snap.optDouble("position", 0));
            return j;
        } catch (Exception e) {
            return null;
        }
    }

    /** A sender sent us an item: stop whatever's playing, bring the app
     *  to the front and hand the item to the web layer. */
    private void remotePlay(JSONObject item) {
        // Bring the app's own activity up first (harmless when it's already
        // in front), so the JS side is there to receive the event.
        boolean wasStreaming = PlayerActivity.stopCurrent();
        // If a stream was stopped, the launch waits 1200 ms and the event follows 400 ms later,
        // 1600 ms in all. Otherwise the event comes 400 ms after launch.
        ui.postDelayed(() -> {
            try {
                Intent launch = new Intent(getContext(), MainActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(launch);
            } catch (Exception e) {
                Log.w("ValralorCast", "couldn't bring Valralor to the front: " + e);
            }
            // Give any player teardown and the resumed web layer a moment
            // to settle before telling it to play.
            ui.postDelayed(() -> {
                try {
                    // The final true keeps the event until a JS listener takes it, in case the web
                    // layer isn't listening yet.
                    notifyListeners("remotePlay", JSObject.fromJSONObject(item), true);
                } catch (Exception ignored) {}
            }, 400);
        }, wasStreaming ? 1200 : 0);
    }

    /**
     * Bound to the main looper, so both onPlay and remotePlay post their work to the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
}
