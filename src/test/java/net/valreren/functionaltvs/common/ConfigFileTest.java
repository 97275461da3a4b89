/*
 * Writes server and client TOML files into the config directory, reloads them through the host,
 * and checks both the config getters and the server refusals that follow the new values. After
 * each test both files are deleted and the configs reloaded, so tests that run later see the
 * defaults again.
 */
package net.valreren.functionaltvs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.network.TvItemSizePayload;
import net.valreren.functionaltvs.network.TvMediaChangePayload;
import net.valreren.functionaltvs.tv.TvSizes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** Client and server settings come from their TOML files in the config directory. */
class ConfigFileTest {
    /**
     * Assigned inside the test so the cleanup can reload the configs of that same host.
     */
    private GameHost host;

    @AfterEach
    void restoreDefaults() throws IOException {
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("functionaltvs-server.toml"));
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("functionaltvs-client.toml"));
        // Reloading once the files are gone brings every getter back to its default.
        host.reloadConfigs();
    }

    @Test
    void gettersAndTheServerFollowTheFiles() throws IOException {
        host = Worlds.start();
        Path dir = FMLPaths.CONFIGDIR.get();
        // Only some keys are written; any key left out keeps its default.
        Files.writeString(dir.resolve("functionaltvs-server.toml"), """
                [media]
                externalMediaEnabled = false
                blockedDomains = ["bad.example"]
                [tv]
                maxTvWidth = 4
                controlRange = 8
                [audio]
                maxVolume = 0.5
                """);
        Files.writeString(dir.resolve("functionaltvs-client.toml"), """
                [performance]
                maxActiveTvs = 2
                [network]
                allowLocalNetworkMedia = true
                """);
        host.reloadConfigs();

        assertFalse(ServerConfig.externalMediaEnabled());
        assertEquals(List.of("bad.example"), ServerConfig.blockedDomains());
        assertEquals(4, ServerConfig.maxTvWidth());
        // maxTvHeight is absent from the file, so 32 is its default, and the refusal below reports
        // the limit as 4x32 for the same reason.
        assertEquals(32, ServerConfig.maxTvHeight());
        assertEquals(8, ServerConfig.controlRange());
        assertEquals(0.5f, ServerConfig.maxVolume());
        assertEquals(2, ClientConfig.maxActiveTvs());
        assertTrue(ClientConfig.allowLocalNetworkMedia());

        host.give(InteractionHand.MAIN_HAND, TvItem.create(TvSizes.S2X2));
        // A width of 5 is more than the maxTvWidth of 4 from the file, so the size payload is
        // refused, and the message gives the limit as width x height.
        PacketDistributor.sendToServer(new TvItemSizePayload(InteractionHand.MAIN_HAND, 5, 1));
        assertEquals("error: A 5x1 TV is larger than this server allows (4x32)", Worlds.feedback(host.player));
        BlockPos tv = new BlockPos(0, 1, 0);
        Worlds.placeAt(host, tv, TvItem.create(TvSizes.S2X2));
        PacketDistributor.sendToServer(new TvMediaChangePayload(tv, "https://example.com/a.mp4"));
        // externalMediaEnabled being false refuses the change with its own message, even for a
        // valid https link.
        assertEquals("error: Media is disabled on this server", Worlds.feedback(host.player));
    }
}
