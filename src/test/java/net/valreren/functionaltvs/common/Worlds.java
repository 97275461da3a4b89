package net.valreren.functionaltvs.common;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.network.MediaFeedbackPayload;
import standin.GameHost;

/** Shared steps of the common tests: a fresh world with the mod, a click to place, the last feedback. */
final class Worlds {
    private Worlds() {}

    static GameHost start() {
        return GameHost.start(FunctionalTVs.class);
    }

    /** The player stands south of {@code pos} looking north and places the stack there, on a stone floor. */
    static void placeAt(GameHost host, BlockPos pos, ItemStack stack) {
        // A stone floor under pos, so using the item on its top face places at pos.
        host.serverLevel.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Three blocks south of the block's centre; yaw 180 faces north toward it.
        host.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180f, 0f);
        host.give(InteractionHand.MAIN_HAND, stack);
        host.useItemOn(InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
    }

    /** The last feedback the player's client got, as its text. */
    static String feedback(ServerPlayer player) {
        List<MediaFeedbackPayload> all = player.received.stream()
                .filter(MediaFeedbackPayload.class::isInstance).map(MediaFeedbackPayload.class::cast).toList();
        // Null when the player never got any feedback.
        if (all.isEmpty()) return null;
        MediaFeedbackPayload last = all.get(all.size() - 1);
        // Errors carry an "error: " prefix, so tests can tell a refusal from a success message.
        return (last.error() ? "error: " : "") + Component.translatable(last.translationKey(), last.args().toArray()).getString();
    }
}
