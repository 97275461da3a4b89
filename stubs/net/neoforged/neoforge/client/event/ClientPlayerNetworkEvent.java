// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Fired on the game bus when the local player leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
