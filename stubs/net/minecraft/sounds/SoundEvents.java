// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ITEM_FRAME_ADD_ITEM = new SoundEvent(ResourceLocation.withDefaultNamespace("entity.item_frame.add_item"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(new SoundEvent(ResourceLocation.withDefaultNamespace("block.note_block.pling")));

    private SoundEvents() {}
}
