/*
 * Adds a "[Lvl N] " tag in front of player nameplates on the client, taking N from the level
 * PublicPlayerLevels holds for the player's UUID. The handler runs at lowest priority, so it sees
 * content other handlers have already set, and leaves nameplates unchanged when they are forced
 * hidden, belong to non-players, or have no known level.
 */
package com.pelnera.levelingsystem.client.hud;

import com.pelnera.levelingsystem.client.state.PublicPlayerLevels;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class PublicLevelNameplateComposer {
    private PublicLevelNameplateComposer() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNameplate(RenderNameTagEvent event) {
        if (event.canRender() == TriState.FALSE) return;
        if (!(event.getEntity() instanceof Player player)) return;
        OptionalInt level = PublicPlayerLevels.getLevel(player.getUUID());
        if (level.isEmpty()) return;

        String prefix = "[Lvl " + level.getAsInt() + "] ";
        // The check returns early when the text already starts with this exact prefix, for example
        // "[Lvl 12] Steve" at level 12, so the tag is never added twice.
        if (event.getContent().getString().startsWith(prefix)) return;

        // An empty root holds the prefix and a copy of the original content as siblings, so the
        // event's existing component is not changed in place.
        MutableComponent composed = Component.literal("");
        composed.append(Component.literal(prefix));
        composed.append(event.getContent().copy());
        event.setContent(composed);
    }
}
