/*
 * Registers every custom payload with NeoForge under the functionaltvs namespace at protocol
 * version 1. Seven client-to-server types are bound to their ServerPayloadHandler methods, which
 * queue their own work on the server thread. Two server-to-client types are bound to client
 * handlers reached through Proxy.
 */
package net.valreren.functionaltvs.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.valreren.functionaltvs.platform.Proxy;

/** Registro de la tubería C2S/S2C. "1" = versión del protocolo. */
public final class ModPayloads {

    private ModPayloads() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string; changing it makes peers still on the
        // old value fail payload negotiation.
        PayloadRegistrar r = event.registrar("functionaltvs").versioned("1");

        r.playToServer(TvControlPayload.TYPE, TvControlPayload.STREAM_CODEC, ServerPayloadHandler::handleTvControl);
        r.playToServer(TvMediaChangePayload.TYPE, TvMediaChangePayload.STREAM_CODEC, ServerPayloadHandler::handleTvMediaChange);
        r.playToServer(TvSettingsPayload.TYPE, TvSettingsPayload.STREAM_CODEC, ServerPayloadHandler::handleTvSettings);
        r.playToServer(BoomboxControlPayload.TYPE, BoomboxControlPayload.STREAM_CODEC, ServerPayloadHandler::handleBoomboxControl);
        r.playToServer(TvResizePayload.TYPE, TvResizePayload.STREAM_CODEC, ServerPayloadHandler::handleTvResize);
        r.playToServer(TvItemSizePayload.TYPE, TvItemSizePayload.STREAM_CODEC, ServerPayloadHandler::handleTvItemSize);
        r.playToServer(SpeakerControlPayload.TYPE, SpeakerControlPayload.STREAM_CODEC, ServerPayloadHandler::handleSpeakerControl);

        // The network handler runs off the main thread, so the client work is queued with
        // enqueueWork before it touches game state through Proxy.
        r.playToClient(MediaFeedbackPayload.TYPE, MediaFeedbackPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> Proxy.get().handleMediaFeedback(payload)));

        r.playToClient(BoomboxCarrierSyncPayload.TYPE, BoomboxCarrierSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> Proxy.get().handleBoomboxCarrierSync(payload)));
    }
}
