// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.network.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fired on the mod bus; the payloads registered through its registrars are kept for the host. */
public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
    private final Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> registrations = new LinkedHashMap<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, registrations);
    }

    public Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> getRegistrations() {
        return Collections.unmodifiableMap(registrations);
    }
}
