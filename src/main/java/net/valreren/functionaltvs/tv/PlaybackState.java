/*
 * Names each TV playback state with a lowercase serialized string, which both CODEC and byName
 * match on.
 */
package net.valreren.functionaltvs.tv;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Coarse playback state of a TV.
 */
public enum PlaybackState implements StringRepresentable {
	STOPPED("stopped"),
	PLAYING("playing"),
	PAUSED("paused");

	public static final Codec<PlaybackState> CODEC = StringRepresentable.fromEnum(PlaybackState::values);

	private final String name;

	PlaybackState(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return this.name;
	}

	public static PlaybackState byName(String name) {
		for (PlaybackState s : values()) {
			if (s.name.equals(name)) return s;
		}
		// Any unmatched name, including null, falls back to STOPPED rather than failing.
		return STOPPED;
	}
}
