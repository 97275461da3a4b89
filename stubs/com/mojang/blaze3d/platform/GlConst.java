// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public final class GlConst {
    public static final int GL_TEXTURE_2D = GL11.GL_TEXTURE_2D;
    public static final int GL_RGBA = GL11.GL_RGBA;
    public static final int GL_UNSIGNED_BYTE = GL11.GL_UNSIGNED_BYTE;
    public static final int GL_TEXTURE_MIN_FILTER = GL11.GL_TEXTURE_MIN_FILTER;
    public static final int GL_TEXTURE_MAG_FILTER = GL11.GL_TEXTURE_MAG_FILTER;
    public static final int GL_TEXTURE_WRAP_S = GL11.GL_TEXTURE_WRAP_S;
    public static final int GL_TEXTURE_WRAP_T = GL11.GL_TEXTURE_WRAP_T;
    public static final int GL_UNPACK_ROW_LENGTH = GL11.GL_UNPACK_ROW_LENGTH;
    public static final int GL_UNPACK_SKIP_PIXELS = GL11.GL_UNPACK_SKIP_PIXELS;
    public static final int GL_UNPACK_SKIP_ROWS = GL11.GL_UNPACK_SKIP_ROWS;
    public static final int GL_UNPACK_ALIGNMENT = GL11.GL_UNPACK_ALIGNMENT;

    private GlConst() {}
}
