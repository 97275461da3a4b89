/*
 * Preset caps on video height, where AUTO's 0 means no cap; next cycles in declaration order and
 * wraps FULL back to AUTO, and byName falls back to AUTO.
 */
package net.valreren.functionaltvs.tv;

/**
 * Preferred maximum video height.
 */
public enum TvQuality {
	/** No fixed height. */
	AUTO(0),
	LOW(240),
	MEDIUM(360),
	HIGH(480),
	ULTRA(720),
	FULL(1080);

	public final int maxHeight;

	TvQuality(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public TvQuality next() {
		return values()[(ordinal() + 1) % values().length];
	}

	public static TvQuality byName(String name) {
		try {
			return TvQuality.valueOf(name);
		} catch (IllegalArgumentException e) {
			return AUTO;
		}
	}
}
