// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type the consumer takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the @SubscribeEvent methods: static ones of a Class, instance ones of an object. */
    void register(Object target);

    /** Delivers the event to every listener of its type, in registration order. */
    <T extends Event> T post(T event);
}
