/*
 * Fixed TvSize constants plus the subset offered as presets; preset searches PRESETS only for an
 * id such as "3x2", so S2X1, S1X2 and S3X3 are never returned by it.
 */
package net.valreren.functionaltvs.tv;

import java.util.List;
import java.util.Optional;

/** Predefined TV sizes. */
public final class TvSizes {
	public static final TvSize S1X1 = new TvSize(1, 1);
	public static final TvSize S2X1 = new TvSize(2, 1);
	public static final TvSize S1X2 = new TvSize(1, 2);
	public static final TvSize S2X2 = new TvSize(2, 2);
	public static final TvSize S3X2 = new TvSize(3, 2);
	public static final TvSize S3X3 = new TvSize(3, 3);
	public static final TvSize S4X3 = new TvSize(4, 3);
	public static final TvSize S8X5 = new TvSize(8, 5);
	public static final TvSize S16X9 = new TvSize(16, 9);

	public static final List<TvSize> PRESETS = List.of(S1X1, S2X2, S3X2, S4X3, S8X5, S16X9);

	/**
	 * The default is S2X2, which is itself one of the presets.
	 */
	public static final TvSize DEFAULT = S2X2;

	private TvSizes() {
	}

	public static Optional<TvSize> preset(String id) {
		return PRESETS.stream().filter(s -> s.id().equals(id)).findFirst();
	}
}
