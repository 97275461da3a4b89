package net.valreren.functionaltvs;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.valreren.functionaltvs.boombox.BoomboxCarrierTracker;
import net.valreren.functionaltvs.client.ClientSetup;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.network.ModPayloads;
import net.valreren.functionaltvs.registry.ModBlockEntities;
import net.valreren.functionaltvs.registry.ModBlocks;
import net.valreren.functionaltvs.registry.ModComponents;
import net.valreren.functionaltvs.registry.ModCreativeTabs;
import net.valreren.functionaltvs.registry.ModItems;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: registers blocks, items, block entities, data components, the creative tab,
 * payloads, configs and game-bus listeners; client-only wiring is left to {@link ClientSetup}.
 */
@Mod(FunctionalTVs.MOD_ID)
public final class FunctionalTVs {

    public static final String MOD_ID = "functionaltvs";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public FunctionalTVs(IEventBus modBus, ModContainer container) {
        // Blocks come first; items, block entities and the creative tab read them in their
        // suppliers, which the deferred registers run in registry order.
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModComponents.COMPONENTS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);

        // Server config values are kept per world and synced to clients, while client config stays
        // on the local machine.
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        // Payload types must be registered on the mod bus before any connection can carry them.
        modBus.addListener(ModPayloads::register);
        // Registering the class, not an instance, subscribes only its static event handlers.
        NeoForge.EVENT_BUS.register(BoomboxCarrierTracker.class);

        // Screens, renderers and playback exist only on the client.
        if (FMLEnvironment.dist.isClient()) {
            // The dist check keeps client-only classes from loading on a dedicated server.
            ClientSetup.init(modBus);
        }
    }

    /** A resource location in the mod's namespace. */
    public static ResourceLocation id(String path) {
        // For example, id("tv") gives functionaltvs:tv.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
