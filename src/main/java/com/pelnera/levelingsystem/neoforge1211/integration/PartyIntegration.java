/*
 * Pools kill experience by party and pays it out through LevelingService, reading party state from
 * another mod through reflected methods that are looked up once and cached. distribute puts each
 * contributor's award under the party id when resolve reports sharing on and the config switch
 * allows it, and otherwise under the contributor's own UUID. eligible then picks who may receive
 * each group's total, and ConservedSplitter divides it among them. Every reflective call goes
 * through reflection(), which stays null for the rest of the run if the mod is absent or the
 * lookup fails, and a failed call falls back to solo behaviour.
 */
package com.pelnera.levelingsystem.neoforge1211.integration;

import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.progression.ConservedSplitter;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** Reflection bridge to the party mod; it only reads party data and falls back to solo awards when absent. */
public final class PartyIntegration {
    /**
     * Caps both the member ids copied in resolve and the players examined in eligible, with the
     * origin counted in the latter.
     */
    private static final int MAX_CONTEXT_MEMBERS = 128;
    /**
     * Null means the party API is unavailable, either not yet looked up or looked up without
     * success.
     */
    private static volatile Reflection reflection;
    /**
     * Set to true before the lookup runs, so the lookup happens at most once even when it fails.
     */
    private static volatile boolean attempted;

    private PartyIntegration() {}

    /**
     * Only a literal Boolean.TRUE from areInSameParty counts; null players, a missing API or any
     * reflective, linkage or runtime failure give false.
     */
    public static boolean arePartyMembers(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null) return false;
        Reflection api = reflection();
        if (api == null) return false;
        try { return Boolean.TRUE.equals(api.areInSameParty.invoke(api.manager, first.getUUID(), second.getUUID())); }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) { return false; }
    }

    /**
     * Contributors with the same party id go into one Group whose origin is the first such
     * contributor in map order. The pooled sum goes only to the players eligible returns around
     * the death position, so another contributor from that party is paid only if they pass those
     * checks.
     */
    public static void distribute(
            Map<ServerPlayer, Long> contributorAwards,
            String sourceId,
            ResourceKey<Level> deathDimension,
            Vec3 deathPosition) {
        if (contributorAwards == null || contributorAwards.isEmpty()) return;
        Map<UUID, Group> groups = new LinkedHashMap<>();
        for (Map.Entry<ServerPlayer, Long> entry : contributorAwards.entrySet()) {
            ServerPlayer contributor = entry.getKey();
            // Negative values are clamped to zero, then zero amounts and null players are skipped.
            long amount = Math.max(0L, entry.getValue());
            if (amount <= 0L || contributor == null) continue;
            Optional<ShareView> view = resolve(contributor);
            // A party with sharing off, or with the config switch off, is keyed by the
            // contributor's own UUID, so its members are awarded separately.
            UUID groupId = view.isPresent() && view.get().sharingEnabled && LevelingCommonConfig.PARTY_KILL_XP.get()
                    ? view.get().partyId : contributor.getUUID();
            Group group = groups.computeIfAbsent(groupId, ignored -> new Group(contributor, view.orElse(null)));
            // The saturating add holds the pooled sum at the long maximum instead of wrapping when
            // large awards combine.
            group.amount = SaturatingMath.add(group.amount, amount);
        }
        // Awards of a sharing party are pooled, then split among its eligible members.
        for (Group group : groups.values()) {
            List<ServerPlayer> recipients = eligible(group.origin, group.view, deathDimension, deathPosition);
            List<UUID> ids = new ArrayList<>();
            for (ServerPlayer recipient : recipients) ids.add(recipient.getUUID());
            // ConservedSplitter decides each id's share of the pooled amount; for a solo group the
            // list holds only the origin.
            Map<UUID, Long> split = ConservedSplitter.split(group.amount, ids);
            MinecraftServer server = group.origin.getServer();
            for (Map.Entry<UUID, Long> award : split.entrySet()) {
                // Zero shares are skipped, and recipients are looked up again by UUID, so only
                // players still on the server's player list get experience.
                if (award.getValue() <= 0L || server == null) continue;
                ServerPlayer recipient = server.getPlayerList().getPlayer(award.getKey());
                if (recipient != null) {
                    LevelingService.INSTANCE.awardPlayerExperience(recipient, award.getValue(), sourceId);
                }
            }
        }
    }

    /**
     * Returns only the origin when sharing is off or there is no server. Otherwise the origin
     * comes first, followed by online members who pass eligibleAtDeath, in party member order.
     */
    private static List<ServerPlayer> eligible(ServerPlayer origin, ShareView view,
                                               ResourceKey<Level> deathDimension, Vec3 deathPosition) {
        if (view == null || !view.sharingEnabled || !LevelingCommonConfig.PARTY_KILL_XP.get()) {
            return java.util.Collections.singletonList(origin);
        }
        MinecraftServer server = origin.getServer();
        if (server == null) return java.util.Collections.singletonList(origin);
        // Uses the smaller of the config limit and the party radius, with the party radius floored
        // at 1. With a config of 64 and a party radius of 32 the radius is 32, compared as 1024.0
        // against squared distance; a party radius of 0 becomes 1.
        int radius = Math.min(LevelingCommonConfig.PARTY_SHARE_RADIUS.get(), Math.max(1, view.radius));
        double radiusSquared = (double) radius * radius;
        List<ServerPlayer> eligible = new ArrayList<>();
        eligible.add(origin);
        // checked starts at 1 for the origin, so at most MAX_CONTEXT_MEMBERS minus one other
        // members are looked up.
        int checked = eligible.size();
        for (UUID id : view.memberIds) {
            // The origin was already added, and skipping it here keeps it from appearing twice in
            // the split.
            if (id.equals(origin.getUUID())) continue;
            if (++checked > MAX_CONTEXT_MEMBERS) break;
            ServerPlayer member = server.getPlayerList().getPlayer(id);
            if (eligibleAtDeath(member, deathDimension, deathPosition, radiusSquared)) eligible.add(member);
        }
        return eligible;
    }

    /** A member qualifies if alive, not spectating, recently active and within range of the death position. */
    private static boolean eligibleAtDeath(ServerPlayer player, ResourceKey<Level> deathDimension,
                                           Vec3 deathPosition, double radiusSquared) {
        // The 120_000 window is passed to LevelingService.isRecentlyActive, which decides what
        // counts as recent.
        return player != null && player.isAlive() && !player.isSpectator()
                && player.level().dimension().equals(deathDimension)
                && player.distanceToSqr(deathPosition.x, deathPosition.y, deathPosition.z) <= radiusSquared
                && LevelingService.INSTANCE.isRecentlyActive(player.getUUID(), 120_000L);
    }

    /**
     * Builds a snapshot of the player's party: its id and member ids, the server radius, and a
     * sharing flag that needs both the server config value and the party's own flag. No party, a
     * null id or a reflective or runtime failure give an empty result, which distribute treats as
     * solo.
     */
    private static Optional<ShareView> resolve(ServerPlayer player) {
        Reflection api = reflection();
        if (api == null) return Optional.empty();
        try {
            Object party = api.getPlayerParty.invoke(api.manager, player.getUUID());
            if (party == null) return Optional.empty();
            UUID partyId = (UUID) api.getPartyId.invoke(party);
            boolean enabled = Boolean.TRUE.equals(api.allowSharedExpGet.invoke(api.allowSharedExpValue))
                    && Boolean.TRUE.equals(api.isEnabled.invoke(party));
            // The radius is read through the reflected get on the config value and accepted as any
            // Number.
            int radius = ((Number) api.sharedExpRadiusGet.invoke(api.sharedExpRadiusValue)).intValue();
            Object rawMembers = api.getMembers.invoke(party);
            Set<UUID> members = new LinkedHashSet<>();
            // A result that is not a collection leaves the member set empty, and entries that are
            // not UUIDs are ignored.
            if (rawMembers instanceof Collection<?> rawIds) {
                // Member ids are copied once, capped at MAX_CONTEXT_MEMBERS.
                for (Object member : rawIds) {
                    if (member instanceof UUID id && members.size() < MAX_CONTEXT_MEMBERS) members.add(id);
                }
            }
            return partyId == null ? Optional.empty()
                    : Optional.of(new ShareView(partyId, enabled, members, radius));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Double-checked lookup under the class lock; attempted is volatile, so other threads see it
     * once it is set.
     */
    private static Reflection reflection() {
        if (attempted) return reflection;
        synchronized (PartyIntegration.class) {
            if (attempted) return reflection;
            attempted = true;
            if (!ModList.get().isLoaded("solspartysystem")) return null;
            try {
                Class<?> managerClass = Class.forName("com.pelnera.partysystem.party.PartyManager");
                Class<?> partyClass = Class.forName("com.pelnera.partysystem.party.Party");
                Class<?> configClass = Class.forName("com.pelnera.partysystem.config.PartyConfig");
                // getInstance is invoked statically to get the manager, and SERVER is read as a
                // static field of the config class.
                Object manager = managerClass.getMethod("getInstance").invoke(null);
                Object serverConfig = configClass.getField("SERVER").get(null);
                Class<?> serverConfigClass = serverConfig.getClass();
                // The Reflection constructor also looks up get on both config values, and its
                // NoSuchMethodException is caught below.
                reflection = new Reflection(manager,
                        managerClass.getMethod("getPlayerParty", UUID.class),
                        managerClass.getMethod("areInSameParty", UUID.class, UUID.class),
                        partyClass.getMethod("getPartyId"), partyClass.getMethod("isSharedExpEnabled"),
                        partyClass.getMethod("getMemberIds"),
                        serverConfigClass.getField("allowSharedExp").get(serverConfig),
                        serverConfigClass.getField("sharedExpRadius").get(serverConfig));
            } catch (ReflectiveOperationException ignored) {
                reflection = null;
            }
            return reflection;
        }
    }

    /**
     * Holds the cached manager, the reflected methods and the two config value objects, whose get
     * methods are resolved at construction from their runtime classes.
     */
    private static final class Reflection {
        final Object manager; final Method getPlayerParty; final Method areInSameParty; final Method getPartyId;
        final Method isEnabled; final Method getMembers; final Object allowSharedExpValue;
        final Method allowSharedExpGet; final Object sharedExpRadiusValue; final Method sharedExpRadiusGet;
        Reflection(Object manager, Method getPlayerParty, Method areInSameParty, Method getPartyId, Method isEnabled,
                   Method getMembers, Object allowSharedExpValue, Object sharedExpRadiusValue) throws NoSuchMethodException {
            this.manager = manager; this.getPlayerParty = getPlayerParty; this.areInSameParty = areInSameParty;
            this.getPartyId = getPartyId; this.isEnabled = isEnabled; this.getMembers = getMembers;
            this.allowSharedExpValue = allowSharedExpValue; this.allowSharedExpGet = allowSharedExpValue.getClass().getMethod("get");
            this.sharedExpRadiusValue = sharedExpRadiusValue; this.sharedExpRadiusGet = sharedExpRadiusValue.getClass().getMethod("get");
        }
    }

    private static final class ShareView {
        final UUID partyId; final boolean sharingEnabled; final Set<UUID> memberIds; final int radius;
        ShareView(UUID partyId, boolean sharingEnabled, Set<UUID> memberIds, int radius) {
            this.partyId = partyId; this.sharingEnabled = sharingEnabled;
            // The member set is copied into an unmodifiable LinkedHashSet, so iteration keeps the
            // party's order and later changes to the source set do not affect it.
            this.memberIds = java.util.Collections.unmodifiableSet(new LinkedHashSet<>(memberIds));
            this.radius = radius;
        }
    }

    /**
     * Mutable accumulator for one pooling key in distribute; view is null when the contributor has
     * no resolvable party.
     */
    private static final class Group {
        final ServerPlayer origin; final ShareView view; long amount;
        Group(ServerPlayer origin, ShareView view) { this.origin = origin; this.view = view; }
    }
}
