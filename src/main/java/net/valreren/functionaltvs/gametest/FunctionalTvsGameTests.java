/*
 * Five game tests exercise television multiblocks, speaker links and boomboxes against real
 * blocks, items and block entities. Each test places blocks through the normal item placement path
 * with a mock survival player, either via placeTv or inline, then inspects block states, block
 * entities and item entities through GameTestHelper. Helper calls take positions relative to the
 * test structure, while level calls and stored master or speaker links use absolute ones, so the
 * code converts with absolutePos at those boundaries. Tests whose checks depend on block removal
 * or dropped items defer them by two ticks with runAfterDelay; the others call succeed directly.
 */
package net.valreren.functionaltvs.gametest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.valreren.functionaltvs.block.TvBlock;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.registry.ModBlocks;
import net.valreren.functionaltvs.registry.ModItems;
import net.valreren.functionaltvs.tv.PlaybackState;
import net.valreren.functionaltvs.tv.SpeakerLinks;
import net.valreren.functionaltvs.tv.TvGeometry;
import net.valreren.functionaltvs.tv.TvSize;
import net.valreren.functionaltvs.tv.TvSizes;

/**
 * In-game tests that work on real blocks and items of the running game,
 * using mock players in the {@code empty} template.
 */
@GameTestHolder("functionaltvs")
@PrefixGameTestTemplate(false)
public class FunctionalTvsGameTests {

    /**
     * Because the class turns template prefixing off, every test loads this structure by its plain
     * name inside the functionaltvs namespace set on the class.
     */
    private static final String EMPTY = "empty";

    /**
     * Lets a mock player, standing south of the anchor and looking north,
     * place a television item of the given size at the anchor.
     */
    private static boolean placeTv(GameTestHelper helper, BlockPos anchor, TvSize size) {
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Helper methods work in structure-relative coordinates, but the player, hit result and
        // placement context live in the level and need the absolute position.
        BlockPos abs = helper.absolutePos(anchor);
        // Yaw 180 makes the player look north, towards the anchor.
        player.moveTo(abs.getX() + 0.5D, abs.getY(), abs.getZ() + 2.5D, 0F, 0F);
        player.setYRot(180.0F);

        ItemStack stack = TvItem.create(size);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // The hit targets the anchor's top face, but the anchor is air and therefore replaceable,
        // so the placement context puts the block at the anchor itself rather than above it.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false);
        BlockPlaceContext ctx = new BlockPlaceContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, stack, hit);
        // The result counts as consumed only when placement succeeded, so a refused footprint
        // returns false, which tvRefusesToPlaceWithoutRoom depends on.
        return ((BlockItem) stack.getItem()).place(ctx).consumesAction();
    }

    // Placing one item builds a 2x2 multiblock; breaking any part removes all of it.
    @GameTest(template = EMPTY)
    public static void tvMultiblockPlacesAndBreaksAsOne(GameTestHelper helper) {
        BlockPos anchor = new BlockPos(3, 1, 3);
        if (!placeTv(helper, anchor, TvSizes.S2X2)) {
            helper.fail("2x2 television could not be placed", anchor);
            return;
        }

        BlockState master = helper.getBlockState(anchor);
        // PART is false only on the master block, so a part or a foreign block at the anchor both
        // fail here.
        if (!master.is(ModBlocks.TELEVISION.get()) || master.getValue(TvBlock.PART)) {
            helper.fail("anchor is not a television master", anchor);
            return;
        }
        Direction facing = master.getValue(TvBlock.FACING);

        TvBlockEntity be = helper.getBlockEntity(anchor);
        if (!be.isMaster() || !be.getSize().equals(TvSizes.S2X2)) {
            helper.fail("master block entity has wrong size: " + be.getSize(), anchor);
            return;
        }

        // A one-element array lets the lambda increment a counter, since captured locals must be
        // effectively final.
        final int[] count = {0};
        TvGeometry.forEachPosition(anchor, facing, TvSizes.S2X2, p -> {
            count[0]++;
            if (!p.equals(anchor)) {
                helper.assertBlockPresent(ModBlocks.TELEVISION.get(), p);
                helper.assertBlockProperty(p, TvBlock.PART, true);
                TvBlockEntity part = helper.getBlockEntity(p);
                // Parts store the master as an absolute position, so the comparison uses
                // absolutePos(anchor), not the relative anchor.
                if (!helper.absolutePos(anchor).equals(part.getMasterPos())) {
                    helper.fail("part does not know its master", p);
                }
            }
        });
        // A 2x2 footprint yields exactly four positions, master included, so any other count means
        // forEachPosition walked the wrong shape.
        if (count[0] != 4) {
            helper.fail("expected 4 blocks, got " + count[0]);
        }

        // Play, pause, resume and stop on the master.
        be.setMedia("https://example.com/clip.mp4");
        // On a freshly placed television, one setMedia call must leave the epoch at 1 and start
        // playback without a separate play call.
        if (be.getState() != PlaybackState.PLAYING || be.getMediaEpoch() != 1) {
            helper.fail("setMedia should start playing");
        }
        be.pause();
        if (be.getState() != PlaybackState.PAUSED) {
            helper.fail("pause failed");
        }
        be.play();
        if (be.getState() != PlaybackState.PLAYING) {
            helper.fail("resume failed");
        }
        be.stop();
        // Stop must both change the state and reset the reported position to zero, unlike pause.
        if (be.getState() != PlaybackState.STOPPED || be.currentPositionMs() != 0) {
            helper.fail("stop failed");
        }

        // Breaking any part removes the whole TV and drops the item.
        BlockPos part = TvGeometry.partPos(anchor, facing, 1, 1);
        // Passing true requests drops, which the delayed check needs to find the television item.
        helper.getLevel().destroyBlock(helper.absolutePos(part), true);

        // Two ticks give block removal and item spawning time to finish before the footprint and
        // drops are checked.
        helper.runAfterDelay(2, () -> {
            TvGeometry.forEachPosition(anchor, facing, TvSizes.S2X2, p -> {
                helper.assertBlockPresent(Blocks.AIR, p);
            });
            helper.assertItemEntityPresent(ModItems.TELEVISION.get(), anchor, 3.0);
            // The dropped item keeps its size so it can be placed again the same way.
            boolean sized = helper.getLevel()
                    .getEntitiesOfClass(ItemEntity.class,
                            new AABB(helper.absolutePos(anchor)).inflate(3.0))
                    .stream()
                    .anyMatch(e -> e.getItem().is(ModItems.TELEVISION.get())
                            && TvItem.sizeOf(e.getItem()).equals(TvSizes.S2X2));
            if (!sized) {
                helper.fail("dropped television lost its size component");
            }
            helper.succeed();
        });
    }

    // Resizing keeps the media and adds or removes parts around the master.
    @GameTest(template = EMPTY)
    public static void tvResizesInPlace(GameTestHelper helper) {
        BlockPos anchor = new BlockPos(1, 1, 3);
        if (!placeTv(helper, anchor, TvSizes.S2X2)) {
            helper.fail("2x2 television could not be placed", anchor);
            return;
        }
        BlockPos abs = helper.absolutePos(anchor);
        Direction facing = helper.getBlockState(anchor).getValue(TvBlock.FACING);
        TvBlockEntity master = helper.getBlockEntity(anchor);
        master.setMedia("https://example.com/clip.mp4");

        // 2x2 -> 4x3: the new blocks appear and carry the state over.
        String error = TvBlock.resize(helper.getLevel(), abs, new TvSize(4, 3));
        if (error != null) {
            helper.fail("resize to 4x3 failed: " + error, anchor);
            return;
        }
        // The block entity is read again so the checks see whatever sits at the anchor after the
        // resize.
        TvBlockEntity after = helper.getBlockEntity(anchor);
        if (!after.getSize().equals(new TvSize(4, 3))
                || !after.getUrl().equals("https://example.com/clip.mp4")) {
            helper.fail("master lost size or media after resize: " + after.getSize() + " " + after.getUrl(), anchor);
            return;
        }
        // The master is included in the presence check, and only the other positions must be parts
        // linked to the absolute master position.
        TvGeometry.forEachPosition(anchor, facing, new TvSize(4, 3), p -> {
            helper.assertBlockPresent(ModBlocks.TELEVISION.get(), p);
            if (!p.equals(anchor)) {
                helper.assertBlockProperty(p, TvBlock.PART, true);
                TvBlockEntity part = helper.getBlockEntity(p);
                if (!abs.equals(part.getMasterPos())) {
                    helper.fail("part does not know its master after resize", p);
                }
            }
        });

        // 4x3 -> 1x1: the superfluous parts disappear, the master stays.
        error = TvBlock.resize(helper.getLevel(), abs, TvSizes.S1X1);
        if (error != null) {
            helper.fail("resize to 1x1 failed: " + error, anchor);
            return;
        }
        // The loop walks the old 4x3 footprint so every former part position is confirmed to be
        // air.
        TvGeometry.forEachPosition(anchor, facing, new TvSize(4, 3), p -> {
            if (!p.equals(anchor)) {
                helper.assertBlockPresent(Blocks.AIR, p);
            }
        });
        helper.assertBlockPresent(ModBlocks.TELEVISION.get(), anchor);

        // Blocked footprint: resize must be refused, the size stays 1x1.
        helper.setBlock(TvGeometry.partPos(anchor, facing, 1, 0), Blocks.STONE);
        error = TvBlock.resize(helper.getLevel(), abs, TvSizes.S2X2);
        // With the constant first, a null result (resize accepted) fails with a message instead of
        // throwing.
        if (!"message.functionaltvs.tv.no_space".equals(error)) {
            helper.fail("blocked resize should be refused, got " + error, anchor);
            return;
        }
        helper.assertBlockPresent(ModBlocks.TELEVISION.get(), anchor);
        // The cast is needed because the generic getBlockEntity result cannot infer TvBlockEntity
        // inside a chained call.
        if (!((TvBlockEntity) helper.getBlockEntity(anchor)).getSize().equals(TvSizes.S1X1)) {
            helper.fail("size changed despite refusal");
        }
        helper.runAfterDelay(2, () -> {
            // Resizing drops no television item.
            helper.assertItemEntityNotPresent(ModItems.TELEVISION.get());
            helper.succeed();
        });
    }

    // Speaker linking updates the television's bookkeeping, also after a speaker is removed.
    @GameTest(template = EMPTY)
    public static void speakersLinkToTelevisions(GameTestHelper helper) {
        BlockPos anchor = new BlockPos(1, 1, 3);
        if (!placeTv(helper, anchor, TvSizes.S2X2)) {
            helper.fail("television could not be placed", anchor);
            return;
        }
        BlockPos tvAbs = helper.absolutePos(anchor);

        // The speaker sits outside the 2x2 footprint in relative coordinates, so linkNearest has
        // to search for the television.
        BlockPos speakerRel = new BlockPos(5, 1, 5);
        BlockPos speakerAbs = helper.absolutePos(speakerRel);
        helper.setBlock(speakerRel, ModBlocks.SPEAKER.get());

        // Link the speaker to the nearest television.
        String error = SpeakerLinks.linkNearest(helper.getLevel(), speakerAbs);
        if (error != null) {
            helper.fail("linkNearest failed: " + error, speakerRel);
            return;
        }
        SpeakerBlockEntity speaker = helper.getBlockEntity(speakerRel);
        TvBlockEntity tv = helper.getBlockEntity(anchor);
        // The speaker stores its source as the television's absolute master position.
        if (!tvAbs.equals(speaker.getSource())) {
            helper.fail("speaker does not point at the television", speakerRel);
        }
        if (!tv.getSpeakers().contains(speakerAbs)) {
            helper.fail("television does not list the speaker", anchor);
        }
        // Exactly one speaker is linked, so exactly one must count as active.
        if (SpeakerLinks.activeSpeakers(helper.getLevel(), tv).size() != 1) {
            helper.fail("expected one active speaker");
        }

        // Removing the speaker must drop it from the television's list again.
        helper.getLevel().destroyBlock(speakerAbs, false);
        // The check runs in the same tick with the earlier block entity reference, so unlinking
        // must happen during the speaker's removal itself.
        if (!tv.getSpeakers().isEmpty()) {
            helper.fail("television kept a dangling speaker link", anchor);
        }

        // Re-link, then removing the television must unlink the speaker.
        helper.setBlock(speakerRel, ModBlocks.SPEAKER.get());
        // This time the link names the television explicitly instead of searching for the nearest
        // one.
        error = SpeakerLinks.link(helper.getLevel(), speakerAbs, tvAbs);
        if (error != null) {
            helper.fail("link failed: " + error, speakerRel);
            return;
        }
        // Destroying the master without drops must also clear the link on the speaker's side.
        helper.getLevel().destroyBlock(tvAbs, false);
        // The speaker's block entity is fetched again so the check reads its state after the
        // television removal.
        SpeakerBlockEntity again = helper.getBlockEntity(speakerRel);
        if (again.getSource() != null) {
            helper.fail("speaker kept a link to a removed television", speakerRel);
        }
        helper.succeed();
    }

    // A blocked footprint must refuse the placement.
    @GameTest(template = EMPTY)
    public static void tvRefusesToPlaceWithoutRoom(GameTestHelper helper) {
        BlockPos anchor = new BlockPos(3, 1, 3);
        // Block the part that a south-facing 2x2 would occupy.
        Direction facing = Direction.SOUTH;
        // The blocked position assumes placeTv yields a south-facing television from a player
        // looking north; a different facing would move the footprint away from the stone.
        helper.setBlock(TvGeometry.partPos(anchor, facing, 1, 1), Blocks.STONE);

        // Placement must report failure, so a true result means the footprint check was skipped.
        if (placeTv(helper, anchor, TvSizes.S2X2)) {
            helper.fail("television was placed although the footprint was blocked", anchor);
            return;
        }
        // The anchor must stay air, proving nothing was placed even partially.
        helper.assertBlockPresent(Blocks.AIR, anchor);
        helper.succeed();
    }

    // Boombox: URL, playback state and volume survive the item/block roundtrip.
    @GameTest(template = EMPTY)
    public static void boomboxKeepsStateBetweenBlockAndItem(GameTestHelper helper) {
        BlockPos pos = new BlockPos(3, 1, 3);

        // Place a boombox item with a preset, then pick it up again.
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos abs = helper.absolutePos(pos);
        // Here the yaw of 180 is passed to moveTo directly, turning the player north towards the
        // position.
        player.moveTo(abs.getX() + 0.5D, abs.getY(), abs.getZ() + 2.5D, 180F, 0F);

        ItemStack stack = new ItemStack(ModItems.BOOMBOX.get());
        BoomboxData original = BoomboxData.fresh()
                .withUrl("https://example.com/song.mp3", 100L)
                .withVolume(0.4F);
        // The preset data is written into the stack before placement so the block entity has to
        // take it over from the item.
        BoomboxItem.setData(stack, original);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false);
        BlockPlaceContext ctx = new BlockPlaceContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, stack, hit);
        if (!((BlockItem) stack.getItem()).place(ctx).consumesAction()) {
            helper.fail("boombox could not be placed", pos);
            return;
        }

        BoomboxBlockEntity be = helper.getBlockEntity(pos);
        // Right after placement the whole record, volume included, must match what was stored on
        // the item.
        if (!be.getData().equals(original)) {
            helper.fail("placed boombox lost its state: " + be.getData(), pos);
            return;
        }

        // Sneak-use breaks the block and hands the item back with its state.
        player.setShiftKeyDown(true);
        // With the shift key flag set, an empty-hand use on the block's state triggers the sneak
        // pickup path.
        var state = helper.getBlockState(pos);
        state.useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(abs), Direction.NORTH, abs, false));

        helper.assertBlockPresent(Blocks.AIR, pos);
        ItemStack picked = ItemStack.EMPTY;
        // Picked starts empty and keeps the last boombox stack found, so an empty result means no
        // boombox reached the inventory.
        for (ItemStack s : player.getInventory().items) {
            if (s.getItem() instanceof BoomboxItem) {
                picked = s;
            }
        }
        if (picked.isEmpty()) {
            helper.fail("boombox was not returned to the inventory");
            return;
        }
        // Compare the session, URL and playback state rather than the whole record.
        BoomboxData after = BoomboxItem.dataOf(picked);
        if (!after.sessionId().equals(original.sessionId())
                || !after.url().equals(original.url())
                || after.state() != PlaybackState.PLAYING) {
            helper.fail("boombox state changed across pickup: " + after);
            return;
        }
        helper.succeed();
    }
}
