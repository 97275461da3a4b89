// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of model transforms. */
public class PoseStack {
    private final ArrayDeque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = stack.peek();
        stack.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    /**
     * Always scales the normal matrix by the reciprocals. Minecraft's PoseStack does not do this
     * for uniform scales: it leaves normals unscaled and only flips signs when the scale is
     * negative.
     */
    public void scale(float x, float y, float z) {
        Pose top = stack.peek();
        top.pose.scale(x, y, z);
        // Normals take the inverse scale (sign only matters for uniform scales).
        top.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void mulPose(Quaternionf rotation) {
        Pose top = stack.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
