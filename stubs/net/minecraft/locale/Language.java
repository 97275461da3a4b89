// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** English text for translation keys: the game's few keys the mod uses, then the mod's en_us.json. */
public final class Language {
    private static final String MOD_LANG = "assets/functionaltvs/lang/en_us.json";
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            Map<String, String> entries = new HashMap<>();
            // Game keys other than these two are missing here, so they come back as the key
            // itself; the game has them all.
            entries.put("gui.done", "Done");
            entries.put("gui.cancel", "Cancel");
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream(MOD_LANG)) {
                if (in != null) {
                    Map<String, String> mod = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            new TypeToken<Map<String, String>>() { }.getType());
                    entries.putAll(mod);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            instance = new Language(entries);
        }
        return instance;
    }

    /** The text for the key, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.forward(text.getString());
    }
}
