package net.valreren.functionaltvs.client;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.valreren.functionaltvs.FunctionalTVs;
import standin.GameHost;

/** Drives the open screen as a user does: clicks at widgets, typed characters, keys; reads what it shows. */
final class Ui {
    private Ui() {}

    /** A fresh world with the mod loaded on the client; the client config allows loopback media. */
    static GameHost boot() throws IOException {
        // The file is written after the host starts, so its values apply only once the configs are
        // reloaded below.
        GameHost host = GameHost.start(FunctionalTVs.class);
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("functionaltvs-client.toml"),
                "[network]\nallowLocalNetworkMedia = true\n");
        host.reloadConfigs();
        return host;
    }

    /** Ticks at game speed (50 ms a tick) until the condition holds; fails after the timeout. */
    static void tickUntil(GameHost host, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any tick, so one that already holds returns without
        // ticking.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen shows " + shown());
            }
            // The timeout counts wall-clock time, including these sleeps, not ticks.
            Thread.sleep(50);
            host.tick();
        }
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** The visible widget of that type whose label starts with the given text. */
    static <T extends AbstractWidget> T widget(Class<T> type, String label) {
        return screen().children().stream()
                .filter(w -> type.isInstance(w) && w.visible && w.getMessage().getString().startsWith(label))
                .map(type::cast).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " '" + label + "' on " + screen()));
    }

    /** Clicks the widget at the given share of its width (0.5 = its middle). */
    static void click(AbstractWidget w, double along) {
        // Keeps 4 px inside each edge: for a widget at x 10 and 100 wide, along 0.5 gives 10 + 4 +
        // 0.5 × 92 = 60.
        double x = w.getX() + 4 + along * (w.getWidth() - 8);
        double y = w.getY() + w.getHeight() / 2.0;
        // Button 0 is the left button; press and release are both sent, as in a real click.
        screen().mouseClicked(x, y, 0);
        screen().mouseReleased(x, y, 0);
    }

    static void click(AbstractWidget w) {
        click(w, 0.5);
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            screen().charTyped(c, 0);
        }
    }

    static void press(int key) {
        screen().keyPressed(key, 0, 0);
    }

    /** The lines of text the last frame showed. */
    static List<String> shown() {
        // The timeout message in tickUntil is built from these lines.
        return Minecraft.getInstance().lastGui().lines();
    }
}
