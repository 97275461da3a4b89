package net.valreren.functionaltvs.boombox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.network.BoomboxCarrierSyncPayload;

/**
 * Server-side relay for carried boomboxes. Boomboxes reported for a player
 * whose share mode is <em>everyone</em> are sent to every player tracking
 * that player. Changes are batched into one sync per
 * {@value #SYNC_INTERVAL_TICKS} ticks per carrier, plus an immediate sync when
 * someone starts tracking a carrier, and an empty sync when a carrier logs out.
 */
public final class BoomboxCarrierTracker {
    /**
     * One sync per 10 server ticks per carrier whose set changed, at 20 ticks per second roughly
     * two updates a second.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;

    /**
     * Reports gathered since the last post-tick, keyed by carrier; cleared every tick, so it never
     * holds more than one tick's reports.
     */
    private static final Map<UUID, List<BoomboxData>> pending = new HashMap<>();
    /**
     * What each tracker was last told per carrier; absence means an empty list was sent or nothing
     * ever was.
     */
    private static final Map<UUID, List<BoomboxData>> lastSent = new HashMap<>();
    private static int tickCounter;

    private BoomboxCarrierTracker() {}

    /** Records a boombox carried by the player; only "everyone" boomboxes are relayed. */
    public static void report(ServerPlayer player, BoomboxData data) {
        // Owner-only boomboxes never enter the relay, so a switch to owner-only drops out at the
        // next sync.
        if (data.shareMode() != BoomboxShareMode.EVERYONE) return;
        List<BoomboxData> list = pending.computeIfAbsent(player.getUUID(), k -> new ArrayList<>(2));
        for (BoomboxData existing : list) {
            // A session reported twice in one tick, for example from two inventory slots, is sent
            // once.
            if (existing.sessionId().equals(data.sessionId())) return;
        }
        list.add(data);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        // Off-interval ticks discard their reports, so a sync reflects only what was reported
        // during the sync tick itself.
        if (tickCounter % SYNC_INTERVAL_TICKS != 0) {
            pending.clear();
            return;
        }
        List<ServerPlayer> players = event.getServer().getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            UUID id = player.getUUID();
            List<BoomboxData> now = pending.getOrDefault(id, List.of());
            List<BoomboxData> before = lastSent.getOrDefault(id, List.of());
            // List equality compares records, so any field change, position included, triggers a
            // resend.
            if (now.equals(before)) continue;
            List<BoomboxData> copy = List.copyOf(now);
            // An empty result is still sent once, so trackers clear the carrier, but it is not
            // stored.
            if (copy.isEmpty()) {
                lastSent.remove(id);
            } else {
                lastSent.put(id, copy);
            }
            PacketDistributor.sendToPlayersTrackingEntity(player, new BoomboxCarrierSyncPayload(id, copy));
        }
        pending.clear();
    }

    /** Catch a new tracker up on carriers they walk into range of. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target)
                || !(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        // A new tracker gets the last synced state, not the pending reports.
        List<BoomboxData> list = lastSent.get(target.getUUID());
        if (list != null && !list.isEmpty()) {
            PacketDistributor.sendToPlayer(viewer, new BoomboxCarrierSyncPayload(target.getUUID(), list));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            pending.remove(player.getUUID());
            // Only carriers who had something synced get the clearing packet.
            if (lastSent.remove(player.getUUID()) != null) {
                PacketDistributor.sendToPlayersTrackingEntity(player,
                        new BoomboxCarrierSyncPayload(player.getUUID(), List.of()));
            }
        }
    }
}
