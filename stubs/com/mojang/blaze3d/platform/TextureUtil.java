// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public final class TextureUtil {
    private TextureUtil() {}

    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        GlStateManager._deleteTexture(id);
    }

    /** Binds the texture and allocates levels 0..maxLevel of w x h (halving per level), no data. */
    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int maxLevel, int width, int height) {
        GlStateManager._bindTexture(id);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, maxLevel);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MIN_LOD, 0);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, maxLevel);
        for (int level = 0; level <= maxLevel; level++) {
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, level, format.glFormat(),
                    Math.max(1, width >> level), Math.max(1, height >> level), 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
        }
    }
}
