/*
 * Runs each frame on the client, for one render stage only. When the crosshair is on a block and
 * either hand holds a TV, it builds the same BlockPlaceContext that placement would use. From that
 * context it derives the facing, size and anchor, tests them against the server size limits and
 * the footprint check, and outlines the resulting box in world space.
 */
package net.valreren.functionaltvs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.valreren.functionaltvs.block.TvBlock;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.tv.TvGeometry;
import net.valreren.functionaltvs.tv.TvSize;

/**
 * Outlines the footprint a held TV would take where the player aims, green when it can be placed and
 * red when not, by the same rules as {@link TvBlock#getStateForPlacement}.
 */
public final class TvPlacementPreview {
    private TvPlacementPreview() {}

    public static void render(RenderLevelStageEvent event) {
        // Other stages are skipped so the box is drawn once per frame, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Sneaking with a TV opens the size picker instead of placing, so nothing is previewed.
        if (mc.player == null || mc.level == null || mc.player.isShiftKeyDown()
                || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        // The main hand is checked first, so it wins when both hands hold a TV.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = mc.player.getItemInHand(hand);
        if (!(stack.getItem() instanceof TvItem)) {
            hand = InteractionHand.OFF_HAND;
            stack = mc.player.getItemInHand(hand);
            if (!(stack.getItem() instanceof TvItem)) {
                return;
            }
        }
        BlockPlaceContext ctx = new BlockPlaceContext(mc.level, mc.player, hand, stack, hit);
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        TvSize size = TvItem.sizeOf(stack);
        // The context makes the clicked block the anchor when it can be replaced, and the
        // neighbouring block otherwise, just as in real placement.
        BlockPos anchor = ctx.getClickedPos();
        // A TV three blocks wide shows red when maxTvWidth is 2, even if the space is empty.
        boolean placeable = size.width() <= ServerConfig.maxTvWidth() && size.height() <= ServerConfig.maxTvHeight()
                && TvBlock.footprintFree(mc.level, anchor, facing, size, ctx);

        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Shifts world coordinates into camera space, which the line renderer expects.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        LevelRenderer.renderLineBox(poseStack,
                mc.renderBuffers().bufferSource().getBuffer(RenderType.lines()),
                TvGeometry.bounds(anchor, facing, size).inflate(0.002),
                placeable ? 0.3f : 1.0f, placeable ? 1.0f : 0.3f, 0.3f, 1.0f);
        poseStack.popPose();
    }
}
