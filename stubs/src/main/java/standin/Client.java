// Stand-in game, client side: the integrated client beside the server, as in singleplayer; not the real game.
package standin;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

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
        game.player = new LocalPlayer(game.level, server.getGameProfile());
        game.level.addFreshEntity(game.player);
        mirror(server);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, game.player, connection));
    }

    /** One client tick after the server's: the player mirrors the server's, then the tick events. */
    void tick(ServerPlayer server) {
        Minecraft game = minecraft();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (game.player != null) {
            mirror(server);
            game.level.setGameTime(server.level().getGameTime());
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(game.player, game.player.input));
            game.player.tick();
        }
        if (game.screen != null) {
            game.screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        game.getToasts().tick();
    }

    /** A key pressed in the world: its key mappings are clicked; E opens the inventory. */
    void key(String name) {
        Minecraft game = minecraft();
        int code = keyCode(name);
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code));
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW_PRESS, 0));
        if (code == 'E' && game.screen == null && game.player != null) {
            game.setScreen(new InventoryScreen(new InventoryMenu()));
        }
    }

    void sneak(boolean down) {
        minecraft().options.keyShift.setDown(down);
    }

    void click(double x, double y, int button, Consumer<String> out) {
        mouseX = x;
        mouseY = y;
        if (screen(out)) {
            minecraft().screen.mouseClicked(x, y, button);
            if (minecraft().screen != null) {
                minecraft().screen.mouseReleased(x, y, button);
            }
        }
    }

    void scroll(double amount, Consumer<String> out) {
        if (screen(out)) {
            minecraft().screen.mouseScrolled(mouseX, mouseY, 0.0, amount);
        }
    }

    void press(String name, Consumer<String> out) {
        if (screen(out)) {
            minecraft().screen.keyPressed(keyCode(name), 0, 0);
        }
    }

    /** Renders the open screen once and prints what it drew. */
    void renderScreen(Consumer<String> out) {
        if (!screen(out)) {
            return;
        }
        Minecraft game = minecraft();
        GuiGraphics graphics = graphics();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(game.screen, graphics, (int) mouseX, (int) mouseY, 0.0F))
                .isCanceled()) {
            game.screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(game.screen, graphics, (int) mouseX, (int) mouseY, 0.0F));
        out.accept("Screen " + game.screen.getClass().getSimpleName() + ":");
        graphics.drawn().forEach(drawn -> out.accept("  " + drawn));
    }

    /** Renders the HUD once (the GUI events and the toasts) and prints what it drew. */
    void renderHud(Consumer<String> out) {
        GuiGraphics graphics = graphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        minecraft().getToasts().render(graphics);
        out.accept("HUD:");
        graphics.drawn().forEach(drawn -> out.accept("  " + drawn));
    }

    private boolean screen(Consumer<String> out) {
        if (minecraft().screen == null) {
            out.accept("No screen is open");
            return false;
        }
        return true;
    }

    private static GuiGraphics graphics() {
        return new GuiGraphics(minecraft().getWindow().getGuiScaledWidth(), minecraft().getWindow().getGuiScaledHeight());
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
