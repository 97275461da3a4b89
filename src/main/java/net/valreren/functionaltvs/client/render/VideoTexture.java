package net.valreren.functionaltvs.client.render;

import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.valreren.functionaltvs.media.playback.VideoFrame;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL46;
import org.lwjgl.system.MemoryUtil;

/**
 * A 2D texture rewritten per frame from RGBA video frames. A change of the frame size re-allocates
 * the storage with a mip chain; the chain is regenerated after every upload.
 */
public final class VideoTexture extends AbstractTexture {

    /** Upper bound for the mip chain length. */
    private static final int MAX_MIP_LEVELS = 6;
    /** Device cap cache (queried once on the render thread). -1 = unknown. */
    private static float maxAnisotropy = -1.0f;

    private int width;
    private int height;
    /** Mip levels currently backing the storage (0 = level 0 only). */
    private int mipLevels;
    private int lastSerial = -1;
    private boolean linear = true;

    public void load(ResourceManager resourceManager) {
        // Storage is allocated per upload, no static resource to read
    }

    /** Whether a frame has been uploaded yet. */
    public boolean hasImage() {
        return width > 0 && height > 0;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Switches between linear and nearest filtering, applying it right away if storage exists. */
    public void setLinearFiltering(boolean linear) {
        if (this.linear == linear) {
            return;
        }
        this.linear = linear;
        if (hasImage()) {
            bind();
            applyFilter();
        }
    }

    public void setFilter(boolean blur, boolean mipmap) {
        // Filtering is driven by setLinearFiltering; only the fields are updated here, and mipmap
        // tells whether a mip chain exists.
        this.blur = linear;
        this.mipmap = mipLevels > 0;
    }

    /** Copies one RGBA frame onto the GPU storage. Frames already uploaded (by serial) are skipped. */
    public void upload(VideoFrame frame) {
        RenderSystem.assertOnRenderThread();
        // The same frame is often returned again across render calls; its serial is compared so it
        // is not sent to the GPU twice.
        if (frame.serial == lastSerial) {
            return;
        }
        int w = frame.width();
        int h = frame.height();
        if (w <= 0 || h <= 0) {
            return;
        }
        bind();
        // Storage is reallocated only when the size changes; same-size frames overwrite level 0 in
        // place.
        if (w != width || h != height) {
            mipLevels = mipLevelsFor(w, h);
            TextureUtil.prepareImage(NativeImage.InternalGlFormat.RGBA, getId(), mipLevels, w, h);
            width = w;
            height = h;
            applyFilter();
        }
        // Unpack state is reset because other code may leave a row length or skip set; alignment 4
        // fits tightly packed RGBA rows.
        GlStateManager._pixelStore(GlConst.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GlConst.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GlConst.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GlConst.GL_UNPACK_ALIGNMENT, 4);
        GlStateManager._texSubImage2D(GlConst.GL_TEXTURE_2D, 0, 0, 0, w, h,
                GlConst.GL_RGBA, GlConst.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(frame.rgba(), 0));
        // Refresh the chain from the new level-0 data so minified taps see the current frame.
        if (mipLevels > 0) {
            // The mip chain is built from level 0 after each upload, otherwise minified views
            // would show an old frame.
            GL30.glGenerateMipmap(GlConst.GL_TEXTURE_2D);
        }
        lastSerial = frame.serial;
    }

    /** Mip levels worth generating for a w×h base: level m only if it keeps >= 1 px, capped. */
    private static int mipLevelsFor(int w, int h) {
        int levels = 0;
        int m = Math.min(w, h);
        // Example: 1920x1080 hits the cap of 6 levels; 2x2 gives 1 level; 1x1 gives 0, level 0
        // only.
        while (levels < MAX_MIP_LEVELS && (m >> (levels + 1)) >= 1) {
            levels++;
        }
        return levels;
    }

    /**
     * Minification follows {@code linear} and whether a mip chain exists; magnification mirrors the
     * option directly. Anisotropic filtering is used only with linear filtering.
     */
    private void applyFilter() {
        int minFilter;
        if (mipLevels > 0) {
            // Without a mip chain a mipmap min filter would leave the texture incomplete, so plain
            // filters are used then.
            minFilter = linear ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR;
        } else {
            minFilter = linear ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        }
        GlStateManager._texParameter(GlConst.GL_TEXTURE_2D, GlConst.GL_TEXTURE_MIN_FILTER, minFilter);
        GlStateManager._texParameter(GlConst.GL_TEXTURE_2D, GlConst.GL_TEXTURE_MAG_FILTER,
                linear ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        GlStateManager._texParameter(GlConst.GL_TEXTURE_2D, GlConst.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GlConst.GL_TEXTURE_2D, GlConst.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        float aniso = maxAnisotropy();
        if (aniso > 1.0f) {
            GlStateManager._texParameter(GlConst.GL_TEXTURE_2D, GL46.GL_TEXTURE_MAX_ANISOTROPY,
                    linear ? Math.min(aniso, 16.0f) : 1.0f);
        }
        this.blur = linear;
        this.mipmap = mipLevels > 0;
    }

    private static float maxAnisotropy() {
        // Asked only once, on the first call; a failed query is saved as 1, which turns anisotropy
        // off for good.
        if (maxAnisotropy < 0.0f) {
            try {
                maxAnisotropy = GL.getCapabilities().GL_EXT_texture_filter_anisotropic
                        ? GL11.glGetFloat(GL46.GL_MAX_TEXTURE_MAX_ANISOTROPY) : 1.0f;
            } catch (RuntimeException e) {
                maxAnisotropy = 1.0f; // capabilities unavailable: no anisotropic filtering
            }
        }
        return maxAnisotropy;
    }
}
