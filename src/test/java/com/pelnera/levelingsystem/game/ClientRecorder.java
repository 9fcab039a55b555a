/*
 * Implements the network client handler for tests. install() registers a new instance with
 * LevelingNetwork, and each payload callback stores its latest payload in a field and appends its
 * word to received. Tests can then check both the last values and which payloads arrived, in
 * order. Respec quotes and transaction results are ignored.
 */
package com.pelnera.levelingsystem.game;

import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The client's side of the connection for tests: records the screen, snapshot and rules payloads. */
final class ClientRecorder implements LevelingNetwork.ClientHandler {
    /** One word a payload, in arrival order: "snapshot", "inspect" (read-only), "open", "rules", "overrides". */
    final List<String> received = new ArrayList<>();
    /**
     * The last payload of each kind; each stays null until that payload arrives.
     */
    LevelingSnapshot snapshot;
    BalanceParameters.Snapshot rules;
    Map<ResourceLocation, WeaponClassification> overrides;

    static ClientRecorder install() {
        ClientRecorder recorder = new ClientRecorder();
        LevelingNetwork.installClientHandler(recorder);
        return recorder;
    }

    @Override
    public void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection) {
        this.snapshot = snapshot;
        // A read-only snapshot still replaces the stored one; only the recorded word differs.
        received.add(readOnly ? "inspect" : "snapshot");
    }

    @Override
    public void acceptRespecQuote(RespecQuote quote) {
    }

    @Override
    public void acceptTransaction(TransactionResult.Status status, long revision) {
    }

    @Override
    public void acceptOpenRequest() {
        received.add("open");
    }

    @Override
    public void acceptServerRules(BalanceParameters.Snapshot snapshot, boolean handMiningEnabled) {
        // The hand-mining flag is not kept.
        rules = snapshot;
        received.add("rules");
    }

    @Override
    public void acceptClassificationOverrides(Map<ResourceLocation, WeaponClassification> overrides) {
        this.overrides = overrides;
        received.add("overrides");
    }
}
