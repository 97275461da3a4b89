/*
 * Registers one creative tab whose icon and entries are built lazily. The icon supplier and the
 * displayItems callback run when the game asks for them, not when this class loads.
 */
package net.valreren.functionaltvs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.tv.TvSizes;

public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "functionaltvs");

    /**
     * Single creative tab listing the mod's blocks and items.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.functionaltvs"))
                    .icon(() -> TvItem.create(TvSizes.S2X2))
                    .displayItems((params, output) -> {
                        // The television entry is a stack made by TvItem.create with
                        // TvSizes.DEFAULT rather than the bare registered item, while the icon
                        // uses TvSizes.S2X2. The order of the accept calls is the order items
                        // appear in the tab.
                        output.accept(TvItem.create(TvSizes.DEFAULT));
                        output.accept(ModItems.REMOTE_CONTROL.get());
                        output.accept(ModItems.SPEAKER.get());
                        output.accept(ModItems.SPEAKER_CABLE.get());
                        output.accept(ModItems.BOOMBOX.get());
                    })
                    .build());

    private ModCreativeTabs() {}
}
