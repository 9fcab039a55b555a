/*
 * Holds whether the server has reported hand mining as enabled. A separate known flag makes an
 * unreported state read as disabled, and clear() returns to that state.
 */
package com.pelnera.levelingsystem.client.state;

/** Client-only view of a server configuration fact it cannot otherwise observe. */
public final class ClientServerFeatureFlags
{
    private static volatile boolean handMiningKnown;
    private static volatile boolean handMiningEnabled;

    private ClientServerFeatureFlags()
    {
    }

    public static void setHandMiningEnabled(boolean enabled)
    {
        handMiningEnabled = enabled;
        // Written after the value: because both are volatile, a reader that sees known as true
        // also sees the value stored with it.
        handMiningKnown = true;
    }

    public static boolean isHandMiningKnown()
    {
        return handMiningKnown;
    }

    public static boolean isHandMiningEnabled()
    {
        return handMiningKnown && handMiningEnabled;
    }

    public static void clear()
    {
        handMiningEnabled = false;
        handMiningKnown = false;
    }
}
