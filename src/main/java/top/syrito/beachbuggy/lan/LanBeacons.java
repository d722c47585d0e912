package top.syrito.beachbuggy.lan;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native LAN beacons: broadcast this device's hosted game and find games hosted on
 * the network.
 * <p>
 * The payload is a JSON beacon; the native listener decorates arriving beacons with
 * the sender's address.
 */
public final class LanBeacons {
    /** How often a hosted game is advertised. */
    public static final long BEACON_EVERY = 1000L;
    /** How long a heard game stays listed after its last beacon. */
    public static final long KEEP_FOR = 4000L;
    /** Largest beacon sent or accepted, in bytes. */
    public static final int BEACON_MAX = 1200;

    /** Names of virtual and tunnel interfaces, which rank last. */
    private static final Pattern VIRTUAL = Pattern.compile(
            "vethernet|hyper-v|wsl|virtualbox|vbox|vmware|vmnet|docker|br-|tun|tap|utun|wireguard|tailscale|zerotier|hamachi|vpn",
            Pattern.CASE_INSENSITIVE
    );

    private LanBeacons() {}

    /**
     * This device's LAN addresses, most reachable first.
     *
     * @return IPv4 addresses of interfaces other than loopback
     */
    public static List<String> addresses() {
        List<String[]> found = new ArrayList<>();

        for (NetworkInterface ni : interfaces()) {
            String name = ni.getName();
            String title = ni.getDisplayName();
            // The label joins name and display name so the virtual-interface pattern can match
            // either; it still starts with the name, which the cellular prefixes rely on.
            String label = title != null && !title.equals(name) ? name + " " + title : name;

            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    found.add(new String[]{label, address.getHostAddress()});
                }
            }
        }

        return orderAddresses(found, routeAddress());
    }

    /**
     * Rank addresses so the best one leads: the interface a real connection leaves
     * over first, ordinary interfaces before virtual and cellular ones, private
     * subnets before public. Link-local addresses are dropped. Ties keep discovery
     * order.
     *
     * @param found rows of {@code [label, address]}
     * @param route address a real connection leaves over, or {@code null} if none
     * @return addresses, best first
     */
    public static List<String> orderAddresses(List<String[]> found, String route) {
        List<String[]> kept = new ArrayList<>();

        for (String[] entry : found) {
            // Link-local 169.254.x.x addresses are self-assigned and rarely reachable by peers.
            if (!entry[1].startsWith("169.254.")) {
                kept.add(entry);
            }
        }

        // Collections.sort is stable, so equal ranks keep discovery order.
        Collections.sort(kept, (a, b) -> Integer.compare(rank(a[0], a[1], route), rank(b[0], b[1], route)));

        List<String> addresses = new ArrayList<>();

        for (String[] entry : kept) {
            addresses.add(entry[1]);
        }

        return addresses;
    }

    /**
     * Lower is a more reachable address: the route address on an ordinary,
     * non-cellular interface first; then ordinary interfaces before virtual ones,
     * other interfaces before mobile data, private subnets before public ones.
     */
    private static int rank(String name, String address, String route) {
        boolean virtual = VIRTUAL.matcher(name).find();
        boolean mobile = isMobileData(name);

        // The route bonus (0 vs 8) outweighs all other penalties combined (at most 7), so an
        // eligible route address always leads. E.g. ordinary private route address = 0; ordinary
        // private other = 8; virtual public = 8+4+1 = 13.
        return (address.equals(route) && !virtual && !mobile ? 0 : 8)
                + (virtual ? 4 : 0)
                + (mobile ? 2 : 0)
                + (isPrivate(address) ? 0 : 1);
    }

    /**
     * The local address a real outbound connection would leave over. Sends nothing;
     * a UDP connect only asks the OS for its route.
     *
     * @return the address, or {@code null} if unknown
     */
    public static String routeAddress() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[]{8, 8, 8, 8}), 53));
            InetAddress address = socket.getLocalAddress();
            String text = address == null ? null : plain(address.getHostAddress());

            return text == null || !text.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") || text.equals("0.0.0.0") ? null : text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every IPv4 subnet broadcast address of the usable interfaces.
     */
    static List<InetAddress> broadcastAddresses() {
        List<InetAddress> broadcasts = new ArrayList<>();

        for (NetworkInterface ni : interfaces()) {
            for (InterfaceAddress entry : ni.getInterfaceAddresses()) {
                // Point-to-point and IPv6 entries have no broadcast address and are skipped.
                if (entry.getAddress() instanceof Inet4Address && entry.getBroadcast() != null) {
                    broadcasts.add(entry.getBroadcast());
                }
            }
        }

        return broadcasts;
    }

    /**
     * Dotted-quad IPv4, mapped and loopback IPv6 notations reduced to plain IPv4.
     */
    static String plain(String address) {
        if (address == null) return "";
        if (address.equals("::1") || address.equals("0:0:0:0:0:0:0:1")) return "127.0.0.1";
        if (address.regionMatches(true, 0, "::ffff:", 0, 7)) return address.substring(7);

        return address;
    }

    /** Interfaces that are up and not loopback. */
    private static List<NetworkInterface> interfaces() {
        List<NetworkInterface> result = new ArrayList<>();

        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    if (ni.isUp() && !ni.isLoopback()) result.add(ni);
                } catch (SocketException e) {
                    // interface vanished mid-scan; skip it
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces, or a platform without enumeration
        }

        return result;
    }

    /** RFC 1918 private space. */
    private static boolean isPrivate(String address) {
        if (address.startsWith("192.168.") || address.startsWith("10.")) return true;
        if (!address.startsWith("172.")) return false;

        String[] parts = address.split("\\.");
        int second = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;

        return second >= 16 && second <= 31;
    }

    /**
     * Cellular data interfaces, by their usual names.
     */
    private static boolean isMobileData(String name) {
        return name != null && (
            name.startsWith("rmnet") ||
            name.startsWith("ccmni") ||
            name.startsWith("pdp") ||
            name.startsWith("v4-rmnet") ||
            name.startsWith("clat")
        );
    }

    private static boolean isNumber(Object value, double expected) {
        // JSON numbers may parse as Integer, Long or Double, so compare as double; "v": 1.0 also
        // matches.
        return value instanceof Number && ((Number) value).doubleValue() == expected;
    }

    private static boolean isInteger(Object value) {
        if (!(value instanceof Number)) return false;

        double number = ((Number) value).doubleValue();
        // Rejects fractions like 8080.5; infinity needs its own check because rint leaves it
        // unchanged, while NaN fails the equality.
        return !Double.isInfinite(number) && number == Math.rint(number);
    }

    /** Any IPv4 address, without the name lookup {@code InetAddress.getByName} would do. */
    private static InetAddress anyIpv4() throws IOException {
        return InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
    }

    /**
     * Broadcasts the hosted game as a beacon, once a second while one is hosted.
     */
    public static final class Sender {
        private final int hubPort;
        private final int beaconPort;
        private final DatagramChannel socket;
        private final ScheduledExecutorService timer;
        private final Consumer<String> log;

        private volatile byte[] datagram;

        /**
         * @param hubPort    the hub port to advertise
         * @param beaconPort the UDP port beacons are broadcast to
         * @param log        where errors go
         * @throws IOException when the socket cannot be bound
         */
        public Sender(int hubPort, int beaconPort, Consumer<String> log) throws IOException {
            this.hubPort = hubPort;
            this.beaconPort = beaconPort;
            this.log = log;
            // IPv4-only channel, matching the IPv4 broadcast targets.
            this.socket = DatagramChannel.open(StandardProtocolFamily.INET);

            try {
                socket.setOption(StandardSocketOptions.SO_BROADCAST, true);
                // Port 0 lets the OS pick the source port; receivers key games by the advertised
                // port, not this one.
                socket.bind(new InetSocketAddress(anyIpv4(), 0));
            } catch (IOException e) {
                // Close on failed setup so the channel does not leak before the constructor
                // throws.
                socket.close();
                throw e;
            }

            // Daemon thread, so the timer never keeps the process alive.
            this.timer = Executors.newSingleThreadScheduledExecutor(target -> {
                Thread thread = new Thread(target, "lan-beacons");
                thread.setDaemon(true);
                return thread;
            });

            // The timer's first send waits BEACON_EVERY; set() sends at once when leaving idle so
            // the first beacon is not delayed.
            timer.scheduleAtFixedRate(this::sendSafely, BEACON_EVERY, BEACON_EVERY, TimeUnit.MILLISECONDS);
        }

        /**
         * Sets what to advertise; {@code null} stops the beacons.
         *
         * @param game the game to advertise
         */
        public synchronized void set(JSONObject game) {
            // Synchronized so two calls cannot both see idle; the timer thread reads the volatile
            // field without the lock.
            boolean wasIdle = datagram == null;
            // A game that fails to serialize gives null and stops beacons just as a null game
            // does.
            this.datagram = game == null ? null : datagram(game);

            if (wasIdle && datagram != null) {
                try {
                    // Rejected only after close() has shut the timer down.
                    timer.execute(this::sendSafely);
                } catch (RejectedExecutionException e) {
                    // closing
                }
            }
        }

        public void close() {
            datagram = null;
            timer.shutdownNow();
            try { socket.close(); } catch (IOException e) {
                // already closed
            }
        }

        /**
         * Builds a beacon datagram from a copy of the game, stamped with the protocol
         * marker, version and this hub's port; the given object is left untouched.
         */
        private byte[] datagram(JSONObject game) {
            try {
                // Round-trip through text so the marker fields never change the caller's object.
                JSONObject outgoing = new JSONObject(game.toString());
                // Written after the copy, so same-named keys in the game are overwritten.
                outgoing.put("bbr", "lan");
                outgoing.put("v", 1);
                outgoing.put("port", hubPort);
                return outgoing.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                return null;
            }
        }

        private void sendSafely() {
            try {
                send();
            } catch (RuntimeException e) {
                log.accept("lan: beacons: " + e);
            }
        }

        private void send() {
            byte[] out = datagram;
            // Oversized beacons are not sent; the Finder would drop them anyway.
            if (out == null || out.length > BEACON_MAX) return;

            // The set sends once to a subnet broadcast that equals the limited broadcast; the
            // limited broadcast goes first.
            Set<InetAddress> targets = new LinkedHashSet<>();

            // -1 bytes are 255, giving 255.255.255.255.
            try { targets.add(InetAddress.getByAddress(new byte[]{-1, -1, -1, -1})); } catch (IOException e) {
                // not thrown for a four-byte address
            }

            targets.addAll(LanBeacons.broadcastAddresses());

            for (InetAddress target : targets) {
                try {
                    // A fresh buffer per target, since send consumes the buffer's position.
                    socket.send(ByteBuffer.wrap(out), new InetSocketAddress(target, beaconPort));
                } catch (IOException e) {
                    // skip targets that cannot be reached
                }
            }
        }
    }

    /**
     * Listens for beacons on the beacon port and keeps the games seen recently.
     */
    public static final class Finder {
        private final int beaconPort;
        private final long keepFor;
        private final Consumer<String> log;
        /**
         * Keyed by "address:port", one entry per advertised hub; insertion order gives first-heard
         * order, and re-putting a key keeps its place.
         */
        private final Map<String, Heard> found = new LinkedHashMap<>();

        private DatagramChannel socket;

        /**
         * @param beaconPort the UDP port beacons arrive on
         * @param keepFor    how long a heard game stays listed
         * @param log        where errors go
         */
        public Finder(int beaconPort, long keepFor, Consumer<String> log) {
            this.beaconPort = beaconPort;
            this.keepFor = keepFor;
            this.log = log;
        }

        /**
         * Starts listening, unless already listening. Returns once the beacon port is
         * bound.
         *
         * @throws IOException when the socket cannot be bound
         */
        public synchronized void start() throws IOException {
            if (socket != null) return;

            DatagramChannel channel = DatagramChannel.open(StandardProtocolFamily.INET);

            try {
                // Lets other sockets bind the same beacon port alongside this one.
                channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
                channel.bind(new InetSocketAddress(anyIpv4(), beaconPort));
            } catch (IOException e) {
                channel.close();
                throw e;
            }

            // Set only after a successful bind, so running() stays false when start() throws.
            socket = channel;
            // The thread holds its own channel; after stop() and start() a lingering listener no
            // longer matches socket and its beacons are dropped.
            Thread thread = new Thread(() -> listen(channel), "lan-finder");
            thread.setDaemon(true);
            thread.start();
        }

        public synchronized void stop() {
            DatagramChannel channel = socket;
            // Closing unblocks the listener's receive with ClosedChannelException, ending its
            // thread.
            if (channel != null) try { channel.close(); } catch (IOException e) {
                // already closed
            }
            socket = null;
            // Cleared so a restart lists no games from the previous run.
            found.clear();
        }

        public synchronized boolean running() {
            return socket != null;
        }

        /**
         * The games heard recently, in the order first heard, with their addresses.
         * Games not heard within the keep time are dropped.
         *
         * @return the games
         */
        public synchronized List<JSONObject> games() {
            long now = System.currentTimeMillis();
            List<JSONObject> result = new ArrayList<>();
            Iterator<Heard> heard = found.values().iterator();

            while (heard.hasNext()) {
                Heard game = heard.next();

                // Expiry happens only when games are read. With keepFor 4000, a game heard at
                // 10000 is still listed at 14000 and dropped at 14001.
                if (now - game.at > keepFor) {
                    heard.remove();
                } else {
                    result.add(game.game);
                }
            }

            return result;
        }

        private void listen(DatagramChannel channel) {
            // one byte past the limit, to tell "exactly the limit" from "over it"
            ByteBuffer datagram = ByteBuffer.allocate(BEACON_MAX + 1);

            while (channel.isOpen()) {
                datagram.clear();

                SocketAddress from;

                try {
                    from = channel.receive(datagram);
                } catch (ClosedChannelException e) {
                    return;
                } catch (IOException e) {
                    log.accept("lan: finder: " + e.getMessage());
                    // Brief sleep so a repeating socket error does not spin the thread.
                    pause();
                    continue;
                }

                datagram.flip();
                // A longer datagram is cut to BEACON_MAX + 1 bytes, so more than BEACON_MAX
                // remaining means it was oversized and is dropped rather than parsed truncated.
                if (!(from instanceof InetSocketAddress) || datagram.remaining() > BEACON_MAX) continue;

                byte[] payload = new byte[datagram.remaining()];
                datagram.get(payload);
                heard(channel, payload, ((InetSocketAddress) from).getAddress());
            }
        }

        private synchronized void heard(DatagramChannel channel, byte[] payload, InetAddress sender) {
            // Drops beacons from a channel that stop() or a restart has replaced.
            if (channel != socket) return;

            JSONObject game;

            try {
                game = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                return;
            }

            Object port = game.opt("port");
            if (!"lan".equals(game.opt("bbr")) || !isNumber(game.opt("v"), 1) || !isInteger(port)) return;

            String address = plain(sender.getHostAddress());

            try {
                // The packet's source address overrides any "address" the sender included.
                game.put("address", address);
            } catch (JSONException e) {
                return;
            }

            // longValue makes 8080 and 8080.0 the same key; a fresh beacon updates the time and
            // game but not the listing order.
            found.put(address + ":" + ((Number) port).longValue(), new Heard(System.currentTimeMillis(), game));
        }

        private static void pause() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching cleared.
                Thread.currentThread().interrupt();
            }
        }

        private static final class Heard {
            final long at;
            final JSONObject game;

            Heard(long at, JSONObject game) {
                this.at = at;
                this.game = game;
            }
        }
    }
}
