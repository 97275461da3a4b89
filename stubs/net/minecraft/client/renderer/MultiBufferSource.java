// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** One recording buffer per render type until the batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public BufferBuilder getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new BufferBuilder());
        }

        /** The buffers written since the last {@link #endBatch()}. */
        public Map<RenderType, BufferBuilder> buffers() {
            return buffers;
        }

        public void endBatch() {
            // Minecraft draws each buffer here; this stub only drops them.
            buffers.clear();
        }
    }
}
