// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.neoforged.bus.api;

/** Base of everything posted on an event bus. */
public abstract class Event {
}
