// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/** One loaded mod: its id and the configs it registered. */
public class ModContainer {
    private final String modId;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new TreeMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        if (configs.putIfAbsent(type, spec) != null) throw new IllegalStateException("A " + type + " config is already registered for " + modId);
    }

    /**
     * Host hook: reads each registered config from {@code CONFIGDIR/<modid>-<type>.toml}, creating
     * or correcting the file, after which its spec is loaded.
     */
    public void loadConfigs() {
        configs.forEach((type, spec) -> spec.load(configFile(type)));
    }

    private Path configFile(ModConfig.Type type) {
        return FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }
}
