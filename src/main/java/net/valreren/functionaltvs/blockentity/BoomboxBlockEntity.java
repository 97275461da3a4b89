/*
 * Stores one placed boombox's BoomboxData and optional owner UUID, saves both to NBT, and copies
 * the data to and from item data components. Changes to the data go through setData or update.
 * Both call sync, which marks the entity dirty and, on the server, sends a block update. That
 * update carries the whole saved tag via getUpdateTag. On the client, onLoad and setRemoved tell
 * the platform Proxy so client-side handling starts and stops with the block.
 */
package net.valreren.functionaltvs.blockentity;

import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.platform.Proxy;
import net.valreren.functionaltvs.registry.ModBlockEntities;
import net.valreren.functionaltvs.registry.ModComponents;
import net.valreren.functionaltvs.registry.ModItems;

import org.jetbrains.annotations.Nullable;

/** Holds the {@link BoomboxData} for a placed boombox. */
public class BoomboxBlockEntity extends BlockEntity {

    private static final String TAG_DATA = "Boombox";
    private static final String TAG_OWNER = "Owner";

    /**
     * Starts as a fresh value, so a new block has data before any tag load or item component
     * replaces it.
     */
    private BoomboxData data = BoomboxData.fresh();
    @Nullable private UUID owner;

    public BoomboxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOOMBOX.get(), pos, state);
    }

    public BoomboxData getData() {
        return data;
    }

    public void setData(BoomboxData data) {
        this.data = data;
        sync();
    }

    /**
     * The operator gets the current value and its result goes through setData, so a change made
     * this way is also synced.
     */
    public void update(UnaryOperator<BoomboxData> op) {
        setData(op.apply(this.data));
    }

    @Nullable public UUID getOwner() {
        return owner;
    }

    /**
     * A null player clears the owner. Unlike setData, this only marks the entity dirty and sends
     * no block update.
     */
    public void setOwner(@Nullable Player player) {
        this.owner = player == null ? null : player.getUUID();
        setChanged();
    }

    /** Game time, or 0 if not in a level. */
    public long gameTime() {
        return level == null ? 0 : level.getGameTime();
    }

    /** Sound position for the boombox (its block centre). */
    public Vec3 soundPosition() {
        return Vec3.atCenterOf(worldPosition);
    }

    /** Builds the item form of this boombox (state copied onto the stack). */
    public ItemStack toItem() {
        ItemStack stack = new ItemStack(ModItems.BOOMBOX.get());
        // collectComponents gathers the implicit components, including BOOMBOX_DATA from
        // collectImplicitComponents, so the stack carries the current data.
        stack.applyComponents(collectComponents());
        return stack;
    }

    public void sync() {
        setChanged();
        // On the client this only marks dirty. Only the server sends the block update that clients
        // receive.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // If encoding fails, result() is empty and the Boombox key is not written at all. The
        // owner is written only when it is set.
        BoomboxData.CODEC.encodeStart(NbtOps.INSTANCE, data)
                .result().ifPresent(t -> tag.put(TAG_DATA, t));
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key keeps the current data. Parse errors are logged with the block position,
        // and any partial result is still applied.
        if (tag.contains(TAG_DATA)) {
            BoomboxData.CODEC.parse(NbtOps.INSTANCE, tag.get(TAG_DATA))
                    .resultOrPartial(err -> FunctionalTVs.LOGGER.warn("Bad boombox data at {}: {}", worldPosition, err))
                    .ifPresent(d -> this.data = d);
        }
        // The owner is always reset, so a tag without an Owner UUID clears an earlier owner.
        this.owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets the full saved tag without id and position metadata, so both data and
        // owner replicate.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        // If the stack has no boombox data component, the current data is kept.
        BoomboxData d = input.get(ModComponents.BOOMBOX_DATA.get());
        if (d != null) this.data = d;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        builder.set(ModComponents.BOOMBOX_DATA.get(), data);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // Only the Boombox key is stripped, because the item component already holds that data.
        // The Owner entry stays in the tag.
        tag.remove(TAG_DATA);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only client-side entities notify the Proxy. The server does nothing extra here.
        if (level != null && level.isClientSide) Proxy.get().onBoomboxLoaded(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide) Proxy.get().onBoomboxRemoved(this);
    }
}
