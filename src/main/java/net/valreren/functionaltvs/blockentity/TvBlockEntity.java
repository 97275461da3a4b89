/*
 * Holds the state of a multi-block TV. Each block has an entity. The one whose block state has
 * PART false is the master and holds the URL, playback, settings, ownership and speaker list. The
 * other parts keep masterPos and find the master through getMaster. Playback time is worked out,
 * not ticked: positionMs is a baseline, and while PLAYING the game ticks since playStartGameTime
 * are added at 50 ms each. mediaEpoch increments whenever the timeline restarts or jumps. Setters
 * clamp, store and call sync, which marks dirty and on the server sends a block update carrying
 * the full saved tag.
 */
package net.valreren.functionaltvs.blockentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.block.TvBlock;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.platform.Proxy;
import net.valreren.functionaltvs.registry.ModBlockEntities;
import net.valreren.functionaltvs.registry.ModComponents;
import net.valreren.functionaltvs.tv.PlaybackState;
import net.valreren.functionaltvs.tv.TvAccess;
import net.valreren.functionaltvs.tv.TvGeometry;
import net.valreren.functionaltvs.tv.TvQuality;
import net.valreren.functionaltvs.tv.TvSize;
import net.valreren.functionaltvs.tv.TvSizes;

import org.jetbrains.annotations.Nullable;

/**
 * State holder for every TV block. The master entity owns the shared state;
 * non-master parts hold only a pointer to the master.
 */
public class TvBlockEntity extends BlockEntity {

    private static final String TAG_MASTER = "Master";
    private static final String TAG_SIZE = "Size";
    private static final String TAG_URL = "Url";
    private static final String TAG_STATE = "State";
    private static final String TAG_VOLUME = "Volume";
    private static final String TAG_BRIGHTNESS = "Brightness";
    private static final String TAG_LOOP = "Loop";
    private static final String TAG_QUALITY = "Quality";
    private static final String TAG_ACCESS = "Access";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_OWNER_NAME = "OwnerName";
    private static final String TAG_PLAY_START = "PlayStart";
    private static final String TAG_POSITION = "Position";
    private static final String TAG_EPOCH = "Epoch";
    private static final String TAG_SPEAKERS = "Speakers";

    /**
     * Meaningful only on parts. getMasterPos ignores it on the master and returns the master's own
     * position.
     */
    @Nullable private BlockPos masterPos;

    // ---- shared state (master only) ----
    private TvSize size = TvSizes.DEFAULT;
    private String url = "";
    private PlaybackState state = PlaybackState.STOPPED;
    /**
     * setVolume clamps this to 0 through ServerConfig.maxVolume(). Loading falls back to 0.7 when
     * the key is absent.
     */
    private float volume = 0.7f;
    private float brightness = 1.0f; // clamped to 0.2..1.0
    private boolean loop = false;
    private TvQuality quality = TvQuality.AUTO;
    private TvAccess access = TvAccess.EVERYONE;
    @Nullable private UUID owner;
    private String ownerName = "";
    // Playback timebase: positionMs is the baseline position (seek point, or where playback was
    // paused); while PLAYING, the game time elapsed since playStartGameTime is added on top of it.
    private long playStartGameTime;
    private long positionMs;
    private int mediaEpoch; // bumped on new media, seek, stop, and play from stopped
    private boolean resizing; // transient flag, never persisted
    /**
     * addSpeaker keeps entries unique and stores immutable copies.
     */
    private final List<BlockPos> speakers = new ArrayList<>();

    public TvBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TELEVISION.get(), pos, state);
    }

    // ---- master/part routing ----

    public boolean isMaster() {
        return !getBlockState().getValue(TvBlock.PART);
    }

    public void setMasterPos(@Nullable BlockPos pos) {
        // An immutable copy is stored, so a mutable BlockPos passed in cannot shift the stored
        // pointer later.
        this.masterPos = pos == null ? null : pos.immutable();
        setChanged();
    }

    @Nullable public BlockPos getMasterPos() {
        return isMaster() ? worldPosition : masterPos;
    }

    /** Resolves to the master entity (this one if master), or null if it can't be found. */
    @Nullable public TvBlockEntity getMaster() {
        if (isMaster()) return this;
        if (masterPos == null || level == null) return null;
        // Returns null if no entity exists at masterPos, if it is not a TV, or if it is itself a
        // part. This keeps a part from routing to another part.
        return level.getBlockEntity(masterPos) instanceof TvBlockEntity tv && tv.isMaster() ? tv : null;
    }

    public TvSize getSize() {
        return size;
    }

    /** Transient resize flag (not part of the saved state). */
    public boolean isResizing() {
        return resizing;
    }

    public void setResizing(boolean resizing) {
        this.resizing = resizing;
    }

    /**
     * This only marks dirty and sends no block update, unlike the playback and settings setters.
     */
    public void setSize(TvSize size) {
        this.size = size;
        setChanged();
    }

    public Direction getFacing() {
        return getBlockState().getValue(TvBlock.FACING);
    }

    public List<BlockPos> getSpeakers() {
        // A read-only view of the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(speakers);
    }

    public void addSpeaker(BlockPos pos) {
        // BlockPos equality compares coordinates, so duplicates are rejected even for mutable
        // positions. sync runs only when the list actually changes.
        if (!speakers.contains(pos)) {
            speakers.add(pos.immutable());
            sync();
        }
    }

    public void removeSpeaker(BlockPos pos) {
        // remove returns true only if the position was present, so unknown positions send no
        // update.
        if (speakers.remove(pos)) sync();
    }

    public AABB getScreenBounds() {
        return TvGeometry.bounds(worldPosition, getFacing(), size);
    }

    public Vec3 getScreenCenter() {
        return TvGeometry.screenCenter(worldPosition, getFacing(), size);
    }

    // ---- readers ----

    public String getUrl() {
        return url;
    }

    public PlaybackState getState() {
        return state;
    }

    public float getVolume() {
        return volume;
    }

    public float getBrightness() {
        return brightness;
    }

    public boolean isLoop() {
        return loop;
    }

    public TvQuality getQuality() {
        return quality;
    }

    public TvAccess getAccess() {
        return access;
    }

    @Nullable public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getMediaEpoch() {
        return mediaEpoch;
    }

    public boolean hasMedia() {
        return !url.isEmpty();
    }

    /** Playback position; while playing, advanced by the game time elapsed since play started. */
    public long currentPositionMs() {
        if (state == PlaybackState.PLAYING && level != null) {
            // Each game tick counts as 50 ms. Example: positionMs 30000, start 1000, game time
            // 1200 gives 200 ticks × 50 = 10000, so the result is 40000. A game time earlier than
            // the start is clamped to zero elapsed.
            return positionMs + Math.max(0, level.getGameTime() - playStartGameTime) * 50L;
        }
        return positionMs;
    }

    // ---- permissions ----

    public void setOwner(@Nullable Player player) {
        // A null player leaves the owner and owner name unchanged, but access is still reset to
        // the configured default.
        if (player != null) {
            this.owner = player.getUUID();
            this.ownerName = player.getGameProfile().getName();
        }
        this.access = ServerConfig.defaultTvAccess();
        setChanged();
    }

    public boolean canControl(Player player) {
        // An unowned TV is open to everyone. Otherwise the owner may control it, and so may
        // permission-level-2 players when the config lets ops bypass access. Anyone else may only
        // when access is EVERYONE.
        if (owner == null) return true;
        if (player.getUUID().equals(owner)) return true;
        if (ServerConfig.opsBypassAccess() && player.hasPermissions(2)) return true;
        return access == TvAccess.EVERYONE;
    }

    public boolean canChangeAccess(Player player) {
        if (owner == null) return true;
        // Unlike canControl, the access setting never grants this: once owned, only the owner or a
        // bypassing op may change it.
        return player.getUUID().equals(owner) || (ServerConfig.opsBypassAccess() && player.hasPermissions(2));
    }

    // ---- media/playback controls (call on the master) ----

    public void setMedia(String newUrl) {
        // Any new URL restarts at 0 and bumps the epoch. An empty URL stops playback, and a
        // non-empty one starts it at the current game time.
        this.url = newUrl;
        this.mediaEpoch++;
        this.positionMs = 0;
        if (newUrl.isEmpty()) {
            this.state = PlaybackState.STOPPED;
            this.playStartGameTime = 0;
        } else {
            this.state = PlaybackState.PLAYING;
            this.playStartGameTime = level == null ? 0 : level.getGameTime();
        }
        sync();
    }

    public void play() {
        // Returns without change when there is no media or it is already playing, so a repeated
        // play does not reset the clock. Only a start from STOPPED rewinds and bumps the epoch.
        if (!hasMedia() || state == PlaybackState.PLAYING) return;
        if (state == PlaybackState.STOPPED) {
            positionMs = 0;
            mediaEpoch++;
        }
        // else: paused — keep positionMs as the pinned pause point and resume in place.
        playStartGameTime = level == null ? 0 : level.getGameTime();
        state = PlaybackState.PLAYING;
        sync();
    }

    public void pause() {
        if (state != PlaybackState.PLAYING) return;
        // This must run before the state change, since currentPositionMs adds elapsed time only
        // while PLAYING. Example: baseline 5000 and 40 ticks played pins 7000.
        positionMs = currentPositionMs(); // lock in where we paused
        state = PlaybackState.PAUSED;
        sync();
    }

    public void stop() {
        // The early return keeps a second stop from bumping the epoch again.
        if (state == PlaybackState.STOPPED) return;
        state = PlaybackState.STOPPED;
        positionMs = 0;
        playStartGameTime = 0;
        mediaEpoch++;
        sync();
    }

    public void seekTo(long targetMs) {
        if (!hasMedia()) return;
        // Negative targets become 0. The state is left as it is. The start time is reset so that,
        // while playing, elapsed time counts from the seek point instead of from the earlier
        // start.
        positionMs = Math.max(0, targetMs); // anchor to seek point; the clock runs from it while playing
        playStartGameTime = level == null ? 0 : level.getGameTime();
        mediaEpoch++;
        sync();
    }

    // ---- settings controls ----

    public void setVolume(float v) {
        // Example: -0.3 becomes 0. Values above the server maximum are cut to that maximum.
        this.volume = Math.max(0f, Math.min(ServerConfig.maxVolume(), v));
        sync();
    }

    public void setBrightness(float b) {
        // Example: 0.1 becomes 0.2 and 1.3 becomes 1.0.
        this.brightness = Math.max(0.2f, Math.min(1.0f, b));
        sync();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        sync();
    }

    public void setQuality(TvQuality quality) {
        this.quality = quality;
        sync();
    }

    public void setAccess(TvAccess access) {
        this.access = access;
        sync();
    }

    /** Marks dirty and replicates the block entity data to clients. */
    public void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // masterPos is written only when set. Size is saved by its id, quality and access by enum
        // name, and state by its serialized name.
        if (masterPos != null) tag.put(TAG_MASTER, NbtUtils.writeBlockPos(masterPos));
        tag.putString(TAG_SIZE, size.id());
        tag.putString(TAG_URL, url);
        tag.putString(TAG_STATE, state.getSerializedName());
        tag.putFloat(TAG_VOLUME, volume);
        tag.putFloat(TAG_BRIGHTNESS, brightness);
        tag.putBoolean(TAG_LOOP, loop);
        tag.putString(TAG_QUALITY, quality.name());
        tag.putString(TAG_ACCESS, access.name());
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
        tag.putString(TAG_OWNER_NAME, ownerName);
        tag.putLong(TAG_PLAY_START, playStartGameTime);
        tag.putLong(TAG_POSITION, positionMs);
        tag.putInt(TAG_EPOCH, mediaEpoch);
        // The key is left out when there are no speakers. Loading still clears the list, so an
        // empty list round-trips.
        if (!speakers.isEmpty()) {
            ListTag list = new ListTag();
            for (BlockPos p : speakers) list.add(NbtUtils.writeBlockPos(p));
            tag.put(TAG_SPEAKERS, list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unreadable master position becomes null.
        this.masterPos = tag.contains(TAG_MASTER) ? NbtUtils.readBlockPos(tag, TAG_MASTER).orElse(null) : null;
        // An unparseable size id falls back to TvSizes.DEFAULT.
        this.size = TvSize.parse(tag.getString(TAG_SIZE)).result().orElse(TvSizes.DEFAULT);
        this.url = tag.getString(TAG_URL);
        this.state = PlaybackState.byName(tag.getString(TAG_STATE));
        // The fallbacks match the field initializers. Loaded values are not clamped again.
        this.volume = tag.contains(TAG_VOLUME) ? tag.getFloat(TAG_VOLUME) : 0.7f;
        this.brightness = tag.contains(TAG_BRIGHTNESS) ? tag.getFloat(TAG_BRIGHTNESS) : 1.0f;
        this.loop = tag.getBoolean(TAG_LOOP);
        this.quality = TvQuality.byName(tag.getString(TAG_QUALITY));
        this.access = TvAccess.byName(tag.getString(TAG_ACCESS));
        this.owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        this.ownerName = tag.getString(TAG_OWNER_NAME);
        this.playStartGameTime = tag.getLong(TAG_PLAY_START);
        this.positionMs = tag.getLong(TAG_POSITION);
        this.mediaEpoch = tag.getInt(TAG_EPOCH);
        // The list is cleared first, so reloading into an existing entity replaces the entries
        // instead of adding to them.
        this.speakers.clear();
        if (tag.contains(TAG_SPEAKERS, Tag.TAG_LIST)) {
            // Entries are read as int arrays, the form written by NbtUtils.writeBlockPos. Any
            // entry that is not exactly three ints is skipped.
            ListTag list = tag.getList(TAG_SPEAKERS, Tag.TAG_INT_ARRAY);
            for (int i = 0; i < list.size(); i++) {
                int[] xyz = list.getIntArray(i);
                if (xyz.length == 3) speakers.add(new BlockPos(xyz[0], xyz[1], xyz[2]));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get every saved field, including masterPos for parts and the playback timebase
        // for working out the position.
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
        TvSize s = input.get(ModComponents.TV_SIZE.get());
        // Only the size comes from the item. Playback, settings and owner keep their defaults when
        // placed from a stack.
        if (s != null) this.size = s;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        builder.set(ModComponents.TV_SIZE.get(), size);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // Only Size is stripped, because the TV_SIZE component holds it. All other fields stay in
        // the tag.
        tag.remove(TAG_SIZE);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only client-side entities notify the Proxy on load and removal.
        if (level != null && level.isClientSide) Proxy.get().onTvLoaded(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide) Proxy.get().onTvRemoved(this);
    }

    public boolean isClientSide() {
        return level != null && level.isClientSide;
    }

    /**
     * May be null before the entity is added to a level.
     */
    @Nullable public Level level() {
        return level;
    }
}
