/*
 * Lets a player pick a TV as a pending source, stored on the cable stack, and then link or unlink
 * speaker blocks against it. useOn first resolves the clicked block to a TV master position; only
 * if that fails does it check for a speaker block entity, and any other block passes. All state
 * changes, messages and sounds happen on the server, while both sides return success for handled
 * clicks. The stored source drives the glint and the tooltip line.
 */
package net.valreren.functionaltvs.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.valreren.functionaltvs.block.TvBlock;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.registry.ModComponents;
import net.valreren.functionaltvs.tv.SpeakerLinks;

import org.jetbrains.annotations.Nullable;

/**
 * Links {@link SpeakerBlockEntity speakers} to a {@link TvBlock TV}.
 * <ul>
 *   <li>Use on a {@code TvBlock}: stores it as the <b>pending source</b>.</li>
 *   <li>Use on a speaker: <b>links</b> it to the pending source.</li>
 *   <li>Sneak-use on a speaker: <b>unlinks</b> it.</li>
 * </ul>
 */
public class SpeakerCableItem extends Item {

	public SpeakerCableItem(final Properties properties) {
		super(properties);
	}

	/** The pending source TV stored on a cable stack, or null. */
	public static @Nullable BlockPos sourceOf(final ItemStack stack) {
		// Returns null when no TV has been chosen yet; callers treat null as having no source.
		return stack.get(ModComponents.CABLE_SOURCE.get());
	}

	@Override
	public InteractionResult useOn(final UseOnContext context) {
		final Level level = context.getLevel();
		final BlockPos pos = context.getClickedPos();
		final Player player = context.getPlayer();
		final ItemStack stack = context.getItemInHand();

		// Clicked a TV (any part): set it as the pending source.
		final BlockPos tvMaster = TvBlock.masterPosOf(level, pos);
		// The TV check runs before the speaker check, so a block that resolves to a TV never
		// reaches the speaker branch.
		if (tvMaster != null) {
			if (!level.isClientSide) {
				// The master position is stored rather than the clicked position, so clicking any
				// part of the same TV gives the same source.
				stack.set(ModComponents.CABLE_SOURCE.get(), tvMaster);
				// Without a player the source is still stored, but no message or sound is
				// produced.
				if (player != null) {
					player.displayClientMessage(Component.translatable("message.functionaltvs.cable.source_set",
						tvMaster.getX(), tvMaster.getY(), tvMaster.getZ()), true);
					// Passing a null player to playSound sends the sound to every nearby listener,
					// including the one who clicked.
					level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.6f, 1.4f);
				}
			}
			return InteractionResult.sidedSuccess(level.isClientSide);
		}

		// Clicked a speaker.
		if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity) {
			// The client changes nothing here but still returns success below, so the click is
			// consumed on both sides.
			if (!level.isClientSide && player != null) {
				if (player.isShiftKeyDown()) {
					// Unlinking needs no stored source; sneaking always takes this path on a
					// speaker.
					SpeakerLinks.unlink(level, pos);
					player.displayClientMessage(Component.translatable("message.functionaltvs.speaker.unlinked"), true);
				} else {
					final BlockPos source = sourceOf(stack);
					if (source == null) {
						player.displayClientMessage(Component.translatable("message.functionaltvs.cable.no_source"), true);
					} else {
						// link returns null on success or a translation key describing the error,
						// which is shown to the player in place of the success message.
						final String err = SpeakerLinks.link(level, pos, source);
						player.displayClientMessage(Component.translatable(err != null ? err : "message.functionaltvs.speaker.linked"), true);
						// The source stays on the stack after a successful link, so several
						// speakers can be linked to the same TV in a row.
						if (err == null) level.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.5f, 1.6f);
					}
				}
			}
			return InteractionResult.sidedSuccess(level.isClientSide);
		}

		// PASS lets other blocks handle the click as usual.
		return InteractionResult.PASS;
	}

	@Override
	public boolean isFoil(final ItemStack stack) {
		// The glint shows while a source is stored.
		return sourceOf(stack) != null;
	}

	@Override
	public void appendHoverText(final ItemStack stack, final TooltipContext context, final List<Component> tooltip, final TooltipFlag flag) {
		final BlockPos source = sourceOf(stack);
		if (source != null) {
			tooltip.add(Component.translatable("tooltip.functionaltvs.cable.source",
				source.getX(), source.getY(), source.getZ()).withStyle(ChatFormatting.AQUA));
		}
		tooltip.add(Component.translatable("tooltip.functionaltvs.cable.hint").withStyle(ChatFormatting.GRAY));
	}
}
