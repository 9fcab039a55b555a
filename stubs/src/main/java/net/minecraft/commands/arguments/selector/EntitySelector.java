// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed entity target: a player name, a UUID, or a selector (@p @a @r @s @e) with the options
 * type=[!]id, name=[!]text, limit=n and sort=nearest|furthest|random|arbitrary. A number that is
 * no online player's name selects the entity with that network id (a stand-in convenience).
 */
public class EntitySelector {
    public static final int INFINITE = Integer.MAX_VALUE;
    /**
     * The shuffle for sort=random uses this fixed seed, so the order repeats from run to run; the
     * game shuffles without a fixed seed.
     */
    private static final Random RANDOM = new Random(0L);
    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final ResourceLocation type;
    private final boolean typeInverse;
    private final String name;
    private final boolean nameInverse;
    private final String order;

    private EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, String playerName,
                           UUID entityUUID, ResourceLocation type, boolean typeInverse, String name,
                           boolean nameInverse, String order) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.type = type;
        this.typeInverse = typeInverse;
        this.name = name;
        this.nameInverse = nameInverse;
        this.order = order;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new SimpleCommandExceptionType(Component.literal(message)).createWithContext(reader);
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != '@') {
            int start = reader.getCursor();
            String token = reader.readUnquotedString();
            if (token.isEmpty()) {
                throw error("Invalid name or UUID", reader);
            }
            try {
                UUID uuid = UUID.fromString(token);
                return new EntitySelector(1, false, false, null, uuid, null, false, null, false, "arbitrary");
            } catch (IllegalArgumentException e) {
                if (token.length() > 16) {
                    reader.setCursor(start);
                    throw error("Invalid name or UUID", reader);
                }
                return new EntitySelector(1, false, false, token, null, null, false, null, false, "arbitrary");
            }
        }
        reader.skip();
        if (!reader.canRead()) {
            throw error("Missing selector type", reader);
        }
        char kind = reader.read();
        int limit;
        boolean entities = false;
        boolean self = false;
        String order;
        switch (kind) {
            case 'p' -> {
                limit = 1;
                order = "nearest";
            }
            case 'r' -> {
                limit = 1;
                order = "random";
            }
            case 'a' -> {
                limit = INFINITE;
                order = "arbitrary";
            }
            case 'e' -> {
                limit = INFINITE;
                order = "arbitrary";
                entities = true;
            }
            case 's' -> {
                limit = 1;
                order = "arbitrary";
                entities = true;
                self = true;
            }
            default -> {
                reader.setCursor(reader.getCursor() - 1);
                throw error("Unknown selector type '@" + kind + "'", reader);
            }
        }
        ResourceLocation type = null;
        boolean typeInverse = false;
        String name = null;
        boolean nameInverse = false;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int start = reader.getCursor();
                String key = reader.readUnquotedString();
                reader.skipWhitespace();
                if (!reader.canRead() || reader.peek() != '=') {
                    throw error("Expected value for option '" + key + "'", reader);
                }
                reader.skip();
                reader.skipWhitespace();
                switch (key) {
                    case "limit" -> {
                        limit = reader.readInt();
                        if (limit < 1) {
                            throw error("Limit must be at least 1", reader);
                        }
                    }
                    case "sort" -> {
                        order = reader.readUnquotedString().toLowerCase(Locale.ROOT);
                        if (!List.of("nearest", "furthest", "random", "arbitrary").contains(order)) {
                            throw error("Invalid or unknown sort type '" + order + "'", reader);
                        }
                    }
                    case "type" -> {
                        typeInverse = reader.canRead() && reader.peek() == '!';
                        if (typeInverse) {
                            reader.skip();
                        }
                        int at = reader.getCursor();
                        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek())
                                || reader.peek() == ':' || reader.peek() == '/')) {
                            reader.skip();
                        }
                        // Only the spelling of the id is checked here; the game also accepts #tags
                        // and rejects an id that names no registered entity type, whereas here an
                        // unregistered id parses and then matches no entity, or every entity when
                        // negated.
                        type = ResourceLocation.tryParse(reader.getString().substring(at, reader.getCursor()));
                        if (type == null) {
                            throw error("Invalid entity type", reader);
                        }
                        entities = entities || !typeInverse && !type.equals(ResourceLocation.withDefaultNamespace("player"));
                    }
                    case "name" -> {
                        nameInverse = reader.canRead() && reader.peek() == '!';
                        if (nameInverse) {
                            reader.skip();
                        }
                        name = reader.readString();
                    }
                    // Only limit, sort, type and name are known to this stub; the game's other
                    // options, such as distance, tag, team or gamemode, end in this error here.
                    default -> {
                        reader.setCursor(start);
                        throw error("Unknown option '" + key + "'", reader);
                    }
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            if (!reader.canRead()) {
                throw error("Expected end of options", reader);
            }
            reader.skip();
        }
        return new EntitySelector(limit, entities, self, null, null, type, typeInverse, name, nameInverse, order);
    }

    /**
     * No permission check runs here, unlike the game, which refuses @-selectors to a source below
     * permission level 2.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> pool = new ArrayList<>();
        if (currentEntity) {
            if (source.getEntity() != null) {
                pool.add(source.getEntity());
            }
        } else if (playerName != null) {
            for (ServerPlayer player : onlinePlayers(source)) {
                if (player.getName().getString().equalsIgnoreCase(playerName)) {
                    pool.add(player);
                }
            }
            if (pool.isEmpty() && playerName.chars().allMatch(Character::isDigit) && playerName.length() < 10) {
                int id = Integer.parseInt(playerName);
                for (Entity entity : allEntities(source)) {
                    if (entity.getId() == id) {
                        pool.add(entity);
                    }
                }
            }
        } else if (entityUUID != null) {
            for (Entity entity : allEntities(source)) {
                if (entityUUID.equals(entity.getUUID())) {
                    pool.add(entity);
                }
            }
        } else {
            pool.addAll(includesEntities ? allEntities(source) : onlinePlayers(source));
        }
        List<Entity> matched = new ArrayList<>();
        for (Entity entity : pool) {
            if (matches(entity)) {
                matched.add(entity);
            }
        }
        sort(matched, source);
        return matched.size() > maxResults ? matched.subList(0, maxResults) : matched;
    }

    private boolean matches(Entity entity) {
        if (type != null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (type.equals(id) == typeInverse) {
                return false;
            }
        }
        return name == null || entity.getName().getString().equals(name) != nameInverse;
    }

    private void sort(List<Entity> entities, CommandSourceStack source) {
        switch (order) {
            case "nearest" -> entities.sort(Comparator.comparingDouble(e -> e.distanceToSqr(source.getPosition())));
            case "furthest" -> entities.sort(Comparator.comparingDouble((Entity e) -> e.distanceToSqr(source.getPosition())).reversed());
            case "random" -> Collections.shuffle(entities, RANDOM);
            default -> {
            }
        }
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) {
            throw new SimpleCommandExceptionType(Component.literal("No entity was found")).create();
        }
        if (found.size() > 1) {
            throw new SimpleCommandExceptionType(Component.literal(
                    "Only one entity is allowed, but the provided selector allows more than one")).create();
        }
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) {
            throw new SimpleCommandExceptionType(Component.literal("No player was found")).create();
        }
        return found.get(0);
    }

    /** The players on the source's server (only the source's own player without a server). */
    public static List<ServerPlayer> onlinePlayers(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        if (server == null) {
            List<ServerPlayer> players = new ArrayList<>();
            if (source.getEntity() instanceof ServerPlayer self) {
                players.add(self);
            }
            return players;
        }
        return new ArrayList<>(server.getPlayerList().getPlayers());
    }

    /** Every entity in the source's server's levels, players included. */
    public static List<Entity> allEntities(CommandSourceStack source) {
        Set<Entity> entities = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Entity> ordered = new ArrayList<>();
        MinecraftServer server = source.getServer();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entities.add(entity)) {
                        ordered.add(entity);
                    }
                }
            }
        }
        for (Entity entity : onlinePlayers(source)) {
            if (entities.add(entity)) {
                ordered.add(entity);
            }
        }
        if (source.getEntity() != null && entities.add(source.getEntity())) {
            ordered.add(source.getEntity());
        }
        return ordered;
    }
}
