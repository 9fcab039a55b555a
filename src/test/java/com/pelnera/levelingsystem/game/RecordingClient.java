/*
 * Records what the server sends over LevelingNetwork so tests can assert on it: transaction
 * statuses, Limit Breaker outcomes and meditation broadcasts go into lists as strings, the latest
 * limit state into three fields, and screen closes into a counter.
 */
package com.pelnera.levelingsystem.game;

import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The client end of the connection in tests: records what the server sends it. */
final class RecordingClient implements LevelingNetwork.ClientHandler {
    /** Transaction replies, as "STATUS". */
    final List<String> transactions = new CopyOnWriteArrayList<>();
    /** Limit Breaker outcomes, as "outcome playerXp masteryTenths". */
    final List<String> limitOutcomes = new CopyOnWriteArrayList<>();
    /** Meditation broadcasts, as "playerId active startedAt". */
    final List<String> meditation = new CopyOnWriteArrayList<>();
    /**
     * Counts close-screen packets; a plain int, read by the test after its commands return.
     */
    int screenCloses;
    /**
     * Latest limit state, nonce and target type; these stay as empty strings and 0 until the first
     * limit state arrives.
     */
    String limitMode = "";
    long limitNonce;
    String limitType = "";

    /** Installs a new recorder as the client's packet handler. */
    static RecordingClient install() {
        RecordingClient client = new RecordingClient();
        LevelingNetwork.installClientHandler(client);
        return client;
    }

    /**
     * Snapshots and respec quotes are not recorded.
     */
    @Override
    public void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection) {
    }

    @Override
    public void acceptRespecQuote(RespecQuote quote) {
    }

    @Override
    public void acceptTransaction(TransactionResult.Status status, long revision) {
        transactions.add(status.name());
    }

    @Override
    public void acceptLimitState(String state, long nonce, int passiveLevel, int targetEntityId, UUID targetId,
            String targetName, String targetType, int remainingTicks, int totalTicks, int holdTicks, double shield,
            double contribution) {
        // Only the last state is kept; the other arguments, such as the target and timers, are
        // dropped.
        limitMode = state;
        limitNonce = nonce;
        limitType = targetType;
    }

    @Override
    public void acceptLimitOutcome(String outcome, long playerExperience, long masteryExperienceTenths) {
        // Stored as one string so a test can compare a whole outcome with a single equals.
        limitOutcomes.add(outcome + " " + playerExperience + " " + masteryExperienceTenths);
    }

    @Override
    public void acceptMeditationState(UUID playerId, boolean active, long startedAtGameTime) {
        meditation.add(playerId + " " + active + " " + startedAtGameTime);
    }

    @Override
    public void acceptLevelingScreenClose() {
        screenCloses++;
    }
}
