// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: rotation by an angle about it. */
@FunctionalInterface
public interface Axis {
    Axis YP = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
