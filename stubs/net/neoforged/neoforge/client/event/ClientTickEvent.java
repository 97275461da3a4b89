// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Fired on the game bus after each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
