/*
 * Reports which external tools ClientTools has found (yt-dlp, a JS runtime and ffmpeg) and offers
 * buttons that start ClientTools' install. The main button passes false and the ffmpeg button
 * passes true. init asks ClientTools to probe again. Each tick then rewrites button state and
 * labels from the current ToolSet, the install progress and the busy flag, and render draws the
 * same state as status lines plus a progress bar or an error. Closing cancels a running install,
 * clears the stored progress and returns to the parent screen. offersInstall lets other code
 * decide whether an error key should lead the player here.
 */
package net.valreren.functionaltvs.client.screen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.valreren.functionaltvs.client.media.ClientTools;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.tools.ToolInstaller;
import net.valreren.functionaltvs.media.tools.ToolSet;

import org.jetbrains.annotations.Nullable;

/**
 * Guided setup for the externally-built tools, in plain language.
 *
 * <p>Nothing is downloaded until the player presses one of the install buttons.
 */
public final class ToolInstallScreen extends Screen {

    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 236;

    /**
     * May be null, in which case closing hands null to setScreen and leaves no screen open.
     */
    private final @Nullable Screen parent;
    private int panelLeft;
    private int panelTop;

    private Button linkButton;
    private Button ffmpegButton;
    private Button closeButton;

    public ToolInstallScreen(@Nullable Screen parent) {
        super(Component.translatable("screen.functionaltvs.install.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init also runs when the window is resized, so the layout is recomputed and the tools are
        // probed again each time.
        panelLeft = (width - PANEL_WIDTH) / 2;
        panelTop = (height - PANEL_HEIGHT) / 2;

        // The button row is right-aligned along the bottom: Cancel at right - 70, ffmpeg 124
        // pixels further left, and the main install 124 beyond that. With right = panelLeft + 330,
        // the main button starts at panelLeft + 18.
        int by = panelTop + PANEL_HEIGHT - 30;
        int right = panelLeft + PANEL_WIDTH - 10;

        closeButton = Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(right - 70, by, 70, 20).build();

        // Passing true requests the ffmpeg install, not the main tool set.
        ffmpegButton = Button.builder(
                        Component.translatable("screen.functionaltvs.install.ffmpeg.start"),
                        b -> ClientTools.get().install(true))
                .bounds(right - 70 - 6 - 118, by, 118, 20)
                .build();
        ffmpegButton.setTooltip(Tooltip.create(
                Component.translatable("screen.functionaltvs.install.ffmpeg.tooltip")));

        linkButton = Button.builder(
                        Component.translatable("screen.functionaltvs.install.start"),
                        b -> ClientTools.get().install(false))
                .bounds(right - 70 - 6 - 118 - 6 - 118, by, 118, 20)
                .build();

        addRenderableWidget(linkButton);
        addRenderableWidget(ffmpegButton);
        addRenderableWidget(closeButton);

        /* Re-probe so the report is current. */
        ClientTools.get().refresh();
    }

    @Override
    public void tick() {
        super.tick();
        ClientTools tools = ClientTools.get();
        ToolSet set = tools.current();
        ClientTools.InstallProgress p = tools.progress();
        boolean busy = tools.isInstalling();

        // Enabled only when idle and something is still missing. In the label, complete wins over
        // busy, so a finished set reads as done even during an ffmpeg install.
        linkButton.active = !busy && !set.complete();
        linkButton.setMessage(Component.translatable(set.complete()
                ? "screen.functionaltvs.install.done_button"
                : (busy ? "screen.functionaltvs.install.working"
                : "screen.functionaltvs.install.start")));

        // Hidden where ToolInstaller cannot fetch ffmpeg; render then switches to the
        // manual-install wording.
        boolean canFfmpeg = ToolInstaller.canInstallFfmpeg();
        ffmpegButton.visible = canFfmpeg;
        ffmpegButton.active = canFfmpeg && !busy && !set.hasFfmpeg();
        ffmpegButton.setMessage(Component.translatable(set.hasFfmpeg()
                ? "screen.functionaltvs.install.done_button"
                : (busy ? "screen.functionaltvs.install.working"
                : "screen.functionaltvs.install.ffmpeg.start")));

        // While an install runs, this button reads as cancel-install and clicking it goes through
        // onClose, which cancels. After a finished install it reads Done.
        closeButton.setMessage(Component.translatable(busy
                ? "screen.functionaltvs.install.cancel"
                : (p != null && p.finished() ? "gui.done" : "gui.cancel")));
    }

    @Override
    public void onClose() {
        ClientTools tools = ClientTools.get();
        // Cancels first, then clears progress so that reopening the screen does not show a stale
        // bar or error.
        if (tools.isInstalling()) tools.cancelInstall();
        tools.clearProgress();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Called explicitly because this class's own renderBackground override is empty.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xF0141A22);
        g.renderOutline(panelLeft, panelTop, PANEL_WIDTH, PANEL_HEIGHT, 0xFF3A4A5C);
        g.fill(panelLeft + 1, panelTop + 1, panelLeft + PANEL_WIDTH - 1, panelTop + 20, 0xFF1C2631);
        g.drawString(font, title, panelLeft + 10, panelTop + 6, 0xFFE6EDF3, false);

        ClientTools tools = ClientTools.get();
        ToolSet set = tools.current();

        int x = panelLeft + 10;
        int y = panelTop + 26;
        int maxWidth = PANEL_WIDTH - 20;

        // y is a running cursor. drawWrapped returns the position below its last line, and single
        // status lines advance 11 pixels.
        y = drawWrapped(g, Component.translatable("screen.functionaltvs.install.intro"),
                x, y, maxWidth, 0xFFE6EDF3);
        y += 3;

        /* ── What is here, what is missing ──────────────────────────────── */
        g.drawString(font,
                Component.translatable("screen.functionaltvs.install.ytdlp",
                        statusOf(set.hasYtDlp())).withStyle(set.hasYtDlp()
                        ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                x, y, 0xFFE6EDF3, false);
        y += 11;

        // When a runtime is present, its name is shown instead of the generic found text.
        g.drawString(font,
                Component.translatable("screen.functionaltvs.install.runtime",
                        set.hasJsRuntime()
                                ? set.jsRuntime().name()
                                : statusOf(false)).withStyle(set.hasJsRuntime()
                        ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                x, y, 0xFFE6EDF3, false);
        y += 11;

        /* Explain what is still missing. */
        if (!set.complete()) {
            // Only drawn while something is missing, so the lines below move up once all tools are
            // present.
            y = drawWrapped(g,
                    Component.translatable("screen.functionaltvs.install.what", tools.describeMissing())
                            .withStyle(ChatFormatting.GRAY),
                    x, y, maxWidth, 0xFF8A97A6);
        }
        y += 5;

        /* Divider before the ffmpeg section. */
        int rule = 0xFF3A4A5C;
        // A one-pixel rule across the inner width.
        g.fill(x, y, x + maxWidth, y + 1, rule);
        y += 5;

        /* ── ffmpeg ─────────────────────────────────────────────────────── */
        String ffmpegIntro = ToolInstaller.canInstallFfmpeg()
                ? "screen.functionaltvs.install.ffmpeg.intro"
                : "screen.functionaltvs.install.ffmpeg.intro_manual";
        // The wording depends on whether this platform supports the automatic ffmpeg install.
        y = drawWrapped(g, Component.translatable(ffmpegIntro), x, y, maxWidth, 0xFFE6EDF3);
        y += 3;

        Component ffmpegStatus;
        ChatFormatting ffmpegColor;
        // There are three cases. Found and enabled shows the path, green and trimmed to 190
        // pixels. Found but switched off in the config shows the disabled text in yellow. Not
        // found shows the missing text.
        if (set.hasFfmpeg()) {
            /* Say WHY it isn't being used, so switching the toggle off doesn't
             * read as the installer being broken. */
            ffmpegStatus = Component.literal(ClientConfig.useFfmpeg()
                    ? shorten(set.ffmpeg().toString(), maxWidth - 130)
                    : Component.translatable("screen.functionaltvs.install.ffmpeg.disabled").getString());
            ffmpegColor = ClientConfig.useFfmpeg() ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
        } else {
            ffmpegStatus = statusOf(false);
            ffmpegColor = ChatFormatting.YELLOW;
        }
        g.drawString(font,
                Component.translatable("screen.functionaltvs.install.ffmpeg", ffmpegStatus)
                        .withStyle(ffmpegColor),
                x, y, 0xFFE6EDF3, false);
        y += 11;
        g.drawString(font,
                Component.translatable("screen.functionaltvs.install.where",
                        ClientTools.toolsDir().toString()).withStyle(ChatFormatting.DARK_GRAY),
                x, y, 0xFF8A97A6, false);

        /* ── Progress ──────────────────────────────────────────────────── */
        ClientTools.InstallProgress p = tools.progress();
        // The bar sits 56 pixels above the panel's bottom, so an error of up to two 10-pixel lines
        // or a bar plus label fits above the button row at 30 pixels from the bottom.
        int barY = panelTop + PANEL_HEIGHT - 56;
        if (p != null) {
            if (p.error() != null) {
                /* The error is translated by key and shown on at most two lines. */
                MediaException e = p.error();
                // The error carries its own translation key and arguments, which are expanded
                // here.
                Component err = Component.translatable(e.translationKey(), e.args().toArray());
                List<FormattedCharSequence> lines = font.split(err, maxWidth);
                int ey = barY;
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    g.drawString(font, lines.get(i), x, ey, 0xFFFF6B6B, false);
                    ey += 10;
                }
            } else {
                g.fill(x, barY, x + maxWidth, barY + 10, 0xFF0E141B);
                // For example, with maxWidth 320 and a fraction of 0.25, the bar is 80 pixels
                // wide. A finished install always draws full width.
                int fill = (int) (maxWidth * (p.finished() ? 1f : p.fraction()));
                g.fill(x, barY, x + fill, barY + 10,
                        p.finished() ? 0xFF3FBF7F : 0xFF58C4FF);

                // When finished, this says whether everything or only part is now present.
                // Otherwise it shows the phase key's text, whole megabytes from integer division
                // (15,728,640 bytes gives 15), and any detail text.
                String label = p.finished()
                        ? Component.translatable(set.complete()
                                ? "screen.functionaltvs.install.finished"
                                : "screen.functionaltvs.install.partial").getString()
                        : Component.translatable("screen.functionaltvs.install.phase." + p.phaseKey()).getString()
                        + (p.total() > 0
                        ? String.format("  %d / %d MB", p.done() / (1024 * 1024), p.total() / (1024 * 1024))
                        : "")
                        + (p.detail().isEmpty() ? "" : "  " + p.detail());
                g.drawString(font, font.plainSubstrByWidth(label, maxWidth),
                        x, barY + 13, 0xFF8A97A6, false);
            }
        } else if (set.complete() && set.hasFfmpeg()) {
            // Without any progress, this line appears only when every tool, including ffmpeg, is
            // present.
            g.drawString(font,
                    Component.translatable("screen.functionaltvs.install.ready")
                            .withStyle(ChatFormatting.GREEN),
                    x, barY, 0xFF7BE495, false);
        }

        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn at the start of render, below the panel; the base render's own call would cover it.
    }

    /* ── Rendering helpers ─────────────────────────────────────────────── */

    private int drawWrapped(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) {
        // Each wrapped line takes 10 pixels, and the returned y is where the next block starts.
        for (FormattedCharSequence line : font.split(text, maxWidth)) {
            g.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /** Keeps a long path from running off the panel by trimming it from the start. */
    private String shorten(String path, int maxWidth) {
        // Drops characters from the front until the ellipsis plus the rest fits. It stops once
        // four characters remain, so the end of the path always shows.
        if (font.width(path) <= maxWidth) return path;
        String tail = path;
        while (tail.length() > 4 && font.width("\u2026" + tail) > maxWidth) tail = tail.substring(1);
        return "\u2026" + tail;
    }

    /**
     * Maps presence to the translated found or missing text used by every status line.
     */
    private static Component statusOf(boolean present) {
        return Component.translatable(present
                ? "screen.functionaltvs.install.found"
                : "screen.functionaltvs.install.missing");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Whether an error key is one this screen can help with. */
    public static boolean offersInstall(@Nullable String errorKey) {
        // Matches by suffix, so a key under any prefix qualifies; null returns false.
        return errorKey != null && (
                errorKey.endsWith("platform_needs_tools")
                        || errorKey.endsWith("needs_js_runtime")
                        || errorKey.endsWith("resolver_missing"));
    }
}
