/*
 * Reusable width × height input row: two digit-only boxes and an apply button, which the row
 * creates but does not add to any screen, leaving the owner to fetch them through the accessors.
 * Apply parses both boxes, rejects values outside 1..TvSize.MAX_DIMENSION and hands the TvSize to
 * the callback. tick() keeps the button active only while the size also fits the server's
 * configured limits, and render() draws the separator and a caption explaining the current state.
 */
package net.valreren.functionaltvs.client.screen;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.tv.TvSize;

public final class SizeInputRow {
    private static final int BOX_WIDTH = 44;
    private final Font font;
    private final EditBox width;
    private final EditBox height;
    private final Button apply;
    private final int x;
    /**
     * Mutable so that render draws at the position last set through setY.
     */
    private int y;

    public SizeInputRow(Font font, int x, int y, int rowWidth, TvSize initial, Component applyLabel, Consumer<TvSize> onApply) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = new EditBox(font, x, y, BOX_WIDTH, 18, Component.translatable("screen.functionaltvs.size.width"));
        // Placed 14px after the width box; render puts the "×" at x + 48 inside that gap.
        this.height = new EditBox(font, x + BOX_WIDTH + 14, y, BOX_WIDTH, 18,
                Component.translatable("screen.functionaltvs.size.height"));
        for (EditBox box : new EditBox[]{this.width, this.height}) {
            box.setMaxLength(3);
            // Digits only and at most three of them, so parseInt cannot overflow; an empty box
            // still fails to parse and yields an empty result.
            box.setFilter(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        }
        this.width.setValue(Integer.toString(initial.width()));
        this.height.setValue(Integer.toString(initial.height()));
        // E.g. rowWidth 256: 256 - 102 - 6 = 148; never narrower than 50. The button is
        // right-aligned to the row's end.
        int applyWidth = Math.max(50, rowWidth - (BOX_WIDTH * 2 + 14) - 6);
        // The click checks only the 1..MAX_DIMENSION range; the server limit is applied through
        // tick disabling the button.
        this.apply = Button.builder(applyLabel, b -> parsed().ifPresent(onApply))
                .bounds(x + rowWidth - applyWidth, y, applyWidth, 18).build();
    }

    public EditBox widthBox() {
        return width;
    }

    public EditBox heightBox() {
        return height;
    }

    public Button applyButton() {
        return apply;
    }

    public void setY(int y) {
        this.y = y;
        width.setY(y);
        height.setY(y);
        apply.setY(y);
    }

    public void setValue(TvSize size) {
        // Each box is refreshed on its own, so a focused box keeps what the user is typing.
        if (!width.isFocused()) {
            width.setValue(Integer.toString(size.width()));
        }
        if (!height.isFocused()) {
            height.setValue(Integer.toString(size.height()));
        }
    }

    /** The typed size, or empty if either field isn't a number in 1..64. */
    public Optional<TvSize> parsed() {
        try {
            int w = Integer.parseInt(width.getValue().trim());
            int h = Integer.parseInt(height.getValue().trim());
            // E.g. "0" or a value above MAX_DIMENSION gives empty, the same result as a blank box.
            if (w < 1 || h < 1 || w > TvSize.MAX_DIMENSION || h > TvSize.MAX_DIMENSION) {
                return Optional.empty();
            }
            return Optional.of(new TvSize(w, h));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    public boolean withinServerLimit() {
        // False when the text does not parse.
        return parsed().map(s -> s.width() <= ServerConfig.maxTvWidth()
                        && s.height() <= ServerConfig.maxTvHeight())
                .orElse(false);
    }

    public void tick() {
        // Must be called every tick for the button to follow edits and config changes.
        apply.active = withinServerLimit();
    }

    /** Draws the "×" between the boxes and the caption line under them. */
    public void render(GuiGraphics g) {
        g.drawString(font, "×", x + BOX_WIDTH + 4, y + 5, 0xFF8A97A6, false);
        Optional<TvSize> size = parsed();
        Component caption;
        int color;
        // Checked in order: unparsable, then over the server limit, then the normal size and area
        // info.
        if (size.isEmpty()) {
            // The same bound that parsed enforces.
            caption = Component.translatable("screen.functionaltvs.size.invalid", TvSize.MAX_DIMENSION);
            color = 0xFFFF6B6B;
        } else if (!withinServerLimit()) {
            caption = Component.translatable("screen.functionaltvs.size.too_large",
                    ServerConfig.maxTvWidth(), ServerConfig.maxTvHeight());
            color = 0xFFFF6B6B;
        } else {
            TvSize s = size.get();
            caption = Component.translatable("screen.functionaltvs.size.info", s.width(), s.height(),
                    s.area(), ServerConfig.maxTvWidth(), ServerConfig.maxTvHeight())
                    .withStyle(ChatFormatting.GRAY);
            color = 0xFF8A97A6;
        }
        // 22px below the row top, under the 18px-high boxes.
        g.drawString(font, caption, x, y + 22, color, false);
    }
}
