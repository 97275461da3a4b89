// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isOutsideBuildHeight(BlockPos pos);
}
