// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.minecraft.network.chat;

/** A piece of chat/GUI text: literal or translated, with appended siblings. */
public interface Component extends FormattedText {
    /** The text with translations resolved and siblings appended. */
    @Override
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
