// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One field of a record O (its getter and map codec), or, once applied, the whole record. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec.codec();
    }

    public static final class Instance<O> {
        public <T1, T2, T3> Products.P3<O, T1, T2, T3> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9) {
            return new Products.P9<>(t1, t2, t3, t4, t5, t6, t7, t8, t9);
        }

        /** The record built from the fields' decoded values (in field order) by the constructor. */
        public RecordCodecBuilder<O, O> ap(Function<Object[], O> constructor, List<RecordCodecBuilder<O, ?>> fields) {
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> r = fields.get(i).codec.decode(ops, input);
                        String[] error = new String[1];
                        java.util.Optional<?> v = r.resultOrPartial(e -> error[0] = e);
                        // Decoding stops at the first field that fails and reports only its
                        // message, while the library's record codec joins the messages of every
                        // failing field.
                        if (v.isEmpty()) return DataResult.error(() -> error[0]);
                        values[i] = v.get();
                    }
                    // A constructor that throws becomes an error result in this stub, whereas in
                    // the library the exception propagates out of the decode.
                    try {
                        return DataResult.success(constructor.apply(values));
                    } catch (RuntimeException e) {
                        return DataResult.error(() -> "Cannot build record: " + e.getMessage());
                    }
                }

                @Override
                public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                    DataResult<Map<String, T>> result = DataResult.success(prefix);
                    for (RecordCodecBuilder<O, ?> field : fields) {
                        result = result.flatMap(m -> encodeField(field, input, ops, m));
                    }
                    return result;
                }
            });
        }

        private static <O, F, T> DataResult<Map<String, T>> encodeField(RecordCodecBuilder<O, F> field, O input, DynamicOps<T> ops, Map<String, T> map) {
            return field.codec.encode(field.getter.apply(input), ops, map);
        }
    }
}
