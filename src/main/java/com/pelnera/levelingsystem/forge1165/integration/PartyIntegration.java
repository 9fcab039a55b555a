/*
 * Routes kill experience through an optional party mod that is reached only by reflection, so that
 * contributors in a sharing party pool their awards and split them among party members. resolve
 * turns the mod's share context into a ShareView. distribute keys each contributor by party UUID,
 * or by their own UUID when sharing is off, and sums each group's amount. It then picks recipients
 * through eligible and eligibleAtDeath, splits with ConservedSplitter and awards through
 * LevelingService. The reflected methods are looked up at most once and cached in static volatile
 * fields shared by all callers.
 */
package com.pelnera.levelingsystem.forge1165.integration;

import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.progression.ConservedSplitter;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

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

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.ModList;

public final class PartyIntegration {
    /**
     * Caps how many member UUIDs resolve keeps from a context, and how many players eligible
     * counts, origin included.
     */
    private static final int MAX_CONTEXT_MEMBERS = 128;
    /**
     * Null when the party mod is absent or the lookup failed; attempted marks that the lookup ran,
     * so a failure is never retried.
     */
    private static volatile Reflection reflection;
    private static volatile boolean attempted;

    private PartyIntegration() {}

    /**
     * Membership is read only from first's context, so this is false when the mod is absent, first
     * has no context, or second's UUID was not among the 128 kept; the sharing flag is not
     * checked.
     */
    public static boolean arePartyMembers(ServerPlayerEntity first, ServerPlayerEntity second) {
        if (first == null || second == null) return false;
        Optional<ShareView> view = resolve(first);
        return view.isPresent() && view.get().memberIds.contains(second.func_110124_au());
    }

    public static void distribute(Map<ServerPlayerEntity, Long> contributorAwards, String sourceId,
            RegistryKey<World> deathDimension, Vector3d deathPosition) {
        if (contributorAwards == null || contributorAwards.isEmpty()) return;
        Map<UUID, Group> groups = new LinkedHashMap<>();
        for (Map.Entry<ServerPlayerEntity, Long> entry : contributorAwards.entrySet()) {
            ServerPlayerEntity contributor = entry.getKey();
            // Negative awards are clamped to zero and then skipped with null contributors.
            long amount = Math.max(0L, entry.getValue());
            if (amount <= 0L || contributor == null) continue;
            Optional<ShareView> view = resolve(contributor);
            UUID groupId = view.isPresent() && view.get().sharingEnabled && LevelingCommonConfig.PARTY_KILL_XP.get()
                    ? view.get().partyId : contributor.func_110124_au();
            // The first contributor seen for a key becomes the origin, and its view decides
            // eligibility for the whole group; for example, A (party P, 30) then B (party P, 20)
            // form one group of 50 with A as origin.
            Group group = groups.computeIfAbsent(groupId, ignored -> new Group(contributor, view.orElse(null)));
            group.amount = SaturatingMath.add(group.amount, amount);
        }
        for (Group group : groups.values()) {
            List<ServerPlayerEntity> recipients = eligible(group.origin, group.view, deathDimension, deathPosition);
            List<UUID> ids = new ArrayList<>();
            for (ServerPlayerEntity recipient : recipients) ids.add(recipient.func_110124_au());
            // Players that ConservedSplitter gives a zero share are skipped below.
            Map<UUID, Long> split = ConservedSplitter.split(group.amount, ids);
            MinecraftServer server = group.origin.func_184102_h();
            for (Map.Entry<UUID, Long> award : split.entrySet()) {
                if (award.getValue() <= 0L || server == null) continue;
                // Each recipient is looked up again by UUID in the server's player list, so an
                // award goes only to a player still found there.
                ServerPlayerEntity recipient = server.func_184103_al().func_177451_a(award.getKey());
                if (recipient != null) LevelingService.INSTANCE.awardPlayerExperience(recipient, award.getValue(), sourceId);
            }
        }
    }

    private static List<ServerPlayerEntity> eligible(ServerPlayerEntity origin, ShareView view,
            RegistryKey<World> deathDimension, Vector3d deathPosition) {
        // Without a sharing view, or with PARTY_KILL_XP off, the origin alone receives the whole
        // group amount.
        if (view == null || !view.sharingEnabled || !LevelingCommonConfig.PARTY_KILL_XP.get()) return Collections.singletonList(origin);
        MinecraftServer server = origin.func_184102_h();
        if (server == null) return Collections.singletonList(origin);
        // The party radius is raised to at least 1 and never exceeds the config: config 32 with
        // party 0 gives 1, and config 32 with party 64 gives 32.
        int radius = Math.min(LevelingCommonConfig.PARTY_SHARE_RADIUS.get(), Math.max(1, view.radius));
        // Squaring in double avoids int overflow and lets the check use squared distance.
        double radiusSquared = radius * (double) radius;
        List<ServerPlayerEntity> eligible = new ArrayList<>();
        eligible.add(origin);
        // The count starts at 1 for the origin, which is also skipped in the loop so it is never
        // added twice; at most 127 other members are looked up.
        int checked = eligible.size();
        for (UUID id : view.memberIds) {
            if (id.equals(origin.func_110124_au())) continue;
            if (++checked > MAX_CONTEXT_MEMBERS) break;
            ServerPlayerEntity member = server.func_184103_al().func_177451_a(id);
            if (eligibleAtDeath(member, deathDimension, deathPosition, radiusSquared)) eligible.add(member);
        }
        return eligible;
    }

    private static boolean eligibleAtDeath(ServerPlayerEntity player, RegistryKey<World> deathDimension,
            Vector3d deathPosition, double radiusSquared) {
        // A member qualifies only if present, passing both player checks, in the death dimension,
        // within radiusSquared of the death position, and reported active by isRecentlyActive with
        // 120_000L.
        return player != null && player.func_70089_S() && !player.func_175149_v()
                && player.field_70170_p.func_234923_W_().equals(deathDimension)
                && player.func_70092_e(deathPosition.field_72450_a, deathPosition.field_72448_b, deathPosition.field_72449_c) <= radiusSquared
                && LevelingService.INSTANCE.isRecentlyActive(player.func_110124_au(), 120_000L);
    }

    /**
     * Empty when the API is unavailable, the result is not a present Optional, the version is
     * below 1, or partyId is null. Any throw from a reflective call or a cast, including unboxing
     * a null, also yields empty. Non-UUID members are dropped, duplicates collapse, and only the
     * first 128 are kept.
     */
    private static Optional<ShareView> resolve(ServerPlayerEntity player) {
        Reflection api = reflection();
        if (api == null) return Optional.empty();
        try {
            Object optional = api.getShareContext.invoke(null, player);
            if (!(optional instanceof Optional) || !((Optional<?>) optional).isPresent()) return Optional.empty();
            Object context = ((Optional<?>) optional).get();
            int version = ((Number) api.getVersion.invoke(context)).intValue();
            if (version < 1) return Optional.empty();
            UUID partyId = (UUID) api.getPartyId.invoke(context);
            boolean enabled = (Boolean) api.isEnabled.invoke(context);
            int radius = ((Number) api.getRadius.invoke(context)).intValue();
            Object rawMembers = api.getMembers.invoke(context);
            Set<UUID> members = new LinkedHashSet<>();
            if (rawMembers instanceof Collection) {
                for (Object member : (Collection<?>) rawMembers) {
                    if (member instanceof UUID && members.size() < MAX_CONTEXT_MEMBERS) members.add((UUID) member);
                }
            }
            return partyId == null ? Optional.empty() : Optional.of(new ShareView(partyId, enabled, members, radius));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Double-checked locking: the volatile flag gives a fast path, and the lock makes the mod
     * check and lookup run at most once. attempted is set before the lookup, so a failed lookup
     * leaves reflection null for every later call.
     */
    private static Reflection reflection() {
        if (attempted) return reflection;
        synchronized (PartyIntegration.class) {
            if (attempted) return reflection;
            attempted = true;
            // The mod id is checked first, so Class.forName runs only when that mod is loaded.
            if (!ModList.get().isLoaded("solspartysystem")) return null;
            try {
                Class<?> api = Class.forName("com.pelnera.partysystem.api.PartyIntegrationApi");
                Class<?> context = Class.forName("com.pelnera.partysystem.api.PartyShareContext");
                reflection = new Reflection(
                        api.getMethod("getShareContext", ServerPlayerEntity.class),
                        context.getMethod("getIntegrationVersion"),
                        context.getMethod("getPartyId"),
                        context.getMethod("isSharedExpEnabled"),
                        context.getMethod("getMemberIds"),
                        context.getMethod("getRadius"));
            } catch (ReflectiveOperationException ignored) {
                reflection = null;
            }
            return reflection;
        }
    }

    /**
     * getShareContext is invoked statically, with a null receiver; the other five are invoked on
     * the returned context object.
     */
    private static final class Reflection {
        final Method getShareContext;
        final Method getVersion;
        final Method getPartyId;
        final Method isEnabled;
        final Method getMembers;
        final Method getRadius;

        Reflection(Method getShareContext, Method getVersion, Method getPartyId, Method isEnabled,
                Method getMembers, Method getRadius) {
            this.getShareContext = getShareContext;
            this.getVersion = getVersion;
            this.getPartyId = getPartyId;
            this.isEnabled = isEnabled;
            this.getMembers = getMembers;
            this.getRadius = getRadius;
        }
    }

    /**
     * The member set is copied into an unmodifiable set, so a view cannot change after resolve
     * builds it.
     */
    private static final class ShareView {
        final UUID partyId;
        final boolean sharingEnabled;
        final Set<UUID> memberIds;
        final int radius;

        ShareView(UUID partyId, boolean sharingEnabled, Set<UUID> memberIds, int radius) {
            this.partyId = partyId;
            this.sharingEnabled = sharingEnabled;
            this.memberIds = Collections.unmodifiableSet(new LinkedHashSet<>(memberIds));
            this.radius = radius;
        }
    }

    /**
     * amount accumulates every contributor's award that distribute maps to this group's key.
     */
    private static final class Group {
        final ServerPlayerEntity origin;
        final ShareView view;
        long amount;

        Group(ServerPlayerEntity origin, ShareView view) {
            this.origin = origin;
            this.view = view;
        }
    }
}
