/*
 * On the broadcast, re-arms every stored recording marked scheduled or recording, first setting
 * any recording one back to scheduled so it is armed like a pending one.
 */
package app.valralor.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        for (JSONObject r : RecStore.all(ctx)) {
            String status = r.optString("status");
            if (!"scheduled".equals(status) && !"recording".equals(status)) continue;
            if ("recording".equals(status)) {
                RecStore.update(ctx, r.optString("id"), "status", "scheduled");
            }
            // An arm failure for one record is swallowed so the remaining records still get armed.
            try {
                RecorderService.arm(ctx, r);
            } catch (Exception ignored) {
            }
        }
    }
}
