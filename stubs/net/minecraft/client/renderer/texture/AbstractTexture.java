// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

/** A GL texture object, generated on first use. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() {
        RenderSystem.assertOnRenderThread();
        if (id == -1) {
            id = TextureUtil.generateTextureId();
        }
        return id;
    }

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    public void releaseId() {
        int old = id;
        id = -1;
        if (old == -1) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            TextureUtil.releaseTextureId(old);
        } else {
            Minecraft.getInstance().execute(() -> TextureUtil.releaseTextureId(old));
        }
    }

    @Override
    public void close() {
        releaseId();
    }
}
