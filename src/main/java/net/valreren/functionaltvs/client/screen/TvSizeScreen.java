/*
 * Screen that sets the size stored on the TV item held in one hand, starting from the size read
 * off that item. A SizeInputRow and one button per preset edit the size, and committing it by the
 * apply button or Enter sends a TvItemSizePayload. apply schedules a close 150 ms later, which
 * tick carries out, and tick closes the screen at once when the hand no longer holds a TvItem. The
 * game is not paused while the screen is open.
 */
package net.valreren.functionaltvs.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.network.TvItemSizePayload;
import net.valreren.functionaltvs.tv.TvSize;
import net.valreren.functionaltvs.tv.TvSizes;
import org.lwjgl.glfw.GLFW;

/**
 * Size configurator for the TV placement item. Free width/height inputs
 * plus presets; click/enter to commit. Closes shortly after committing,
 * and automatically when the held item is no longer a TV item.
 */
public final class TvSizeScreen extends Screen {

    /**
     * Every widget and label position is an offset from the centred panel of this fixed size.
     */
    private static final int PANEL_WIDTH = 276;
    private static final int PANEL_HEIGHT = 150;

    private final InteractionHand hand;

    private int panelLeft;
    private int panelTop;

    private SizeInputRow row;
    /**
     * -1 means no close is scheduled; apply sets a wall-clock deadline in milliseconds.
     */
    private long closeAt = -1;

    public TvSizeScreen(InteractionHand hand) {
        super(Component.translatable("screen.functionaltvs.size.title"));
        this.hand = hand;
    }

    /**
     * Gives ItemStack.EMPTY when there is no player, which tick treats as no longer holding a TV
     * item.
     */
    private ItemStack stack() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getItemInHand(hand) : ItemStack.EMPTY;
    }

    @Override
    protected void init() {
        // Centres the panel; for example, a screen width of 400 gives a left edge of (400 - 276) /
        // 2 = 62.
        panelLeft = (width - PANEL_WIDTH) / 2;
        panelTop = (height - PANEL_HEIGHT) / 2;
        final int x = panelLeft + 10, w = PANEL_WIDTH - 20;

        TvSize current = TvItem.sizeOf(stack());

        row = new SizeInputRow(font, x, panelTop + 46, w, current,
                Component.translatable("screen.functionaltvs.size.apply"),
                this::apply);
        addRenderableWidget(row.widthBox());
        addRenderableWidget(row.heightBox());
        addRenderableWidget(row.applyButton());

        // presets: spread across the full width
        int perRow = TvSizes.PRESETS.size();
        // Presets share the full width with 4 px gaps; with w = 256 and four presets, each button
        // is (256 - 12) / 4 = 61 px wide.
        int bw = (w - 4 * (perRow - 1)) / perRow;
        int py = panelTop + 92;
        for (int i = 0; i < perRow; i++) {
            TvSize preset = TvSizes.PRESETS.get(i);
            addRenderableWidget(Button.builder(
                            Component.literal(preset.width() + "×" + preset.height()),
                            b -> row.setValue(preset))
                    .bounds(x + i * (bw + 4), py, bw, 20)
                    .build());
        }

        // Closes without applying whatever is typed in the inputs.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(panelLeft + PANEL_WIDTH - 70, panelTop + PANEL_HEIGHT - 28, 60, 20)
                .build());

        setInitialFocus(row.widthBox());
    }

    private void apply(TvSize size) {
        PacketDistributor.sendToServer(new TvItemSizePayload(
                hand, size.width(), size.height()));
        // close shortly after sending
        closeAt = System.currentTimeMillis() + 150;
    }

    @Override
    public void tick() {
        super.tick();
        // Checked before row.tick, so the screen closes as soon as the held item changes.
        if (!(stack().getItem() instanceof TvItem)) {
            onClose();
            return;
        }
        row.tick();
        // The closeAt > 0 test skips the -1 "not scheduled" value.
        if (closeAt > 0 && System.currentTimeMillis() >= closeAt) {
            onClose();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter commits only while a size box has focus; unparsable input is consumed without
        // sending, and other keys go to the base screen.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (row.widthBox().isFocused() || row.heightBox().isFocused()) {
                row.parsed().ifPresent(this::apply);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the background explicitly because this class's own renderBackground override does
        // nothing; the panel fill, outline and header bar are then layered on top.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xF0141A22);
        g.renderOutline(panelLeft, panelTop, PANEL_WIDTH, PANEL_HEIGHT, 0xFF3A4A5C);
        g.fill(panelLeft + 1, panelTop + 1, panelLeft + PANEL_WIDTH - 1, panelTop + 20, 0xFF1C2631);
        g.drawString(font, title, panelLeft + 10, panelTop + 6, 0xFFE6EDF3, false);

        g.drawString(font, Component.translatable("screen.functionaltvs.size.hint")
                        .withStyle(ChatFormatting.GRAY),
                panelLeft + 10, panelTop + 28, 0xFF8A97A6, false);

        row.render(g);
        g.drawString(font, Component.translatable("screen.functionaltvs.size.presets"),
                panelLeft + 10, panelTop + 82, 0xFF8A97A6, false);

        // Runs last so the widgets are drawn above the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn at the start of render, below the panel; the base render's own call would cover it.
    }
}
