// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().replaceable().noCollission()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6.0f)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
