/*
 * Hosts the Capacitor bridge: it registers the four local plugins, lets the bridge build its
 * WebView, then adjusts that WebView and its window. A document-start script is added for two
 * video origins. A replacement WebViewClient restarts the whole app when the renderer process
 * dies. A process-wide handler writes uncaught crashes to crash.txt in internal storage through
 * recordCrash, which the restart path also uses. The Menu key is forwarded to the page as a
 * document event, and every other key takes the normal dispatch path.
 */
package app.valralor.tv;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The host Activity that boots the Capacitor WebView.
 *
 * <p>We register our four local plugins ({@link NativePlayerPlugin},
 * {@link UpdaterPlugin}, {@link RecorderPlugin}, {@link ReceiverPlugin}) before calling
 * {@code super.onCreate()} so the bridge picks them up. Once the bridge comes up we drop its
 * background colour to transparent so native video behind the WebView shows through the
 * transparent regions of the web UI.</p>
 *
 * <p>Input is not translated here, except for {@code KEYCODE_MENU}, which is fired into the web
 * document as a {@code valralorMenu} document event.</p>
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register our local plugins first so the bridge picks them up.
    registerPlugin(app.valralor.tv.NativePlayerPlugin.class);
    registerPlugin(app.valralor.tv.UpdaterPlugin.class);
    registerPlugin(app.valralor.tv.RecorderPlugin.class);
    registerPlugin(app.valralor.tv.ReceiverPlugin.class);
    // Everything below uses getBridge(), which is set up by this call, so it must come after the
    // registrations and before the WebView adjustments.
    super.onCreate(savedInstanceState);

    // Install the crash recorder early so crashes during startup leave a report too.
    installCrashRecorder(getApplicationContext());

    // Dark window backdrop; the WebView itself is transparent so native video behind it shows through.
    getWindow().setBackgroundDrawable(new ColorDrawable(0xFF0B0D12));
    // getBridge() is checked before each use; without a bridge the activity still starts, with
    // only the window backdrop set.
    if (getBridge() != null) {
      // Alpha 0 makes the WebView fully transparent, so the window backdrop or anything drawn
      // beneath shows wherever the page paints nothing.
      getBridge().getWebView().setBackgroundColor(0x00000000);
    }

    // On YouTube pages, hide AV1 support before the player starts so it picks another codec,
    // and make the page backgrounds transparent.
    if (getBridge() != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      try {
        // The script runs only on pages whose origin is in this set; all other pages, including
        // the app's own, are left unmodified.
        Set<String> youtubeOnly = new HashSet<>(Arrays.asList(
            "https://www.youtube.com", "https://www.youtube-nocookie.com"));
        // The script wraps MediaSource.isTypeSupported, mediaCapabilities.decodingInfo and
        // canPlayType so that any type matching av01 or av1 (case-insensitive) is reported as
        // unsupported, while other types go to the saved original. It then appends a style that
        // forces the page, the player containers and the video element transparent. Because it
        // runs at document start, the wrappers are in place before the page's own scripts probe
        // codecs.
        WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(),
            "(function(){var b=/av01|av1/i;" +
            "if(window.MediaSource&&MediaSource.isTypeSupported){var o=MediaSource.isTypeSupported.bind(MediaSource);MediaSource.isTypeSupported=function(t){return b.test(t)?false:o(t)};}" +
            "if(navigator.mediaCapabilities&&navigator.mediaCapabilities.decodingInfo){var d=navigator.mediaCapabilities.decodingInfo.bind(navigator.mediaCapabilities);navigator.mediaCapabilities.decodingInfo=function(c){if(c&&c.video&&b.test(c.video.contentType||''))return Promise.resolve({supported:false,smooth:false,powerEfficient:false});return d(c)};}" +
            "var p=HTMLMediaElement.prototype.canPlayType;HTMLMediaElement.prototype.canPlayType=function(t){return b.test(t)?'':p.call(this,t)};" +
            "var st=document.createElement('style');st.textContent='html,body,#player,.html5-video-player,.html5-video-container,video{background:transparent!important}';(document.head||document.documentElement).appendChild(st);})();",
            youtubeOnly);
      } catch (Exception e) {
        // Failure is only logged; the page then loads without the codec filter and the app keeps
        // running.
        android.util.Log.w("Valralor", "Could not add the no-AV1 script", e);
      }
    }

    // If the WebView renderer process dies, the WebView is unrecoverable — restart the whole
    // app. Returning true tells the system we handled it.
    if (getBridge() != null) {
      // Subclassing BridgeWebViewClient keeps the bridge's own page handling; only renderer loss
      // is overridden.
      getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          android.util.Log.w("Valralor", "WebView renderer gone (crash=" + detail.didCrash() + "), restarting");
          // Persist why before dying.
          recordCrash(getApplicationContext(),
              "The screen's web page stopped (" + (detail.didCrash() ? "crashed" : "ran out of memory")
                  + "). Valralor restarted itself.", null);
          // The package's launcher intent with NEW_TASK and CLEAR_TASK starts a fresh task with
          // the old activities removed; if there is no launcher intent, the app just exits.
          android.content.Intent launch = getPackageManager()
              .getLaunchIntentForPackage(getPackageName());
          if (launch != null) {
            launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
          }
          finish();
          // Killing the process, rather than only finishing, discards the dead WebView and all
          // other in-memory state, so the relaunch comes up in a fresh process.
          android.os.Process.killProcess(android.os.Process.myPid());
          return true;
        }
      });
    }
  }

  // --- crash capture ------------------------------------------------------------------
  // Crashes are recorded to a file in internal storage so they can be read afterwards.

  private static boolean crashRecorderOn = false;

  /** Installs a process-wide uncaught-exception handler that records the trace before dying. */
  private static void installCrashRecorder(Context context) {
    // The static flag installs the handler once per process; a recreated activity would otherwise
    // wrap its own handler again and record each crash twice.
    if (crashRecorderOn) return;
    crashRecorderOn = true;
    // The earlier handler is kept and called after recording, so the platform's normal crash
    // handling and process termination still happen.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
      // Any failure while recording is swallowed so it cannot stop the chained handler from
      // running.
      try {
        recordCrash(context, "App crashed: " + ex, ex);
      } catch (Throwable ignored) {}
      if (previous != null) previous.uncaughtException(thread, ex);
    });
  }

  /** Writes a crash note (plus an optional throwable's stack trace) to a file the user can read/share.
   *  URLs in the note and the stack trace are redacted so the report is safe to share. */
  static void recordCrash(Context context, String note, Throwable ex) {
    try {
      StringBuilder body = new StringBuilder(
          note.replaceAll("(https?|rtmp)://\\S+", "(address hidden)")).append('\n');
      if (ex != null) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        body.append(sw.toString().replaceAll("(https?|rtmp)://\\S+", "(address hidden)"));
      }
      // Capped at the first 8000 characters, so a long cause chain keeps the note and the top of
      // the trace.
      String text = body.length() > 8000 ? body.substring(0, 8000) : body.toString();
      // FileWriter without append replaces crash.txt, so only the latest crash is kept; the
      // renderer-loss path passes a null throwable and writes just the note.
      try (FileWriter w = new FileWriter(new File(context.getFilesDir(), "crash.txt"))) {
        w.write(text);
      }
    } catch (Throwable ignored) {}
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Hand the Menu key to JS as a document event on release; both down and up are consumed.
    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
      // Holding the key produces repeated ACTION_DOWN events, so acting only on ACTION_UP fires
      // valralorMenu once per press.
      if (event.getAction() == KeyEvent.ACTION_UP && getBridge() != null) {
        getBridge().triggerDocumentJSEvent("valralorMenu");
      }
      return true;
    }
    // All other keys, including D-pad and Back, go through normal dispatch to the WebView and
    // activity.
    return super.dispatchKeyEvent(event);
  }
}
