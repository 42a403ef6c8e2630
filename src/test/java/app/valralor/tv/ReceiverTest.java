/*
 * Robolectric tests for the Receiver plugin and CastReceiver: once started through Host.call, the
 * receiver listens on port 8765, registers itself with NsdManager, and answers HTTP requests that
 * a background executor sends over real sockets while until keeps Android's side moving. Each
 * request is checked for its status and JSON body, and a valid /play is seen both closing the open
 * player and reaching a remotePlay listener with its fields cleaned up. CastReceiver keeps a
 * static instance, so the teardown closes its socket and clears it by reflection, which lets each
 * test bind the port again.
 */
package app.valralor.tv;

import static app.valralor.tv.PlayerTest.iptv;
import static app.valralor.tv.PlayerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Receiver plugin and the cast receiver on port 8765 (jobs 24-25). */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * A single thread, so requests are sent strictly one after another.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Before
    public void launch() throws Exception {
        PlayerTest.startStandIn();
        Host.launch();
    }

    @After
    public void close() throws Exception {
        Host.closeAll();
        PlayerTest.stopStandIn();
        // The receiver lives as long as the process: end it as the process would.
        Field f = CastReceiver.class.getDeclaredField("instance");
        f.setAccessible(true);
        // instance is static; null means the test never started the receiver, and closing its
        // ServerSocket frees port 8765 for the next test.
        Object r = f.get(null);
        if (r != null) {
            Field server = CastReceiver.class.getDeclaredField("server");
            server.setAccessible(true);
            ((ServerSocket) server.get(r)).close();
            f.set(null, null);
        }
        // shutdownNow interrupts any sender still waiting on its socket.
        sender.shutdownNow();
    }

    /** Starts the receiver as the page does and waits until it listens. */
    static void start() throws Exception {
        // The answer must report port 8765; the loop then retries a connection until one succeeds,
        // within 3 s.
        JSONObject a = Host.answer(Host.call("Receiver", "start", "{}"), 3000);
        assertEquals(8765, a.getJSONObject("data").getInt("port"));
        until(() -> {
            try (Socket s = new Socket("127.0.0.1", 8765)) { return true; } catch (Exception e) { return false; }
        }, 3000);
    }

    /** Sends one request as a cast sender does, while Android keeps running; returns "code body". */
    String http(String method, String path, String body) throws Exception {
        // The socket work runs on the executor so this thread can keep calling Host.run through
        // until while f finishes.
        Future<String> f = sender.submit((Callable<String>) () -> {
            try (Socket s = new Socket("127.0.0.1", 8765)) {
                byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                // Content-Length is the UTF-8 byte count, so bodies with non-ASCII text are framed
                // by bytes, not characters.
                out.write((method + " " + path + " HTTP/1.1\r\nHost: tv\r\nContent-Length: " + b.length
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(b);
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                // Reads until the receiver closes the connection, so each connection carries one
                // request.
                in.transferTo(all);
                String r = all.toString("UTF-8");
                // Characters 9 to 11 of a status line such as "HTTP/1.1 404 Not Found" are the
                // code, here "404"; the body starts after the blank line that ends the headers.
                return r.substring(9, 12) + " " + r.substring(r.indexOf("\r\n\r\n") + 4);
            }
        });
        until(f::isDone, 5000);
        return f.get();
    }

    @Test
    public void theReceiverAnswersInfoPlayStopAndRefusesBadRequests() throws Exception {
        start();
        Context ctx = RuntimeEnvironment.getApplication();
        NsdServiceInfo announced = new NsdServiceInfo();
        announced.setServiceName("Valralor - robolectric");
        announced.setServiceType("_valralor._tcp");
        // Waits until NsdManager holds a registration for a service with exactly this name and
        // type.
        until(() -> shadowOf((NsdManager) ctx.getSystemService(Context.NSD_SERVICE))
                .getRegistrationListener(announced) != null, 2000);

        assertEquals("200 {\"name\":\"Valralor - robolectric\",\"version\":\"1.0.0\",\"playing\":null}",
                http("GET", "/info?x=1", null));
        // /stop with no player open succeeds with stopped false.
        assertEquals("200 {\"ok\":true,\"stopped\":false}", http("POST", "/stop", ""));
        assertEquals("404 {\"ok\":false,\"error\":\"not found\"}", http("GET", "/nothing", null));
        assertEquals("400 {\"ok\":false,\"error\":\"body must be JSON\"}", http("POST", "/play", "not json"));
        assertEquals("400 {\"ok\":false,\"error\":\"need kind (live, movie or episode) and id\"}",
                http("POST", "/play", "{\"kind\":\"song\",\"id\":\"1\"}"));
        // A 9000-character id makes the body too large, and the receiver answers 413.
        assertTrue(http("POST", "/play", "{\"kind\":\"movie\",\"id\":\"" + "x".repeat(9000) + "\"}").startsWith("413 "));

        // This listener call resolves with the data of the next remotePlay event.
        String listener = Host.call("Receiver", "addListener", "{\"eventName\":\"remotePlay\"}");
        String id = PlayerTest.play("{\"url\":\"" + iptv.base() + "/movie/u/p/7.m3u8\",\"title\":\"Movie\"}");
        // A valid /play while a player is open closes it, and the event carries cleaned fields: id
        // 77 becomes "77", ext is lower-cased, the title is cut to 200 characters, position -5
        // becomes 0, and unknown keys such as extra are dropped.
        assertEquals("200 {\"ok\":true}", http("POST", "/play", "{\"kind\":\"episode\",\"id\":77,\"seriesId\":\"s-9\","
                + "\"ext\":\"MKV\",\"title\":\"" + "t".repeat(250) + "\",\"position\":-5,\"extra\":1}"));
        until(() -> Host.front() instanceof MainActivity, 5000);
        assertTrue(Host.answer(id, 2000).getBoolean("success"));
        JSONObject event = Host.answer(listener, 3000).getJSONObject("data");
        assertEquals("episode", event.getString("kind"));
        assertEquals("77", event.getString("id"));
        assertEquals("s-9", event.getString("seriesId"));
        assertEquals("mkv", event.getString("ext"));
        assertEquals(200, event.getString("title").length());
        assertEquals(0, event.getDouble("position"), 0);
        assertFalse(event.has("extra"));

        PlayerTest.play("{\"url\":\"" + iptv.base() + "/movie/u/p/7.m3u8\",\"title\":\"Movie\"}");
        // With a player open, /stop closes it and reports stopped true.
        assertEquals("200 {\"ok\":true,\"stopped\":true}", http("POST", "/stop", ""));
        until(() -> Host.front() instanceof MainActivity, 3000);
    }

    @Test
    public void onlyTheLocalNetworkMayCast() throws Exception {
        for (String ok : new String[] {"127.0.0.1", "::1", "10.1.2.3", "172.16.0.9", "192.168.1.20",
                "169.254.3.4", "fe80::1", "fc00::5", "fd12:3456::1"}) {
            assertTrue(ok, CastReceiver.isLocal(InetAddress.getByName(ok)));
        }
        for (String no : new String[] {"8.8.8.8", "172.32.0.1", "2001:db8::1", "fe00::1"}) {
            assertFalse(no, CastReceiver.isLocal(InetAddress.getByName(no)));
        }
    }

    @Test
    public void setPlayingHintShowsInInfoWhileAPlayerIsOpen() throws Exception {
        start();
        Host.answer(Host.call("Receiver", "setPlaying", "{\"kind\":\"movie\",\"id\":\"7\",\"title\":\"Hint\"}"), 2000);
        // substring(4) drops the "200 " prefix that http adds; with no player open, playing is
        // null even after setPlaying.
        assertEquals("null", new JSONObject(http("GET", "/info", null).substring(4)).get("playing").toString());
        PlayerTest.play("{\"url\":\"" + iptv.base() + "/movie/u/p/7.m3u8\",\"title\":\"Movie\",\"startPosition\":30}");
        until(() -> PlayerTest.view().getPlayer().isPlaying(), 5000);
        // The title comes from the open player ("Movie"), not from the hint ("Hint"), and the
        // position is at least the 30 s start.
        JSONObject playing = new JSONObject(http("GET", "/info", null).substring(4)).getJSONObject("playing");
        assertEquals("movie", playing.getString("kind"));
        assertEquals("7", playing.getString("id"));
        assertEquals("Movie", playing.getString("title"));
        assertTrue(playing.toString(), playing.getDouble("position") >= 30);

        // A hint with only kind leaves id as an empty string instead of keeping the earlier "7".
        Host.answer(Host.call("Receiver", "setPlaying", "{\"kind\":\"movie\"}"), 2000);
        playing = new JSONObject(http("GET", "/info", null).substring(4)).getJSONObject("playing");
        assertEquals("movie", playing.getString("kind"));
        assertEquals("", playing.getString("id"));
    }
}
