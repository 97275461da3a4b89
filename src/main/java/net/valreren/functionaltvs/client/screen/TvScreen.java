/*
 * Client screen that controls the TV block at one position, reading every value from the master
 * TvBlockEntity there and changing it only by sending payloads to the server. It fills the
 * MediaDeviceScreen hooks: transport actions become media-change and control payloads, and
 * settings changes become a full TvSettingsPayload. Extra rows are built in initExtraRows with a
 * placeholder y of 0, and their stored row values are turned into real y positions in
 * relayoutExtra. Each tick copies block-entity values back into the controls, and status comes
 * from the local TvSession, with block-entity state as the fallback when no session exists.
 */
package net.valreren.functionaltvs.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.client.media.TvPlaybackManager;
import net.valreren.functionaltvs.client.media.TvSession;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.media.playback.MediaPlayer;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.network.TvControlPayload;
import net.valreren.functionaltvs.network.TvMediaChangePayload;
import net.valreren.functionaltvs.network.TvResizePayload;
import net.valreren.functionaltvs.network.TvSettingsPayload;
import net.valreren.functionaltvs.tv.PlaybackState;
import net.valreren.functionaltvs.tv.TvAccess;
import net.valreren.functionaltvs.tv.TvQuality;
import net.valreren.functionaltvs.tv.TvSizes;

import org.jetbrains.annotations.Nullable;

/**
 * TV GUI — everything in one place, playback-capable from here too:
 *
 * <ul>
 *   <li><b>Header</b>: current size + owner.</li>
 *   <li><b>Transport</b>: URL field, Load/Play/Pause/Stop, volume slider.</li>
 *   <li><b>Rendering</b>: brightness slider, loop toggle.
 *   <li><b>Streaming</b>: quality cycle.
 *   <li><b>Permissions</b>: access mode cycle (owner-only).
 *   <li><b>Size</b>: free-resize inputs + apply.
 * </ul>
 *
 * <p>Status reflects the <em>local</em> player
 * ({@link TvPlaybackManager}).</p>
 */
public final class TvScreen extends MediaDeviceScreen {

    /**
     * Identifies both the block entity and the local playback session, and every payload sent from
     * this screen carries it.
     */
    private final BlockPos pos;

    /**
     * Created in initExtraRows, so these widgets are null until then; relayoutExtra, onTick and
     * render use them without null checks and rely on that order.
     */
    private ValueSlider brightnessSlider;
    private CycleButton<Boolean> loopButton;
    private CycleButton<TvQuality> qualityButton;
    private CycleButton<TvAccess> accessButton;
    private SizeInputRow sizeRow;

    // row positions for relayout
    private int brightnessRow, togglesRow, accessRow, sizeRowY;

    public TvScreen(BlockPos pos) {
        super(Component.translatable("screen.functionaltvs.tv.title"));
        this.pos = pos;
    }

    /**
     * Null when there is no level, when the block at pos is not a TvBlockEntity, or when it is not
     * the master, so the screen always works on the master entity.
     */
    private @Nullable TvBlockEntity tv() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        return mc.level.getBlockEntity(pos) instanceof TvBlockEntity be && be.isMaster() ? be : null;
    }

    /**
     * Null when no local session exists for this position, which the status methods treat as the
     * player being out of range or unloaded.
     */
    private @Nullable TvSession session() {
        return TvPlaybackManager.get().session(pos);
    }

    // ---- MediaDeviceScreen hooks ----------------------------------------

    @Override
    protected String currentUrl() {
        TvBlockEntity tv = tv();
        return tv != null ? tv.getUrl() : "";
    }

    @Override
    protected float currentVolume() {
        // Falls back to 0.7 when the device is gone, so the volume slider still has a value.
        TvBlockEntity tv = tv();
        return tv != null ? tv.getVolume() : 0.7f;
    }

    @Override
    protected void sendLoad(String url) {
        PacketDistributor.sendToServer(new TvMediaChangePayload(pos, url));
    }

    @Override
    protected void sendPlay() {
        TvSession s = session();
        TvBlockEntity tv = tv();
        // False when there is no local session, so a missing session always takes the normal PLAY
        // path.
        boolean atEnd = s != null && s.status() == PlaybackStatus.ENDED;
        if (tv != null && tv.getState() == PlaybackState.PLAYING && atEnd) {
            // server already considers it playing, but the local player has
            // reached the end — seek to start so it plays over.
            PacketDistributor.sendToServer(new TvControlPayload(pos, TvControlPayload.Action.SEEK, 0L));
        } else {
            // normal path: ask the server to play.
            PacketDistributor.sendToServer(new TvControlPayload(pos, TvControlPayload.Action.PLAY));
        }
    }

    @Override
    protected void sendPause() {
        PacketDistributor.sendToServer(new TvControlPayload(pos, TvControlPayload.Action.PAUSE));
    }

    @Override
    protected void sendStop() {
        PacketDistributor.sendToServer(new TvControlPayload(pos, TvControlPayload.Action.STOP));
    }

    @Override
    protected void sendVolume(float volume) {
        // Sends the slider's brightness rather than the block entity's, so a volume change does
        // not revert an unsynced brightness change; before the slider exists, 1.0 is used.
        sendSettings(volume, brightnessSlider != null ? (float) brightnessSlider.current() : 1.0f,
                null, null, null);
    }

    /**
     * Any null argument is filled from the block entity, so each payload carries a complete
     * settings set and only the given field changes. Only volume is capped, at
     * ServerConfig.maxVolume(): with a cap of 1.0, a request of 1.5 is sent as 1.0. Nothing is
     * sent when the device is gone.
     */
    private void sendSettings(@Nullable Float volume,
                              @Nullable Float brightness,
                              @Nullable Boolean loop,
                              @Nullable TvQuality quality,
                              @Nullable TvAccess access) {
        TvBlockEntity tv = tv();
        if (tv == null) return;
        PacketDistributor.sendToServer(new TvSettingsPayload(
                pos,
                volume != null ? Math.min(volume, ServerConfig.maxVolume()) : tv.getVolume(),
                brightness != null ? brightness : tv.getBrightness(),
                loop != null ? loop : tv.isLoop(),
                quality != null ? quality : tv.getQuality(),
                access != null ? access : tv.getAccess()));
    }

    // ---- panel layout extras --------------------------------------------

    @Override
    protected int initExtraRows(int y) {
        TvBlockEntity tv = tv();
        // The y of 0 passed to each widget is a placeholder, because vertical placement happens in
        // relayoutExtra from the stored row values.
        final int x = panelLeft + 10, w = 256;

        // Rendering: brightness + loop
        brightnessRow = y;
        // Range 0.2 to 1.0, labelled as a rounded percentage (0.754 shows 75); moving it sends
        // brightness only.
        brightnessSlider = new ValueSlider(x, 0, w, 20, 0.2, 1.0,
                tv != null ? tv.getBrightness() : 1.0,
                v -> Component.translatable("screen.functionaltvs.brightness",
                        Math.round(v * 100)),
                v -> sendSettings(null, v.floatValue(), null, null, null));
        addRenderableWidget(brightnessSlider);
        y += 24;

        togglesRow = y;
        // Splits the row into two buttons with a 4 px gap: (256 - 4) / 2 = 126, so the quality
        // button starts at x + 130.
        int half = (w - 4) / 2;
        loopButton = CycleButton.onOffBuilder(tv != null && tv.isLoop())
                .create(x, 0, half, 20,
                        Component.translatable("screen.functionaltvs.loop"),
                        (button, value) -> sendSettings(null, null, value, null, null));
        addRenderableWidget(loopButton);
        // The label key is built from the lowercased enum name, and the initial value is AUTO when
        // the device is missing.
        qualityButton = CycleButton.builder((TvQuality q) -> Component.translatable(
                        "screen.functionaltvs.quality." + q.name().toLowerCase()))
                .withValues(TvQuality.values())
                .withInitialValue(tv != null ? tv.getQuality() : TvQuality.AUTO)
                .create(x + half + 4, 0, half, 20,
                        Component.translatable("screen.functionaltvs.quality"),
                        (button, value) -> sendSettings(null, null, null, value, null));
        qualityButton.setTooltip(Tooltip.create(
                Component.translatable("screen.functionaltvs.quality.tooltip")));
        addRenderableWidget(qualityButton);
        y += 24;

        // Permissions
        accessRow = y;
        // Uses half width, alone on its row, and starts at EVERYONE when the device is missing.
        accessButton = CycleButton.builder((TvAccess a) -> Component.translatable(
                        "screen.functionaltvs.access." + a.name().toLowerCase()))
                .withValues(TvAccess.values())
                .withInitialValue(tv != null ? tv.getAccess() : TvAccess.EVERYONE)
                .create(x, 0, half, 20,
                        Component.translatable("screen.functionaltvs.access"),
                        (button, value) -> sendSettings(null, null, null, null, value));
        accessButton.setTooltip(Tooltip.create(
                Component.translatable("screen.functionaltvs.access.tooltip")));
        addRenderableWidget(accessButton);
        y += 24;

        // Size
        sizeRowY = y + 12; // leaves room for the "Size" caption above the inputs
        // Applying the row sends a TvResizePayload with the entered width and height.
        sizeRow = new SizeInputRow(font, x, 0, w,
                tv != null ? tv.getSize() : TvSizes.DEFAULT,
                Component.translatable("screen.functionaltvs.size.resize"),
                size -> PacketDistributor.sendToServer(
                        new TvResizePayload(pos, size.width(), size.height())));
        addRenderableWidget(sizeRow.widthBox());
        addRenderableWidget(sizeRow.heightBox());
        addRenderableWidget(sizeRow.applyButton());
        // Adds the 12 px caption gap plus 32 px for the inputs, and the returned y tells the base
        // class where these rows end.
        y += 12 + 32;
        return y;
    }

    @Override
    protected void relayoutExtra() {
        // Loop and quality share togglesRow, so they stay side by side on the same y.
        brightnessSlider.setY(rowY(brightnessRow));
        loopButton.setY(rowY(togglesRow));
        qualityButton.setY(rowY(togglesRow));
        accessButton.setY(rowY(accessRow));
        sizeRow.setY(rowY(sizeRowY));
    }

    @Override
    protected void onTick() {
        // When the device is gone, the controls keep their last values.
        TvBlockEntity tv = tv();
        if (tv == null) return;

        // keep the controls in sync with the block entity
        brightnessSlider.setCurrent(tv.getBrightness());
        // Each control is set only when it differs from the block entity, so server-side changes
        // show up without reassigning matching values.
        if (loopButton.getValue() != tv.isLoop()) loopButton.setValue(tv.isLoop());
        if (qualityButton.getValue() != tv.getQuality()) qualityButton.setValue(tv.getQuality());
        if (accessButton.getValue() != tv.getAccess()) accessButton.setValue(tv.getAccess());
        sizeRow.tick();

        // access control: only the owner (or an op) may change sharing
        Minecraft mc = Minecraft.getInstance();
        // True when no owner is recorded, when the player is the owner, or when the player has
        // permission level 2; false when there is no player.
        boolean canManage = mc.player != null
                && (tv.getOwner() == null
                || tv.getOwner().equals(mc.player.getUUID())
                || mc.player.hasPermissions(2));
        accessButton.active = canManage;
    }

    @Override
    protected PlaybackStatus localStatus() {
        TvSession s = session();
        // A local session always takes priority over the block entity's view.
        if (s != null) return s.status();
        TvBlockEntity tv = tv();
        // server says playing but nothing is attached locally = we're out of range / unloaded
        return tv != null && tv.hasMedia() && tv.getState() != PlaybackState.STOPPED
                ? PlaybackStatus.IDLE : PlaybackStatus.STOPPED;
    }

    @Override
    protected Component localStatusText() {
        // Uses the same condition as localStatus, so the IDLE case there pairs with the
        // out-of-range text here.
        TvSession s = session();
        if (s != null) return s.statusText();
        TvBlockEntity tv = tv();
        if (tv != null && tv.hasMedia() && tv.getState() != PlaybackState.STOPPED) {
            return Component.translatable("media.functionaltvs.status.out_of_range");
        }
        return Component.translatable("media.functionaltvs.status.stopped");
    }

    @Override
    protected @Nullable String nowPlayingTitle() {
        // Null when there is no session or the session has no player yet.
        TvSession s = session();
        MediaPlayer p = s != null ? s.player() : null;
        return p != null ? p.title() : null;
    }

    @Override
    protected boolean deviceValid() {
        return tv() != null;
    }

    @Override
    protected @Nullable String localErrorKey() {
        // Null unless a session exists and reports an error.
        TvSession s = session();
        return s != null && s.error() != null ? s.error().translationKey() : null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render runs first, so the caption and size row are drawn on top; the caption
        // sits 11 px above the inputs, inside the 12 px gap left in initExtraRows.
        super.render(g, mouseX, mouseY, partialTick);
        // caption for the resize row, drawn right above its widgets
        g.drawString(font, Component.translatable("screen.functionaltvs.size.label"),
                panelLeft + 10, rowY(sizeRowY) - 11, MUTED, false);
        sizeRow.render(g);
    }

    @Override
    protected void renderHeaderExtra(GuiGraphics g) {
        TvBlockEntity tv = tv();
        if (tv == null) return;
        // Starts from the size id and appends the translated owner text after a bullet only when
        // an owner name is stored.
        String info = tv.getSize().id();
        if (!tv.getOwnerName().isEmpty()) {
            info += "  •  " + Component.translatable("screen.functionaltvs.owner",
                    tv.getOwnerName()).getString();
        }
        int w = font.width(info);
        // The text is right-aligned 10 pixels inside the panel width and ends at that margin.
        g.drawString(font, info, panelLeft + PANEL_WIDTH - 10 - w, panelTop + 6, MUTED, false);
    }

    @Override
    protected void renderFooterHint(GuiGraphics g, int x, int y) {
        // Shows playback details only when a local player exists and the server state is not
        // STOPPED; otherwise the translated hint is shown.
        TvSession s = session();
        MediaPlayer p = s != null ? s.player() : null;
        TvBlockEntity tv = tv();
        if (p != null && tv != null && tv.getState() != PlaybackState.STOPPED) {
            long dur = p.durationMs();
            // Blank when the duration is zero or negative (unknown), so no "0:00 / 0:00" is shown.
            String time = dur > 0
                    ? formatTime(p.positionMs()) + " / " + formatTime(dur)
                    : "";
            // Shows width×height for video, "audio" for audio only, and nothing otherwise.
            String res = p.hasVideo()
                    ? p.videoWidth() + "×" + p.videoHeight()
                    : (p.hasAudio() ? "audio" : "");
            // what's actually decoding this stream
            String decoder = p.backendId().isEmpty() ? ""
                    : "ffmpeg".equals(p.backendId()) ? "FFmpeg" : "Java decoder";
            // The trim removes padding from empty outer parts, though an empty middle part keeps
            // its spaces; for example, no duration, an audio-only stream and the ffmpeg backend
            // give "audio   FFmpeg".
            String line = (time + "   " + res + "   " + decoder).trim();
            g.drawString(font, line, x, y, MUTED, false);
        } else {
            g.drawString(font, Component.translatable(
                            "screen.functionaltvs.tv.hint").withStyle(ChatFormatting.DARK_GRAY),
                    x, y, MUTED, false);
        }
    }
}
