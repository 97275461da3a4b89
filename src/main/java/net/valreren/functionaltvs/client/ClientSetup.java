package net.valreren.functionaltvs.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.valreren.functionaltvs.client.media.OggVorbisDecoder;
import net.valreren.functionaltvs.client.render.TvRenderer;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.audio.AudioDecoders;
import net.valreren.functionaltvs.platform.Proxy;
import net.valreren.functionaltvs.registry.ModBlockEntities;

/**
 * Client-only wiring: the client platform proxy, the built-in OGG audio
 * decoder, the block-entity renderer, and client game-bus hooks.
 */
public final class ClientSetup {
    private ClientSetup() {}

    public static void init(IEventBus modBus) {
        // The proxy is set before anything else in setup, so later calls made through it reach the
        // client implementation.
        Proxy.set(new ClientProxy());

        // In-house Ogg Vorbis decoder.
        AudioDecoders.register(MediaFormat.OGG_VORBIS, OggVorbisDecoder::new);

        modBus.addListener(ClientSetup::registerRenderers);
        NeoForge.EVENT_BUS.register(ClientEvents.class);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Only the television has a block-entity renderer.
        event.registerBlockEntityRenderer(ModBlockEntities.TELEVISION.get(), TvRenderer::new);
    }
}
