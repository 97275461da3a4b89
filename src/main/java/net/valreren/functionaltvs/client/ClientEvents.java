/*
 * Client game-bus handlers. Each client tick advances the TV and boombox playback managers. Each
 * world render pass draws the TV placement preview. Logging out or unloading a client level clears
 * both managers and stops the media executor.
 */
package net.valreren.functionaltvs.client;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.valreren.functionaltvs.client.media.BoomboxPlaybackManager;
import net.valreren.functionaltvs.client.media.TvPlaybackManager;
import net.valreren.functionaltvs.client.render.TvPlacementPreview;
import net.valreren.functionaltvs.media.util.MediaExecutor;

/** Client-side game-bus hooks: playback ticking, world-render stage, session teardown. */
public final class ClientEvents {
    private ClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Both managers tick once per client tick, after the tick has been processed.
        TvPlaybackManager.get().tick();
        BoomboxPlaybackManager.get().tick();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        TvPlacementPreview.render(event);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        shutdown();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Unload also fires for server-side levels; only a client level ends client playback.
        if (event.getLevel().isClientSide()) shutdown();
    }

    /** Stops all client playback and the media executor on logout or client level unload. */
    private static void shutdown() {
        TvPlaybackManager.get().clear();
        BoomboxPlaybackManager.get().clear();
        // Playback is cleared before the shared executor stops.
        MediaExecutor.shutdown();
    }
}
