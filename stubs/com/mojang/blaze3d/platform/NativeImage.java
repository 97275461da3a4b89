// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

/** Only the GL storage formats. */
public final class NativeImage {
    private NativeImage() {}

    public enum InternalGlFormat {
        /**
         * Minecraft's enum also has RGB, RG and RED.
         */
        RGBA(GL11.GL_RGBA);

        private final int glFormat;

        InternalGlFormat(int glFormat) {
            this.glFormat = glFormat;
        }

        public int glFormat() {
            return glFormat;
        }
    }
}
