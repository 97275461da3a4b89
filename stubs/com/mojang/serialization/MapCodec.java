// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Encodes A as some of the entries of a map (a record's fields). */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds A's entries to the map and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix);

    /** A codec that writes nothing and always decodes to the supplier's value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return DataResult.success(prefix);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This map codec as a codec of a whole map value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> self.decode(ops, m));
            }
        };
    }

    /** One named field; with a non-null default it may be absent. */
    static final class Field<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> codec;
        private final A defaultValue;

        Field(String name, Codec<A> codec, A defaultValue) {
            this.name = name;
            this.codec = codec;
            this.defaultValue = defaultValue;
        }

        @Override
        public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
            T value = input.get(name);
            if (value == null) {
                return defaultValue != null ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + input);
            }
            return codec.parse(ops, value);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
            return codec.encodeStart(ops, input).map(t -> {
                // The entry is written even when it equals the default; DataFixerUpper's
                // optionalFieldOf leaves such an entry out.
                prefix.put(name, t);
                return prefix;
            });
        }
    }
}
