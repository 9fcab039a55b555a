/*
 * Tests balance reloads in two ways. The first runs the admin reload command and reads the rules a
 * ClientRecorder captured. The second lays two JSON files over the classpath data folder and posts
 * AddReloadListenerEvent to gather the reload listeners. It then feeds each listener the overlaid
 * pack. Finally it compares BalanceParameters, ClassificationOverrides and the recorded client
 * payloads, first after a valid pack and then after an invalid one.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.neoforge1211.mastery.ClassificationOverrides;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BalanceReloadTest {
    /**
     * The item whose classification the test pack sets, looked up in the installed overrides and
     * in the client's copy.
     */
    private static final ResourceLocation STICK = ResourceLocation.withDefaultNamespace("stick");

    /** J18: the reload command reloads the datapack and resends the installed rules to the clients. */
    @Test
    void reloadResendsTheRulesFromTheDatapack(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Reloader");
        ClientRecorder client = ClientRecorder.install();

        // The console call must report 1 for the command to count as run.
        assertEquals(1, session.game().console("/sol leveling admin reload"));

        assertTrue(client.received.containsAll(List.of("overrides", "rules")), client.received.toString());
        // Each expected value is read from the shipped data file named in its comment, so changing
        // those files means changing these numbers.
        assertEquals(60.0, client.rules.playerCoefficient); // progression.json
        assertEquals(1.3, client.rules.masteryExponent);
        assertEquals(50, client.rules.branchCaps.get("solslevelingsystem:luck")); // aptitudes.json
        assertEquals(List.of(5, 10, 15, 20, 25, 30), client.rules.canonicalMilestones); // passives.json
    }

    /**
     * A valid pack is installed: a doubled player curve moves 600 XP from level 5 to 3, and a
     * classification override applies. A pack with an out-of-range value or an unknown class is
     * rejected whole and the previous rules and overrides stay.
     */
    @Test
    void aValidPackIsInstalledAndAnInvalidOneRejected(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Rebalanced");
        ClientRecorder client = ClientRecorder.install();
        session.run("/sol leveling admin setxp Rebalanced 600");
        // At the shipped coefficient of 60, 600 XP reaches level 5 under the cap of 50.
        assertEquals(5, session.data().playerLevel(50));

        reload(pack(120.0, "melee"));
        assertEquals(120.0, BalanceParameters.get().playerCoefficient);
        assertEquals(120.0, client.rules.playerCoefficient);
        // Doubling the coefficient to 120 leaves the same 600 XP at level 3, and the resent
        // snapshot agrees.
        assertEquals(3, session.data().playerLevel(50));
        assertEquals(3, client.snapshot.getPlayerLevel());
        assertEquals(WeaponClassification.MELEE, ClassificationOverrides.INSTANCE.get(STICK));
        assertEquals(Map.of(STICK, WeaponClassification.MELEE), client.overrides);

        // Cleared so the check below sees only payloads from the invalid reload.
        client.received.clear();
        // A coefficient of 0.0 is out of range and "laser" is no known class; either fault rejects
        // the whole pack.
        reload(pack(0.0, "laser"));
        assertEquals(120.0, BalanceParameters.get().playerCoefficient);
        assertEquals(WeaponClassification.MELEE, ClassificationOverrides.INSTANCE.get(STICK));
        assertTrue(!client.received.contains("rules") && !client.received.contains("overrides"));
    }

    /** A datapack reload as the game runs it: every reload listener with the given pack. */
    private static void reload(ResourceManager pack) {
        // A freshly posted event collects the listeners registered on the bus, and each is handed
        // the same pack, as a real datapack reload would do.
        NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners()
                .forEach(listener -> listener.onResourceManagerReload(pack));
    }

    /** The mod's datapack with the player curve coefficient and one stick classification replaced. */
    private static ResourceManager pack(double playerCoefficient, String stickClass) {
        // progression.json sits at the mod's own id and replaces the classpath copy; sticks.json
        // sits under the "test" namespace and adds a new classification file. The mastery section
        // repeats the shipped values asserted in the first test.
        Map<ResourceLocation, String> files = Map.of(
                ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "leveling/progression.json"),
                "{\"schema_version\": 1, \"player\": {\"maximum_level\": 50, \"coefficient\": " + playerCoefficient
                        + ", \"exponent\": 1.0, \"rounding\": 10}, \"mastery\": {\"maximum_level\": 30,"
                        + " \"coefficient\": 150.0, \"exponent\": 1.3, \"rounding\": 10}}",
                ResourceLocation.fromNamespaceAndPath("test", "solslevelingsystem/classification/sticks.json"),
                "{\"schema_version\": 1, \"items\": {\"minecraft:stick\": \"" + stickClass + "\"}}");
        ResourceManager base = new ClasspathResourceManager("data");
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation id) {
                // Overlaid files win; any other id falls through to the classpath data.
                return files.containsKey(id) ? Optional.of(resource(files.get(id))) : base.getResource(id);
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                // Copied into a TreeMap so the overlay entries do not touch the base map, and ids
                // come out sorted.
                Map<ResourceLocation, Resource> found = new TreeMap<>(base.listResources(path, filter));
                files.forEach((id, text) -> {
                    // A file joins only if it lies under the requested folder and passes the
                    // filter. For the folder "solslevelingsystem/classification", the id path
                    // "solslevelingsystem/classification/sticks.json" matches, and the trailing
                    // slash keeps sibling folders that merely share the prefix out.
                    if (id.getPath().startsWith(path + "/") && filter.test(id)) {
                        found.put(id, resource(text));
                    }
                });
                return found;
            }
        };
    }

    private static Resource resource(String text) {
        // The supplier builds a new stream on each open, so a listener can read the same resource
        // more than once.
        return new Resource("test", () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
