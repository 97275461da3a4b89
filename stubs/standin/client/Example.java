// The README's start example: it does the host's part for one run of the mod in the stand-in host.
package standin.client;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.client.media.TvPlaybackManager;
import net.valreren.functionaltvs.client.media.TvSession;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.tv.TvSizes;

import standin.GameHost;

/**
 * Starts FunctionalTVs in the stand-in host, places a 2x2 TV in front of the player, opens its
 * screen, types the URL given on the command line into the URL box, presses Load, ticks (at most
 * 15 s of game time) and prints the screen's status line and the size of the picture the TV shows.
 */
public final class Example {
    private static final BlockPos TV = new BlockPos(0, 1, 3);

    private Example() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <media URL>");
            System.exit(2);
        }
        GameHost host = GameHost.start(FunctionalTVs.class);
        // The user's client config: media on this machine or the LAN may play.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("functionaltvs-client.toml"),
                "[network]\nallowLocalNetworkMedia = true\n");
        host.reloadConfigs();

        // The player (looking south) places the TV and clicks it with an empty hand.
        host.give(InteractionHand.MAIN_HAND, TvItem.create(TvSizes.S2X2));
        host.useItemOn(InteractionHand.MAIN_HAND, TV, Direction.UP);
        host.give(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.useItemOn(InteractionHand.MAIN_HAND, TV, Direction.NORTH);

        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        for (char c : args[0].toCharArray()) {
            screen.charTyped(c, 0); // the URL box has the focus
        }
        String load = Component.translatable("screen.functionaltvs.load").getString();
        AbstractWidget button = screen.children().stream()
                .filter(w -> w.getMessage().getString().equals(load)).findFirst().orElseThrow();
        screen.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);

        for (int tick = 0; tick < 300 && !settled(); tick++) {
            Thread.sleep(50);
            host.tick();
        }
        host.tick();
        String status = Component.translatable("screen.functionaltvs.status").getString();
        mc.lastGui().lines().stream().filter(line -> line.startsWith(status)).forEach(System.out::println);
        TvSession session = TvPlaybackManager.get().session(TV);
        System.out.println(session != null && session.texture().hasImage()
                ? "Picture: " + session.texture().width() + "x" + session.texture().height()
                : "Picture: none");
        host.close();
    }

    /** A picture is up, or the player has stopped trying (error, ended, or playing sound only). */
    private static boolean settled() {
        TvSession s = TvPlaybackManager.get().session(TV);
        if (s == null) {
            return false;
        }
        PlaybackStatus status = s.status();
        return s.texture().hasImage() || status == PlaybackStatus.ERROR || status == PlaybackStatus.ENDED
                || status == PlaybackStatus.PLAYING && !s.hasVideo();
    }
}
