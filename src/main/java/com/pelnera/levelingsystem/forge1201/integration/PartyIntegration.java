/*
 * Splits kill experience among contributors and nearby party members, reading party data from an
 * optional party mod through reflection. distribute pools each contributor's award by sharing
 * party or by the contributor alone. It asks eligible for the recipients near the death point,
 * splits the pool with ConservedSplitter and grants each share through LevelingService. resolve
 * and arePartyMembers both go through reflection(), which looks up the mod's classes once and
 * caches the result, a failed lookup included, in static volatile fields. A reflective failure
 * falls back to no party, so a player then keeps only their own award.
 */
package com.pelnera.levelingsystem.forge1201.integration;

import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.progression.ConservedSplitter;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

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
import net.minecraftforge.fml.ModList;

public final class PartyIntegration {
    /**
     * Upper bound on the member ids copied in resolve and on the players that eligible considers
     * for one group, the origin included.
     */
    private static final int MAX_CONTEXT_MEMBERS = 128;
    /**
     * Written only inside the synchronized block in reflection(), reflection before attempted;
     * because both are volatile, a thread that reads attempted as true also sees the final
     * reflection value, which may be null.
     */
    private static volatile Reflection reflection;
    private static volatile boolean attempted;

    private PartyIntegration() {
    }

    /**
     * True only when the mod's areInSameParty returns Boolean.TRUE for the two players' UUIDs; a
     * null player, a missing mod, a non-Boolean result or any caught error or exception gives
     * false.
     */
    public static boolean arePartyMembers(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null) {
            return false;
        }
        Reflection api = reflection();
        if (api == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(api.areInSameParty.invoke(api.manager, first.m_20148_(), second.m_20148_()));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A null or empty map does nothing, and zero or negative awards and null contributors are
     * skipped. Example: A and B in one sharing party earn 30 and 50 and C alone earns 20; the
     * party group pools 80 and splits it over its eligible members, while C's group gives all 20
     * to C.
     */
    public static void distribute(
            Map<ServerPlayer, Long> contributorAwards,
            String sourceId,
            ResourceKey<Level> deathDimension,
            Vec3 deathPosition) {
        if (contributorAwards == null || contributorAwards.isEmpty()) {
            return;
        }
        // Contributors in the same sharing party are pooled; everyone else gets a group of their own.
        Map<UUID, Group> groups = new LinkedHashMap<>();
        for (Map.Entry<ServerPlayer, Long> entry : contributorAwards.entrySet()) {
            ServerPlayer contributor = entry.getKey();
            long amount = Math.max(0L, entry.getValue());
            if (amount <= 0L || contributor == null) {
                continue;
            }
            Optional<ShareView> view = resolve(contributor);
            // The party id is the key only when the party has sharing on and PARTY_KILL_XP is set;
            // otherwise the contributor's own UUID keeps their award apart.
            UUID groupId = view.isPresent() && view.get().sharingEnabled && LevelingCommonConfig.PARTY_KILL_XP.get()
                    ? view.get().partyId
                    : contributor.m_20148_();
            // The first contributor seen becomes the group's origin, and that contributor's party
            // view alone decides the recipients for the whole group.
            Group group = groups.computeIfAbsent(groupId, ignored -> new Group(contributor, view.orElse(null)));
            group.amount = SaturatingMath.add(group.amount, amount);
        }
        for (Group group : groups.values()) {
            List<ServerPlayer> recipients = eligible(group.origin, group.view, deathDimension, deathPosition);
            List<UUID> ids = new ArrayList<>();
            for (ServerPlayer recipient : recipients) ids.add(recipient.m_20148_());
            Map<UUID, Long> split = ConservedSplitter.split(group.amount, ids);
            // Without a server no recipient can be looked up, so the group's award is not granted.
            MinecraftServer server = group.origin.m_20194_();
            for (Map.Entry<UUID, Long> award : split.entrySet()) {
                if (award.getValue() > 0L && server != null) {
                    // Recipients are fetched again from the server's player list by UUID; a share
                    // whose player is not found is not granted.
                    ServerPlayer recipient = server.m_6846_().m_11259_(award.getKey());
                    if (recipient != null) LevelingService.INSTANCE.awardPlayerExperience(recipient, award.getValue(), sourceId);
                }
            }
        }
    }

    /**
     * Returns only the origin when there is no party view, sharing is off in the party or in the
     * config, or there is no server. Otherwise the origin is always included whatever its
     * position, and members that pass eligibleAtDeath are added.
     */
    private static List<ServerPlayer> eligible(
            ServerPlayer origin,
            ShareView view,
            ResourceKey<Level> deathDimension,
            Vec3 deathPosition) {
        if (view == null || !view.sharingEnabled || !LevelingCommonConfig.PARTY_KILL_XP.get()) {
            return Collections.singletonList(origin);
        }
        MinecraftServer server = origin.m_20194_();
        if (server == null) return Collections.singletonList(origin);
        // The party radius is raised to at least 1 and then capped by PARTY_SHARE_RADIUS. Example:
        // party 50 and config 32 give 32, so radiusSquared is 1024.0; party 0 gives 1, so 1.0.
        int radius = Math.min(LevelingCommonConfig.PARTY_SHARE_RADIUS.get(), Math.max(1, view.radius));
        double radiusSquared = (double) radius * radius;
        List<ServerPlayer> eligible = new ArrayList<>();
        eligible.add(origin);
        // checked counts the origin, so at most 127 other members are looked up, offline ones
        // included, and the list never exceeds MAX_CONTEXT_MEMBERS.
        int checked = eligible.size();
        for (UUID id : view.memberIds) {
            if (id.equals(origin.m_20148_())) continue;
            if (++checked > MAX_CONTEXT_MEMBERS) break;
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (eligibleAtDeath(member, deathDimension, deathPosition, radiusSquared)) eligible.add(member);
        }
        return eligible;
    }

    // Alive, not spectating, in the death dimension, within range and active in the last two minutes.
    private static boolean eligibleAtDeath(
            ServerPlayer player,
            ResourceKey<Level> deathDimension,
            Vec3 deathPosition,
            double radiusSquared) {
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && player.m_9236_().m_46472_().equals(deathDimension)
                && player.m_20275_(deathPosition.f_82479_, deathPosition.f_82480_, deathPosition.f_82481_) <= radiusSquared
                && LevelingService.INSTANCE.isRecentlyActive(player.m_20148_(), 120_000L);
    }

    /**
     * Sharing counts as on only when both the server config allowSharedExp and the party's own
     * flag return Boolean.TRUE. Member entries that are not UUIDs are dropped and at most
     * MAX_CONTEXT_MEMBERS are kept. No party, a null party id or any reflective or runtime failure
     * gives empty.
     */
    private static Optional<ShareView> resolve(ServerPlayer player) {
        Reflection api = reflection();
        if (api == null) return Optional.empty();
        try {
            Object party = api.getPlayerParty.invoke(api.manager, player.m_20148_());
            if (party == null) return Optional.empty();
            UUID partyId = (UUID) api.getPartyId.invoke(party);
            boolean enabled = Boolean.TRUE.equals(api.allowSharedExpGet.invoke(api.allowSharedExpValue))
                    && Boolean.TRUE.equals(api.isEnabled.invoke(party));
            // The radius is read from the single server config value, so every party gets the same
            // raw radius.
            int radius = ((Number) api.sharedExpRadiusGet.invoke(api.sharedExpRadiusValue)).intValue();
            Object rawMembers = api.getMembers.invoke(party);
            Set<UUID> members = new LinkedHashSet<>();
            if (rawMembers instanceof Collection) for (Object member : (Collection<?>) rawMembers) {
                if (member instanceof UUID && members.size() < MAX_CONTEXT_MEMBERS) members.add((UUID) member);
            }
            return partyId == null ? Optional.empty() : Optional.of(new ShareView(partyId, enabled, members, radius));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    // Looks up the optional party mod's API once; null when the mod is absent or incompatible.
    private static Reflection reflection() {
        if (attempted) return reflection;
        synchronized (PartyIntegration.class) {
            if (attempted) return reflection;
            // The mod check comes first, so none of its classes is loaded by name when the mod is
            // absent.
            if (!ModList.get().isLoaded("solspartysystem")) {
                attempted = true;
                return null;
            }
            try {
                Class<?> managerClass = Class.forName("com.pelnera.partysystem.party.PartyManager");
                Class<?> partyClass = Class.forName("com.pelnera.partysystem.party.Party");
                Class<?> configClass = Class.forName("com.pelnera.partysystem.config.PartyConfig");
                Object manager = managerClass.getMethod("getInstance").invoke(null);
                Object serverConfig = configClass.getField("SERVER").get(null);
                Class<?> serverConfigClass = serverConfig.getClass();
                // A missing class, method or field, including a config value's get method looked
                // up in the Reflection constructor, lands in the catch and leaves reflection null;
                // that failure is cached and not retried.
                reflection = new Reflection(manager,
                        managerClass.getMethod("getPlayerParty", UUID.class),
                        managerClass.getMethod("areInSameParty", UUID.class, UUID.class),
                        partyClass.getMethod("getPartyId"),
                        partyClass.getMethod("isSharedExpEnabled"),
                        partyClass.getMethod("getMemberIds"),
                        serverConfigClass.getField("allowSharedExp").get(serverConfig),
                        serverConfigClass.getField("sharedExpRadius").get(serverConfig));
            } catch (ReflectiveOperationException ignored) {
                reflection = null;
            }
            attempted = true;
            return reflection;
        }
    }

    /**
     * Holds the mod's manager instance, the resolved methods and the two server config value
     * objects. Each config value's no-argument get method is found from its runtime class, and the
     * constructor throws NoSuchMethodException when one lacks it.
     */
    private static final class Reflection {
        final Object manager; final Method getPlayerParty; final Method areInSameParty;
        final Method getPartyId; final Method isEnabled; final Method getMembers;
        final Object allowSharedExpValue; final Method allowSharedExpGet;
        final Object sharedExpRadiusValue; final Method sharedExpRadiusGet;
        Reflection(Object manager, Method getPlayerParty, Method areInSameParty, Method getPartyId,
                Method isEnabled, Method getMembers, Object allowSharedExpValue, Object sharedExpRadiusValue)
                throws NoSuchMethodException {
            this.manager = manager; this.getPlayerParty = getPlayerParty;
            this.areInSameParty = areInSameParty; this.getPartyId = getPartyId;
            this.isEnabled = isEnabled; this.getMembers = getMembers;
            this.allowSharedExpValue = allowSharedExpValue;
            this.allowSharedExpGet = allowSharedExpValue.getClass().getMethod("get");
            this.sharedExpRadiusValue = sharedExpRadiusValue;
            this.sharedExpRadiusGet = sharedExpRadiusValue.getClass().getMethod("get");
        }
    }
    /**
     * Per-lookup snapshot of a party. The member set is copied into an unmodifiable LinkedHashSet,
     * so iteration keeps the order in which resolve collected the ids.
     */
    private static final class ShareView {
        final UUID partyId; final boolean sharingEnabled; final Set<UUID> memberIds; final int radius;
        ShareView(UUID partyId, boolean sharingEnabled, Set<UUID> memberIds, int radius) {
            this.partyId = partyId; this.sharingEnabled = sharingEnabled;
            this.memberIds = Collections.unmodifiableSet(new LinkedHashSet<>(memberIds));
            this.radius = radius;
        }
    }
    /**
     * One pool: origin is the contributor that created it, view is that contributor's party
     * snapshot or null, and amount is the summed award.
     */
    private static final class Group { final ServerPlayer origin; final ShareView view; long amount;
        Group(ServerPlayer origin, ShareView view){this.origin=origin;this.view=view;} }
}
