/*
 * Draws a TV's screen once per wall, from its master block entity. render() rotates into the
 * facing's frame and works out the screen rectangle inside the bezel. It asks the TvSession (from
 * the playback manager) to upload its latest frame, then draws either the letterboxed emissive
 * picture or a world-lit dark screen. A centered status line goes on top. Every quad goes through
 * quad()/vertex(), and x runs from the master's edge toward negative values, so left is
 * numerically larger than right.
 */
package net.valreren.functionaltvs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.client.media.TvPlaybackManager;
import net.valreren.functionaltvs.client.media.TvSession;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.media.playback.MediaPlayer;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.tv.PlaybackState;
import net.valreren.functionaltvs.tv.TvGeometry;
import net.valreren.functionaltvs.tv.TvSize;

import org.joml.Matrix4f;

/**
 * Renders the screen surface of a TV from its master block: the live video, a dark screen when
 * there is no picture, and a centered status line where needed.
 */
public final class TvRenderer implements BlockEntityRenderer<TvBlockEntity> {

    private static final ResourceLocation SCREEN_OFF = FunctionalTVs.id("textures/block/screen_off.png");
    private static final float SURFACE_OFFSET = 0.002f;

    public TvRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(TvBlockEntity tv, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        if (!tv.isMaster()) {
            return; // one pass for the whole wall
        }
        TvSize size = tv.getSize();
        Direction facing = tv.getFacing();

        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5); // block center as origin
        // Everything after this point is in a frame where the screen lies in the x/y plane. The
        // same rectangle math therefore works for every facing.
        poseStack.mulPose(Axis.YP.rotationDegrees(TvGeometry.yaw(facing)));

        // All layers sit near this plane and are offset by fractions of a millimetre: the picture
        // at +0.0005 and the text at -0.001. This keeps them from z-fighting with the bars and the
        // dark screen.
        float z = 0.248f;
        float bezel = (float) TvGeometry.BEZEL;
        // With a bezel b and a width of 3, left is 0.5 - b and right is -2.5 + b. That gives a
        // visible width of 3 - 2b measured from the master block across the wall.
        float left = 0.5f - bezel;
        float right = 0.5f - size.width() + bezel;
        float bottom = -0.5f + bezel;
        float top = -0.5f + size.height() - bezel;

        TvSession session = TvPlaybackManager.get().session(tv.getBlockPos());
        boolean drewVideo = false;
        // The short-circuit matters: a stopped TV never calls prepareForRender, so no frame is
        // uploaded and its render time is not updated. A false result means no player, no uploaded
        // image, or audio-only media; all of these fall back to the dark screen.
        if (session != null && tv.getState() != PlaybackState.STOPPED && session.prepareForRender()) {
            drawPicture(poseStack, buffers, session, tv, left, right, bottom, top, z);
            drewVideo = true;
        }
        if (!drewVideo) {
            drawDarkScreen(poseStack, buffers, left, right, bottom, top, z, packedLight);
        }
        drawOverlay(poseStack, buffers, tv, session, left, right, bottom, top, z, drewVideo);

        poseStack.popPose();
    }

    /** The picture. The textured quad is emissive (full packed light). */
    private void drawPicture(PoseStack poseStack, MultiBufferSource buffers, TvSession session, TvBlockEntity tv,
                             float left, float right, float bottom, float top, float z) {
        VideoTexture texture = session.texture();
        // Unless stretching is enabled, shrink the video to the largest rect with its aspect ratio
        // and fill the leftover strips with near-black bars.
        float screenW = left - right;
        float screenH = top - bottom;
        float l = left;
        float r = right;
        float b = bottom;
        float t = top;
        // The size check skips fitting until a frame has been uploaded, which avoids dividing by a
        // zero height.
        if (!ClientConfig.stretchToFill() && texture.width() > 0 && texture.height() > 0) {
            float screenAspect = screenW / screenH;
            float videoAspect = (float) texture.width() / (float) texture.height();
            // Example: a 2.8 by 1.8 screen has aspect 1.556, and a 1920x1080 frame has aspect
            // 1.778. The frame is wider, so h = 2.8 / 1.778 = 1.575, leaving bars 0.1125 tall
            // above and below.
            if (videoAspect > screenAspect) {
                // Wider than the screen: bars above and below, the rect keeps full width
                float h = screenW / videoAspect;
                float cy = (top + bottom) / 2.0f;
                b = cy - h / 2.0f;
                t = cy + h / 2.0f;
            } else {
                // Narrower: pillarbox, full height
                float w = screenH * videoAspect;
                float cx = (left + right) / 2.0f;
                // Because left is the larger x, the left edge of the fitted rect is cx + w/2, not
                // cx - w/2.
                l = cx + w / 2.0f;
                r = cx - w / 2.0f;
            }
            // The bars reuse the screen-off texture but are tinted almost black by vertex color 8.
            // With full light, they look the same in any lighting.
            VertexConsumer dark = buffers.getBuffer(RenderType.entityTranslucentEmissive(SCREEN_OFF));
            int shade = 8; // full-alpha, near-black
            // Each strip is drawn only where the fitted rect leaves space, so at most two of these
            // four quads appear, on opposite sides.
            if (t < top) {
                quad(poseStack, dark, left, right, t, top, z, shade, shade, shade, 255, 0xF000F0);
            }
            if (b > bottom) {
                quad(poseStack, dark, left, right, bottom, b, z, shade, shade, shade, 255, 0xF000F0);
            }
            if (l < left) {
                quad(poseStack, dark, left, l, bottom, top, z, shade, shade, shade, 255, 0xF000F0);
            }
            if (r > right) {
                quad(poseStack, dark, r, right, bottom, top, z, shade, shade, shade, 255, 0xF000F0);
            }
        }
        // Brightness slider: modulates the emissive picture, 20% floor so the screen never goes black
        int brightness = Math.round(255.0f * Math.max(0.2f, tv.getBrightness()));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(session.textureId()));
        quad(poseStack, vc, l, r, b, t, z + 0.0005f, brightness, brightness, brightness, 255, 0xF000F0);
    }

    /** The dark, lit screen shown when there is no picture. */
    private void drawDarkScreen(PoseStack poseStack, MultiBufferSource buffers,
                                float left, float right, float bottom, float top, float z, int packedLight) {
        // Unlike the emissive picture, this quad uses the block's packedLight, so an idle screen
        // darkens with its surroundings.
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(SCREEN_OFF));
        quad(poseStack, vc, left, right, bottom, top, z, 255, 255, 255, 255, packedLight);
    }

    /** Centered status line: no signal, out of range, loading, errors or the audio-only title. */
    private void drawOverlay(PoseStack poseStack, MultiBufferSource buffers, TvBlockEntity tv,
                             TvSession session, float left, float right, float bottom, float top,
                             float z, boolean drewVideo) {
        Component text = null;
        int color = 0xFFDDDDDD;
        // Checks run in priority order: no media or stopped, then no session on this client, then
        // the player's own status.
        if (!tv.hasMedia() || tv.getState() == PlaybackState.STOPPED) {
            text = Component.translatable("screen.functionaltvs.tv.no_signal");
            color = 0xFF6A7A88;
        } else if (session == null) {
            // Playing, but no session on this client
            text = Component.translatable("media.functionaltvs.status.out_of_range");
            color = 0xFF6A7A88;
        } else {
            PlaybackStatus status = session.status();
            MediaPlayer player = session.player();
            // A playing player without video gets a title line instead of a blank screen, because
            // prepareForRender returned false and the dark screen is showing.
            boolean audioOnly = player != null
                    && status == PlaybackStatus.PLAYING && !player.hasVideo();
            switch (status) {
                case ERROR -> {
                    text = session.statusText();
                    color = 0xFFFF6B6B;
                }
                case LOADING, BUFFERING, IDLE -> text = session.statusText();
                case PAUSED -> {
                    // While paused with a frame visible, the frozen picture is left without text.
                    if (!drewVideo) {
                        text = session.statusText();
                    }
                }
                case PLAYING -> {
                    if (audioOnly) {
                        // Audio-only source: note symbol + title instead of a picture
                        text = Component.literal("\u266B ").append(player.source() != null
                                ? Component.literal(player.source().displayTitle()) : session.statusText());
                        color = 0xFF9BE0FF;
                    }
                }
                case ENDED -> text = session.statusText();
                default -> {
                }
            }
        }
        if (text == null) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        float screenW = left - right;   // screen width in blocks
        float screenH = top - bottom;
        String s = font.plainSubstrByWidth(text.getString(), 400); // long texts get cut to fit
        int width = font.width(s);
        // The scale fits the text into 85% of the screen width, and caps the 9-unit font line at a
        // sixth of the screen height. Example: screenW 2.8, screenH 1.8 and a text 100 wide give
        // min(0.0238, 0.0333) = 0.0238. Math.max(1, width) guards against empty text.
        float scale = Math.min(screenW * 0.85f / Math.max(1, width), screenH / 6.0f / 9.0f);

        poseStack.pushPose();
        poseStack.translate((left + right) / 2.0f, (top + bottom) / 2.0f, z - 0.001f);
        // Rotating by 180 degrees turns the text to face the same side as the quads. The negative
        // y scale then flips the font's downward y axis upright.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
        poseStack.scale(scale, -scale, scale); // MC text runs top-down
        Matrix4f m = poseStack.last().pose();
        // Starting at -width/2 and -4.5, half of the 9-unit line, centers the string on the screen
        // midpoint.
        font.drawInBatch(s, -width / 2.0f, -4.5f, color, false, m, buffers,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
        poseStack.popPose();
    }

    /** Axis-aligned quad on the face plane, spanning x0..x1 and y0..y1 with the full texture. */
    private static void quad(PoseStack poseStack, VertexConsumer vc,
                             float x0, float x1, float y0, float y1, float z,
                             int r, int g, int b, int a, int light) {
        PoseStack.Pose pose = poseStack.last();
        // x0 gets u=0 and y0 (the lower edge) gets v=1, so the texture's first row lands at y1.
        // Because callers pass left as x0, the image's first column appears at the screen's left
        // edge.
        vertex(vc, pose, x0, y0, z, 0, 1, r, g, b, a, light);
        vertex(vc, pose, x1, y0, z, 1, 1, r, g, b, a, light);
        vertex(vc, pose, x1, y1, z, 1, 0, r, g, b, a, light);
        vertex(vc, pose, x0, y1, z, 0, 0, r, g, b, a, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int r, int g, int b, int a, int light) {
        vc.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0, 0, -1);
    }

    /**
     * The view distance comes straight from the client config, so changing the setting takes
     * effect without touching this renderer.
     */
    public int getViewDistance() {
        // Follows the client setting
        return ClientConfig.tvRenderDistance();
    }

    @Override
    public AABB getRenderBoundingBox(TvBlockEntity tv) {
        // Whole screen instead of a single block, so large walls are not culled early
        return tv.isMaster() ? tv.getScreenBounds().inflate(0.1) : new AABB(tv.getBlockPos());
    }
}
