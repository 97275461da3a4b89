/*
 * Client implementation of Proxy. Open requests become the matching screen on the Minecraft
 * client. Block-entity load and remove events register or unregister blocks with the TV or boombox
 * playback manager. Feedback and carrier-sync payloads are routed to the current screen or to the
 * boombox manager.
 */
package net.valreren.functionaltvs.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.client.media.BoomboxPlaybackManager;
import net.valreren.functionaltvs.client.media.TvPlaybackManager;
import net.valreren.functionaltvs.client.screen.BoomboxScreen;
import net.valreren.functionaltvs.client.screen.MediaDeviceScreen;
import net.valreren.functionaltvs.client.screen.SpeakerScreen;
import net.valreren.functionaltvs.client.screen.TvScreen;
import net.valreren.functionaltvs.client.screen.TvSizeScreen;
import net.valreren.functionaltvs.network.BoomboxCarrierSyncPayload;
import net.valreren.functionaltvs.network.MediaFeedbackPayload;
import net.valreren.functionaltvs.platform.Proxy;

/**
 * Client side of the platform proxy: screen construction and client-side
 * playback bookkeeping for blocks being added to / removed from the level.
 */
public final class ClientProxy implements Proxy {
    @Override
    public void openTvScreen(BlockPos masterPos) {
        Minecraft.getInstance().setScreen(new TvScreen(masterPos));
    }

    @Override
    public void openTvSizeScreen(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new TvSizeScreen(hand));
    }

    @Override
    public void openSpeakerScreen(BlockPos pos) {
        Minecraft.getInstance().setScreen(new SpeakerScreen(pos));
    }

    @Override
    public void openBoomboxBlockScreen(BlockPos pos) {
        // The same screen type serves blocks and held items, built through separate factories
        // keyed by block position or by hand.
        Minecraft.getInstance().setScreen(BoomboxScreen.forBlock(pos));
    }

    // Player is unused client-side; the screen only needs the hand.
    @Override
    public void openBoomboxItemScreen(Player player, InteractionHand hand) {
        Minecraft.getInstance().setScreen(BoomboxScreen.forItem(hand));
    }

    @Override
    public void onTvLoaded(TvBlockEntity tv) {
        // Each load must be paired with the matching unregister on removal, or the manager keeps
        // playing for a block that is gone.
        TvPlaybackManager.get().register(tv);
    }

    @Override
    public void onTvRemoved(TvBlockEntity tv) {
        TvPlaybackManager.get().unregister(tv);
    }

    @Override
    public void onBoomboxLoaded(BoomboxBlockEntity boombox) {
        BoomboxPlaybackManager.get().registerBlock(boombox);
    }

    @Override
    public void onBoomboxRemoved(BoomboxBlockEntity boombox) {
        BoomboxPlaybackManager.get().unregisterBlock(boombox);
    }

    @Override
    public void handleMediaFeedback(MediaFeedbackPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // The payload carries a translation key and its arguments, so the text is localised on the
        // client.
        Component text = Component.translatable(payload.translationKey(), payload.args().toArray());
        // An open device or speaker screen shows the feedback inline, with its error flag.
        // Otherwise it appears on the action bar, and it is dropped when there is no player.
        if (mc.screen instanceof MediaDeviceScreen screen) {
            screen.setFeedback(text, payload.error());
        } else if (mc.screen instanceof SpeakerScreen speakerScreen) {
            speakerScreen.setFeedback(text, payload.error());
        } else if (mc.player != null) {
            mc.player.displayClientMessage(text, true);
        }
    }

    @Override
    public void handleBoomboxCarrierSync(BoomboxCarrierSyncPayload payload) {
        // Replaces the boombox sessions the client knows for that carrier with the payload's list.
        // The tracker sends an empty list when a carrier logs out, or when its shared boomboxes
        // stop being reported.
        BoomboxPlaybackManager.get().setCarrierSessions(payload.player(), payload.sessions());
    }
}
