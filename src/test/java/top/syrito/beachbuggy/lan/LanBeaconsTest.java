/*
 * Plain JUnit tests of LanBeacons: how addresses are ordered, and which beacons sent over loopback
 * a Finder keeps, in what order and for how long. They also check that a Sender stamps its own
 * fields onto a copy of the game. Each network test uses its own beacon port and releases its
 * sockets in finally. await polls finder.games every 20 ms for up to 5 seconds.
 */
package top.syrito.beachbuggy.lan;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules LanPlugin's jobs rest on, run in the test JVM's own network namespace. */
public class LanBeaconsTest {
    @Test
    public void ordersAddressesRouteFirstThenOrdinaryPrivateOnes() {
        // Each pair is an interface name and one of its addresses.
        List<String[]> found = Arrays.asList(
                new String[]{"docker0", "172.17.0.1"},
                new String[]{"rmnet0", "10.1.2.3"},
                new String[]{"eth0", "203.0.113.5"},
                new String[]{"wlan0", "169.254.1.1"},
                new String[]{"eth1", "192.168.1.5"},
                new String[]{"wlan0", "192.168.1.9"},
                new String[]{"eth2", "10.0.0.7"});

        assertEquals(Arrays.asList("192.168.1.9", "192.168.1.5", "10.0.0.7", "203.0.113.5", "10.1.2.3", "172.17.0.1"),
                LanBeacons.orderAddresses(found, "192.168.1.9"));
        // A route address on a virtual or mobile interface gets no lead.
        assertEquals(Arrays.asList("192.168.1.5", "10.1.2.3"), LanBeacons.orderAddresses(Arrays.asList(
                new String[]{"rmnet0", "10.1.2.3"}, new String[]{"eth0", "192.168.1.5"}), "10.1.2.3"));
    }

    @Test
    public void finderKeepsBeaconsInFirstHeardOrderUntilTheirKeepTime() throws Exception {
        // A keep time of 500 ms lets the 700 ms sleep below check that games expire.
        LanBeacons.Finder finder = new LanBeacons.Finder(47101, 500, message -> {});
        finder.start();

        try (DatagramSocket socket = new DatagramSocket()) {
            String head = "{\"bbr\":\"lan\",\"v\":1,\"port\":2,\"name\":\"";
            // Head, padding and the closing two characters make exactly BEACON_MAX; all of them
            // are ASCII, so characters equal bytes.
            String largest = head + "x".repeat(LanBeacons.BEACON_MAX - head.length() - 2) + "\"}";
            assertEquals(LanBeacons.BEACON_MAX, largest.length());

            // Only "first", largest and "again" are kept; the others lack bbr, have v 2, a
            // fractional port, or text that is too long.
            for (String datagram : new String[]{
                    "{\"bbr\":\"lan\",\"v\":1,\"port\":1,\"name\":\"first\"}",
                    "not json",
                    "{\"v\":1,\"port\":3}",
                    "{\"bbr\":\"lan\",\"v\":2,\"port\":4}",
                    "{\"bbr\":\"lan\",\"v\":1,\"port\":80.5}",
                    largest.replace("\"port\":2", "\"port\":5,\"a\":0"),
                    largest,
                    "{\"bbr\":\"lan\",\"v\":1.0,\"port\":1.0,\"name\":\"again\"}"}) {
                byte[] bytes = datagram.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 47101));
            }

            // "again" is sent last and ends up at the head, taking the place of "first" rather
            // than being appended, so two games remain.
            List<JSONObject> games = await(finder, "again");
            assertEquals(2, games.size());
            assertEquals("127.0.0.1", games.get(0).getString("address"));
            assertEquals(2, games.get(1).getInt("port"));

            // 700 ms is past the 500 ms keep time, so every game has expired.
            Thread.sleep(700);
            assertTrue(finder.games().isEmpty());
        } finally {
            finder.stop();
        }
    }

    @Test
    public void senderStampsACopyOfTheGame() throws Exception {
        LanBeacons.Finder finder = new LanBeacons.Finder(47102, LanBeacons.KEEP_FOR, message -> {});
        finder.start();
        LanBeacons.Sender sender = new LanBeacons.Sender(9000, 47102, message -> {});
        // The game carries its own bbr and port, which the sender must override.
        JSONObject game = new JSONObject("{\"name\":\"mine\",\"bbr\":\"other\",\"port\":1}");

        try {
            sender.set(game);
            JSONObject heard = await(finder, "mine").get(0);
            assertEquals("lan", heard.get("bbr"));
            assertEquals(1, heard.get("v"));
            // The port heard is the hub port 9000 given to the constructor, not the game's port 1.
            assertEquals(9000, heard.get("port"));
            // The caller's object is unchanged, so set stamps a copy.
            assertEquals("{\"name\":\"mine\",\"bbr\":\"other\",\"port\":1}", game.toString());
        } finally {
            sender.close();
            finder.stop();
        }
    }

    /** Waits until the first game's name is {@code name}, and gives the games. */
    private static List<JSONObject> await(LanBeacons.Finder finder, String name) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<JSONObject> games = finder.games();
            if (!games.isEmpty() && name.equals(games.get(0).optString("name"))) return games;
        }
        throw new AssertionError("game not heard: " + name);
    }
}
