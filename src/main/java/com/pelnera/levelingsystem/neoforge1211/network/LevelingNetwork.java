/*
 * Defines the mod's custom network channel and routes every leveling message between client and
 * server. Each nested payload class has its own static encode, decode and handle methods, and
 * register binds each one to a direction under a single protocol version. Most client-to-server
 * handlers first throttle the sender through the shared LAST_* timestamp maps on the network
 * thread. They then queue work on the main thread, where LevelingService acts and usually replies
 * with a TransactionPacket plus a forced sync. Server-to-client payloads are clamped in their
 * constructors, which also run during decode, and are handed to the installed ClientHandler or
 * dropped when none is installed. init must run on the mod bus before payload registration takes
 * place.
 */
package com.pelnera.levelingsystem.neoforge1211.network;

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
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.neoforge1211.mastery.ClassificationOverrides;
import com.pelnera.levelingsystem.neoforge1211.meditation.MeditationStateTracker;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Static holder for the channel. The type constants, the rate maps, the client handler and the
 * helper methods at the bottom are shared by every payload class nested below.
 */
public final class LevelingNetwork {

    /**
     * Version string passed to event.registrar in register. NeoForge compares it between the two
     * sides, so client and server builds whose wire layouts differ can only be told apart if this
     * value differs too.
     */
    private static final String PROTOCOL = "21";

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
     * Length caps passed to writeUtf and readUtf. readUtf refuses a longer string, so lowering a
     * cap on one side only makes otherwise valid packets fail to decode.
     */
    private static final int MAX_SOURCE_LENGTH = 128;
    /**
     * writeRecent sends at most this many recent-progress rows, and readRecent throws on any
     * larger count.
     */
    private static final int MAX_RECENT = 12;
    /**
     * replace() and sendPublicLevels stop adding entries at this size, and
     * PublicLevelsPacket.decode throws on a larger count.
     */
    private static final int MAX_PUBLIC_LEVELS = 512;
    /**
     * The ClassificationOverridesPacket constructor keeps at most this many entries, and its
     * decode throws on a larger count.
     */
    private static final int MAX_CLASSIFICATION_OVERRIDES = 2048;
    private static final int MAX_RESOURCE_ID_LENGTH = 256;
    private static final int MAX_PLAYER_NAME_LENGTH = 64;

    private static final int MAX_TITLE_LENGTH = 128;

    private static final int MAX_CLASSIFICATION_ID_LENGTH = 64;

    private static final int MAX_PASSIVE_ID_LENGTH = 128;

    /**
     * Pending-unlock and acknowledgement lists hold at most four ids. The constructors silently
     * stop at four, while decode throws on a fifth.
     */
    private static final int MAX_PENDING_PASSIVE_BATCH = 4;
    /**
     * Minimum gaps in wall-clock milliseconds between accepted requests from one player. allow()
     * compares each gap against System.currentTimeMillis() in the matching LAST_* map.
     */
    private static final long MUTATION_RATE_MILLIS = 250L;
    private static final long CONFIRM_RATE_MILLIS = 100L;
    private static final long READ_RATE_MILLIS = 500L;
    private static final long PASSIVE_ACK_RATE_MILLIS = 100L;

    /**
     * Each type is an id under the solslevelingsystem namespace, so these path strings identify
     * the packets on the wire and must be the same on client and server.
     */
    private static final CustomPacketPayload.Type<RequestSync> REQUEST_SYNC_TYPE =
            type("request_sync");
    private static final CustomPacketPayload.Type<SnapshotPacket> SNAPSHOT_TYPE =
            type("snapshot");
    private static final CustomPacketPayload.Type<AllocationPacket> ALLOCATION_TYPE =
            type("allocation");
    private static final CustomPacketPayload.Type<QuoteRequestPacket> QUOTE_REQUEST_TYPE =
            type("quote_request");
    private static final CustomPacketPayload.Type<QuotePacket> QUOTE_TYPE =
            type("quote");
    private static final CustomPacketPayload.Type<ConfirmQuotePacket> CONFIRM_QUOTE_TYPE =
            type("confirm_quote");
    private static final CustomPacketPayload.Type<TransactionPacket> TRANSACTION_TYPE =
            type("transaction");
    private static final CustomPacketPayload.Type<InspectRequestPacket> INSPECT_REQUEST_TYPE =
            type("inspect_request");
    private static final CustomPacketPayload.Type<OpenScreenPacket> OPEN_SCREEN_TYPE =
            type("open_screen");
    private static final CustomPacketPayload.Type<PublicLevelsPacket> PUBLIC_LEVELS_TYPE =
            type("public_levels");
    private static final CustomPacketPayload.Type<ServerRulesPacket> SERVER_RULES_TYPE =
            type("server_rules");
    private static final CustomPacketPayload.Type<ClassificationOverridesPacket>
            CLASSIFICATION_OVERRIDES_TYPE = type("classification_overrides");
    private static final CustomPacketPayload.Type<PendingPassiveUnlocksPacket>
            PENDING_PASSIVE_UNLOCKS_TYPE = type("pending_passive_unlocks");
    private static final CustomPacketPayload.Type<PassiveUnlockAckPacket>
            PASSIVE_UNLOCK_ACK_TYPE = type("passive_unlock_ack");
    private static final CustomPacketPayload.Type<VitalityPassiveActionPacket>
            VITALITY_PASSIVE_ACTION_TYPE = type("vitality_passive_action");
    private static final CustomPacketPayload.Type<MeditationRequestPacket>
            MEDITATION_REQUEST_TYPE = type("meditation_request");
    private static final CustomPacketPayload.Type<MeditationStatePacket>
            MEDITATION_STATE_TYPE = type("meditation_state");
    private static final CustomPacketPayload.Type<CloseLevelingScreenPacket>
            CLOSE_LEVELING_SCREEN_TYPE = type("close_leveling_screen");
    private static final CustomPacketPayload.Type<AdaptationStackPacket>
            ADAPTATION_STACK_TYPE = type("adaptation_stack");
    private static final CustomPacketPayload.Type<FlowStatePacket>
            FLOW_STATE_TYPE = type("flow_state");
    private static final CustomPacketPayload.Type<NightEyeStatePacket>
            NIGHT_EYE_STATE_TYPE = type("night_eye_state");
    private static final CustomPacketPayload.Type<LimitSneakInputPacket>
            LIMIT_SNEAK_INPUT_TYPE = type("limit_sneak_input");
    private static final CustomPacketPayload.Type<LimitStatePacket>
            LIMIT_STATE_TYPE = type("limit_state");
    private static final CustomPacketPayload.Type<LimitOutcomePacket>
            LIMIT_OUTCOME_TYPE = type("limit_outcome");
    private static final CustomPacketPayload.Type<TurningPointStatePacket>
            TURNING_POINT_STATE_TYPE = type("turning_point_state");
    private static final CustomPacketPayload.Type<PassiveCuePacket>
            PASSIVE_CUE_TYPE = type("passive_cue");
    private static final CustomPacketPayload.Type<PassiveVisualStatePacket>
            PASSIVE_VISUAL_STATE_TYPE = type("passive_visual_state");
    private static final CustomPacketPayload.Type<LimitAudiencePacket>
            LIMIT_AUDIENCE_TYPE = type("limit_audience");

    /**
     * Lets BasePayload.type() find a payload's type from its runtime class, so no subclass stores
     * its own. This field must stay below the type constants: static fields initialize in textual
     * order, and Map.ofEntries rejects the null values an earlier position would see. A new
     * payload needs an entry here as well as a registrar call in register.
     */
    private static final Map<Class<?>, CustomPacketPayload.Type<?>> PAYLOAD_TYPES = Map.ofEntries(
            Map.entry(RequestSync.class, REQUEST_SYNC_TYPE),
            Map.entry(SnapshotPacket.class, SNAPSHOT_TYPE),
            Map.entry(AllocationPacket.class, ALLOCATION_TYPE),
            Map.entry(QuoteRequestPacket.class, QUOTE_REQUEST_TYPE),
            Map.entry(QuotePacket.class, QUOTE_TYPE),
            Map.entry(ConfirmQuotePacket.class, CONFIRM_QUOTE_TYPE),
            Map.entry(TransactionPacket.class, TRANSACTION_TYPE),
            Map.entry(InspectRequestPacket.class, INSPECT_REQUEST_TYPE),
            Map.entry(OpenScreenPacket.class, OPEN_SCREEN_TYPE),
            Map.entry(PublicLevelsPacket.class, PUBLIC_LEVELS_TYPE),
            Map.entry(ServerRulesPacket.class, SERVER_RULES_TYPE),
            Map.entry(ClassificationOverridesPacket.class, CLASSIFICATION_OVERRIDES_TYPE),
            Map.entry(PendingPassiveUnlocksPacket.class, PENDING_PASSIVE_UNLOCKS_TYPE),
            Map.entry(PassiveUnlockAckPacket.class, PASSIVE_UNLOCK_ACK_TYPE),
            Map.entry(VitalityPassiveActionPacket.class, VITALITY_PASSIVE_ACTION_TYPE),
            Map.entry(MeditationRequestPacket.class, MEDITATION_REQUEST_TYPE),
            Map.entry(MeditationStatePacket.class, MEDITATION_STATE_TYPE),
            Map.entry(CloseLevelingScreenPacket.class, CLOSE_LEVELING_SCREEN_TYPE),
            Map.entry(AdaptationStackPacket.class, ADAPTATION_STACK_TYPE),
            Map.entry(FlowStatePacket.class, FLOW_STATE_TYPE),
            Map.entry(NightEyeStatePacket.class, NIGHT_EYE_STATE_TYPE),
            Map.entry(LimitSneakInputPacket.class, LIMIT_SNEAK_INPUT_TYPE),
            Map.entry(LimitStatePacket.class, LIMIT_STATE_TYPE),
            Map.entry(LimitOutcomePacket.class, LIMIT_OUTCOME_TYPE),
            Map.entry(TurningPointStatePacket.class, TURNING_POINT_STATE_TYPE),
            Map.entry(PassiveCuePacket.class, PASSIVE_CUE_TYPE),
            Map.entry(PassiveVisualStatePacket.class, PASSIVE_VISUAL_STATE_TYPE),
            Map.entry(LimitAudiencePacket.class, LIMIT_AUDIENCE_TYPE));

    /**
     * Time of the last accepted request per player, one map per throttle. They are concurrent maps
     * because most handlers call allow() on the network thread before enqueueWork hands anything
     * to the main thread.
     */
    private static final Map<UUID, Long> LAST_MUTATION = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_CONFIRM = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_READ = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_PASSIVE_ACK = new ConcurrentHashMap<>();
    /**
     * Sneak input has its own map so its 25 ms throttle never interferes with mutation, confirm,
     * read or acknowledgement requests.
     */
    private static final Map<UUID, Long> LAST_LIMIT_INPUT = new ConcurrentHashMap<>();

    /**
     * Upper bound on every passive level carried by the adaptation, flow, limit, cue and visual
     * packets below.
     */
    private static final int MAX_LIMIT_PASSIVE_LEVEL = 10;

    /**
     * Range forced onto player levels, caps and requirement levels in snapshots, public-level
     * tables and server rules. MAX_PUBLIC_LEVEL is also the fixed cap passed to
     * AptitudeAllocation.sanitized for client-sent allocations.
     */
    private static final int MIN_PUBLIC_LEVEL = 1;
    private static final int MAX_PUBLIC_LEVEL = 1000;

    /**
     * Written by installClientHandler and read inside queued client tasks. It is volatile so a
     * handler installed on one thread is visible to those tasks. Every client-bound handle copies
     * it into a local and skips delivery while it is null.
     */
    private static volatile ClientHandler clientHandler;
    /**
     * Read and written only inside the synchronized init, so a repeated call cannot add the
     * register listener a second time.
     */
    private static boolean initialized;

    /**
     * Builds a payload type id in the solslevelingsystem namespace from the given path. The
     * generic return type lets each constant be typed to its own payload class.
     */
    private static <T extends BasePayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path));
    }

    /**
     * Client-side receiver for every server-to-client payload. Only the snapshot, quote and
     * transaction callbacks are abstract; the rest default to doing nothing, so an implementation
     * overrides just the messages it uses. Every call comes from a task queued with enqueueWork.
     */
    public interface ClientHandler {

        /**
         * readOnly is true when the snapshot belongs to an inspected player and false for the
         * receiver's own data. connection is the object the packet arrived on.
         */
        void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection);

        void acceptRespecQuote(RespecQuote quote);

        void acceptTransaction(TransactionResult.Status status, long revision);

        default void acceptOpenRequest() {}

        /**
         * replace is true for a full table built by sendPublicLevels, and false for a one-entry
         * update from broadcastPublicLevel.
         */
        default void acceptPublicLevels(Map<UUID, Integer> levels, boolean replace) {}

        default void removePublicLevel(UUID playerId) {}

        default void acceptServerRules(BalanceParameters.Snapshot snapshot,
                                       boolean handMiningEnabled) {
        }

        default void acceptClassificationOverrides(
                Map<ResourceLocation, WeaponClassification> overrides) {
        }

        default void acceptPendingPassiveUnlocks(List<String> passiveIds) {
        }

        default void acceptVitalityRules(Map<String, List<Integer>> requirements,
                                         double finalKnockbackResistanceCap) {
        }

        default void acceptMeditationState(UUID playerId, boolean active,
                                           long startedAtGameTime) {
        }

        default void acceptLevelingScreenClose() {}

        default void acceptAdaptationStack(int passiveLevel, int stacks) {}

        default void acceptFlowState(int passiveLevel, int stacks) {}

        default void acceptNightEyeState(boolean active) {}

        /**
         * Arguments arrive already clamped by the LimitStatePacket constructor. targetId may be
         * null, and targetEntityId is at least -1.
         */
        default void acceptLimitState(String state, long nonce, int passiveLevel,
                int targetEntityId, UUID targetId, String targetName, String targetType,
                int remainingTicks, int totalTicks, int holdTicks, double shield,
                double contribution) {
        }

        /**
         * Both experience amounts are at least 0; mastery experience is counted in tenths.
         */
        default void acceptLimitOutcome(String outcome, long playerExperience,
                long masteryExperienceTenths) {
        }

        /**
         * cooldownTicks is 0 in the copies other players receive, and only the owner's own copy
         * carries the real value.
         */
        default void acceptTurningPointState(UUID ownerId, boolean active,
                ResourceLocation dimension, double x, double y, double z,
                int remainingTicks, int cooldownTicks) {
        }

        default void acceptPassiveCue(String cue, int level, int ticks) {}

        default void acceptPassiveVisualState(UUID ownerId, String effect, int level,
                int value) {}

        /**
         * As built by sendLimitAudience, an inactive message carries entity id -1, a null UUID, an
         * empty name and 0 remaining ticks.
         */
        default void acceptLimitAudience(boolean active, int challengerEntityId,
                UUID challengerId, String challengerName, int remainingTicks) {
        }
    }

    /**
     * Common base for every payload, so the type lookup lives in one place instead of in each
     * subclass.
     */
    private abstract static class BasePayload implements CustomPacketPayload {

        // Each payload class resolves its type from the shared registration table
        @Override
        public final Type<? extends CustomPacketPayload> type() {
            // The lookup key is the exact runtime class, so each concrete payload needs its own
            // PAYLOAD_TYPES entry; BasePayload itself has none.
            Type<?> registeredType = PAYLOAD_TYPES.get(getClass());
            if (registeredType == null) {
                throw new IllegalStateException("Unregistered leveling payload " + getClass());
            }
            // Unchecked cast. The map's value type is wildcarded, but each entry pairs a class
            // with the type created for it.
            return (Type<? extends CustomPacketPayload>) registeredType;
        }
    }

    /**
     * Empty client request for a fresh copy of the sender's own snapshot.
     */
    public static final class RequestSync extends BasePayload {

        static void encode(RequestSync packet, FriendlyByteBuf buffer) {
        }

        static RequestSync decode(FriendlyByteBuf buffer) {
            return new RequestSync();
        }

        static void handle(RequestSync packet, IPayloadContext context) {
            // Dropped without any reply when it comes from a non-player context or falls inside
            // the 500 ms read window. This differs from the mutation packets, which answer
            // RATE_LIMITED. LAST_READ is shared with inspect requests, so a sync request sent 200
            // ms after an accepted inspect is dropped.
            if (!(context.player() instanceof ServerPlayer player) ||
                    !allow(player, LAST_READ, READ_RATE_MILLIS)) {
                return;
            }
            // The service call runs on the main thread. The throttle above has already been
            // checked on the network thread.
            context.enqueueWork(() -> LevelingService.INSTANCE.forceSync(player));
        }
    }

    /**
     * Carries a full LevelingSnapshot to the client: the player's own copy, or an inspected
     * player's copy with readOnly set.
     */
    public static final class SnapshotPacket extends BasePayload {

        private final LevelingSnapshot snapshot;
        private final boolean readOnly;

        SnapshotPacket(LevelingSnapshot snapshot, boolean readOnly) {
            this.snapshot = snapshot;
            this.readOnly = readOnly;
        }

        /**
         * Field order here is the wire format and must match decode step for step. The loops over
         * MasteryIds.ALL, PassiveCatalog.all(), AptitudePassiveRules.ALL and
         * PassiveCatalog.allRowKeys() write no count, so both sides need the same lists in the
         * same order. One extra or missing entry on either side shifts every field after it.
         */
        static void encode(SnapshotPacket packet, FriendlyByteBuf buffer) {
            LevelingSnapshot snapshot = packet.snapshot;
            // The player id and revision lead the packet; the long and int values after them are
            // written as variable-length numbers.
            buffer.writeUUID(snapshot.getPlayerId());
            buffer.writeVarLong(snapshot.getRevision());
            buffer.writeVarLong(snapshot.getPlayerExperience());
            buffer.writeVarInt(snapshot.getPlayerLevel());
            buffer.writeVarInt(snapshot.getPlayerCap());
            buffer.writeVarInt(snapshot.getAptitudeCap());
            buffer.writeVarInt(snapshot.getMasteryCap());
            buffer.writeVarInt(snapshot.getEarnedEntitlement());
            // Aptitude ranks also go out without a count, one varint per AptitudeIds.ALL branch in
            // list order (see writeAllocation).
            writeAllocation(buffer, snapshot.getAllocation());

            // A missing mastery entry is sent as 0 experience and level 1, and negative values are
            // raised to those floors, so the client always gets one pair per known mastery.
            for (String masteryId : MasteryIds.ALL) {
                buffer.writeVarLong(Math.max(0L,
                        snapshot.getMasteryExperienceTenths().getOrDefault(masteryId, 0L)));
                buffer.writeVarInt(Math.max(1,
                        snapshot.getMasteryLevels().getOrDefault(masteryId, 1)));
            }

            // A passive absent from the snapshot's enabled map is sent as enabled.
            for (PassiveDefinition passive : PassiveCatalog.all()) {
                buffer.writeBoolean(snapshot.getMasteryPassiveEnabled()
                        .getOrDefault(passive.getId(), Boolean.TRUE));
            }
            // A branch missing from either map goes out as level 0 and enabled.
            for (String branch : AptitudePassiveRules.ALL) {
                buffer.writeVarInt(snapshot.getAptitudePassiveLevels()
                        .getOrDefault(branch, 0));
                buffer.writeBoolean(snapshot.getAptitudePassiveEnabled()
                        .getOrDefault(branch, Boolean.TRUE));
            }

            buffer.writeVarLong(snapshot.getSurvivalStreakSeconds());
            buffer.writeBoolean(snapshot.isSurvivalActive());
            buffer.writeBoolean(snapshot.isPassivesEnabled());
            // Each recent list is cut to MAX_RECENT rows and prefixed by its row count.
            writeRecent(buffer, snapshot.getRecentPlayer());
            writeRecent(buffer, snapshot.getRecentMastery());
            buffer.writeVarLong(snapshot.getPlayerExperienceIntoLevel());
            buffer.writeVarLong(snapshot.getPlayerExperienceRequired());
            // writeUtf refuses strings longer than its limit, so the display name must fit in 64
            // characters and the title in 128.
            LevelingSnapshot.DisplayData display = snapshot.getDisplayData();
            buffer.writeUtf(display.getPlayerName(), MAX_PLAYER_NAME_LENGTH);
            buffer.writeUtf(display.getEquippedTitle(), MAX_TITLE_LENGTH);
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
            buffer.writeUtf(display.getHeldItemId(), MAX_RESOURCE_ID_LENGTH);
            // The classification travels by getId(), and decode turns it back into the enum
            // through classificationById.
            buffer.writeUtf(display.getHeldClassification().getId(),
                    MAX_CLASSIFICATION_ID_LENGTH);
            buffer.writeVarLong(snapshot.getLastReservesCooldownRemainingSeconds());
            buffer.writeBoolean(snapshot.isLastReservesArmed());
            // One option id per choice row ("" for none), then the passive cooldowns as a count
            // and (id, remaining milliseconds) pairs.
            for (String rowKey : PassiveCatalog.allRowKeys()) {
                buffer.writeUtf(snapshot.getMasteryRowChoices().getOrDefault(rowKey, ""),
                        MAX_PASSIVE_ID_LENGTH);
            }
            // decode throws when this count exceeds PassiveCatalog.MAX_PASSIVES, so the cooldown
            // map must stay within that size.
            buffer.writeVarInt(snapshot.getPassiveCooldownRemainingMillis().size());
            snapshot.getPassiveCooldownRemainingMillis().forEach((id, millis) -> {
                buffer.writeUtf(id, MAX_PASSIVE_ID_LENGTH);
                buffer.writeVarLong(millis);
            });
            // The readOnly flag is the final field; decode reads it after the cooldown pairs.
            buffer.writeBoolean(packet.readOnly);

        }

        /**
         * Reads the fields in the exact order encode writes them. Numbers are clamped into range
         * rather than rejected, so a stray value still yields a usable snapshot. Decoding aborts
         * only on a bad recent-progress or cooldown count, or on an over-long string.
         */
        static SnapshotPacket decode(FriendlyByteBuf buffer) {
            UUID playerId = buffer.readUUID();
            long revision = Math.max(0L, buffer.readVarLong());
            long playerExperience = Math.max(0L, buffer.readVarLong());
            // Levels and caps are forced into 1..1000; for example, a sent level of 0 decodes as
            // 1, and 5000 decodes as 1000.
            int playerLevel = bounded(buffer.readVarInt(), 1, MAX_PUBLIC_LEVEL);
            int playerCap = bounded(buffer.readVarInt(), 1, MAX_PUBLIC_LEVEL);
            int aptitudeCap = bounded(buffer.readVarInt(), 1, MAX_PUBLIC_LEVEL);
            // The mastery cap has a floor of 6 rather than 1, and the entitlement is held to
            // 0..100000.
            int masteryCap = bounded(buffer.readVarInt(), 6, MAX_PUBLIC_LEVEL);
            int entitlement = bounded(buffer.readVarInt(), 0, 100_000);
            // Each rank is clamped and the result sanitized with the fixed cap of 1000, not with
            // the aptitude cap read just above.
            AptitudeAllocation allocation = readAllocation(
                    buffer, MAX_PUBLIC_LEVEL);

            Map<String, Long> masteryExperience = new LinkedHashMap<>();
            Map<String, Integer> masteryLevels = new LinkedHashMap<>();
            for (String masteryId : MasteryIds.ALL) {
                masteryExperience.put(masteryId, Math.max(0L, buffer.readVarLong()));
                // Mastery levels use the same 1..1000 range as the player level, and negative
                // experience becomes 0.
                masteryLevels.put(masteryId, bounded(buffer.readVarInt(), 1,
                        MAX_PUBLIC_LEVEL));
            }
            Map<String, Boolean> masteryPassiveEnabled = new LinkedHashMap<>();
            for (PassiveDefinition passive : PassiveCatalog.all()) {
                masteryPassiveEnabled.put(passive.getId(), buffer.readBoolean());
            }
            Map<String, Integer> aptitudePassiveLevels = new LinkedHashMap<>();
            Map<String, Boolean> aptitudePassiveEnabled = new LinkedHashMap<>();
            for (String branch : AptitudePassiveRules.ALL) {
                // Each branch's passive level is capped at that branch's own maxLevel; for
                // example, a sent 7 on a branch whose maxLevel is 5 becomes 5.
                aptitudePassiveLevels.put(branch,
                        bounded(buffer.readVarInt(), 0,
                                AptitudePassiveRules.maxLevel(branch)));
                aptitudePassiveEnabled.put(branch, buffer.readBoolean());
            }
            long survivalStreak = Math.max(0L, buffer.readVarLong());
            boolean survivalActive = buffer.readBoolean();
            boolean passivesEnabled = buffer.readBoolean();
            List<RecentProgress> recentPlayer = readRecent(buffer);
            List<RecentProgress> recentMastery = readRecent(buffer);
            long experienceInto = Math.max(0L, buffer.readVarLong());
            // The required amount has a floor of 1 and so is never zero. experienceInto only has a
            // floor of 0 and is not checked against it.
            long experienceRequired = Math.max(1L, buffer.readVarLong());
            String displayName = buffer.readUtf(MAX_PLAYER_NAME_LENGTH);
            String equippedTitle = buffer.readUtf(MAX_TITLE_LENGTH);
            double health = buffer.readDouble();
            double armor = buffer.readDouble();
            double toughness = buffer.readDouble();
            double movement = buffer.readDouble();
            double scholarExperience = buffer.readDouble();
            double levelingHealth = buffer.readDouble();
            double levelingArmor = buffer.readDouble();
            double levelingToughness = buffer.readDouble();
            double levelingMovement = buffer.readDouble();
            double levelingScholarExperience = buffer.readDouble();
            String heldItemId = buffer.readUtf(MAX_RESOURCE_ID_LENGTH);
            // An empty id passes through unchanged, and any non-empty id that
            // ResourceLocation.tryParse rejects also becomes empty.
            if (!heldItemId.isEmpty() &&
                    ResourceLocation.tryParse(heldItemId) == null) {
                heldItemId = "";
            }
            // An unknown classification id falls back to NONE instead of failing the packet.
            WeaponClassification heldClassification =
                    classificationById(buffer.readUtf(MAX_CLASSIFICATION_ID_LENGTH));
            long reservesCooldown =
                    Math.max(0L, buffer.readVarLong());
            boolean reservesArmed = buffer.readBoolean();
            // A choice that is not an option of its row is dropped.
            Map<String, String> rowChoices = new LinkedHashMap<>();
            // Every row key is read even when its option is dropped, so the reads stay aligned
            // with the strings encode wrote.
            for (String rowKey : PassiveCatalog.allRowKeys()) {
                String option = buffer.readUtf(MAX_PASSIVE_ID_LENGTH);
                if (PassiveCatalog.isValidRowChoice(rowKey, option)) {
                    rowChoices.put(rowKey, option);
                }
            }
            // The count is checked before the loop so a corrupt value cannot drive a long read.
            // The entries themselves are not validated, and a repeated id keeps its last value.
            int cooldownCount = buffer.readVarInt();
            if (cooldownCount < 0 || cooldownCount > PassiveCatalog.MAX_PASSIVES) {
                throw new IllegalArgumentException("Invalid passive cooldown count");
            }
            Map<String, Long> cooldowns = new LinkedHashMap<>();
            for (int index = 0; index < cooldownCount; index++) {
                cooldowns.put(buffer.readUtf(MAX_PASSIVE_ID_LENGTH), buffer.readVarLong());
            }
            boolean readOnly = buffer.readBoolean();
            // The display block is assembled only after every field has been read, because the
            // constructor order here differs from the wire order.
            LevelingSnapshot.DisplayData display =
                    new LevelingSnapshot.DisplayData(displayName, equippedTitle,
                            health, armor, toughness, movement, scholarExperience,
                            levelingHealth, levelingArmor, levelingToughness,
                            levelingMovement, levelingScholarExperience, heldItemId,
                            heldClassification);

            return new SnapshotPacket(new LevelingSnapshot(playerId, revision,
                    playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                    entitlement, allocation, masteryExperience, masteryLevels,
                    masteryPassiveEnabled, rowChoices, aptitudePassiveLevels,
                    aptitudePassiveEnabled, survivalStreak,
                    survivalActive, passivesEnabled, recentPlayer, recentMastery,
                    experienceInto, experienceRequired, display, reservesCooldown,
                    reservesArmed, cooldowns), readOnly);
        }

        /**
         * The connection is taken from the context before queuing and carried into the task, where
         * the current handler, if any, receives it with the snapshot.
         */
        static void handle(SnapshotPacket packet, IPayloadContext context) {
            Object packetConnection = context.connection();
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptSnapshot(packet.snapshot, packet.readOnly,
                            packetConnection);
                }
            });
        }
    }

    /**
     * Client request to commit a free aptitude allocation, tagged with the revision the client
     * last saw.
     */
    public static final class AllocationPacket extends BasePayload {

        private final AptitudeAllocation target;
        private final long expectedRevision;
        /**
         * Never sent on the wire. The two-argument constructor used on the client sets it true,
         * and decode recomputes it from the raw ranks through readClientAllocation.
         */
        private final boolean structurallyValid;

        AllocationPacket(AptitudeAllocation target, long expectedRevision) {
            this(target, expectedRevision, true);
        }

        AllocationPacket(AptitudeAllocation target, long expectedRevision,
                         boolean structurallyValid) {
            this.target = target;
            this.expectedRevision = expectedRevision;
            this.structurallyValid = structurallyValid;
        }

        static void encode(AllocationPacket packet, FriendlyByteBuf buffer) {
            writeAllocation(buffer, packet.target);
            // A negative revision is sent as 0.
            buffer.writeVarLong(Math.max(0L, packet.expectedRevision));
        }

        /**
         * The ranks are read before the revision, mirroring encode; readClientAllocation always
         * consumes one varint per branch.
         */
        static AllocationPacket decode(FriendlyByteBuf buffer) {
            DecodedAllocation decoded =
                    readClientAllocation(buffer);
            return new AllocationPacket(decoded.allocation,
                    Math.max(0L, buffer.readVarLong()), decoded.valid);
        }

        static void handle(AllocationPacket packet, IPayloadContext context) {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // A throttled request still gets a RATE_LIMITED reply and a resync, queued to the main
            // thread like the other service calls.
            if (!allow(player, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                context.enqueueWork(() -> sendRateLimited(player));
                return;
            }

            context.enqueueWork(() -> {
                // A malformed allocation never reaches the service. The reply echoes the client's
                // expected revision, and a forced sync sends the server's real state back.
                if (!packet.structurallyValid) {
                    sendTransaction(player, TransactionResult.of(
                            TransactionResult.Status.INVALID_TARGET,
                            packet.expectedRevision));
                    LevelingService.INSTANCE.forceSync(player);
                    return;
                }
                TransactionResult result = LevelingService.INSTANCE
                        .commitFreeAllocation(player, packet.target,
                                packet.expectedRevision);
                // The reply is sent first, and a sync is requested after it whether the commit
                // succeeded or failed.
                sendTransaction(player, result);
                LevelingService.INSTANCE.forceSync(player);
            });
        }
    }

    /**
     * Client request for a priced respec toward a target allocation. Its wire layout is identical
     * to AllocationPacket's: ranks, then revision.
     */
    public static final class QuoteRequestPacket extends BasePayload {

        private final AptitudeAllocation target;
        private final long expectedRevision;
        private final boolean structurallyValid;

        QuoteRequestPacket(AptitudeAllocation target, long expectedRevision) {
            this(target, expectedRevision, true);
        }

        QuoteRequestPacket(AptitudeAllocation target, long expectedRevision,
                           boolean structurallyValid) {
            this.target = target;
            this.expectedRevision = expectedRevision;
            this.structurallyValid = structurallyValid;
        }

        static void encode(QuoteRequestPacket packet, FriendlyByteBuf buffer) {
            writeAllocation(buffer, packet.target);
            buffer.writeVarLong(Math.max(0L, packet.expectedRevision));
        }

        static QuoteRequestPacket decode(FriendlyByteBuf buffer) {
            DecodedAllocation decoded = readClientAllocation(buffer);
            return new QuoteRequestPacket(decoded.allocation,
                    Math.max(0L, buffer.readVarLong()), decoded.valid);
        }

        static void handle(QuoteRequestPacket packet, IPayloadContext context) {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!allow(player, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                context.enqueueWork(() -> sendRateLimited(player));
                return;
            }

            context.enqueueWork(() -> {
                if (!packet.structurallyValid) {
                    sendTransaction(player, TransactionResult.of(
                            TransactionResult.Status.INVALID_TARGET,
                            packet.expectedRevision));
                    LevelingService.INSTANCE.forceSync(player);
                    return;
                }
                // Validation runs first so a rejected target gets its specific status back; only a
                // target that passes is priced.
                TransactionResult validation = LevelingService.INSTANCE
                        .validateRespecQuoteRequest(player, packet.target,
                                packet.expectedRevision);
                if (!validation.isSuccess()) {
                    sendTransaction(player, validation);
                    LevelingService.INSTANCE.forceSync(player);
                    return;
                }

                Optional<RespecQuote> quote = LevelingService.INSTANCE.createRespecQuote(
                        player, packet.target, packet.expectedRevision);
                // When a quote is produced, only the QuotePacket is sent; this branch sends no
                // transaction reply and no sync.
                if (quote.isPresent()) {
                    PacketDistributor.sendToPlayer(player, new QuotePacket(quote.get()));
                } else {
                    // Validation passed but no quote was produced, so the client is told
                    // RATE_LIMITED using the revision reported by validation, and is resynced.
                    sendTransaction(player, TransactionResult.of(
                            TransactionResult.Status.RATE_LIMITED,
                            validation.getRevision()));
                    LevelingService.INSTANCE.forceSync(player);
                }
            });
        }
    }

    /**
     * Server reply carrying a respec quote: nonce, revision, target ranks, raw experience cost and
     * expiry time.
     */
    public static final class QuotePacket extends BasePayload {

        private final RespecQuote quote;

        QuotePacket(RespecQuote quote) {
            this.quote = quote;
        }

        static void encode(QuotePacket packet, FriendlyByteBuf buffer) {
            // The nonce is limited to 64 characters here, in decode, and in ConfirmQuotePacket.
            buffer.writeUtf(packet.quote.getNonce(), 64);
            buffer.writeVarLong(packet.quote.getExpectedRevision());
            // The cap written is the server's current aptitude cap, not a field of the quote.
            // decode uses it to sanitize the target ranks.
            buffer.writeVarInt(LevelingCommonConfig.aptitudeCap());
            writeAllocation(buffer, packet.quote.getTarget());
            buffer.writeVarInt(packet.quote.getRawExperienceCost());
            buffer.writeVarLong(packet.quote.getExpiresAtEpochMillis());
        }

        static QuotePacket decode(FriendlyByteBuf buffer) {
            // Java evaluates these arguments left to right, so the nonce, revision, cap, ranks,
            // cost and expiry are read in the order encode wrote them. The cap is read as an
            // argument before readAllocation consumes the ranks. The cap is bounded to 1..1000,
            // and the cost and expiry to non-negative values.
            return new QuotePacket(new RespecQuote(
                    buffer.readUtf(64),
                    Math.max(0L, buffer.readVarLong()),
                    readAllocation(buffer, bounded(buffer.readVarInt(), 1,
                            MAX_PUBLIC_LEVEL)),
                    bounded(buffer.readVarInt(), 0, Integer.MAX_VALUE),
                    Math.max(0L, buffer.readVarLong())));
        }

        static void handle(QuotePacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptRespecQuote(packet.quote);
                }
            });
        }
    }

    /**
     * Client confirmation of a quote, identified by its nonce and the revision the quote was made
     * against.
     */
    public static final class ConfirmQuotePacket extends BasePayload {

        private final String nonce;
        private final long expectedRevision;

        ConfirmQuotePacket(String nonce, long expectedRevision) {
            // A null nonce becomes empty so encode always has a string to write.
            this.nonce = nonce == null ? "" : nonce;
            this.expectedRevision = expectedRevision;
        }

        static void encode(ConfirmQuotePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.nonce, 64);
            buffer.writeVarLong(Math.max(0L, packet.expectedRevision));
        }

        static ConfirmQuotePacket decode(FriendlyByteBuf buffer) {
            return new ConfirmQuotePacket(buffer.readUtf(64),
                    Math.max(0L, buffer.readVarLong()));
        }

        static void handle(ConfirmQuotePacket packet, IPayloadContext context) {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Confirmations use their own map with a 100 ms gap. A confirm sent 50 ms after a
            // quote request, which stamped LAST_MUTATION, is therefore not rejected.
            if (!allow(player, LAST_CONFIRM, CONFIRM_RATE_MILLIS)) {
                context.enqueueWork(() -> sendRateLimited(player));
                return;
            }

            context.enqueueWork(() -> {
                TransactionResult result = LevelingService.INSTANCE.confirmRespec(
                        player, packet.nonce, packet.expectedRevision);
                sendTransaction(player, result);
                LevelingService.INSTANCE.forceSync(player);
            });
        }
    }

    /**
     * Server reply reporting a transaction status together with the revision it refers to.
     */
    public static final class TransactionPacket extends BasePayload {

        private final TransactionResult.Status status;
        private final long revision;

        TransactionPacket(TransactionResult.Status status, long revision) {
            this.status = status;
            this.revision = revision;
        }

        static void encode(TransactionPacket packet, FriendlyByteBuf buffer) {
            // The status travels by enum name, limited to 48 characters.
            buffer.writeUtf(packet.status.name(), 48);
            buffer.writeVarLong(Math.max(0L, packet.revision));
        }

        static TransactionPacket decode(FriendlyByteBuf buffer) {
            TransactionResult.Status status;
            try {
                // A status name this side's enum does not know decodes as INVALID_TARGET instead
                // of breaking the connection.
                status = TransactionResult.Status.valueOf(buffer.readUtf(48));
            } catch (IllegalArgumentException ignored) {
                status = TransactionResult.Status.INVALID_TARGET;
            }
            return new TransactionPacket(status, Math.max(0L, buffer.readVarLong()));
        }

        static void handle(TransactionPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptTransaction(packet.status, packet.revision);
                }
            });
        }
    }

    /**
     * Client request to view another player's snapshot. The target is either UUID text or a player
     * name.
     */
    public static final class InspectRequestPacket extends BasePayload {

        private final String target;

        InspectRequestPacket(String target) {
            // A null target becomes empty, which findOnline treats as no match.
            this.target = target == null ? "" : target;
        }

        static void encode(InspectRequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.target, MAX_PLAYER_NAME_LENGTH);
        }

        static InspectRequestPacket decode(FriendlyByteBuf buffer) {
            return new InspectRequestPacket(buffer.readUtf(MAX_PLAYER_NAME_LENGTH));
        }

        static void handle(InspectRequestPacket packet, IPayloadContext context) {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Permission is checked before the throttle, so a denied request never uses up the
            // read slot. Both rejections report revision 0, since no player data is looked up.
            if (!player.hasPermissions(LevelingCommonConfig.INSPECT_PERMISSION.get())) {
                context.enqueueWork(() -> sendTransaction(player,
                        TransactionResult.of(TransactionResult.Status.PERMISSION_DENIED, 0L)));
                return;
            }
            // Shares LAST_READ with RequestSync, so one inspect or sync per 500 ms is accepted per
            // player across both.
            if (!allow(player, LAST_READ, READ_RATE_MILLIS)) {
                context.enqueueWork(() -> sendTransaction(player,
                        TransactionResult.of(TransactionResult.Status.RATE_LIMITED, 0L)));
                return;
            }

            context.enqueueWork(() -> {
                // An unknown name, an offline player, or one whose snapshot the service does not
                // return all produce NO_DATA.
                ServerPlayer targetPlayer = findOnline(player, packet.target);
                Optional<LevelingSnapshot> snapshot = targetPlayer == null
                        ? Optional.empty()
                        : LevelingService.INSTANCE.getSnapshot(targetPlayer.getUUID());
                if (snapshot.isPresent()) {
                    // The target's snapshot goes to the requester with readOnly set.
                    sendInspectSnapshot(player, snapshot.get());
                } else {
                    sendTransaction(player,
                            TransactionResult.of(TransactionResult.Status.NO_DATA, 0L));
                }
            });
        }
    }

    /**
     * Server message maintaining the client's table of other players' levels, as a full replace, a
     * one-player update or a removal.
     */
    public static final class PublicLevelsPacket extends BasePayload {

        /**
         * Operation codes, written as a single byte; decode accepts only these three values.
         */
        private static final int REPLACE = 0;
        private static final int UPDATE = 1;
        private static final int REMOVE = 2;

        private final int operation;
        private final Map<UUID, Integer> levels;
        private final UUID removedPlayer;

        private PublicLevelsPacket(int operation, Map<UUID, Integer> levels,
                                   UUID removedPlayer) {
            this.operation = operation;
            this.levels = levels;
            this.removedPlayer = removedPlayer;
        }

        /**
         * Copies the input map, keeping at most 512 usable entries in iteration order.
         */
        static PublicLevelsPacket replace(Map<UUID, Integer> levels) {
            Map<UUID, Integer> copy = new LinkedHashMap<>();
            if (levels != null) {
                for (Map.Entry<UUID, Integer> entry : levels.entrySet()) {
                    if (copy.size() >= MAX_PUBLIC_LEVELS) {
                        break;
                    }
                    if (entry.getKey() != null) {
                        // A null level is treated as 1, and every level is clamped to 1..1000.
                        // Entries with a null key are skipped and do not count toward the 512
                        // limit.
                        copy.put(entry.getKey(), bounded(entry.getValue() == null
                                ? 1 : entry.getValue(), MIN_PUBLIC_LEVEL,
                                MAX_PUBLIC_LEVEL));
                    }
                }
            }
            return new PublicLevelsPacket(REPLACE, copy, null);
        }

        /**
         * The level is clamped, so update(id, 0) carries 1 and update(id, 4000) carries 1000.
         */
        static PublicLevelsPacket update(UUID playerId, int level) {
            Map<UUID, Integer> value = new LinkedHashMap<>();
            value.put(playerId, bounded(level, MIN_PUBLIC_LEVEL,
                    MAX_PUBLIC_LEVEL));
            return new PublicLevelsPacket(UPDATE, value, null);
        }

        /**
         * A removal carries only the UUID and an empty map.
         */
        static PublicLevelsPacket remove(UUID playerId) {
            return new PublicLevelsPacket(REMOVE, Collections.emptyMap(), playerId);
        }

        static void encode(PublicLevelsPacket packet, FriendlyByteBuf buffer) {
            // A REMOVE writes just the UUID; the other two write a count followed by UUID and
            // level pairs.
            buffer.writeByte(packet.operation);
            if (packet.operation == REMOVE) {
                buffer.writeUUID(packet.removedPlayer);
                return;
            }
            buffer.writeVarInt(packet.levels.size());
            for (Map.Entry<UUID, Integer> entry : packet.levels.entrySet()) {
                buffer.writeUUID(entry.getKey());
                buffer.writeVarInt(bounded(entry.getValue(), MIN_PUBLIC_LEVEL,
                        MAX_PUBLIC_LEVEL));
            }
        }

        static PublicLevelsPacket decode(FriendlyByteBuf buffer) {
            // The operation byte is read unsigned, so a corrupt value decodes as 0..255 and
            // anything other than the three codes fails below.
            int operation = buffer.readUnsignedByte();
            if (operation == REMOVE) {
                return remove(buffer.readUUID());
            }
            if (operation != REPLACE && operation != UPDATE) {
                throw new IllegalArgumentException("Unknown public-level operation");
            }
            int count = buffer.readVarInt();
            // An UPDATE must hold exactly one entry, while a REPLACE may hold 0 to 512.
            if (count < 0 || count > MAX_PUBLIC_LEVELS ||
                    (operation == UPDATE && count != 1)) {
                throw new IllegalArgumentException("Invalid public-level count");
            }
            Map<UUID, Integer> levels = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                levels.put(buffer.readUUID(), bounded(buffer.readVarInt(),
                        MIN_PUBLIC_LEVEL, MAX_PUBLIC_LEVEL));
            }
            return new PublicLevelsPacket(operation, levels, null);
        }

        static void handle(PublicLevelsPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler == null) {
                    return;
                }
                if (packet.operation == REMOVE) {
                    handler.removePublicLevel(packet.removedPlayer);
                } else {
                    // The operation is REPLACE or UPDATE here, and the flag tells the handler
                    // which.
                    handler.acceptPublicLevels(packet.levels, packet.operation == REPLACE);
                }
            });
        }
    }

    /**
     * Server message carrying the balance parameters, the hand-mining flag, each branch's passive
     * level requirements and the final knockback resistance cap.
     */
    public static final class ServerRulesPacket extends BasePayload {

        private final BalanceParameters.Snapshot snapshot;
        private final boolean handMiningEnabled;
        private final Map<String, List<Integer>> vitalityRequirements;
        private final double finalKnockbackResistanceCap;

        private ServerRulesPacket(BalanceParameters.Snapshot snapshot,
                                  boolean handMiningEnabled,
                                  Map<String, List<Integer>> vitalityRequirements,
                                  double finalKnockbackResistanceCap) {
            this.snapshot = snapshot;
            this.handMiningEnabled = handMiningEnabled;
            this.vitalityRequirements = vitalityRequirements;
            this.finalKnockbackResistanceCap = finalKnockbackResistanceCap;
        }

        /**
         * Rebuilt from the current config on every call. For each branch, it asks for the player
         * level required by passive levels 1 through maxLevel, so a branch with maxLevel 3 yields
         * three values.
         */
        static ServerRulesPacket current() {
            Map<String, List<Integer>> requirements = new LinkedHashMap<>();
            for (String branch : AptitudePassiveRules.ALL) {
                List<Integer> values = new ArrayList<>();
                for (int level = 1; level <= AptitudePassiveRules.maxLevel(branch);
                     level++) {
                    values.add(LevelingCommonConfig
                            .aptitudePassiveRequiredPlayerLevel(branch, level));
                }
                requirements.put(branch, values);
            }
            // The hand-mining flag sent is true only when passives and hand mining are both
            // enabled in the config.
            return new ServerRulesPacket(
                    BalanceParameters.get(),
                    LevelingCommonConfig.PASSIVES_ENABLED.get()
                            && LevelingCommonConfig.HAND_MINING_ENABLED.get(),
                    requirements,
                    LevelingCommonConfig.FINAL_KNOCKBACK_RESISTANCE_CAP.get());
        }

        /**
         * No counts are written for branches, milestones, effect keys, passive keys or
         * requirements. Both sides therefore depend on identical AptitudeIds.ALL, key lists,
         * AptitudePassiveRules.ALL and maxLevel values.
         */
        static void encode(ServerRulesPacket packet, FriendlyByteBuf buffer) {
            BalanceParameters.Snapshot parameters = packet.snapshot;
            buffer.writeDouble(parameters.playerCoefficient);
            buffer.writeDouble(parameters.playerExponent);
            buffer.writeVarInt(parameters.playerRounding);
            buffer.writeBoolean(parameters.longProgressionMode);
            buffer.writeDouble(parameters.masteryCoefficient);
            buffer.writeDouble(parameters.masteryExponent);
            buffer.writeVarInt(parameters.masteryRounding);
            buffer.writeVarInt(parameters.canonicalAptitudeCap);
            for (String branch : AptitudeIds.ALL) {
                // A branch missing from the caps map is sent as 0.
                buffer.writeVarInt(parameters.branchCaps.getOrDefault(branch, 0));
            }
            // decode reads exactly six milestones, so canonicalMilestones must hold six values for
            // the fields after it to line up.
            for (Integer milestone : parameters.canonicalMilestones) {
                buffer.writeVarInt(milestone);
            }
            for (String key : BalanceParameters.APTITUDE_EFFECT_KEYS) {
                buffer.writeDouble(parameters.aptitude(key));
            }
            for (String key : BalanceParameters.PASSIVE_VALUE_KEYS) {
                buffer.writeDouble(parameters.passive(key));
            }
            buffer.writeBoolean(packet.handMiningEnabled);
            for (String branch : AptitudePassiveRules.ALL) {
                // Each list built by current() holds maxLevel values, which is exactly how many
                // this index loop reads.
                List<Integer> requirements = packet.vitalityRequirements.get(branch);
                for (int index = 0; index < AptitudePassiveRules.maxLevel(branch);
                     index++) {
                    buffer.writeVarInt(requirements.get(index));
                }
            }
            buffer.writeDouble(packet.finalKnockbackResistanceCap);
        }

        static ServerRulesPacket decode(FriendlyByteBuf buffer) {
            double playerCoefficient = buffer.readDouble();
            double playerExponent = buffer.readDouble();
            int playerRounding = buffer.readVarInt();
            boolean longProgressionMode = buffer.readBoolean();
            double masteryCoefficient = buffer.readDouble();
            double masteryExponent = buffer.readDouble();
            int masteryRounding = buffer.readVarInt();
            // The coefficients, exponents, roundings, caps and milestones are taken as sent; only
            // the requirement levels below are clamped.
            int aptitudeCap = buffer.readVarInt();
            Map<String, Integer> branchCaps = new LinkedHashMap<>();
            for (String branch : AptitudeIds.ALL) {
                branchCaps.put(branch, buffer.readVarInt());
            }
            List<Integer> milestones = new ArrayList<>();
            // The milestone count is fixed at six here rather than read from the buffer.
            for (int index = 0; index < 6; index++) {
                milestones.add(buffer.readVarInt());
            }
            Map<String, Double> aptitude = new LinkedHashMap<>();
            for (String key : BalanceParameters.APTITUDE_EFFECT_KEYS) {
                aptitude.put(key, buffer.readDouble());
            }
            Map<String, Double> passive = new LinkedHashMap<>();
            for (String key : BalanceParameters.PASSIVE_VALUE_KEYS) {
                passive.put(key, buffer.readDouble());
            }
            boolean handMiningEnabled = buffer.readBoolean();
            Map<String, List<Integer>> vitalityRequirements = new LinkedHashMap<>();
            for (String branch : AptitudePassiveRules.ALL) {
                List<Integer> values = new ArrayList<>();
                for (int index = 0; index < AptitudePassiveRules.maxLevel(branch);
                     index++) {
                    // Each requirement is clamped to 1..1000; for example, a sent 0 becomes 1.
                    values.add(bounded(buffer.readVarInt(), MIN_PUBLIC_LEVEL,
                            MAX_PUBLIC_LEVEL));
                }
                vitalityRequirements.put(branch, values);
            }
            double finalKnockbackCap = buffer.readDouble();
            // BalanceParameters.create takes its arguments in a different order from the wire,
            // with longProgressionMode passed last.
            return new ServerRulesPacket(BalanceParameters.create(playerCoefficient,
                    playerExponent, playerRounding, masteryCoefficient,
                    masteryExponent, masteryRounding, aptitudeCap, branchCaps,
                    milestones, aptitude, passive, longProgressionMode),
                    handMiningEnabled, vitalityRequirements, finalKnockbackCap);
        }

        /**
         * Both callbacks run in one queued task, balance rules first and vitality rules second.
         */
        static void handle(ServerRulesPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptServerRules(packet.snapshot,
                            packet.handMiningEnabled);
                    handler.acceptVitalityRules(packet.vitalityRequirements,
                            packet.finalKnockbackResistanceCap);
                }
            });
        }
    }

    /**
     * Client request to upgrade or toggle one vitality passive, checked against the revision the
     * client last saw.
     */
    public static final class VitalityPassiveActionPacket extends BasePayload {

        private final String passiveId;
        private final VitalityPassiveAction action;
        private final long expectedRevision;

        VitalityPassiveActionPacket(String passiveId, VitalityPassiveAction action,
                                    long expectedRevision) {
            // A null id becomes empty, a null action becomes UPGRADE, and a negative revision
            // becomes 0. These rules apply both when the client builds the packet and after
            // decode.
            this.passiveId = passiveId == null ? "" : passiveId;
            this.action = action == null ? VitalityPassiveAction.UPGRADE : action;
            this.expectedRevision = Math.max(0L, expectedRevision);
        }

        static void encode(VitalityPassiveActionPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.passiveId, MAX_PASSIVE_ID_LENGTH);
            // The action travels as its one-byte network id, and decode maps it back through
            // byNetworkId.
            buffer.writeByte(packet.action.getNetworkId());
            buffer.writeVarLong(packet.expectedRevision);
        }

        static VitalityPassiveActionPacket decode(FriendlyByteBuf buffer) {
            return new VitalityPassiveActionPacket(
                    buffer.readUtf(MAX_PASSIVE_ID_LENGTH),
                    VitalityPassiveAction.byNetworkId(buffer.readUnsignedByte()),
                    buffer.readVarLong());
        }

        static void handle(VitalityPassiveActionPacket packet, IPayloadContext context) {
            // Here the throttle is checked inside the queued task on the main thread. A throttled
            // request still gets a RATE_LIMITED reply echoing the client's revision.
            ServerPlayer player = (ServerPlayer) context.player();
            context.enqueueWork(() -> {
                TransactionResult result;
                if (player == null ||
                        !allow(player, LAST_MUTATION, MUTATION_RATE_MILLIS)) {
                    result = TransactionResult.of(
                            TransactionResult.Status.RATE_LIMITED, packet.expectedRevision);
                } else {
                    result = LevelingService.INSTANCE.changeVitalityPassive(player,
                            packet.passiveId, packet.action, packet.expectedRevision);
                }
                if (player != null) {
                    sendTransaction(player, result);
                    // Unlike the allocation and respec handlers, this one resyncs only after a
                    // successful change.
                    if (result.isSuccess()) {
                        LevelingService.INSTANCE.forceSync(player);
                    }
                }
            });
        }
    }

    /**
     * Server message carrying per-item weapon classification overrides.
     */
    public static final class ClassificationOverridesPacket extends BasePayload {

        private final Map<ResourceLocation, WeaponClassification> overrides;

        ClassificationOverridesPacket(
                Map<ResourceLocation, WeaponClassification> overrides) {
            // Copies at most 2048 entries with non-null key and value, in iteration order, into an
            // unmodifiable map. This holds for server-built packets and decoded ones alike.
            Map<ResourceLocation, WeaponClassification> copy = new LinkedHashMap<>();
            if (overrides != null) {
                for (Map.Entry<ResourceLocation, WeaponClassification> entry :
                        overrides.entrySet()) {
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
            buffer.writeVarInt(packet.overrides.size());
            for (Map.Entry<ResourceLocation, WeaponClassification> entry :
                    packet.overrides.entrySet()) {
                buffer.writeUtf(entry.getKey().toString(), MAX_RESOURCE_ID_LENGTH);
                // Classifications travel by enum name here, in at most 32 characters, whereas
                // snapshots send them by getId().
                buffer.writeUtf(entry.getValue().name(), 32);
            }
        }

        static ClassificationOverridesPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_CLASSIFICATION_OVERRIDES) {
                throw new IllegalArgumentException(
                        "Invalid classification override count");
            }
            Map<ResourceLocation, WeaponClassification> overrides =
                    new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                // Both strings of an entry are read before either is checked. Any bad entry fails
                // the whole packet instead of being skipped.
                ResourceLocation id = ResourceLocation.tryParse(
                        buffer.readUtf(MAX_RESOURCE_ID_LENGTH));
                WeaponClassification classification;
                try {
                    classification = WeaponClassification.valueOf(buffer.readUtf(32));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException("Invalid weapon classification",
                            exception);
                }
                if (id == null) {
                    throw new IllegalArgumentException("Invalid classification item id");
                }
                overrides.put(id, classification);
            }
            // The decoded map passes through the constructor again, which wraps a copy of it in an
            // unmodifiable map.
            return new ClassificationOverridesPacket(overrides);
        }

        static void handle(ClassificationOverridesPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptClassificationOverrides(packet.overrides);
                }
            });
        }
    }

    /**
     * Server message listing passive ids the service reports as pending notifications for the
     * player.
     */
    public static final class PendingPassiveUnlocksPacket extends BasePayload {

        private final List<String> passiveIds;

        /**
         * Keeps the first four usable ids in order. Null, over-long or unparseable ids are skipped
         * and do not count, so [bad, a, b, c, d, e] keeps a, b, c and d.
         */
        PendingPassiveUnlocksPacket(List<String> passiveIds) {
            List<String> copy = new ArrayList<>();
            if (passiveIds != null) {
                for (String passiveId : passiveIds) {
                    if (copy.size() >= MAX_PENDING_PASSIVE_BATCH) {
                        break;
                    }
                    if (passiveId != null &&
                            passiveId.length() <= MAX_PASSIVE_ID_LENGTH &&
                            ResourceLocation.tryParse(passiveId) != null) {
                        copy.add(passiveId);
                    }
                }
            }
            this.passiveIds = Collections.unmodifiableList(copy);
        }

        static void encode(PendingPassiveUnlocksPacket packet, FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.passiveIds.size());
            for (String passiveId : packet.passiveIds) {
                buffer.writeUtf(passiveId, MAX_PASSIVE_ID_LENGTH);
            }
        }

        static PendingPassiveUnlocksPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_PENDING_PASSIVE_BATCH) {
                throw new IllegalArgumentException("Invalid pending passive count");
            }
            List<String> passiveIds = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                String passiveId = buffer.readUtf(MAX_PASSIVE_ID_LENGTH);
                // Unlike the constructor, decode fails on an unparseable id instead of skipping
                // it.
                if (ResourceLocation.tryParse(passiveId) == null) {
                    throw new IllegalArgumentException("Invalid passive ID");
                }
                passiveIds.add(passiveId);
            }
            return new PendingPassiveUnlocksPacket(passiveIds);
        }

        static void handle(PendingPassiveUnlocksPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                // An empty list is not passed to the handler.
                if (handler != null && !packet.passiveIds.isEmpty()) {
                    handler.acceptPendingPassiveUnlocks(packet.passiveIds);
                }
            });
        }
    }

    /**
     * Client acknowledgement of passive ids it has shown. The constructor applies the same
     * filtering and four-id limit as PendingPassiveUnlocksPacket.
     */
    public static final class PassiveUnlockAckPacket extends BasePayload {

        private final List<String> passiveIds;

        PassiveUnlockAckPacket(List<String> passiveIds) {
            List<String> copy = new ArrayList<>();
            if (passiveIds != null) {
                for (String passiveId : passiveIds) {
                    if (copy.size() >= MAX_PENDING_PASSIVE_BATCH) {
                        break;
                    }
                    if (passiveId != null &&
                            passiveId.length() <= MAX_PASSIVE_ID_LENGTH &&
                            ResourceLocation.tryParse(passiveId) != null) {
                        copy.add(passiveId);
                    }
                }
            }
            this.passiveIds = Collections.unmodifiableList(copy);
        }

        static void encode(PassiveUnlockAckPacket packet, FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.passiveIds.size());
            for (String passiveId : packet.passiveIds) {
                buffer.writeUtf(passiveId, MAX_PASSIVE_ID_LENGTH);
            }
        }

        static PassiveUnlockAckPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_PENDING_PASSIVE_BATCH) {
                throw new IllegalArgumentException(
                        "Invalid passive acknowledgement count");
            }
            List<String> passiveIds = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                String passiveId = buffer.readUtf(MAX_PASSIVE_ID_LENGTH);
                // Any unparseable id fails the whole acknowledgement.
                if (ResourceLocation.tryParse(passiveId) == null) {
                    throw new IllegalArgumentException("Invalid passive ID");
                }
                passiveIds.add(passiveId);
            }
            return new PassiveUnlockAckPacket(passiveIds);
        }

        static void handle(PassiveUnlockAckPacket packet, IPayloadContext context) {
            // Non-player senders, empty lists and requests within 100 ms of the last accepted one
            // are dropped without a reply.
            if (!(context.player() instanceof ServerPlayer player) ||
                    packet.passiveIds.isEmpty() ||
                    !allow(player, LAST_PASSIVE_ACK, PASSIVE_ACK_RATE_MILLIS)) {
                return;
            }
            // The service receives the batch limit together with the ids.
            context.enqueueWork(() -> LevelingService.INSTANCE
                    .acknowledgePassiveNotifications(player, packet.passiveIds,
                            MAX_PENDING_PASSIVE_BATCH));
        }
    }

    /**
     * Empty server message asking the client to open the leveling screen.
     */
    public static final class OpenScreenPacket extends BasePayload {

        static void encode(OpenScreenPacket packet, FriendlyByteBuf buffer) {
        }

        static OpenScreenPacket decode(FriendlyByteBuf buffer) {
            return new OpenScreenPacket();
        }

        static void handle(OpenScreenPacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptOpenRequest();
                }
            });
        }
    }

    /**
     * Client request to start or stop meditating. It has no throttle, and the tracker receives the
     * flag on the main thread.
     */
    public static final class MeditationRequestPacket extends BasePayload {

        private final boolean active;

        MeditationRequestPacket(boolean active) {
            this.active = active;
        }

        static void encode(MeditationRequestPacket packet,
                           FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
        }

        static MeditationRequestPacket decode(FriendlyByteBuf buffer) {
            return new MeditationRequestPacket(buffer.readBoolean());
        }

        static void handle(MeditationRequestPacket packet,
                           IPayloadContext context) {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            context.enqueueWork(() -> MeditationStateTracker.INSTANCE
                    .set(player, packet.active));
        }
    }

    /**
     * Server message giving one player's meditation state. It is broadcast to all players or sent
     * to a single recipient.
     */
    public static final class MeditationStatePacket extends BasePayload {

        private final UUID playerId;
        private final boolean active;
        private final long startedAtGameTime;

        MeditationStatePacket(UUID playerId, boolean active,
                              long startedAtGameTime) {
            this.playerId = playerId;
            this.active = active;
            // A negative start time is stored as 0, both when sending and after decode.
            this.startedAtGameTime = Math.max(0L, startedAtGameTime);
        }

        static void encode(MeditationStatePacket packet,
                           FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.playerId);
            buffer.writeBoolean(packet.active);
            buffer.writeVarLong(packet.startedAtGameTime);
        }

        static MeditationStatePacket decode(FriendlyByteBuf buffer) {
            return new MeditationStatePacket(buffer.readUUID(),
                    buffer.readBoolean(), buffer.readVarLong());
        }

        static void handle(MeditationStatePacket packet,
                           IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptMeditationState(packet.playerId, packet.active,
                            packet.startedAtGameTime);
                }
            });
        }
    }

    /**
     * Empty server message asking the client to close the leveling screen.
     */
    public static final class CloseLevelingScreenPacket extends BasePayload {

        CloseLevelingScreenPacket() {}

        static void encode(CloseLevelingScreenPacket packet,
                           FriendlyByteBuf buffer) {
        }

        static CloseLevelingScreenPacket decode(FriendlyByteBuf buffer) {
            return new CloseLevelingScreenPacket();
        }

        static void handle(CloseLevelingScreenPacket packet,
                           IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLevelingScreenClose();
                }
            });
        }
    }

    /**
     * Server message with the player's adaptation passive level and stack count.
     */
    public static final class AdaptationStackPacket extends BasePayload {

        private final int passiveLevel;
        private final int stacks;

        AdaptationStackPacket(int passiveLevel, int stacks) {
            // Both values have a floor of 1, so this packet cannot express zero stacks; for
            // example, (0, 5) arrives as (1, 3).
            this.passiveLevel = bounded(passiveLevel, 1, MAX_LIMIT_PASSIVE_LEVEL);
            this.stacks = bounded(stacks, 1, 3);
        }

        static void encode(AdaptationStackPacket packet,
                           FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.passiveLevel);
            buffer.writeVarInt(packet.stacks);
        }

        static AdaptationStackPacket decode(FriendlyByteBuf buffer) {
            return new AdaptationStackPacket(buffer.readVarInt(),
                    buffer.readVarInt());
        }

        static void handle(AdaptationStackPacket packet,
                           IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptAdaptationStack(packet.passiveLevel,
                            packet.stacks);
                }
            });
        }
    }

    /**
     * Server message with the player's flow passive level and stack count.
     */
    public static final class FlowStatePacket extends BasePayload {

        private final int passiveLevel;
        private final int stacks;

        FlowStatePacket(int passiveLevel, int stacks) {
            this.passiveLevel = bounded(passiveLevel, 0, MAX_LIMIT_PASSIVE_LEVEL);
            // A level of 0 forces the stacks to 0 whatever was passed, so (0, 2) becomes (0, 0)
            // and (4, 9) becomes (4, 3).
            this.stacks = this.passiveLevel <= 0
                    ? 0 : bounded(stacks, 0, 3);
        }

        static void encode(FlowStatePacket packet,
                           FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.passiveLevel);
            buffer.writeVarInt(packet.stacks);
        }

        static FlowStatePacket decode(FriendlyByteBuf buffer) {
            return new FlowStatePacket(buffer.readVarInt(),
                    buffer.readVarInt());
        }

        static void handle(FlowStatePacket packet,
                           IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptFlowState(packet.passiveLevel,
                            packet.stacks);
                }
            });
        }
    }

    /**
     * Server message switching the client's night-eye state on or off.
     */
    public static final class NightEyeStatePacket extends BasePayload {

        private final boolean active;

        NightEyeStatePacket(boolean active) {
            this.active = active;
        }

        static void encode(NightEyeStatePacket packet,
                   FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
        }

        static NightEyeStatePacket decode(FriendlyByteBuf buffer) {
            return new NightEyeStatePacket(buffer.readBoolean());
        }

        static void handle(NightEyeStatePacket packet,
                   IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptNightEyeState(packet.active);
                }
            });
        }
    }

    /**
     * Client report of the sneak key for the limit mechanic: the nonce, whether the key is
     * pressed, and whether a menu was open.
     */
    public static final class LimitSneakInputPacket extends BasePayload {

        private final long nonce;
        private final boolean pressed;
        private final boolean menuOpen;

        LimitSneakInputPacket(long nonce, boolean pressed, boolean menuOpen) {
            // A negative nonce is sent as 0.
            this.nonce = Math.max(0L, nonce);
            this.pressed = pressed;
            this.menuOpen = menuOpen;
        }

        static void encode(LimitSneakInputPacket packet,
                FriendlyByteBuf buffer) {
            buffer.writeVarLong(packet.nonce);
            buffer.writeBoolean(packet.pressed);
            buffer.writeBoolean(packet.menuOpen);
        }

        static LimitSneakInputPacket decode(FriendlyByteBuf buffer) {
            return new LimitSneakInputPacket(buffer.readVarLong(),
                    buffer.readBoolean(), buffer.readBoolean());
        }

        static void handle(LimitSneakInputPacket packet,
                IPayloadContext context) {
            ServerPlayer player = (ServerPlayer) context.player();
            // Throttled on its own map at 25 ms, and dropped input gets no reply. A missing player
            // is also dropped here, before anything is queued.
            if (player == null ||
                    !allow(player, LAST_LIMIT_INPUT, 25L)) {
                return;
            }
            context.enqueueWork(() -> LimitBreakerHandler.acceptSneakInput(
                    player, packet.nonce, packet.pressed, packet.menuOpen));
        }
    }

    /**
     * Server message describing the player's current limit state, target and timers.
     */
    public static final class LimitStatePacket extends BasePayload {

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

        LimitStatePacket(String state, long nonce, int passiveLevel,
                int targetEntityId, UUID targetId, String targetName,
                String targetType, int remainingTicks, int totalTicks,
                int holdTicks, double shield, double contribution) {
            // Every field is normalized in the constructor, which runs on the sending side and
            // again in decode, so the handler sees the same ranges either way. Null text becomes
            // empty, and over-long text is cut to 32, 128 or 16 characters.
            this.state = safeText(state, 32);
            this.nonce = Math.max(0L, nonce);
            this.passiveLevel = bounded(passiveLevel, 0, MAX_LIMIT_PASSIVE_LEVEL);
            // Entity ids below -1 collapse to -1.
            this.targetEntityId = Math.max(-1, targetEntityId);
            this.targetId = targetId;
            this.targetName = safeText(targetName, MAX_TITLE_LENGTH);
            this.targetType = safeText(targetType, 16);
            // Remaining ticks are held to 0..1,000,000, total ticks to 0..10,000 and hold ticks to
            // 0..25.
            this.remainingTicks = bounded(remainingTicks, 0, 1_000_000);
            this.totalTicks = bounded(totalTicks, 0, 10_000);
            this.holdTicks = bounded(holdTicks, 0, 25);
            // The shield is held to 0..1,000,000 and the contribution to 0..1; NaN or infinite
            // values become 0.
            this.shield = finite(shield, 1_000_000.0D);
            this.contribution = finite(contribution, 1.0D);
        }

        static void encode(LimitStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.state, 32);
            buffer.writeVarLong(packet.nonce);
            buffer.writeVarInt(packet.passiveLevel);
            // The entity id is a fixed four-byte int, so -1 needs no special handling. A presence
            // flag then precedes the optional UUID.
            buffer.writeInt(packet.targetEntityId);
            buffer.writeBoolean(packet.targetId != null);
            if (packet.targetId != null) {
                buffer.writeUUID(packet.targetId);
            }
            buffer.writeUtf(packet.targetName, MAX_TITLE_LENGTH);
            buffer.writeUtf(packet.targetType, 16);
            buffer.writeVarInt(packet.remainingTicks);
            buffer.writeVarInt(packet.totalTicks);
            buffer.writeVarInt(packet.holdTicks);
            buffer.writeDouble(packet.shield);
            buffer.writeDouble(packet.contribution);
        }

        static LimitStatePacket decode(FriendlyByteBuf buffer) {
            String state = buffer.readUtf(32);
            long nonce = buffer.readVarLong();
            int passiveLevel = buffer.readVarInt();
            int targetEntityId = buffer.readInt();
            UUID targetId = buffer.readBoolean() ? buffer.readUUID() : null;
            // The remaining arguments are evaluated left to right, matching encode's order from
            // target name through contribution.
            return new LimitStatePacket(state, nonce, passiveLevel,
                    targetEntityId, targetId, buffer.readUtf(MAX_TITLE_LENGTH),
                    buffer.readUtf(16), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readDouble(), buffer.readDouble());
        }

        static void handle(LimitStatePacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitState(packet.state, packet.nonce,
                            packet.passiveLevel, packet.targetEntityId,
                            packet.targetId, packet.targetName, packet.targetType,
                            packet.remainingTicks, packet.totalTicks,
                            packet.holdTicks, packet.shield,
                            packet.contribution);
                }
            });
        }
    }

    /**
     * Server message announcing a limit result and the experience it granted.
     */
    public static final class LimitOutcomePacket extends BasePayload {

        private final String outcome;
        private final long playerExperience;
        private final long masteryExperienceTenths;

        LimitOutcomePacket(String outcome, long playerExperience,
                           long masteryExperienceTenths) {
            // The outcome text is cut to 32 characters, and both experience values have a floor of
            // 0, mastery being in tenths.
            this.outcome = safeText(outcome, 32);
            this.playerExperience = Math.max(0L, playerExperience);
            this.masteryExperienceTenths =
                    Math.max(0L, masteryExperienceTenths);
        }

        static void encode(LimitOutcomePacket packet,
                FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.outcome, 32);
            buffer.writeVarLong(packet.playerExperience);
            buffer.writeVarLong(packet.masteryExperienceTenths);
        }

        static LimitOutcomePacket decode(FriendlyByteBuf buffer) {
            return new LimitOutcomePacket(buffer.readUtf(32),
                    buffer.readVarLong(), buffer.readVarLong());
        }

        static void handle(LimitOutcomePacket packet,
                IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitOutcome(packet.outcome,
                            packet.playerExperience, packet.masteryExperienceTenths);
                }
            });
        }
    }

    /**
     * Server message describing a player's turning-point state: location, remaining time and
     * cooldown.
     */
    public static final class TurningPointStatePacket extends BasePayload {

        private final UUID ownerId;
        private final boolean active;
        private final ResourceLocation dimension;
        private final double x;
        private final double y;
        private final double z;
        private final int remainingTicks;
        private final int cooldownTicks;

        TurningPointStatePacket(UUID ownerId, boolean active,
                ResourceLocation dimension, double x, double y, double z,
                int remainingTicks, int cooldownTicks) {
            this.ownerId = ownerId;
            this.active = active;
            // A null dimension falls back to minecraft:overworld, so encode always has an id to
            // write.
            this.dimension = dimension == null
                    ? ResourceLocation.fromNamespaceAndPath("minecraft", "overworld")
                    : dimension;
            // Coordinates are clamped to ±30,000,000, and NaN or infinite values become 0.
            this.x = finiteCoordinate(x);
            this.y = finiteCoordinate(y);
            this.z = finiteCoordinate(z);
            // Remaining ticks are held to 0..24,000 and cooldown ticks to 0..72,000.
            this.remainingTicks = bounded(remainingTicks, 0, 24_000);
            this.cooldownTicks = bounded(cooldownTicks, 0, 72_000);
        }

        static void encode(TurningPointStatePacket packet,
                FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.ownerId);
            buffer.writeBoolean(packet.active);
            buffer.writeResourceLocation(packet.dimension);
            buffer.writeDouble(packet.x);
            buffer.writeDouble(packet.y);
            buffer.writeDouble(packet.z);
            buffer.writeVarInt(packet.remainingTicks);
            buffer.writeVarInt(packet.cooldownTicks);
        }

        static TurningPointStatePacket decode(FriendlyByteBuf buffer) {
            return new TurningPointStatePacket(buffer.readUUID(),
                    buffer.readBoolean(), buffer.readResourceLocation(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readVarInt(), buffer.readVarInt());
        }

        static void handle(TurningPointStatePacket packet,
                IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptTurningPointState(packet.ownerId,
                            packet.active, packet.dimension, packet.x, packet.y,
                            packet.z, packet.remainingTicks,
                            packet.cooldownTicks);
                }
            });
        }
    }

    /**
     * Server message triggering a passive cue on the client, with the cue text cut to 48
     * characters, level 0..10 and ticks 0..24,000.
     */
    public static final class PassiveCuePacket extends BasePayload {

        private final String cue;
        private final int level;
        private final int ticks;

        PassiveCuePacket(String cue, int level, int ticks) {
            this.cue = safeText(cue, 48);
            this.level = bounded(level, 0, MAX_LIMIT_PASSIVE_LEVEL);
            this.ticks = bounded(ticks, 0, 24_000);
        }

        static void encode(PassiveCuePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.cue, 48);
            buffer.writeVarInt(packet.level);
            buffer.writeVarInt(packet.ticks);
        }

        static PassiveCuePacket decode(FriendlyByteBuf buffer) {
            return new PassiveCuePacket(buffer.readUtf(48), buffer.readVarInt(),
                    buffer.readVarInt());
        }

        static void handle(PassiveCuePacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptPassiveCue(packet.cue, packet.level, packet.ticks);
                }
            });
        }
    }

    /**
     * Server message giving another player's passive visual, with the effect text cut to 32
     * characters, level 0..10 and value 0..24,000.
     */
    public static final class PassiveVisualStatePacket extends BasePayload {

        private final UUID ownerId;
        private final String effect;
        private final int level;
        private final int value;

        PassiveVisualStatePacket(UUID ownerId, String effect, int level, int value) {
            this.ownerId = ownerId;
            this.effect = safeText(effect, 32);
            this.level = bounded(level, 0, MAX_LIMIT_PASSIVE_LEVEL);
            this.value = bounded(value, 0, 24_000);
        }

        static void encode(PassiveVisualStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUUID(packet.ownerId);
            buffer.writeUtf(packet.effect, 32);
            buffer.writeVarInt(packet.level);
            buffer.writeVarInt(packet.value);
        }

        static PassiveVisualStatePacket decode(FriendlyByteBuf buffer) {
            return new PassiveVisualStatePacket(buffer.readUUID(), buffer.readUtf(32),
                    buffer.readVarInt(), buffer.readVarInt());
        }

        static void handle(PassiveVisualStatePacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptPassiveVisualState(packet.ownerId, packet.effect,
                            packet.level, packet.value);
                }
            });
        }
    }

    /**
     * Server message telling a limit opponent who is challenging them and for how long.
     */
    public static final class LimitAudiencePacket extends BasePayload {

        private final boolean active;
        private final int challengerEntityId;
        private final UUID challengerId;
        private final String challengerName;
        private final int remainingTicks;

        LimitAudiencePacket(boolean active, int challengerEntityId,
                UUID challengerId, String challengerName, int remainingTicks) {
            this.active = active;
            // Entity ids below -1 collapse to -1, names are cut to 64 characters and remaining
            // ticks are held to 0..10,000.
            this.challengerEntityId = Math.max(-1, challengerEntityId);
            this.challengerId = challengerId;
            this.challengerName = safeText(challengerName, MAX_PLAYER_NAME_LENGTH);
            this.remainingTicks = bounded(remainingTicks, 0, 10_000);
        }

        static void encode(LimitAudiencePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.writeInt(packet.challengerEntityId);
            buffer.writeBoolean(packet.challengerId != null);
            // The UUID is written only when present, after a flag that decode reads first.
            if (packet.challengerId != null) buffer.writeUUID(packet.challengerId);
            buffer.writeUtf(packet.challengerName, MAX_PLAYER_NAME_LENGTH);
            buffer.writeVarInt(packet.remainingTicks);
        }

        static LimitAudiencePacket decode(FriendlyByteBuf buffer) {
            boolean active = buffer.readBoolean();
            int challengerEntityId = buffer.readInt();
            UUID challengerId = buffer.readBoolean() ? buffer.readUUID() : null;
            return new LimitAudiencePacket(active, challengerEntityId, challengerId,
                    buffer.readUtf(MAX_PLAYER_NAME_LENGTH), buffer.readVarInt());
        }

        static void handle(LimitAudiencePacket packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                ClientHandler handler = clientHandler;
                if (handler != null) {
                    handler.acceptLimitAudience(packet.active,
                            packet.challengerEntityId, packet.challengerId,
                            packet.challengerName, packet.remainingTicks);
                }
            });
        }
    }

    /**
     * Pairs the sanitized allocation with whether the raw ranks came through clamping and
     * sanitizing unchanged.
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
     * Adapts a payload's static encode(packet, buffer) and decode(buffer) to a StreamCodec.
     * StreamCodec.of takes the encoder as (buffer, value), hence the swapped lambda.
     * RegistryFriendlyByteBuf extends FriendlyByteBuf, so the methods accept it unchanged.
     */
    private static <T extends BasePayload> StreamCodec<RegistryFriendlyByteBuf, T> codec(
            BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder) {
        return StreamCodec.of(
                (buffer, packet) -> encoder.accept(packet, buffer),
                decoder::apply);
    }

    private LevelingNetwork() {}

    /**
     * Only attaches the registration listener; no payload is registered until the mod bus fires
     * RegisterPayloadHandlersEvent.
     */
    public static synchronized void init(IEventBus modEventBus) {
        if (initialized) {
            return;
        }
        initialized = true;
        modEventBus.addListener(LevelingNetwork::register);
    }

    /**
     * playToServer entries are the packets the server accepts from clients, and playToClient
     * entries the reverse. Every type registered here also needs its PAYLOAD_TYPES entry, or
     * type() throws when sending.
     */
    private static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);

        // Client-to-server: sync, allocation, quote request, quote confirmation, inspect, passive
        // acknowledgement, vitality action, meditation request and sneak input. All others go to
        // the client.
        registrar.playToServer(REQUEST_SYNC_TYPE,
                codec(RequestSync::encode, RequestSync::decode),
                RequestSync::handle);
        registrar.playToClient(SNAPSHOT_TYPE,
                codec(SnapshotPacket::encode, SnapshotPacket::decode),
                SnapshotPacket::handle);
        registrar.playToServer(ALLOCATION_TYPE,
                codec(AllocationPacket::encode, AllocationPacket::decode),
                AllocationPacket::handle);
        registrar.playToServer(QUOTE_REQUEST_TYPE,
                codec(QuoteRequestPacket::encode, QuoteRequestPacket::decode),
                QuoteRequestPacket::handle);
        registrar.playToClient(QUOTE_TYPE,
                codec(QuotePacket::encode, QuotePacket::decode),
                QuotePacket::handle);
        registrar.playToServer(CONFIRM_QUOTE_TYPE,
                codec(ConfirmQuotePacket::encode, ConfirmQuotePacket::decode),
                ConfirmQuotePacket::handle);
        registrar.playToClient(TRANSACTION_TYPE,
                codec(TransactionPacket::encode, TransactionPacket::decode),
                TransactionPacket::handle);
        registrar.playToServer(INSPECT_REQUEST_TYPE,
                codec(InspectRequestPacket::encode, InspectRequestPacket::decode),
                InspectRequestPacket::handle);
        registrar.playToClient(OPEN_SCREEN_TYPE,
                codec(OpenScreenPacket::encode, OpenScreenPacket::decode),
                OpenScreenPacket::handle);
        registrar.playToClient(PUBLIC_LEVELS_TYPE,
                codec(PublicLevelsPacket::encode, PublicLevelsPacket::decode),
                PublicLevelsPacket::handle);
        registrar.playToClient(SERVER_RULES_TYPE,
                codec(ServerRulesPacket::encode, ServerRulesPacket::decode),
                ServerRulesPacket::handle);
        registrar.playToClient(CLASSIFICATION_OVERRIDES_TYPE,
                codec(ClassificationOverridesPacket::encode,
                        ClassificationOverridesPacket::decode),
                ClassificationOverridesPacket::handle);
        registrar.playToClient(PENDING_PASSIVE_UNLOCKS_TYPE,
                codec(PendingPassiveUnlocksPacket::encode,
                        PendingPassiveUnlocksPacket::decode),
                PendingPassiveUnlocksPacket::handle);
        registrar.playToServer(PASSIVE_UNLOCK_ACK_TYPE,
                codec(PassiveUnlockAckPacket::encode,
                        PassiveUnlockAckPacket::decode),
                PassiveUnlockAckPacket::handle);
        registrar.playToServer(VITALITY_PASSIVE_ACTION_TYPE,
                codec(VitalityPassiveActionPacket::encode,
                        VitalityPassiveActionPacket::decode),
                VitalityPassiveActionPacket::handle);
        registrar.playToServer(MEDITATION_REQUEST_TYPE,
                codec(MeditationRequestPacket::encode,
                        MeditationRequestPacket::decode),
                MeditationRequestPacket::handle);
        registrar.playToClient(MEDITATION_STATE_TYPE,
                codec(MeditationStatePacket::encode,
                        MeditationStatePacket::decode),
                MeditationStatePacket::handle);
        registrar.playToClient(CLOSE_LEVELING_SCREEN_TYPE,
                codec(CloseLevelingScreenPacket::encode,
                        CloseLevelingScreenPacket::decode),
                CloseLevelingScreenPacket::handle);
        registrar.playToClient(ADAPTATION_STACK_TYPE,
                codec(AdaptationStackPacket::encode,
                        AdaptationStackPacket::decode),
                AdaptationStackPacket::handle);
        registrar.playToClient(FLOW_STATE_TYPE,
                codec(FlowStatePacket::encode,
                        FlowStatePacket::decode),
                FlowStatePacket::handle);
        registrar.playToClient(NIGHT_EYE_STATE_TYPE,
                codec(NightEyeStatePacket::encode,
                        NightEyeStatePacket::decode),
                NightEyeStatePacket::handle);
        registrar.playToServer(LIMIT_SNEAK_INPUT_TYPE,
                codec(LimitSneakInputPacket::encode,
                        LimitSneakInputPacket::decode),
                LimitSneakInputPacket::handle);
        registrar.playToClient(LIMIT_STATE_TYPE,
                codec(LimitStatePacket::encode,
                        LimitStatePacket::decode),
                LimitStatePacket::handle);
        registrar.playToClient(LIMIT_OUTCOME_TYPE,
                codec(LimitOutcomePacket::encode,
                        LimitOutcomePacket::decode),
                LimitOutcomePacket::handle);
        registrar.playToClient(TURNING_POINT_STATE_TYPE,
                codec(TurningPointStatePacket::encode, TurningPointStatePacket::decode),
                TurningPointStatePacket::handle);
        registrar.playToClient(PASSIVE_CUE_TYPE,
                codec(PassiveCuePacket::encode, PassiveCuePacket::decode),
                PassiveCuePacket::handle);
        registrar.playToClient(PASSIVE_VISUAL_STATE_TYPE,
                codec(PassiveVisualStatePacket::encode, PassiveVisualStatePacket::decode),
                PassiveVisualStatePacket::handle);
        registrar.playToClient(LIMIT_AUDIENCE_TYPE,
                codec(LimitAudiencePacket::encode,
                        LimitAudiencePacket::decode),
                LimitAudiencePacket::handle);
    }

    /**
     * Passing null stops delivery, and later client-bound packets are dropped by each handle's
     * null check.
     */
    public static void installClientHandler(ClientHandler handler) {
        clientHandler = handler;
    }

    /**
     * Sends an empty sync request; the server drops it without a reply when it falls inside the
     * 500 ms read window.
     */
    public static void requestOwnSnapshot() {
        PacketDistributor.sendToServer(new RequestSync());
    }

    /**
     * Same request as requestOwnSnapshot under another name.
     */
    public static void requestOwnData() {
        requestOwnSnapshot();
    }

    /**
     * Sends the target ranks and revision; the server recomputes structural validity from the
     * ranks it receives.
     */
    public static void commitAllocation(AptitudeAllocation target,
                                        long expectedRevision) {
        PacketDistributor.sendToServer(new AllocationPacket(target, expectedRevision));
    }

    /**
     * The map form sanitizes the ranks on the client with the fixed cap of 1000 before sending.
     */
    public static void commitAllocation(long expectedRevision,
                                        Map<String, Integer> target) {
        commitAllocation(AptitudeAllocation.sanitized(target,
                MAX_PUBLIC_LEVEL), expectedRevision);
    }

    /**
     * true maps to TOGGLE and false to UPGRADE.
     */
    public static void changeVitalityPassive(String passiveId,
                                             boolean toggle,
                                             long expectedRevision) {
        changeVitalityPassive(passiveId,
                toggle ? VitalityPassiveAction.TOGGLE
                        : VitalityPassiveAction.UPGRADE, expectedRevision);
    }

    public static void changeVitalityPassive(String passiveId,
                                             VitalityPassiveAction action,
                                             long expectedRevision) {
        PacketDistributor.sendToServer(new VitalityPassiveActionPacket(
                passiveId, action, expectedRevision));
    }

    public static void requestRespecQuote(AptitudeAllocation target,
                                          long expectedRevision) {
        PacketDistributor.sendToServer(new QuoteRequestPacket(target, expectedRevision));
    }

    /**
     * Map form of the quote request, sanitized with the fixed cap of 1000 like the
     * commitAllocation overload.
     */
    public static void requestRespecQuote(long expectedRevision,
                                          Map<String, Integer> target) {
        requestRespecQuote(AptitudeAllocation.sanitized(target,
                MAX_PUBLIC_LEVEL), expectedRevision);
    }

    public static void confirmRespecQuote(String nonce, long expectedRevision) {
        PacketDistributor.sendToServer(new ConfirmQuotePacket(nonce, expectedRevision));
    }

    /**
     * Same request as confirmRespecQuote under another name.
     */
    public static void confirmRespec(String nonce, long expectedRevision) {
        confirmRespecQuote(nonce, expectedRevision);
    }

    /**
     * The UUID travels as text, which findOnline tries as a UUID before falling back to a name
     * match.
     */
    public static void requestInspect(UUID targetPlayerId) {
        PacketDistributor.sendToServer(new InspectRequestPacket(targetPlayerId.toString()));
    }

    public static void requestInspect(String playerName) {
        PacketDistributor.sendToServer(new InspectRequestPacket(playerName));
    }

    /**
     * The packet constructor keeps at most four usable ids from the list.
     */
    public static void acknowledgePassiveUnlocks(List<String> passiveIds) {
        PacketDistributor.sendToServer(new PassiveUnlockAckPacket(passiveIds));
    }

    public static void setMeditating(boolean active) {
        PacketDistributor.sendToServer(new MeditationRequestPacket(active));
    }

    public static void sendLimitSneakInput(long nonce, boolean pressed,
            boolean menuOpen) {
        PacketDistributor.sendToServer(new LimitSneakInputPacket(nonce,
                pressed, menuOpen));
    }

    /**
     * The player's own snapshot, sent with readOnly false.
     */
    public static void sendSnapshot(ServerPlayer player, LevelingSnapshot snapshot) {
        PacketDistributor.sendToPlayer(player, new SnapshotPacket(snapshot, false));
    }

    /**
     * An inspected player's snapshot, sent to the viewer with readOnly true.
     */
    public static void sendInspectSnapshot(ServerPlayer viewer, LevelingSnapshot targetSnapshot) {
        PacketDistributor.sendToPlayer(viewer, new SnapshotPacket(targetSnapshot, true));
    }

    /**
     * Asks the service for at most four pending ids and sends a packet only when there is at least
     * one.
     */
    public static void sendPendingPassiveUnlocks(ServerPlayer player) {
        if (player == null) {
            return;
        }
        List<String> pending = LevelingService.INSTANCE
                .pendingPassiveNotifications(player, MAX_PENDING_PASSIVE_BATCH);
        if (!pending.isEmpty()) {
            PacketDistributor.sendToPlayer(player, new PendingPassiveUnlocksPacket(pending));
        }
    }

    public static void sendOpenScreen(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new OpenScreenPacket());
    }

    /**
     * Sends the rule set, then the classification overrides, both rebuilt from the current config
     * and override store on each call.
     */
    public static void sendServerConfiguration(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, ServerRulesPacket.current());
        PacketDistributor.sendToPlayer(player, new ClassificationOverridesPacket(
                ClassificationOverrides.INSTANCE.snapshot()));
    }

    /**
     * The server argument is only checked for null; PacketDistributor sends to all players itself.
     */
    public static void broadcastServerRules(MinecraftServer server) {
        if (server != null) {
            PacketDistributor.sendToAllPlayers(ServerRulesPacket.current());
        }
    }

    public static void broadcastClassificationOverrides(MinecraftServer server) {
        if (server != null) {
            PacketDistributor.sendToAllPlayers(new ClassificationOverridesPacket(
                    ClassificationOverrides.INSTANCE.snapshot()));
        }
    }

    /**
     * Builds a full table from the online player list, at most 512 entries in list order. A player
     * without loaded data is listed at level 1, and each level is computed against the configured
     * player cap.
     */
    public static void sendPublicLevels(ServerPlayer recipient) {
        if (recipient == null || recipient.getServer() == null) {
            return;
        }
        Map<UUID, Integer> levels = new LinkedHashMap<>();
        for (ServerPlayer player : recipient.getServer().getPlayerList().getPlayers()) {
            if (levels.size() >= MAX_PUBLIC_LEVELS) {
                break;
            }
            int level = LevelingService.INSTANCE.data(player)
                    .map(data -> data.playerLevel(LevelingCommonConfig.playerCap()))
                    .orElse(1);
            levels.put(player.getUUID(),
                    bounded(level, MIN_PUBLIC_LEVEL, MAX_PUBLIC_LEVEL));
        }
        PacketDistributor.sendToPlayer(recipient, PublicLevelsPacket.replace(levels));
    }

    /**
     * Sends a one-entry update for this player to everyone, at level 1 when the service has no
     * data for them.
     */
    public static void broadcastPublicLevel(ServerPlayer player) {
        if (player == null) {
            return;
        }
        int level = LevelingService.INSTANCE.data(player)
                .map(data -> data.playerLevel(LevelingCommonConfig.playerCap()))
                .orElse(1);
        PacketDistributor.sendToAllPlayers(PublicLevelsPacket.update(player.getUUID(), level));
    }

    /**
     * Tells every client to drop this player from its level table.
     */
    public static void removePublicLevel(UUID playerId) {
        if (playerId != null) {
            PacketDistributor.sendToAllPlayers(PublicLevelsPacket.remove(playerId));
        }
    }

    /**
     * Sends one player's meditation state to everyone; a null id sends nothing.
     */
    public static void broadcastMeditationState(UUID playerId, boolean active,
                                                long startedAtGameTime) {
        if (playerId != null) {
            PacketDistributor.sendToAllPlayers(new MeditationStatePacket(
                    playerId, active, startedAtGameTime));
        }
    }

    /**
     * Sends one player's meditation state to a single recipient; a null recipient or id sends
     * nothing.
     */
    public static void sendMeditationState(ServerPlayer recipient, UUID playerId,
                                           boolean active, long startedAtGameTime) {
        if (recipient == null || playerId == null) {
            return;
        }
        PacketDistributor.sendToPlayer(recipient, new MeditationStatePacket(
                playerId, active, startedAtGameTime));
    }

    public static void closeLevelingScreen(ServerPlayer player) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new CloseLevelingScreenPacket());
        }
    }

    public static void sendAdaptationStack(ServerPlayer player,
                                           int passiveLevel, int stacks) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player,
                    new AdaptationStackPacket(passiveLevel, stacks));
        }
    }

    public static void sendFlowState(ServerPlayer player,
                                     int passiveLevel, int stacks) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player,
                    new FlowStatePacket(passiveLevel, stacks));
        }
    }

    public static void sendNightEyeState(ServerPlayer player, boolean active) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new NightEyeStatePacket(active));
        }
    }

    public static void sendLimitState(ServerPlayer player, String state,
            long nonce, int passiveLevel, int targetEntityId, UUID targetId,
            String targetName, String targetType, int remainingTicks,
            int totalTicks, int holdTicks, double shield, double contribution) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new LimitStatePacket(state,
                    nonce, passiveLevel, targetEntityId, targetId, targetName,
                    targetType, remainingTicks, totalTicks, holdTicks,
                    shield, contribution));
        }
    }

    public static void sendLimitOutcome(ServerPlayer player, String outcome,
            long playerExperience, long masteryExperienceTenths) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new LimitOutcomePacket(
                    outcome, playerExperience, masteryExperienceTenths));
        }
    }

    /**
     * Sends a turning-point state for this player to others without the cooldown, then to the
     * player with it. Nothing is sent when the player or dimension is null.
     */
    public static void sendTurningPointState(ServerPlayer player,
            boolean active, ResourceLocation dimension, double x, double y,
            double z, int remainingTicks, int cooldownTicks) {
        if (player == null || dimension == null) {
            return;
        }
        // Other players receive the state without the owner's cooldown
        TurningPointStatePacket publicPacket = new TurningPointStatePacket(player.getUUID(),
                active, dimension, x, y, z, remainingTicks, 0);
        // While active, only players tracking the owner get the public copy; a deactivation goes
        // to all players, including those not tracking the owner.
        if (active) {
            PacketDistributor.sendToPlayersTrackingEntity(player, publicPacket);
        } else {
            PacketDistributor.sendToAllPlayers(publicPacket);
        }
        // The owner's copy is sent last and carries the real cooldown. sendToPlayersTrackingEntity
        // does not include the owner, so while active this is the owner's only copy; when inactive
        // it follows the public one.
        PacketDistributor.sendToPlayer(player, new TurningPointStatePacket(
                player.getUUID(), active, dimension, x, y, z,
                remainingTicks, cooldownTicks));
    }

    /**
     * Sent only to the player the cue is for.
     */
    public static void sendPassiveCue(ServerPlayer player, String cue, int level, int ticks) {
        if (player != null) PacketDistributor.sendToPlayer(player, new PassiveCuePacket(cue, level, ticks));
    }

    /**
     * Sent to everyone tracking the player and to the player too, tagged with the player's UUID.
     */
    public static void broadcastPassiveVisual(ServerPlayer player, String effect, int level, int value) {
        if (player != null) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new PassiveVisualStatePacket(player.getUUID(), effect, level, value));
        }
    }

    /**
     * Without an active challenge or a challenger, the opponent receives entity id -1, a null
     * UUID, an empty name and 0 ticks.
     */
    public static void sendLimitAudience(ServerPlayer opponent, boolean active,
            ServerPlayer challenger, int remainingTicks) {
        if (opponent == null) {
            return;
        }
        int challengerEntityId = active && challenger != null ? challenger.getId() : -1;
        UUID challengerId = active && challenger != null
                ? challenger.getUUID() : null;
        String challengerName = active && challenger != null
                ? challenger.getDisplayName().getString() : "";
        PacketDistributor.sendToPlayer(opponent, new LimitAudiencePacket(active,
                challengerEntityId, challengerId, challengerName,
                active ? remainingTicks : 0));
    }

    /**
     * Forgets every throttle timestamp for the player, so their next request of any kind is
     * accepted.
     */
    public static void clearPlayerRateLimits(UUID playerId) {
        if (playerId == null) {
            return;
        }
        LAST_MUTATION.remove(playerId);
        LAST_CONFIRM.remove(playerId);
        LAST_READ.remove(playerId);
        LAST_PASSIVE_ACK.remove(playerId);
        LAST_LIMIT_INPUT.remove(playerId);
    }

    /**
     * Null becomes empty, and text longer than maximumLength characters is cut to that length.
     * Callers pass the same limit to the matching writeUtf, so the text always fits.
     */
    private static String safeText(String value, int maximumLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximumLength
                ? value : value.substring(0, maximumLength);
    }

    /**
     * Keeps a value in 0..maximum and turns NaN or infinity into 0; for example, finite(1.7, 1.0)
     * is 1.0 and finite(-3, 1.0) is 0.0.
     */
    private static double finite(double value, double maximum) {
        return Double.isFinite(value)
                ? Math.max(0.0D, Math.min(maximum, value)) : 0.0D;
    }

    /**
     * Clamps a coordinate to ±30,000,000 and turns NaN or infinity into 0.
     */
    private static double finiteCoordinate(double value) {
        return Double.isFinite(value)
                ? Math.max(-30_000_000.0D, Math.min(30_000_000.0D, value)) : 0.0D;
    }

    /**
     * Only the status and revision of the result reach the client.
     */
    private static void sendTransaction(ServerPlayer player, TransactionResult result) {
        PacketDistributor.sendToPlayer(player,
                new TransactionPacket(result.getStatus(), result.getRevision()));
    }

    /**
     * Reports RATE_LIMITED with the player's stored revision, or 0 when no data is loaded, then
     * forces a sync so the client sees the server's current state.
     */
    private static void sendRateLimited(ServerPlayer player) {
        long revision = LevelingService.INSTANCE.data(player)
                .map(PlayerProgressData::getRevision)
                .orElse(0L);
        sendTransaction(player, TransactionResult.of(
                TransactionResult.Status.RATE_LIMITED, revision));
        LevelingService.INSTANCE.forceSync(player);
    }

    /**
     * One varint per AptitudeIds.ALL branch in list order, with negative ranks sent as 0 and no
     * count prefix.
     */
    private static void writeAllocation(FriendlyByteBuf buffer,
                                        AptitudeAllocation allocation) {
        for (String branchId : AptitudeIds.ALL) {
            buffer.writeVarInt(Math.max(0, allocation.rank(branchId)));
        }
    }

    /**
     * Each rank is clamped to 0..1000, then the whole allocation is sanitized with the given cap
     * forced into 1..1000; a cap of 0 becomes 1, and 5000 becomes 1000.
     */
    private static AptitudeAllocation readAllocation(FriendlyByteBuf buffer, int cap) {
        Map<String, Integer> values = new LinkedHashMap<>();
        for (String branchId : AptitudeIds.ALL) {
            values.put(branchId, bounded(buffer.readVarInt(), 0,
                    MAX_PUBLIC_LEVEL));
        }
        return AptitudeAllocation.sanitized(values, Math.max(1,
                Math.min(MAX_PUBLIC_LEVEL, cap)));
    }

    /**
     * Flags rather than rejects. An out-of-range rank, or any rank changed by
     * AptitudeAllocation.sanitized, marks the result invalid. Every branch is still read, so the
     * revision after the ranks is read from the right place. A rank of 1200, for example, is
     * flagged and kept as 1000.
     */
    private static DecodedAllocation readClientAllocation(FriendlyByteBuf buffer) {
        Map<String, Integer> values = new LinkedHashMap<>();
        boolean structurallyValid = true;
        for (String branchId : AptitudeIds.ALL) {
            int rank = buffer.readVarInt();
            if (rank < 0 || rank > MAX_PUBLIC_LEVEL) {
                structurallyValid = false;
            }
            values.put(branchId, Math.max(0,
                    Math.min(MAX_PUBLIC_LEVEL, rank)));
        }
        AptitudeAllocation normalized = AptitudeAllocation.sanitized(values,
                MAX_PUBLIC_LEVEL);
        // Any rank changed by sanitizing marks the request as malformed
        for (String branchId : AptitudeIds.ALL) {
            if (normalized.rank(branchId) != values.get(branchId)) {
                structurallyValid = false;
            }
        }
        return new DecodedAllocation(normalized, structurallyValid);
    }

    /**
     * Writes only the first MAX_RECENT rows, preceded by the number actually written.
     */
    private static void writeRecent(FriendlyByteBuf buffer, List<RecentProgress> values) {
        int count = Math.min(MAX_RECENT, values.size());
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            RecentProgress value = values.get(index);
            buffer.writeUtf(value.getSourceId(), MAX_SOURCE_LENGTH);
            buffer.writeVarLong(value.getAmountTenths());
            buffer.writeVarLong(value.getEpochMillis());
        }
    }

    /**
     * Fails on a count outside 0..12. A source id that does not parse becomes
     * solslevelingsystem:unknown, and negative amounts or times become 0.
     */
    private static List<RecentProgress> readRecent(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_RECENT) {
            throw new IllegalArgumentException("Invalid recent-progress count");
        }
        List<RecentProgress> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String source = buffer.readUtf(MAX_SOURCE_LENGTH);
            if (ResourceLocation.tryParse(source) == null) {
                source = "solslevelingsystem:unknown";
            }
            result.add(new RecentProgress(source, Math.max(0L, buffer.readVarLong()),
                    Math.max(0L, buffer.readVarLong())));
        }
        return result;
    }

    private static boolean allow(ServerPlayer player, Map<UUID, Long> map, long interval) {
        long now = System.currentTimeMillis();
        UUID playerId = player.getUUID();
        // The previous time is read before pruning, so an entry pruned below still counts for this
        // call.
        Long previous = map.get(playerId);
        // Prune entries older than a minute once the map grows large
        if (map.size() > 1024) {
            map.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
        }
        // A rejected call does not refresh the timestamp. With a 250 ms gap, if a request is
        // accepted at t=1000, one at 1200 fails and one at 1250 passes, however many were rejected
        // in between.
        if (previous != null && now - previous < interval) {
            return false;
        }
        map.put(playerId, now);
        return true;
    }

    /**
     * Clamps value into minimum..maximum; bounded(0, 1, 1000) is 1, and bounded(1500, 1, 1000) is
     * 1000.
     */
    private static int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Linear scan matching getId() rather than the enum name, with NONE returned for an unknown
     * id.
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
     * Returns null when the server is missing or the target is empty, then tries the text as a
     * UUID before matching it as a name.
     */
    private static ServerPlayer findOnline(ServerPlayer requester, String target) {
        if (requester.getServer() == null || target == null || target.isEmpty()) {
            return null;
        }
        try {
            // UUID.fromString throws for text that is not a UUID. The lookup then falls through to
            // the name scan, as it does when the UUID parses but that player is not online.
            ServerPlayer byId = requester.getServer().getPlayerList()
                    .getPlayer(UUID.fromString(target));
            if (byId != null) {
                return byId;
            }
        } catch (IllegalArgumentException ignored) {
        }
        for (ServerPlayer player : requester.getServer().getPlayerList().getPlayers()) {
            // Names match the profile name ignoring case, and the first match in player-list order
            // wins.
            if (player.getGameProfile().getName().equalsIgnoreCase(target)) {
                return player;
            }
        }
        return null;
    }
}
