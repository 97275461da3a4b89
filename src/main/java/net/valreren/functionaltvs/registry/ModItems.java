/*
 * Registers five items in a deferred item register for "functionaltvs": items for the television,
 * boombox and speaker blocks, plus the remote control and the speaker cable.
 */
package net.valreren.functionaltvs.registry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.item.RemoteControlItem;
import net.valreren.functionaltvs.item.SpeakerCableItem;
import net.valreren.functionaltvs.item.TvItem;

public final class ModItems {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("functionaltvs");

    /**
     * The block is fetched inside the factory rather than at class load, so ModBlocks.TELEVISION
     * is only resolved when items register. This item keeps the default stack size.
     */
    public static final DeferredItem<TvItem> TELEVISION =
            ITEMS.registerItem("television",
                    props -> new TvItem(ModBlocks.TELEVISION.get(), props),
                    new Item.Properties());

    /**
     * Boombox and remote control stack to 1, while the speaker cable below allows 16.
     */
    public static final DeferredItem<BoomboxItem> BOOMBOX =
            ITEMS.registerItem("boombox",
                    props -> new BoomboxItem(ModBlocks.BOOMBOX.get(), props),
                    new Item.Properties().stacksTo(1));

    /**
     * The method reference receives the Item.Properties passed as the last argument.
     */
    public static final DeferredItem<RemoteControlItem> REMOTE_CONTROL =
            ITEMS.registerItem("remote_control",
                    RemoteControlItem::new,
                    new Item.Properties().stacksTo(1));

    /** Plain BlockItem that places {@link ModBlocks#SPEAKER}. */
    public static final DeferredItem<BlockItem> SPEAKER =
            ITEMS.registerSimpleBlockItem("speaker", ModBlocks.SPEAKER);

    /** Cable used to link a {@link #SPEAKER}. */
    public static final DeferredItem<SpeakerCableItem> SPEAKER_CABLE =
            ITEMS.registerItem("speaker_cable",
                    SpeakerCableItem::new,
                    new Item.Properties().stacksTo(16));

    private ModItems() {}
}
