// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Sends payloads by handing them to the host's sink, which encodes and delivers them. */
public class PacketDistributor {
    private static Sink sink = (target, subject, payload) -> { };

    public static void setSink(Sink newSink) {
        sink = newSink;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(Target.SERVER, null, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(Target.PLAYER, player, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(Target.ALL_PLAYERS, null, payload, payloads);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        send(Target.TRACKING_ENTITY, entity, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        send(Target.TRACKING_ENTITY_AND_SELF, entity, payload, payloads);
    }

    private static void send(Target target, Object subject, CustomPacketPayload payload, CustomPacketPayload[] more) {
        sink.send(target, subject, payload);
        for (CustomPacketPayload extra : more) {
            sink.send(target, subject, extra);
        }
    }

    /** Who a payload goes to. */
    public enum Target {
        SERVER,
        PLAYER,
        ALL_PLAYERS,
        TRACKING_ENTITY,
        TRACKING_ENTITY_AND_SELF
    }

    /** Receives each sent payload; subject is the player or entity of the target, else null. */
    @FunctionalInterface
    public interface Sink {
        void send(Target target, Object subject, CustomPacketPayload payload);
    }
}
