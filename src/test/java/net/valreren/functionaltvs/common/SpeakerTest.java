/*
 * Checks links between TV and speaker blocks made in two ways. The cable item first records a
 * source TV and then links clicked speakers to it, or unlinks them when the player sneaks. The
 * speaker control payload links a speaker to the nearest TV in range and sets its volume. Each
 * link is checked at both ends, the speaker's source position and the TV's speaker list, and for
 * the cable also on the client after a tick.
 */
package net.valreren.functionaltvs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.network.SpeakerControlPayload;
import net.valreren.functionaltvs.registry.ModBlocks;
import net.valreren.functionaltvs.registry.ModItems;
import net.valreren.functionaltvs.tv.TvSizes;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** Linking speakers to a TV with the cable and with the speaker screen's payload. */
class SpeakerTest {

    /**
     * Returns the text of the newest chat message the player got; an empty list would throw
     * instead.
     */
    private static String lastMessage(GameHost host) {
        var messages = host.player.messages;
        return messages.get(messages.size() - 1).getString();
    }

    /**
     * Sets the block directly rather than placing an item, then syncs the host so the client has
     * the speaker before any payload names it.
     */
    private static BlockPos speaker(GameHost host, BlockPos pos) {
        host.serverLevel.setBlock(pos, ModBlocks.SPEAKER.get().defaultBlockState(), Block.UPDATE_ALL);
        host.sync();
        return pos;
    }

    @Test
    void cableTakesATvAsSourceAndLinksOrUnlinksSpeakers() {
        GameHost host = Worlds.start();
        BlockPos tv = new BlockPos(0, 1, 0);
        Worlds.placeAt(host, tv, TvItem.create(TvSizes.S2X2));
        BlockPos near = speaker(host, new BlockPos(-2, 1, 2));
        // About 40 blocks from the TV, this speaker is beyond the distance a link may span.
        BlockPos far = speaker(host, new BlockPos(-2, 1, 40));
        host.give(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPEAKER_CABLE.get()));

        // Before a source TV is chosen, using the cable on a speaker only answers with a hint.
        host.useItemOn(InteractionHand.MAIN_HAND, near, Direction.UP);
        assertEquals("Click a TV with the cable first", lastMessage(host));
        // The block above the TV's position is another part of the 2x2 TV, yet the message reports
        // 0, 1, 0, so clicking any part picks the TV at that position.
        host.useItemOn(InteractionHand.MAIN_HAND, tv.above(), Direction.SOUTH);
        assertEquals("Source TV set: 0, 1, 0", lastMessage(host));
        host.useItemOn(InteractionHand.MAIN_HAND, near, Direction.UP);
        assertEquals("Speaker linked", lastMessage(host));
        host.useItemOn(InteractionHand.MAIN_HAND, far, Direction.UP);
        assertEquals("The TV is too far from the speaker", lastMessage(host));

        TvBlockEntity master = (TvBlockEntity) host.serverLevel.getBlockEntity(tv);
        assertEquals(tv, ((SpeakerBlockEntity) host.serverLevel.getBlockEntity(near)).getSource());
        assertEquals(List.of(near), master.getSpeakers());
        // One tick carries the link to the client copies of both the speaker and the TV.
        host.tick();
        assertTrue(((SpeakerBlockEntity) host.clientLevel.getBlockEntity(near)).isLinked());
        assertEquals(List.of(near), ((TvBlockEntity) host.clientLevel.getBlockEntity(tv)).getSpeakers());

        host.setSneaking(true);
        // Sneaking with the cable unlinks, clearing both the TV's list and the speaker's source.
        host.useItemOn(InteractionHand.MAIN_HAND, near, Direction.UP);
        assertEquals("Speaker unlinked", lastMessage(host));
        assertTrue(master.getSpeakers().isEmpty());
        assertNull(((SpeakerBlockEntity) host.serverLevel.getBlockEntity(near)).getSource());
    }

    @Test
    void screenPayloadLinksTheNearestTvUpToItsSpeakerLimit() {
        GameHost host = Worlds.start();
        BlockPos tv = new BlockPos(0, 1, 0);
        BlockPos first = speaker(host, new BlockPos(-3, 1, 1));
        // No TV exists yet when this first speaker asks for the nearest one.
        PacketDistributor.sendToServer(new SpeakerControlPayload(first, SpeakerControlPayload.Action.LINK_NEAREST, 0));
        assertEquals("error: No TV within range", Worlds.feedback(host.player));

        Worlds.placeAt(host, tv, TvItem.create(TvSizes.S2X2));
        TvBlockEntity master = (TvBlockEntity) host.serverLevel.getBlockEntity(tv);
        // Sixteen speakers fill a 4 by 4 wall at x = -3, with i / 4 giving the y offset and i % 4
        // the z offset; for example i = 6 lands at (-3, 2, 3), and i = 0 lands on the first
        // speaker's spot, so that one is among the sixteen.
        for (int i = 0; i < 16; i++) {
            BlockPos pos = speaker(host, new BlockPos(-3, 1 + i / 4, 1 + i % 4));
            PacketDistributor.sendToServer(new SpeakerControlPayload(pos, SpeakerControlPayload.Action.LINK_NEAREST, 0));
            assertEquals("Speaker linked", Worlds.feedback(host.player));
        }
        // A seventeenth speaker is refused, and the list stays at sixteen.
        BlockPos extra = speaker(host, new BlockPos(-4, 1, 1));
        PacketDistributor.sendToServer(new SpeakerControlPayload(extra, SpeakerControlPayload.Action.LINK_NEAREST, 0));
        assertEquals("error: That TV already has the most speakers allowed", Worlds.feedback(host.player));
        assertEquals(16, master.getSpeakers().size());

        // The volume of 3 is clamped to 1 on the speaker.
        PacketDistributor.sendToServer(new SpeakerControlPayload(first, SpeakerControlPayload.Action.SET_VOLUME, 3f));
        assertEquals(1f, ((SpeakerBlockEntity) host.serverLevel.getBlockEntity(first)).getVolume());

        // From 200 blocks away the payload is refused with the distance error.
        host.moveTo(0, 1, 200, 0, 0);
        PacketDistributor.sendToServer(new SpeakerControlPayload(first, SpeakerControlPayload.Action.LINK_NEAREST, 0));
        assertEquals("error: You are too far away", Worlds.feedback(host.player));
    }
}
