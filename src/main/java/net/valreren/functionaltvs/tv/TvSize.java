package net.valreren.functionaltvs.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The shape of a TV as {@code width} x {@code height} blocks. Each side ranges
 * from 1 to {@link #MAX_DIMENSION}.
 */
public record TvSize(int width, int height) {
	/** Maximum allowed dimension. */
	public static final int MAX_DIMENSION = 64;

	public static final Codec<TvSize> CODEC = Codec.STRING.comapFlatMap(TvSize::parse, TvSize::toString);

	public static final StreamCodec<RegistryFriendlyByteBuf, TvSize> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, TvSize::width,
		ByteBufCodecs.VAR_INT, TvSize::height,
		TvSize::new
	);

	public TvSize {
		// Every instance is in 1..64 on both sides, including ones built by the codecs; bad input
		// throws here.
		if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
			throw new IllegalArgumentException("Invalid TV size " + width + "x" + height);
		}
	}

	/** Parses "WxH". */
	public static DataResult<TvSize> parse(String text) {
		try {
			// Case is folded so "3X2" also parses; "3x2x1" gives three parts and is rejected.
			String[] parts = text.trim().toLowerCase().split("x");
			if (parts.length != 2) {
				return DataResult.error(() -> "Expected WxH but got '" + text + "'");
			}
			return DataResult.success(new TvSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())));
		} catch (RuntimeException e) {
			return DataResult.error(() -> "Invalid TV size '" + text + "': " + e.getMessage());
		}
	}

	/** Clamps both dimensions into the given bounds, returning this if unchanged. */
	public TvSize clamp(int maxWidth, int maxHeight) {
		// The caller's bounds are capped at MAX_DIMENSION and floored at 1, so zero or negative
		// limits still yield a valid size.
		int w = Math.max(1, Math.min(this.width, Math.min(maxWidth, MAX_DIMENSION)));
		int h = Math.max(1, Math.min(this.height, Math.min(maxHeight, MAX_DIMENSION)));
		return w == this.width && h == this.height ? this : new TvSize(w, h);
	}

	public int area() {
		return this.width * this.height;
	}

	/** Identifier of a size in "WxH" form. */
	public String id() {
		return this.width + "x" + this.height;
	}

	@Override
	public String toString() {
		return this.id();
	}
}
