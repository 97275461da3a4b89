// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** A named way of drawing, with the texture it samples (equal by both). */
public record RenderType(String name, @Nullable ResourceLocation texture) {
    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType("entity_solid", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public static RenderType lines() {
        return new RenderType("lines", null);
    }
}
