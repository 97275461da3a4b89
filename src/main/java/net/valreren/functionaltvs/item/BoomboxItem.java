/*
 * Stores each boombox's state as a data component on its item stack and lets that stack act as
 * both a placeable block and a handheld player. Using it in the air, or sneak-using it on a block,
 * opens the boombox screen on the client; a plain use on a block places it. On the server, each
 * inventory tick gives the stack a fresh component if it has none, and it reports the holding
 * player as carrier while the data says it is playing. The same data drives the enchantment glint
 * and the tooltip.
 */
package net.valreren.functionaltvs.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.valreren.functionaltvs.boombox.BoomboxCarrierTracker;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.platform.Proxy;
import net.valreren.functionaltvs.registry.ModComponents;

/**
 * A portable boombox. Carries {@link ModComponents#BOOMBOX_DATA} on the stack;
 * while it is playing in a player's inventory, that player is reported as its carrier.
 */
public class BoomboxItem extends BlockItem {

	public BoomboxItem(final Block block, final Properties properties) {
		super(block, properties);
	}

	/**
	 * Returns a fresh default when the stack has no component, but it does not write that default
	 * back to the stack, so reads alone never change the stack.
	 */
	public static BoomboxData dataOf(final ItemStack stack) {
		final BoomboxData d = stack.get(ModComponents.BOOMBOX_DATA.get());
		return d != null ? d : BoomboxData.fresh();
	}

	public static void setData(final ItemStack stack, final BoomboxData data) {
		stack.set(ModComponents.BOOMBOX_DATA.get(), data);
	}

	// Using the item in the air opens the boombox screen on the client.

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		// The server opens nothing; sidedSuccess still reports success on both sides so the use is
		// consumed.
		if (level.isClientSide) Proxy.get().openBoomboxItemScreen(player, hand);
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
	}

	@Override
	public InteractionResult useOn(final UseOnContext context) {
		final Player player = context.getPlayer();
		// getPlayer can be null when something other than a player uses the item, so that case
		// falls through to block placement.
		if (player != null && player.isShiftKeyDown()) {
			if (context.getLevel().isClientSide) {
				Proxy.get().openBoomboxItemScreen(player, context.getHand());
			}
			return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
		}
		return super.useOn(context); // sneak to open the screen, otherwise place as a block
	}

	@Override
	public void inventoryTick(final ItemStack stack, final Level level, final Entity entity, final int slot, final boolean selected) {
		if (!(entity instanceof final Player player)) return;
		if (!level.isClientSide) {
			// Writing the component here makes it persist on the stack, which dataOf alone would
			// not do; after the first server tick, later ticks find it already set.
			if (!stack.has(ModComponents.BOOMBOX_DATA.get())) setData(stack, BoomboxData.fresh());
			final BoomboxData d = dataOf(stack);
			// A playing boombox anywhere in the inventory makes the player its carrier.
			if (d.isPlaying() && player instanceof ServerPlayer sp) BoomboxCarrierTracker.report(sp, d);
		}
	}

	@Override
	public boolean isFoil(final ItemStack stack) {
		// The glint appears exactly while the stored data reports playing.
		return dataOf(stack).isPlaying();
	}

	@Override
	public void appendHoverText(final ItemStack stack, final TooltipContext context, final List<Component> tooltip, final TooltipFlag flag) {
		final BoomboxData d = dataOf(stack);
		if (d.hasMedia()) {
			String url = d.url();
			// Long URLs are clipped to 48 characters: a 60-character URL keeps its first 45
			// characters plus "...", while one of exactly 48 is shown whole.
			if (url.length() > 48) url = url.substring(0, 45) + "...";
			// The state's serialized name completes the translation key, and playing states are
			// shown in green.
			tooltip.add(Component.translatable("tooltip.functionaltvs.boombox.state." + d.state().getSerializedName())
					.withStyle(d.isPlaying() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
			tooltip.add(Component.literal(url).withStyle(ChatFormatting.DARK_GRAY));
		} else {
			tooltip.add(Component.translatable("tooltip.functionaltvs.boombox.empty").withStyle(ChatFormatting.GRAY));
		}
		tooltip.add(Component.translatable("tooltip.functionaltvs.boombox.hint").withStyle(ChatFormatting.DARK_GRAY));
	}
}
