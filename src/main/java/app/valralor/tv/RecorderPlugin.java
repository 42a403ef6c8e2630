package app.valralor.tv;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

import org.json.JSONObject;

/**
 * The recorder's JS interface: schedule jobs ({id,url,title,start,end}),
 * cancel, remove, list, report the active recording and storage.
 */
@CapacitorPlugin(name = "Recorder")
public class RecorderPlugin extends Plugin {

    @PluginMethod
    public void schedule(PluginCall call) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", call.getString("id"));
            job.put("url", call.getString("url"));
            job.put("title", call.getString("title", "Recording"));
            // JS numbers arrive as Long (epoch milliseconds) or Double and are stored as whole
            // milliseconds. A missing start or end throws here, and the call is rejected.
            job.put("start", call.getData().getLong("start"));
            job.put("end", call.getData().getLong("end"));
            job.put("status", "scheduled");
            // This must be stored before arming, because the service reads the job back from
            // RecStore when it starts.
            RecStore.put(getContext(), job);
            RecorderService.arm(getContext(), job);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not schedule: " + e.getMessage());
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id");
        if (id != null) {
            RecorderService.disarm(getContext(), id);
            // A running job is stopped by disarm and keeps its entry; if it
            // was only scheduled, it's removed here.
            JSONObject j = RecStore.get(getContext(), id);
            // Only "scheduled" entries are dropped. Recording, ready and failed entries stay
            // listed.
            if (j != null && "scheduled".equals(j.optString("status")))
                RecStore.remove(getContext(), id);
        }
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        // Disarm just in case, then delete the files and the entry.
        String id = call.getString("id");
        if (id != null) {
            RecorderService.disarm(getContext(), id);
            // The storage root is chosen afresh on each call, so this is the folder under the root
            // picked now.
            deleteDir(new File(RecorderService.storageRoot(getContext()), "recordings/" + id));
            RecStore.remove(getContext(), id);
        }
        call.resolve();
    }

    @PluginMethod
    public void list(PluginCall call) {
        JSArray out = new JSArray();
        for (JSONObject j : RecStore.all(getContext())) {
            JSObject row = new JSObject();
            row.put("id", j.optString("id"));
            row.put("status", j.optString("status"));
            // Optional fields are sent only when the job has them.
            if (j.has("path")) row.put("path", j.optString("path"));
            if (j.has("bytes")) row.put("bytes", j.optLong("bytes"));
            if (j.has("error")) row.put("error", j.optString("error"));
            out.put(row);
        }
        JSObject ret = new JSObject();
        ret.put("recordings", out);
        call.resolve(ret);
    }

    @PluginMethod
    public void active(PluginCall call) {
        JSObject ret = new JSObject();
        // With nothing recording, the result is an empty object.
        if (RecorderService.activeId != null) {
            ret.put("id", RecorderService.activeId);
            ret.put("title", RecorderService.activeTitle);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void stopActive(PluginCall call) {
        RecorderService.stopActive();
        call.resolve();
    }

    /** Free space where recordings would go, and whether that's
     *  removable storage. */
    @PluginMethod
    public void storage(PluginCall call) {
        File root = RecorderService.storageRoot(getContext());
        JSObject ret = new JSObject();
        ret.put("freeBytes", root.getUsableSpace());
        ret.put("usb", RecorderService.onUsb(getContext()));
        call.resolve(ret);
    }

    /**
     * Deletes only the files directly inside. The final delete fails if anything is left.
     */
    private static void deleteDir(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) k.delete();
        dir.delete();
    }
}
