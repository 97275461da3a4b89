/*
 * Sends each TV payload the client can send and checks what the server did and the feedback it
 * answered with. The first test covers the held item's size payload and the creative tab's
 * contents. The second follows one placed 2x2 TV through the remote control, media changes,
 * settings, access and resizing, checking the server entity and, after ticks, the client mirror. A
 * second player joined through the host brings out the refusals tied to ownership and distance.
 */
package net.valreren.functionaltvs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.client.screen.TvScreen;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.network.TvControlPayload;
import net.valreren.functionaltvs.network.TvItemSizePayload;
import net.valreren.functionaltvs.network.TvMediaChangePayload;
import net.valreren.functionaltvs.network.TvResizePayload;
import net.valreren.functionaltvs.network.TvSettingsPayload;
import net.valreren.functionaltvs.registry.ModBlocks;
import net.valreren.functionaltvs.registry.ModCreativeTabs;
import net.valreren.functionaltvs.registry.ModItems;
import net.valreren.functionaltvs.tv.PlaybackState;
import net.valreren.functionaltvs.tv.TvAccess;
import net.valreren.functionaltvs.tv.TvQuality;
import net.valreren.functionaltvs.tv.TvSize;
import net.valreren.functionaltvs.tv.TvSizes;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** The TV's payloads as the client sends them, and the server's answers. */
class TelevisionTest {

    @Test
    void sizePayloadSetsTheHeldTvOrAnswersWhy() {
        GameHost host = Worlds.start();
        // The creative tab lists exactly these five items in this order, with the TV's size shown
        // in its name.
        assertEquals("[Television (2x2), Remote Control, Speaker, Speaker Cable, Boombox]",
                ModCreativeTabs.MAIN.get().getDisplayItems().stream().map(s -> s.getHoverName().getString()).toList().toString());
        host.give(InteractionHand.MAIN_HAND, TvItem.create(TvSizes.S2X2));

        // A valid size changes the held stack on the server and, after the tick, its name on the
        // client.
        PacketDistributor.sendToServer(new TvItemSizePayload(InteractionHand.MAIN_HAND, 3, 2));
        host.tick();
        assertEquals(new TvSize(3, 2), TvItem.sizeOf(host.player.getMainHandItem()));
        assertEquals("Television (3x2)", host.localPlayer.getMainHandItem().getHoverName().getString());

        // A side of 0 is outside 1 to 64, so the payload is refused and the held stack keeps 3x2.
        PacketDistributor.sendToServer(new TvItemSizePayload(InteractionHand.MAIN_HAND, 0, 2));
        assertEquals("error: Invalid TV size 0x2 (each side 1 to 64)", Worlds.feedback(host.player));
        assertEquals(new TvSize(3, 2), TvItem.sizeOf(host.player.getMainHandItem()));
    }

    @Test
    void mediaControlSettingsAndResizeWithTheirRefusals() {
        GameHost host = Worlds.start();
        BlockPos tv = new BlockPos(0, 1, 0);
        Worlds.placeAt(host, tv, TvItem.create(TvSizes.S2X2));
        TvBlockEntity master = (TvBlockEntity) host.serverLevel.getBlockEntity(tv);
        // The position the item was placed at holds the master part of the multiblock TV, and
        // payloads below address it there.
        assertTrue(master.isMaster());

        // The remote control opens the aimed TV's screen from afar, within the control range only.
        host.give(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REMOTE_CONTROL.get()));
        // Facing north at 30 blocks the TV is out of the remote's range and no screen opens; at 12
        // blocks the TV's screen opens.
        host.moveTo(0.5, 1, 30.5, 180f, 0f);
        host.useItem(InteractionHand.MAIN_HAND);
        assertNull(Minecraft.getInstance().screen);
        host.moveTo(0.5, 1, 12.5, 180f, 0f);
        host.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(TvScreen.class, Minecraft.getInstance().screen);
        // Closes the screen so the steps below start with none open.
        Minecraft.getInstance().setScreen(null);

        // Media: loads, then the cooldown and a bad URL refuse; the client copy follows.
        PacketDistributor.sendToServer(new TvMediaChangePayload(tv, "https://example.com/a.mp4"));
        assertEquals("Loading...", Worlds.feedback(host.player));
        // A second change straight after the first is refused by the cooldown; after 20 ticks the
        // ftp link is refused for its scheme instead.
        PacketDistributor.sendToServer(new TvMediaChangePayload(tv, "https://example.com/b.mp4"));
        assertEquals("error: Wait a moment before changing media again", Worlds.feedback(host.player));
        host.tick(20);
        PacketDistributor.sendToServer(new TvMediaChangePayload(tv, "ftp://example.com/b.mp4"));
        assertEquals("error: Only http and https URLs are allowed", Worlds.feedback(host.player));
        host.tick();
        TvBlockEntity mirror = (TvBlockEntity) host.clientLevel.getBlockEntity(tv);
        // The client mirror still shows the first link playing, so neither refusal touched it.
        assertEquals("https://example.com/a.mp4", mirror.getUrl());
        assertEquals(PlaybackState.PLAYING, mirror.getState());

        // Settings are clamped; another player may not change the access, nor control an owner-only TV.
        PacketDistributor.sendToServer(new TvSettingsPayload(tv, 2f, 0.05f, true, TvQuality.HIGH, TvAccess.EVERYONE));
        assertEquals(1f, master.getVolume());
        assertEquals(0.2f, master.getBrightness());
        assertEquals(TvQuality.HIGH, master.getQuality());
        ServerPlayer guest = host.join("Guest");
        // Only the access change is refused for the guest: its volume of 0.5 from the same payload
        // is applied.
        host.sendFrom(guest, new TvSettingsPayload(tv, 0.5f, 1f, false, TvQuality.LOW, TvAccess.OWNER_ONLY));
        assertEquals("error: Only the owner may change who can control this TV", Worlds.feedback(guest));
        assertEquals(TvAccess.EVERYONE, master.getAccess());
        assertEquals(0.5f, master.getVolume());
        // The owner now sets OWNER_ONLY, so the guest's STOP is refused with the owner's name in
        // the message.
        PacketDistributor.sendToServer(new TvSettingsPayload(tv, 0.5f, 1f, false, TvQuality.LOW, TvAccess.OWNER_ONLY));
        host.sendFrom(guest, new TvControlPayload(tv, TvControlPayload.Action.STOP));
        assertEquals("error: Only Dev may control this TV", Worlds.feedback(guest));
        // Once it is far away, the guest gets the distance error instead, and the TV keeps playing
        // through both refusals.
        guest.moveTo(0, 1, 100, 0, 0);
        host.sendFrom(guest, new TvControlPayload(tv, TvControlPayload.Action.STOP));
        assertEquals("error: You are too far away", Worlds.feedback(guest));
        assertEquals(PlaybackState.PLAYING, master.getState());

        // Resize in place, refused when too large or without room.
        PacketDistributor.sendToServer(new TvResizePayload(tv, 3, 2));
        assertEquals("TV resized to 3x2", Worlds.feedback(host.player));
        assertTrue(host.serverLevel.getBlockState(tv.relative(Direction.EAST, 2).above()).is(ModBlocks.TELEVISION.get()));
        // 33 is over the default width limit of 32.
        PacketDistributor.sendToServer(new TvResizePayload(tv, 33, 1));
        assertEquals("error: A 33x1 TV is larger than this server allows (32x32)", Worlds.feedback(host.player));
        // Stone three blocks east on the bottom row sits inside a 4x2 footprint, so the resize is
        // refused and the size stays 3x2.
        host.serverLevel.setBlock(tv.relative(Direction.EAST, 3), Blocks.STONE.defaultBlockState(), 3);
        PacketDistributor.sendToServer(new TvResizePayload(tv, 4, 2));
        assertEquals("error: Not enough room for a 4x2 TV", Worlds.feedback(host.player));
        assertEquals(new TvSize(3, 2), master.getSize());
        // After a tick the client still has the 3x2 part, so the refused resize removed nothing.
        host.tick();
        assertFalse(host.clientLevel.getBlockState(tv.relative(Direction.EAST, 2).above()).isAir());
    }
}
