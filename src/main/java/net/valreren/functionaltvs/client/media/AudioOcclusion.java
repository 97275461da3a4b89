package net.valreren.functionaltvs.client.media;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Cheap audibility model: one line-of-sight ray from the listener to the
 * emitter. A clear ray means direct sound (no attenuation); a blocked ray
 * means the sound is fully occluded.
 *
 * <p>Deliberately not a propagation simulator — OpenAL source distance
 * attenuation still handles range.
 */
public final class AudioOcclusion {
    private AudioOcclusion() {
    }

    /**
     * 0.0 = fully audible; 1.0 = fully occluded. Callers slew toward the
     * result with {@link #smooth(float, float)} so door slams don't click.
     */
    public static float occlusion(Level level, Vec3 listener, Vec3 emitter) {
        // Listener and emitter within one block of each other (squared distance under 1) are
        // treated as audible without casting a ray.
        if (listener.distanceToSqr(emitter) < 1.0) {
            return 0f;
        }
        HitResult hit = level.clip(new ClipContext(
                listener, emitter,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return 0f;
        }
        // Hit landed right at the emitter (screen/box inside a wall): ignore.
        double hitDist = hit.getLocation()
                .distanceToSqr(emitter);
        // A block hit within 1.1 blocks of the emitter counts as the emitter's own housing, so a
        // screen or boombox set into a wall stays audible.
        if (hitDist <= 1.1 * 1.1) {
            return 0f;
        }
        return 1f;
    }

    /// Exponential smoothing step so occlusion changes gradually instead
    /// of clicking when geometry opens/closes. Caller stores the returned
    /// effective value across ticks.
    public static float smooth(float current, float target) {
        // Moves a quarter of the remaining gap per call; from 0 toward 1 it reads 0.25, 0.4375,
        // 0.578 and so gets near 1 over a handful of ticks.
        return current + (target - current) * 0.25f;
    }
}
