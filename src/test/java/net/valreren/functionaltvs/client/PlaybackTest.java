/*
 * Drives a booted client through TV, speaker and boombox use and checks what playback produces:
 * frame pixels in the session's GL texture, PCM queued on OpenAL sources at the screen and at a
 * linked speaker, the quad handed to the renderer, the ended state, and the placement outline.
 * Each test gets a fresh host and a local media server over the test media folder, and both are
 * closed after it. The ScreensTest helpers place and open devices. load types a served file's URL
 * into whichever device screen is open and presses Load.
 */
package net.valreren.functionaltvs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.client.media.BoomboxPlaybackManager;
import net.valreren.functionaltvs.client.media.BoomboxSession;
import net.valreren.functionaltvs.client.media.OggVorbisDecoder;
import net.valreren.functionaltvs.client.media.TvPlaybackManager;
import net.valreren.functionaltvs.client.media.TvSession;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.registry.ModItems;
import net.valreren.functionaltvs.testutil.MediaServer;
import net.valreren.functionaltvs.testutil.TestMedia;
import net.valreren.functionaltvs.tv.TvSizes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

import standin.GameHost;

/** What a TV shows and plays on the client, and how playback ends. */
class PlaybackTest {
    /**
     * Replaced in boot before every test, so no test sees another test's world.
     */
    private GameHost host;
    private MediaServer media;

    @BeforeEach
    void boot() throws Exception {
        host = Ui.boot();
        media = new MediaServer(TestMedia.folder());
    }

    @AfterEach
    void leave() {
        media.close();
        host.close();
    }

    /** Empties the URL box, types the file's URL and presses Load. */
    private String load(String name) throws Exception {
        // TestMedia.make gives the file's path, and only its file name goes to the media server,
        // which serves the test media folder.
        String url = media.url(TestMedia.make(name).getFileName().toString());
        EditBox box = Ui.widget(EditBox.class, Ui.tr("screen.functionaltvs.url"));
        Ui.click(box);
        Ui.press(GLFW.GLFW_KEY_END);
        // The box may still hold an earlier URL, so Backspace is pressed from the end until the
        // box is empty and the new URL is not appended to the old one.
        while (!box.getValue().isEmpty()) {
            Ui.press(GLFW.GLFW_KEY_BACKSPACE);
        }
        Ui.type(url);
        Ui.click(Ui.widget(Button.class, Ui.tr("screen.functionaltvs.load")));
        // One tick lets the server take the load before the caller starts waiting on the session.
        host.tick();
        return url;
    }

    /** Whether an OpenAL source at that position has PCM queued. */
    private static boolean hasPcmAt(Vec3 position) {
        // Only source ids 1 to 4095 are probed; alIsSource skips ids that are not live sources,
        // and a source counts only if at least one buffer is queued on it.
        for (int id = 1; id < 4096; id++) {
            if (AL10.alIsSource(id) && AL10.alGetSourcei(id, AL10.AL_BUFFERS_QUEUED) > 0) {
                float[] x = new float[1], y = new float[1], z = new float[1];
                AL10.alGetSource3f(id, AL10.AL_POSITION, x, y, z);
                // Positions are matched within 1e-4 blocks, so a source at the screen centre and
                // one at the speaker are told apart.
                if (new Vec3(x[0], y[0], z[0]).distanceTo(position) < 1e-4) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void mp4FrameReachesTheTextureAndPcmTheScreenAndSpeakerSources() throws Exception {
        // The TV screen is opened and closed with Escape only so the TV exists for the speaker to
        // link to.
        ScreensTest.placeTvAndOpen(host);
        Ui.press(GLFW.GLFW_KEY_ESCAPE);
        BlockPos speakerPos = new BlockPos(3, 1, 2);
        ScreensTest.placeAndOpen(host, new ItemStack(ModItems.SPEAKER.get()), speakerPos);
        Ui.click(Ui.widget(Button.class, Ui.tr("screen.functionaltvs.speaker.link_nearest")));
        Ui.press(GLFW.GLFW_KEY_ESCAPE);
        // The hand is empty after placeAndOpen, so using the TV block reopens its screen for the
        // load.
        host.useItemOn(InteractionHand.MAIN_HAND, ScreensTest.TV, net.minecraft.core.Direction.NORTH);
        load("frag.mp4");

        TvBlockEntity tv = (TvBlockEntity) host.clientLevel.getBlockEntity(ScreensTest.TV);
        SpeakerBlockEntity speaker = (SpeakerBlockEntity) host.clientLevel.getBlockEntity(speakerPos);
        // The sound: PCM queued on an OpenAL source at the screen and on one at the linked speaker.
        Ui.tickUntil(host, 15_000, () -> {
            TvSession s = TvPlaybackManager.get().session(ScreensTest.TV);
            return s != null && s.texture().hasImage() && hasPcmAt(tv.getScreenCenter()) && hasPcmAt(speaker.soundPosition());
        });
        TvSession session = TvPlaybackManager.get().session(ScreensTest.TV);

        // The picture: the frame's pixels are in the TV's GL texture, which the renderer draws.
        session.texture().bind();
        assertEquals(TestMedia.WIDTH, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
        assertEquals(TestMedia.HEIGHT, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
        ByteBuffer pixels = MemoryUtil.memAlloc(TestMedia.WIDTH * TestMedia.HEIGHT * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        // Byte offset of the centre pixel in the RGBA dump: row HEIGHT/2 times WIDTH, plus column
        // WIDTH/2, times 4 bytes; for a 4x2 image that is (1*4+2)*4 = 24.
        int middle = (TestMedia.HEIGHT / 2 * TestMedia.WIDTH + TestMedia.WIDTH / 2) * 4;
        // The & 255 turns the signed bytes into channel values from 0 to 255.
        int[] rgb = {pixels.get(middle) & 255, pixels.get(middle + 1) & 255, pixels.get(middle + 2) & 255};
        MemoryUtil.memFree(pixels);
        // Splits the packed TestMedia.RGB into red, green and blue, in the same order as the pixel
        // bytes.
        int[] want = {TestMedia.RGB >> 16 & 255, TestMedia.RGB >> 8 & 255, TestMedia.RGB & 255};
        for (int i = 0; i < 3; i++) {
            // A tolerance of 12 per channel allows for the colour loss of video decoding.
            assertEquals(want[i], rgb[i], 12, "channel " + i);
        }
        // The render buffer keyed by the session's texture id holds what was drawn with that
        // texture; four vertices means a single quad.
        BufferBuilder picture = Minecraft.getInstance().renderBuffers().bufferSource().buffers()
                .get(RenderType.entityTranslucentEmissive(session.textureId()));
        assertNotNull(picture);
        assertEquals(4, picture.vertices().size());

    }

    /** Issue 8 item 1: each new picture reaches the texture, as no two frames share a serial. */
    @Test
    void eachNewPictureReachesTheTexture() throws Exception {
        ScreensTest.placeTvAndOpen(host);
        load("frag.mp4");
        TvSession session = TvPlaybackManager.get().session(ScreensTest.TV);
        Ui.tickUntil(host, 15_000, () -> session.status() == PlaybackStatus.PLAYING && session.texture().hasImage());
        // Frames are compared by reference: a different object is a new picture, and it must then
        // carry a serial other than the one before it.
        VideoFrame last = session.player().getCurrentFrame();
        int lastSerial = last.serial;
        int changes = 0;
        // Forty steps of about 10 ms each; more than five picture changes over them show that
        // frames keep coming.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(10);
            host.tick();
            VideoFrame frame = session.player().getCurrentFrame();
            if (frame != last) {
                assertNotEquals(lastSerial, frame.serial, "a new frame with the serial of the one before");
                changes++;
            }
            last = frame;
            lastSerial = frame.serial;
        }
        assertTrue(changes > 5, changes + " new frames");

        host.tick(20); // the server's media-change cooldown
        load("red.png");
        // The texture is found resized to each image's size (64 wide for the PNG, 40x30 for the
        // JPEG), so a still image after a video also reaches the same session's texture.
        Ui.tickUntil(host, 15_000, () -> session.texture().width() == 64);
        host.tick(20);
        load("blue.jpg");
        Ui.tickUntil(host, 15_000, () -> session.texture().width() == 40 && session.texture().height() == 30);
    }

    /** Issue 8 item 2: sound-only media after a video leave no picture drawn. */
    @Test
    void soundAfterAVideoDrawsNoPicture() throws Exception {
        ScreensTest.placeTvAndOpen(host);
        load("frag.mp4");
        TvSession session = TvPlaybackManager.get().session(ScreensTest.TV);
        Ui.tickUntil(host, 15_000, () -> session.texture().hasImage());
        host.tick(20);
        load("tone.ogg");
        // Waits for the ogg to play with hasVideo false, then ticks once more so a frame is
        // rendered before the buffers are read.
        Ui.tickUntil(host, 15_000, () -> session.status() == PlaybackStatus.PLAYING && !session.hasVideo());
        host.tick();
        BufferBuilder picture = Minecraft.getInstance().renderBuffers().bufferSource().buffers()
                .get(RenderType.entityTranslucentEmissive(session.textureId()));
        // The texture id still names the last video's texture, so a missing or empty buffer for it
        // means nothing was drawn with it.
        assertTrue(picture == null || picture.vertices().isEmpty(), "the last video's picture is drawn");
    }

    /** Issue 13 find 1: a read into a buffer smaller than a decoded chunk keeps the rest for the next read. */
    @Test
    void oggReadInSmallPiecesLosesNoSound() throws Exception {
        // The same file read through an 8192-sample buffer and through a 256-sample buffer must
        // yield the same total.
        assertEquals(oggFrames(8192), oggFrames(256));
    }

    private static long oggFrames(int bufferSize) throws Exception {
        long frames = 0;
        try (OggVorbisDecoder decoder = new OggVorbisDecoder(Files.newInputStream(TestMedia.make("tone.ogg")))) {
            short[] buffer = new short[bufferSize];
            // read gives the number of values put into the buffer, or a negative number at the end
            // of the stream; the counts are summed.
            for (int n; (n = decoder.read(buffer)) >= 0; ) {
                frames += n;
            }
        }
        return frames;
    }

    /** Issue 13 find 8: with no OpenAL source to be had, a track still plays through, silently, to its end. */
    @Test
    void withoutAnOpenAlSourceATrackStillEnds() throws Exception {
        List<Integer> taken = new ArrayList<>();
        // Clears any pending OpenAL error, so the loop's check sees only errors from alGenSources.
        AL10.alGetError();
        // Generates sources until the driver fails to give one or 4096 are held; the id from the
        // failing call is not kept.
        for (int id = AL10.alGenSources(); AL10.alGetError() == AL10.AL_NO_ERROR && taken.size() < 4096; id = AL10.alGenSources()) {
            taken.add(id);
        }
        try {
            ScreensTest.placeTvAndOpen(host);
            load("tone.ogg");
            Ui.tickUntil(host, 15_000, () -> TvPlaybackManager.get().session(ScreensTest.TV).status() == PlaybackStatus.ENDED);
        } finally {
            // The held sources are released even when the test fails, so later tests and the host
            // can get OpenAL sources again.
            taken.forEach(AL10::alDeleteSources);
        }
    }

    /** Issue 5 item 3: with loop off an ended track stays ended while the server says PLAYING, until Play. */
    @Test
    void endedStaysEndedUntilPlay() throws Exception {
        ScreensTest.placeTvAndOpen(host);
        load("frag.mp4");
        Ui.tickUntil(host, 15_000, () -> TvPlaybackManager.get().session(ScreensTest.TV).status() == PlaybackStatus.ENDED);
        // About two seconds of ticks, each one checked, during which the ended session must not
        // restart on its own.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            host.tick();
            assertEquals(PlaybackStatus.ENDED, TvPlaybackManager.get().session(ScreensTest.TV).status());
        }
        Ui.click(Ui.widget(Button.class, Ui.tr("screen.functionaltvs.play")));
        Ui.tickUntil(host, 15_000, () -> TvPlaybackManager.get().session(ScreensTest.TV).status() == PlaybackStatus.PLAYING);

        // The same for a held boombox.
        Ui.press(GLFW.GLFW_KEY_ESCAPE);
        host.give(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BOOMBOX.get()));
        host.useItem(InteractionHand.MAIN_HAND);
        load("tone.wav");
        // One click turns loop off, so the wav can end.
        Ui.click(Ui.widget(net.minecraft.client.gui.components.CycleButton.class, Ui.tr("screen.functionaltvs.loop"))); // a boombox loops by default
        // The boombox session is looked up by the session id in the held item's data, which is
        // read afresh from the hand on every call.
        java.util.function.Supplier<BoomboxSession> box = () -> BoomboxPlaybackManager.get().session(
                BoomboxItem.dataOf(host.player.getItemInHand(InteractionHand.MAIN_HAND)).sessionId());
        Ui.tickUntil(host, 15_000, () -> box.get() != null && box.get().status() == PlaybackStatus.ENDED);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            host.tick();
            assertEquals(PlaybackStatus.ENDED, box.get().status());
        }
    }

    @Test
    void placementPreviewOutlinesTheFootprintPlaceableOrNot() {
        ScreensTest.placeAndOpen(host, new ItemStack(ModItems.SPEAKER.get()), new BlockPos(0, 1, 3));
        Ui.press(GLFW.GLFW_KEY_ESCAPE);
        host.give(InteractionHand.MAIN_HAND, TvItem.create(TvSizes.S2X2));
        // Standing at the origin, looking south and 20 degrees down, puts the speaker's north face
        // under the crosshair, so the held TV previews its placement there.
        host.moveTo(0.5, 1, 0.5, 0f, 20f); // looking south, down at the speaker's north face
        host.tick();
        List<BufferBuilder.Vertex> outline = outline();
        // The outline has 24 line vertices, and the first vertex carries the colour for a
        // placeable footprint.
        assertEquals(24, outline.size());
        assertEquals(0xFF4CFF4C, outline.get(0).argb());

        // A block in the footprint (the TV would stand at 0..-1, 1..2 on z = 2) turns it red.
        host.give(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPEAKER.get()));
        // The speaker item is used on the UP face of that block to put a block inside the
        // footprint.
        host.useItemOn(InteractionHand.MAIN_HAND, new BlockPos(-1, 2, 2), net.minecraft.core.Direction.UP);
        host.give(InteractionHand.MAIN_HAND, TvItem.create(TvSizes.S2X2));
        // The TV is held again, and one tick redraws the outline before its colour is read.
        host.tick();
        assertEquals(0xFFFF4C4C, outline().get(0).argb());
    }

    private static List<BufferBuilder.Vertex> outline() {
        BufferBuilder lines = Minecraft.getInstance().renderBuffers().bufferSource().buffers().get(RenderType.lines());
        // Fails with a message when no lines buffer exists, instead of failing later on a null.
        assertNotNull(lines, "no footprint outline drawn");
        return lines.vertices();
    }
}
