/*
 * Shows a non-pausing panel for the speaker block at one fixed position. Its buttons and slider
 * send SpeakerControlPayload packets to the server: link to the nearest source, unlink, or set the
 * volume. The block entity is looked up again from the client world on every tick and render
 * instead of being cached. That keeps the unlink button, the slider and the status line matched to
 * the world, and it closes the screen once the block is gone. setFeedback posts a server answer
 * that briefly takes the hint line's place.
 */
package net.valreren.functionaltvs.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.network.SpeakerControlPayload;

import org.jetbrains.annotations.Nullable;

/** The speaker's panel. */
public final class SpeakerScreen extends Screen {

    private static final int PANEL_WIDTH = 276;
    private static final int PANEL_HEIGHT = 128;

    private final BlockPos pos;
    private int panelLeft;
    private int panelTop;

    private Button linkButton;
    private Button unlinkButton;
    private ValueSlider volume;

    /** The server's answer to the last action, shown for five seconds. */
    private @Nullable Component feedback;
    private boolean feedbackError;
    private long feedbackUntil;

    public SpeakerScreen(BlockPos pos) {
        super(Component.translatable("screen.functionaltvs.speaker.title"));
        this.pos = pos;
    }

    /**
     * Returns null while no level is loaded or when the block at pos is not a SpeakerBlockEntity,
     * so every caller must handle null.
     */
    private @Nullable SpeakerBlockEntity speaker() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof SpeakerBlockEntity be ? be : null;
    }

    @Override
    protected void init() {
        // Centres the fixed-size panel with integer division; a 427-pixel-wide window gives
        // panelLeft (427 - 276) / 2 = 75.
        panelLeft = (width - PANEL_WIDTH) / 2;
        panelTop = (height - PANEL_HEIGHT) / 2;

        int x = panelLeft + 10;
        int inner = PANEL_WIDTH - 20;
        // Splits the 256-pixel inner width into two 126-pixel buttons with a 4-pixel gap: (256 -
        // 4) / 2 = 126.
        int half = (inner - 4) / 2;

        SpeakerBlockEntity be = speaker();

        // Both button actions send 0f as the float argument; only the slider passes a real value.
        linkButton = Button.builder(
                        Component.translatable("screen.functionaltvs.speaker.link_nearest"),
                        b -> PacketDistributor.sendToServer(new SpeakerControlPayload(pos, SpeakerControlPayload.Action.LINK_NEAREST, 0f)))
                .bounds(x, panelTop + 46, half, 20)
                .build();

        unlinkButton = Button.builder(
                        Component.translatable("screen.functionaltvs.speaker.unlink"),
                        b -> PacketDistributor.sendToServer(new SpeakerControlPayload(pos, SpeakerControlPayload.Action.UNLINK, 0f)))
                .bounds(x + half + 4, panelTop + 46, half, 20)
                .build();

        // The range is 0 to 1 and the slider starts at the block's volume, or 1.0 if the block
        // entity is not found yet. The label shows a rounded percentage, so 0.375 gives
        // Math.round(37.5) = 38. Each change sends SET_VOLUME with the value as a float.
        volume = new ValueSlider(
                x, panelTop + 72, inner, 20,
                0, 1,
                be != null ? be.getVolume() : 1.0,
                v -> Component.translatable("screen.functionaltvs.speaker.volume",
                        Math.round(v * 100.0)),
                v -> PacketDistributor.sendToServer(
                        new SpeakerControlPayload(pos, SpeakerControlPayload.Action.SET_VOLUME, v.floatValue())));

        addRenderableWidget(linkButton);
        addRenderableWidget(unlinkButton);
        addRenderableWidget(volume);

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(panelLeft + PANEL_WIDTH - 70, panelTop + PANEL_HEIGHT - 28, 60, 20)
                .build());
    }

    /**
     * A new call replaces any earlier message and restarts the five-second window, measured in
     * wall-clock milliseconds that render compares against.
     */
    public void setFeedback(Component text, boolean error) {
        this.feedback = text;
        this.feedbackError = error;
        this.feedbackUntil = System.currentTimeMillis() + 5000L;
    }

    @Override
    public void tick() {
        super.tick();
        SpeakerBlockEntity be = speaker();
        // Closes the screen once the block is broken or unloaded, because every control depends on
        // it.
        if (be == null) {
            onClose();
            return;
        }
        // Unlink is clickable only while the block reports a link.
        unlinkButton.active = be.isLinked();
        /* Track changes made elsewhere. */
        volume.setCurrent(be.getVolume());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Called explicitly because this class's own renderBackground override is empty.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xF0141A22);
        g.renderOutline(panelLeft, panelTop, PANEL_WIDTH, PANEL_HEIGHT, 0xFF3A4A5C);
        g.fill(panelLeft + 1, panelTop + 1, panelLeft + PANEL_WIDTH - 1, panelTop + 20, 0xFF1C2631);

        g.drawString(font, this.title, panelLeft + 10, panelTop + 6, 0xFFE6EDF3, false);

        /* The live state of the speaker, from the world itself. */
        SpeakerBlockEntity be = speaker();
        Component status;
        int statusColor;
        // A non-null source means linked; its coordinates fill the translated line, which is
        // trimmed to the 256-pixel inner width.
        if (be != null && be.getSource() != null) {
            BlockPos src = be.getSource();
            status = Component.translatable("screen.functionaltvs.speaker.linked",
                    src.getX(), src.getY(), src.getZ());
            statusColor = 0xFF7BE495;
        } else {
            status = Component.translatable("screen.functionaltvs.speaker.unlinked");
            statusColor = 0xFF8A97A6;
        }
        g.drawString(font, font.plainSubstrByWidth(status.getString(), PANEL_WIDTH - 20),
                panelLeft + 10, panelTop + 28, statusColor, false);

        /* Feedback replaces the hint in the same place, so the panel never grows. */
        int hintY = panelTop + PANEL_HEIGHT - 28 + 6;
        // Text is trimmed to 186 pixels so it ends before the Done button, which sits on the same
        // row starting 206 pixels in.
        if (feedback != null && System.currentTimeMillis() < feedbackUntil) {
            g.drawString(font, font.plainSubstrByWidth(feedback.getString(), PANEL_WIDTH - 90),
                    panelLeft + 10, hintY, feedbackError ? 0xFFFF6B6B : 0xFF7BE495, false);
        } else {
            g.drawString(font,
                    font.plainSubstrByWidth(
                            Component.translatable("screen.functionaltvs.speaker.hint").getString(),
                            PANEL_WIDTH - 90),
                    panelLeft + 10, hintY, 0xFF8A97A6, false);
        }

        // Draws the widgets last, on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn at the start of render, below the panel; the base render's own call would cover it.
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
