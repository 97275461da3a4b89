// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A full-window page of widgets. A mouse press gives the focus to the first widget under the mouse
 * that takes the press; keys and typed characters go to the focused widget (Escape closes, Tab moves the focus).
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    @Nullable
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Lays the screen out for a window of width x height GUI pixels. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return children;
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    public void setFocused(@Nullable AbstractWidget widget) {
        if (focused != null && focused != widget) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    /** Draws the background first, then the widgets. */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }

    /** Dims and blurs what lies behind the screen, so what this frame drew before can no longer be read. */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // This stub only drops the text drawn so far this frame; Minecraft draws a dimmed, blurred
        // backdrop instead.
        g.texts().clear();
    }

    /** The press moves the focus to the widget under the mouse first, then the widget handles it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        AbstractWidget previous = focused;
        for (AbstractWidget widget : children) {
            if (!widget.visible || mouseX < widget.getX() || mouseY < widget.getY()
                    || mouseX >= widget.getX() + widget.getWidth() || mouseY >= widget.getY() + widget.getHeight()) {
                continue;
            }
            // Minecraft focuses a widget only after it takes the press; this stub focuses it first
            // and puts the previous focus back if it declines.
            setFocused(widget);
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                dragging = button == 0;
                return true;
            }
            setFocused(previous);
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return dragging && focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging && focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            List<AbstractWidget> usable = children.stream().filter(AbstractWidget::isActive).toList();
            if (!usable.isEmpty()) {
                setFocused(usable.get((usable.indexOf(focused) + 1) % usable.size()));
            }
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }
}
