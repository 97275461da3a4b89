// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Records the vertices written to it (no GPU upload). */
public class BufferBuilder implements VertexConsumer {
    /** One finished vertex: position, ARGB colour, uv, overlay, light, normal. */
    public record Vertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
                         float nx, float ny, float nz) {}

    private final List<Vertex> vertices = new ArrayList<>();
    private float x, y, z, u, v, nx, ny, nz;
    private int argb = -1, overlay, light;
    private boolean open;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        flush();
        this.x = x;
        this.y = y;
        this.z = z;
        open = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        argb = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
        overlay = packedOverlay;
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        light = packedLight;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        nx = x;
        ny = y;
        nz = z;
        return this;
    }

    /**
     * The open vertex is stored with whatever attribute values were set last, including ones left
     * over from earlier vertices. Minecraft's builder instead throws when a vertex lacks an
     * element its format requires.
     */
    private void flush() {
        if (open) {
            vertices.add(new Vertex(x, y, z, argb, u, v, overlay, light, nx, ny, nz));
            open = false;
        }
    }

    public List<Vertex> vertices() {
        flush();
        return vertices;
    }
}
