/*
 * Defines one Forge SimpleChannel for every leveling message between client and server, plus the
 * static send helpers and the packet classes registered on it. Client-bound packets are decoded,
 * clamped to fixed ranges, and then passed on the main thread to the single installed
 * ClientHandler. Server-bound packets are first checked against per-player timestamp maps. Those
 * that change progress go through LevelingService and are answered with a TransactionPacket,
 * usually followed by a forced resync. init must run before any send, and the timestamp maps are
 * shared by all server handlers. Each packet's encode and decode must handle the same fields in
 * the same order, because the stream carries no field tags.
 */
package com.pelnera.levelingsystem.forge1201.network;

import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.MasteryIds;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.data.RecentProgress;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.AptitudePassiveRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.forge1201.mastery.ClassificationOverrides;
import com.pelnera.levelingsystem.forge1201.meditation.MeditationStateTracker;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Authoritative Forge synchronization and transaction network channel. */
public final class LevelingNetwork {
    /**
     * Each side accepts the other only when this string is equal on both, so a peer with a
     * different packet layout is refused at connection time instead of misreading bytes.
     */
    private static final String PROTOCOL = "21";
    /**
     * Message discriminators passed to registerMessage; each of the 28 values from 0 to 27 is used
     * by exactly one packet class, and both sides must map them identically.
     */
    private static final int REQUEST_SYNC_ID = 0;
    private static final int SNAPSHOT_ID = 1;
    private static final int ALLOCATION_ID = 2;
    private static final int QUOTE_REQUEST_ID = 3;
    private static final int QUOTE_ID = 4;
    private static final int CONFIRM_QUOTE_ID = 5;
    private static final int TRANSACTION_ID = 6;
    private static final int INSPECT_REQUEST_ID = 7;
    private static final int OPEN_SCREEN_ID = 8;
    private static final int PUBLIC_LEVELS_ID = 9;
    private static final int SERVER_RULES_ID = 10;
    private static final int CLASSIFICATION_OVERRIDES_ID = 11;
    private static final int PENDING_PASSIVE_UNLOCKS_ID = 12;
    private static final int PASSIVE_UNLOCK_ACK_ID = 13;
    private static final int VITALITY_PASSIVE_ACTION_ID = 14;
    private static final int MEDITATION_REQUEST_ID = 15;
    private static final int MEDITATION_STATE_ID = 16;
    private static final int CLOSE_LEVELING_SCREEN_ID = 17;
    private static final int ADAPTATION_STACK_ID = 18;
    private static final int FLOW_STATE_ID = 19;
    private static final int NIGHT_EYE_STATE_ID = 20;
    private static final int LIMIT_SNEAK_INPUT_ID = 21;
    private static final int LIMIT_STATE_ID = 22;
    private static final int LIMIT_OUTCOME_ID = 23;
    private static final int TURNING_POINT_STATE_ID = 24;
    private static final int PASSIVE_CUE_ID = 25;
    private static final int PASSIVE_VISUAL_STATE_ID = 26;
    private static final int LIMIT_AUDIENCE_ID = 27;
    /**
     * Caps used by encoders and decoders alike: string length limits for writes and reads, and
     * count limits that decoders enforce either by clamping or by throwing.
     */
    private static final int MAX_SOURCE_LENGTH = 128;
    /**
     * writeRecent sends at most this many entries and readRecent clamps the count it reads to the
     * same value, so a longer list is cut to its first 12 entries.
     */
    private static final int MAX_RECENT = 12;
    /**
     * Enforced three times: sendPublicLevels stops collecting at this size,
     * PublicLevelsPacket.replace stops copying at it, and decode throws on a larger count.
     */
    private static final int MAX_PUBLIC_LEVELS = 512;
    /**
     * The ClassificationOverridesPacket constructor silently stops copying at this size, while its
     * decoder throws on a larger count, so the sender never produces a count the receiver rejects.
     */
    private static final int MAX_CLASSIFICATION_OVERRIDES = 2048;
    private static final int MAX_RESOURCE_ID_LENGTH = 256;
    private static final int MAX_PLAYER_NAME_LENGTH = 64;
    private static final int MAX_TITLE_LENGTH = 128;
    private static final int MAX_CLASSIFICATION_ID_LENGTH = 64;
    private static final int MAX_PASSIVE_ID_LENGTH = 128;
    /**
     * Largest passive-id list in either direction: it caps the server's pending fetch, both list
     * constructors' copies, both decoders' accepted counts, and the server-side acknowledgement
     * call.
     */
    private static final int MAX_PENDING_PASSIVE_BATCH = 4;
    /**
     * Minimum wall-clock gap, in milliseconds, between accepted requests of one kind from one
     * player; allow compares the current time against the matching map entry.
     */
    private static final long MUTATION_RATE_MILLIS = 250L;
    private static final long CONFIRM_RATE_MILLIS = 100L;
    /**
     * Shared by RequestSync and InspectRequestPacket, because both read the same LAST_READ map
     * with this interval.
     */
    private static final long READ_RATE_MILLIS = 500L;
    private static final long PASSIVE_ACK_RATE_MILLIS = 100L;
    /**
     * A single channel carries every message, and its version lambdas compare against PROTOCOL in
     * both directions.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("solslevelingsystem", "main"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .simpleChannel();
    /**
     * Last accepted time per player for allocation, quote-request and vitality-action packets.
     * Because these three share one map, accepting any one of them blocks the other two for
     * MUTATION_RATE_MILLIS.
     */
    private static final Map<UUID, Long> LAST_MUTATION = new ConcurrentHashMap<>();
    /**
     * Confirm packets keep their own map and a shorter interval, so a confirm sent right after a
     * quote request is not blocked by the mutation limit.
     */
    private static final Map<UUID, Long> LAST_CONFIRM = new ConcurrentHashMap<>();
    /**
     * Holds the last accepted snapshot-request or inspect-request time per player.
     */
    private static final Map<UUID, Long> LAST_READ = new ConcurrentHashMap<>();
    /**
     * Holds the last accepted passive-unlock acknowledgement time per player.
     */
    private static final Map<UUID, Long> LAST_PASSIVE_ACK = new ConcurrentHashMap<>();
    /**
     * Limit sneak inputs use this map with a 25 ms interval written inline in
     * LimitSneakInputPacket.handle rather than a named constant.
     */
    private static final Map<UUID, Long> LAST_LIMIT_INPUT = new ConcurrentHashMap<>();
    /**
     * Each client-side handler copies this into a local inside its queued work before the null
     * check, so a concurrent installClientHandler cannot change it between the check and the call;
     * while it is null, client-bound packets are decoded and then dropped.
     */
    private static volatile ClientHandler clientHandler;
    /**
     * Written and read only inside the synchronized init, so a second call, even from another
     * thread, registers nothing.
     */
    private static boolean initialized;

    /** Client callback surface. */
    public interface ClientHandler {
        /**
         * readOnly is false for the player's own snapshot and true for one sent in answer to an
         * inspect request; connection is the context's network manager, passed through without
         * being read here.
         */
        void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection);

        void acceptRespecQuote(RespecQuote quote);

        /**
         * Receives the outcome of an allocation, quote, confirm, vitality or inspect request,
         * together with the revision the server reported; an unrecognised status name arrives here
         * as INVALID_TARGET.
         */
        void acceptTransaction(TransactionResult.Status status, long revision);

        default void acceptOpenRequest() {
        }

        /**
         * With replaceAll true the map is the full list built by sendPublicLevels; with false it
         * is a single-entry update from broadcastPublicLevel. Every level in it lies between 1 and
         * 1000.
         */
        default void acceptPublicLevels(Map<UUID, Integer> levels, boolean replaceAll) {
        }

        default void removePublicLevel(UUID playerId) {
        }

        /**
         * handMiningEnabled is already the server's PASSIVES_ENABLED ANDed with
         * HAND_MINING_ENABLED, so it is false whenever passives are off.
         */
        default void acceptServerRules(BalanceParameters.Snapshot balance, boolean handMiningEnabled) {
        }

        default void acceptClassificationOverrides(Map<ResourceLocation, WeaponClassification> overrides) {
        }

        default void acceptPendingPassiveUnlocks(List<String> passiveIds) {
        }
        /**
         * Each list is indexed from passive level 1, so index 0 holds the player level required
         * for level 1. Every value lies between 1 and 1000 after decoding.
         */
        default void acceptVitalityRules(Map<String, List<Integer>> requirements, double finalKnockbackResistanceCap) {
        }
        default void acceptMeditationState(UUID playerId, boolean active, long startedAtGameTime) {
        }

        default void acceptLevelingScreenClose() {
        }

        default void acceptAdaptationStack(int level, int stacks) {
        }

        default void acceptFlowState(int level, int stacks) {
        }

        default void acceptNightEyeState(boolean active) {
        }

        /**
         * By the time this runs, LimitStatePacket has clamped level to 0..10, pressTicks to 0..25,
         * totalTicks to 0..10000, shield to 0..1000000 and contribution to 0..1, and has made
         * entityId at least -1.
         */
        default void acceptLimitState(String stage, long sequence, int level, int entityId, UUID targetId,
                String targetName, String classification, int remainingTicks, int totalTicks, int pressTicks,
                double shield, double contribution) {
        }

        default void acceptLimitOutcome(String result, long playerXp, long masteryTenths) {
        }

        /**
         * For players other than the owner, cooldownTicks is always 0, because
         * sendTurningPointState fills in the real cooldown only in the copy sent to the owner.
         */
        default void acceptTurningPointState(UUID playerId, boolean active, ResourceLocation dimension, double x,
                double y, double z, int remainingTicks, int cooldownTicks) {
        }

        default void acceptPassiveCue(String passiveId, int level, int data) {
        }

        default void acceptPassiveVisualState(UUID playerId, String passiveId, int level, int data) {
        }

        /**
         * When inactive, entityId is -1, challengerId is null, challengerName is empty and
         * remainingTicks is 0.
         */
        default void acceptLimitAudience(boolean active, int entityId, UUID challengerId, String challengerName,
                int remainingTicks) {
        }
    }

    private LevelingNetwork() {
    }

    /** Registers all messages exactly once. */
    public static synchronized void init() {
        // Registering the same ids again on the channel would repeat work that is already done, so
        // later calls return here.
        if (initialized) {
            return;
        }
        // Each registration binds an id, class, encoder, decoder and handler, plus the one
        // direction in which the message may travel. The server-bound types are RequestSync,
        // allocation, quote request, confirm, inspect, passive acknowledgement, vitality action,
        // meditation request and limit sneak input; every other type is client-bound.
        CHANNEL.registerMessage(REQUEST_SYNC_ID, RequestSync.class, RequestSync::encode, RequestSync::decode,
                RequestSync::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(SNAPSHOT_ID, SnapshotPacket.class, SnapshotPacket::encode, SnapshotPacket::decode,
                SnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(ALLOCATION_ID, AllocationPacket.class, AllocationPacket::encode,
                AllocationPacket::decode, AllocationPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(QUOTE_REQUEST_ID, QuoteRequestPacket.class, QuoteRequestPacket::encode,
                QuoteRequestPacket::decode, QuoteRequestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(QUOTE_ID, QuotePacket.class, QuotePacket::encode, QuotePacket::decode,
                QuotePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(CONFIRM_QUOTE_ID, ConfirmQuotePacket.class, ConfirmQuotePacket::encode,
                ConfirmQuotePacket::decode, ConfirmQuotePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(TRANSACTION_ID, TransactionPacket.class, TransactionPacket::encode,
                TransactionPacket::decode, TransactionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(INSPECT_REQUEST_ID, InspectRequestPacket.class, InspectRequestPacket::encode,
                InspectRequestPacket::decode, InspectRequestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(OPEN_SCREEN_ID, OpenScreenPacket.class, OpenScreenPacket::encode,
                OpenScreenPacket::decode, OpenScreenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(PUBLIC_LEVELS_ID, PublicLevelsPacket.class, PublicLevelsPacket::encode,
                PublicLevelsPacket::decode, PublicLevelsPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(SERVER_RULES_ID, ServerRulesPacket.class, ServerRulesPacket::encode,
                ServerRulesPacket::decode, ServerRulesPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(CLASSIFICATION_OVERRIDES_ID, ClassificationOverridesPacket.class,
                ClassificationOverridesPacket::encode, ClassificationOverridesPacket::decode,
                ClassificationOverridesPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(PENDING_PASSIVE_UNLOCKS_ID, PendingPassiveUnlocksPacket.class,
                PendingPassiveUnlocksPacket::encode, PendingPassiveUnlocksPacket::decode,
                PendingPassiveUnlocksPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(PASSIVE_UNLOCK_ACK_ID, PassiveUnlockAckPacket.class, PassiveUnlockAckPacket::encode,
                PassiveUnlockAckPacket::decode, PassiveUnlockAckPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(VITALITY_PASSIVE_ACTION_ID, VitalityPassiveActionPacket.class,
                VitalityPassiveActionPacket::encode, VitalityPassiveActionPacket::decode,
                VitalityPassiveActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(MEDITATION_REQUEST_ID, MeditationRequestPacket.class,
                MeditationRequestPacket::encode, MeditationRequestPacket::decode,
                MeditationRequestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(MEDITATION_STATE_ID, MeditationStatePacket.class,
                MeditationStatePacket::encode, MeditationStatePacket::decode,
                MeditationStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(CLOSE_LEVELING_SCREEN_ID, CloseLevelingScreenPacket.class,
                CloseLevelingScreenPacket::encode, CloseLevelingScreenPacket::decode,
                CloseLevelingScreenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(ADAPTATION_STACK_ID, AdaptationStackPacket.class,
                AdaptationStackPacket::encode, AdaptationStackPacket::decode,
                AdaptationStackPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(FLOW_STATE_ID, FlowStatePacket.class,
                FlowStatePacket::encode, FlowStatePacket::decode, FlowStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(NIGHT_EYE_STATE_ID, NightEyeStatePacket.class,
                NightEyeStatePacket::encode, NightEyeStatePacket::decode,
                NightEyeStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(LIMIT_SNEAK_INPUT_ID, LimitSneakInputPacket.class,
                LimitSneakInputPacket::encode, LimitSneakInputPacket::decode,
                LimitSneakInputPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(LIMIT_STATE_ID, LimitStatePacket.class,
                LimitStatePacket::encode, LimitStatePacket::decode, LimitStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(LIMIT_OUTCOME_ID, LimitOutcomePacket.class,
                LimitOutcomePacket::encode, LimitOutcomePacket::decode, LimitOutcomePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(TURNING_POINT_STATE_ID, TurningPointStatePacket.class,
                TurningPointStatePacket::encode, TurningPointStatePacket::decode,
                TurningPointStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(PASSIVE_CUE_ID, PassiveCuePacket.class,
                PassiveCuePacket::encode, PassiveCuePacket::decode, PassiveCuePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(PASSIVE_VISUAL_STATE_ID, PassiveVisualStatePacket.class,
                PassiveVisualStatePacket::encode, PassiveVisualStatePacket::decode,
                PassiveVisualStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(LIMIT_AUDIENCE_ID, LimitAudiencePacket.class,
                LimitAudiencePacket::encode, LimitAudiencePacket::decode, LimitAudiencePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Set only after all 28 registrations complete, so an exception part-way leaves the flag
        // false.
        initialized = true;
    }

    /**
     * Replaces any earlier handler; messages that arrive before the first call are lost, not
     * buffered.
     */
    public static void installClientHandler(ClientHandler handler) {
        clientHandler = handler;
    }

    public static void requestOwnSnapshot() {
        // The server answers through LevelingService.forceSync, and drops the request silently if
        // it arrives within READ_RATE_MILLIS of the previous read from the same player.
        CHANNEL.sendToServer(new RequestSync());
    }

    /** Alias of {@link #requestOwnSnapshot()}. */
    public static void requestOwnData() {
        requestOwnSnapshot();
    }

    /**
     * Sends the complete target ranks plus the revision the client last saw; the server replies
     * with a TransactionPacket and then a resync, or with RATE_LIMITED if another mutation came
     * within 250 ms.
     */
    public static void commitAllocation(AptitudeAllocation target, long expectedRevision) {
        CHANNEL.sendToServer(new AllocationPacket(target, expectedRevision));
    }

    /** Sanitizes raw ranks before committing them. */
    public static void commitAllocation(long expectedRevision, Map<String, Integer> ranks) {
        // Sanitizes with the same cap of 1000 that readClientAllocation uses on the server before
        // it compares ranks.
        commitAllocation(AptitudeAllocation.sanitized(ranks, 1000), expectedRevision);
    }

    /** Toggles a vitality passive, or upgrades it when toggle is false. */
    public static void changeVitalityPassive(String passiveId, boolean toggle, long expectedRevision) {
        // Maps the boolean onto the two actions, for example toggle false sends
        // VitalityPassiveAction.UPGRADE.
        changeVitalityPassive(passiveId, toggle
                ? VitalityPassiveAction.TOGGLE : VitalityPassiveAction.UPGRADE, expectedRevision);
    }

    public static void changeVitalityPassive(String passiveId, VitalityPassiveAction action,
            long expectedRevision) {
        // The packet constructor turns a null id into an empty string, a null action into UPGRADE
        // and a negative revision into 0 before anything is written.
        CHANNEL.sendToServer(new VitalityPassiveActionPacket(passiveId, action, expectedRevision));
    }

    public static void requestRespecQuote(AptitudeAllocation target, long expectedRevision) {
        // The server answers with a QuotePacket on success, or otherwise with a TransactionPacket
        // followed by a resync.
        CHANNEL.sendToServer(new QuoteRequestPacket(target, expectedRevision));
    }

    /** Sanitizes raw ranks before requesting a quote. */
    public static void requestRespecQuote(long expectedRevision, Map<String, Integer> ranks) {
        // Like the allocation overload, this sanitizes the raw ranks with the fixed cap of 1000,
        // not with the server's current aptitude cap.
        requestRespecQuote(AptitudeAllocation.sanitized(ranks, 1000), expectedRevision);
    }

    public static void confirmRespecQuote(String nonce, long expectedRevision) {
        // The nonce should be the one from the RespecQuote received in a QuotePacket; a null nonce
        // is sent as an empty string, and the result comes back as a TransactionPacket followed by
        // a resync.
        CHANNEL.sendToServer(new ConfirmQuotePacket(nonce, expectedRevision));
    }

    /** Alias of {@link #confirmRespecQuote(String, long)}. */
    public static void confirmRespec(String nonce, long expectedRevision) {
        confirmRespecQuote(nonce, expectedRevision);
    }

    public static void requestInspect(UUID playerId) {
        // The UUID is sent in its string form; findOnline on the server tries to parse it as a
        // UUID before falling back to a name match.
        CHANNEL.sendToServer(new InspectRequestPacket(playerId.toString()));
    }

    public static void requestInspect(String name) {
        // A name longer than 64 characters does not fit the string limit used in
        // InspectRequestPacket.encode.
        CHANNEL.sendToServer(new InspectRequestPacket(name));
    }

    public static void acknowledgePassiveUnlocks(List<String> passiveIds) {
        // Only the first four ids that are non-null, at most 128 characters long and parse as
        // resource locations are kept; if none survive, the server ignores the packet.
        CHANNEL.sendToServer(new PassiveUnlockAckPacket(passiveIds));
    }

    public static void setMeditating(boolean active) {
        // No rate limit applies on the server, and this method sends no reply; the result depends
        // on MeditationStateTracker.set.
        CHANNEL.sendToServer(new MeditationRequestPacket(active));
    }

    public static void sendLimitSneakInput(long nonce, boolean pressed, boolean limitMenuOpen) {
        // A negative nonce is clamped to 0 in the constructor; on the server the input is dropped
        // if it arrives within 25 ms of the previous one.
        CHANNEL.sendToServer(new LimitSneakInputPacket(nonce, pressed, limitMenuOpen));
    }

    public static void sendSnapshot(ServerPlayer player, LevelingSnapshot snapshot) {
        // Marks the snapshot as the recipient's own data by sending readOnly false.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SnapshotPacket(snapshot, false));
    }

    public static void sendInspectSnapshot(ServerPlayer viewer, LevelingSnapshot target) {
        // Sends the target's snapshot only to the viewer, marked readOnly so the client can tell
        // it apart from the viewer's own data.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new SnapshotPacket(target, true));
    }

    public static void sendPendingPassiveUnlocks(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Asks LevelingService for at most four pending ids; nothing is sent when the list is
        // empty, so the client never receives an empty batch.
        List<String> pending = LevelingService.INSTANCE.pendingPassiveNotifications(player,
                MAX_PENDING_PASSIVE_BATCH);
        if (!pending.isEmpty()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PendingPassiveUnlocksPacket(pending));
        }
    }

    public static void sendOpenScreen(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenScreenPacket());
    }

    public static void sendServerConfiguration(ServerPlayer player) {
        // Sends the two configuration packets in a fixed order: rules first, then the
        // classification-override map from ClassificationOverrides.INSTANCE.snapshot().
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), ServerRulesPacket.current());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClassificationOverridesPacket(
                        ClassificationOverrides.INSTANCE.snapshot()));
    }

    public static void broadcastServerRules(MinecraftServer server) {
        // The server argument is only null-checked; the packet is sent to every connected player.
        if (server != null) {
            CHANNEL.send(PacketDistributor.ALL.noArg(), ServerRulesPacket.current());
        }
    }

    public static void broadcastClassificationOverrides(MinecraftServer server) {
        if (server != null) {
            CHANNEL.send(PacketDistributor.ALL.noArg(),
                    new ClassificationOverridesPacket(
                            ClassificationOverrides.INSTANCE.snapshot()));
        }
    }

    public static void sendPublicLevels(ServerPlayer recipient) {
        // Returns without sending when the recipient or its m_20194_() is null.
        if (recipient == null || recipient.m_20194_() == null) {
            return;
        }
        // A LinkedHashMap keeps the iteration order of the player collection, which decides which
        // players remain when the 512 limit is reached.
        Map<UUID, Integer> levels = new LinkedHashMap<>();
        for (ServerPlayer online : recipient.m_20194_().m_6846_().m_11314_()) {
            // With 600 players online, for example, only the first 512 in iteration order are
            // included, and the rest are left out of the replace list.
            if (levels.size() >= MAX_PUBLIC_LEVELS) {
                break;
            }
            // A player without leveling data is reported at level 1, and the level is clamped to
            // 1..1000 before it is stored.
            int level = LevelingService.INSTANCE.data(online)
                    .map(data -> data.playerLevel(LevelingCommonConfig.playerCap())).orElse(1);
            levels.put(online.m_20148_(), bounded(level, 1, 1000));
        }
        // replace copies and re-clamps the map again, so the packet never holds a reference to
        // this local map.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), PublicLevelsPacket.replace(levels));
    }

    public static void broadcastPublicLevel(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Uses the same level rule as sendPublicLevels; the one-entry update is sent to every
        // player, the subject included.
        int level = LevelingService.INSTANCE.data(player)
                .map(data -> data.playerLevel(LevelingCommonConfig.playerCap())).orElse(1);
        CHANNEL.send(PacketDistributor.ALL.noArg(),
                PublicLevelsPacket.update(player.m_20148_(), level));
    }

    public static void removePublicLevel(UUID playerId) {
        if (playerId != null) {
            // Tells every client to drop the entry for this UUID; a null id sends nothing.
            CHANNEL.send(PacketDistributor.ALL.noArg(), PublicLevelsPacket.remove(playerId));
        }
    }

    /**
     * Sends to every player; the packet constructor raises a negative start time to 0.
     */
    public static void broadcastMeditationState(UUID playerId, boolean active,
            long startedAtGameTime) {
        if (playerId != null) {
            CHANNEL.send(PacketDistributor.ALL.noArg(),
                    new MeditationStatePacket(playerId, active, startedAtGameTime));
        }
    }

    /**
     * Targets one recipient, unlike broadcastMeditationState; nothing is sent if either argument
     * is null.
     */
    public static void sendMeditationState(ServerPlayer recipient, UUID playerId, boolean active,
            long startedAtGameTime) {
        if (recipient != null && playerId != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                    new MeditationStatePacket(playerId, active, startedAtGameTime));
        }
    }

    public static void closeLevelingScreen(ServerPlayer player) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new CloseLevelingScreenPacket());
        }
    }

    /**
     * The packet constructor clamps level to 1..10 and stacks to 1..3, so 0 stacks arrives as 1.
     */
    public static void sendAdaptationStack(ServerPlayer player, int level, int stacks) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new AdaptationStackPacket(level, stacks));
        }
    }

    /**
     * The zone is forced to 0 when the clamped level is 0; for example, level 5 with zone 7
     * arrives as level 5, zone 3.
     */
    public static void sendFlowState(ServerPlayer player, int level, int zone) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new FlowStatePacket(level, zone));
        }
    }

    public static void sendNightEyeState(ServerPlayer player, boolean active) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NightEyeStatePacket(active));
        }
    }

    /**
     * Each argument is clamped or truncated in the LimitStatePacket constructor before sending; a
     * null recipient sends nothing.
     */
    public static void sendLimitState(ServerPlayer recipient, String stage, long sequence, int level,
            int entityId, UUID targetId, String targetName, String classification, int remainingTicks,
            int totalTicks, int pressTicks, double shield, double contribution) {
        if (recipient != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), new LimitStatePacket(stage, sequence, level,
                    entityId, targetId, targetName, classification, remainingTicks, totalTicks, pressTicks,
                    shield, contribution));
        }
    }

    public static void sendLimitOutcome(ServerPlayer recipient, String result, long playerXp,
            long masteryTenths) {
        if (recipient != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                    new LimitOutcomePacket(result, playerXp, masteryTenths));
        }
    }

    public static void sendTurningPointState(ServerPlayer recipient, boolean active,
            ResourceLocation dimension, double x, double y, double z, int remainingTicks, int cooldownTicks) {
        if (recipient == null || dimension == null) {
            return;
        }
        // The copy for other players always has cooldownTicks 0, so only the owner ever learns the
        // real cooldown.
        TurningPointStatePacket state = new TurningPointStatePacket(recipient.m_20148_(), active,
                dimension, x, y, z, remainingTicks, 0);
        // An active state goes to players tracking the owner, while an inactive state goes to
        // everyone, which also reaches players who are no longer tracking the owner.
        if (active) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> recipient), state);
        } else {
            CHANNEL.send(PacketDistributor.ALL.noArg(), state);
        }
        // Sent last, so the owner's final message holds the real cooldown even when the inactive
        // broadcast above has already reached the owner with a cooldown of 0.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                new TurningPointStatePacket(recipient.m_20148_(), active, dimension, x, y, z,
                        remainingTicks, cooldownTicks));
    }

    public static void sendPassiveCue(ServerPlayer recipient, String passiveId, int level, int data) {
        if (recipient != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                    new PassiveCuePacket(passiveId, level, data));
        }
    }

    public static void broadcastPassiveVisual(ServerPlayer owner, String passiveId, int level, int data) {
        if (owner != null) {
            // Unlike sendPassiveCue, this reaches the owner and every player tracking the owner,
            // and it carries the owner's UUID so that receivers can tell whose visual it is.
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                    new PassiveVisualStatePacket(owner.m_20148_(), passiveId, level, data));
        }
    }

    public static void sendLimitAudience(ServerPlayer recipient, boolean active,
            ServerPlayer challenger, int remainingTicks) {
        if (recipient == null) {
            return;
        }
        // When active is true but challenger is null, the three challenger fields fall back to -1,
        // null and an empty name, while remainingTicks is still sent.
        int entityId = active && challenger != null ? challenger.m_19879_() : -1;
        UUID challengerId = active && challenger != null ? challenger.m_20148_() : null;
        String name = active && challenger != null ? challenger.m_5446_().getString() : "";
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                new LimitAudiencePacket(active, entityId, challengerId, name,
                        active ? remainingTicks : 0));
    }

    /**
     * Without this call, a departed player's entries stay until allow prunes a map that has grown
     * past 1024 entries.
     */
    public static void clearPlayerRateLimits(UUID playerId) {
        if (playerId != null) {
            LAST_MUTATION.remove(playerId);
            LAST_CONFIRM.remove(playerId);
            LAST_READ.remove(playerId);
            LAST_PASSIVE_ACK.remove(playerId);
            LAST_LIMIT_INPUT.remove(playerId);
        }
    }

    /**
     * Carries no payload; the message type alone is the request.
     */
    public static final class RequestSync {
        static void encode(RequestSync packet, FriendlyByteBuf buffer) {
        }

        static RequestSync decode(FriendlyByteBuf buffer) {
            return new RequestSync();
        }

        static void handle(RequestSync packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            // A request that is too soon, or has no sender, is dropped without any reply, unlike
            // the mutation packets, which answer RATE_LIMITED.
            if (player != null && allow(player, LAST_READ, READ_RATE_MILLIS)) {
                context.enqueueWork(() -> LevelingService.INSTANCE.forceSync(player));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries one full LevelingSnapshot; no counts are written for the mastery, passive or
     * aptitude sections, so both sides must iterate MasteryIds.ALL, PassiveCatalog.all() and
     * AptitudePassiveRules.ALL with the same contents and order.
     */
    public static final class SnapshotPacket {
        private final LevelingSnapshot snapshot;
        private final boolean readOnly;

        SnapshotPacket(LevelingSnapshot snapshot, boolean readOnly) {
            this.snapshot = snapshot;
            this.readOnly = readOnly;
        }

        /**
         * Every write here has a matching read in decode at the same position; inserting a field
         * means changing both methods and PROTOCOL.
         */
        static void encode(SnapshotPacket packet, FriendlyByteBuf buffer) {
            LevelingSnapshot snapshot = packet.snapshot;
            buffer.m_130077_(snapshot.getPlayerId());
            buffer.m_130103_(snapshot.getRevision());
            buffer.m_130103_(snapshot.getPlayerExperience());
            buffer.m_130130_(snapshot.getPlayerLevel());
            buffer.m_130130_(snapshot.getPlayerCap());
            buffer.m_130130_(snapshot.getAptitudeCap());
            buffer.m_130130_(snapshot.getMasteryCap());
            buffer.m_130130_(snapshot.getEarnedEntitlement());
            writeAllocation(buffer, snapshot.getAllocation());
            for (String masteryId : MasteryIds.ALL) {
                // A missing or negative mastery experience is written as 0, and a missing or lower
                // level is written as at least 1, matching the ranges decode accepts.
                buffer.m_130103_(Math.max(0L,
                        snapshot.getMasteryExperienceTenths().getOrDefault(masteryId, 0L)));
                buffer.m_130130_(Math.max(1, snapshot.getMasteryLevels().getOrDefault(masteryId, 1)));
            }
            for (PassiveDefinition passive : PassiveCatalog.all()) {
                // A passive missing from the map is written as enabled (true); only one boolean
                // per catalog entry goes on the wire, with no id.
                buffer.writeBoolean(snapshot.getMasteryPassiveEnabled().getOrDefault(passive.getId(), true));
            }
            for (String aptitudeId : AptitudePassiveRules.ALL) {
                // A missing aptitude passive level is written as 0 and a missing enabled flag as
                // true.
                buffer.m_130130_(snapshot.getAptitudePassiveLevels().getOrDefault(aptitudeId, 0));
                buffer.writeBoolean(snapshot.getAptitudePassiveEnabled().getOrDefault(aptitudeId, true));
            }
            buffer.m_130103_(snapshot.getSurvivalStreakSeconds());
            buffer.writeBoolean(snapshot.isSurvivalActive());
            buffer.writeBoolean(snapshot.isPassivesEnabled());
            writeRecent(buffer, snapshot.getRecentPlayer());
            writeRecent(buffer, snapshot.getRecentMastery());
            buffer.m_130103_(snapshot.getPlayerExperienceIntoLevel());
            buffer.m_130103_(snapshot.getPlayerExperienceRequired());
            LevelingSnapshot.DisplayData display = snapshot.getDisplayData();
            // Display strings are capped at 64 characters for the name and 128 for the title;
            // decode uses the same caps.
            buffer.m_130072_(display.getPlayerName(), MAX_PLAYER_NAME_LENGTH);
            buffer.m_130072_(display.getEquippedTitle(), MAX_TITLE_LENGTH);
            buffer.writeDouble(display.getHealth());
            buffer.writeDouble(display.getArmor());
            buffer.writeDouble(display.getToughness());
            buffer.writeDouble(display.getMovementPercent());
            buffer.writeDouble(display.getScholarExperiencePercent());
            buffer.writeDouble(display.getLevelingHealth());
            buffer.writeDouble(display.getLevelingArmor());
            buffer.writeDouble(display.getLevelingToughness());
            buffer.writeDouble(display.getLevelingMovementPercent());
            buffer.writeDouble(display.getLevelingScholarExperiencePercent());
            buffer.m_130072_(display.getHeldItemId(), MAX_RESOURCE_ID_LENGTH);
            // The held classification is sent by its getId() string and mapped back by
            // classificationById.
            buffer.m_130072_(display.getHeldClassification().getId(), MAX_CLASSIFICATION_ID_LENGTH);
            buffer.m_130103_(snapshot.getLastReservesCooldownRemainingSeconds());
            buffer.writeBoolean(snapshot.isLastReservesArmed());
            // readOnly is appended last, after all the snapshot fields.
            buffer.writeBoolean(packet.readOnly);
        }

        /**
         * Rebuilds the snapshot while clamping each value; for example, a mastery cap of 3 becomes
         * 6, a negative revision becomes 0 and an entitlement of 200000 becomes 100000.
         */
        static SnapshotPacket decode(FriendlyByteBuf buffer) {
            UUID playerId = buffer.m_130259_();
            long revision = Math.max(0L, buffer.m_130258_());
            long playerExperience = Math.max(0L, buffer.m_130258_());
            int playerLevel = bounded(buffer.m_130242_(), 1, 1000);
            int playerCap = bounded(buffer.m_130242_(), 1, 1000);
            int aptitudeCap = bounded(buffer.m_130242_(), 1, 1000);
            int masteryCap = bounded(buffer.m_130242_(), 6, 1000);
            // The value read here is the one encode took from getEarnedEntitlement, and it is
            // passed to the snapshot constructor in the classPoints position.
            int classPoints = bounded(buffer.m_130242_(), 0, 100_000);
            // Sanitizes the allocation with the fixed cap of 1000 rather than the snapshot's own
            // aptitudeCap.
            AptitudeAllocation allocation = readAllocation(buffer, 1000);
            Map<String, Long> masteryExperience = new LinkedHashMap<>();
            Map<String, Integer> masteryLevels = new LinkedHashMap<>();
            for (String masteryId : MasteryIds.ALL) {
                masteryExperience.put(masteryId, Math.max(0L, buffer.m_130258_()));
                masteryLevels.put(masteryId, bounded(buffer.m_130242_(), 1, 1000));
            }
            Map<String, Boolean> masteryPassiveEnabled = new LinkedHashMap<>();
            for (PassiveDefinition passive : PassiveCatalog.all()) {
                masteryPassiveEnabled.put(passive.getId(), buffer.readBoolean());
            }
            Map<String, Integer> aptitudePassiveLevels = new LinkedHashMap<>();
            Map<String, Boolean> aptitudePassiveEnabled = new LinkedHashMap<>();
            for (String aptitudeId : AptitudePassiveRules.ALL) {
                // Each level is clamped to 0..AptitudePassiveRules.maxLevel for that aptitude, so
                // a level above the rule's maximum arrives at that maximum.
                aptitudePassiveLevels.put(aptitudeId, bounded(buffer.m_130242_(), 0,
                        AptitudePassiveRules.maxLevel(aptitudeId)));
                aptitudePassiveEnabled.put(aptitudeId, buffer.readBoolean());
            }
            long survivalSeconds = Math.max(0L, buffer.m_130258_());
            boolean survivalActive = buffer.readBoolean();
            boolean passivesEnabled = buffer.readBoolean();
            List<RecentProgress> recentPlayer = readRecent(buffer);
            List<RecentProgress> recentMastery = readRecent(buffer);
            long playerIntoLevel = Math.max(0L, buffer.m_130258_());
            // The required experience is raised to at least 1, while experience into the level is
            // only raised to at least 0.
            long playerRequired = Math.max(1L, buffer.m_130258_());
            String playerName = buffer.m_130136_(MAX_PLAYER_NAME_LENGTH);
            String playerTitle = buffer.m_130136_(MAX_TITLE_LENGTH);
            double displayHealth = buffer.readDouble();
            double displayArmor = buffer.readDouble();
            double displayToughness = buffer.readDouble();
            double displayMovement = buffer.readDouble();
            double displayScholar = buffer.readDouble();
            double levelingHealth = buffer.readDouble();
            double levelingArmor = buffer.readDouble();
            double levelingToughness = buffer.readDouble();
            double levelingMovement = buffer.readDouble();
            double levelingScholar = buffer.readDouble();
            String heldItemId = buffer.m_130136_(MAX_RESOURCE_ID_LENGTH);
            // A held item id that does not parse as a resource location is replaced with an empty
            // string; an empty id is left unchanged.
            if (!heldItemId.isEmpty() && ResourceLocation.m_135820_(heldItemId) == null) {
                heldItemId = "";
            }
            // An unknown classification id becomes WeaponClassification.NONE instead of causing a
            // failure.
            WeaponClassification classification = classificationById(
                    buffer.m_130136_(MAX_CLASSIFICATION_ID_LENGTH));
            long lastReservesCooldown = Math.max(0L, buffer.m_130258_());
            boolean lastReservesArmed = buffer.readBoolean();
            boolean readOnly = buffer.readBoolean();
            LevelingSnapshot.DisplayData display = new LevelingSnapshot.DisplayData(playerName, playerTitle,
                    displayHealth, displayArmor, displayToughness, displayMovement, displayScholar,
                    levelingHealth, levelingArmor, levelingToughness, levelingMovement, levelingScholar,
                    heldItemId, classification);
            return new SnapshotPacket(new LevelingSnapshot(playerId, revision, playerExperience, playerLevel,
                    playerCap, aptitudeCap, masteryCap, classPoints, allocation, masteryExperience,
                    masteryLevels, masteryPassiveEnabled, aptitudePassiveLevels, aptitudePassiveEnabled,
                    survivalSeconds, survivalActive, passivesEnabled, recentPlayer, recentMastery,
                    playerIntoLevel, playerRequired, display, lastReservesCooldown, lastReservesArmed),
                    readOnly);
        }

        static void handle(SnapshotPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // The network manager is captured on the network thread, before the work is queued,
            // and is then passed into the handler call.
            Object connection = context.getNetworkManager();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptSnapshot(packet.snapshot, packet.readOnly, connection);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * structurallyValid is false only when decode saw an out-of-range rank or one that sanitizing
     * would change; the client-side constructor always sets it to true.
     */
    public static final class AllocationPacket {
        private final AptitudeAllocation target;
        private final long expectedRevision;
        private final boolean structurallyValid;

        AllocationPacket(AptitudeAllocation target, long expectedRevision) {
            this(target, expectedRevision, true);
        }

        AllocationPacket(AptitudeAllocation target, long expectedRevision, boolean structurallyValid) {
            this.target = target;
            this.expectedRevision = expectedRevision;
            this.structurallyValid = structurallyValid;
        }

        static void encode(AllocationPacket packet, FriendlyByteBuf buffer) {
            writeAllocation(buffer, packet.target);
            // A negative revision is written as 0, and decode applies the same floor.
            buffer.m_130103_(Math.max(0L, packet.expectedRevision));
        }

        static AllocationPacket decode(FriendlyByteBuf buffer) {
            // Uses the strict reader, so a tampered rank is reported as invalid instead of being
            // silently corrected and committed.
            DecodedAllocation allocation = readClientAllocation(buffer);
            return new AllocationPacket(allocation.allocation, Math.max(0L, buffer.m_130258_()),
                    allocation.valid);
        }

        static void handle(AllocationPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            if (player == null) {
                context.setPacketHandled(true);
                return;
            }
            // A request that is too soon is still answered: sendRateLimited reports the current
            // stored revision and resyncs, all on the main thread.
            if (!allow(player, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                context.enqueueWork(() -> sendRateLimited(player));
                context.setPacketHandled(true);
                return;
            }
            context.enqueueWork(() -> {
                // A malformed allocation is never committed; the reply echoes the client's
                // expected revision and a resync follows.
                if (!packet.structurallyValid) {
                    sendTransaction(player, TransactionResult.of(TransactionResult.Status.INVALID_TARGET,
                            packet.expectedRevision));
                    LevelingService.INSTANCE.forceSync(player);
                    return;
                }
                // The transaction result is sent before forceSync, so the client sees the status
                // first and then the updated snapshot.
                TransactionResult result = LevelingService.INSTANCE.commitFreeAllocation(player, packet.target,
                        packet.expectedRevision);
                sendTransaction(player, result);
                LevelingService.INSTANCE.forceSync(player);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Shares its decoding and rate-limit map with AllocationPacket, but runs a preflight and then
     * creates a quote instead of committing.
     */
    public static final class QuoteRequestPacket {
        private final AptitudeAllocation target;
        private final long expectedRevision;
        private final boolean structurallyValid;

        QuoteRequestPacket(AptitudeAllocation target, long expectedRevision) {
            this(target, expectedRevision, true);
        }

        QuoteRequestPacket(AptitudeAllocation target, long expectedRevision, boolean structurallyValid) {
            this.target = target;
            this.expectedRevision = expectedRevision;
            this.structurallyValid = structurallyValid;
        }

        static void encode(QuoteRequestPacket packet, FriendlyByteBuf buffer) {
            writeAllocation(buffer, packet.target);
            buffer.m_130103_(Math.max(0L, packet.expectedRevision));
        }

        static QuoteRequestPacket decode(FriendlyByteBuf buffer) {
            DecodedAllocation allocation = readClientAllocation(buffer);
            return new QuoteRequestPacket(allocation.allocation, Math.max(0L, buffer.m_130258_()),
                    allocation.valid);
        }

        static void handle(QuoteRequestPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            if (player == null) {
                context.setPacketHandled(true);
                return;
            }
            if (!allow(player, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                context.enqueueWork(() -> sendRateLimited(player));
                context.setPacketHandled(true);
                return;
            }
            context.enqueueWork(() -> {
                if (!packet.structurallyValid) {
                    sendTransaction(player, TransactionResult.of(TransactionResult.Status.INVALID_TARGET,
                            packet.expectedRevision));
                    LevelingService.INSTANCE.forceSync(player);
                    return;
                }
                // The preflight result is sent as-is when it fails, so the client sees the exact
                // reason and revision from validateRespecQuoteRequest.
                TransactionResult preflight = LevelingService.INSTANCE.validateRespecQuoteRequest(
                        player, packet.target, packet.expectedRevision);
                if (!preflight.isSuccess()) {
                    sendTransaction(player, preflight);
                    LevelingService.INSTANCE.forceSync(player);
                    return;
                }
                Optional<RespecQuote> quote = LevelingService.INSTANCE.createRespecQuote(player, packet.target,
                        packet.expectedRevision);
                if (quote.isPresent()) {
                    // A successful quote gets no forceSync, since nothing has changed yet; the
                    // client must send the nonce back in a ConfirmQuotePacket.
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new QuotePacket(quote.get()));
                } else {
                    // A quote refused after a successful preflight is reported as rate limiting.
                    sendTransaction(player, TransactionResult.of(TransactionResult.Status.RATE_LIMITED,
                            preflight.getRevision()));
                    LevelingService.INSTANCE.forceSync(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Sent only from the quote-request handler, to the requesting player.
     */
    public static final class QuotePacket {
        private final RespecQuote quote;

        QuotePacket(RespecQuote quote) {
            this.quote = quote;
        }

        static void encode(QuotePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.quote.getNonce(), 64);
            buffer.m_130103_(packet.quote.getExpectedRevision());
            // Writes the server's current aptitude cap, which decode uses to sanitize the target;
            // for example, a cap of 50 makes the client re-sanitize the target ranks with 50.
            buffer.m_130130_(LevelingCommonConfig.aptitudeCap());
            writeAllocation(buffer, packet.quote.getTarget());
            buffer.m_130130_(packet.quote.getRawExperienceCost());
            buffer.m_130103_(packet.quote.getExpiresAtEpochMillis());
        }

        static QuotePacket decode(FriendlyByteBuf buffer) {
            String nonce = buffer.m_130136_(64);
            // Nonces longer than 64 characters cannot be written or read with this cap.
            long revision = Math.max(0L, buffer.m_130258_());
            int cap = bounded(buffer.m_130242_(), 1, 1000);
            AptitudeAllocation target = readAllocation(buffer, cap);
            // The lower clamp to 0 means a negative cost read from the stream arrives as 0.
            int cost = bounded(buffer.m_130242_(), 0, Integer.MAX_VALUE);
            long expiresAtEpochMillis = Math.max(0L, buffer.m_130258_());
            return new QuotePacket(new RespecQuote(nonce, revision, target, cost, expiresAtEpochMillis));
        }

        static void handle(QuotePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptRespecQuote(packet.quote);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Confirms a quote by its nonce and the revision the client expects; it uses LAST_CONFIRM, so
     * it is limited separately from mutations.
     */
    public static final class ConfirmQuotePacket {
        private final String nonce;
        private final long expectedRevision;

        ConfirmQuotePacket(String nonce, long expectedRevision) {
            this.nonce = nonce == null ? "" : nonce;
            this.expectedRevision = expectedRevision;
        }

        static void encode(ConfirmQuotePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.nonce, 64);
            buffer.m_130103_(Math.max(0L, packet.expectedRevision));
        }

        static ConfirmQuotePacket decode(FriendlyByteBuf buffer) {
            return new ConfirmQuotePacket(buffer.m_130136_(64),
                    Math.max(0L, buffer.m_130258_()));
        }

        static void handle(ConfirmQuotePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            if (player == null) {
                context.setPacketHandled(true);
                return;
            }
            if (!allow(player, LAST_CONFIRM, CONFIRM_RATE_MILLIS)) {
                context.enqueueWork(() -> sendRateLimited(player));
                context.setPacketHandled(true);
                return;
            }
            context.enqueueWork(() -> {
                // Whatever confirmRespec returns, success or failure, the result is sent and a
                // resync follows.
                TransactionResult result = LevelingService.INSTANCE.confirmRespec(player, packet.nonce,
                        packet.expectedRevision);
                sendTransaction(player, result);
                LevelingService.INSTANCE.forceSync(player);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries a status and revision from the server to the client.
     */
    public static final class TransactionPacket {
        private final TransactionResult.Status status;
        private final long revision;

        TransactionPacket(TransactionResult.Status status, long revision) {
            this.status = status;
            this.revision = revision;
        }

        static void encode(TransactionPacket packet, FriendlyByteBuf buffer) {
            // The status goes on the wire by its enum name, capped at 48 characters, so renaming a
            // constant changes the protocol.
            buffer.m_130072_(packet.status.name(), 48);
            buffer.m_130103_(Math.max(0L, packet.revision));
        }

        static TransactionPacket decode(FriendlyByteBuf buffer) {
            TransactionResult.Status status;
            try {
                // A name the receiving enum does not know becomes INVALID_TARGET instead of
                // failing the decode.
                status = TransactionResult.Status.valueOf(buffer.m_130136_(48));
            } catch (IllegalArgumentException exception) {
                status = TransactionResult.Status.INVALID_TARGET;
            }
            return new TransactionPacket(status, Math.max(0L, buffer.m_130258_()));
        }

        static void handle(TransactionPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptTransaction(packet.status, packet.revision);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * The target string is either a UUID in text form or a player name, and is resolved by
     * findOnline on the server.
     */
    public static final class InspectRequestPacket {
        private final String target;

        InspectRequestPacket(String target) {
            this.target = target == null ? "" : target;
        }

        static void encode(InspectRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.target, 64);
        }

        static InspectRequestPacket decode(FriendlyByteBuf buffer) {
            return new InspectRequestPacket(buffer.m_130136_(64));
        }

        static void handle(InspectRequestPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer viewer = context.getSender();
            if (viewer == null) {
                context.setPacketHandled(true);
                return;
            }
            // Permission is checked before the rate limit, so a denied request does not use up the
            // viewer's LAST_READ slot; both refusal replies carry revision 0.
            if (!viewer.m_20310_(LevelingCommonConfig.INSPECT_PERMISSION.get())) {
                context.enqueueWork(() -> sendTransaction(viewer, TransactionResult.of(
                        TransactionResult.Status.PERMISSION_DENIED, 0L)));
                context.setPacketHandled(true);
                return;
            }
            if (!allow(viewer, LAST_READ, READ_RATE_MILLIS)) {
                context.enqueueWork(() -> sendTransaction(viewer, TransactionResult.of(
                        TransactionResult.Status.RATE_LIMITED, 0L)));
                context.setPacketHandled(true);
                return;
            }
            context.enqueueWork(() -> {
                // The lookup runs inside the queued work, on the main thread; an offline or
                // unknown target, or one without a snapshot, is answered with NO_DATA.
                ServerPlayer online = findOnline(viewer, packet.target);
                Optional<LevelingSnapshot> snapshot = online == null
                        ? Optional.empty() : LevelingService.INSTANCE.getSnapshot(online.m_20148_());
                if (snapshot.isPresent()) {
                    sendInspectSnapshot(viewer, snapshot.get());
                } else {
                    sendTransaction(viewer, TransactionResult.of(TransactionResult.Status.NO_DATA, 0L));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * One message type carries three operations: a full replace list, a single-entry update, or
     * the removal of one UUID.
     */
    public static final class PublicLevelsPacket {
        /**
         * The operation codes go on the wire as a single byte, and decode rejects any other value.
         */
        private static final int REPLACE = 0;
        private static final int UPDATE = 1;
        private static final int REMOVE = 2;

        private final int operation;
        private final Map<UUID, Integer> levels;
        private final UUID removedPlayer;

        private PublicLevelsPacket(int operation, Map<UUID, Integer> levels, UUID removedPlayer) {
            this.operation = operation;
            this.levels = levels;
            this.removedPlayer = removedPlayer;
        }

        /**
         * Null keys are skipped, null levels become 1, every level is clamped to 1..1000, and
         * copying stops at 512 entries.
         */
        static PublicLevelsPacket replace(Map<UUID, Integer> levels) {
            Map<UUID, Integer> copy = new LinkedHashMap<>();
            if (levels != null) {
                for (Map.Entry<UUID, Integer> entry : levels.entrySet()) {
                    if (copy.size() >= MAX_PUBLIC_LEVELS) {
                        break;
                    }
                    if (entry.getKey() != null) {
                        copy.put(entry.getKey(), bounded(entry.getValue() == null ? 1 : entry.getValue(),
                                1, 1000));
                    }
                }
            }
            return new PublicLevelsPacket(REPLACE, copy, null);
        }

        /**
         * Builds a one-entry map, which satisfies decode's rule that an UPDATE must carry exactly
         * one entry.
         */
        static PublicLevelsPacket update(UUID playerId, int level) {
            Map<UUID, Integer> value = new LinkedHashMap<>();
            value.put(playerId, bounded(level, 1, 1000));
            return new PublicLevelsPacket(UPDATE, value, null);
        }

        static PublicLevelsPacket remove(UUID playerId) {
            return new PublicLevelsPacket(REMOVE, Collections.emptyMap(), playerId);
        }

        /**
         * Writes the operation byte; a REMOVE then carries only the UUID, while the other two
         * write a count followed by UUID and level pairs.
         */
        static void encode(PublicLevelsPacket packet, FriendlyByteBuf buffer) {
            buffer.writeByte(packet.operation);
            if (packet.operation == REMOVE) {
                buffer.m_130077_(packet.removedPlayer);
                return;
            }
            buffer.m_130130_(packet.levels.size());
            for (Map.Entry<UUID, Integer> entry : packet.levels.entrySet()) {
                buffer.m_130077_(entry.getKey());
                buffer.m_130130_(bounded(entry.getValue(), 1, 1000));
            }
        }

        static PublicLevelsPacket decode(FriendlyByteBuf buffer) {
            int operation = buffer.readUnsignedByte();
            if (operation == REMOVE) {
                // Builds the packet through the same remove factory the server uses, so the levels
                // map is empty.
                return remove(buffer.m_130259_());
            }
            if (operation != REPLACE && operation != UPDATE) {
                throw new IllegalArgumentException("Unknown public-level operation");
            }
            int count = buffer.m_130242_();
            // Rejects a negative count, more than 512 entries, or an UPDATE whose count is not
            // exactly 1; throwing here aborts the decode instead of letting the stream drift out
            // of alignment.
            if (count < 0 || count > MAX_PUBLIC_LEVELS || (operation == UPDATE && count != 1)) {
                throw new IllegalArgumentException("Invalid public-level count");
            }
            Map<UUID, Integer> levels = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                levels.put(buffer.m_130259_(), bounded(buffer.m_130242_(), 1, 1000));
            }
            return new PublicLevelsPacket(operation, levels, null);
        }

        /**
         * REMOVE calls removePublicLevel, and the other two operations call acceptPublicLevels,
         * with replaceAll true only for REPLACE.
         */
        static void handle(PublicLevelsPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler == null) {
                    return;
                }
                if (packet.operation == REMOVE) {
                    handler.removePublicLevel(packet.removedPlayer);
                } else {
                    handler.acceptPublicLevels(packet.levels, packet.operation == REPLACE);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries the balance parameters plus the vitality passive requirements and the knockback
     * resistance cap.
     */
    public static final class ServerRulesPacket {
        private final BalanceParameters.Snapshot snapshot;
        private final boolean handMiningEnabled;
        private final Map<String, List<Integer>> vitalityRequirements;
        private final double finalKnockbackResistanceCap;

        private ServerRulesPacket(BalanceParameters.Snapshot snapshot, boolean handMiningEnabled,
                Map<String, List<Integer>> vitalityRequirements,
                double finalKnockbackResistanceCap) {
            this.snapshot = snapshot;
            this.handMiningEnabled = handMiningEnabled;
            this.vitalityRequirements = vitalityRequirements;
            this.finalKnockbackResistanceCap = finalKnockbackResistanceCap;
        }

        /**
         * Builds one list per aptitude holding the required player level for passive levels 1 to
         * maxLevel; for a maxLevel of 3 the list holds three values.
         */
        static ServerRulesPacket current() {
            Map<String, List<Integer>> requirements = new LinkedHashMap<>();
            for (String aptitudeId : AptitudePassiveRules.ALL) {
                List<Integer> values = new ArrayList<>();
                for (int level = 1; level <= AptitudePassiveRules.maxLevel(aptitudeId); level++) {
                    values.add(LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                            aptitudeId, level));
                }
                requirements.put(aptitudeId, values);
            }
            // Hand mining is reported as enabled only when both PASSIVES_ENABLED and
            // HAND_MINING_ENABLED are true.
            return new ServerRulesPacket(BalanceParameters.get(),
                    LevelingCommonConfig.PASSIVES_ENABLED.get()
                            && LevelingCommonConfig.HAND_MINING_ENABLED.get(), requirements,
                    LevelingCommonConfig.FINAL_KNOCKBACK_RESISTANCE_CAP.get());
        }

        /**
         * Writes the balance fields in the exact order decode reads them; per-aptitude caps are
         * written in AptitudeIds.ALL order, with a missing cap sent as 0.
         */
        static void encode(ServerRulesPacket packet, FriendlyByteBuf buffer) {
            BalanceParameters.Snapshot value = packet.snapshot;
            buffer.writeDouble(value.playerCoefficient);
            buffer.writeDouble(value.playerExponent);
            buffer.m_130130_(value.playerRounding);
            buffer.writeBoolean(value.longProgressionMode);
            buffer.writeDouble(value.masteryCoefficient);
            buffer.writeDouble(value.masteryExponent);
            buffer.m_130130_(value.masteryRounding);
            buffer.m_130130_(value.canonicalAptitudeCap);
            for (String aptitudeId : AptitudeIds.ALL) {
                buffer.m_130130_(value.branchCaps.getOrDefault(aptitudeId, 0));
            }
            // The decoder reads exactly six milestones, so canonicalMilestones must hold six
            // entries for the rest of the stream to stay aligned.
            for (Integer milestone : value.canonicalMilestones) {
                buffer.m_130130_(milestone);
            }
            // The effect and passive value lists are written in the order of their key lists, with
            // no keys on the wire, so both sides need identical key lists.
            for (String key : BalanceParameters.APTITUDE_EFFECT_KEYS) {
                buffer.writeDouble(value.aptitude(key));
            }
            for (String key : BalanceParameters.PASSIVE_VALUE_KEYS) {
                buffer.writeDouble(value.passive(key));
            }
            buffer.writeBoolean(packet.handMiningEnabled);
            for (String aptitudeId : AptitudePassiveRules.ALL) {
                List<Integer> requirements = packet.vitalityRequirements.get(aptitudeId);
                // Writes exactly maxLevel values per aptitude, which matches how current() builds
                // each list.
                for (int index = 0; index < AptitudePassiveRules.maxLevel(aptitudeId); index++) {
                    buffer.m_130130_(requirements.get(index));
                }
            }
            buffer.writeDouble(packet.finalKnockbackResistanceCap);
        }

        /**
         * Decodes the balance numbers without any clamping and passes them to
         * BalanceParameters.create; only the vitality requirements are clamped here.
         */
        static ServerRulesPacket decode(FriendlyByteBuf buffer) {
            double playerCoefficient = buffer.readDouble();
            double playerExponent = buffer.readDouble();
            int playerRounding = buffer.m_130242_();
            boolean longProgressionMode = buffer.readBoolean();
            double masteryCoefficient = buffer.readDouble();
            double masteryExponent = buffer.readDouble();
            int masteryRounding = buffer.m_130242_();
            int nominalCap = buffer.m_130242_();
            Map<String, Integer> branchCaps = new LinkedHashMap<>();
            for (String aptitudeId : AptitudeIds.ALL) {
                branchCaps.put(aptitudeId, buffer.m_130242_());
            }
            java.util.List<Integer> milestones = new java.util.ArrayList<>();
            for (int index = 0; index < 6; index++) {
                milestones.add(buffer.m_130242_());
            }
            Map<String, Double> aptitudeEffects = new LinkedHashMap<>();
            for (String key : BalanceParameters.APTITUDE_EFFECT_KEYS) {
                aptitudeEffects.put(key, buffer.readDouble());
            }
            Map<String, Double> passiveValues = new LinkedHashMap<>();
            for (String key : BalanceParameters.PASSIVE_VALUE_KEYS) {
                passiveValues.put(key, buffer.readDouble());
            }
            boolean handMiningEnabled = buffer.readBoolean();
            Map<String, List<Integer>> vitalityRequirements = new LinkedHashMap<>();
            for (String aptitudeId : AptitudePassiveRules.ALL) {
                List<Integer> values = new ArrayList<>();
                for (int index = 0; index < AptitudePassiveRules.maxLevel(aptitudeId); index++) {
                    // Each requirement is clamped to 1..1000 as it is read.
                    values.add(bounded(buffer.m_130242_(), 1, 1000));
                }
                vitalityRequirements.put(aptitudeId, values);
            }
            double finalKnockbackResistanceCap = buffer.readDouble();
            BalanceParameters.Snapshot snapshot = BalanceParameters.create(playerCoefficient,
                    playerExponent, playerRounding, masteryCoefficient, masteryExponent,
                    masteryRounding, nominalCap, branchCaps, milestones, aptitudeEffects,
                    passiveValues, longProgressionMode);
            return new ServerRulesPacket(snapshot, handMiningEnabled, vitalityRequirements,
                    finalKnockbackResistanceCap);
        }

        static void handle(ServerRulesPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    // Calls both callbacks in order, rules first and then vitality rules, in one
                    // queued task.
                    handler.acceptServerRules(packet.snapshot, packet.handMiningEnabled);
                    handler.acceptVitalityRules(packet.vitalityRequirements,
                            packet.finalKnockbackResistanceCap);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-bound request to toggle or upgrade one vitality passive at an expected revision.
     */
    public static final class VitalityPassiveActionPacket {
        private final String passiveId;
        private final VitalityPassiveAction action;
        private final long expectedRevision;

        VitalityPassiveActionPacket(String passiveId, VitalityPassiveAction action,
                long expectedRevision) {
            this.passiveId = passiveId == null ? "" : passiveId;
            this.action = action == null ? VitalityPassiveAction.UPGRADE : action;
            this.expectedRevision = Math.max(0L, expectedRevision);
        }

        static void encode(VitalityPassiveActionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.passiveId, MAX_PASSIVE_ID_LENGTH);
            // The action goes on the wire as an unsigned byte network id, which byNetworkId maps
            // back on the server.
            buffer.writeByte(packet.action.getNetworkId());
            buffer.m_130103_(packet.expectedRevision);
        }

        static VitalityPassiveActionPacket decode(FriendlyByteBuf buffer) {
            return new VitalityPassiveActionPacket(
                    buffer.m_130136_(MAX_PASSIVE_ID_LENGTH),
                    VitalityPassiveAction.byNetworkId(buffer.readUnsignedByte()),
                    buffer.m_130258_());
        }

        static void handle(VitalityPassiveActionPacket packet,
                Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            // Unlike the other mutation packets, the sender and rate-limit checks run inside the
            // queued work, and a null sender causes no reply at all.
            context.enqueueWork(() -> {
                TransactionResult result;
                // A request that is too soon is answered with RATE_LIMITED and the client's own
                // expected revision, not the stored one.
                if (player == null || !allow(player, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                    result = TransactionResult.of(TransactionResult.Status.RATE_LIMITED,
                            packet.expectedRevision);
                } else {
                    result = LevelingService.INSTANCE.changeVitalityPassive(player,
                            packet.passiveId, packet.action, packet.expectedRevision);
                }
                if (player != null) {
                    sendTransaction(player, result);
                    // A resync follows only on success, whereas the allocation and confirm paths
                    // resync after every result.
                    if (result.isSuccess()) {
                        LevelingService.INSTANCE.forceSync(player);
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries the map from item id to weapon classification that is sent to clients.
     */
    public static final class ClassificationOverridesPacket {
        private final Map<ResourceLocation, WeaponClassification> overrides;

        /**
         * Null keys or values are skipped, copying stops at 2048 entries, and the result is
         * wrapped unmodifiable, so changes to the caller's map do not reach the packet.
         */
        ClassificationOverridesPacket(Map<ResourceLocation, WeaponClassification> overrides) {
            Map<ResourceLocation, WeaponClassification> copy = new LinkedHashMap<>();
            if (overrides != null) {
                for (Map.Entry<ResourceLocation, WeaponClassification> entry : overrides.entrySet()) {
                    if (copy.size() >= MAX_CLASSIFICATION_OVERRIDES) {
                        break;
                    }
                    if (entry.getKey() != null && entry.getValue() != null) {
                        copy.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            this.overrides = Collections.unmodifiableMap(copy);
        }

        static void encode(ClassificationOverridesPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.overrides.size());
            for (Map.Entry<ResourceLocation, WeaponClassification> entry
                    : packet.overrides.entrySet()) {
                buffer.m_130072_(entry.getKey().toString(), MAX_RESOURCE_ID_LENGTH);
                // Classifications are sent by enum name, capped at 32 characters, so the client's
                // enum must hold the same constant names.
                buffer.m_130072_(entry.getValue().name(), 32);
            }
        }

        static ClassificationOverridesPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            // Throws on a bad count, because clamping it would leave the following pairs unread.
            if (count < 0 || count > MAX_CLASSIFICATION_OVERRIDES) {
                throw new IllegalArgumentException("Invalid classification override count");
            }
            Map<ResourceLocation, WeaponClassification> overrides = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                ResourceLocation id = ResourceLocation.m_135820_(
                        buffer.m_130136_(MAX_RESOURCE_ID_LENGTH));
                WeaponClassification classification;
                try {
                    // Both strings are read before either is validated, and an unknown name or an
                    // unparseable id aborts the whole decode.
                    classification = WeaponClassification.valueOf(buffer.m_130136_(32));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException("Invalid weapon classification", exception);
                }
                if (id == null) {
                    throw new IllegalArgumentException("Invalid classification item id");
                }
                overrides.put(id, classification);
            }
            return new ClassificationOverridesPacket(overrides);
        }

        static void handle(ClassificationOverridesPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptClassificationOverrides(packet.overrides);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries up to four passive ids that are waiting for the client to acknowledge them.
     */
    public static final class PendingPassiveUnlocksPacket {
        private final List<String> passiveIds;

        PendingPassiveUnlocksPacket(List<String> passiveIds) {
            List<String> copy = new ArrayList<>();
            if (passiveIds != null) {
                for (String passiveId : passiveIds) {
                    if (copy.size() >= MAX_PENDING_PASSIVE_BATCH) {
                        break;
                    }
                    // Keeps only non-null ids of at most 128 characters that parse as resource
                    // locations, up to four in total.
                    if (passiveId != null && passiveId.length() <= MAX_PASSIVE_ID_LENGTH
                            && ResourceLocation.m_135820_(passiveId) != null) {
                        copy.add(passiveId);
                    }
                }
            }
            this.passiveIds = Collections.unmodifiableList(copy);
        }

        static void encode(PendingPassiveUnlocksPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.passiveIds.size());
            for (String passiveId : packet.passiveIds) {
                buffer.m_130072_(passiveId, MAX_PASSIVE_ID_LENGTH);
            }
        }

        static PendingPassiveUnlocksPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            // Rejects a bad count or an invalid id by throwing, instead of skipping it the way the
            // constructor does.
            if (count < 0 || count > MAX_PENDING_PASSIVE_BATCH) {
                throw new IllegalArgumentException("Invalid pending passive count");
            }
            List<String> passiveIds = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                String passiveId = buffer.m_130136_(MAX_PASSIVE_ID_LENGTH);
                if (ResourceLocation.m_135820_(passiveId) == null) {
                    throw new IllegalArgumentException("Invalid passive ID");
                }
                passiveIds.add(passiveId);
            }
            return new PendingPassiveUnlocksPacket(passiveIds);
        }

        static void handle(PendingPassiveUnlocksPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                // An empty batch is not forwarded to the handler.
                if (handler != null && !packet.passiveIds.isEmpty()) {
                    handler.acceptPendingPassiveUnlocks(packet.passiveIds);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Echoes unlock ids back to the server; its constructor filters exactly like
     * PendingPassiveUnlocksPacket's.
     */
    public static final class PassiveUnlockAckPacket {
        private final List<String> passiveIds;

        PassiveUnlockAckPacket(List<String> passiveIds) {
            List<String> copy = new ArrayList<>();
            if (passiveIds != null) {
                for (String passiveId : passiveIds) {
                    if (copy.size() >= MAX_PENDING_PASSIVE_BATCH) {
                        break;
                    }
                    if (passiveId != null && passiveId.length() <= MAX_PASSIVE_ID_LENGTH
                            && ResourceLocation.m_135820_(passiveId) != null) {
                        copy.add(passiveId);
                    }
                }
            }
            this.passiveIds = Collections.unmodifiableList(copy);
        }

        static void encode(PassiveUnlockAckPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.passiveIds.size());
            for (String passiveId : packet.passiveIds) {
                buffer.m_130072_(passiveId, MAX_PASSIVE_ID_LENGTH);
            }
        }

        static PassiveUnlockAckPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            if (count < 0 || count > MAX_PENDING_PASSIVE_BATCH) {
                throw new IllegalArgumentException("Invalid passive acknowledgement count");
            }
            List<String> passiveIds = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                String passiveId = buffer.m_130136_(MAX_PASSIVE_ID_LENGTH);
                if (ResourceLocation.m_135820_(passiveId) == null) {
                    throw new IllegalArgumentException("Invalid passive ID");
                }
                passiveIds.add(passiveId);
            }
            return new PassiveUnlockAckPacket(passiveIds);
        }

        static void handle(PassiveUnlockAckPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            // Drops the packet without a reply; because the rate check comes last, a null sender
            // or an empty list does not use up a LAST_PASSIVE_ACK slot.
            if (player == null || packet.passiveIds.isEmpty()
                    || !allow(player, LAST_PASSIVE_ACK, PASSIVE_ACK_RATE_MILLIS)) {
                context.setPacketHandled(true);
                return;
            }
            // The batch limit is passed along to LevelingService together with the ids.
            context.enqueueWork(() -> LevelingService.INSTANCE.acknowledgePassiveNotifications(
                    player, packet.passiveIds, MAX_PENDING_PASSIVE_BATCH));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries no payload; it asks the client to open the leveling screen.
     */
    public static final class OpenScreenPacket {
        static void encode(OpenScreenPacket packet, FriendlyByteBuf buffer) {
        }

        static OpenScreenPacket decode(FriendlyByteBuf buffer) {
            return new OpenScreenPacket();
        }

        static void handle(OpenScreenPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptOpenRequest();
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class MeditationRequestPacket {
        private final boolean active;

        MeditationRequestPacket(boolean active) {
            this.active = active;
        }

        static void encode(MeditationRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
        }

        static MeditationRequestPacket decode(FriendlyByteBuf buffer) {
            return new MeditationRequestPacket(buffer.readBoolean());
        }

        /**
         * Not rate-limited; each request from a known sender is queued for MeditationStateTracker.
         */
        static void handle(MeditationRequestPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                context.enqueueWork(() -> MeditationStateTracker.INSTANCE.set(player, packet.active));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries a player's meditation flag and start time; the constructor floors the start time at
     * 0 on both the sending and receiving side.
     */
    public static final class MeditationStatePacket {
        private final UUID playerId;
        private final boolean active;
        private final long startedAtGameTime;

        MeditationStatePacket(UUID playerId, boolean active, long startedAtGameTime) {
            this.playerId = playerId;
            this.active = active;
            this.startedAtGameTime = Math.max(0L, startedAtGameTime);
        }

        static void encode(MeditationStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130077_(packet.playerId);
            buffer.writeBoolean(packet.active);
            buffer.m_130103_(packet.startedAtGameTime);
        }

        static MeditationStatePacket decode(FriendlyByteBuf buffer) {
            return new MeditationStatePacket(buffer.m_130259_(), buffer.readBoolean(),
                    buffer.m_130258_());
        }

        static void handle(MeditationStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptMeditationState(packet.playerId, packet.active,
                            packet.startedAtGameTime);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries no payload; it asks the client to close the leveling screen.
     */
    public static final class CloseLevelingScreenPacket {
        CloseLevelingScreenPacket() { }

        static void encode(CloseLevelingScreenPacket packet, FriendlyByteBuf buffer) { }

        static CloseLevelingScreenPacket decode(FriendlyByteBuf buffer) {
            return new CloseLevelingScreenPacket();
        }

        static void handle(CloseLevelingScreenPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLevelingScreenClose();
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class AdaptationStackPacket {
        private final int level;
        private final int stacks;

        /**
         * Clamping in the constructor applies to both outgoing and decoded values; for example,
         * level 12 with stacks 0 becomes level 10 with stacks 1.
         */
        AdaptationStackPacket(int level, int stacks) {
            this.level = bounded(level, 1, 10);
            this.stacks = bounded(stacks, 1, 3);
        }

        static void encode(AdaptationStackPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.level);
            buffer.m_130130_(packet.stacks);
        }

        static AdaptationStackPacket decode(FriendlyByteBuf buffer) {
            return new AdaptationStackPacket(buffer.m_130242_(), buffer.m_130242_());
        }

        static void handle(AdaptationStackPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptAdaptationStack(packet.level, packet.stacks);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class FlowStatePacket {
        private final int level;
        private final int zone;

        FlowStatePacket(int level, int zone) {
            this.level = bounded(level, 0, 10);
            // A level of 0 always forces the zone to 0; for example, (0, 2) becomes (0, 0) and (5,
            // 7) becomes (5, 3).
            this.zone = this.level <= 0 ? 0 : bounded(zone, 0, 3);
        }

        static void encode(FlowStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.level);
            buffer.m_130130_(packet.zone);
        }

        static FlowStatePacket decode(FriendlyByteBuf buffer) {
            return new FlowStatePacket(buffer.m_130242_(), buffer.m_130242_());
        }

        static void handle(FlowStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptFlowState(packet.level, packet.zone);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries one active flag to the client.
     */
    public static final class NightEyeStatePacket {
        private final boolean active;

        NightEyeStatePacket(boolean active) {
            this.active = active;
        }

        static void encode(NightEyeStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
        }

        static NightEyeStatePacket decode(FriendlyByteBuf buffer) {
            return new NightEyeStatePacket(buffer.readBoolean());
        }

        static void handle(NightEyeStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptNightEyeState(packet.active);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class LimitSneakInputPacket {
        private final long nonce;
        private final boolean pressed;
        private final boolean limitMenuOpen;

        LimitSneakInputPacket(long nonce, boolean pressed, boolean limitMenuOpen) {
            this.nonce = Math.max(0L, nonce);
            this.pressed = pressed;
            this.limitMenuOpen = limitMenuOpen;
        }

        static void encode(LimitSneakInputPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130103_(packet.nonce);
            buffer.writeBoolean(packet.pressed);
            buffer.writeBoolean(packet.limitMenuOpen);
        }

        static LimitSneakInputPacket decode(FriendlyByteBuf buffer) {
            return new LimitSneakInputPacket(buffer.m_130258_(), buffer.readBoolean(), buffer.readBoolean());
        }

        static void handle(LimitSneakInputPacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer player = context.getSender();
            // A 25 ms limit on its own map; inputs that arrive faster, or without a sender, are
            // dropped without a reply.
            if (player != null && allow(player, LAST_LIMIT_INPUT, 25L)) {
                context.enqueueWork(() -> LimitBreakerHandler.acceptSneakInput(player, packet.nonce,
                        packet.pressed, packet.limitMenuOpen));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Describes the current limit-break state shown to the player.
     */
    public static final class LimitStatePacket {
        private final String stage;
        private final long sequence;
        private final int level;
        private final int entityId;
        private final UUID targetId;
        private final String targetName;
        private final String classification;
        private final int remainingTicks;
        private final int totalTicks;
        private final int pressTicks;
        private final double shield;
        private final double contribution;

        /**
         * Every field is bounded here, so the same limits hold on both sides; for example, a NaN
         * shield becomes 0 and a contribution of 1.5 becomes 1.0.
         */
        LimitStatePacket(String stage, long sequence, int level, int entityId, UUID targetId,
                String targetName, String classification, int remainingTicks, int totalTicks,
                int pressTicks, double shield, double contribution) {
            // Strings are truncated to the same caps encode uses (32, 128 and 16), so the writes
            // cannot exceed their limits.
            this.stage = safeText(stage, 32);
            this.sequence = Math.max(0L, sequence);
            this.level = bounded(level, 0, 10);
            this.entityId = Math.max(-1, entityId);
            this.targetId = targetId;
            this.targetName = safeText(targetName, 128);
            this.classification = safeText(classification, 16);
            this.remainingTicks = bounded(remainingTicks, 0, 1_000_000);
            this.totalTicks = bounded(totalTicks, 0, 10_000);
            this.pressTicks = bounded(pressTicks, 0, 25);
            this.shield = finite(shield, 1_000_000.0);
            this.contribution = finite(contribution, 1.0);
        }

        static void encode(LimitStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.stage, 32);
            buffer.m_130103_(packet.sequence);
            buffer.m_130130_(packet.level);
            buffer.writeInt(packet.entityId);
            // A presence flag comes before the optional targetId, and decode reads the flag to
            // decide whether a UUID follows.
            buffer.writeBoolean(packet.targetId != null);
            if (packet.targetId != null) {
                buffer.m_130077_(packet.targetId);
            }
            buffer.m_130072_(packet.targetName, 128);
            buffer.m_130072_(packet.classification, 16);
            buffer.m_130130_(packet.remainingTicks);
            buffer.m_130130_(packet.totalTicks);
            buffer.m_130130_(packet.pressTicks);
            buffer.writeDouble(packet.shield);
            buffer.writeDouble(packet.contribution);
        }

        static LimitStatePacket decode(FriendlyByteBuf buffer) {
            String stage = buffer.m_130136_(32);
            long sequence = buffer.m_130258_();
            int level = buffer.m_130242_();
            int entityId = buffer.readInt();
            UUID targetId = buffer.readBoolean() ? buffer.m_130259_() : null;
            // Relies on Java evaluating arguments left to right, so the remaining reads happen in
            // the order encode wrote them.
            return new LimitStatePacket(stage, sequence, level, entityId, targetId,
                    buffer.m_130136_(128), buffer.m_130136_(16), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble());
        }

        static void handle(LimitStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitState(packet.stage, packet.sequence, packet.level, packet.entityId,
                            packet.targetId, packet.targetName, packet.classification,
                            packet.remainingTicks, packet.totalTicks, packet.pressTicks,
                            packet.shield, packet.contribution);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class LimitOutcomePacket {
        private final String result;
        private final long playerXp;
        private final long masteryTenths;

        /**
         * The result text is truncated to 32 characters, and negative experience amounts become 0.
         */
        LimitOutcomePacket(String result, long playerXp, long masteryTenths) {
            this.result = safeText(result, 32);
            this.playerXp = Math.max(0L, playerXp);
            this.masteryTenths = Math.max(0L, masteryTenths);
        }

        static void encode(LimitOutcomePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.result, 32);
            buffer.m_130103_(packet.playerXp);
            buffer.m_130103_(packet.masteryTenths);
        }

        static LimitOutcomePacket decode(FriendlyByteBuf buffer) {
            return new LimitOutcomePacket(buffer.m_130136_(32), buffer.m_130258_(), buffer.m_130258_());
        }

        static void handle(LimitOutcomePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitOutcome(packet.result, packet.playerXp, packet.masteryTenths);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Describes a turning-point marker: its owner, location and tick counters.
     */
    public static final class TurningPointStatePacket {
        private final UUID ownerId;
        private final boolean active;
        private final ResourceLocation dimension;
        private final double x;
        private final double y;
        private final double z;
        private final int remainingTicks;
        private final int cooldownTicks;

        TurningPointStatePacket(UUID ownerId, boolean active, ResourceLocation dimension,
                double x, double y, double z, int remainingTicks, int cooldownTicks) {
            this.ownerId = ownerId;
            this.active = active;
            // A null dimension falls back to the overworld id, so encode always has a value to
            // write.
            this.dimension = dimension == null
                    ? new ResourceLocation("minecraft", "overworld") : dimension;
            // Coordinates are limited to plus or minus 30,000,000, with non-finite values becoming
            // 0.
            this.x = finiteCoordinate(x);
            this.y = finiteCoordinate(y);
            this.z = finiteCoordinate(z);
            // remainingTicks is limited to 0..24000 and cooldownTicks to 0..72000.
            this.remainingTicks = bounded(remainingTicks, 0, 24_000);
            this.cooldownTicks = bounded(cooldownTicks, 0, 72_000);
        }

        static void encode(TurningPointStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130077_(packet.ownerId);
            buffer.writeBoolean(packet.active);
            buffer.m_130085_(packet.dimension);
            buffer.writeDouble(packet.x);
            buffer.writeDouble(packet.y);
            buffer.writeDouble(packet.z);
            buffer.m_130130_(packet.remainingTicks);
            buffer.m_130130_(packet.cooldownTicks);
        }

        static TurningPointStatePacket decode(FriendlyByteBuf buffer) {
            return new TurningPointStatePacket(buffer.m_130259_(), buffer.readBoolean(),
                    buffer.m_130281_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.m_130242_(), buffer.m_130242_());
        }

        static void handle(TurningPointStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptTurningPointState(packet.ownerId, packet.active, packet.dimension,
                            packet.x, packet.y, packet.z, packet.remainingTicks, packet.cooldownTicks);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class PassiveCuePacket {
        private final String passiveId;
        private final int level;
        private final int data;

        PassiveCuePacket(String passiveId, int level, int data) {
            // Truncated to 48 characters to match the cap used in encode and decode; level is
            // clamped to 0..10 and data to 0..24000.
            this.passiveId = safeText(passiveId, 48);
            this.level = bounded(level, 0, 10);
            this.data = bounded(data, 0, 24_000);
        }

        static void encode(PassiveCuePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.passiveId, 48);
            buffer.m_130130_(packet.level);
            buffer.m_130130_(packet.data);
        }

        static PassiveCuePacket decode(FriendlyByteBuf buffer) {
            return new PassiveCuePacket(buffer.m_130136_(48), buffer.m_130242_(), buffer.m_130242_());
        }

        static void handle(PassiveCuePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptPassiveCue(packet.passiveId, packet.level, packet.data);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class PassiveVisualStatePacket {
        private final UUID ownerId;
        private final String passiveId;
        private final int level;
        private final int data;

        PassiveVisualStatePacket(UUID ownerId, String passiveId, int level, int data) {
            this.ownerId = ownerId;
            // Uses a 32-character cap, shorter than PassiveCuePacket's 48, so the same id can
            // arrive truncated here but whole in a cue.
            this.passiveId = safeText(passiveId, 32);
            this.level = bounded(level, 0, 10);
            this.data = bounded(data, 0, 24_000);
        }

        static void encode(PassiveVisualStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130077_(packet.ownerId);
            buffer.m_130072_(packet.passiveId, 32);
            buffer.m_130130_(packet.level);
            buffer.m_130130_(packet.data);
        }

        static PassiveVisualStatePacket decode(FriendlyByteBuf buffer) {
            return new PassiveVisualStatePacket(buffer.m_130259_(), buffer.m_130136_(32),
                    buffer.m_130242_(), buffer.m_130242_());
        }

        static void handle(PassiveVisualStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptPassiveVisualState(packet.ownerId, packet.passiveId,
                            packet.level, packet.data);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Tells a player about an active limit challenge by another player, or that it has ended.
     */
    public static final class LimitAudiencePacket {
        private final boolean active;
        private final int challengerEntityId;
        private final UUID challengerId;
        private final String challengerName;
        private final int remainingTicks;

        LimitAudiencePacket(boolean active, int challengerEntityId, UUID challengerId,
                String challengerName, int remainingTicks) {
            this.active = active;
            // Entity ids below -1 are raised to -1, the value used when there is no challenger;
            // remainingTicks is limited to 0..10000.
            this.challengerEntityId = Math.max(-1, challengerEntityId);
            this.challengerId = challengerId;
            this.challengerName = safeText(challengerName, 64);
            this.remainingTicks = bounded(remainingTicks, 0, 10_000);
        }

        static void encode(LimitAudiencePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.writeInt(packet.challengerEntityId);
            // Like LimitStatePacket, it writes a presence flag before the optional UUID.
            buffer.writeBoolean(packet.challengerId != null);
            if (packet.challengerId != null) {
                buffer.m_130077_(packet.challengerId);
            }
            buffer.m_130072_(packet.challengerName, 64);
            buffer.m_130130_(packet.remainingTicks);
        }

        static LimitAudiencePacket decode(FriendlyByteBuf buffer) {
            boolean active = buffer.readBoolean();
            int challengerEntityId = buffer.readInt();
            UUID challengerId = buffer.readBoolean() ? buffer.m_130259_() : null;
            return new LimitAudiencePacket(active, challengerEntityId, challengerId,
                    buffer.m_130136_(64), buffer.m_130242_());
        }

        static void handle(LimitAudiencePacket packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitAudience(packet.active, packet.challengerEntityId,
                            packet.challengerId, packet.challengerName, packet.remainingTicks);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Turns null into an empty string and keeps only the first characters; for example, "abcdef"
     * with a maximum of 4 becomes "abcd".
     */
    private static String safeText(String value, int maximumCharacters) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximumCharacters ? value : value.substring(0, maximumCharacters);
    }

    /**
     * NaN and infinities become 0, and other values are clamped to 0..maximum; for example, -3
     * becomes 0 and 2.5 with a maximum of 1 becomes 1.
     */
    private static double finite(double value, double maximum) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(maximum, value)) : 0.0D;
    }

    /**
     * Like finite, but symmetric around zero and without a lower bound of 0.
     */
    private static double finiteCoordinate(double value) {
        return Double.isFinite(value) ? Math.max(-30_000_000.0D, Math.min(30_000_000.0D, value)) : 0.0D;
    }

    private static void sendTransaction(ServerPlayer player, TransactionResult result) {
        // Sends only the status and revision; any other parts of the TransactionResult are not
        // transmitted.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TransactionPacket(result.getStatus(), result.getRevision()));
    }

    private static void sendRateLimited(ServerPlayer player) {
        // Reports the stored revision, or 0 without data, so the client can tell that its request
        // did not change anything; a resync always follows.
        long revision = LevelingService.INSTANCE.data(player).map(PlayerProgressData::getRevision).orElse(0L);
        sendTransaction(player, TransactionResult.of(TransactionResult.Status.RATE_LIMITED, revision));
        LevelingService.INSTANCE.forceSync(player);
    }

    /**
     * Writes one rank per id in AptitudeIds.ALL with no count or keys, and raises negative ranks
     * to 0.
     */
    private static void writeAllocation(FriendlyByteBuf buffer, AptitudeAllocation allocation) {
        for (String aptitudeId : AptitudeIds.ALL) {
            buffer.m_130130_(Math.max(0, allocation.rank(aptitudeId)));
        }
    }

    /**
     * Clamps each rank to 0..1000, then sanitizes with the cap clamped to 1..1000; a corrupt value
     * is therefore corrected silently instead of rejected.
     */
    private static AptitudeAllocation readAllocation(FriendlyByteBuf buffer, int cap) {
        Map<String, Integer> values = new LinkedHashMap<>();
        for (String aptitudeId : AptitudeIds.ALL) {
            values.put(aptitudeId, bounded(buffer.m_130242_(), 0, 1000));
        }
        return AptitudeAllocation.sanitized(values, Math.max(1, Math.min(1000, cap)));
    }

    /**
     * Stricter reader for server-bound allocations: it returns the sanitized ranks, but marks them
     * invalid if any raw rank lay outside 0..1000 or if sanitizing changed any rank. For example,
     * a raw 1200 is clamped to 1000 and flagged invalid.
     */
    private static DecodedAllocation readClientAllocation(FriendlyByteBuf buffer) {
        Map<String, Integer> raw = new LinkedHashMap<>();
        boolean valid = true;
        for (String aptitudeId : AptitudeIds.ALL) {
            int value = buffer.m_130242_();
            if (value < 0 || value > 1000) {
                valid = false;
            }
            raw.put(aptitudeId, Math.max(0, Math.min(1000, value)));
        }
        AptitudeAllocation canonical = AptitudeAllocation.sanitized(raw, 1000);
        for (String aptitudeId : AptitudeIds.ALL) {
            // Comparing against the clamped raw map catches any correction made by
            // AptitudeAllocation.sanitized, such as a rank it lowers.
            if (canonical.rank(aptitudeId) != raw.get(aptitudeId)) {
                valid = false;
            }
        }
        return new DecodedAllocation(canonical, valid);
    }

    /**
     * Sends only the first twelve entries, each as a source id, an amount in tenths and epoch
     * millis.
     */
    private static void writeRecent(FriendlyByteBuf buffer, List<RecentProgress> entries) {
        int count = Math.min(MAX_RECENT, entries.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            RecentProgress entry = entries.get(index);
            buffer.m_130072_(entry.getSourceId(), MAX_SOURCE_LENGTH);
            buffer.m_130103_(entry.getAmountTenths());
            buffer.m_130103_(entry.getEpochMillis());
        }
    }

    /**
     * The count is clamped rather than rejected, source ids that do not parse are replaced with a
     * fixed fallback id, and negative numbers become 0.
     */
    private static List<RecentProgress> readRecent(FriendlyByteBuf buffer) {
        int count = bounded(buffer.m_130242_(), 0, MAX_RECENT);
        List<RecentProgress> entries = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String source = buffer.m_130136_(MAX_SOURCE_LENGTH);
            if (ResourceLocation.m_135820_(source) == null) {
                source = "solslevelingsystem:unknown";
            }
            // The two reads happen left to right, amount first and then time, matching the order
            // writeRecent used.
            entries.add(new RecentProgress(source, Math.max(0L, buffer.m_130258_()), Math.max(0L, buffer.m_130258_())));
        }
        return entries;
    }

    /**
     * Compares wall-clock time with the player's last accepted time and records a new time only on
     * acceptance, so refused retries do not push the wait back. With 250 ms, after an acceptance
     * at t=1000, t=1200 is refused and t=1250 is accepted.
     */
    private static boolean allow(ServerPlayer player, Map<UUID, Long> map, long intervalMillis) {
        long now = System.currentTimeMillis();
        UUID playerId = player.m_20148_();
        // The previous time is read before pruning, so a removal by the prune below does not
        // affect this check.
        Long previous = map.get(playerId);
        // Once a map holds more than 1024 players, entries older than one minute are removed,
        // which bounds growth when clearPlayerRateLimits is not called.
        if (map.size() > 1024) {
            map.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
        }
        if (previous != null && now - previous < intervalMillis) {
            return false;
        }
        map.put(playerId, now);
        return true;
    }

    private static int bounded(int value, int minimum, int maximum) {
        // Returns value clamped to minimum..maximum; for example, bounded(0, 1, 1000) is 1 and
        // bounded(5000, 1, 1000) is 1000.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Scans the enum linearly for a matching getId() and returns NONE when nothing matches,
     * including for an empty string.
     */
    private static WeaponClassification classificationById(String id) {
        for (WeaponClassification classification : WeaponClassification.values()) {
            if (classification.getId().equals(id)) {
                return classification;
            }
        }
        return WeaponClassification.NONE;
    }

    /**
     * Pairs the sanitized allocation with the flag that tells the server handlers whether the raw
     * input needed correcting.
     */
    private static final class DecodedAllocation {
        final AptitudeAllocation allocation;
        final boolean valid;

        DecodedAllocation(AptitudeAllocation allocation, boolean valid) {
            this.allocation = allocation;
            this.valid = valid;
        }
    }

    private static ServerPlayer findOnline(ServerPlayer sender, String target) {
        // Returns null when the sender's m_20194_() is null or the target is null or empty, which
        // the inspect handler reports as NO_DATA.
        if (sender.m_20194_() == null || target == null || target.isEmpty()) {
            return null;
        }
        try {
            // A string that parses as a UUID but matches no entry continues to the name scan
            // below.
            ServerPlayer byUuid = sender.m_20194_().m_6846_().m_11259_(UUID.fromString(target));
            if (byUuid != null) {
                return byUuid;
            }
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; fall back to the player-name lookup below.
        }
        // Returns the first entry whose getName() equals the target ignoring case, so "ALEX"
        // matches "alex".
        for (ServerPlayer candidate : sender.m_20194_().m_6846_().m_11314_()) {
            if (candidate.m_36316_().getName().equalsIgnoreCase(target)) {
                return candidate;
            }
        }
        return null;
    }
}
