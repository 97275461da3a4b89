/*
 * Links speaker blocks to a master TV in two places: the speaker keeps one source position, and
 * the TV keeps a list of speaker positions. link and unlink update both sides together.
 * linkNearest scans the chunks around a speaker for the closest master TV, then hands it to link
 * for the range and limit checks. activeSpeakers filters the TV's list down to loaded speakers
 * that still point back at it, so stale entries are skipped.
 */
package net.valreren.functionaltvs.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.config.ServerConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Binds speaker blocks to a TV source. A speaker is linked to one TV whose
 * screen lies within the configured range.
 */
public final class SpeakerLinks {
	private SpeakerLinks() {
	}

	/** @return a translation key describing a failure, or null on success. */
	@Nullable
	public static String link(Level level, BlockPos speakerPos, BlockPos tvPos) {
		if (!(level.getBlockEntity(speakerPos) instanceof SpeakerBlockEntity speaker)) {
			return "message.functionaltvs.speaker.no_speaker";
		}
		// Resolves any part block to its master, so the checks and the stored link use the
		// master's position and screen center.
		TvBlockEntity tv = level.getBlockEntity(tvPos) instanceof TvBlockEntity t ? t.getMaster() : null;
		if (tv == null) {
			return "message.functionaltvs.speaker.no_tv";
		}

		double range = ServerConfig.speakerRange();
		// Squared distances are compared, so no square root is needed; for example, a range of 16
		// allows a squared distance up to 256.
		if (tv.getScreenCenter().distanceToSqr(speaker.soundPosition()) > range * range) {
			return "message.functionaltvs.speaker.too_far";
		}

		// Relinking to the current source succeeds without changing either side. This check comes
		// before the count, so a full TV does not reject a speaker it already has.
		if (tv.getBlockPos().equals(speaker.getSource())) {
			return null;
		}
		if (tv.getSpeakers().size() >= ServerConfig.maxSpeakersPerTv()) {
			return "message.functionaltvs.speaker.too_many";
		}

		// Detaches the speaker from any previous TV first, so the old TV stops listing it.
		unlink(level, speakerPos);
		tv.addSpeaker(speakerPos);
		speaker.setSource(tv.getBlockPos());
		return null;
	}

	/** Links {@code speakerPos} to the nearest TV within range. */
	@Nullable
	public static String linkNearest(Level level, BlockPos speakerPos) {
		if (!(level.getBlockEntity(speakerPos) instanceof SpeakerBlockEntity)) {
			return "message.functionaltvs.speaker.no_speaker";
		}
		double range = ServerConfig.speakerRange();
		BlockPos best = null;
		double bestDist = Double.MAX_VALUE;
		AABB box = new AABB(speakerPos).inflate(range);
		// Start at chunk boundaries so every chunk overlapping the box is visited
		for (int x = (int) Math.floor(box.minX) & ~15; x <= (int) Math.floor(box.maxX); x += 16) {
			for (int z = (int) Math.floor(box.minZ) & ~15; z <= (int) Math.floor(box.maxZ); z += 16) {
				LevelChunk chunk = level.getChunkAt(new BlockPos(x, speakerPos.getY(), z));
				for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
					if (entry.getValue() instanceof TvBlockEntity tv && tv.isMaster()) {
						// This measures from the block center, while link measures from
						// soundPosition, so link's range check can still reject the chosen TV.
						double d = tv.getScreenCenter().distanceToSqr(speakerPos.getCenter());
						if (d < bestDist && d <= range * range) {
							bestDist = d;
							best = tv.getBlockPos();
						}
					}
				}
			}
		}
		if (best == null) {
			return "message.functionaltvs.speaker.none_nearby";
		}
		return link(level, speakerPos, best);
	}

	public static void unlink(Level level, BlockPos speakerPos) {
		if (!(level.getBlockEntity(speakerPos) instanceof SpeakerBlockEntity speaker)) return;
		BlockPos source = speaker.getSource();
		if (source == null) return;
		if (level.getBlockEntity(source) instanceof TvBlockEntity tv) {
			tv.removeSpeaker(speakerPos);
		}
		speaker.setSource(null);
	}

	/** Detaches the speakers linked to a TV. */
	public static void tvRemoved(Level level, TvBlockEntity tv) {
		// Only clears speakers whose source still matches this TV; the TV's own list is not
		// changed here.
		for (BlockPos p : new ArrayList<>(tv.getSpeakers())) {
			if (level.getBlockEntity(p) instanceof SpeakerBlockEntity speaker
				&& tv.getBlockPos().equals(speaker.getSource())) {
				speaker.setSource(null);
			}
		}
	}

	/** The loaded speakers still linked to a TV. */
	public static List<SpeakerBlockEntity> activeSpeakers(Level level, TvBlockEntity tv) {
		List<SpeakerBlockEntity> out = new ArrayList<>();
		for (BlockPos p : tv.getSpeakers()) {
			// Positions in unloaded chunks are skipped rather than looked up, so those speakers
			// are left out.
			if (!level.isLoaded(p)) continue;
			if (level.getBlockEntity(p) instanceof SpeakerBlockEntity s
				&& tv.getBlockPos().equals(s.getSource())) {
				out.add(s);
			}
		}
		return out;
	}
}
