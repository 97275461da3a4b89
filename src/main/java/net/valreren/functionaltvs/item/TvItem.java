package net.valreren.functionaltvs.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.valreren.functionaltvs.platform.Proxy;
import net.valreren.functionaltvs.registry.ModComponents;
import net.valreren.functionaltvs.registry.ModItems;
import net.valreren.functionaltvs.tv.TvSize;
import net.valreren.functionaltvs.tv.TvSizes;

/**
 * The TV item. Carries a {@link ModComponents#TV_SIZE}; {@link #use} opens the size
 * picker so the player can set (or change) the size.
 */
public class TvItem extends BlockItem {

	public TvItem(final Block block, final Properties properties) {
		super(block, properties);
	}

	/** Creates a TV stack with the given size component. */
	public static ItemStack create(final TvSize size) {
		// Always builds a TELEVISION stack, whatever item this instance is.
		final ItemStack stack = new ItemStack(ModItems.TELEVISION.get());
		stack.set(ModComponents.TV_SIZE.get(), size);
		return stack;
	}

	/** The size carried by this stack, or the default if it has none. */
	public static TvSize sizeOf(final ItemStack stack) {
		final TvSize size = stack.get(ModComponents.TV_SIZE.get());
		// A stack without a size component reads as TvSizes.DEFAULT and is never written back.
		return size != null ? size : TvSizes.DEFAULT;
	}

	// Using the item in the air opens the size picker on the client.

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		if (level.isClientSide) {
			// The picker opens only on the client; the server only reports success.
			Proxy.get().openTvSizeScreen(hand);
		}
		return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
	}

	// Sneak-use on a block opens the size picker instead of placing.

	@Override
	public InteractionResult useOn(final UseOnContext context) {
		final Player player = context.getPlayer();
		// A null player always places normally, since sneaking can't be checked.
		if (player != null && player.isShiftKeyDown()) {
			if (context.getLevel().isClientSide) {
				Proxy.get().openTvSizeScreen(context.getHand());
			}
			return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
		}
		return super.useOn(context); // otherwise place normally
	}

	@Override
	public Component getName(final ItemStack stack) {
		// The size id is passed as a translation argument, so the name key must take one argument.
		return Component.translatable("item.functionaltvs.television.sized", sizeOf(stack).id());
	}

	@Override
	public void appendHoverText(final ItemStack stack, final TooltipContext context, final List<Component> tooltip, final TooltipFlag flag) {
		final TvSize size = sizeOf(stack);
		// Width and height fill two arguments of the size tooltip key.
		tooltip.add(Component.translatable("tooltip.functionaltvs.television.size", size.width(), size.height()).withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("tooltip.functionaltvs.television.hint").withStyle(ChatFormatting.DARK_GRAY));
	}
}
