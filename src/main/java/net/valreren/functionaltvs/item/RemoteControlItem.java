package net.valreren.functionaltvs.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.block.TvBlock;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.platform.Proxy;

/**
 * Operates a device from afar: use aims up to {@link ServerConfig#controlRange()} blocks and opens
 * the aimed TV's, boombox's or speaker's screen. The screens' payloads and the server's range
 * check do the rest.
 */
public class RemoteControlItem extends Item {

	public RemoteControlItem(final Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);
		final Vec3 eye = player.getEyePosition();
		// The ray ends controlRange blocks from the eye, along the direction the player looks.
		final Vec3 end = eye.add(player.getLookAngle().scale(ServerConfig.controlRange()));
		// The ray hits block outlines and goes through fluids, so water does not stop the aim.
		final BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		if (hit.getType() != HitResult.Type.BLOCK) {
			// A miss passes, so the remote does nothing when nothing is aimed at.
			return InteractionResultHolder.pass(stack);
		}
		final BlockPos pos = hit.getBlockPos();
		// Any part of a TV resolves to its master, like a click on the TV itself.
		final BlockPos tvMaster = TvBlock.masterPosOf(level, pos);
		// A block that is none of these three devices lets the use pass.
		final boolean boombox = level.getBlockEntity(pos) instanceof BoomboxBlockEntity;
		final boolean speaker = level.getBlockEntity(pos) instanceof SpeakerBlockEntity;
		if (tvMaster == null && !boombox && !speaker) {
			return InteractionResultHolder.pass(stack);
		}
		// The screen opens only on the client; both sides report the same result.
		if (level.isClientSide) {
			// A TV part is checked before a boombox or a speaker at the same position.
			if (tvMaster != null) {
				Proxy.get().openTvScreen(tvMaster);
			} else if (boombox) {
				Proxy.get().openBoomboxBlockScreen(pos);
			} else {
				Proxy.get().openSpeakerScreen(pos);
			}
		}
		// The client succeeds and swings; the server consumes the use.
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}
}
