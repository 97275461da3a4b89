// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The eye the world is seen (and heard) from: the player's eyes. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public void setup(Entity entity) {
        // Always first person at the eyes, with no interpolation.
        position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public Vec3 getPosition() {
        return position;
    }
}
