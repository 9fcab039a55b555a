// Stand-in game, client side: the integrated client beside the server, as in singleplayer; not the real game.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The client: one Minecraft instance for the process, a local player mirroring the server player,
 * key presses, the open screen's input, and frames of the screen and the HUD.
 */
final class Client {
    private static final int GLFW_PRESS = 1;
    private static Minecraft minecraft;
    private final Object connection;
    private double mouseX;
    private double mouseY;

    Client(Object connection) {
        this.connection = connection;
    }

    /** The game's Minecraft, made before the mods load. */
    static synchronized Minecraft minecraft() {
        if (minecraft == null) {
            HeadlessGL.makeCurrent();
            minecraft = new Minecraft(new ClasspathResourceManager("assets"));
        }
        return minecraft;
    }

    /** Client setup after the mods are constructed: key mappings, client setup, reload listeners, layers. */
    static void setUp() {
        Minecraft game = minecraft();
        ModLoader.postToMods(new RegisterKeyMappingsEvent(game.options));
        ModLoader.postToMods(new FMLClientSetupEvent()).runEnqueuedWork();
        ModLoader.postToMods(new RegisterClientReloadListenersEvent()).getListeners()
                .forEach(listener -> listener.onResourceManagerReload(game.getResourceManager()));
        ModLoader.postToMods(new EntityRenderersEvent.AddLayers(Map.of(
                PlayerSkin.Model.WIDE, new PlayerRenderer(false), PlayerSkin.Model.SLIM, new PlayerRenderer(true))));
    }

    void logIn(ServerPlayer server) {
        Minecraft game = minecraft();
        game.setScreen(null); // a world is joined with no screen of an earlier one open
        game.level = new ClientLevel(Level.OVERWORLD, server.getServer().getGameRules());
        game.player = new LocalPlayer(game.level, server.getGameProfile());
        game.level.addFreshEntity(game.player);
        ClientPacketListener listener = new ClientPacketListener();
        listener.addPlayer(server.getGameProfile());
        game.setConnection(listener);
        mirror(server);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(game.player, connection));
    }

    void logOut() {
        Minecraft game = minecraft();
        game.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(game.player, connection));
        game.setConnection(null);
        game.player = null;
        game.level = null;
    }

    /** The respawned player: a new local player for the same session. */
    void respawned(ServerPlayer server) {
        Minecraft game = minecraft();
        LocalPlayer old = game.player;
        old.discard();
        game.player = new LocalPlayer(game.level, server.getGameProfile());
        game.level.addFreshEntity(game.player);
        mirror(server);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, game.player, connection));
    }

    /**
     * One client tick after the server's: the player mirrors the server's, the other players appear,
     * the movement keys are read (forward held while walking), then the tick events.
     */
    void tick(ServerPlayer server, boolean forward) {
        Minecraft game = minecraft();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (game.player != null) {
            mirror(server);
            mirrorOthers(server);
            game.level.setGameTime(server.level().getGameTime());
            Input input = game.player.input;
            input.forwardImpulse = forward ? 1.0F : 0.0F;
            input.leftImpulse = 0.0F;
            input.shiftKeyDown = game.options.keyShift.isDown();
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(game.player, input));
            // Using an item slows the walk to a fifth, after the event, as the game does.
            if (game.player.isUsingItem() && !game.player.isPassenger()) {
                input.leftImpulse *= 0.2F;
                input.forwardImpulse *= 0.2F;
            }
            game.player.tick();
        }
        if (game.screen != null) {
            game.screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        game.getToasts().tick();
    }

    /** A key pressed in the world: its key mappings are clicked (not while a screen is open); E opens the inventory. */
    void key(String name) {
        Minecraft game = minecraft();
        int code = keyCode(name);
        if (game.screen == null) {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code));
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW_PRESS, 0));
        if (code == 'E' && game.screen == null && game.player != null) {
            game.setScreen(new InventoryScreen(new InventoryMenu(game.player)));
        }
    }

    /** The client digs the block in front too: its own harvest check and dig speed for its player. */
    void dig(BlockState state, BlockPos pos) {
        LocalPlayer player = minecraft().player;
        NeoForge.EVENT_BUS.post(new PlayerEvent.HarvestCheck(player, state,
                StandinGame.World.canHarvest(player.getMainHandItem(), state)));
        NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, state,
                StandinGame.World.toolSpeed(player.getMainHandItem(), state), pos));
    }

    void sneak(boolean down) {
        minecraft().options.keyShift.setDown(down);
    }

    void click(double x, double y, int button, Consumer<String> out) {
        mouseX = x;
        mouseY = y;
        if (screen(out)) {
            frame();
            minecraft().screen.mouseClicked(x, y, button);
            if (minecraft().screen != null) {
                minecraft().screen.mouseReleased(x, y, button);
            }
        }
    }

    /** The mouse moves to x, y (GUI-scaled) without clicking. */
    void move(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    void scroll(double amount, Consumer<String> out) {
        if (screen(out)) {
            frame();
            minecraft().screen.mouseScrolled(mouseX, mouseY, 0.0, amount);
        }
    }

    void press(String name, Consumer<String> out) {
        if (screen(out)) {
            frame();
            minecraft().screen.keyPressed(keyCode(name), 0, 0);
        }
    }

    /** Renders the open screen once and prints what it drew. */
    void renderScreen(Consumer<String> out) {
        if (!screen(out)) {
            return;
        }
        GuiGraphics graphics = frame();
        out.accept("Screen " + minecraft().screen.getClass().getSimpleName() + ":");
        graphics.drawn().forEach(drawn -> out.accept("  " + drawn));
    }

    /** One frame of the open screen at the mouse; the game draws frames between inputs, so input meets a drawn screen. */
    private GuiGraphics frame() {
        Minecraft game = minecraft();
        GuiGraphics graphics = graphics();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(game.screen, graphics, (int) mouseX, (int) mouseY, 0.0F))
                .isCanceled()) {
            game.screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(game.screen, graphics, (int) mouseX, (int) mouseY, 0.0F));
        return graphics;
    }

    /**
     * Renders the HUD once and prints what it drew: first the world's name tags of the other players
     * (the game shows none for the player's own), then the GUI events and the toasts.
     */
    void renderHud(Consumer<String> out) {
        Minecraft game = minecraft();
        List<String> tags = new ArrayList<>();
        for (Player other : game.level == null ? List.<Player>of() : game.level.players()) {
            if (other == game.player) {
                continue;
            }
            RenderNameTagEvent tag = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(other, other.getDisplayName(),
                    new PoseStack(), type -> NO_VERTICES));
            if (tag.canRender() == TriState.TRUE
                    || tag.canRender() == TriState.DEFAULT && other.distanceToSqr(game.player) <= 64.0 * 64.0) {
                tags.add("  nametag \"" + tag.getContent().getString() + "\"");
            }
        }
        GuiGraphics graphics = graphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        minecraft().getToasts().render(graphics);
        out.accept("HUD:");
        tags.forEach(out);
        graphics.drawn().forEach(drawn -> out.accept("  " + drawn));
    }

    private boolean screen(Consumer<String> out) {
        if (minecraft().screen == null) {
            out.accept("No screen is open");
            return false;
        }
        return true;
    }

    /** The world's vertices go nowhere: the stand-in draws no world. */
    private static final VertexConsumer NO_VERTICES = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            return this;
        }
    };

    private static GuiGraphics graphics() {
        return new GuiGraphics(minecraft().getWindow().getGuiScaledWidth(), minecraft().getWindow().getGuiScaledHeight());
    }

    /** The other players in the server's world appear in the client's, and leave it, as the game's packets bring them. */
    static void mirrorOthers(ServerPlayer self) {
        ClientLevel level = minecraft().level;
        List<ServerPlayer> online = self.getServer().getPlayerList().getPlayers();
        for (Player shown : level.players()) {
            if (shown instanceof RemotePlayer && online.stream().noneMatch(p -> p.getUUID().equals(shown.getUUID()))) {
                shown.discard();
            }
        }
        for (ServerPlayer other : online) {
            if (other != self && other.level() == self.level()) {
                Player shown = level.getPlayerByUUID(other.getUUID());
                if (shown == null) {
                    shown = new RemotePlayer(level, other.getGameProfile());
                    level.addFreshEntity(shown);
                }
                shown.setPos(other.getX(), other.getY(), other.getZ());
            }
        }
    }

    private static void mirror(ServerPlayer server) {
        LocalPlayer player = minecraft().player;
        player.setPos(server.getX(), server.getY(), server.getZ());
        player.setHealth(server.getHealth());
        player.setShiftKeyDown(server.isShiftKeyDown());
        player.setSprinting(server.isSprinting());
        player.setOnGround(server.onGround());
        player.setDeltaMovement(server.getDeltaMovement());
        player.setItemSlot(EquipmentSlot.MAINHAND, server.getMainHandItem().copy());
        player.experienceLevel = server.experienceLevel;
    }

    /** GLFW key codes: letters and digits are their upper-case characters; a few keys by name. */
    static int keyCode(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "shift" -> 340;
            default -> {
                if (name.length() != 1) {
                    throw new IllegalArgumentException("Unknown key " + name);
                }
                yield Character.toUpperCase(name.charAt(0));
            }
        };
    }
}
