package net.valreren.functionaltvs.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.registry.ModBlockEntities;

import org.jetbrains.annotations.Nullable;

/** A speaker: the TV it plays (its source, the TV's master position) and its own volume. */
public class SpeakerBlockEntity extends BlockEntity {

    private static final String TAG_SOURCE = "Source";
    private static final String TAG_VOLUME = "Volume";

    @Nullable private BlockPos source;
    /**
     * A new speaker starts at full volume, and a save without a volume loads at the same value.
     */
    private float volume = 1.0f;

    public SpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPEAKER.get(), pos, state);
    }

    @Nullable public BlockPos getSource() {
        return source;
    }

    /** Null unlinks; the TV side is kept by {@link net.valreren.functionaltvs.tv.SpeakerLinks}. */
    public void setSource(@Nullable BlockPos source) {
        // An immutable copy is stored so that a mutable position passed in cannot move the link
        // later.
        this.source = source == null ? null : source.immutable();
        sync();
    }

    public boolean isLinked() {
        return source != null;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float v) {
        // Volume is kept within 0 to the configured maximum, as on the TV.
        this.volume = Math.max(0f, Math.min(ServerConfig.maxVolume(), v));
        sync();
    }

    /** Sound position for the speaker (its block centre). */
    public Vec3 soundPosition() {
        return Vec3.atCenterOf(worldPosition);
    }

    /** Marks dirty and, on the server, replicates the speaker to clients. */
    public void sync() {
        setChanged();
        // On the client this only marks the entity dirty; only the server sends an update.
        if (level != null && !level.isClientSide) {
            // The same old and new state asks for a block update, which sends getUpdatePacket to
            // the clients tracking the block.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An unlinked speaker writes no source tag at all, which is what loading reads as
        // unlinked.
        if (source != null) tag.put(TAG_SOURCE, NbtUtils.writeBlockPos(source));
        tag.putFloat(TAG_VOLUME, volume);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing source means unlinked, so a load never keeps a stale link.
        this.source = tag.contains(TAG_SOURCE) ? NbtUtils.readBlockPos(tag, TAG_SOURCE).orElse(null) : null;
        this.volume = tag.contains(TAG_VOLUME) ? tag.getFloat(TAG_VOLUME) : 1.0f;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full save data when the chunk loads, so they see both the source and the
        // volume.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the same data as getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
