/*
 * Defines one Forge network channel and all the messages it carries in both directions, with a
 * binary encoder, decoder and handler for each. Client code calls the static request methods. Each
 * server-bound handler checks the sender and applies a per-player time gap from one of the shared
 * timestamp maps. It then queues work on the main thread that calls LevelingService, and usually
 * answers with a TransactionPacket and a fresh sync. Server code calls the send and broadcast
 * methods, whose packets are clamped into range on decode and handed, on the client main thread,
 * to whichever ClientHandler is installed. init binds every message id to its packet class and
 * must run before any of these packets is sent or received.
 */
package com.pelnera.levelingsystem.forge1165.network;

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
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.forge1165.mastery.ClassificationOverrides;
import com.pelnera.levelingsystem.forge1165.meditation.MeditationStateTracker;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.network.simple.SimpleChannel;

/**
 * Static-only holder: the private constructor prevents instances. All mutable state is static: the
 * rate-limit maps, the installed client handler and the init flag. Every packet type is a nested
 * class with static encode, decode and handle methods, which init registers by method reference.
 */
public final class LevelingNetwork {
    /**
     * Both accepted-version checks compare against this exact string with equals, so a client and
     * a server holding different values refuse each other. Encode and decode share no field tags,
     * so any change to a packet layout needs a new value here to keep mismatched peers from
     * misreading each other.
     */
    private static final String PROTOCOL = "21";
    /**
     * Message discriminators passed to registerMessage. Each must be unique on the channel, and
     * both peers must map the same number to the same class, so renumbering one breaks
     * compatibility unless PROTOCOL changes too.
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
     * Each string limit is passed to both the write and the read of the same field, so a field's
     * limit must be equal on both sides or the peer cannot read what was written.
     */
    private static final int MAX_SOURCE_LENGTH = 128;
    /**
     * writeRecent sends at most this many entries per list, and readRecent clamps the count it
     * reads to this value.
     */
    private static final int MAX_RECENT = 12;
    /**
     * Caps the entries collected by sendPublicLevels and kept by PublicLevelsPacket.replace.
     * PublicLevelsPacket.decode throws on any larger count, so the sending side must never exceed
     * it.
     */
    private static final int MAX_PUBLIC_LEVELS = 512;
    /**
     * The ClassificationOverridesPacket constructor silently keeps only this many entries, while
     * its decode throws on a larger count. The constructor cap is what keeps encode within the
     * decode limit.
     */
    private static final int MAX_CLASSIFICATION_OVERRIDES = 2048;
    private static final int MAX_RESOURCE_ID_LENGTH = 256;
    private static final int MAX_PLAYER_NAME_LENGTH = 64;
    private static final int MAX_TITLE_LENGTH = 128;
    private static final int MAX_CLASSIFICATION_ID_LENGTH = 64;
    private static final int MAX_PASSIVE_ID_LENGTH = 128;
    /**
     * One batch size shared by four paths: the server's pending-notification query, the filtering
     * constructors of both passive packets, their decode count checks, and the acknowledgement
     * call into LevelingService.
     */
    private static final int MAX_PENDING_PASSIVE_BATCH = 4;
    /**
     * Minimum gaps in milliseconds for allow. Allocation, quote request and vitality action all
     * use LAST_MUTATION, so any two of them within 250 ms of each other reject the second.
     * Confirmations use their own map at 100 ms.
     */
    private static final long MUTATION_RATE_MILLIS = 250L;
    private static final long CONFIRM_RATE_MILLIS = 100L;
    /**
     * Shared by RequestSync and InspectRequestPacket through LAST_READ. A sync request at t=0
     * therefore blocks an inspect request at t=300, because 300 is less than 500.
     */
    private static final long READ_RATE_MILLIS = 500L;
    private static final long PASSIVE_ACK_RATE_MILLIS = 100L;
    /**
     * Single channel for all messages. Its namespace and path identify it on the wire, so both
     * sides must build it with the same name.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("solslevelingsystem", "main")).networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals).serverAcceptedVersions(PROTOCOL::equals).simpleChannel();
    /**
     * Each map holds, per player, the wall-clock time of the last request that allow accepted.
     * allow runs on the network thread in most handlers and inside queued main-thread work for
     * vitality actions, so the maps must tolerate concurrent access.
     */
    private static final Map<UUID, Long> LAST_MUTATION = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_CONFIRM = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_READ = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_PASSIVE_ACK = new ConcurrentHashMap<>();
    /**
     * Its only call site uses a hard-coded 25 ms gap rather than one of the named rate constants.
     */
    private static final Map<UUID, Long> LAST_LIMIT_INPUT = new ConcurrentHashMap<>();
    /**
     * volatile because it is written by installClientHandler and read inside queued client tasks.
     * Each client handler copies it into a local once and skips delivery while it is null, so
     * packets that arrive before installation are dropped, not buffered.
     */
    private static volatile ClientHandler clientHandler;
    /**
     * Read and written only inside synchronized init, so a second call returns before registering
     * any id again.
     */
    private static boolean initialized;

    /**
     * Client-side receiver for decoded server messages; each method is called from a task queued
     * on the client main thread. Only the first three methods must be implemented. The defaults do
     * nothing, so an implementation overrides only the messages it shows.
     */
    public interface ClientHandler {
        /**
         * readOnly is false for the player's own snapshot sent by sendSnapshot, and true for
         * another player's snapshot sent by sendInspectSnapshot. connection is the network manager
         * of the packet that carried the snapshot, captured before the task was queued.
         */
        void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection);

        /**
         * Receives the quote from a successful quote request. Its nonce is what confirmRespecQuote
         * must send back.
         */
        void acceptRespecQuote(RespecQuote quote);

        /**
         * Receives the outcome of a server-side request together with a revision number. Replies
         * to inspect requests carry revision 0, and TransactionPacket.decode maps an unrecognised
         * status name to INVALID_TARGET.
         */
        void acceptTransaction(TransactionResult.Status status, long revision);

        default void acceptOpenRequest() {
        }

        /**
         * replace is true when levels is the complete list built by sendPublicLevels. It is false
         * when levels holds the single player changed by broadcastPublicLevel.
         */
        default void acceptPublicLevels(Map<UUID, Integer> levels, boolean replace) {
        }

        /**
         * Called for the REMOVE operation, which carries only the player id and no level.
         */
        default void removePublicLevel(UUID playerId) {
        }

        /**
         * handMiningEnabled arrives already combined with the passives switch, so it is false
         * whenever passives are disabled on the server.
         */
        default void acceptServerRules(BalanceParameters.Snapshot snapshot, boolean handMiningEnabled) {
        }

        default void acceptClassificationOverrides(Map<ResourceLocation, WeaponClassification> overrides) {
        }

        /**
         * The list holds at most MAX_PENDING_PASSIVE_BATCH ids, each of which parsed as a resource
         * location, and is never empty when this is called.
         */
        default void acceptPendingPassiveUnlocks(java.util.List<String> passiveIds) {
        }

        /**
         * requirements maps each aptitude passive id to one required player level per passive
         * level, index 0 being level 1, each value clamped to 1..1000. This is called right after
         * acceptServerRules, from the same packet.
         */
        default void acceptVitalityRules(Map<String, java.util.List<Integer>> requirements,
                double finalKnockbackResistanceCap) {
        }

        /**
         * startedAtGameTime is floored at zero by the packet constructor.
         */
        default void acceptMeditationState(UUID playerId, boolean active, long startedAtGameTime) {
        }

        default void acceptLevelingScreenClose() {
        }

        /**
         * Values arrive clamped: passiveLevel to 1..10 and stacks to 1..3, so a zero stack count
         * is delivered as 1.
         */
        default void acceptAdaptationStack(int passiveLevel, int stacks) {
        }

        /**
         * passiveLevel is clamped to 0..10. stacks is 0 whenever the level sent was zero or less,
         * and otherwise 0..3.
         */
        default void acceptFlowState(int passiveLevel, int stacks) {
        }

        default void acceptNightEyeState(boolean active) {
        }

        /**
         * Values arrive clamped: state up to 32 characters, passiveLevel 0..10, targetEntityId at
         * least -1, remaining ticks 0..1000000, total ticks 0..10000, hold ticks 0..25, shield
         * 0..1000000 and contribution 0..1. targetId may be null.
         */
        default void acceptLimitState(String state, long nonce, int passiveLevel, int targetEntityId, UUID targetId,
                String targetName, String targetType, int remainingTicks, int totalTicks, int holdTicks, double shield,
                double contribution) {
        }

        /**
         * Both experience amounts are floored at zero and the outcome text is cut to 32
         * characters.
         */
        default void acceptLimitOutcome(String outcome, long playerExperience, long masteryExperienceTenths) {
        }

        /**
         * Observers receive cooldownTicks as 0, and only the owner's own copy carries the real
         * cooldown. Coordinates are clamped to plus or minus 30 million, and non-finite
         * coordinates become 0.
         */
        default void acceptTurningPointState(UUID ownerId, boolean active, ResourceLocation dimension, double x,
                double y, double z, int remainingTicks, int cooldownTicks) {
        }

        /**
         * cue is cut to 48 characters, level is clamped to 0..10 and ticks to 0..24000.
         */
        default void acceptPassiveCue(String cue, int level, int ticks) {
        }

        /**
         * ownerId is the player whose effect changed. Recipients are players tracking that player
         * plus the player itself.
         */
        default void acceptPassiveVisualState(UUID ownerId, String effect, int level, int value) {
        }

        /**
         * When active is false, or no challenger was given, the sender fills in entity id -1, a
         * null UUID, an empty name and 0 ticks.
         */
        default void acceptLimitAudience(boolean active, int challengerEntityId, UUID challengerId,
                String challengerName, int remainingTicks) {
        }
    }

    private LevelingNetwork() {
    }

    /**
     * synchronized together with the initialized flag, so repeated or concurrent setup calls
     * register the messages only once. Each call binds an id, a class, a codec and a handler, and
     * restricts the message to one direction. Server-bound messages therefore go through their
     * handler only when received on the server, and client-bound ones only on the client.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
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
        CHANNEL.registerMessage(OPEN_SCREEN_ID, OpenScreenPacket.class, OpenScreenPacket::encode, OpenScreenPacket::decode,
                OpenScreenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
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
                FlowStatePacket::encode, FlowStatePacket::decode,
                FlowStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(NIGHT_EYE_STATE_ID, NightEyeStatePacket.class,
                NightEyeStatePacket::encode, NightEyeStatePacket::decode,
                NightEyeStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(LIMIT_SNEAK_INPUT_ID, LimitSneakInputPacket.class,
                LimitSneakInputPacket::encode, LimitSneakInputPacket::decode,
                LimitSneakInputPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(LIMIT_STATE_ID, LimitStatePacket.class,
                LimitStatePacket::encode, LimitStatePacket::decode,
                LimitStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(LIMIT_OUTCOME_ID, LimitOutcomePacket.class,
                LimitOutcomePacket::encode, LimitOutcomePacket::decode,
                LimitOutcomePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(TURNING_POINT_STATE_ID, TurningPointStatePacket.class,
                TurningPointStatePacket::encode, TurningPointStatePacket::decode,
                TurningPointStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(PASSIVE_CUE_ID, PassiveCuePacket.class,
                PassiveCuePacket::encode, PassiveCuePacket::decode,
                PassiveCuePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(PASSIVE_VISUAL_STATE_ID, PassiveVisualStatePacket.class,
                PassiveVisualStatePacket::encode, PassiveVisualStatePacket::decode,
                PassiveVisualStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(LIMIT_AUDIENCE_ID, LimitAudiencePacket.class,
                LimitAudiencePacket::encode, LimitAudiencePacket::decode,
                LimitAudiencePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Set only after the last registration has returned.
        initialized = true;
    }

    /**
     * A replacement takes effect for tasks that run after it, and null stops all client delivery.
     */
    public static void installClientHandler(ClientHandler handler) {
        clientHandler = handler;
    }

    /**
     * The server answers with a forced sync only when the LAST_READ gap has passed. A throttled
     * request gets no reply at all.
     */
    public static void requestOwnSnapshot() {
        CHANNEL.sendToServer(new RequestSync());
    }

    public static void requestOwnData() {
        requestOwnSnapshot();
    }

    /**
     * expectedRevision is the revision the client last saw, passed on to commitFreeAllocation.
     * Whenever the server handler finds a sender, it replies with a TransactionPacket followed by
     * a sync, whether the request was throttled, malformed or processed.
     */
    public static void commitAllocation(AptitudeAllocation target, long expectedRevision) {
        CHANNEL.sendToServer(new AllocationPacket(target, expectedRevision));
    }

    /**
     * Sanitizes the raw map with the fixed cap of 1000 before sending. The server's
     * readClientAllocation sanitizes again and marks the packet invalid when any rank changes, so
     * sending already-sanitized ranks avoids that rejection.
     */
    public static void commitAllocation(long expectedRevision, Map<String, Integer> target) {
        commitAllocation(AptitudeAllocation.sanitized(target, 1000),
                expectedRevision);
    }

    /**
     * true selects TOGGLE and false selects UPGRADE.
     */
    public static void changeVitalityPassive(String passiveId, boolean toggle, long expectedRevision) {
        changeVitalityPassive(passiveId,
                toggle ? VitalityPassiveAction.TOGGLE : VitalityPassiveAction.UPGRADE,
                expectedRevision);
    }

    public static void changeVitalityPassive(String passiveId, VitalityPassiveAction action,
            long expectedRevision) {
        CHANNEL.sendToServer(new VitalityPassiveActionPacket(passiveId, action, expectedRevision));
    }

    /**
     * On success the server answers with a QuotePacket. If validation fails or no quote is
     * produced, it answers with a TransactionPacket and a sync instead.
     */
    public static void requestRespecQuote(AptitudeAllocation target, long expectedRevision) {
        CHANNEL.sendToServer(new QuoteRequestPacket(target, expectedRevision));
    }

    public static void requestRespecQuote(long expectedRevision, Map<String, Integer> target) {
        requestRespecQuote(AptitudeAllocation.sanitized(target, 1000),
                expectedRevision);
    }

    /**
     * nonce must be the one received in the QuotePacket. A null nonce is sent as an empty string,
     * and both sides limit it to 64 characters.
     */
    public static void confirmRespecQuote(String nonce, long expectedRevision) {
        CHANNEL.sendToServer(new ConfirmQuotePacket(nonce, expectedRevision));
    }

    public static void confirmRespec(String nonce, long expectedRevision) {
        confirmRespecQuote(nonce, expectedRevision);
    }

    /**
     * Sends the id in string form. findOnline on the server first tries to parse the target as a
     * UUID and only then falls back to a case-insensitive name match.
     */
    public static void requestInspect(UUID targetPlayerId) {
        CHANNEL.sendToServer(new InspectRequestPacket(targetPlayerId.toString()));
    }

    public static void requestInspect(String playerName) {
        CHANNEL.sendToServer(new InspectRequestPacket(playerName));
    }

    /**
     * The packet constructor keeps at most MAX_PENDING_PASSIVE_BATCH ids, each under the length
     * limit and parseable as a resource location, and silently drops the rest before sending.
     */
    public static void acknowledgePassiveUnlocks(java.util.List<String> passiveIds) {
        CHANNEL.sendToServer(new PassiveUnlockAckPacket(passiveIds));
    }

    /**
     * No rate limit and no reply. The server hands the flag straight to MeditationStateTracker on
     * the main thread.
     */
    public static void setMeditating(boolean active) {
        CHANNEL.sendToServer(new MeditationRequestPacket(active));
    }

    /**
     * The server accepts one input per 25 ms per player and drops any others without a reply. A
     * negative nonce is sent as zero.
     */
    public static void sendLimitSneakInput(long nonce, boolean pressed, boolean menuOpen) {
        CHANNEL.sendToServer(new LimitSneakInputPacket(nonce, pressed, menuOpen));
    }

    public static void sendSnapshot(ServerPlayerEntity player, LevelingSnapshot snapshot) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SnapshotPacket(snapshot, false));
    }

    public static void sendInspectSnapshot(ServerPlayerEntity viewer, LevelingSnapshot targetSnapshot) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new SnapshotPacket(targetSnapshot, true));
    }

    /**
     * Asks LevelingService for up to MAX_PENDING_PASSIVE_BATCH pending ids and sends nothing when
     * the list is empty, so a client is never given an empty batch.
     */
    public static void sendPendingPassiveUnlocks(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        java.util.List<String> pending = LevelingService.INSTANCE
                .pendingPassiveNotifications(player, MAX_PENDING_PASSIVE_BATCH);
        if (!pending.isEmpty()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PendingPassiveUnlocksPacket(pending));
        }
    }

    public static void sendOpenScreen(ServerPlayerEntity player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenScreenPacket());
    }

    /**
     * Sends two packets to one player, rules first and then the current classification overrides.
     */
    public static void sendServerConfiguration(ServerPlayerEntity player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), ServerRulesPacket.current());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClassificationOverridesPacket(ClassificationOverrides.INSTANCE.snapshot()));
    }

    /**
     * The server argument is only checked for null. The packet goes to every connected player.
     */
    public static void broadcastServerRules(net.minecraft.server.MinecraftServer server) {
        if (server != null) {
            CHANNEL.send(PacketDistributor.ALL.noArg(), ServerRulesPacket.current());
        }
    }

    public static void broadcastClassificationOverrides(net.minecraft.server.MinecraftServer server) {
        if (server != null) {
            CHANNEL.send(PacketDistributor.ALL.noArg(),
                    new ClassificationOverridesPacket(ClassificationOverrides.INSTANCE.snapshot()));
        }
    }

    /**
     * Builds a full replacement list from the players in the list reached through the recipient's
     * server, in that list's order, stopping at MAX_PUBLIC_LEVELS. A player without data counts as
     * level 1. Example: with three players, one of them without data, the recipient gets three
     * entries and that one is at level 1.
     */
    public static void sendPublicLevels(ServerPlayerEntity recipient) {
        if (recipient == null || recipient.func_184102_h() == null) {
            return;
        }
        java.util.Map<UUID, Integer> levels = new java.util.LinkedHashMap<>();
        for (ServerPlayerEntity player : recipient.func_184102_h().func_184103_al().func_181057_v()) {
            if (levels.size() >= MAX_PUBLIC_LEVELS) {
                break;
            }
            // The level is derived from the stored data using the configured player cap, then
            // clamped to 1..1000 when stored.
            int level = LevelingService.INSTANCE.data(player)
                    .map(data -> data.playerLevel(LevelingCommonConfig.playerCap())).orElse(1);
            levels.put(player.func_110124_au(), bounded(level, 1, 1000));
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), PublicLevelsPacket.replace(levels));
    }

    /**
     * Sends an UPDATE carrying this one player to everyone. PublicLevelsPacket.update clamps the
     * level to 1..1000.
     */
    public static void broadcastPublicLevel(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        int level = LevelingService.INSTANCE.data(player)
                .map(data -> data.playerLevel(LevelingCommonConfig.playerCap())).orElse(1);
        CHANNEL.send(PacketDistributor.ALL.noArg(), PublicLevelsPacket.update(player.func_110124_au(), level));
    }

    public static void removePublicLevel(UUID playerId) {
        if (playerId != null) {
            CHANNEL.send(PacketDistributor.ALL.noArg(), PublicLevelsPacket.remove(playerId));
        }
    }

    /**
     * Goes to every connected player. The packet constructor floors a negative start time to 0.
     */
    public static void broadcastMeditationState(UUID playerId, boolean active, long startedAtGameTime) {
        if (playerId != null) {
            CHANNEL.send(PacketDistributor.ALL.noArg(),
                    new MeditationStatePacket(playerId, active, startedAtGameTime));
        }
    }

    /**
     * Same message as broadcastMeditationState, but sent only to one recipient.
     */
    public static void sendMeditationState(ServerPlayerEntity recipient, UUID playerId, boolean active,
            long startedAtGameTime) {
        if (recipient != null && playerId != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                    new MeditationStatePacket(playerId, active, startedAtGameTime));
        }
    }

    public static void closeLevelingScreen(ServerPlayerEntity player) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CloseLevelingScreenPacket());
        }
    }

    /**
     * The constructor clamps the values, so passiveLevel 0 is sent as 1 and stacks 7 as 3.
     */
    public static void sendAdaptationStack(ServerPlayerEntity player, int passiveLevel, int stacks) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new AdaptationStackPacket(passiveLevel, stacks));
        }
    }

    public static void sendFlowState(ServerPlayerEntity player, int passiveLevel, int stacks) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new FlowStatePacket(passiveLevel, stacks));
        }
    }

    public static void sendNightEyeState(ServerPlayerEntity player, boolean active) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NightEyeStatePacket(active));
        }
    }

    /**
     * Every argument is clamped or cut by the LimitStatePacket constructor before encoding, using
     * the same bounds the decoder applies again.
     */
    public static void sendLimitState(ServerPlayerEntity player, String state, long nonce, int passiveLevel,
            int targetEntityId, UUID targetId, String targetName, String targetType, int remainingTicks,
            int totalTicks, int holdTicks, double shield, double contribution) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new LimitStatePacket(state, nonce, passiveLevel, targetEntityId, targetId, targetName,
                            targetType, remainingTicks, totalTicks, holdTicks, shield, contribution));
        }
    }

    public static void sendLimitOutcome(ServerPlayerEntity player, String outcome, long playerExperience,
            long masteryExperienceTenths) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new LimitOutcomePacket(outcome, playerExperience, masteryExperienceTenths));
        }
    }

    /**
     * Sends two packets. The public copy with cooldown 0 goes to players tracking the owner while
     * the state is active, and to every player when it is not. When inactive, that broadcast also
     * reaches the owner, so the owner's copy with the real cooldown is sent last and is the last
     * state the owner receives.
     */
    public static void sendTurningPointState(ServerPlayerEntity player, boolean active, ResourceLocation dimension,
            double x, double y, double z, int remainingTicks, int cooldownTicks) {
        if (player == null || dimension == null) {
            return;
        }
        // The cooldown is forced to 0 here, so only the owner learns the real cooldown.
        TurningPointStatePacket publicState = new TurningPointStatePacket(
                player.func_110124_au(), active, dimension, x, y, z, remainingTicks, 0);
        if (active) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), publicState);
        } else {
            CHANNEL.send(PacketDistributor.ALL.noArg(), publicState);
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TurningPointStatePacket(player.func_110124_au(), active, dimension, x, y, z,
                        remainingTicks, cooldownTicks));
    }

    public static void sendPassiveCue(ServerPlayerEntity player, String cue, int level, int ticks) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PassiveCuePacket(cue, level, ticks));
        }
    }

    /**
     * Unlike the turning point, the owner and the players tracking it receive the same packet.
     */
    public static void broadcastPassiveVisual(ServerPlayerEntity player, String effect, int level, int value) {
        if (player != null) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new PassiveVisualStatePacket(player.func_110124_au(), effect, level, value));
        }
    }

    /**
     * The challenger's entity id, UUID and name are read only when active is true and a challenger
     * was given. Otherwise they are sent as -1, null and an empty name, with 0 ticks.
     */
    public static void sendLimitAudience(ServerPlayerEntity opponent, boolean active,
            ServerPlayerEntity challenger, int remainingTicks) {
        if (opponent == null) {
            return;
        }
        int entityId = active && challenger != null ? challenger.func_145782_y() : -1;
        UUID challengerId = active && challenger != null ? challenger.func_110124_au() : null;
        String name = active && challenger != null ? challenger.func_145748_c_().getString() : "";
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> opponent),
                new LimitAudiencePacket(active, entityId, challengerId, name, active ? remainingTicks : 0));
    }

    /**
     * Removes the player from all five timestamp maps. A player who reconnects therefore starts
     * with no pending gaps, and the maps drop entries for players who left, instead of waiting for
     * the prune in allow.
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
     * Carries no payload, so encode writes nothing and decode just builds a new instance.
     */
    public static final class RequestSync {
        static void encode(RequestSync packet, PacketBuffer buffer) {
        }

        static RequestSync decode(PacketBuffer buffer) {
            return new RequestSync();
        }

        /**
         * The gap is checked on the network thread and forceSync is queued on the main thread. A
         * throttled request is ignored silently. The packet is marked handled in every case, so it
         * is never left unhandled.
         */
        static void handle(RequestSync packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null && allow(sender, LAST_READ, READ_RATE_MILLIS)) {
                context.enqueueWork(() -> LevelingService.INSTANCE.forceSync(sender));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * snapshot is the full progress state. readOnly distinguishes an inspected player's snapshot
     * from the player's own.
     */
    public static final class SnapshotPacket {
        private final LevelingSnapshot snapshot;
        private final boolean readOnly;

        SnapshotPacket(LevelingSnapshot snapshot, boolean readOnly) {
            this.snapshot = snapshot;
            this.readOnly = readOnly;
        }

        /**
         * The field order here is the wire format and must match decode exactly. The per-id
         * sections carry no counts, so both peers need identical MasteryIds.ALL,
         * PassiveCatalog.all() and AptitudePassiveRules.ALL contents in the same order.
         */
        static void encode(SnapshotPacket packet, PacketBuffer buffer) {
            LevelingSnapshot value = packet.snapshot;
            buffer.func_179252_a(value.getPlayerId());
            buffer.func_179254_b(value.getRevision());
            buffer.func_179254_b(value.getPlayerExperience());
            buffer.func_150787_b(value.getPlayerLevel());
            buffer.func_150787_b(value.getPlayerCap());
            buffer.func_150787_b(value.getAptitudeCap());
            buffer.func_150787_b(value.getMasteryCap());
            buffer.func_150787_b(value.getEarnedEntitlement());
            writeAllocation(buffer, value.getAllocation());
            // Missing mastery entries are sent as 0 experience and level 1, and negative values
            // are raised to those floors.
            for (String id : MasteryIds.ALL) {
                buffer.func_179254_b(Math.max(0L, value.getMasteryExperienceTenths().getOrDefault(id, 0L)));
                buffer.func_150787_b(Math.max(1, value.getMasteryLevels().getOrDefault(id, 1)));
            }
            // A passive with no entry is sent as enabled.
            for (PassiveDefinition passive : PassiveCatalog.all()) {
                buffer.writeBoolean(value.getMasteryPassiveEnabled().getOrDefault(passive.getId(), true));
            }
            // A missing aptitude passive is sent as level 0 and enabled, two values per id.
            for (String id : AptitudePassiveRules.ALL) {
                buffer.func_150787_b(value.getAptitudePassiveLevels().getOrDefault(id, 0));
                buffer.writeBoolean(value.getAptitudePassiveEnabled().getOrDefault(id, true));
            }
            buffer.func_179254_b(value.getSurvivalStreakSeconds());
            buffer.writeBoolean(value.isSurvivalActive());
            buffer.writeBoolean(value.isPassivesEnabled());
            // Each recent list is cut to its first MAX_RECENT entries by writeRecent.
            writeRecent(buffer, value.getRecentPlayer());
            writeRecent(buffer, value.getRecentMastery());
            buffer.func_179254_b(value.getPlayerExperienceIntoLevel());
            buffer.func_179254_b(value.getPlayerExperienceRequired());
            // Display strings are limited to the name, title, resource-id and classification-id
            // lengths. The same limits are used when reading them back.
            LevelingSnapshot.DisplayData display = value.getDisplayData();
            buffer.func_211400_a(display.getPlayerName(), MAX_PLAYER_NAME_LENGTH);
            buffer.func_211400_a(display.getEquippedTitle(), MAX_TITLE_LENGTH);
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
            buffer.func_211400_a(display.getHeldItemId(), MAX_RESOURCE_ID_LENGTH);
            // The classification travels by getId, and decode matches it back through
            // classificationById.
            buffer.func_211400_a(display.getHeldClassification().getId(), MAX_CLASSIFICATION_ID_LENGTH);
            buffer.func_179254_b(value.getLastReservesCooldownRemainingSeconds());
            buffer.writeBoolean(value.isLastReservesArmed());
            buffer.writeBoolean(packet.readOnly);
        }

        /**
         * Reads in encode's order and clamps every number into range instead of rejecting the
         * packet. Levels and caps go to 1..1000, with the mastery cap starting from 6, entitlement
         * to 0..100000, and counters are floored at zero.
         */
        static SnapshotPacket decode(PacketBuffer buffer) {
            UUID playerId = buffer.func_179253_g();
            long revision = Math.max(0L, buffer.func_179260_f());
            long playerXp = Math.max(0L, buffer.func_179260_f());
            // Example: a level of 5000 becomes 1000 and a level of 0 becomes 1.
            int playerLevel = bounded(buffer.func_150792_a(), 1, 1000);
            int playerCap = bounded(buffer.func_150792_a(), 1, 1000);
            int aptitudeCap = bounded(buffer.func_150792_a(), 1, 1000);
            int masteryCap = bounded(buffer.func_150792_a(), 6, 1000);
            int entitlement = bounded(buffer.func_150792_a(), 0, 100000);
            // The allocation is read with the fixed cap of 1000, not the aptitude cap just
            // decoded.
            AptitudeAllocation allocation = readAllocation(buffer, 1000);
            java.util.Map<String, Long> masteryXp = new java.util.LinkedHashMap<>();
            java.util.Map<String, Integer> masteryLevels = new java.util.LinkedHashMap<>();
            for (String id : MasteryIds.ALL) {
                masteryXp.put(id, Math.max(0L, buffer.func_179260_f()));
                masteryLevels.put(id, bounded(buffer.func_150792_a(), 1, 1000));
            }
            java.util.Map<String, Boolean> masteryPassiveEnabled = new java.util.LinkedHashMap<>();
            for (PassiveDefinition passive : PassiveCatalog.all()) {
                masteryPassiveEnabled.put(passive.getId(), buffer.readBoolean());
            }
            java.util.Map<String, Integer> aptitudePassiveLevels = new java.util.LinkedHashMap<>();
            java.util.Map<String, Boolean> aptitudePassiveEnabled = new java.util.LinkedHashMap<>();
            for (String id : AptitudePassiveRules.ALL) {
                // Each passive level is clamped to 0 through that passive's maximum level from
                // AptitudePassiveRules.
                aptitudePassiveLevels.put(id, bounded(buffer.func_150792_a(), 0,
                        AptitudePassiveRules.maxLevel(id)));
                aptitudePassiveEnabled.put(id, buffer.readBoolean());
            }
            long survival = Math.max(0L, buffer.func_179260_f());
            boolean active = buffer.readBoolean();
            boolean passivesEnabled = buffer.readBoolean();
            List<RecentProgress> recentPlayer = readRecent(buffer);
            List<RecentProgress> recentMastery = readRecent(buffer);
            long experienceInto = Math.max(0L, buffer.func_179260_f());
            // The required experience is floored at 1 rather than 0, unlike the other counters.
            long experienceRequired = Math.max(1L, buffer.func_179260_f());
            String playerName = buffer.func_150789_c(MAX_PLAYER_NAME_LENGTH);
            String equippedTitle = buffer.func_150789_c(MAX_TITLE_LENGTH);
            double health = buffer.readDouble();
            double armor = buffer.readDouble();
            double toughness = buffer.readDouble();
            double movementPercent = buffer.readDouble();
            double scholarExperiencePercent = buffer.readDouble();
            double levelingHealth = buffer.readDouble();
            double levelingArmor = buffer.readDouble();
            double levelingToughness = buffer.readDouble();
            double levelingMovementPercent = buffer.readDouble();
            double levelingScholarExperiencePercent = buffer.readDouble();
            String heldItemId = buffer.func_150789_c(MAX_RESOURCE_ID_LENGTH);
            // A held item id that does not parse as a resource location is replaced by an empty
            // string. An empty id is kept as it is.
            if (!heldItemId.isEmpty() && ResourceLocation.func_208304_a(heldItemId) == null) {
                heldItemId = "";
            }
            // An unrecognised classification id becomes WeaponClassification.NONE instead of
            // failing the packet.
            WeaponClassification heldClassification = classificationById(
                    buffer.func_150789_c(MAX_CLASSIFICATION_ID_LENGTH));
            long lastReservesCooldownRemainingSeconds = Math.max(0L, buffer.func_179260_f());
            boolean lastReservesArmed = buffer.readBoolean();
            boolean readOnly = buffer.readBoolean();
            LevelingSnapshot.DisplayData displayData = new LevelingSnapshot.DisplayData(
                    playerName, equippedTitle, health, armor, toughness, movementPercent,
                    scholarExperiencePercent, levelingHealth, levelingArmor, levelingToughness,
                    levelingMovementPercent, levelingScholarExperiencePercent, heldItemId,
                    heldClassification);
            return new SnapshotPacket(new LevelingSnapshot(playerId, revision, playerXp, playerLevel, playerCap,
                    aptitudeCap, masteryCap, entitlement, allocation, masteryXp, masteryLevels,
                    masteryPassiveEnabled, aptitudePassiveLevels, aptitudePassiveEnabled, survival, active,
                    passivesEnabled, recentPlayer, recentMastery, experienceInto, experienceRequired,
                    displayData, lastReservesCooldownRemainingSeconds, lastReservesArmed), readOnly);
        }

        /**
         * The network manager is read from the context before the task is queued and passed to the
         * handler along with the snapshot.
         */
        static void handle(SnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            Object packetConnection = context.getNetworkManager();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptSnapshot(packet.snapshot, packet.readOnly, packetConnection);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * structurallyValid is false only when the server-side decode saw a rank outside 0..1000 or
     * one changed by sanitizing. Client-side construction sets it to true.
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

        /**
         * Ranks come first, then the revision floored at zero, matching decode's order.
         */
        static void encode(AllocationPacket packet, PacketBuffer buffer) {
            writeAllocation(buffer, packet.target);
            buffer.func_179254_b(Math.max(0L, packet.expectedRevision));
        }

        /**
         * readClientAllocation consumes the rank fields before the revision is read.
         */
        static AllocationPacket decode(PacketBuffer buffer) {
            DecodedAllocation decoded = readClientAllocation(buffer);
            return new AllocationPacket(decoded.allocation, Math.max(0L, buffer.func_179260_f()), decoded.valid);
        }

        /**
         * The gap is checked on the network thread, before any work is queued. Every accepted
         * branch sends a TransactionPacket first and then a forced sync, so the client receives
         * the status before the refreshed snapshot.
         */
        static void handle(AllocationPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null) {
                if (!allow(sender, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                    context.enqueueWork(() -> sendRateLimited(sender));
                } else {
                    context.enqueueWork(() -> {
                        // A malformed allocation is answered with INVALID_TARGET and the client's
                        // own revision, without calling commitFreeAllocation.
                        if (!packet.structurallyValid) {
                            sendTransaction(sender, TransactionResult.of(
                                    TransactionResult.Status.INVALID_TARGET, packet.expectedRevision));
                            LevelingService.INSTANCE.forceSync(sender);
                            return;
                        }
                        TransactionResult result = LevelingService.INSTANCE.commitFreeAllocation(
                                sender, packet.target, packet.expectedRevision);
                        sendTransaction(sender, result);
                        LevelingService.INSTANCE.forceSync(sender);
                    });
                }
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Same wire layout and validity flag as AllocationPacket, but its handler asks for a quote
     * rather than committing anything.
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

        static void encode(QuoteRequestPacket packet, PacketBuffer buffer) {
            writeAllocation(buffer, packet.target);
            buffer.func_179254_b(Math.max(0L, packet.expectedRevision));
        }

        static QuoteRequestPacket decode(PacketBuffer buffer) {
            DecodedAllocation decoded = readClientAllocation(buffer);
            return new QuoteRequestPacket(decoded.allocation, Math.max(0L, buffer.func_179260_f()), decoded.valid);
        }

        /**
         * Shares LAST_MUTATION with allocations and vitality actions, so a quote request within
         * 250 ms of an allocation is answered RATE_LIMITED.
         */
        static void handle(QuoteRequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null) {
                if (!allow(sender, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                    context.enqueueWork(() -> sendRateLimited(sender));
                } else {
                    context.enqueueWork(() -> {
                        if (!packet.structurallyValid) {
                            sendTransaction(sender, TransactionResult.of(
                                    TransactionResult.Status.INVALID_TARGET, packet.expectedRevision));
                            LevelingService.INSTANCE.forceSync(sender);
                            return;
                        }
                        // Validation runs first, so a failing request gets the specific status
                        // from validateRespecQuoteRequest plus a sync, and no quote is created.
                        TransactionResult validation = LevelingService.INSTANCE.validateRespecQuoteRequest(
                                sender, packet.target, packet.expectedRevision);
                        if (!validation.isSuccess()) {
                            sendTransaction(sender, validation);
                            LevelingService.INSTANCE.forceSync(sender);
                            return;
                        }
                        Optional<RespecQuote> quote = LevelingService.INSTANCE.createRespecQuote(
                                sender, packet.target, packet.expectedRevision);
                        // An empty quote after successful validation is reported as RATE_LIMITED,
                        // carrying the revision returned by validation.
                        if (quote.isPresent()) {
                            CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), new QuotePacket(quote.get()));
                        } else {
                            sendTransaction(sender, TransactionResult.of(
                                    TransactionResult.Status.RATE_LIMITED, validation.getRevision()));
                            LevelingService.INSTANCE.forceSync(sender);
                        }
                    });
                }
            }
            context.setPacketHandled(true);
        }
    }

    public static final class QuotePacket {
        private final RespecQuote quote;

        QuotePacket(RespecQuote quote) {
            this.quote = quote;
        }

        /**
         * Sends the server's configured aptitude cap just before the target ranks, and decode uses
         * it as the cap for reading them.
         */
        static void encode(QuotePacket packet, PacketBuffer buffer) {
            buffer.func_211400_a(packet.quote.getNonce(), 64);
            buffer.func_179254_b(packet.quote.getExpectedRevision());
            buffer.func_150787_b(LevelingCommonConfig.aptitudeCap());
            writeAllocation(buffer, packet.quote.getTarget());
            buffer.func_150787_b(packet.quote.getRawExperienceCost());
            buffer.func_179254_b(packet.quote.getExpiresAtEpochMillis());
        }

        /**
         * Java evaluates constructor arguments left to right, so the reads happen in encode's
         * order: nonce, revision, cap, ranks, cost and expiry. The cap read happens before
         * readAllocation runs because it is an argument to that call.
         */
        static QuotePacket decode(PacketBuffer buffer) {
            return new QuotePacket(new RespecQuote(
                    buffer.func_150789_c(64),
                    Math.max(0L, buffer.func_179260_f()),
                    readAllocation(buffer, bounded(buffer.func_150792_a(), 1, 1000)),
                    bounded(buffer.func_150792_a(), 0, Integer.MAX_VALUE),
                    Math.max(0L, buffer.func_179260_f())));
        }

        static void handle(QuotePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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
     * nonce is never null after construction. expectedRevision is floored at zero only when
     * encoded.
     */
    public static final class ConfirmQuotePacket {
        private final String nonce;
        private final long expectedRevision;

        ConfirmQuotePacket(String nonce, long expectedRevision) {
            this.nonce = nonce == null ? "" : nonce;
            this.expectedRevision = expectedRevision;
        }

        static void encode(ConfirmQuotePacket packet, PacketBuffer buffer) {
            buffer.func_211400_a(packet.nonce, 64);
            buffer.func_179254_b(Math.max(0L, packet.expectedRevision));
        }

        static ConfirmQuotePacket decode(PacketBuffer buffer) {
            return new ConfirmQuotePacket(buffer.func_150789_c(64), Math.max(0L, buffer.func_179260_f()));
        }

        /**
         * Uses LAST_CONFIRM rather than LAST_MUTATION, so a confirm sent right after a quote
         * request is not throttled by it. Example: quote request at t=0 and confirm at t=50 are
         * both accepted.
         */
        static void handle(ConfirmQuotePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null) {
                if (!allow(sender, LAST_CONFIRM, CONFIRM_RATE_MILLIS)) {
                    context.enqueueWork(() -> sendRateLimited(sender));
                } else {
                    context.enqueueWork(() -> {
                        TransactionResult result = LevelingService.INSTANCE.confirmRespec(
                                sender, packet.nonce, packet.expectedRevision);
                        sendTransaction(sender, result);
                        LevelingService.INSTANCE.forceSync(sender);
                    });
                }
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries a result status and revision to the client. The status travels as its enum name.
     */
    public static final class TransactionPacket {
        private final TransactionResult.Status status;
        private final long revision;

        TransactionPacket(TransactionResult.Status status, long revision) {
            this.status = status;
            this.revision = revision;
        }

        static void encode(TransactionPacket packet, PacketBuffer buffer) {
            // The status name is limited to 48 characters on both sides.
            buffer.func_211400_a(packet.status.name(), 48);
            buffer.func_179254_b(Math.max(0L, packet.revision));
        }

        static TransactionPacket decode(PacketBuffer buffer) {
            TransactionResult.Status status;
            // A status name this side does not know becomes INVALID_TARGET instead of failing the
            // packet.
            try {
                status = TransactionResult.Status.valueOf(buffer.func_150789_c(48));
            } catch (IllegalArgumentException ignored) {
                status = TransactionResult.Status.INVALID_TARGET;
            }
            return new TransactionPacket(status, Math.max(0L, buffer.func_179260_f()));
        }

        static void handle(TransactionPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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
     * target is either a UUID string or a player name, never null after construction, and limited
     * to 64 characters.
     */
    public static final class InspectRequestPacket {
        private final String target;

        InspectRequestPacket(String target) {
            this.target = target == null ? "" : target;
        }

        static void encode(InspectRequestPacket packet, PacketBuffer buffer) {
            buffer.func_211400_a(packet.target, 64);
        }

        static InspectRequestPacket decode(PacketBuffer buffer) {
            return new InspectRequestPacket(buffer.func_150789_c(64));
        }

        /**
         * Permission is checked before the rate limit, so a denied request does not consume the
         * LAST_READ gap. Rejections reply with revision 0. The gap is shared with RequestSync.
         */
        static void handle(InspectRequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null) {
                if (!sender.func_211513_k(LevelingCommonConfig.INSPECT_PERMISSION.get())) {
                    context.enqueueWork(() -> sendTransaction(sender, TransactionResult.of(
                            TransactionResult.Status.PERMISSION_DENIED, 0L)));
                } else if (!allow(sender, LAST_READ, READ_RATE_MILLIS)) {
                    context.enqueueWork(() -> sendTransaction(sender, TransactionResult.of(
                            TransactionResult.Status.RATE_LIMITED, 0L)));
                } else {
                    context.enqueueWork(() -> {
                        // The lookup runs on the main thread. A player who is missing or has no
                        // snapshot produces NO_DATA.
                        ServerPlayerEntity targetPlayer = findOnline(sender, packet.target);
                        Optional<LevelingSnapshot> snapshot = targetPlayer == null ? Optional.empty()
                                : LevelingService.INSTANCE.getSnapshot(targetPlayer.func_110124_au());
                        if (snapshot.isPresent()) {
                            sendInspectSnapshot(sender, snapshot.get());
                        } else {
                            sendTransaction(sender, TransactionResult.of(TransactionResult.Status.NO_DATA, 0L));
                        }
                    });
                }
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * One message type for three operations, chosen by the operation code. levels is empty for
     * REMOVE, and removedPlayer is set only for REMOVE.
     */
    public static final class PublicLevelsPacket {
        private static final int REPLACE = 0;
        private static final int UPDATE = 1;
        private static final int REMOVE = 2;
        private final int operation;
        private final java.util.Map<UUID, Integer> levels;
        private final UUID removedPlayer;

        private PublicLevelsPacket(int operation, java.util.Map<UUID, Integer> levels, UUID removedPlayer) {
            this.operation = operation;
            this.levels = levels;
            this.removedPlayer = removedPlayer;
        }

        /**
         * Copies up to MAX_PUBLIC_LEVELS entries, skipping null keys and treating a null level as
         * 1 before clamping to 1..1000.
         */
        static PublicLevelsPacket replace(java.util.Map<UUID, Integer> levels) {
            java.util.Map<UUID, Integer> copy = new java.util.LinkedHashMap<>();
            if (levels != null) {
                for (java.util.Map.Entry<UUID, Integer> entry : levels.entrySet()) {
                    if (copy.size() >= MAX_PUBLIC_LEVELS) {
                        break;
                    }
                    if (entry.getKey() != null) {
                        copy.put(entry.getKey(), bounded(
                                entry.getValue() == null ? 1 : entry.getValue(), 1, 1000));
                    }
                }
            }
            return new PublicLevelsPacket(REPLACE, copy, null);
        }

        static PublicLevelsPacket update(UUID playerId, int level) {
            java.util.Map<UUID, Integer> value = new java.util.LinkedHashMap<>();
            value.put(playerId, bounded(level, 1, 1000));
            return new PublicLevelsPacket(UPDATE, value, null);
        }

        static PublicLevelsPacket remove(UUID playerId) {
            return new PublicLevelsPacket(REMOVE, java.util.Collections.emptyMap(), playerId);
        }

        /**
         * The operation is written as one byte. REMOVE carries only the UUID, while the other two
         * operations carry a count followed by UUID and level pairs.
         */
        static void encode(PublicLevelsPacket packet, PacketBuffer buffer) {
            buffer.writeByte(packet.operation);
            if (packet.operation == REMOVE) {
                buffer.func_179252_a(packet.removedPlayer);
                return;
            }
            buffer.func_150787_b(packet.levels.size());
            for (java.util.Map.Entry<UUID, Integer> entry : packet.levels.entrySet()) {
                buffer.func_179252_a(entry.getKey());
                buffer.func_150787_b(bounded(entry.getValue(), 1, 1000));
            }
        }

        /**
         * Unlike most decoders here, this one throws rather than clamping. It rejects an unknown
         * operation code, a count outside 0..MAX_PUBLIC_LEVELS, and an UPDATE whose count is not
         * exactly 1.
         */
        static PublicLevelsPacket decode(PacketBuffer buffer) {
            int operation = buffer.readUnsignedByte();
            if (operation == REMOVE) {
                return remove(buffer.func_179253_g());
            }
            if (operation != REPLACE && operation != UPDATE) {
                throw new IllegalArgumentException("Unknown public-level operation");
            }
            int count = buffer.func_150792_a();
            if (count < 0 || count > MAX_PUBLIC_LEVELS || operation == UPDATE && count != 1) {
                throw new IllegalArgumentException("Invalid public-level count");
            }
            java.util.Map<UUID, Integer> levels = new java.util.LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                levels.put(buffer.func_179253_g(), bounded(buffer.func_150792_a(), 1, 1000));
            }
            return new PublicLevelsPacket(operation, levels, null);
        }

        /**
         * REMOVE goes to removePublicLevel. REPLACE and UPDATE both go to acceptPublicLevels,
         * distinguished by the replace flag.
         */
        static void handle(PublicLevelsPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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
     * Carries the balance snapshot, the hand-mining flag, per-passive required player levels and
     * the knockback-resistance cap. The client receives them through two handler calls.
     */
    public static final class ServerRulesPacket {
        private final BalanceParameters.Snapshot snapshot;
        private final boolean handMiningEnabled;
        private final Map<String, java.util.List<Integer>> vitalityRequirements;
        private final double finalKnockbackResistanceCap;

        private ServerRulesPacket(BalanceParameters.Snapshot snapshot, boolean handMiningEnabled,
                Map<String, java.util.List<Integer>> vitalityRequirements,
                double finalKnockbackResistanceCap) {
            this.snapshot = snapshot;
            this.handMiningEnabled = handMiningEnabled;
            this.vitalityRequirements = vitalityRequirements;
            this.finalKnockbackResistanceCap = finalKnockbackResistanceCap;
        }

        /**
         * Hand mining is reported as enabled only when both the passives switch and the
         * hand-mining switch are on. For each aptitude passive, requirements lists the configured
         * player level for levels 1 through its maximum.
         */
        static ServerRulesPacket current() {
            Map<String, java.util.List<Integer>> requirements = new java.util.LinkedHashMap<>();
            for (String id : AptitudePassiveRules.ALL) {
                java.util.List<Integer> values = new java.util.ArrayList<>();
                for (int level = 1; level <= AptitudePassiveRules.maxLevel(id); level++) {
                    values.add(LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level));
                }
                requirements.put(id, values);
            }
            return new ServerRulesPacket(BalanceParameters.get(),
                    LevelingCommonConfig.PASSIVES_ENABLED.get()
                            && LevelingCommonConfig.HAND_MINING_ENABLED.get(),
                    requirements, LevelingCommonConfig.FINAL_KNOCKBACK_RESISTANCE_CAP.get());
        }

        /**
         * Fixed layout without counts except inside the id loops. Branch caps, milestones, effect
         * keys, passive keys and requirement lists are written in the order of their sources, and
         * decode reads them back with the same iteration.
         */
        static void encode(ServerRulesPacket packet, PacketBuffer buffer) {
            BalanceParameters.Snapshot value = packet.snapshot;
            buffer.writeDouble(value.playerCoefficient);
            buffer.writeDouble(value.playerExponent);
            buffer.func_150787_b(value.playerRounding);
            buffer.writeBoolean(value.longProgressionMode);
            buffer.writeDouble(value.masteryCoefficient);
            buffer.writeDouble(value.masteryExponent);
            buffer.func_150787_b(value.masteryRounding);
            buffer.func_150787_b(value.canonicalAptitudeCap);
            for (String id : AptitudeIds.ALL) {
                buffer.func_150787_b(value.branchCaps.getOrDefault(id, 0));
            }
            // The milestones are written without a count, while decode reads exactly six, so
            // canonicalMilestones must hold six entries or every later field is misread.
            for (Integer milestone : value.canonicalMilestones) {
                buffer.func_150787_b(milestone);
            }
            for (String key : BalanceParameters.APTITUDE_EFFECT_KEYS) {
                buffer.writeDouble(value.aptitude(key));
            }
            for (String key : BalanceParameters.PASSIVE_VALUE_KEYS) {
                buffer.writeDouble(value.passive(key));
            }
            buffer.writeBoolean(packet.handMiningEnabled);
            // Needs a list of at least maxLevel entries per id, which current() builds by
            // construction.
            for (String id : AptitudePassiveRules.ALL) {
                java.util.List<Integer> requirements = packet.vitalityRequirements.get(id);
                for (int index = 0; index < AptitudePassiveRules.maxLevel(id); index++) {
                    buffer.func_150787_b(requirements.get(index));
                }
            }
            buffer.writeDouble(packet.finalKnockbackResistanceCap);
        }

        static ServerRulesPacket decode(PacketBuffer buffer) {
            double playerCoefficient = buffer.readDouble();
            double playerExponent = buffer.readDouble();
            int playerRounding = buffer.func_150792_a();
            boolean longProgressionMode = buffer.readBoolean();
            double masteryCoefficient = buffer.readDouble();
            double masteryExponent = buffer.readDouble();
            int masteryRounding = buffer.func_150792_a();
            int canonicalAptitudeCap = buffer.func_150792_a();
            java.util.Map<String, Integer> branches = new java.util.LinkedHashMap<>();
            for (String id : AptitudeIds.ALL) {
                branches.put(id, buffer.func_150792_a());
            }
            java.util.List<Integer> milestones = new java.util.ArrayList<>();
            // Fixed at six, matching the number of milestone values the sender is expected to
            // write.
            for (int index = 0; index < 6; index++) {
                milestones.add(buffer.func_150792_a());
            }
            java.util.Map<String, Double> aptitudeEffects = new java.util.LinkedHashMap<>();
            for (String key : BalanceParameters.APTITUDE_EFFECT_KEYS) {
                aptitudeEffects.put(key, buffer.readDouble());
            }
            java.util.Map<String, Double> passiveValues = new java.util.LinkedHashMap<>();
            for (String key : BalanceParameters.PASSIVE_VALUE_KEYS) {
                passiveValues.put(key, buffer.readDouble());
            }
            boolean handMiningEnabled = buffer.readBoolean();
            Map<String, java.util.List<Integer>> vitalityRequirements =
                    new java.util.LinkedHashMap<>();
            for (String id : AptitudePassiveRules.ALL) {
                java.util.List<Integer> values = new java.util.ArrayList<>();
                for (int index = 0; index < AptitudePassiveRules.maxLevel(id); index++) {
                    // Required levels are clamped to 1..1000. The balance values above are passed
                    // unclamped to BalanceParameters.create.
                    values.add(bounded(buffer.func_150792_a(), 1, 1000));
                }
                vitalityRequirements.put(id, values);
            }
            double finalKnockbackResistanceCap = buffer.readDouble();
            BalanceParameters.Snapshot snapshot = BalanceParameters.create(playerCoefficient,
                    playerExponent, playerRounding, masteryCoefficient, masteryExponent,
                    masteryRounding, canonicalAptitudeCap, branches, milestones, aptitudeEffects,
                    passiveValues, longProgressionMode);
            return new ServerRulesPacket(snapshot, handMiningEnabled, vitalityRequirements,
                    finalKnockbackResistanceCap);
        }

        /**
         * acceptServerRules runs before acceptVitalityRules, inside the same queued task.
         */
        static void handle(ServerRulesPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptServerRules(packet.snapshot, packet.handMiningEnabled);
                    handler.acceptVitalityRules(packet.vitalityRequirements,
                            packet.finalKnockbackResistanceCap);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * A client request to toggle or upgrade an aptitude passive, checked against the revision the
     * client expects.
     */
    public static final class VitalityPassiveActionPacket {
        private final String passiveId;
        private final VitalityPassiveAction action;
        private final long expectedRevision;

        /**
         * A null id becomes an empty string, a null action becomes UPGRADE, and a negative
         * revision becomes 0. These rules apply both when the client builds the packet and when
         * the server decodes it.
         */
        VitalityPassiveActionPacket(String passiveId, VitalityPassiveAction action,
                long expectedRevision) {
            this.passiveId = passiveId == null ? "" : passiveId;
            this.action = action == null ? VitalityPassiveAction.UPGRADE : action;
            this.expectedRevision = Math.max(0L, expectedRevision);
        }

        static void encode(VitalityPassiveActionPacket packet, PacketBuffer buffer) {
            buffer.func_211400_a(packet.passiveId, MAX_PASSIVE_ID_LENGTH);
            buffer.writeByte(packet.action.getNetworkId());
            buffer.func_179254_b(packet.expectedRevision);
        }

        /**
         * byNetworkId's result goes through the constructor, so a null result is treated as
         * UPGRADE.
         */
        static VitalityPassiveActionPacket decode(PacketBuffer buffer) {
            return new VitalityPassiveActionPacket(buffer.func_150789_c(MAX_PASSIVE_ID_LENGTH),
                    VitalityPassiveAction.byNetworkId(buffer.readUnsignedByte()),
                    buffer.func_179260_f());
        }

        /**
         * Unlike the other mutation handlers, this one checks the rate limit inside the queued
         * task. A null sender yields a RATE_LIMITED result that is never sent. A sync follows only
         * on success, while failures send just the status.
         */
        static void handle(VitalityPassiveActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            context.enqueueWork(() -> {
                TransactionResult result;
                if (sender == null || !allow(sender, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                    result = TransactionResult.of(TransactionResult.Status.RATE_LIMITED,
                            packet.expectedRevision);
                } else {
                    result = LevelingService.INSTANCE.changeVitalityPassive(sender, packet.passiveId,
                            packet.action, packet.expectedRevision);
                }
                if (sender != null) {
                    sendTransaction(sender, result);
                    if (result.isSuccess()) {
                        LevelingService.INSTANCE.forceSync(sender);
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Item-to-classification overrides the server sends to clients, held in an unmodifiable map.
     */
    public static final class ClassificationOverridesPacket {
        private final java.util.Map<ResourceLocation, WeaponClassification> overrides;

        /**
         * Drops entries with a null key or value and stops at MAX_CLASSIFICATION_OVERRIDES,
         * keeping the iteration order of the source map.
         */
        ClassificationOverridesPacket(java.util.Map<ResourceLocation, WeaponClassification> overrides) {
            java.util.Map<ResourceLocation, WeaponClassification> copy = new java.util.LinkedHashMap<>();
            if (overrides != null) {
                for (java.util.Map.Entry<ResourceLocation, WeaponClassification> entry : overrides.entrySet()) {
                    if (copy.size() >= MAX_CLASSIFICATION_OVERRIDES) {
                        break;
                    }
                    if (entry.getKey() != null && entry.getValue() != null) {
                        copy.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            this.overrides = java.util.Collections.unmodifiableMap(copy);
        }

        static void encode(ClassificationOverridesPacket packet, PacketBuffer buffer) {
            buffer.func_150787_b(packet.overrides.size());
            for (java.util.Map.Entry<ResourceLocation, WeaponClassification> entry : packet.overrides.entrySet()) {
                buffer.func_211400_a(entry.getKey().toString(), MAX_RESOURCE_ID_LENGTH);
                // The classification travels by enum name here, not by getId as in the snapshot,
                // so decode uses valueOf.
                buffer.func_211400_a(entry.getValue().name(), 32);
            }
        }

        /**
         * Throws on a count outside range, an unknown classification name, or an item id that does
         * not parse. One bad entry rejects the whole packet rather than being skipped.
         */
        static ClassificationOverridesPacket decode(PacketBuffer buffer) {
            int count = buffer.func_150792_a();
            if (count < 0 || count > MAX_CLASSIFICATION_OVERRIDES) {
                throw new IllegalArgumentException("Invalid classification override count");
            }
            java.util.Map<ResourceLocation, WeaponClassification> overrides = new java.util.LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                ResourceLocation id = ResourceLocation.func_208304_a(buffer.func_150789_c(MAX_RESOURCE_ID_LENGTH));
                WeaponClassification classification;
                try {
                    classification = WeaponClassification.valueOf(buffer.func_150789_c(32));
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

        static void handle(ClassificationOverridesPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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
     * Unlock notifications for the client to show, in a filtered, unmodifiable list.
     */
    public static final class PendingPassiveUnlocksPacket {
        private final java.util.List<String> passiveIds;

        /**
         * Silently keeps the first MAX_PENDING_PASSIVE_BATCH ids that are non-null, within the
         * length limit and parseable as resource locations. Decode, in contrast, throws on any bad
         * id.
         */
        PendingPassiveUnlocksPacket(java.util.List<String> passiveIds) {
            java.util.List<String> copy = new java.util.ArrayList<>();
            if (passiveIds != null) {
                for (String passiveId : passiveIds) {
                    if (copy.size() >= MAX_PENDING_PASSIVE_BATCH) {
                        break;
                    }
                    if (passiveId != null && passiveId.length() <= MAX_PASSIVE_ID_LENGTH
                            && ResourceLocation.func_208304_a(passiveId) != null) {
                        copy.add(passiveId);
                    }
                }
            }
            this.passiveIds = java.util.Collections.unmodifiableList(copy);
        }

        static void encode(PendingPassiveUnlocksPacket packet, PacketBuffer buffer) {
            buffer.func_150787_b(packet.passiveIds.size());
            for (String passiveId : packet.passiveIds) {
                buffer.func_211400_a(passiveId, MAX_PASSIVE_ID_LENGTH);
            }
        }

        static PendingPassiveUnlocksPacket decode(PacketBuffer buffer) {
            int count = buffer.func_150792_a();
            if (count < 0 || count > MAX_PENDING_PASSIVE_BATCH) {
                throw new IllegalArgumentException("Invalid pending passive count");
            }
            java.util.List<String> passiveIds = new java.util.ArrayList<>();
            for (int index = 0; index < count; index++) {
                String passiveId = buffer.func_150789_c(MAX_PASSIVE_ID_LENGTH);
                if (ResourceLocation.func_208304_a(passiveId) == null) {
                    throw new IllegalArgumentException("Invalid passive ID");
                }
                passiveIds.add(passiveId);
            }
            return new PendingPassiveUnlocksPacket(passiveIds);
        }

        /**
         * An empty list is not delivered, even though the server never sends one.
         */
        static void handle(PendingPassiveUnlocksPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null && !packet.passiveIds.isEmpty()) {
                    handler.acceptPendingPassiveUnlocks(packet.passiveIds);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * The client's acknowledgement of shown unlocks, using the same filtering and decode checks as
     * the pending list.
     */
    public static final class PassiveUnlockAckPacket {
        private final java.util.List<String> passiveIds;

        PassiveUnlockAckPacket(java.util.List<String> passiveIds) {
            java.util.List<String> copy = new java.util.ArrayList<>();
            if (passiveIds != null) {
                for (String passiveId : passiveIds) {
                    if (copy.size() >= MAX_PENDING_PASSIVE_BATCH) {
                        break;
                    }
                    if (passiveId != null && passiveId.length() <= MAX_PASSIVE_ID_LENGTH
                            && ResourceLocation.func_208304_a(passiveId) != null) {
                        copy.add(passiveId);
                    }
                }
            }
            this.passiveIds = java.util.Collections.unmodifiableList(copy);
        }

        static void encode(PassiveUnlockAckPacket packet, PacketBuffer buffer) {
            buffer.func_150787_b(packet.passiveIds.size());
            for (String passiveId : packet.passiveIds) {
                buffer.func_211400_a(passiveId, MAX_PASSIVE_ID_LENGTH);
            }
        }

        static PassiveUnlockAckPacket decode(PacketBuffer buffer) {
            int count = buffer.func_150792_a();
            if (count < 0 || count > MAX_PENDING_PASSIVE_BATCH) {
                throw new IllegalArgumentException("Invalid passive acknowledgement count");
            }
            java.util.List<String> passiveIds = new java.util.ArrayList<>();
            for (int index = 0; index < count; index++) {
                String passiveId = buffer.func_150789_c(MAX_PASSIVE_ID_LENGTH);
                if (ResourceLocation.func_208304_a(passiveId) == null) {
                    throw new IllegalArgumentException("Invalid passive ID");
                }
                passiveIds.add(passiveId);
            }
            return new PassiveUnlockAckPacket(passiveIds);
        }

        /**
         * The conditions are evaluated in order, so an empty list returns before allow runs and
         * does not use up the sender's 100 ms acknowledgement gap.
         */
        static void handle(PassiveUnlockAckPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null && !packet.passiveIds.isEmpty()
                    && allow(sender, LAST_PASSIVE_ACK, PASSIVE_ACK_RATE_MILLIS)) {
                context.enqueueWork(() -> LevelingService.INSTANCE.acknowledgePassiveNotifications(
                        sender, packet.passiveIds, MAX_PENDING_PASSIVE_BATCH));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries no payload. Receiving it just asks the client handler to open its screen.
     */
    public static final class OpenScreenPacket {
        static void encode(OpenScreenPacket packet, PacketBuffer buffer) {
        }

        static OpenScreenPacket decode(PacketBuffer buffer) {
            return new OpenScreenPacket();
        }

        static void handle(OpenScreenPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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

        static void encode(MeditationRequestPacket packet, PacketBuffer buffer) {
            buffer.writeBoolean(packet.active);
        }

        static MeditationRequestPacket decode(PacketBuffer buffer) {
            return new MeditationRequestPacket(buffer.readBoolean());
        }

        /**
         * No rate limit applies. Every request from a real sender is queued for
         * MeditationStateTracker on the main thread.
         */
        static void handle(MeditationRequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null) {
                context.enqueueWork(() -> MeditationStateTracker.INSTANCE.set(sender, packet.active));
            }
            context.setPacketHandled(true);
        }
    }

    public static final class MeditationStatePacket {
        private final UUID playerId;
        private final boolean active;
        private final long startedAtGameTime;

        MeditationStatePacket(UUID playerId, boolean active, long startedAtGameTime) {
            this.playerId = playerId;
            this.active = active;
            this.startedAtGameTime = Math.max(0L, startedAtGameTime);
        }

        static void encode(MeditationStatePacket packet, PacketBuffer buffer) {
            buffer.func_179252_a(packet.playerId);
            buffer.writeBoolean(packet.active);
            buffer.func_179254_b(packet.startedAtGameTime);
        }

        static MeditationStatePacket decode(PacketBuffer buffer) {
            return new MeditationStatePacket(buffer.func_179253_g(), buffer.readBoolean(),
                    buffer.func_179260_f());
        }

        static void handle(MeditationStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptMeditationState(packet.playerId, packet.active, packet.startedAtGameTime);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries no payload and only triggers acceptLevelingScreenClose.
     */
    public static final class CloseLevelingScreenPacket {
        CloseLevelingScreenPacket() {
        }

        static void encode(CloseLevelingScreenPacket packet, PacketBuffer buffer) {
        }

        static CloseLevelingScreenPacket decode(PacketBuffer buffer) {
            return new CloseLevelingScreenPacket();
        }

        static void handle(CloseLevelingScreenPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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
        private final int passiveLevel;
        private final int stacks;

        /**
         * Clamping in the constructor applies both when the server builds the packet and when the
         * client decodes it, so the handler never sees values outside 1..10 and 1..3.
         */
        AdaptationStackPacket(int passiveLevel, int stacks) {
            this.passiveLevel = bounded(passiveLevel, 1, 10);
            this.stacks = bounded(stacks, 1, 3);
        }

        static void encode(AdaptationStackPacket packet, PacketBuffer buffer) {
            buffer.func_150787_b(packet.passiveLevel);
            buffer.func_150787_b(packet.stacks);
        }

        static AdaptationStackPacket decode(PacketBuffer buffer) {
            return new AdaptationStackPacket(buffer.func_150792_a(), buffer.func_150792_a());
        }

        static void handle(AdaptationStackPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptAdaptationStack(packet.passiveLevel, packet.stacks);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static final class FlowStatePacket {
        private final int passiveLevel;
        private final int stacks;

        FlowStatePacket(int passiveLevel, int stacks) {
            this.passiveLevel = bounded(passiveLevel, 0, 10);
            // Tests the raw passiveLevel, not the clamped field. Example: level -2 with 3 stacks
            // gives 0 and 0, and level 15 with 5 stacks gives 10 and 3.
            this.stacks = passiveLevel <= 0 ? 0 : bounded(stacks, 0, 3);
        }

        static void encode(FlowStatePacket packet, PacketBuffer buffer) {
            buffer.func_150787_b(packet.passiveLevel);
            buffer.func_150787_b(packet.stacks);
        }

        static FlowStatePacket decode(PacketBuffer buffer) {
            return new FlowStatePacket(buffer.func_150792_a(), buffer.func_150792_a());
        }

        static void handle(FlowStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptFlowState(packet.passiveLevel, packet.stacks);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * One flag saying whether the effect is active.
     */
    public static final class NightEyeStatePacket {
        private final boolean active;

        NightEyeStatePacket(boolean active) {
            this.active = active;
        }

        static void encode(NightEyeStatePacket packet, PacketBuffer buffer) {
            buffer.writeBoolean(packet.active);
        }

        static NightEyeStatePacket decode(PacketBuffer buffer) {
            return new NightEyeStatePacket(buffer.readBoolean());
        }

        static void handle(NightEyeStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptNightEyeState(packet.active);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * A client's sneak key state during a limit challenge, tagged with the nonce of the state the
     * client last received.
     */
    public static final class LimitSneakInputPacket {
        private final long nonce;
        private final boolean pressed;
        private final boolean menuOpen;

        LimitSneakInputPacket(long nonce, boolean pressed, boolean menuOpen) {
            this.nonce = Math.max(0L, nonce);
            this.pressed = pressed;
            this.menuOpen = menuOpen;
        }

        static void encode(LimitSneakInputPacket packet, PacketBuffer buffer) {
            buffer.func_179254_b(packet.nonce);
            buffer.writeBoolean(packet.pressed);
            buffer.writeBoolean(packet.menuOpen);
        }

        static LimitSneakInputPacket decode(PacketBuffer buffer) {
            return new LimitSneakInputPacket(buffer.func_179260_f(), buffer.readBoolean(),
                    buffer.readBoolean());
        }

        /**
         * The 25 ms gap is enforced on the network thread. Accepted inputs reach
         * LimitBreakerHandler on the main thread, while rejected ones vanish without a reply.
         */
        static void handle(LimitSneakInputPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayerEntity sender = context.getSender();
            if (sender != null && allow(sender, LAST_LIMIT_INPUT, 25L)) {
                context.enqueueWork(() -> LimitBreakerHandler.acceptSneakInput(
                        sender, packet.nonce, packet.pressed, packet.menuOpen));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound snapshot of a limit challenge. Every field is clamped in the constructor, so
     * sender and receiver apply the same bounds.
     */
    public static final class LimitStatePacket {
        private final String state;
        private final long nonce;
        private final int passiveLevel;
        private final int targetEntityId;
        private final UUID targetId;
        private final String targetName;
        private final String targetType;
        private final int remainingTicks;
        private final int totalTicks;
        private final int holdTicks;
        private final double shield;
        private final double contribution;

        LimitStatePacket(String state, long nonce, int passiveLevel, int targetEntityId, UUID targetId,
                String targetName, String targetType, int remainingTicks, int totalTicks, int holdTicks,
                double shield, double contribution) {
            // safeText turns null into an empty string and cuts long text, keeping encode within
            // the read limits below.
            this.state = safeText(state, 32);
            this.nonce = Math.max(0L, nonce);
            this.passiveLevel = bounded(passiveLevel, 0, 10);
            this.targetEntityId = Math.max(-1, targetEntityId);
            this.targetId = targetId;
            this.targetName = safeText(targetName, MAX_TITLE_LENGTH);
            this.targetType = safeText(targetType, 16);
            this.remainingTicks = bounded(remainingTicks, 0, 1000000);
            this.totalTicks = bounded(totalTicks, 0, 10000);
            this.holdTicks = bounded(holdTicks, 0, 25);
            this.shield = finite(shield, 1000000.0D);
            this.contribution = finite(contribution, 1.0D);
        }

        /**
         * targetId is optional: a boolean comes first and the UUID follows only when it is true.
         * decode reads the same flag.
         */
        static void encode(LimitStatePacket packet, PacketBuffer buffer) {
            buffer.func_211400_a(packet.state, 32);
            buffer.func_179254_b(packet.nonce);
            buffer.func_150787_b(packet.passiveLevel);
            buffer.writeInt(packet.targetEntityId);
            buffer.writeBoolean(packet.targetId != null);
            if (packet.targetId != null) {
                buffer.func_179252_a(packet.targetId);
            }
            buffer.func_211400_a(packet.targetName, MAX_TITLE_LENGTH);
            buffer.func_211400_a(packet.targetType, 16);
            buffer.func_150787_b(packet.remainingTicks);
            buffer.func_150787_b(packet.totalTicks);
            buffer.func_150787_b(packet.holdTicks);
            buffer.writeDouble(packet.shield);
            buffer.writeDouble(packet.contribution);
        }

        /**
         * The first five fields go into locals to keep the optional UUID read in order. The rest
         * are read as constructor arguments, which Java evaluates left to right.
         */
        static LimitStatePacket decode(PacketBuffer buffer) {
            String state = buffer.func_150789_c(32);
            long nonce = buffer.func_179260_f();
            int level = buffer.func_150792_a();
            int entity = buffer.readInt();
            UUID target = buffer.readBoolean() ? buffer.func_179253_g() : null;
            return new LimitStatePacket(state, nonce, level, entity, target,
                    buffer.func_150789_c(MAX_TITLE_LENGTH), buffer.func_150789_c(16),
                    buffer.func_150792_a(), buffer.func_150792_a(), buffer.func_150792_a(),
                    buffer.readDouble(), buffer.readDouble());
        }

        static void handle(LimitStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitState(packet.state, packet.nonce, packet.passiveLevel,
                            packet.targetEntityId, packet.targetId, packet.targetName, packet.targetType,
                            packet.remainingTicks, packet.totalTicks, packet.holdTicks, packet.shield,
                            packet.contribution);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Final result of a limit challenge, with the experience awarded and the outcome text cut to
     * 32 characters.
     */
    public static final class LimitOutcomePacket {
        private final String outcome;
        private final long playerExperience;
        private final long masteryExperienceTenths;

        LimitOutcomePacket(String outcome, long playerExperience, long masteryExperienceTenths) {
            this.outcome = safeText(outcome, 32);
            this.playerExperience = Math.max(0L, playerExperience);
            this.masteryExperienceTenths = Math.max(0L, masteryExperienceTenths);
        }

        static void encode(LimitOutcomePacket packet, PacketBuffer buffer) {
            buffer.func_211400_a(packet.outcome, 32);
            buffer.func_179254_b(packet.playerExperience);
            buffer.func_179254_b(packet.masteryExperienceTenths);
        }

        static LimitOutcomePacket decode(PacketBuffer buffer) {
            return new LimitOutcomePacket(buffer.func_150789_c(32), buffer.func_179260_f(),
                    buffer.func_179260_f());
        }

        static void handle(LimitOutcomePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitOutcome(packet.outcome, packet.playerExperience,
                            packet.masteryExperienceTenths);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Position and timers of a player's turning point. The same class serves both the public copy
     * and the owner's copy.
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

        /**
         * A null dimension becomes the overworld. Remaining ticks are clamped to 0..24000 and
         * cooldown to 0..72000.
         */
        TurningPointStatePacket(UUID ownerId, boolean active, ResourceLocation dimension, double x,
                double y, double z, int remainingTicks, int cooldownTicks) {
            this.ownerId = ownerId;
            this.active = active;
            this.dimension = dimension == null ? new ResourceLocation("minecraft", "overworld")
                    : dimension;
            this.x = finiteCoordinate(x);
            this.y = finiteCoordinate(y);
            this.z = finiteCoordinate(z);
            this.remainingTicks = bounded(remainingTicks, 0, 24000);
            this.cooldownTicks = bounded(cooldownTicks, 0, 72000);
        }

        static void encode(TurningPointStatePacket packet, PacketBuffer buffer) {
            buffer.func_179252_a(packet.ownerId);
            buffer.writeBoolean(packet.active);
            buffer.func_192572_a(packet.dimension);
            buffer.writeDouble(packet.x);
            buffer.writeDouble(packet.y);
            buffer.writeDouble(packet.z);
            buffer.func_150787_b(packet.remainingTicks);
            buffer.func_150787_b(packet.cooldownTicks);
        }

        static TurningPointStatePacket decode(PacketBuffer buffer) {
            return new TurningPointStatePacket(buffer.func_179253_g(), buffer.readBoolean(),
                    buffer.func_192575_l(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.func_150792_a(), buffer.func_150792_a());
        }

        static void handle(TurningPointStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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

    /**
     * Short client-side cue for the player who owns the passive.
     */
    public static final class PassiveCuePacket {
        private final String cue;
        private final int level;
        private final int ticks;

        PassiveCuePacket(String cue, int level, int ticks) {
            this.cue = safeText(cue, 48);
            this.level = bounded(level, 0, 10);
            this.ticks = bounded(ticks, 0, 24000);
        }

        static void encode(PassiveCuePacket packet, PacketBuffer buffer) {
            buffer.func_211400_a(packet.cue, 48);
            buffer.func_150787_b(packet.level);
            buffer.func_150787_b(packet.ticks);
        }

        static PassiveCuePacket decode(PacketBuffer buffer) {
            return new PassiveCuePacket(buffer.func_150789_c(48), buffer.func_150792_a(),
                    buffer.func_150792_a());
        }

        static void handle(PassiveCuePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptPassiveCue(packet.cue, packet.level, packet.ticks);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Visible effect state of one player's passive, addressed by owner UUID so that observers can
     * attach it to the right player.
     */
    public static final class PassiveVisualStatePacket {
        private final UUID ownerId;
        private final String effect;
        private final int level;
        private final int value;

        PassiveVisualStatePacket(UUID ownerId, String effect, int level, int value) {
            this.ownerId = ownerId;
            this.effect = safeText(effect, 32);
            this.level = bounded(level, 0, 10);
            this.value = bounded(value, 0, 24000);
        }

        static void encode(PassiveVisualStatePacket packet, PacketBuffer buffer) {
            buffer.func_179252_a(packet.ownerId);
            buffer.func_211400_a(packet.effect, 32);
            buffer.func_150787_b(packet.level);
            buffer.func_150787_b(packet.value);
        }

        static PassiveVisualStatePacket decode(PacketBuffer buffer) {
            return new PassiveVisualStatePacket(buffer.func_179253_g(), buffer.func_150789_c(32),
                    buffer.func_150792_a(), buffer.func_150792_a());
        }

        static void handle(PassiveVisualStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptPassiveVisualState(packet.ownerId, packet.effect, packet.level,
                            packet.value);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Tells an opponent about a challenger. The challenger's UUID is optional on the wire, written
     * after a presence flag.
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
            this.challengerEntityId = Math.max(-1, challengerEntityId);
            this.challengerId = challengerId;
            this.challengerName = safeText(challengerName, MAX_PLAYER_NAME_LENGTH);
            this.remainingTicks = bounded(remainingTicks, 0, 10000);
        }

        static void encode(LimitAudiencePacket packet, PacketBuffer buffer) {
            buffer.writeBoolean(packet.active);
            buffer.writeInt(packet.challengerEntityId);
            buffer.writeBoolean(packet.challengerId != null);
            if (packet.challengerId != null) {
                buffer.func_179252_a(packet.challengerId);
            }
            buffer.func_211400_a(packet.challengerName, MAX_PLAYER_NAME_LENGTH);
            buffer.func_150787_b(packet.remainingTicks);
        }

        static LimitAudiencePacket decode(PacketBuffer buffer) {
            boolean active = buffer.readBoolean();
            int entityId = buffer.readInt();
            UUID challengerId = buffer.readBoolean() ? buffer.func_179253_g() : null;
            return new LimitAudiencePacket(active, entityId, challengerId,
                    buffer.func_150789_c(MAX_PLAYER_NAME_LENGTH), buffer.func_150792_a());
        }

        static void handle(LimitAudiencePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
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
     * Returns "" for null and otherwise the first maximum characters. Example: "abcdef" with
     * maximum 4 gives "abcd".
     */
    private static String safeText(String value, int maximum) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    /**
     * NaN and infinities become 0, and other values are clamped to 0..maximum. Example: -5 gives
     * 0, and 2.5 with maximum 1 gives 1.
     */
    private static double finite(double value, double maximum) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(maximum, value)) : 0.0D;
    }

    /**
     * Same idea as finite, but the range is symmetric, from -30,000,000 to 30,000,000, so negative
     * coordinates survive.
     */
    private static double finiteCoordinate(double value) {
        return Double.isFinite(value)
                ? Math.max(-30_000_000.0D, Math.min(30_000_000.0D, value)) : 0.0D;
    }

    /**
     * Only the status and revision travel, and any other content of the result stays on the
     * server.
     */
    private static void sendTransaction(ServerPlayerEntity player, TransactionResult result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TransactionPacket(result.getStatus(), result.getRevision()));
    }

    /**
     * Replies with the player's current stored revision, or 0 when there is no data, then forces a
     * sync so the client's view matches the server after the rejected request.
     */
    private static void sendRateLimited(ServerPlayerEntity player) {
        long revision = LevelingService.INSTANCE.data(player).map(PlayerProgressData::getRevision).orElse(0L);
        sendTransaction(player, TransactionResult.of(TransactionResult.Status.RATE_LIMITED, revision));
        LevelingService.INSTANCE.forceSync(player);
    }

    /**
     * Writes one rank per AptitudeIds.ALL entry, in that order and without a count, with negative
     * ranks sent as 0.
     */
    private static void writeAllocation(PacketBuffer buffer, AptitudeAllocation allocation) {
        for (String id : AptitudeIds.ALL) {
            buffer.func_150787_b(Math.max(0, allocation.rank(id)));
        }
    }

    /**
     * Each rank is clamped to 0..1000, then sanitized with the cap clamped to 1..1000. Example: a
     * cap of 0 is used as 1, and a cap of 5000 as 1000.
     */
    private static AptitudeAllocation readAllocation(PacketBuffer buffer, int cap) {
        java.util.Map<String, Integer> values = new java.util.LinkedHashMap<>();
        for (String id : AptitudeIds.ALL) {
            values.put(id, bounded(buffer.func_150792_a(), 0, 1000));
        }
        return AptitudeAllocation.sanitized(values, Math.max(1,
                Math.min(1000, cap)));
    }

    // Marks the allocation invalid when any client value was out of range or changed by sanitizing.
    private static DecodedAllocation readClientAllocation(PacketBuffer buffer) {
        java.util.Map<String, Integer> raw = new java.util.LinkedHashMap<>();
        boolean valid = true;
        for (String id : AptitudeIds.ALL) {
            int value = buffer.func_150792_a();
            // Out-of-range input only marks the packet invalid here. The value is still clamped
            // below, so sanitizing sees an in-range map.
            if (value < 0 || value > 1000) {
                valid = false;
            }
            // Example: -3 is stored as 0 and 1200 as 1000, and both mark the allocation invalid.
            raw.put(id, Math.max(0, Math.min(1000, value)));
        }
        AptitudeAllocation allocation = AptitudeAllocation.sanitized(raw,
                1000);
        for (String id : AptitudeIds.ALL) {
            // raw.get returns an Integer, which is unboxed for the comparison, so this compares
            // values rather than object identities.
            if (allocation.rank(id) != raw.get(id)) {
                valid = false;
            }
        }
        return new DecodedAllocation(allocation, valid);
    }

    /**
     * Sends the count first, then the source, amount and time of each of the first MAX_RECENT
     * entries.
     */
    private static void writeRecent(PacketBuffer buffer, java.util.List<RecentProgress> values) {
        int count = Math.min(MAX_RECENT, values.size());
        buffer.func_150787_b(count);
        for (int i = 0; i < count; i++) {
            RecentProgress value = values.get(i);
            buffer.func_211400_a(value.getSourceId(), MAX_SOURCE_LENGTH);
            buffer.func_179254_b(value.getAmountTenths());
            buffer.func_179254_b(value.getEpochMillis());
        }
    }

    /**
     * The count is clamped to 0..MAX_RECENT. A source that does not parse is replaced by a fixed
     * fallback id, and amounts and times are floored at zero.
     */
    private static java.util.List<RecentProgress> readRecent(PacketBuffer buffer) {
        int count = bounded(buffer.func_150792_a(), 0, MAX_RECENT);
        java.util.List<RecentProgress> result = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            String source = buffer.func_150789_c(MAX_SOURCE_LENGTH);
            if (ResourceLocation.func_208304_a(source) == null) {
                source = "solslevelingsystem:unknown";
            }
            result.add(new RecentProgress(source, Math.max(0L, buffer.func_179260_f()),
                    Math.max(0L, buffer.func_179260_f())));
        }
        return result;
    }

    /**
     * Returns true and records now when no earlier time exists or the gap has passed. A rejection
     * leaves the stored time unchanged. Example: with a stored 1000 and a 250 ms gap, a call at
     * 1200 fails and a call at 1250 succeeds.
     */
    private static boolean allow(ServerPlayerEntity player, Map<UUID, Long> map, long intervalMillis) {
        long now = System.currentTimeMillis();
        UUID playerId = player.func_110124_au();
        Long previous = map.get(playerId);
        // Once a map holds more than 1024 players, entries older than 60 s are pruned on each
        // call. The player's previous time was already read, so pruning cannot change this call's
        // answer.
        if (map.size() > 1024) {
            map.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
        }
        // now minus previous is compared against the gap, so an earlier timestamp is needed before
        // anything is rejected.
        if (previous != null && now - previous < intervalMillis) {
            return false;
        }
        map.put(playerId, now);
        return true;
    }

    /**
     * Clamps to minimum..maximum. Example: bounded(12, 0, 10) is 10, and bounded(-1, 0, 10) is 0.
     */
    private static int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Matches on getId, not on the enum name. A null or unknown id matches nothing, so NONE is
     * returned.
     */
    private static WeaponClassification classificationById(String id) {
        for (WeaponClassification value : WeaponClassification.values()) {
            if (value.getId().equals(id)) {
                return value;
            }
        }
        return WeaponClassification.NONE;
    }

    /**
     * Pairs the sanitized allocation with the flag saying whether the client's raw values passed
     * through unchanged.
     */
    private static final class DecodedAllocation {
        final AptitudeAllocation allocation;
        final boolean valid;

        DecodedAllocation(AptitudeAllocation allocation, boolean valid) {
            this.allocation = allocation;
            this.valid = valid;
        }
    }

    /**
     * Returns null when the requester has no server or the target is null or empty. Otherwise it
     * tries an exact UUID lookup first, treating an unparsable UUID as a name.
     */
    private static ServerPlayerEntity findOnline(ServerPlayerEntity requester, String target) {
        if (requester.func_184102_h() == null || target == null || target.isEmpty()) {
            return null;
        }
        try {
            ServerPlayerEntity byId = requester.func_184102_h().func_184103_al()
                    .func_177451_a(UUID.fromString(target));
            if (byId != null) {
                return byId;
            }
        } catch (IllegalArgumentException ignored) {
        }
        // The name match ignores case and returns the first player in list order.
        for (ServerPlayerEntity player : requester.func_184102_h().func_184103_al().func_181057_v()) {
            if (player.func_146103_bH().getName().equalsIgnoreCase(target)) {
                return player;
            }
        }
        return null;
    }
}
