/*
 * Checks the tool install screen against what ClientTools detects. Stub yt-dlp, deno and ffmpeg
 * files in its tools folder show as found and ready. With the OS, home and HTTPS proxy system
 * properties pointed at an empty home and a local refusing proxy, a YouTube link on the TV screen
 * offers the install, and its failure is drawn in the error colour. ClientTools is a shared
 * instance, so each change to files or properties is followed by refresh, and leave refreshes once
 * more after the test has undone them.
 */
package net.valreren.functionaltvs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.GuiGraphics;
import net.valreren.functionaltvs.client.media.ClientTools;
import net.valreren.functionaltvs.client.screen.ToolInstallScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.GameHost;

/** The tool install screen with the tools found, with them missing, and with an install that fails. */
class ToolInstallScreenTest {
    private GameHost host;

    @BeforeEach
    void boot() throws Exception {
        host = Ui.boot();
    }

    @AfterEach
    void leave() {
        host.close();
        // Re-detects after the test's files and properties are gone, so the next test does not see
        // this test's tools.
        ClientTools.get().refresh();
    }

    private void assertShown(String text) {
        // Unlike in ScreensTest, the text must equal a whole shown line.
        assertTrue(Ui.shown().contains(text), () -> "'" + text + "' not in " + Ui.shown());
    }

    @Test
    void foundToolsInTheToolsFolder() throws Exception {
        Path dir = Files.createDirectories(ClientTools.toolsDir());
        List<Path> tools = List.of(dir.resolve("yt-dlp"), dir.resolve("deno"), dir.resolve("ffmpeg"));
        try {
            for (Path tool : tools) {
                // A shell stub marked executable is enough for a tool to count as found.
                Files.writeString(tool, "#!/bin/sh\n");
                tool.toFile().setExecutable(true);
            }
            Minecraft.getInstance().setScreen(new ToolInstallScreen(null));
            host.tick();
            assertShown(Ui.tr("screen.functionaltvs.install.ytdlp", Ui.tr("screen.functionaltvs.install.found")));
            assertShown(Ui.tr("screen.functionaltvs.install.runtime", "deno"));
            assertShown(Ui.tr("screen.functionaltvs.install.ready"));
            assertFalse(Ui.widget(Button.class, Ui.tr("screen.functionaltvs.install.done_button")).active);
        } finally {
            for (Path tool : tools) {
                Files.deleteIfExists(tool);
            }
        }
    }

    /**
     * With no JS runtime and no ffmpeg (a Windows layout with an empty home, as Linux always searches
     * /usr/bin), the TV screen offers the install for a YouTube link; the install goes through a loopback proxy
     * that refuses it, and the failure shows.
     */
    @Test
    void missingToolsAndAnInstallThatCannotReachItsServer() throws Exception {
        // The four properties are saved first and restored in finally, because the JVM's system
        // properties outlive this test.
        Map<String, String> saved = new java.util.HashMap<>();
        for (String key : List.of("os.name", "user.home", "https.proxyHost", "https.proxyPort")) {
            saved.put(key, System.getProperty(key));
        }
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port on the loopback address.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread refuser = new Thread(() -> {
                while (!proxy.isClosed()) {
                    try (Socket s = proxy.accept()) {
                        // Records each request's first line, then answers with 502 so the
                        // install's download fails.
                        asked.add(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                        s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception ignored) {
                        // closed at the end of the test
                    }
                }
            });
            // A daemon thread; accept fails once the socket is closed at the end of the try, and
            // that ends the loop.
            refuser.setDaemon(true);
            refuser.start();
            // A Windows OS name and a fresh empty home leave no runtime and no ffmpeg to find, and
            // refresh makes ClientTools see that.
            System.setProperty("os.name", "Windows 10");
            System.setProperty("user.home", Files.createTempDirectory("home").toString());
            // From here, HTTPS requests go through the local proxy.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
            ClientTools.get().refresh();

            ScreensTest.placeTvAndOpen(host);
            // The install button appears on the TV screen once the YouTube URL is typed and a tick
            // has passed.
            Ui.type("https://www.youtube.com/watch?v=aqz-KE-bpKQ");
            host.tick();
            Ui.click(Ui.widget(Button.class, Ui.tr("screen.functionaltvs.install.button")));
            assertInstanceOf(ToolInstallScreen.class, Ui.screen());
            host.tick();
            String missing = Ui.tr("screen.functionaltvs.install.missing");
            assertShown(Ui.tr("screen.functionaltvs.install.runtime", missing));
            assertShown(Ui.tr("screen.functionaltvs.install.ffmpeg", missing));

            Ui.click(Ui.widget(Button.class, Ui.tr("screen.functionaltvs.install.start")));
            // Waits until the install's progress exists and reports finished.
            Ui.tickUntil(host, 20_000, () -> ClientTools.get().progress() != null && ClientTools.get().progress().finished());
            host.tick();
            // Failure text is picked out by its colour, 0xFFFF6B6B, among the texts last drawn.
            List<GuiGraphics.Text> errors = Minecraft.getInstance().lastGui().texts().stream()
                    .filter(t -> t.color() == 0xFFFF6B6B).toList();
            assertFalse(errors.isEmpty(), () -> "no failure shown in " + Ui.shown());
            // The first request through the proxy was a CONNECT to github.com on port 443.
            assertTrue(asked.get(0).startsWith("CONNECT github.com:443"), asked.toString());
        } finally {
            saved.forEach((key, value) -> {
                // A property that was unset is cleared, since System.setProperty throws on a null
                // value.
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
        }
    }
}
