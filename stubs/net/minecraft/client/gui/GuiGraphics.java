// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Draws no pixels; keeps the text drawn this frame with its place, so one can read what a screen shows. */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}

    private final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        texts.add(new Text(text, x, y, color));
        // The end x has no extra pixel for the shadow, which the game's drawString adds.
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public List<Text> texts() {
        return texts;
    }

    /** The text drawn, one line per y from the top, pieces on a line joined left to right by a space. */
    public List<String> lines() {
        Map<Integer, List<Text>> byY = new TreeMap<>();
        for (Text t : texts) {
            byY.computeIfAbsent(t.y(), k -> new ArrayList<>()).add(t);
        }
        List<String> lines = new ArrayList<>();
        for (List<Text> row : byY.values()) {
            row.sort((a, b) -> Integer.compare(a.x(), b.x()));
            lines.add(String.join(" ", row.stream().map(Text::text).filter(s -> !s.isEmpty()).toList()));
        }
        return lines;
    }
}
