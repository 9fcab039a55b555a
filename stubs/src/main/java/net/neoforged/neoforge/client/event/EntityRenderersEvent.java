// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.Event;

/** Mod-bus events about entity renderers. */
public abstract class EntityRenderersEvent extends Event {
    /** Lets mods add layers to the renderers; here the player renderers, one per skin model. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerSkin.Model, ? extends LivingEntityRenderer<?, ?>> skins;

        public AddLayers(Map<PlayerSkin.Model, ? extends LivingEntityRenderer<?, ?>> skins) {
            this.skins = skins;
        }

        public Set<PlayerSkin.Model> getSkins() {
            return skins.keySet();
        }

        public LivingEntityRenderer<?, ?> getSkin(PlayerSkin.Model model) {
            return skins.get(model);
        }
    }
}
