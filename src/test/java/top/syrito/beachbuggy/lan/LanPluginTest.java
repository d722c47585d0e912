/*
 * Robolectric test that drives the Lan plugin through the Capacitor bridge, as the page would.
 * Each call goes through bridge.callPluginMethod, and the Page handler queues its answer as
 * "resolved " or "rejected " followed by the result. One test covers finding, advertising,
 * changing and withdrawing the game, stopping and restarting finding, addresses, and a rejected
 * advertise. The activity is destroyed after each test so the plugin's sockets are released.
 */
package top.syrito.beachbuggy.lan;

import static org.junit.Assert.*;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import top.syrito.beachbuggy.MainActivity;
import top.syrito.beachbuggy.MainActivityTest;

/** Calls the Lan plugin that MainActivity registers as the page does, in the test JVM's own network namespace. */
@RunWith(RobolectricTestRunner.class)
public class LanPluginTest {
    /**
     * Advertise and find share beacon port 47001, so the finder hears this device's own sender.
     */
    private static final String PORTS = "\"port\": 8080, \"beaconPort\": 47001";

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, bridge and
     * Page.
     */
    private final ActivityController<MainActivity> controller = MainActivityTest.launch();
    private final Bridge bridge = controller.get().getBridge();
    private final Page page = new Page(bridge);

    @After
    public void destroy() {
        // Destroying the activity lets the bridge run the plugin's handleOnDestroy, which closes
        // the sender and stops the finder.
        controller.pause().stop().destroy();
    }

    @Test
    public void advertisesAGameAndFindsIt() throws Exception {
        assertNotNull(bridge.getPlugin("Lan"));
        resolve("find", "{\"beaconPort\": 47001}");
        resolve("advertise", "{" + PORTS + ", \"game\": {\"name\": \"first\"}}");
        JSONObject game = awaitGame("first");
        // The address heard is the sender's own, the same single address that addresses reports
        // later.
        assertEquals("10.77.0.2", game.getString("address"));
        assertEquals(8080, game.getInt("port"));

        resolve("advertise", "{" + PORTS + ", \"game\": {\"name\": \"second\"}}");
        awaitGame("second");
        // Re-advertising on the same ports swaps the game on one sender, so there is still only
        // one game.
        assertEquals(1, games().length());

        // Advertise without a game, then stop finding, which empties the games.
        resolve("advertise", "{" + PORTS + "}");
        resolve("stopFinding", "{}");
        assertEquals(0, games().length());
        resolve("find", "{\"beaconPort\": 47001}");
        // Two beacon intervals give time for at least one beacon if any were still being sent.
        Thread.sleep(2 * LanBeacons.BEACON_EVERY);
        assertEquals(0, games().length());

        assertEquals("[\"10.77.0.2\"]", resolve("addresses", "{}").getJSONArray("addresses").toString());
        // Without port, advertise is rejected.
        assertTrue(answer("advertise", "{\"beaconPort\": 47001, \"game\": {}}").startsWith("rejected "));
    }

    private JSONObject awaitGame(String name) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            JSONArray games = games();
            if (games.length() > 0 && name.equals(games.getJSONObject(0).optString("name"))) return games.getJSONObject(0);
        }
        throw new AssertionError("game not heard: " + name);
    }

    private JSONArray games() throws Exception {
        return resolve("games", "{}").getJSONArray("games");
    }

    private JSONObject resolve(String method, String options) throws Exception {
        String answer = answer(method, options);
        assertTrue(answer, answer.startsWith("resolved "));
        // The prefix is stripped so that the rest parses as the result's JSON.
        return new JSONObject(answer.substring("resolved ".length()));
    }

    private String answer(String method, String options) throws Exception {
        // The call names page as its handler, so its answer reaches Page.sendResponseMessage.
        bridge.callPluginMethod("Lan", method, new PluginCall(page, "Lan", "call", method, new JSObject(options)));
        // The bridge may answer on another thread, so this waits up to 5 seconds.
        String answer = page.answers.poll(5, TimeUnit.SECONDS);
        assertNotNull(method + " did not answer", answer);
        return answer;
    }

    /** The page's side of plugin calls: it keeps each call's answer. */
    private static final class Page extends MessageHandler {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        Page(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            // An empty success is written as "{}" so that resolve can still parse it.
            answers.add(error != null ? "rejected " + error : "resolved " + (success == null ? "{}" : success));
        }
    }
}
