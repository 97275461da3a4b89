package net.valreren.functionaltvs.client.screen;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.valreren.functionaltvs.client.media.ClientTools;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The shared controls page of a media device: URL + Load, transport, volume, status and the
 * install button for the external tools. Subclasses add their own rows. Fixed pixel sizes — the
 * GUI scales them automatically.
 */
public abstract class MediaDeviceScreen extends Screen {
    /**
     * Every row width and x offset below is derived from this fixed width, and the GUI scale takes
     * care of screen size.
     */
    protected static final int PANEL_WIDTH = 276;
    protected static final int ROW_HEIGHT = 22;

    /**
     * Colours are ARGB; the 0xF0 alpha leaves the panel slightly see-through.
     */
    protected static final int PANEL_BG = 0xF0141A22;
    protected static final int PANEL_BORDER = 0xFF3A4A5C;
    protected static final int ACCENT = 0xFF58C4FF;
    protected static final int TEXT = 0xFFE6EDF3;
    protected static final int MUTED = 0xFF8A97A6;
    protected static final int ERROR = 0xFFFF6B6B;
    protected static final int OK = 0xFF7BE495;

    protected int panelLeft;
    protected int panelTop;
    protected int panelHeight = 200;

    protected EditBox urlBox;
    protected Button loadButton;
    protected Button playButton;
    protected Button pauseButton;
    protected Button stopButton;
    protected ValueSlider volumeSlider;
    protected Button installButton;
    /** What the install button currently offers: true for the link tools, false for FFmpeg. */
    private boolean installButtonForLinks = true;
    @Nullable
    private Component feedback;
    private boolean feedbackError;
    private long feedbackUntil;

    protected MediaDeviceScreen(Component title) {
        super(title);
    }

    // --- device hooks ---

    protected abstract String currentUrl();

    protected abstract float currentVolume();

    protected abstract void sendLoad(String url);

    protected abstract void sendPlay();

    protected abstract void sendPause();

    protected abstract void sendStop();

    protected abstract void sendVolume(float volume);

    /** Adds the device's own rows at relative y; returns the next y. */
    protected abstract int initExtraRows(int relativeY);

    /** Re-places the extra rows after the panel height is known and the page is re-laid out. */
    protected abstract void relayoutExtra();

    protected abstract PlaybackStatus localStatus();

    protected abstract Component localStatusText();

    @Nullable
    protected abstract String nowPlayingTitle();

    /** The device is gone (block broken / item lost) → the screen closes itself. */
    protected abstract boolean deviceValid();

    /** Translation key of the local playback error, if any — feeds the install-offer logic. */
    @Nullable
    protected abstract String localErrorKey();

    // --- lifecycle ---

    @Override
    protected void init() {
        panelLeft = (width - PANEL_WIDTH) / 2;
        int inner = PANEL_WIDTH - 20;

        // Widgets are built at y 0 because panelTop depends on panelHeight, which is only known
        // once initExtraRows has run.
        int y = 0; // the real rows are placed by relayout()
        // --- URL row: [ URL field ] [ Load ] ---
        urlBox = new EditBox(font, panelLeft + 10, y, inner - 56, 18,
                Component.translatable("screen.functionaltvs.url"));
        // The limit also caps what sendLoad can send.
        urlBox.setMaxLength(1024);
        urlBox.setHint(Component.translatable("screen.functionaltvs.url.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        urlBox.setValue(currentUrl());
        addRenderableWidget(urlBox);

        loadButton = Button.builder(Component.translatable("screen.functionaltvs.load"), b -> load())
                .bounds(panelLeft + PANEL_WIDTH - 10 - 50, y, 50, 18)
                .build();
        loadButton.setTooltip(Tooltip.create(Component.translatable("screen.functionaltvs.load.tooltip")));
        addRenderableWidget(loadButton);

        // --- transport row: Play / Pause / Stop ---
        int thirdWidth = (inner - 8) / 3;
        playButton = Button.builder(Component.translatable("screen.functionaltvs.play"), b -> sendPlay())
                .bounds(panelLeft + 10, y, thirdWidth, 20).build();
        pauseButton = Button.builder(Component.translatable("screen.functionaltvs.pause"), b -> sendPause())
                .bounds(panelLeft + 10 + thirdWidth + 4, y, thirdWidth, 20).build();
        stopButton = Button.builder(Component.translatable("screen.functionaltvs.stop"), b -> sendStop())
                .bounds(panelLeft + 10 + 2 * (thirdWidth + 4), y, thirdWidth, 20).build();
        addRenderableWidget(playButton);
        addRenderableWidget(pauseButton);
        addRenderableWidget(stopButton);

        // --- volume ---
        volumeSlider = new ValueSlider(panelLeft + 10, y, inner, 20, 0.0, 1.0, currentVolume(),
                value -> Component.translatable("screen.functionaltvs.volume",
                        Math.round(value * 100)),
                value -> sendVolume(value.floatValue()));
        addRenderableWidget(volumeSlider);

        // --- install button: one place to fetch the tools (visibility decided per tick) ---
        installButton = Button.builder(Component.translatable("screen.functionaltvs.install.button"),
                        b -> minecraft.setScreen(new ToolInstallScreen(this)))
                .bounds(panelLeft + PANEL_WIDTH - 10 - 120, y, 120, 16).build();
        installButton.setTooltip(Tooltip.create(
                Component.translatable("screen.functionaltvs.install.button.tooltip")));
        installButton.visible = false;
        addRenderableWidget(installButton);

        // --- device-specific rows, below the volume slider ---
        int extraEnd = initExtraRows(98);

        // --- height & placement ---
        // Gap, the three info lines (status, now playing, feedback/hint) and the bottom margin.
        panelHeight = extraEnd + 12 + 33 + 10;
        panelTop = (height - panelHeight) / 2;
        relayout();

        setInitialFocus(urlBox);
    }

    private void relayout() {
        int y = panelTop + 28;
        urlBox.setY(y);
        loadButton.setY(y);
        y += ROW_HEIGHT;
        playButton.setY(y);
        pauseButton.setY(y);
        stopButton.setY(y);
        y += ROW_HEIGHT + 2;
        volumeSlider.setY(y);
        // Sits on the third info line (bottom - 10 - 11, raised 3 px), which is why render hides
        // the footer hint while the button shows.
        installButton.setY(panelTop + panelHeight - 10 - 11 - 3);
        relayoutExtra();
    }

    protected int rowY(int relativeY) {
        return panelTop + relativeY;
    }

    protected void load() {
        String url = urlBox.getValue().trim();
        sendLoad(url);
    }

    @Override
    public void tick() {
        super.tick();
        if (!deviceValid()) {
            onClose();
            return;
        }
        // Only refill an empty, unfocused URL field so the user's typing is never overwritten.
        if (!urlBox.isFocused() && !urlBox.getValue().equals(currentUrl()) && urlBox.getValue().isEmpty()) {
            urlBox.setValue(currentUrl());
        }
        // Runs every tick, so the slider follows volume changes that are synced from elsewhere.
        volumeSlider.setCurrent(currentVolume());

        PlaybackStatus status = localStatus();
        // Pause is only allowed while something is actually playing or buffering.
        pauseButton.active = status == PlaybackStatus.PLAYING || status == PlaybackStatus.BUFFERING;
        loadButton.active = !urlBox.getValue().isBlank();

        // The install button is offered either for links (tools incomplete and the link or the
        // error asks for them) or, failing that, for FFmpeg when it is enabled but missing.
        ClientTools tools = ClientTools.get();
        boolean toolsProblem = !tools.current().complete();
        boolean platformUrl = looksLikePlatformLink(urlBox.getValue());
        boolean forLinks = toolsProblem && (ToolInstallScreen.offersInstall(localErrorKey()) || platformUrl);
        // The link offer takes priority; the FFmpeg offer only shows when the link offer does not.
        boolean forQuality = !forLinks && ClientConfig.useFfmpeg() && tools.ffmpeg() == null;
        installButton.visible = forLinks || forQuality;
        // The tooltip is only rebuilt on a change while visible, not every tick; the label below
        // is cheap and is set each tick.
        if (installButton.visible && forLinks != installButtonForLinks) {
            installButtonForLinks = forLinks;
            installButton.setTooltip(Tooltip.create(Component.translatable(forLinks
                    ? "screen.functionaltvs.install.button.tooltip"
                    : "screen.functionaltvs.install.ffmpeg.button.tooltip")));
        }
        installButton.setMessage(Component.translatable(
                tools.isInstalling() ? "screen.functionaltvs.install.working"
                        : forLinks ? "screen.functionaltvs.install.button"
                        : "screen.functionaltvs.install.ffmpeg.button"));

        // Runs last and only while the device is valid, so subclasses can rely on data being
        // present.
        onTick();
    }

    /** Whether the text looks like a link to a known video platform. */
    private static boolean looksLikePlatformLink(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        // A plain substring test, so a text that only mentions a domain (for example "x.com/"
        // inside another host name) also counts.
        return t.contains("youtube.com/") || t.contains("youtu.be/") || t.contains("tiktok.com/")
                || t.contains("instagram.com/") || t.contains("twitter.com/") || t.contains("x.com/")
                || t.contains("reddit.com/") || t.contains("vimeo.com/") || t.contains("twitch.tv/");
    }

    protected void onTick() {}

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter and keypad Enter are consumed only while the URL field has focus.
        if (urlBox.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            load();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the screen is open, so playback and the
        // tick-driven sync go on.
        return false;
    }

    public void setFeedback(Component text, boolean error) {
        this.feedback = text;
        this.feedbackError = error;
        // The message shows for 6 s, wall-clock, and is checked in render.
        this.feedbackUntil = System.currentTimeMillis() + 6000;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Panel.
        int right = panelLeft + PANEL_WIDTH;
        int bottom = panelTop + panelHeight;
        g.fill(panelLeft, panelTop, right, bottom, PANEL_BG);
        g.renderOutline(panelLeft, panelTop, PANEL_WIDTH, panelHeight, PANEL_BORDER);

        // Header.
        g.fill(panelLeft + 1, panelTop + 1, right - 1, panelTop + 20, 0xFF1C2631);
        g.drawString(font, title, panelLeft + 10, panelTop + 6, TEXT, false);
        renderHeaderExtra(g);

        // The first of the three info lines that init reserved above the bottom margin.
        int infoY = bottom - 10 - 33;
        int x = panelLeft + 10;
        int maxWidth = PANEL_WIDTH - 20;
        // --- status line ---
        Component statusText = localStatusText();
        int color = switch (localStatus()) {
            case PLAYING -> OK;
            case ERROR -> ERROR;
            case LOADING, BUFFERING -> ACCENT;
            default -> TEXT;
        };
        g.drawString(font, Component.translatable("screen.functionaltvs.status")
                .withStyle(ChatFormatting.GRAY), x, infoY, MUTED, false);
        drawClipped(g, statusText, x + 48, infoY, maxWidth - 48, color);
        infoY += 11;

        // --- now playing (the title, or the URL as fallback) ---
        String title = nowPlayingTitle();
        String shown = title != null ? title : currentUrl();
        // With no title and an empty URL the line is left blank, but its height is still kept.
        if (shown != null && !shown.isEmpty()) {
            g.drawString(font, Component.translatable("screen.functionaltvs.now_playing"),
                    x, infoY, MUTED, false);
            g.drawString(font, font.plainSubstrByWidth(shown, maxWidth - 72),
                    x + 72, infoY, TEXT, false);
        }
        infoY += 11;

        // Feedback line, else the key hint (suppressed while the install button owns the bottom row).
        if (feedback != null && System.currentTimeMillis() < feedbackUntil) {
            drawClipped(g, feedback, x, infoY, maxWidth, feedbackError ? ERROR : OK);
        } else if (!installButton.visible) {
            renderFooterHint(g, x, infoY);
        }

        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn at the start of render, below the panel; the base render's own call would cover it.
    }

    protected void renderHeaderExtra(GuiGraphics g) {}

    /** Draws text clipped to a width, in visual order. */
    protected void drawClipped(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) {
        // Clipped before reordering so the cut happens in logical order; the visual order then
        // fixes right-to-left text.
        g.drawString(font, Language.getInstance().getVisualOrder(font.substrByWidth(text, maxWidth)),
                x, y, color, false);
    }

    protected void renderFooterHint(GuiGraphics g, int x, int y) {}

    /** ms → m:ss / h:mm:ss; negative values show as --:--. */
    protected static String formatTime(long ms) {
        if (ms < 0) {
            return "--:--";
        }
        // Integer division floors the value: 3,725,000 ms is 3725 s, which shows as "1:02:05".
        long s = ms / 1000;
        long m = s / 60;
        long h = m / 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m % 60, s % 60);
        }
        return String.format("%d:%02d", m, s % 60);
    }
}
