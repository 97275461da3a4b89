// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typed characters go in at the cursor if the result passes the filter and fits. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = s -> true;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursor = value.length();
        }
    }

    public String getValue() {
        return value;
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    public void insertText(String text) {
        String inserted = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        String result = value.substring(0, cursor) + inserted + value.substring(cursor);
        if (filter.test(result)) {
            value = result;
            cursor += inserted.length();
        }
    }

    private void edit(String result, int newCursor) {
        if (filter.test(result)) {
            value = result;
            cursor = newCursor;
        }
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') {
            return false;
        }
        if (active) {
            insertText(String.valueOf(c));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (active && cursor > 0) {
                    edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (active && cursor < value.length()) {
                    edit(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            // Copy, paste, cut, select-all, word jumps and Shift selection are not handled here,
            // unlike Minecraft's field, which has a selection and supports them.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The cursor stays where it was, while Minecraft moves it to the clicked character.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click anywhere in the field takes it, active or not (focus comes from the screen).
        return visible && button == 0 && mouseX >= getX() && mouseY >= getY()
                && mouseX < getX() + width && mouseY < getY() + height;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070, true);
        } else {
            // No cursor is drawn and the text never scrolls, so only what fits from the start
            // shows; Minecraft's field draws the cursor and scrolls to keep it in view.
            g.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, getY() + (height - 8) / 2,
                    0xFFE0E0E0, true);
        }
    }
}
