// Stand-in game: the host's part that the game does for the mod (a world, its players, actions); not the real game.
package standin;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The stand-in game: loads the mod, starts a world in a run folder (config/, world/) with one
 * operator player (others can join), and runs one player action a line. Time moves only with "tick N".
 */
public final class StandinGame {
    private static final ResourceManager RESOURCES = new ClasspathResourceManager("data");
    private final Path runDir;
    private final Consumer<String> out;
    private final String playerName;
    private final MinecraftServer server;
    private final Object connection = new Object();
    private final Client client = new Client(connection);
    private GamePlayer player;
    private final ArrayDeque<Runnable> replies = new ArrayDeque<>();
    private int working;
    private int serverHandling;
    private int clientHandling;

    private StandinGame(Path runDir, String playerName, Consumer<String> out) throws Exception {
        this.runDir = runDir;
        this.playerName = playerName;
        this.out = out;
        ModLoader.loadOnce(runDir.resolve("config"));
        World.bootstrap();
        PacketDistributor.setSink(this::deliver);
        server = new MinecraftServer(runDir.resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        reload();
        // The game's own /reload (permission 2) is in the tree before the mods add theirs.
        server.getCommands().getDispatcher().register(Commands.literal("reload")
                .requires(source -> source.hasPermission(2))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
                    reload();
                    return 1;
                }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        working++;
        join(playerName);
        working--;
        answerReplies();
    }

    /** Starts the game in the run folder with the named player; other mods' ids count as loaded. */
    public static StandinGame start(Path runDir, String playerName, Consumer<String> out, String... otherMods)
            throws Exception {
        for (String mod : otherMods) {
            net.neoforged.fml.ModList.get().addLoaded(mod);
        }
        return new StandinGame(runDir, playerName, out);
    }

    /** Arguments: [player name] [--run folder] [--with mod,mod]; then actions from standard input. */
    public static void main(String[] args) throws Exception {
        String name = "Dev";
        Path run = Path.of("run");
        String[] mods = new String[0];
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--run")) {
                run = Path.of(args[++i]);
            } else if (args[i].equals("--with")) {
                mods = args[++i].split(",");
            } else {
                name = args[i];
            }
        }
        StandinGame game = start(run, name, System.out::println, mods);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!game.act(line.trim())) {
                break;
            }
        }
        game.stop();
    }

    public ServerPlayer player() {
        return player;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one action, then the server takes what the client sent it meanwhile; false after quit. */
    public boolean act(String line) {
        working++;
        try {
            return actNow(line);
        } finally {
            working--;
            answerReplies();
        }
    }

    private boolean actNow(String line) {
        return actNow(line, player);
    }

    /** Hold, attack, hurt and commands are done by the acting player; the rest only by the local one. */
    private boolean actNow(String line, GamePlayer actor) {
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        String[] words = line.split("\\s+");
        if (actor != player && !line.startsWith("/") && !List.of("hold", "attack", "hurt").contains(words[0])) {
            out.accept("Not a server action: " + words[0]);
            return true;
        }
        try {
            switch (words[0]) {
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "spawn" -> spawn(words[1], words.length > 2
                        ? MobSpawnType.valueOf(words[2].toUpperCase(java.util.Locale.ROOT)) : MobSpawnType.NATURAL);
                case "hold" -> hold(actor, words[1]);
                case "attack" -> attack(actor, Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "hurt" -> hurt(actor, Float.parseFloat(words[1]), words.length > 2 ? words[2] : null,
                        words.length > 3 ? Integer.parseInt(words[3]) : -1);
                case "shoot" -> shoot(Integer.parseInt(words[1]));
                case "mine" -> mine(World.block(words[1]));
                case "place" -> place(World.block(words[1]));
                case "sneak" -> {
                    player.setShiftKeyDown(words[1].equals("on"));
                    client.sneak(words[1].equals("on"));
                }
                case "sprint" -> player.setSprinting(words[1].equals("on"));
                case "walk" -> walk(Integer.parseInt(words[1]));
                case "jump" -> {
                    player.jumpFromGround();
                    player.setOnGround(false);
                }
                case "key" -> client.key(words[1]);
                case "click" -> client.click(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        words.length > 3 ? Integer.parseInt(words[3]) : 0, out);
                case "move" -> client.move(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "scroll" -> client.scroll(Double.parseDouble(words[1]), out);
                case "press" -> client.press(words[1], out);
                case "screen" -> client.renderScreen(out);
                case "hud" -> client.renderHud(out);
                case "relog" -> {
                    leave(player);
                    join(playerName);
                }
                case "join" -> join(words[1]);
                case "as" -> {
                    if (server.getPlayerList().getPlayerByName(words[1]) instanceof GamePlayer other) {
                        actNow(line.split("\\s+", 3)[2], other);
                    } else {
                        out.accept(words[1] + " is not online");
                    }
                }
                case "console" -> console(line.substring("console".length()).trim());
                case "quit" -> {
                    return false;
                }
                default -> {
                    if (line.startsWith("/")) {
                        server.getCommands().performPrefixedCommand(commandSource(actor), line);
                    } else {
                        out.accept("Unknown action: " + words[0]);
                    }
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException exception) {
            out.accept("Bad action: " + line + " (" + exception.getMessage() + ")");
        }
        if (actor.isDeadOrDying()) {
            respawn(actor);
        }
        return true;
    }

    /** Runs a command as the server console. */
    public int console(String command) {
        CommandSourceStack console = new CommandSourceStack(chat("[Server] "), Vec3.ZERO, server.overworld(), 4,
                "Server", server, null);
        working++;
        try {
            return server.getCommands().performPrefixedCommand(console, command);
        } finally {
            working--;
            answerReplies();
        }
    }

    /** Logs the players out and stops the server, saving the world. */
    public void stop() {
        server.getPlayerList().getPlayers().forEach(online -> leave((GamePlayer) online));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveEverything(true, true, true);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public Entity entity(int id) {
        return server.overworld().getEntity(id);
    }

    private void reload() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        LootModifierManager.reload(RESOURCES);
        event.getListeners().forEach(listener -> listener.onResourceManagerReload(RESOURCES));
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            answerReplies();
            server.tickServer(() -> true);
            // The on-ground flag is forced back to true after every tick, so a jump lasts at most
            // until the next tick; in the game a jumping player rises and falls over several ticks
            // and only counts as on the ground once it lands.
            player.setOnGround(true);
            client.tick(player, false);
        }
        out.accept("Ticked " + ticks + " (game time " + server.overworld().getGameTime() + ")");
    }

    /** The client walking forward (+z): each tick the player moves by its movement speed, then the server ticks. */
    private void walk(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The step is the raw movement-speed attribute value, added to z as blocks per tick;
            // in the game that attribute is fed through the movement and friction formulas rather
            // than added to the position as it stands.
            double step = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            player.setPos(player.getX(), player.getY(), player.getZ() + step);
            answerReplies();
            server.tickServer(() -> true);
            player.setOnGround(true);
            client.tick(player, true);
        }
        out.accept("Walked " + ticks + " ticks (game time " + server.overworld().getGameTime() + ")");
    }

    /** A natural spawn unless another spawn type is named (e.g. command, spawner). */
    private void spawn(String type, MobSpawnType spawnType) {
        ResourceLocation id = ResourceLocation.parse(type);
        Entity entity = BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                ? BuiltInRegistries.ENTITY_TYPE.get(id).create(player.level()) : null;
        if (entity == null) {
            out.accept("Unknown entity type: " + type);
            return;
        }
        entity.setPos(player.getX() + 2.0, player.getY(), player.getZ());
        if (entity instanceof Mob mob) {
            if (spawnType == MobSpawnType.NATURAL) {
                NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(mob, spawnType, null));
            }
            NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, spawnType, null));
        }
        player.level().addFreshEntity(entity);
        out.accept("Spawned " + type + " #" + entity.getId());
    }

    private void hold(GamePlayer actor, String item) {
        Item held = BuiltInRegistries.ITEM.get(ResourceLocation.parse(item));
        actor.setItemSlot(EquipmentSlot.MAINHAND, held == null ? ItemStack.EMPTY : new ItemStack(held));
        out.accept("Holding " + actor.getMainHandItem());
    }

    /** Each swing is at full strength: the player waits out the attack cooldown between swings. */
    private void attack(GamePlayer actor, int id, int times) {
        Entity target = entity(id);
        if (target == null) {
            out.accept("No entity #" + id);
            return;
        }
        for (int i = 0; i < times && target.isAlive(); i++) {
            actor.readyAttack();
            actor.attack(target);
        }
        out.accept(describe(target));
    }

    /**
     * A full-strength bow shot that hits the target: the right-click and the release of a fully
     * drawn bow, then a critical arrow owned by the player joins the level and hurts the target.
     */
    private void shoot(int id) {
        Entity target = entity(id);
        ItemStack bow = player.getMainHandItem();
        if (!(bow.getItem() instanceof net.minecraft.world.item.BowItem)) {
            out.accept("No bow is held");
            return;
        }
        if (target == null) {
            out.accept("No entity #" + id);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))
                .isCanceled()) {
            return;
        }
        player.startUsingItem(InteractionHand.MAIN_HAND);
        Arrow arrow = new Arrow(player.level(), player, new ItemStack(Items.ARROW), bow);
        try {
            if (NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, bow)).isCanceled()) {
                return;
            }
            arrow.setDeltaMovement(target.position().subtract(arrow.position()).normalize().scale(3.0));
            arrow.setCritArrow(true);
            player.level().addFreshEntity(arrow);
        } catch (ClassCastException exception) {
            // The mod's arrow-pierce accessor is a mixin, and the stand-in applies no mixins.
            out.accept("The shot needs the arrow-pierce mixin, which the stand-in does not apply");
            return;
        } finally {
            player.stopUsingItem();
        }
        // Damage is the arrow's speed times its base damage; a critical arrow adds up to half again.
        int damage = (int) Math.ceil(arrow.getDeltaMovement().length() * arrow.getBaseDamage());
        damage += arrow.isCritArrow() ? (int) (player.getRandom().nextDouble() * (damage / 2 + 2)) : 0;
        // The target is hurt here at once and the arrow is then discarded, so the arrow never
        // flies; in the game an arrow travels through the level and deals its damage only when it
        // strikes.
        target.hurt(player.damageSources().arrow(arrow, player), damage);
        arrow.discard();
        out.accept(describe(target));
    }

    private void hurt(GamePlayer actor, float amount, String type, int attackerId) {
        Entity attacker = attackerId < 0 ? null : entity(attackerId);
        DamageSource source;
        if (type == null || type.equals("-")) {
            source = attacker instanceof LivingEntity living ? actor.damageSources().mobAttack(living)
                    : actor.damageSources().generic();
        } else {
            ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse(type));
            source = actor.damageSources().source(key, attacker, attacker);
        }
        actor.hurt(source, amount);
        out.accept(describe(actor));
    }

    /** Breaks the block in front of the player, placing a natural one there first if it is another. */
    private void mine(Block block) {
        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = World.front(player);
        if (!level.getBlockState(pos).is(block)) {
            level.setBlock(pos, block.defaultBlockState(), 3);
        }
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player)).isCanceled()) {
            return;
        }
        client.dig(state, pos);
        PlayerEvent.BreakSpeed speed = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, state,
                World.toolSpeed(player.getMainHandItem(), state), pos));
        boolean canHarvest = NeoForge.EVENT_BUS.post(new PlayerEvent.HarvestCheck(player, state,
                World.canHarvest(player.getMainHandItem(), state))).canHarvest();
        if (speed.isCanceled() || speed.getNewSpeed() <= 0.0F
                || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            out.accept("Could not break " + state);
            return;
        }
        level.setBlock(pos, World.AIR.defaultBlockState(), 3);
        int dropped = 0;
        if (canHarvest) {
            // The harvesting player's mined stat rises before the drops, as the game does.
            player.getStats().increment(player, net.minecraft.stats.Stats.BLOCK_MINED.get(block), 1);
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            ResourceLocation tableId = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath());
            LootTable table = Registry.lookup(Registries.LOOT_TABLE).get(tableId);
            if (table != null) {
                // Block loot is rolled with no luck, as the game does.
                for (ItemStack stack : table.getRandomItems(new LootContext(level, 0.0F, level.getRandom(), tableId))) {
                    dropped += stack.getCount();
                }
            }
        }
        out.accept("Mined " + id(block) + ", dropped " + dropped + " item(s)");
    }

    private void place(Block block) {
        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = World.front(player);
        BlockState state = block.defaultBlockState();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player)).isCanceled()) {
            out.accept("Could not place " + id(block));
            return;
        }
        level.setBlock(pos, state, 3);
        out.accept("Placed " + id(block));
    }

    /** Logs a player in from its save; the first player is this client's, any other stands 3 blocks beside it. */
    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            out.accept(name + " is already online");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.overworld();
        GamePlayer joined = new GamePlayer(server, level, new GameProfile(id, name));
        boolean local = name.equals(playerName);
        if (local) {
            player = joined;
        }
        Path data = playerData(id);
        if (Files.exists(data)) {
            try {
                joined.load(NbtIo.readCompressed(data, NbtAccounter.unlimitedHeap()));
            } catch (java.io.IOException exception) {
                throw new IllegalStateException("Cannot read " + data, exception);
            }
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(joined, data.getParent().toFile(), id.toString()));
        // This fixed spot overrides any position read from the save above; the game puts a
        // returning player back where its save left it.
        joined.setPos(0.5, 64.0, local ? 0.5 : 3.5);
        joined.setOnGround(true);
        server.getPlayerList().add(joined);
        level.addFreshEntity(joined);
        if (local) {
            client.logIn(joined);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        Client.mirrorOthers(player);
        out.accept(name + " joined the game");
    }

    private void leave(GamePlayer leaving) {
        if (leaving == player) {
            client.logOut();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        Path data = playerData(leaving.getUUID());
        try {
            Files.createDirectories(data.getParent());
            NbtIo.writeCompressed(leaving.saveWithoutId(new CompoundTag()), data);
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("Cannot write " + data, exception);
        }
        server.getPlayerList().remove(leaving);
        leaving.discard();
        out.accept(leaving.getGameProfile().getName() + " left the game");
    }

    /** The dead player comes back as a new player that keeps what survives death. */
    private void respawn(GamePlayer old) {
        boolean local = old == player;
        server.getPlayerList().remove(old);
        old.discard();
        GamePlayer reborn = new GamePlayer(server, server.overworld(), old.getGameProfile());
        if (local) {
            player = reborn;
        }
        reborn.restoreFrom(old, false);
        reborn.setPos(0.5, 64.0, local ? 0.5 : 3.5);
        reborn.setOnGround(true);
        server.getPlayerList().add(reborn);
        server.overworld().addFreshEntity(reborn);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(reborn));
        if (local) {
            client.respawned(reborn);
        }
        out.accept(reborn.getGameProfile().getName() + " died and respawned");
    }

    private Path playerData(UUID id) {
        return runDir.resolve("world").resolve("playerdata").resolve(id + ".dat");
    }

    private CommandSourceStack commandSource(ServerPlayer source) {
        // Every acting player gets permission level 4 here, joined players included; in the game a
        // player's commands run at that player's operator level, which is 0 for a player who is
        // not an operator.
        return new CommandSourceStack(chat(""), source.position(), (ServerLevel) source.level(), 4,
                source.getGameProfile().getName(), server, source);
    }

    private CommandSource chat(String prefix) {
        return new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                out.accept(prefix + message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        };
    }

    /**
     * Encodes each payload with its codec, decodes it and hands it to the other side's handler. What the
     * client sends while it handles the server's packets reaches the server, as over a connection, once
     * the server's current work is done: after the handler, command or action, and before the next tick.
     */
    private void deliver(PacketDistributor.Target target, Object subject, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = ModLoader.payloads().get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type());
        }
        // A packet meant for any player other than the local one is dropped without a handler
        // call, whereas the game delivers it to that player's own client.
        if (target == PacketDistributor.Target.PLAYER && subject != player) {
            return;
        }
        boolean toServer = target == PacketDistributor.Target.SERVER;
        if (toServer && clientHandling > 0) {
            replies.add(() -> deliver(target, subject, payload));
            return;
        }
        if (toServer) {
            serverHandling++;
        } else {
            clientHandling++;
        }
        try {
            handle(registration, payload, toServer ? player : clientPlayer());
        } finally {
            if (toServer) {
                serverHandling--;
            } else {
                clientHandling--;
            }
        }
        if (working == 0 && serverHandling == 0 && clientHandling == 0) {
            answerReplies();
        }
    }

    /** The server takes what the client has sent it meanwhile, in the order sent. */
    private void answerReplies() {
        for (Runnable reply = replies.poll(); reply != null; reply = replies.poll()) {
            reply.run();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload, Player receiver) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec())
                .encode(buffer, (T) payload);
        T decoded = ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec())
                .decode(buffer);
        registration.handler().handle(decoded, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public Object connection() {
                return connection;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }

    /** The player on the client side. */
    private Player clientPlayer() {
        return Client.minecraft().player;
    }

    private String describe(Entity entity) {
        String name = id(entity.getType()) + " #" + entity.getId();
        if (entity instanceof LivingEntity living) {
            return living.isDeadOrDying() ? name + " died" : name + ": " + living.getHealth() + "/" + living.getMaxHealth() + " health";
        }
        return name;
    }

    private static String id(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
    }

    private static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).getPath();
    }

    /** The joined player, as the game's own player class. */
    static final class GamePlayer extends ServerPlayer {
        GamePlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
        }

        /** The attack cooldown has passed: the next swing is at full strength. */
        void readyAttack() {
            attackStrengthTicker = (int) Math.ceil(getCurrentItemAttackStrengthDelay()) + 1;
        }
    }

    /** What the world holds besides the stand-in classes: mob types, blocks, drops and loot tables. */
    static final class World {
        static final Block AIR = net.minecraft.world.level.block.Blocks.AIR;
        private static boolean bootstrapped;

        private World() {
        }

        static synchronized void bootstrap() {
            if (bootstrapped) {
                return;
            }
            bootstrapped = true;
            BuiltInRegistries.bootstrap();
            net.minecraft.world.item.Items.AIR.toString();
            mob("zombie", MobCategory.MONSTER, 20.0, 3.0, 5, "rotten_flesh");
            mob("skeleton", MobCategory.MONSTER, 20.0, 2.0, 5, "bone");
            mob("creeper", MobCategory.MONSTER, 20.0, 0.0, 5, "gunpowder");
            mob("spider", MobCategory.MONSTER, 16.0, 2.0, 5, "string");
            mob("wither", MobCategory.MONSTER, 300.0, 8.0, 50, "nether_star");
            mob("cow", MobCategory.CREATURE, 10.0, 0.0, 1, "beef");
            mob("pig", MobCategory.CREATURE, 10.0, 0.0, 1, "porkchop");
            mob("iron_golem", MobCategory.MISC, 100.0, 15.0, 0, "iron_ingot");
            Registry<LootTable> tables = lootTables();
            for (Block block : BuiltInRegistries.BLOCK) {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                String drop = switch (id.getPath()) {
                    case "stone" -> "cobblestone";
                    case "coal_ore" -> "coal";
                    case "iron_ore" -> "raw_iron";
                    case "gold_ore" -> "raw_gold";
                    case "diamond_ore" -> "diamond";
                    case "emerald_ore" -> "emerald";
                    case "air" -> null;
                    // Any other block drops itself, so copper, lapis, redstone and deepslate ores,
                    // or a grass block, drop their own block here; in the game they drop raw
                    // copper, lapis lazuli, redstone dust, the ore's usual item and dirt.
                    default -> id.getPath();
                };
                if (drop != null) {
                    tables.add(ResourceLocation.withDefaultNamespace("blocks/" + id.getPath()),
                            new LootTable(List.of(new ItemStack(item(drop)))));
                }
            }
        }

        /** A block by id; an id the world does not know yet becomes a plain block. */
        static Block block(String name) {
            ResourceLocation id = ResourceLocation.parse(name);
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
            if (block == null) {
                block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(3.0F));
                lootTables().add(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()),
                        new LootTable(List.of(new ItemStack(item(id.getPath())))));
            }
            return block;
        }

        static BlockPos front(Player player) {
            // This is always the block one step along +x from the player's block, whichever way
            // the player faces; in the game the mined or placed block is the one under the
            // crosshair.
            return player.blockPosition().offset(1, 0, 0);
        }

        /** Bare hands dig at 1; a held tool at 6. */
        static float toolSpeed(ItemStack tool, BlockState state) {
            // Any non-empty stack counts as a tool here. In the game, an item that is not a
            // suitable tool for the block digs at the bare-hand speed of 1, and real tools differ
            // by tier and by block.
            return tool.isEmpty() ? 1.0F : 6.0F;
        }

        /** Stone and ores need a pickaxe; hands harvest the rest. */
        static boolean canHarvest(ItemStack tool, BlockState state) {
            String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            boolean needsPickaxe = path.endsWith("ore") || path.equals("stone") || path.equals("ancient_debris")
                    || path.equals("obsidian") || path.equals("cobblestone") || path.equals("deepslate");
            // Here any item whose id ends in pickaxe harvests all of these blocks. In the game
            // some of them need a higher tier: diamond ore, obsidian and ancient debris drop
            // nothing when mined with a wooden pickaxe.
            return !needsPickaxe || BuiltInRegistries.ITEM.getKey(tool.getItem()).getPath().endsWith("pickaxe");
        }

        private static Registry<LootTable> lootTables() {
            Registry<LootTable> tables = Registry.lookup(Registries.LOOT_TABLE);
            return tables != null ? tables : new Registry<>(Registries.LOOT_TABLE);
        }

        private static Item item(String path) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
            return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                    : Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
        }

        @SuppressWarnings("unchecked")
        private static <T extends Mob> EntityType<T> cast(EntityType<Mob> type) {
            return (EntityType<T>) (EntityType<?>) type;
        }

        private static void mob(String path, MobCategory category, double health, double attack, int experience,
                String drop) {
            EntityType<Mob> type = new EntityType<>((entityType, level) -> {
                Mob mob = switch (category) {
                    case MONSTER -> new Monster(cast(entityType), level) {
                        {
                            xpReward = experience;
                        }
                    };
                    case CREATURE -> new Animal(cast(entityType), level) {
                        {
                            xpReward = experience;
                        }
                    };
                    default -> new AbstractGolem(cast(entityType), level) { };
                };
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
                mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(attack);
                mob.setHealth((float) health);
                return mob;
            }, category, 0.6F, 1.8F);
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(path), type);
            lootTables().add(ResourceLocation.withDefaultNamespace("entities/" + path),
                    new LootTable(List.of(new ItemStack(item(drop)))));
        }
    }
}
