/*
 * Serves one incoming Bluetooth serial (SPP) link for the game. Construction starts a thread that
 * makes the device discoverable and publishes a service under MainMidlet.SERVICE_UUID. That thread
 * blocks until one client connects, opens data streams on the connection and calls
 * game.onConnected. The getters return those streams, and they stay null until then. disconnect
 * closes every resource and cancel closes the notifier.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Server side: construction starts a thread that offers an SPP service and waits for one client.
 * isClient always returns false, and connect does nothing.
 */
public class BluetoothServer implements BluetoothConnection, Runnable {

    private MainMidlet game;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Kept apart from connection so cancel can close it while discover is still waiting in
     * acceptAndOpen.
     */
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;

    public BluetoothServer(MainMidlet game) {
        this.game = game;
        // The thread runs discover, so the constructor returns before any client arrives.
        new Thread(this).start();
    }

    public void run() {
        discover();
    }

    public boolean isClient() {
        return false;
    }

    public void connect(String url) {
    }

    public void discover() {
        LocalDevice dev;
        String conn;
        String devName;
        try {
            dev = LocalDevice.getLocalDevice();
            dev.getDiscoveryAgent();
            // The device is findable only while waiting, and discoverability is dropped again once
            // a client has connected.
            dev.setDiscoverable(DiscoveryAgent.LIAC);
            devName = dev.getFriendlyName();
            conn = "btspp://localhost:" + MainMidlet.SERVICE_UUID + ";name=" + devName;
            notifier = (StreamConnectionNotifier) Connector.open(conn);
            // Blocks this thread until a client connects, and only one client is accepted.
            connection = notifier.acceptAndOpen();
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            game.onConnected();
            dev.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (Exception e) {
        }
    }

    public void disconnect() {
        try {
            input.close();
            output.close();
            notifier.close();
            connection.close();
        } catch (Exception e) {
        }
        input = null;
        output = null;
        notifier = null;
        connection = null;
    }

    public DataInputStream getInputStream() {
        return input;
    }

    public DataOutputStream getOutputStream() {
        return output;
    }

    public void cancel() {
        try {
            notifier.close();
        } catch (Exception e) {
        }
        notifier = null;
        connection = null;
    }
}
