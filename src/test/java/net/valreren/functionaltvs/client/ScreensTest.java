/*
 * Opens each device screen the way a player does, by using an item or a block, then clicks, types
 * and presses keys through Ui and checks the result on the server side. The size screen reshapes
 * the held TV item. The TV screen sets URL, playback state, sliders and modes on the TV block
 * entity. The boombox screen does the same for a held boombox and then a placed one, and the
 * speaker screen links and unlinks. press ticks once after each click, so the server has applied a
 * change before it is asserted.
 */
package net.valreren.functionaltvs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.boombox.BoomboxShareMode;
import net.valreren.functionaltvs.client.screen.BoomboxScreen;
import net.valreren.functionaltvs.client.screen.SpeakerScreen;
import net.valreren.functionaltvs.client.screen.TvScreen;
import net.valreren.functionaltvs.client.screen.TvSizeScreen;
import net.valreren.functionaltvs.client.screen.ValueSlider;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.registry.ModItems;
import net.valreren.functionaltvs.testutil.MediaServer;
import net.valreren.functionaltvs.testutil.TestMedia;
import net.valreren.functionaltvs.tv.PlaybackState;
import net.valreren.functionaltvs.tv.TvAccess;
import net.valreren.functionaltvs.tv.TvQuality;
import net.valreren.functionaltvs.tv.TvSize;
import net.valreren.functionaltvs.tv.TvSizes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.GameHost;

/** Each device screen driven as a user drives it, through the host's client. */
class ScreensTest {
    /**
     * A new host is booted for every test.
     */
    private GameHost host;

    @BeforeEach
    void boot() throws Exception {
        host = Ui.boot();
    }

    @AfterEach
    void leave() {
        host.close();
    }

    /**
     * The block the 2x2 TV is placed on; PlaybackTest also looks up TV sessions and block entities
     * by this position.
     */
    static final BlockPos TV = new BlockPos(0, 1, 3);

    /** Places a 2x2 TV in front of the player (who looks south) and clicks it with an empty hand. */
    static TvBlockEntity placeTvAndOpen(GameHost host) {
        // The TV item is used on the UP face at TV to place it, then the hand is emptied before
        // the block is used on its NORTH face, which opens the screen.
        host.give(InteractionHand.MAIN_HAND, TvItem.create(TvSizes.S2X2));
        host.useItemOn(InteractionHand.MAIN_HAND, TV, Direction.UP);
        host.give(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.useItemOn(InteractionHand.MAIN_HAND, TV, Direction.NORTH);
        assertInstanceOf(TvScreen.class, Ui.screen());
        // The server's block entity is returned, so callers assert on the server's copy of the
        // state.
        return (TvBlockEntity) host.serverLevel.getBlockEntity(TV);
    }

    /** The player places the stack on the block, then clicks it with an empty hand. */
    static void placeAndOpen(GameHost host, ItemStack stack, BlockPos pos) {
        // The same two steps as placeTvAndOpen, without the screen check, because which screen
        // opens depends on the block.
        host.give(InteractionHand.MAIN_HAND, stack);
        host.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
        host.give(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.NORTH);
    }

    /** Clicks the button with that label and lets the server and client take one tick. */
    private void press(String key) {
        // The widget is found by its translated label, so the key must give the label exactly as
        // shown.
        Ui.click(Ui.widget(AbstractWidget.class, Ui.tr(key)));
        host.tick();
    }

    private void assertShown(String text) {
        // A line only has to contain the text, so a value followed by other words still matches.
        assertTrue(Ui.shown().stream().anyMatch(line -> line.contains(text)), () -> "'" + text + "' not in " + Ui.shown());
    }

    private TvSize heldSize() {
        // Reads the size the server wrote into the TV item in hand.
        return TvItem.sizeOf(host.player.getItemInHand(InteractionHand.MAIN_HAND));
    }

    /** Ticks until the screen has closed itself (the size screen closes 150 ms after a commit). */
    private void tickUntilClosed() throws InterruptedException {
        // At most 50 rounds of 20 ms plus a tick, about a second, before the screen must be gone.
        for (int i = 0; i < 50 && Ui.screen() != null; i++) {
            Thread.sleep(20);
            host.tick();
        }
        assertNull(Ui.screen());
    }

    @Test
    void sizeScreenTakesPresetTypedSizeAndEnter() throws Exception {
        host.give(InteractionHand.MAIN_HAND, TvItem.create(TvSizes.S2X2));
        // Using a TV item in the air opens the size screen.
        host.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(TvSizeScreen.class, Ui.screen());
        String apply = Ui.tr("screen.functionaltvs.size.apply");

        // A preset fills the fields; Apply sends them.
        Ui.click(Ui.widget(Button.class, "4×3"));
        Ui.click(Ui.widget(Button.class, apply));
        tickUntilClosed();
        assertEquals(TvSizes.S4X3, heldSize());

        // A typed size (letters refused) committed with Enter.
        host.useItem(InteractionHand.MAIN_HAND);
        EditBox width = Ui.widget(EditBox.class, Ui.tr("screen.functionaltvs.size.width"));
        EditBox height = Ui.widget(EditBox.class, Ui.tr("screen.functionaltvs.size.height"));
        // Each field holds one digit of the held 4x3 size, so one Backspace empties it; typing
        // "5x" keeps only "5" because letters are refused, which gives 5x1.
        Ui.click(width);
        Ui.press(GLFW.GLFW_KEY_BACKSPACE);
        Ui.type("5x");
        Ui.click(height);
        Ui.press(GLFW.GLFW_KEY_BACKSPACE);
        Ui.type("1");
        assertEquals("5", width.getValue());
        // Enter commits like Apply and closes the screen.
        Ui.press(GLFW.GLFW_KEY_ENTER);
        tickUntilClosed();
        assertEquals(new TvSize(5, 1), heldSize());

        // Over the server limit: Apply is off, and Enter gets the server's refusal.
        host.useItem(InteractionHand.MAIN_HAND);
        // The width box still reads "5", so typing "0" makes it "50" and the size 50x1.
        Ui.click(Ui.widget(EditBox.class, Ui.tr("screen.functionaltvs.size.width")));
        Ui.type("0");
        host.tick();
        // The screen itself turns Apply off when the size is over the limit.
        assertFalse(Ui.widget(Button.class, apply).active);
        Ui.press(GLFW.GLFW_KEY_ENTER);
        // Enter still sends the size; the server refuses it, the held size stays 5x1, and the chat
        // message names 50x1.
        tickUntilClosed();
        assertEquals(new TvSize(5, 1), heldSize());
        assertTrue(host.localPlayer.messages.stream().anyMatch(m -> m.getString().contains("50x1")),
                host.localPlayer.messages.toString());
    }

    @Test
    void tvScreenLoadsPlaysAndSetsTheTv() throws Exception {
        TvBlockEntity tv = placeTvAndOpen(host);
        try (MediaServer media = new MediaServer(TestMedia.folder())) {
            String url = media.url(TestMedia.make("frag.mp4").getFileName().toString());
            // No click is needed first, because the URL box has the focus.
            Ui.type(url); // the URL box has the focus when the screen opens
            press("screen.functionaltvs.load");
            assertEquals(url, tv.getUrl());
            // Right after Load, the screen shows the loading status.
            assertShown(Ui.tr("media.functionaltvs.status.loading"));

            Button pause = Ui.widget(Button.class, Ui.tr("screen.functionaltvs.pause"));
            // Pause becomes active once the local player plays, so waiting on it keeps Pause from
            // being pressed while the media is still loading.
            Ui.tickUntil(host, 15_000, () -> pause.active); // the local player is playing
            press("screen.functionaltvs.pause");
            assertEquals(PlaybackState.PAUSED, tv.getState());
            press("screen.functionaltvs.play");
            assertEquals(PlaybackState.PLAYING, tv.getState());
            press("screen.functionaltvs.stop");
            assertEquals(PlaybackState.STOPPED, tv.getState());
        }

        // The slider's label carries the current percentage, so the label is built from the TV's
        // current volume; a click at 0.25 of the slider's width sets 0.25.
        Ui.click(Ui.widget(ValueSlider.class, Ui.tr("screen.functionaltvs.volume", Math.round(tv.getVolume() * 100))), 0.25);
        host.tick();
        assertEquals(0.25, tv.getVolume(), 0.01);
        Ui.click(Ui.widget(ValueSlider.class, Ui.tr("screen.functionaltvs.brightness", Math.round(tv.getBrightness() * 100))), 0.5);
        host.tick();
        // Half way along the brightness slider stands for 0.6, not 0.5.
        assertEquals(0.6, tv.getBrightness(), 0.01);
        boolean loop = tv.isLoop();
        // Loop flips whatever it was; one press of quality gives LOW and one press of access gives
        // OWNER_ONLY.
        press("screen.functionaltvs.loop");
        assertEquals(!loop, tv.isLoop());
        press("screen.functionaltvs.quality");
        assertEquals(TvQuality.LOW, tv.getQuality());
        press("screen.functionaltvs.access");
        assertEquals(TvAccess.OWNER_ONLY, tv.getAccess());
        assertTrue(Ui.widget(CycleButton.class, Ui.tr("screen.functionaltvs.access")).active);
        // Ownership moves to another joined player and is synced; after a tick the client turns
        // the access button off for this player.
        tv.setOwner(host.join("Other")); // only the owner may change the access
        tv.sync();
        host.tick();
        assertFalse(Ui.widget(CycleButton.class, Ui.tr("screen.functionaltvs.access")).active);

        // The width box holds the TV's width 2, so Backspace and "3" make the size 3x2.
        Ui.click(Ui.widget(EditBox.class, Ui.tr("screen.functionaltvs.size.width")));
        Ui.press(GLFW.GLFW_KEY_BACKSPACE);
        Ui.type("3");
        press("screen.functionaltvs.size.resize");
        assertEquals(TvSizes.S3X2, tv.getSize());
        // The resize message is shown with the new size, "3x2".
        assertShown(Ui.tr("message.functionaltvs.tv.resized", "3x2"));
    }

    @Test
    void boomboxScreenDrivesAHeldAndAPlacedBoombox() throws Exception {
        host.give(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BOOMBOX.get()));
        host.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(BoomboxScreen.class, Ui.screen());
        String url;
        try (MediaServer media = new MediaServer(TestMedia.folder())) {
            url = media.url(TestMedia.make("tone.ogg").getFileName().toString());
            Ui.type(url);
            press("screen.functionaltvs.load");
            // One press each of share and loop; after it, share reads OWNER_ONLY.
            press("screen.functionaltvs.share");
            press("screen.functionaltvs.loop");
            // A held boombox keeps its state in the item's data, read here from the stack in hand.
            BoomboxData held = BoomboxItem.dataOf(host.player.getItemInHand(InteractionHand.MAIN_HAND));
            assertEquals(url, held.url());
            assertEquals(PlaybackState.PLAYING, held.state());
            assertEquals(BoomboxShareMode.OWNER_ONLY, held.shareMode());
            // The status line is the status label, a space, then the playing text; waiting for it
            // shows the client is playing.
            String playing = Ui.tr("screen.functionaltvs.status") + " " + Ui.tr("media.functionaltvs.status.playing");
            Ui.tickUntil(host, 15_000, () -> Ui.shown().stream().anyMatch(line -> line.contains(playing)));
            press("screen.functionaltvs.stop");
        }
        Ui.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(Ui.screen());

        BlockPos pos = new BlockPos(0, 1, 2);
        // The held boombox, now stopped, is placed, and its URL carries over into the placed
        // block's screen.
        placeAndOpen(host, host.player.getItemInHand(InteractionHand.MAIN_HAND), pos);
        assertInstanceOf(BoomboxScreen.class, Ui.screen());
        assertEquals(url, Ui.widget(EditBox.class, Ui.tr("screen.functionaltvs.url")).getValue());
        // From here the placed boombox's state is read from its block entity on the server.
        BoomboxBlockEntity box = (BoomboxBlockEntity) host.serverLevel.getBlockEntity(pos);
        press("screen.functionaltvs.play");
        assertEquals(PlaybackState.PLAYING, box.getData().state());
        Ui.click(Ui.widget(ValueSlider.class, Ui.tr("screen.functionaltvs.volume", Math.round(box.getData().volume() * 100))), 0.5);
        host.tick();
        assertEquals(0.5, box.getData().volume(), 0.01);
    }

    @Test
    void speakerScreenLinksUnlinksAndSetsVolume() {
        placeTvAndOpen(host);
        Ui.press(GLFW.GLFW_KEY_ESCAPE);
        BlockPos pos = new BlockPos(3, 1, 2);
        placeAndOpen(host, new ItemStack(ModItems.SPEAKER.get()), pos);
        assertInstanceOf(SpeakerScreen.class, Ui.screen());
        SpeakerBlockEntity speaker = (SpeakerBlockEntity) host.serverLevel.getBlockEntity(pos);

        // Link nearest picks the TV, and the screen shows the TV's coordinates 0, 1, 3.
        press("screen.functionaltvs.speaker.link_nearest");
        assertEquals(TV, speaker.getSource());
        assertShown(Ui.tr("message.functionaltvs.speaker.linked"));
        assertShown(Ui.tr("screen.functionaltvs.speaker.linked", 0, 1, 3));
        Ui.click(Ui.widget(ValueSlider.class, Ui.tr("screen.functionaltvs.speaker.volume", Math.round(speaker.getVolume() * 100))), 0.75);
        host.tick();
        assertEquals(0.75, speaker.getVolume(), 0.01);
        // The slider keeps the focus from the click, so Right steps the volume up.
        Ui.press(GLFW.GLFW_KEY_RIGHT); // the focused slider steps with the arrow keys
        host.tick();
        assertTrue(speaker.getVolume() > 0.75);
        press("screen.functionaltvs.speaker.unlink");
        assertNull(speaker.getSource());
        // With no source linked, Unlink is off.
        assertFalse(Ui.widget(Button.class, Ui.tr("screen.functionaltvs.speaker.unlink")).active);
    }
}
