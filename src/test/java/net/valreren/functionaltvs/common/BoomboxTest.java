/*
 * Drives the boombox end to end through the test host. Control payloads sent from the client are
 * applied by the server either to a placed block entity or to the held item's data, and the client
 * copy is read back after a tick. The first test follows one boombox as it is placed, picked up
 * with a sneaking use, then placed again and broken into a drop, and checks that its data survives
 * each change. The second test reads the carrier sync payloads the server relays to other players
 * as the share mode changes and as players join and log out.
 */
package net.valreren.functionaltvs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.boombox.BoomboxShareMode;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.network.BoomboxCarrierSyncPayload;
import net.valreren.functionaltvs.network.BoomboxControlPayload;
import net.valreren.functionaltvs.network.BoomboxControlPayload.Action;
import net.valreren.functionaltvs.registry.ModItems;
import net.valreren.functionaltvs.tv.PlaybackState;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** The boombox: placed and held control, pick-up and drop, and the relay of a carried boombox. */
class BoomboxTest {

    /**
     * Gives the stack the data first, so placing it shows whether the block entity takes its data
     * from the item.
     */
    private static ItemStack boombox(BoomboxData data) {
        ItemStack stack = new ItemStack(ModItems.BOOMBOX.get());
        BoomboxItem.setData(stack, data);
        return stack;
    }

    @Test
    void controlsAPlacedAndAHeldBoombox() {
        GameHost host = Worlds.start();
        BlockPos pos = new BlockPos(0, 1, 0);
        // A volume other than the default makes the equality check below prove the block entity
        // took the item's data rather than starting fresh.
        BoomboxData original = BoomboxData.fresh().withVolume(0.4f);
        Worlds.placeAt(host, pos, boombox(original));
        BoomboxBlockEntity be = (BoomboxBlockEntity) host.serverLevel.getBlockEntity(pos);
        assertEquals(original, be.getData());

        // Feedback is read right after sending, so the host handles a payload as it is sent; the
        // block's client copy catches up only after the tick further down.
        PacketDistributor.sendToServer(BoomboxControlPayload.forBlock(pos, Action.SET_MEDIA, "https://example.com/s.mp3", 0, false));
        assertEquals("Loading...", Worlds.feedback(host.player));
        PacketDistributor.sendToServer(BoomboxControlPayload.forBlock(pos, Action.PAUSE, "", 0, false));
        // Volume 3 is sent to show the clamp: the client copy reads 1 afterwards.
        PacketDistributor.sendToServer(BoomboxControlPayload.forBlock(pos, Action.SET_VOLUME, "", 3f, false));
        // The boolean last argument picks the share mode: false here gives OWNER_ONLY, and true in
        // the second test shares with everyone again.
        PacketDistributor.sendToServer(BoomboxControlPayload.forBlock(pos, Action.SET_SHARE, "", 0, false));
        host.tick();
        BoomboxData placed = ((BoomboxBlockEntity) host.clientLevel.getBlockEntity(pos)).getData();
        assertEquals("https://example.com/s.mp3", placed.url());
        assertEquals(PlaybackState.PAUSED, placed.state());
        assertEquals(1f, placed.volume());
        assertEquals(BoomboxShareMode.OWNER_ONLY, placed.shareMode());
        // Standing 100 blocks off along z puts the player outside the control range, so PLAY is
        // refused with the distance error.
        host.moveTo(0, 1, 100, 0, 0);
        PacketDistributor.sendToServer(BoomboxControlPayload.forBlock(pos, Action.PLAY, "", 0, false));
        assertEquals("error: You are too far away", Worlds.feedback(host.player));

        // Sneak-use with an empty hand picks it up with its data; a held boombox takes the same controls.
        host.moveTo(0.5, 1, 3.5, 180f, 0f);
        host.setSneaking(true);
        // Sneaking is on only for this use and is turned off straight after, so later uses and
        // payloads run unsneaked.
        host.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.SOUTH);
        host.setSneaking(false);
        assertTrue(host.serverLevel.getBlockState(pos).isAir());
        ItemStack held = host.player.getMainHandItem();
        // The picked-up stack holds exactly what the client saw for the placed block, including
        // the paused state and owner-only sharing.
        assertEquals(placed, BoomboxItem.dataOf(held));
        host.tick(20);
        // The held boombox is addressed by hand instead of position, and it checks URLs itself: a
        // string without a scheme is refused with its own message.
        PacketDistributor.sendToServer(BoomboxControlPayload.forItem(InteractionHand.MAIN_HAND, Action.SET_MEDIA, "notaurl", 0, false));
        assertEquals("error: The URL needs http:// or https://", Worlds.feedback(host.player));
        PacketDistributor.sendToServer(BoomboxControlPayload.forItem(InteractionHand.MAIN_HAND, Action.PLAY, "", 0, false));
        PacketDistributor.sendToServer(BoomboxControlPayload.forItem(InteractionHand.MAIN_HAND, Action.SET_LOOP, "", 0, false));
        host.tick();
        // Read from the local player's item after a tick, so this also checks that the item data
        // reached the client.
        BoomboxData carried = BoomboxItem.dataOf(host.localPlayer.getMainHandItem());
        assertEquals(PlaybackState.PLAYING, carried.state());
        assertEquals(false, carried.loop());

        // Placed again and broken, it drops as an item with the same data.
        Worlds.placeAt(host, pos, held.copy());
        host.breakBlock(pos);
        // The search box reaches one block around the position, and exactly one item entity is
        // expected there, carrying the data the client last saw.
        List<ItemEntity> drops = host.serverLevel.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, drops.size());
        assertEquals(carried, BoomboxItem.dataOf(drops.get(0).getItem()));
    }

    @Test
    void aCarriedBoomboxSharedWithEveryoneReachesOtherPlayers() {
        GameHost host = Worlds.start();
        BoomboxData playing = BoomboxData.fresh().withUrl("https://example.com/s.mp3", 0);
        // The boombox is carried from the start, already playing and shared with everyone, so the
        // first sync has something to relay.
        host.give(InteractionHand.MAIN_HAND, boombox(playing));
        ServerPlayer guest = host.join("Guest");

        // Ten ticks cover one sync of carried boomboxes; each later check waits the same amount
        // before reading the relays.
        host.tick(10);
        // The guest got exactly one relay, naming the carrier by UUID and holding one session
        // equal to the playing data.
        assertEquals(List.of(new BoomboxCarrierSyncPayload(host.player.getUUID(), List.of(playing))), relayed(guest));

        // Switched to owner-only, it drops out at the next sync.
        PacketDistributor.sendToServer(BoomboxControlPayload.forItem(InteractionHand.MAIN_HAND, Action.SET_SHARE, "", 0, false));
        host.tick(10);
        // Index 1 is the guest's second relay, and its session list is empty once the carrier is
        // owner-only.
        assertEquals(List.of(), relayed(guest).get(1).sessions());

        // Shared again: a player who starts tracking is caught up at once; logging out clears it.
        PacketDistributor.sendToServer(BoomboxControlPayload.forItem(InteractionHand.MAIN_HAND, Action.SET_SHARE, "", 0, true));
        host.tick(10);
        // The late player is checked before any further tick, so the relay it got came with
        // joining.
        ServerPlayer late = host.join("Late");
        assertEquals(1, relayed(late).size());
        assertEquals(playing.url(), relayed(late).get(0).sessions().get(0).url());
        // Logging the carrier out sends relays with no sessions to those who tracked it.
        host.logout(host.player);
        assertEquals(List.of(), relayed(late).get(1).sessions());
        // Four relays reach the guest over the whole test, so it also saw the re-share and the
        // logout, not only the first two syncs.
        assertEquals(4, relayed(guest).size());
    }

    /**
     * Keeps only the carrier sync payloads the host recorded as sent to that player, in the order
     * they were sent.
     */
    private static List<BoomboxCarrierSyncPayload> relayed(ServerPlayer player) {
        return player.received.stream().filter(BoomboxCarrierSyncPayload.class::isInstance)
                .map(BoomboxCarrierSyncPayload.class::cast).toList();
    }
}
