// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
}
