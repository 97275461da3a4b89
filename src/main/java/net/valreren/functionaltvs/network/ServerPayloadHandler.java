/*
 * Handles every client-to-server control packet on the server. Each handler queues its work on the
 * server thread, drops the request when the sender is not a ServerPlayer, resolves and checks the
 * target, then changes the TV, speaker, boombox block or held item. The TV handlers share
 * controllableTv for the load, master, range and permission checks. Media changes for both TVs and
 * boomboxes go through checkMediaRequest, whose per-player map of last change times is shared
 * state. Results and refusals reach the sender as a MediaFeedbackPayload through feedback.
 */
package net.valreren.functionaltvs.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.valreren.functionaltvs.block.TvBlock;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.boombox.BoomboxShareMode;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.media.util.UrlValidator;
import net.valreren.functionaltvs.registry.ModComponents;
import net.valreren.functionaltvs.tv.SpeakerLinks;
import net.valreren.functionaltvs.tv.TvAccess;
import net.valreren.functionaltvs.tv.TvSize;

import org.jetbrains.annotations.Nullable;

/**
 * Handlers C2S (se ejecutan en el hilo del servidor).
 *
 * Modelo de permisos:
 *  - MANEJAR una TV (play/pause/stop, seek, media, ajustes, resize) =
 *    estar cerca (control range) + poder controlarla (tv.canControl);
 *  - METER MEDIA además pasa por {@link #checkMediaRequest}: medios externos habilitados,
 *    rate-limit por jugador y URL válida.
 */
public final class ServerPayloadHandler {

    /** Rate-limit de meter media: último cambio por jugador (tick de juego). */
    private static final Map<UUID, Long> lastMediaChange = new HashMap<>();

    private ServerPayloadHandler() {}

    // =====================================================================================
    // Handlers
    // =====================================================================================

    public static void handleTvControl(TvControlPayload payload, IPayloadContext context) {
        // Work is queued so that block entities are read and changed on the server thread, not on
        // the network thread that delivered the packet.
        context.enqueueWork(() -> {
            // The request goes ahead only when context.player() is a ServerPlayer; anything else
            // ends it silently.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // controllableTv has already sent any too-far or no-permission message, so a null here
            // just returns.
            TvBlockEntity tv = controllableTv(player, payload.pos());
            if (tv == null) {
                return;
            }
            switch (payload.action()) {
                case PLAY -> tv.play();
                case PAUSE -> tv.pause();
                case STOP -> tv.stop();
                // The seek target comes straight from the payload value; the other actions ignore
                // it.
                case SEEK -> tv.seekTo(payload.value());
            }
        });
    }

    public static void handleTvMediaChange(TvMediaChangePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            TvBlockEntity tv = controllableTv(player, payload.pos());
            if (tv == null) {
                return;
            }
            String url = payload.url().trim();
            if (url.isEmpty()) {
                // An empty or all-whitespace URL clears the media without the external-media,
                // cooldown or URL checks and sends no feedback.
                tv.setMedia("");
                return;
            }
            // Validation comes after the permission check, so a player who cannot control the TV
            // never starts a cooldown.
            String error = checkMediaRequest(player, url);
            if (error != null) {
                feedback(player, MediaFeedbackPayload.error(error));
                return;
            }
            tv.setMedia(url);
            feedback(player, MediaFeedbackPayload.info("media.functionaltvs.status.loading"));
        });
    }

    public static void handleTvSettings(TvSettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            TvBlockEntity tv = controllableTv(player, payload.pos());
            if (tv == null) {
                return;
            }
            // Volume, brightness, loop and quality are applied for any player who can control the
            // TV; only access follows a stricter rule below.
            tv.setVolume(payload.volume());
            tv.setBrightness(payload.brightness());
            tv.setLoop(payload.loop());
            tv.setQuality(payload.quality());
            // el acceso solo lo cambia quien tenga ese permiso (canChangeAccess)
            TvAccess access = payload.access();
            // Comparing with the current access means a settings packet that leaves access
            // unchanged never triggers the owner-only message for a non-owner.
            if (access != tv.getAccess()) {
                if (tv.canChangeAccess(player)) {
                    tv.setAccess(access);
                } else {
                    feedback(player, MediaFeedbackPayload.error("media.functionaltvs.error.owner_only"));
                }
            }
        });
    }

    public static void handleTvResize(TvResizePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            TvBlockEntity tv = controllableTv(player, payload.pos());
            if (tv == null) {
                return;
            }
            // The size is checked against the hard limits and the config first. TvBlock.resize is
            // attempted only when that passes, and if it refuses, its own error key takes the
            // place of null.
            String error = checkSize(payload.width(), payload.height());
            if (error == null) {
                // TvBlock.resize puede rechazar el tamaño por su cuenta
                error = TvBlock.resize(player.level(), payload.pos(),
                        new TvSize(payload.width(), payload.height()));
            }
            if (error != null) {
                // Every error message gets the requested size and the configured maximum as
                // arguments, for example 5x3 and 4x4, whichever check failed.
                feedback(player, MediaFeedbackPayload.error(
                        error,
                        payload.width() + "x" + payload.height(),
                        ServerConfig.maxTvWidth() + "x" + ServerConfig.maxTvHeight()));
            } else {
                feedback(player, MediaFeedbackPayload.info(
                        "message.functionaltvs.tv.resized",
                        payload.width() + "x" + payload.height()));
            }
        });
    }

    public static void handleTvItemSize(TvItemSizePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // The hand comes from the client, so the item in it is read again on the server; no
            // range check applies because the target is the player's own item.
            ItemStack stack = player.getItemInHand(payload.hand());
            if (!(stack.getItem() instanceof TvItem)) {
                return; // ya no tiene la TV en la mano
            }
            String error = checkSize(payload.width(), payload.height());
            if (error != null) {
                feedback(player, MediaFeedbackPayload.error(
                        error,
                        payload.width() + "x" + payload.height(),
                        ServerConfig.maxTvWidth() + "x" + ServerConfig.maxTvHeight()));
                return;
            }
            // Only the stack's TV_SIZE component changes here.
            stack.set(ModComponents.TV_SIZE.get(), new TvSize(payload.width(), payload.height()));
        });
    }

    public static void handleSpeakerControl(SpeakerControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            Level level = player.level();
            BlockPos pos = payload.pos();
            // A speaker needs only a loaded speaker block entity and range; there is no ownership
            // or permission check.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker)) {
                return;
            }
            // Range is measured to the centre of the speaker block, whereas TVs use their screen
            // centre.
            if (!inRange(player, Vec3.atCenterOf(pos))) {
                feedback(player, MediaFeedbackPayload.error("media.functionaltvs.error.too_far"));
                return;
            }
            switch (payload.action()) {
                case LINK_NEAREST -> {
                    // linkNearest returns an error key or null, and the sender gets feedback
                    // either way.
                    String error = SpeakerLinks.linkNearest(level, pos);
                    feedback(player, error != null
                            ? MediaFeedbackPayload.error(error)
                            : MediaFeedbackPayload.info("message.functionaltvs.speaker.linked"));
                }
                case UNLINK -> {
                    SpeakerLinks.unlink(level, pos);
                    feedback(player, MediaFeedbackPayload.info("message.functionaltvs.speaker.unlinked"));
                }
                // Volume changes send no feedback.
                case SET_VOLUME -> speaker.setVolume(payload.value());
            }
        });
    }

    // =====================================================================================
    // Validaciones
    // =====================================================================================

    /** @return clave de traducción del error, o null si el tamaño es válido (configuración). */
    @Nullable
    private static String checkSize(int width, int height) {
        // The first check rejects non-positive sizes and anything above TvSize.MAX_DIMENSION, and
        // the second applies the server limits. With a configured maximum width of 4, a width of 5
        // gives too_large while a width of 0 gives bad_size.
        if (width < 1 || height < 1 || width > TvSize.MAX_DIMENSION || height > TvSize.MAX_DIMENSION) {
            return "message.functionaltvs.tv.bad_size";
        }
        if (width > ServerConfig.maxTvWidth() || height > ServerConfig.maxTvHeight()) {
            return "message.functionaltvs.tv.too_large";
        }
        return null;
    }

    /**
     * La TV existe, está cargada, es el bloque maestro, el jugador está a rango y puede
     * controlarla. Null si algo no cuadra.
     */
    @Nullable
    private static TvBlockEntity controllableTv(ServerPlayer player, BlockPos pos) {
        Level level = player.level();
        // Only a loaded TV block entity that is the master answers; any other block at pos gives
        // null with no message.
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof TvBlockEntity tv) || !tv.isMaster()) {
            return null;
        }
        // Distance is taken to the TV's screen centre rather than to pos.
        if (!inRange(player, tv.getScreenCenter())) {
            feedback(player, MediaFeedbackPayload.error("media.functionaltvs.error.too_far"));
            return null;
        }
        // The refusal message names the owner through getOwnerName.
        if (!tv.canControl(player)) {
            feedback(player, MediaFeedbackPayload.error(
                    "media.functionaltvs.error.no_permission",
                    tv.getOwnerName()));
            return null;
        }
        return tv;
    }

    // =====================================================================================
    // Boombox (sin comprobación de permisos)
    // =====================================================================================

    public static void handleBoomboxControl(BoomboxControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // The game time is read once, so PLAY, PAUSE and SET_MEDIA are stamped with the tick
            // at which the request was handled.
            long now = player.level().getGameTime();

            // Construye el mutador según la acción; la validación de URL y el tope de volumen
            // se aplican aquí, igual para bloque e ítem.
            UnaryOperator<BoomboxData> change = switch (payload.action()) {
                case SET_MEDIA -> {
                    String url = payload.url().trim();
                    if (!url.isEmpty()) {
                        // As with TVs, a successful check records the cooldown, and here that
                        // happens before the target block or item is looked up.
                        String error = checkMediaRequest(player, url);          // mismo rate-limit que las TVs
                        if (error != null) {
                            feedback(player, MediaFeedbackPayload.error(error));
                            yield null;
                        }
                        feedback(player, MediaFeedbackPayload.info("media.functionaltvs.status.loading"));
                    }
                    // An empty URL skips validation and feedback and is passed on as the empty
                    // string.
                    yield d -> d.withUrl(url, now);
                }
                case PLAY -> d -> d.play(now);
                case PAUSE -> d -> d.pause(now);
                case STOP -> BoomboxData::stop;
                // Only an upper bound is applied: a request for 2.0 with a configured maximum of
                // 1.0 stores 1.0.
                case SET_VOLUME -> d -> d.withVolume(Math.min(payload.value(), ServerConfig.maxVolume()));
                case SET_LOOP -> d -> d.withLoop(payload.flag());
                // The flag maps true to EVERYONE and false to OWNER_ONLY.
                case SET_SHARE -> d -> d.withShareMode(payload.flag() ? BoomboxShareMode.EVERYONE : BoomboxShareMode.OWNER_ONLY);
            };
            if (change == null) {
                return; // rechazado por validación de medios
            }

            if (payload.isBlock()) {
                // Boombox de bloque: alcance por distancia, como el resto (sin permisos).
                Level level = player.level();
                BlockPos pos = payload.pos();
                if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof BoomboxBlockEntity be)) {
                    return;
                }
                // Block boomboxes use the same rule as speakers, with distance measured to the
                // block centre.
                if (!inRange(player, Vec3.atCenterOf(pos))) {
                    feedback(player, MediaFeedbackPayload.error("media.functionaltvs.error.too_far"));
                    return;
                }
                be.update(change);
            } else {
                // Boombox en la mano: se aplica al ítem de esa mano, solo si sigue siendo una boombox.
                ItemStack stack = player.getItemInHand(payload.hand());
                if (!(stack.getItem() instanceof BoomboxItem)) {
                    return;
                }
                // The held data is read, changed and written back to the same stack; the change
                // takes effect only once setData stores it.
                BoomboxItem.setData(stack, change.apply(BoomboxItem.dataOf(stack)));
            }
        });
    }

    // =====================================================================================
    // Auxiliares
    // =====================================================================================

    /** Meter media: medios externos habilitados, rate-limit y URL válida. Null si todo OK. */
    @Nullable
    private static String checkMediaRequest(ServerPlayer player, String url) {
        // Checks run in a fixed order: disabled feature, then cooldown, then URL. Only a request
        // that passes all three updates the map.
        if (!ServerConfig.externalMediaEnabled()) {
            return "media.functionaltvs.error.disabled";
        }
        long now = player.level().getGameTime();
        Long last = lastMediaChange.get(player.getUUID());
        // With a cooldown of 40 ticks and a last change at tick 100, a request at tick 130 gives
        // 30 < 40 and is refused, while one at tick 140 is allowed.
        if (last != null && now - last < ServerConfig.mediaChangeCooldownTicks()) {
            return "media.functionaltvs.error.cooldown";
        }
        UrlValidator.Result result = UrlValidator.validate(
                url, ServerConfig.maxUrlLength(),
                ServerConfig.allowedDomains(), ServerConfig.blockedDomains());
        if (!result.isOk()) {
            // A failed result that carries no key of its own falls back to the generic invalid
            // key.
            return result.errorKey().orElse("media.functionaltvs.error.invalid");
        }
        // The time is stored only on success, so refused or invalid requests never restart the
        // cooldown.
        lastMediaChange.put(player.getUUID(), now);
        return null;
    }

    private static boolean inRange(ServerPlayer player, Vec3 target) {
        // Two blocks are added to the configured range, and squared values are compared so no
        // square root is needed. A range of 8 allows eye-to-target distances up to 10, which is a
        // squared distance of 100.
        double range = ServerConfig.controlRange() + 2.0;
        return player.getEyePosition().distanceToSqr(target) <= range * range;
    }

    private static void feedback(ServerPlayer player, MediaFeedbackPayload payload) {
        // Feedback goes only to the requesting player.
        PacketDistributor.sendToPlayer(player, payload);
    }
}
