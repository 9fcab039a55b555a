/*
 * Client-side entry points that apply server-sent leveling data and open the leveling screen. Most
 * methods wrap their work in a Runnable passed to Minecraft.execute, so state changes and
 * setScreen happen on the client thread rather than on the caller's thread; installOwn is the
 * exception.
 */
package com.pelnera.levelingsystem.client.gui;

import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;

import java.util.Map;

import net.minecraft.client.Minecraft;

/** Updates client leveling state and opens screens, mostly scheduled on the client thread. */
public final class ClientScreens {
    private ClientScreens() {
    }

    /**
     * Installs the snapshot before building the screen, so the inspection screen opened for the
     * snapshot's player id finds its data already in place.
     */
    public static void installInspectionAndOpen(ClientProgressSnapshot snapshot) {
        Minecraft.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ClientLevelingState.installInspection(snapshot);
                Minecraft.getInstance().setScreen(LevelingScreen.forInspection(snapshot.getPlayerId()));
            }
        });
    }

    /**
     * Unlike the other methods, this runs at once on the calling thread with no scheduling.
     */
    public static void installOwn(ClientProgressSnapshot snapshot) {
        ClientLevelingState.installOwn(snapshot);
    }

    public static void openCurrent() {
        Minecraft.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Minecraft.getInstance().setScreen(new LevelingScreen());
            }
        });
    }

    public static void installQuote(String nonce, long revision, long expiresAtMillis, int rawXpCost,
                                    Map<String, Integer> target) {
        Minecraft.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ClientLevelingState.installRespecQuote(nonce, revision, expiresAtMillis, rawXpCost, target);
            }
        });
    }

    public static void showError(String message) {
        Minecraft.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ClientLevelingState.setError(message);
            }
        });
    }
}
