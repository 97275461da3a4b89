// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * In Minecraft these registries live in BuiltInRegistries, and Registries holds only their keys;
 * this stub keeps the registries here.
 */
public final class Registries {
    public static final Registry<Block> BLOCK = create("block");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create("data_component_type");
    public static final Registry<Item> ITEM = create("item");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create("block_entity_type");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create("creative_mode_tab");

    private Registries() {}

    private static <T> Registry<T> create(String name) {
        return new Registry<>(ResourceLocation.withDefaultNamespace(name));
    }
}
