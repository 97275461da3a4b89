/*
 * Two share modes, saved by serialized name through the Codec, with next toggling between them.
 */
package net.valreren.functionaltvs.boombox;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Who may listen to a boombox stream.
 */
public enum BoomboxShareMode implements StringRepresentable {
    /**
     * The network stream codec writes this enum by ordinal, so reordering constants changes the
     * wire format.
     */
    EVERYONE("everyone"),
    OWNER_ONLY("owner_only");

    public static final Codec<BoomboxShareMode> CODEC = StringRepresentable.fromEnum(BoomboxShareMode::values);

    private final String name;

    BoomboxShareMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public BoomboxShareMode next() {
        return this == EVERYONE ? OWNER_ONLY : EVERYONE;
    }
}
