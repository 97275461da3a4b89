/*
 * Tracks every registered TV block entity and, each client tick, keeps a TvSession for the nearest
 * master TVs that have media, are not stopped and lie within activation distance of the camera, up
 * to the configured maximum. Sessions are keyed by block position; those outside the chosen set
 * are closed and removed before the remaining ones are ticked. TVs that were removed or belong to
 * another level are dropped along with their sessions, and with no level loaded everything is
 * cleared.
 */
package net.valreren.functionaltvs.client.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.tv.PlaybackState;

import org.jetbrains.annotations.Nullable;

/** Client-wide registry of loaded TVs: tracks all, keeps the nearest N active, prunes distant ones. */
public final class TvPlaybackManager {
    /**
     * Single client-wide instance.
     */
    private static final TvPlaybackManager INSTANCE = new TvPlaybackManager();

    /**
     * Keeps registration order; registering a TV twice has no effect.
     */
    private final Set<TvBlockEntity> known = new LinkedHashSet<>();
    private final Map<BlockPos, TvSession> sessions = new HashMap<>();

    private TvPlaybackManager() {
    }

    public static TvPlaybackManager get() {
        return INSTANCE;
    }

    public void register(TvBlockEntity tv) {
        known.add(tv);
    }

    public void unregister(TvBlockEntity tv) {
        known.remove(tv);
        // Closes any session at the TV's position.
        TvSession s = sessions.remove(tv.getBlockPos());
        if (s != null) {
            s.close();
        }
    }

    @Nullable
    public TvSession session(BlockPos masterPos) {
        return sessions.get(masterPos);
    }

    public int activeCount() {
        return sessions.size();
    }

    /** Per client tick: pick the nearest TVs in range, prune the rest, drive their playback. */
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        double activation = ClientConfig.tvActivationDistance();
        // Squared so it compares with distanceToSqr directly; 32 blocks becomes 1024.
        double activationSq = activation * activation;
        int maxActive = ClientConfig.maxActiveTvs();

        List<TvBlockEntity> candidates = new ArrayList<>();
        Iterator<TvBlockEntity> it = known.iterator();
        while (it.hasNext()) {
            TvBlockEntity tv = it.next();
            if (tv.isRemoved() || tv.level() != mc.level) {
                // Drop TVs that were removed or belong to another level.
                it.remove();
                TvSession s = sessions.remove(tv.getBlockPos());
                if (s != null) {
                    s.close();
                }
                continue;
            }
            if (!tv.isMaster() || !tv.hasMedia() || tv.getState() == PlaybackState.STOPPED) {
                continue;
            }
            if (tv.getScreenCenter().distanceToSqr(camera) > activationSq) {
                continue;
            }
            candidates.add(tv);
        }
        // Nearest first, so the first maxActive candidates are the closest.
        candidates.sort((a, b) -> Double.compare(a.getScreenCenter().distanceToSqr(camera),
                b.getScreenCenter().distanceToSqr(camera)));

        Set<BlockPos> wanted = new LinkedHashSet<>();
        for (int i = 0; i < candidates.size() && i < maxActive; i++) {
            TvBlockEntity tv = candidates.get(i);
            wanted.add(tv.getBlockPos());
            TvSession session = sessions.get(tv.getBlockPos());
            // A different block entity at the same position gets a fresh session.
            if (session == null || session.tv() != tv) {
                if (session != null) {
                    session.close();
                }
                session = new TvSession(tv);
                sessions.put(tv.getBlockPos(), session);
            }
        }

        Iterator<Map.Entry<BlockPos, TvSession>> sit = sessions.entrySet().iterator();
        while (sit.hasNext()) {
            Map.Entry<BlockPos, TvSession> e = sit.next();
            if (!wanted.contains(e.getKey())) {
                e.getValue().close();
                sit.remove();
            }
        }

        for (TvSession session : sessions.values()) {
            // A failing session is logged and the others still tick.
            try {
                session.tick();
            } catch (RuntimeException ex) {
                FunctionalTVs.LOGGER.warn("TV session tick failed at {}", session.tv().getBlockPos(), ex);
            }
        }
    }

    /**
     * Closes every session and forgets all TVs.
     */
    public void clear() {
        for (TvSession s : sessions.values()) {
            s.close();
        }
        sessions.clear();
        known.clear();
    }
}
