/*
 * Receives the server's leveling packets through the LevelingNetwork client handler interface and
 * turns them into client-side caches, screens, HUD notifications and UI sounds. Progress snapshots
 * go through convert, which resolves translated labels, mastery progress and milestone text into a
 * ClientProgressSnapshot before ClientScreens installs it. Most other packets pass straight into a
 * matching static client state holder. The only state kept here is a set of passive ids already
 * announced, shared by acceptPendingPassiveUnlocks and clearPassiveNotificationSession and guarded
 * by synchronizing on the set itself.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.client.gui.ClientScreens;
import com.pelnera.levelingsystem.client.gui.LevelingScreen;
import com.pelnera.levelingsystem.client.hud.LevelingNotifications;
import com.pelnera.levelingsystem.client.pose.ClientMeditationController;
import com.pelnera.levelingsystem.client.pose.ClientMeditationState;
import com.pelnera.levelingsystem.client.state.ClientAdaptationCueState;
import com.pelnera.levelingsystem.client.state.ClientCapstoneState;
import com.pelnera.levelingsystem.client.state.ClientClassificationOverrides;
import com.pelnera.levelingsystem.client.state.ClientDefenseRules;
import com.pelnera.levelingsystem.client.state.ClientDexterityRules;
import com.pelnera.levelingsystem.client.state.ClientFlowState;
import com.pelnera.levelingsystem.client.state.ClientIntellectRules;
import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientLimitAudienceState;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.client.state.ClientLuckRules;
import com.pelnera.levelingsystem.client.state.ClientNetworkSession;
import com.pelnera.levelingsystem.client.state.ClientNightEyeState;
import com.pelnera.levelingsystem.client.state.ClientPassiveCueState;
import com.pelnera.levelingsystem.client.state.ClientPassiveVisualState;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.client.state.ClientServerFeatureFlags;
import com.pelnera.levelingsystem.client.state.ClientTurningPointState;
import com.pelnera.levelingsystem.client.state.ClientVitalityRules;
import com.pelnera.levelingsystem.client.state.PublicPlayerLevels;
import com.pelnera.levelingsystem.client.text.MasteryPassiveText;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.MasteryIds;
import com.pelnera.levelingsystem.core.data.RecentProgress;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.registry.LevelingSounds;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;

/** Maps protocol DTOs into cache records and client overlays. No domain or persistence truth lives here. */
public final class ClientNetworkHandler implements LevelingNetwork.ClientHandler {
    /**
     * Single shared handler; the private constructor keeps this the only instance.
     */
    public static final ClientNetworkHandler INSTANCE = new ClientNetworkHandler();
    /**
     * Prints at most four decimals and drops trailing zeros, e.g. 0.125 gives "0.125" and 1.0
     * gives "1". DecimalFormat is not thread-safe, so number() locks on it while formatting.
     */
    private static final DecimalFormat BALANCE_NUMBER = new DecimalFormat("0.####");
    /**
     * Passive ids already announced in this client session, in insertion order; every read or
     * write happens inside synchronized blocks on this set.
     */
    private static final Set<String> RECEIVED_PASSIVE_UNLOCKS = new LinkedHashSet<>();

    private ClientNetworkHandler() {}

    @Override
    public void acceptSnapshot(LevelingSnapshot snapshotDto, boolean readOnly, Object packetConnection) {
        // Snapshots that are null or arrive on a connection ClientNetworkSession does not accept
        // are dropped before anything is cached.
        if (snapshotDto == null || !ClientNetworkSession.accepts(packetConnection)) return;
        ClientProgressSnapshot snapshot = convert(snapshotDto, readOnly);
        // Public level cache is refreshed for own and inspected snapshots alike.
        PublicPlayerLevels.update(snapshot.getPlayerId(), snapshot.getPlayerLevel());
        // Runs before installOwn below, so the cached own snapshot it reads is the one held before
        // this packet. Inspection snapshots never produce level-up notifications.
        if (!readOnly) emitProgressNotifications(ClientLevelingState.getOwnSnapshot(), snapshot);
        // A read-only snapshot belongs to an inspected player and opens the screen at once; the
        // player's own snapshot is only installed.
        if (readOnly) ClientScreens.installInspectionAndOpen(snapshot);
        else ClientScreens.installOwn(snapshot);
    }

    @Override
    public void acceptRespecQuote(RespecQuote quote) {
        if (quote == null) return;
        // Quote fields pass through unchanged, with the target allocation flattened to a map.
        ClientScreens.installQuote(quote.getNonce(), quote.getExpectedRevision(),
                quote.getExpiresAtEpochMillis(), quote.getRawExperienceCost(), quote.getTarget().asMap());
    }

    @Override
    public void acceptTransaction(TransactionResult.Status status, long acceptedRevision) {
        // On success the client asks for a fresh snapshot instead of patching local state. Any
        // other status becomes a translation key from its lowercased name, e.g. a status named
        // FOO_BAR looks up message.solslevelingsystem.transaction.foo_bar.
        if (status == TransactionResult.Status.SUCCESS) LevelingNetwork.requestOwnSnapshot();
        else {
            String key = "message.solslevelingsystem.transaction." + status.name().toLowerCase(Locale.ROOT);
            ClientScreens.showError(Component.translatable(key).getString());
        }
    }

    @Override public void acceptOpenRequest() { ClientScreens.openCurrent(); }
    @Override public void acceptPublicLevels(Map<UUID, Integer> levels, boolean replaceAll) {
        // replaceAll swaps the whole table; otherwise entries are merged one by one and players
        // missing from the map keep their cached level.
        if (replaceAll) PublicPlayerLevels.replace(levels);
        else for (Map.Entry<UUID, Integer> entry : levels.entrySet())
            PublicPlayerLevels.update(entry.getKey(), entry.getValue());
    }
    @Override public void removePublicLevel(UUID playerId) { PublicPlayerLevels.remove(playerId); }
    @Override public void acceptServerRules(BalanceParameters.Snapshot snapshot, boolean handMiningEnabled) {
        // Balance numbers and the hand-mining flag arrive together and are installed in one step.
        BalanceParameters.install(snapshot);
        ClientServerFeatureFlags.setHandMiningEnabled(handMiningEnabled);
    }

    @Override
    public void acceptVitalityRules(Map<String, List<Integer>> gains, double finalKnockbackResistanceCap) {
        // The same gains map feeds all five rule holders; only the vitality rules also take the
        // knockback resistance cap.
        ClientVitalityRules.install(gains, finalKnockbackResistanceCap);
        ClientDefenseRules.install(gains);
        ClientDexterityRules.install(gains);
        ClientIntellectRules.install(gains);
        ClientLuckRules.install(gains);
    }

    @Override
    public void acceptClassificationOverrides(Map<ResourceLocation, WeaponClassification> overrides) {
        ClientClassificationOverrides.replace(overrides);
    }

    @Override
    public void acceptPendingPassiveUnlocks(List<String> passiveIds) {
        // Nothing to show or acknowledge for a null or empty list.
        if (passiveIds == null || passiveIds.isEmpty()) return;
        List<String> acknowledgements = new ArrayList<>();
        synchronized (RECEIVED_PASSIVE_UNLOCKS) {
            for (String passiveId : passiveIds) {
                // Ids unknown to PassiveCatalog are neither shown nor acknowledged.
                if (!PassiveCatalog.isKnown(passiveId)) continue;
                // Every known id is acknowledged, even one already announced, so repeated server
                // sends still get answered.
                acknowledgements.add(passiveId);
                // Set.add returns false for a duplicate, so each passive is announced at most once
                // per session; for ["a", "a"] the acknowledgement holds "a" twice but one
                // notification is shown.
                if (RECEIVED_PASSIVE_UNLOCKS.add(passiveId)) {
                    String key = PassiveCatalog.translationKey(passiveId);
                    // An empty translation key suppresses the notification, but the id stays
                    // acknowledged and recorded.
                    if (!key.isEmpty()) LevelingNotifications.passiveUnlocked(
                            Component.translatable(key).getString());
                }
            }
        }
        // The network send happens after the lock is released.
        if (!acknowledgements.isEmpty()) LevelingNetwork.acknowledgePassiveUnlocks(acknowledgements);
    }

    @Override
    public void acceptMeditationState(UUID playerId, boolean active, long startedAtGameTime) {
        ClientMeditationState.set(playerId, active, startedAtGameTime);
    }
    @Override public void acceptLevelingScreenClose() {
        Minecraft minecraft = Minecraft.getInstance();
        // Only a LevelingScreen is closed; any other open screen is left alone, and meditation is
        // exited only together with that close.
        if (minecraft.screen instanceof LevelingScreen) {
            minecraft.setScreen(null);
            ClientMeditationController.exit();
        }
    }
    @Override public void acceptAdaptationStack(int level, int stacks) { ClientAdaptationCueState.trigger(level, stacks); }
    @Override public void acceptFlowState(int level, int stacks) { ClientFlowState.install(level, stacks); }
    @Override public void acceptNightEyeState(boolean active) { ClientNightEyeState.install(active); }
    @Override
    public void acceptLimitState(String state, long nonce, int passiveLevel, int targetEntityId, UUID targetId,
            String targetName, String targetType, int remainingTicks, int totalTicks, int holdTicks,
            double shield, double contribution) {
        // Mode is read before install so the offer sound plays only on the transition into
        // "offered", not on every repeated "offered" update.
        String previous = ClientLimitBreakerState.current().mode;
        ClientLimitBreakerState.install(state, nonce, passiveLevel, targetEntityId, targetId, targetName,
                targetType, remainingTicks, totalTicks, holdTicks, shield, contribution);
        if ("offered".equals(state) && !"offered".equals(previous)) {
            play(LevelingSounds.LIMIT_OFFER.get(), 0.9F);
        }
    }
    @Override
    public void acceptLimitOutcome(String outcome, long playerXp, long masteryXpTenths) {
        // State is updated for every outcome string; outcomes other than the four below play no
        // sound.
        ClientLimitBreakerState.outcome(outcome, playerXp, masteryXpTenths);
        if ("accepted".equals(outcome)) {
            play(LevelingSounds.LIMIT_ACCEPT.get(), 1.0F);
        } else if ("success".equals(outcome)) {
            play(LevelingSounds.LIMIT_SUCCESS.get(), 1.0F);
        } else if ("crash".equals(outcome)) {
            play(LevelingSounds.LIMIT_CRASH.get(), 0.9F);
        } else if ("lost".equals(outcome)) {
            play(LevelingSounds.LIMIT_LOST.get(), 0.9F);
        }
    }
    @Override
    public void acceptTurningPointState(UUID ownerId, boolean active, ResourceLocation dimension,
            double x, double y, double z, int remainingTicks, int cooldownTicks) {
        ClientTurningPointState.install(ownerId, active, dimension, x, y, z, remainingTicks, cooldownTicks);
    }
    @Override
    public void acceptPassiveCue(String cue, int level, int ticks) {
        // Capstone cues drive the capstone HUD; the others show as passive cues.
        if (ClientCapstoneState.isCapstoneCue(cue)) {
            // Capstone cues skip the passive cue overlay and its sounds.
            ClientCapstoneState.handleCue(cue, level, ticks);
            return;
        }
        // The cue overlay is shown before the null check, so show receives the cue as given.
        ClientPassiveCueState.show(cue, level, ticks);
        if (cue != null && cue.startsWith("turning_point")) {
            // Any cue starting with "turning_point" plays the teleport sound, lowered to pitch 0.7
            // when it ends with "obstructed" and raised to 1.15 otherwise.
            play(SoundEvents.ENDERMAN_TELEPORT, cue.endsWith("obstructed") ? 0.7F : 1.15F);
        } else if ("overconfidence".equals(cue)) {
            play(SoundEvents.PLAYER_ATTACK_STRONG, 0.8F);
        }
    }
    @Override
    public void acceptPassiveVisualState(UUID ownerId, String effect, int level, int value) {
        ClientPassiveVisualState.install(ownerId, effect, level, value);
    }
    @Override
    public void acceptLimitAudience(boolean active, int challengerEntityId, UUID challengerId,
            String challengerName, int remainingTicks) {
        ClientLimitAudienceState.install(active, challengerEntityId, challengerId, challengerName, remainingTicks);
        // State is installed either way; the offer sound plays only when the audience becomes
        // active.
        if (active) play(LevelingSounds.LIMIT_OFFER.get(), 0.82F);
    }

    /** Clears the client-session dedupe set for passive unlock notifications. */
    public static void clearPassiveNotificationSession() {
        // Takes the same lock as acceptPendingPassiveUnlocks so a clear cannot interleave with a
        // batch being recorded.
        synchronized (RECEIVED_PASSIVE_UNLOCKS) { RECEIVED_PASSIVE_UNLOCKS.clear(); }
    }

    /**
     * Plays a non-positional UI sound at full volume with the given pitch; the null check skips
     * playback when no client instance exists.
     */
    private static void play(SoundEvent sound, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(sound, pitch, 1.0F));
    }

    /**
     * Builds the display snapshot from the protocol object: player fields, points and passives are
     * copied, labels are translated, and each aptitude and mastery entry is derived one id at a
     * time.
     */
    private static ClientProgressSnapshot convert(LevelingSnapshot dto, boolean readOnly) {
        UUID playerId = dto.getPlayerId();
        LevelingSnapshot.DisplayData display = dto.getDisplayData();
        // An empty player name falls back to the first eight characters of the UUID string, e.g.
        // "123e4567-e89b-..." becomes "123e4567".
        String safePlayerName = display.getPlayerName().isEmpty() ? playerId.toString().substring(0, 8) : display.getPlayerName();
        long required = dto.getPlayerExperienceRequired();
        long into = dto.getPlayerExperienceIntoLevel();
        // The survival reason text is empty while survival is active and the translated ineligible
        // label otherwise.
        ClientProgressSnapshot.Builder builder = ClientProgressSnapshot.builder().player(playerId, safePlayerName, display.getEquippedTitle())
                .readOnly(readOnly).revision(dto.getRevision()).level(dto.getPlayerLevel(), dto.getPlayerCap(),
                dto.getPlayerExperience(), required).expProgress(into, required)
                .survival(dto.getSurvivalStreakSeconds(), dto.isSurvivalActive(),
                        dto.isSurvivalActive() ? "" : tr("gui.solslevelingsystem.survival.ineligible"))
                .points(dto.getEarnedEntitlement(), dto.getAvailableAptitudePoints())
                .aptitudeCap(dto.getAptitudeCap())
                .masteryPassiveToggles(dto.getMasteryPassiveEnabled())
                .masteryRowChoices(dto.getMasteryRowChoices())
                .aptitudePassives(dto.getAptitudePassiveLevels(), dto.getAptitudePassiveEnabled())
                .lastReservesStatus(dto.getLastReservesCooldownRemainingSeconds(),
                        dto.isLastReservesArmed())
                .passiveCooldowns(dto.getPassiveCooldownRemainingMillis())
                .passivesEnabled(dto.isPassivesEnabled())
                .recentPlayerGains(recent(dto.getRecentPlayer())).buildStats(resolveBuildStats(display))
                .heldItem(display.getHeldItemId(), classificationName(display.getHeldClassification()));
        // Each aptitude gets its rank plus a per-branch maximum from AptitudeAllocation for the
        // current cap.
        for (String id : AptitudeIds.ALL) builder.allocation(id, dto.getAllocation().rank(id), branchCap(id, dto.getAptitudeCap()));
        for (String id : MasteryIds.ALL) {
            // Masteries missing from the maps default to level 1 with zero experience.
            int level = mapInt(dto.getMasteryLevels(), id, 1);
            long xpTenths = mapLong(dto.getMasteryExperienceTenths(), id, 0L);
            // Experience is kept in tenths; progress within the level is total minus the
            // cumulative start of the current level, floored at zero, e.g. start 500 and total 730
            // give 230.
            long currentStart = MasteryRules.cumulativeRequirementTenths(level, dto.getMasteryCap());
            long within = Math.max(0L, xpTenths - currentStart);
            // At or above the cap a fixed 1 is used; below it the per-level requirement is
            // multiplied by ten to match the tenths units.
            long levelRequired = level >= dto.getMasteryCap() ? 1L : MasteryRules.requirement(level, dto.getMasteryCap()) * 10L;
            List<String> future = futureMilestones(id, level, dto.getMasteryCap());
            // The next milestone is the first future entry, or the all-unlocked label once none
            // remain.
            String next = future.isEmpty() ? tr("gui.solslevelingsystem.passive.all_unlocked") : future.get(0);
            builder.mastery(new ClientProgressSnapshot.MasteryView(id, level, dto.getMasteryCap(), within,
                    levelRequired, defaultBonus(id, level, dto.getMasteryCap()), earningRule(id),
                    latestMastery(dto.getRecentMastery(), id), next, future));
        }
        return builder.build();
    }

    private static void emitProgressNotifications(ClientProgressSnapshot previous, ClientProgressSnapshot current) {
        // No notifications without a previous snapshot, when the player id changed, or when the
        // previous id has both halves zero.
        if (previous == null || !previous.getPlayerId().equals(current.getPlayerId())
                || previous.getPlayerId().getMostSignificantBits() == 0L
                && previous.getPlayerId().getLeastSignificantBits() == 0L) return;
        if (current.getPlayerLevel() > previous.getPlayerLevel()) {
            // Aptitude points gained are the earned difference floored at zero, e.g. level 4 to 6
            // with earned 8 to 10 reports 2.
            LevelingNotifications.playerLevel(previous.getPlayerLevel(), current.getPlayerLevel(),
                    Math.max(0, current.getEarnedAptitudePoints() - previous.getEarnedAptitudePoints()));
        }
        for (String id : MasteryIds.ALL) {
            int oldLevel = previous.getMastery(id).getLevel();
            int newLevel = current.getMastery(id).getLevel();
            // Only increases notify; a lower or equal mastery level is silent.
            if (newLevel > oldLevel) {
                LevelingNotifications.masteryLevel(masteryDisplayName(id), oldLevel, newLevel);
            }
        }
    }

    /**
     * Null or any unlisted classification falls through to the unclassified label.
     */
    private static String classificationName(WeaponClassification classification) {
        if (classification == WeaponClassification.MELEE) return tr("gui.solslevelingsystem.classification.value.melee");
        if (classification == WeaponClassification.RANGED) return tr("gui.solslevelingsystem.classification.value.ranged");
        if (classification == WeaponClassification.HYBRID) return tr("gui.solslevelingsystem.classification.value.hybrid");
        if (classification == WeaponClassification.UNARMED) return tr("gui.solslevelingsystem.classification.value.unarmed");
        if (classification == WeaponClassification.EXCLUDED) return tr("gui.solslevelingsystem.classification.value.excluded");
        return tr("gui.solslevelingsystem.classification.unclassified");
    }

    private static ClientProgressSnapshot.BuildStats resolveBuildStats(
            LevelingSnapshot.DisplayData display) {
        // Arguments pair each total stat with its leveling-only share, in the order the BuildStats
        // constructor expects.
        return new ClientProgressSnapshot.BuildStats(display.getHealth(), display.getArmor(),
                display.getToughness(), display.getMovementPercent(),
                display.getScholarExperiencePercent(), display.getLevelingHealth(),
                display.getLevelingArmor(), display.getLevelingToughness(),
                display.getLevelingMovementPercent(), display.getLevelingScholarExperiencePercent());
    }

    private static List<ClientProgressSnapshot.RecentGain> recent(List<RecentProgress> source) {
        List<ClientProgressSnapshot.RecentGain> values = new ArrayList<>();
        long nowMillis = System.currentTimeMillis();
        // Ages are whole seconds since the gain, floored at zero when a timestamp lies ahead of
        // the local clock, e.g. now 10500 and epoch 7000 give 3.
        for (RecentProgress progress : source) values.add(new ClientProgressSnapshot.RecentGain(
                readableSource(progress.getSourceId()), progress.getAmountTenths(),
                Math.max(0L, (nowMillis - progress.getEpochMillis()) / 1000L)));
        return values;
    }

    private static ClientProgressSnapshot.RecentGain latestMastery(List<RecentProgress> source, String masteryId) {
        long nowMillis = System.currentTimeMillis();
        // Returns the first entry in list order whose source id contains the full or the short
        // mastery id, or null when none match; a short id like "range" matches any source text
        // containing it.
        for (int index = 0; index < source.size(); index++) {
            RecentProgress progress = source.get(index);
            if (progress.getSourceId().contains(masteryId) || progress.getSourceId().contains(shortMastery(masteryId)))
                return new ClientProgressSnapshot.RecentGain(readableSource(progress.getSourceId()),
                        progress.getAmountTenths(), Math.max(0L, (nowMillis - progress.getEpochMillis()) / 1000L));
        }
        return null;
    }

    private static String readableSource(String sourceId) {
        if (sourceId == null || sourceId.isEmpty()) return tr("gui.solslevelingsystem.source.unknown");
        // Checks run in order: effective-damage mastery sources and survival sources get fixed
        // labels before any entity lookup.
        if (sourceId.contains("mastery/") && sourceId.endsWith("effective_damage")) {
            return tr("gui.solslevelingsystem.source.effective_damage");
        }
        if (sourceId.endsWith(":survival") || sourceId.contains("active_survival")) {
            return tr("gui.solslevelingsystem.source.active_survival");
        }
        try {
            // parse throws on malformed ids, which the catch turns into the text fallback.
            ResourceLocation id = ResourceLocation.parse(sourceId);
            // The entity registry answers an unknown id with its default (the pig), never null.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                    ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
            if (type != null) {
                return tr("gui.solslevelingsystem.source.mob_defeated",
                        type.getDescription().getString());
            }
        } catch (RuntimeException ignored) {
            // Fall through to a safe path-based label.
        }
        // Fallback keeps the text after the last colon and turns underscores and slashes into
        // spaces, e.g. "mod:mastery/str_bonus" becomes "mastery str bonus"; a trailing colon keeps
        // the whole string.
        String value = sourceId;
        int colon = value.lastIndexOf(':');
        if (colon >= 0 && colon + 1 < value.length()) value = value.substring(colon + 1);
        return value.replace('_', ' ').replace('/', ' ');
    }

    private static int branchCap(String branch, int aptitudeCap) {
        return AptitudeAllocation.maximumRank(branch, aptitudeCap);
    }
    /**
     * Missing keys return the fallback; map.get must not throw for these maps.
     */
    private static int mapInt(Map<String, Integer> map, String key, int fallback) { Integer value = map.get(key); return value == null ? fallback : value; }
    private static long mapLong(Map<String, Long> map, String key, long fallback) { Long value = map.get(key); return value == null ? fallback : value; }

    private static String defaultBonus(String masteryId, int level, int cap) {
        // The base bonus fraction is shown as a percent with one decimal, e.g. 0.125 becomes
        // "12.5"; strength uses the unarmed wording and every other id the classified wording.
        double percent = MasteryRules.baseBonus(masteryId, level, cap) * 100.0;
        String key = "solslevelingsystem:str".equals(masteryId)
                ? "gui.solslevelingsystem.mastery.bonus.unarmed"
                : "gui.solslevelingsystem.mastery.bonus.classified";
        return tr(key, String.format(Locale.ROOT, "%.1f", percent));
    }

    /**
     * Any id other than str or weapon gets the ranged text; the same fallthrough holds in
     * masteryDisplayName and shortMastery.
     */
    private static String earningRule(String masteryId) {
        if ("solslevelingsystem:str".equals(masteryId)) return tr("gui.solslevelingsystem.mastery.earning.str");
        if ("solslevelingsystem:weapon".equals(masteryId)) return tr("gui.solslevelingsystem.mastery.earning.weap");
        return tr("gui.solslevelingsystem.mastery.earning.range");
    }

    private static String masteryDisplayName(String masteryId) {
        if ("solslevelingsystem:str".equals(masteryId)) return tr("mastery.solslevelingsystem.str");
        if ("solslevelingsystem:weapon".equals(masteryId)) return tr("mastery.solslevelingsystem.weap");
        return tr("mastery.solslevelingsystem.range");
    }

    private static String shortMastery(String masteryId) { if ("solslevelingsystem:str".equals(masteryId)) return "str"; if ("solslevelingsystem:weapon".equals(masteryId)) return "weapon"; return "range"; }

    private static List<String> futureMilestones(String masteryId, int currentLevel, int cap) {
        // Six passive ids per mastery, index-aligned with the six canonical milestone levels
        // below.
        String[] passives; if ("solslevelingsystem:str".equals(masteryId)) passives = new String[]{
                "solslevelingsystem:str/iron_fists_i", "solslevelingsystem:str/ore_breaker_i", "solslevelingsystem:str/ore_breaker_ii",
                "solslevelingsystem:str/ancient_breaker", "solslevelingsystem:str/iron_fists_ii", "solslevelingsystem:str/titan_hands"};
        else if ("solslevelingsystem:weapon".equals(masteryId)) passives = new String[]{"solslevelingsystem:weap/balanced_grip_i",
                "solslevelingsystem:weap/opening_strike",
                "solslevelingsystem:weap/rooted_stance", "solslevelingsystem:weap/balanced_grip_ii",
                "solslevelingsystem:weap/executioners_edge", "solslevelingsystem:weap/weapon_master"};
        else passives = new String[]{"solslevelingsystem:range/steady_aim",
                "solslevelingsystem:range/longshot_i", "solslevelingsystem:range/point_blank_control", "solslevelingsystem:range/longshot_ii",
                "solslevelingsystem:range/hunters_finish", "solslevelingsystem:range/marksman"};
        int[] canonical = {5, 10, 15, 20, 25, 30}; List<String> result = new ArrayList<>();
        // Each canonical level is mapped to the real level for this cap; only milestones strictly
        // above the current level are listed, in ascending order, so the first entry is the next
        // unlock.
        for (int i = 0; i < canonical.length; i++) { int actual = MasteryRules.milestoneLevel(canonical[i], cap);
            if (currentLevel < actual) result.add(tr("gui.solslevelingsystem.passive.milestone", actual,
                    MasteryPassiveText.name(passives[i]), MasteryPassiveText.brief(passives[i]))); }
        return result;
    }

    /**
     * Converts a fraction to a percent string, e.g. 0.05 gives "5%".
     */
    private static String percent(double value) { return number(value * 100.0) + "%"; }
    private static String number(double value) { synchronized (BALANCE_NUMBER) { return BALANCE_NUMBER.format(value); } }
    /**
     * I18n.get substitutes the arguments into the translated format string.
     */
    private static String tr(String key, Object... args) { return I18n.get(key, args); }
}
