/*
 * Exposes LAN discovery to the web page as the "Lan" Capacitor plugin. It keeps at most one
 * LanBeacons.Sender that advertises the page's game, and one LanBeacons.Finder whose collected
 * games the page reads through games. advertise reuses the sender while its ports stay the same,
 * and otherwise closes it and builds a new one. find builds a new finder only when there is none
 * or it has stopped running. Destroying the plugin closes the sender and stops the finder.
 */
package top.syrito.beachbuggy.lan;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Gives the page {@link LanBeacons}: this device's addresses, advertising the hosted game,
 * and finding the games hosted on the network.
 */
@CapacitorPlugin(name = "Lan")
public class LanPlugin extends Plugin {
    /**
     * Every message from the beacons goes to Capacitor's Logger at error level, under this
     * plugin's tag.
     */
    private final Consumer<String> log = message -> Logger.error(getLogTag(), message, null);

    /**
     * Only one sender exists at a time; advertise closes the old one before building a new one.
     */
    private LanBeacons.Sender sender;
    /**
     * The two ports the current sender was built with, so advertise can tell whether that sender
     * still fits; they only mean something while sender is not null.
     */
    private int senderPort;
    private int senderBeaconPort;
    private LanBeacons.Finder finder;

    @PluginMethod
    public void addresses(PluginCall call) {
        call.resolve(new JSObject().put("addresses", new JSArray(LanBeacons.addresses())));
    }

    /** Advertises {@code game} from hub {@code port} on {@code beaconPort}; no game stops the beacons. */
    @PluginMethod
    public void advertise(PluginCall call) {
        Integer port = call.getInt("port");
        Integer beaconPort = call.getInt("beaconPort");

        if (port == null || beaconPort == null) {
            call.reject("advertise needs port and beaconPort");
            return;
        }

        // Two advertise calls with port 8080 and beaconPort 47001 keep one sender and only swap
        // its game; changing either port rebuilds it.
        if (sender == null || senderPort != port || senderBeaconPort != beaconPort) {
            if (sender != null) sender.close();
            // Cleared before construction, so a constructor that throws leaves no closed sender
            // behind, and the next call tries again.
            sender = null;

            try {
                sender = new LanBeacons.Sender(port, beaconPort, log);
            } catch (IOException e) {
                call.reject(e.getMessage(), e);
                return;
            }

            // Recorded only after the sender is built, so a failed build is never mistaken for a
            // match.
            senderPort = port;
            senderBeaconPort = beaconPort;
        }

        sender.set(call.getObject("game"));
        call.resolve();
    }

    /** Listens for beacons on {@code beaconPort}; a call while already finding does nothing more. */
    @PluginMethod
    public void find(PluginCall call) {
        Integer beaconPort = call.getInt("beaconPort");

        if (beaconPort == null) {
            call.reject("find needs beaconPort");
            return;
        }

        // A running finder is kept as it is, even when this call asks for a different beaconPort.
        if (finder == null || !finder.running()) finder = new LanBeacons.Finder(beaconPort, LanBeacons.KEEP_FOR, log);

        try {
            finder.start();
        } catch (IOException e) {
            call.reject(e.getMessage(), e);
            return;
        }

        call.resolve();
    }

    @PluginMethod
    public void games(PluginCall call) {
        // Before the first find this is an empty list, not a rejection.
        call.resolve(new JSObject().put("games", new JSArray(finder == null ? Collections.emptyList() : finder.games())));
    }

    @PluginMethod
    public void stopFinding(PluginCall call) {
        if (finder != null) finder.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (sender != null) sender.close();
        if (finder != null) finder.stop();
    }
}
