/*
 * Decides on each client tick which boombox playback sessions should exist, and drives them.
 * tick() gathers candidates keyed by session id from three sources: registered block entities, the
 * local player's main inventory and offhand, and lists pushed in for other players through
 * setCarrierSessions. It then sorts them by squared distance to the camera and keeps the nearest
 * ones, up to the client limit and within the audio range plus 8 blocks. Sessions outside that set
 * are released and the rest are ticked. clear() drops all state when no level or player is loaded.
 */
package net.valreren.functionaltvs.client.media;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.tv.PlaybackState;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps boombox audio alive for every source near the player: loaded block
 * entities, the player's own inventory/offhand boomboxes, and boomboxes held by
 * other players (supplied via {@link #setCarrierSessions}). Sessions are
 * budgeted nearest-first.
 */
public final class BoomboxPlaybackManager {
    private static final BoomboxPlaybackManager INSTANCE = new BoomboxPlaybackManager();

    /**
     * Iterated in registration order, so when two blocks share a session id, the one registered
     * first supplies the entry.
     */
    private final Set<BoomboxBlockEntity> blocks = new LinkedHashSet<>();
    /**
     * Per other player, that player's carried boombox data; setCarrierSessions never leaves an
     * empty list here.
     */
    private final Map<UUID, List<BoomboxData>> carriers = new HashMap<>();
    /**
     * Live sessions by session id; after each tick only ids chosen for keeping remain.
     */
    private final Map<UUID, BoomboxSession> sessions = new HashMap<>();

    private BoomboxPlaybackManager() {
    }

    public static BoomboxPlaybackManager get() {
        return INSTANCE;
    }

    public void registerBlock(BoomboxBlockEntity be) {
        blocks.add(be);
    }

    public void unregisterBlock(BoomboxBlockEntity be) {
        blocks.remove(be);
    }

    /**
     * An empty list removes the player's entry instead of storing it, and a non-empty list
     * replaces the previous one as given.
     */
    public void setCarrierSessions(UUID player, List<BoomboxData> list) {
        if (list.isEmpty()) {
            carriers.remove(player);
        } else {
            carriers.put(player, list);
        }
    }

    /**
     * Returns null for ids that were not kept on the latest tick.
     */
    public @Nullable BoomboxSession session(UUID sessionId) {
        return sessions.get(sessionId);
    }

    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player, every session is released and all registered sources are
        // forgotten.
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        long gameTime = mc.level.getGameTime();
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();

        /// Gather desired sources (sessionId -> position or 1st-person).
        Map<UUID, Desired> desired = new HashMap<>();
        for (Iterator<BoomboxBlockEntity> it = blocks.iterator(); it.hasNext(); ) {
            BoomboxBlockEntity be = it.next();
            // Prunes block entities that were removed or belong to a different level than the
            // current one.
            if (be.isRemoved() || be.getLevel() != mc.level) {
                it.remove();
                continue;
            }
            BoomboxData data = be.getData();
            // Media-less or stopped blocks add no candidate, so any session they had is released
            // further down.
            if (!data.hasMedia() || data.state() == PlaybackState.STOPPED) {
                continue;
            }
            Vec3 pos = be.soundPosition();
            desired.putIfAbsent(data.sessionId(),
                    new Desired(data, pos, pos.distanceToSqr(camera)));
        }
        LocalPlayer self = mc.player;
        for (ItemStack stack : allInventory(self)) {
            if (!(stack.getItem() instanceof BoomboxItem)) {
                continue;
            }
            BoomboxData d = BoomboxItem.dataOf(stack);
            if (d.hasMedia() && d.state() != PlaybackState.STOPPED) {
                // Uses put, not putIfAbsent, so a held boombox overrides a block entry with the
                // same id; a null position plays relative audio, and -1 sorts ahead of every real
                // distance and always passes the range test.
                desired.put(d.sessionId(), new Desired(d, null, -1)); // held = full volume
            }
        }
        for (var it = carriers.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            Player carrier = mc.level.getPlayerByUUID(e.getKey());
            // Carriers not loaded in the level are skipped but kept for later ticks; the local
            // player's own entry is dropped because their inventory is scanned above.
            if (carrier == null || carrier == self) {
                if (carrier == self) {
                    it.remove();
                }
                continue;
            }
            Vec3 pos = new Vec3(carrier.getX(), carrier.getEyeY() - 0.4, carrier.getZ());
            for (BoomboxData d : e.getValue()) {
                if (!d.isPlaying()) {
                    continue;
                }
                // putIfAbsent lets block and own-inventory entries win over a carrier's copy of
                // the same session.
                desired.putIfAbsent(d.sessionId(), new Desired(d, pos, pos.distanceToSqr(camera)));
            }
        }

        /// Budget: nearest-first, capped by the configured boombox limit and
        /// the audio range.
        List<Map.Entry<UUID, Desired>> ordered = new ArrayList<>(desired.entrySet());
        ordered.sort(Comparator.comparingDouble(a -> a.getValue().distanceSq()));
        int max = ClientConfig.maxActiveBoomboxes();
        // Example: a range of 32 gives (32 + 8)² = 1600, so sources up to 40 blocks from the
        // camera qualify.
        double rangeSq = Math.pow(ServerConfig.boomboxAudioRange() + 8, 2);
        Set<UUID> keep = new LinkedHashSet<>();
        for (var e : ordered) {
            // A limit of zero or less keeps nothing.
            if (keep.size() >= max) {
                break;
            }
            if (e.getValue().distanceSq() > rangeSq) {
                continue;
            }
            keep.add(e.getKey());
        }
        for (var it = sessions.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (!keep.contains(e.getKey())) {
                // Released before removal so the session's player is closed, not just forgotten.
                e.getValue().release();
                it.remove();
            }
        }
        for (UUID id : keep) {
            Desired d = desired.get(id);
            // Newly kept ids get a fresh session, which starts its player on this first tick.
            BoomboxSession session = sessions.computeIfAbsent(id, BoomboxSession::new);
            try {
                session.tick(d.data(), d.position(), gameTime);
            } catch (RuntimeException ex) {
                FunctionalTVs.LOGGER.warn("Boombox session tick failed", ex);
            }
        }
    }

    private static List<ItemStack> allInventory(Player player) {
        // Only main inventory and offhand are scanned; armor slots are not.
        List<ItemStack> list = new ArrayList<>(player.getInventory().items);
        list.addAll(player.getInventory().offhand);
        return list;
    }

    public void clear() {
        for (BoomboxSession s : sessions.values()) {
            s.release();
        }
        sessions.clear();
        blocks.clear();
        carriers.clear();
    }

    /**
     * distanceSq is -1 for the local player's held boomboxes.
     */
    private record Desired(BoomboxData data, @Nullable Vec3 position, double distanceSq) {
    }
}
