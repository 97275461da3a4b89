package net.valreren.functionaltvs.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.network.BoomboxCarrierSyncPayload;
import net.valreren.functionaltvs.network.MediaFeedbackPayload;

/**
 * Side hook: the default implementation does nothing, so common code can call client-only actions
 * safely on a server.
 */
public interface Proxy {

    /**
     * A one-slot array lets an interface field be replaced, since interface fields are always
     * final.
     */
    Proxy[] INSTANCE = { new Proxy() {} };

    static Proxy get() {
        // Returns the no-op instance until set has been called.
        return INSTANCE[0];
    }

    static void set(Proxy proxy) {
        // Replaces the single shared proxy; later calls overwrite earlier ones.
        INSTANCE[0] = proxy;
    }

    /**
     * Receives the master position, so callers resolve a multi-block TV to its master first.
     */
    default void openTvScreen(BlockPos masterPos) {}

    /**
     * Open the TV-size picker for the {@link net.valreren.functionaltvs.item.TvItem}
     * held in the given hand.
     */
    default void openTvSizeScreen(InteractionHand hand) {}

    /**
     * Open the speaker screen for the speaker at {@code pos}.
     */
    default void openSpeakerScreen(BlockPos pos) {}

    /**
     * Open the boombox stereo panel for the boombox at {@code pos}.
     */
    default void openBoomboxBlockScreen(BlockPos pos) {}

    /**
     * Open the stereo panel for the boombox held in {@code hand}
     * rather than placed in the world.
     */
    default void openBoomboxItemScreen(Player player, InteractionHand hand) {}

    // ---- Client lifecycle ----

    default void onTvLoaded(TvBlockEntity tv) {}

    /**
     * Paired with onTvLoaded so client resources created at load can be released.
     */
    default void onTvRemoved(TvBlockEntity tv) {}

    default void onBoomboxLoaded(BoomboxBlockEntity boombox) {}

    /**
     * Paired with onBoomboxLoaded for releasing client resources.
     */
    default void onBoomboxRemoved(BoomboxBlockEntity boombox) {}

    // ---- Payload handlers ----

    default void handleMediaFeedback(MediaFeedbackPayload payload) {}

    /**
     * No-op by default, so the payload is ignored wherever no proxy has been set.
     */
    default void handleBoomboxCarrierSync(BoomboxCarrierSyncPayload payload) {}
}
