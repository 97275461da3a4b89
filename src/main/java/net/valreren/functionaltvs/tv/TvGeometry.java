package net.valreren.functionaltvs.tv;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure math describing how a TV's part blocks map onto the world for a given
 * horizontal facing, computed from a master anchor, facing and {@link TvSize}.
 */
public final class TvGeometry {
	/** Offset of the screen panel from the center of the part blocks. */
	public static final double PANEL_DEPTH = 0.25;
	/** Border around the video on the face. */
	public static final double BEZEL = 1.0 / 16.0;

	private TvGeometry() {
	}

	/** The local +X axis maps to "right" of a viewer looking at the front face. */
	public static Direction right(Direction facing) {
		// Counter-clockwise of the facing is the viewer's right when looking at the front face.
		return facing.getCounterClockWise();
	}

	/** Position of the part block at (x, y) in the layout. */
	public static BlockPos partPos(BlockPos anchor, Direction facing, int x, int y) {
		// Parts extend right and up from the anchor, so the anchor is the bottom-left part.
		return anchor.relative(right(facing), x).above(y);
	}

	/**
	 * Iterates every part position of the TV, row by row from the anchor.
	 */
	public static void forEachPosition(BlockPos anchor, Direction facing, TvSize size, Consumer<BlockPos> consumer) {
		for (int y = 0; y < size.height(); y++) {
			for (int x = 0; x < size.width(); x++) {
				consumer.accept(partPos(anchor, facing, x, y));
			}
		}
	}

	/**
	 * Full block bounds of the TV's part layout in world space. The max
	 * coordinates lie one past the last part block.
	 */
	public static AABB bounds(BlockPos anchor, Direction facing, TvSize size) {
		// The far corner may lie at lower X or Z than the anchor depending on facing, hence the
		// min and max below.
		BlockPos far = partPos(anchor, facing, size.width() - 1, size.height() - 1);
		int minX = Math.min(anchor.getX(), far.getX());
		int minZ = Math.min(anchor.getZ(), far.getZ());
		int maxX = Math.max(anchor.getX(), far.getX()) + 1;
		int maxZ = Math.max(anchor.getZ(), far.getZ()) + 1;
		// For a 2x2 facing north at (0,0,0), right is west, far is (-1,1,0), giving bounds -1..1
		// in X, 0..2 in Y, 0..1 in Z.
		return new AABB(minX, anchor.getY(), minZ, maxX, far.getY() + 1, maxZ);
	}

	/** World-space center of the screen panel. */
	public static Vec3 screenCenter(BlockPos anchor, Direction facing, TvSize size) {
		AABB box = bounds(anchor, facing, size);
		Vec3 c = box.getCenter();
		Vec3 n = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
		// The center is pushed a quarter block toward the facing direction to sit on the front
		// panel.
		return c.add(n.scale(PANEL_DEPTH));
	}

	/** Yaw rotation for the given facing. */
	public static float yaw(Direction facing) {
		return 180.0F - facing.toYRot();
	}
}
