// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;

/** Hands each call on to OpenGL on the current context. */
public final class GlStateManager {
    private GlStateManager() {}

    public static int _genTexture() {
        RenderSystem.assertOnRenderThread();
        return GL11.glGenTextures();
    }

    public static void _deleteTexture(int id) {
        RenderSystem.assertOnRenderThread();
        GL11.glDeleteTextures(id);
    }

    /**
     * Binds on every call. Minecraft's version remembers the texture bound on each unit and skips
     * the GL call when that id is already bound.
     */
    public static void _bindTexture(int id) {
        RenderSystem.assertOnRenderThread();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }

    public static void _pixelStore(int name, int value) {
        RenderSystem.assertOnRenderThread();
        GL11.glPixelStorei(name, value);
    }

    public static void _texParameter(int target, int name, int value) {
        RenderSystem.assertOnRenderThread();
        GL11.glTexParameteri(target, name, value);
    }

    public static void _texParameter(int target, int name, float value) {
        RenderSystem.assertOnRenderThread();
        GL11.glTexParameterf(target, name, value);
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, long pixels) {
        RenderSystem.assertOnRenderThread();
        GL11.nglTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height,
                                      int format, int type, long pixels) {
        RenderSystem.assertOnRenderThread();
        GL11.nglTexSubImage2D(target, level, x, y, width, height, format, type, pixels);
    }
}
