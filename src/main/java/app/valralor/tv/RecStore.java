/*
 * Keeps recording jobs as one JSON array string under a single shared-preferences key. Every
 * method reparses that string through all, and every write stores the whole rebuilt array. The
 * methods share the class lock, so these read-modify-write steps never interleave with each other.
 */
package app.valralor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recording jobs, kept as a JSON list in the app's shared
 * preferences. Each job is matched by its "id" field.
 */
public final class RecStore {
    private static final String PREFS = "valralor.recorder";
    private static final String KEY = "jobs";

    private RecStore() {}

    public static synchronized List<JSONObject> all(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // A missing key reads as an empty array, and a parse error returns whatever entries
            // were read before it.
            JSONArray a = new JSONArray(prefs(ctx).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        } catch (JSONException ignored) {}
        return out;
    }

    public static synchronized JSONObject get(Context ctx, String id) {
        // The match is a freshly parsed object, so editing it changes nothing stored until it goes
        // back through put.
        for (JSONObject j : all(ctx)) if (id.equals(j.optString("id"))) return j;
        return null;
    }

    public static synchronized void put(Context ctx, JSONObject job) {
        List<JSONObject> all = all(ctx);
        JSONArray out = new JSONArray();
        boolean done = false;
        for (JSONObject j : all) {
            // Every entry with the same id is replaced in place, keeping the list order.
            if (job.optString("id").equals(j.optString("id"))) {
                out.put(job);
                done = true;
            } else out.put(j);
        }
        // A new id is appended at the end.
        if (!done) out.put(job);
        prefs(ctx).edit().putString(KEY, out.toString()).apply();
    }

    public static synchronized void update(Context ctx, String id, String field, Object value) {
        // An unknown id is ignored; otherwise the field is set and the whole job is written back
        // through put.
        JSONObject j = get(ctx, id);
        if (j == null) return;
        try { j.put(field, value); } catch (JSONException ignored) {}
        put(ctx, j);
    }

    public static synchronized void remove(Context ctx, String id) {
        JSONArray out = new JSONArray();
        for (JSONObject j : all(ctx)) if (!id.equals(j.optString("id"))) out.put(j);
        prefs(ctx).edit().putString(KEY, out.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
