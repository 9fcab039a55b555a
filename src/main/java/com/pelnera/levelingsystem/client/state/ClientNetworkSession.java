/*
 * Remembers the connection object of the current session so that callers can accept packets only
 * from that exact object.
 */
package com.pelnera.levelingsystem.client.state;

public final class ClientNetworkSession {
    private static volatile Object connection;

    private ClientNetworkSession() {}

    public static void begin(Object currentConnection) { connection = currentConnection; }

    public static void end() { connection = null; }

    /**
     * Uses identity, not equals. It is false after end() or for a null argument.
     */
    public static boolean accepts(Object packetConnection) {
        return packetConnection != null && packetConnection == connection;
    }
}
