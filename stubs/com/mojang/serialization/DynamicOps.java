// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;

/** How the codecs write to and read from one data format (NbtOps is the one the mod uses). */
public interface DynamicOps<T> {
    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createBoolean(boolean value);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    T createIntList(IntStream values);

    DataResult<IntStream> getIntStream(T input);

    /**
     * Keys are plain strings here, not values of T as in DataFixerUpper.
     */
    T createMap(Map<String, T> entries);

    /** The entries of a map value, in their order. */
    DataResult<Map<String, T>> getMap(T input);
}
