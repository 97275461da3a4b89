/*
 * Controls page for a boombox that is either placed as a block or held in a hand, built on the
 * shared MediaDeviceScreen layout. Each control sends a BoomboxControlPayload to the server,
 * addressed by block position or by hand. Shown state is reread from the synced BoomboxData on
 * every call rather than cached, and the local session is found through that data's session id to
 * supply status, title and error. A Loop/Share toggle row is added below the volume slider, placed
 * again by relayoutExtra and resynced from the data each tick.
 */
package net.valreren.functionaltvs.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.boombox.BoomboxShareMode;
import net.valreren.functionaltvs.client.media.BoomboxPlaybackManager;
import net.valreren.functionaltvs.client.media.BoomboxSession;
import net.valreren.functionaltvs.item.BoomboxItem;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.network.BoomboxControlPayload;
import net.valreren.functionaltvs.tv.PlaybackState;

import org.jetbrains.annotations.Nullable;

/** The controls page of the boombox (see {@link MediaDeviceScreen}). */
public final class BoomboxScreen extends MediaDeviceScreen {
    /** Exactly one of these is set: where (and whether) the boombox is placed. */
    @Nullable
    private final BlockPos pos;
    @Nullable
    private final InteractionHand hand;

    /**
     * Created in initExtraRows, so relayoutExtra and onTick depend on init having run first.
     */
    private CycleButton<Boolean> loopButton;
    private CycleButton<BoomboxShareMode> shareButton;
    /**
     * Relative y of the toggle row (98 from the base init), kept so rowY can turn it into a screen
     * y once panelTop is known.
     */
    private int togglesRow;

    /**
     * Private so that only the two factories construct it, each leaving exactly one of pos and
     * hand non-null; data() and send() use the hand whenever pos is null.
     */
    private BoomboxScreen(@Nullable BlockPos pos, @Nullable InteractionHand hand) {
        super(Component.translatable("screen.functionaltvs.boombox.title"));
        this.pos = pos;
        this.hand = hand;
    }

    public static BoomboxScreen forBlock(BlockPos pos) {
        return new BoomboxScreen(pos, null);
    }

    public static BoomboxScreen forItem(InteractionHand hand) {
        return new BoomboxScreen(null, hand);
    }

    @Nullable
    private BoomboxData data() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return null;
        }
        if (pos != null) {
            return mc.level.getBlockEntity(pos) instanceof BoomboxBlockEntity be ? be.getData() : null;
        }
        ItemStack stack = mc.player.getItemInHand(hand);
        return stack.getItem() instanceof BoomboxItem ? BoomboxItem.dataOf(stack) : null;
    }

    /** The local playback session driving this exact box. */
    @Nullable
    private BoomboxSession session() {
        BoomboxData d = data();
        return d != null ? BoomboxPlaybackManager.get().session(d.sessionId()) : null;
    }

    private void send(BoomboxControlPayload.Action action, String url, float volume, boolean enabled) {
        // The placed or held variant is chosen by pos; callers pass "", 0f or false for the
        // arguments their action does not read.
        CustomPacketPayload payload = pos != null
                ? BoomboxControlPayload.forBlock(pos, action, url, volume, enabled)
                : BoomboxControlPayload.forItem(hand, action, url, volume, enabled);
        PacketDistributor.sendToServer(payload);
    }

    @Override
    protected String currentUrl() {
        BoomboxData d = data();
        return d != null ? d.url() : "";
    }

    @Override
    protected float currentVolume() {
        BoomboxData d = data();
        // Used as the slider value when the device cannot be read.
        return d != null ? d.volume() : 0.7f;
    }

    @Override
    protected void sendLoad(String url) {
        send(BoomboxControlPayload.Action.SET_MEDIA, url, 0f, false);
    }

    @Override
    protected void sendPlay() {
        // When the track has ended locally while the synced data still says PLAYING,
        // stop first so PLAY restarts the same track.
        BoomboxSession s = session();
        BoomboxData d = data();
        // STOP is sent before PLAY so the server receives them in that order; e.g. data PLAYING
        // and session ENDED sends STOP then PLAY, while data PAUSED sends only PLAY.
        if (d != null && d.state() == PlaybackState.PLAYING
                && s != null && s.status() == PlaybackStatus.ENDED) {
            send(BoomboxControlPayload.Action.STOP, "", 0f, false);
        }
        send(BoomboxControlPayload.Action.PLAY, "", 0f, false);
    }

    @Override
    protected void sendPause() {
        send(BoomboxControlPayload.Action.PAUSE, "", 0f, false);
    }

    @Override
    protected void sendStop() {
        send(BoomboxControlPayload.Action.STOP, "", 0f, false);
    }

    @Override
    protected void sendVolume(float volume) {
        send(BoomboxControlPayload.Action.SET_VOLUME, "", volume, false);
    }

    @Override
    protected int initExtraRows(int y) {
        BoomboxData d = data();
        int x = panelLeft + 10;
        int inner = PANEL_WIDTH - 20;
        // With PANEL_WIDTH 276: inner 256, half (256 - 4) / 2 = 126, so Loop spans x..x+126 and
        // Share starts at x+130, leaving a 4px gap.
        int half = (inner - 4) / 2;

        // --- toggles row: [ Loop ] [ Share ] ---
        togglesRow = y;

        // Starts on when no data is available; flipping it sends SET_LOOP with the new value in
        // the enabled argument.
        loopButton = CycleButton.onOffBuilder(d == null || d.loop())
                .create(x, 0, half, 20, Component.translatable("screen.functionaltvs.loop"),
                        (btn, value) -> send(BoomboxControlPayload.Action.SET_LOOP, "", 0f, value));
        addRenderableWidget(loopButton);

        // The server receives only whether the chosen mode is EVERYONE (true) or not (false),
        // carried in the enabled argument.
        shareButton = CycleButton.builder((BoomboxShareMode m) -> Component.translatable(
                        "screen.functionaltvs.share." + m.getSerializedName()))
                .withValues(BoomboxShareMode.values())
                .withInitialValue(d != null ? d.shareMode() : BoomboxShareMode.EVERYONE)
                .create(x + half + 4, 0, half, 20,
                        Component.translatable("screen.functionaltvs.share"),
                        (btn, mode) -> send(BoomboxControlPayload.Action.SET_SHARE, "", 0f,
                                mode == BoomboxShareMode.EVERYONE));
        shareButton.setTooltip(Tooltip.create(Component.translatable("screen.functionaltvs.share.tooltip")));
        addRenderableWidget(shareButton);

        // One row plus a 2px gap: 98 + 24 = 122, which the base init turns into a panel height of
        // 122 + 55 = 177.
        return y + ROW_HEIGHT + 2;
    }

    @Override
    protected void relayoutExtra() {
        loopButton.setY(rowY(togglesRow));
        shareButton.setY(rowY(togglesRow));
    }

    @Override
    protected void onTick() {
        BoomboxData d = data();
        if (d == null) {
            return;
        }
        // The synced values may change while the screen is open -> sync them in.
        if (loopButton.getValue() != d.loop()) {
            loopButton.setValue(d.loop());
        }
        if (shareButton.getValue() != d.shareMode()) {
            shareButton.setValue(d.shareMode());
        }
    }

    @Override
    protected PlaybackStatus localStatus() {
        BoomboxSession s = session();
        if (s != null) {
            return s.status();
        }
        // No session for a box that has a track but is supposed to play -> we're loading it.
        BoomboxData d = data();
        // Without a session, a box that has media and is not STOPPED reports IDLE (drawn in the
        // default text colour, Pause inactive); otherwise STOPPED.
        return d != null && d.hasMedia() && d.state() != PlaybackState.STOPPED
                ? PlaybackStatus.IDLE : PlaybackStatus.STOPPED;
    }

    @Override
    protected Component localStatusText() {
        BoomboxSession s = session();
        if (s != null) {
            return s.statusText();
        }
        BoomboxData d = data();
        // Same condition as localStatus, so the text and its colour stay consistent.
        return d != null && d.hasMedia() && d.state() != PlaybackState.STOPPED
                ? Component.translatable("media.functionaltvs.status.loading")
                : Component.translatable("media.functionaltvs.status.stopped");
    }

    @Nullable
    @Override
    protected String nowPlayingTitle() {
        BoomboxSession s = session();
        // A null title makes the base render fall back to the URL.
        return s != null ? s.title() : null;
    }

    @Override
    protected boolean deviceValid() {
        return data() != null;
    }

    @Nullable
    @Override
    protected String localErrorKey() {
        BoomboxSession s = session();
        // Null when there is no session or no error; the base tick uses the key to decide whether
        // to offer the link-tool install.
        return s != null && s.error() != null ? s.error().translationKey() : null;
    }

    @Override
    protected void renderHeaderExtra(GuiGraphics g) {
        String what = pos != null
                ? Component.translatable("screen.functionaltvs.boombox.placed").getString()
                : Component.translatable("screen.functionaltvs.boombox.held").getString();
        int textWidth = font.width(what);
        // Right-aligned on the title's baseline: x = panelLeft + 276 - 10 - textWidth.
        g.drawString(font, what, panelLeft + PANEL_WIDTH - 10 - textWidth, panelTop + 6, MUTED, false);
    }

    @Override
    protected void renderFooterHint(GuiGraphics g, int x, int y) {
        // The base render calls this only when no feedback message is active and the install
        // button is hidden.
        g.drawString(font,
                Component.translatable("screen.functionaltvs.boombox.hint")
                        .withStyle(ChatFormatting.DARK_GRAY),
                x, y, MUTED, false);
    }
}
