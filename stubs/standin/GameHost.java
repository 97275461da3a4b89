// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The host driver, one process like single-player: loads the mod once per JVM, then runs an
 * integrated server (a {@link ServerLevel} and its players) and, on the client dist, one client
 * (a {@link ClientLevel} and the {@link LocalPlayer} of the first player). Player actions run on
 * the client level first (screens open there), then on the server level (state changes there);
 * after each action and tick the server's changed blocks, block entities and the player's
 * inventory reach the client. The dist is {@link FMLEnvironment#dist} (the client by default,
 * as in single-player); on a dedicated server there is no client side.
 */
public final class GameHost implements NetworkRegistry.Link {
    private static IEventBus modBus;
    private static ModContainer container;

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel serverLevel = new ServerLevel(server);
    public final ServerPlayer player;
    /** The client side; null on a dedicated server. */
    public final ClientLevel clientLevel;
    public final LocalPlayer localPlayer;
    /** Other joined players as the client sees them. */
    private final Map<ServerPlayer, Player> remotes = new LinkedHashMap<>();

    private GameHost(String playerName) {
        server.setOverworld(serverLevel);
        boolean client = FMLEnvironment.dist.isClient();
        GameProfile profile = new GameProfile(UUID.randomUUID(), playerName);
        player = new ServerPlayer(server, serverLevel, profile);
        clientLevel = client ? new ClientLevel() : null;
        localPlayer = client ? new LocalPlayer(clientLevel, profile) : null;
        server.getPlayerList().getPlayers().add(player);
        if (client) {
            clientLevel.players().add(localPlayer);
            Minecraft mc = Minecraft.getInstance();
            mc.level = clientLevel;
            mc.player = localPlayer;
        }
        NetworkRegistry.setLink(this);
        moveTo(0.5, 1, 0.5, 0, 0);
    }

    /**
     * Loads the mod (first call in this JVM: game dir, mod construction, registrations blocks
     * first, payload handlers, client renderers, configs) and starts a fresh world with one player.
     */
    public static synchronized GameHost start(Class<?> modClass) {
        if (modBus == null) {
            try {
                FMLPaths.setGameDir(Files.createTempDirectory("functionaltvs-game"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            modBus = new EventBus();
            container = new ModContainer(modClass.getAnnotation(Mod.class).value());
            try {
                modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod construction failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod class needs a (IEventBus, ModContainer) constructor", e);
            }
            DeferredRegister.fireRegistrations(modBus);
            modBus.post(new RegisterPayloadHandlersEvent());
            if (FMLEnvironment.dist.isClient()) modBus.post(new EntityRenderersEvent.RegisterRenderers());
            container.loadConfigs();
        }
        return new GameHost("Dev");
    }

    /** Re-reads the registered configs from their files in {@link FMLPaths#CONFIGDIR}. */
    public void reloadConfigs() {
        container.loadConfigs();
    }

    // ---- ticking ----

    /** Server tick (game time, inventories, ServerTickEvent.Post), then the client's tick and render step. */
    public void tick() {
        // Server and client run on this one thread, one after the other; the game gives the
        // integrated server its own thread.
        server.tickTime();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.getInventory().tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        sync();
        if (clientLevel != null) {
            clientLevel.setGameTime(serverLevel.getGameTime());
            localPlayer.getInventory().tick();
            Minecraft.getInstance().runTick();
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Sends the server's changes to the client: block states, block-entity update tags, the player. */
    public void sync() {
        for (BlockPos pos : serverLevel.takeChanged()) {
            if (clientLevel == null) continue;
            BlockState state = serverLevel.getBlockState(pos);
            clientLevel.setBlock(pos, state, Block.UPDATE_ALL);
            BlockEntity be = serverLevel.getBlockEntity(pos);
            if (be != null && be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket data) {
                BlockEntity mirror = clientLevel.getBlockEntity(pos);
                if (mirror == null && state.getBlock() instanceof EntityBlock eb) {
                    mirror = eb.newBlockEntity(pos, state);
                    if (mirror != null) clientLevel.addBlockEntity(mirror);
                }
                if (mirror != null) mirror.handleUpdateTag(data.getTag(), clientLevel.registryAccess());
            }
        }
        if (clientLevel != null) {
            Inventory from = player.getInventory(), to = localPlayer.getInventory();
            // Slots travel as the game sends them: through the item stack's stream codec.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            for (int i = 0; i < from.getContainerSize(); i++) {
                ItemStack.STREAM_CODEC.encode(buf, from.getItem(i));
                to.setItem(i, ItemStack.STREAM_CODEC.decode(buf));
            }
            to.selected = from.selected;
            // Adventure mode reaches the client as survival here; the game sends the exact mode.
            localPlayer.setGameMode(player.isCreative() ? GameType.CREATIVE : player.isSpectator() ? GameType.SPECTATOR : GameType.SURVIVAL);
            remotes.forEach((sp, rep) -> rep.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot()));
        }
    }

    // ---- the player ----

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        if (localPlayer != null) localPlayer.moveTo(x, y, z, yRot, xRot);
    }

    public void setSneaking(boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        if (localPlayer != null) localPlayer.setShiftKeyDown(sneaking);
    }

    public void setGameMode(GameType mode) {
        player.setGameMode(mode);
        sync();
    }

    /** Puts a stack into the player's hand on the server; the client gets a copy. */
    public void give(InteractionHand hand, ItemStack stack) {
        player.setItemInHand(hand, stack);
        sync();
    }

    /** The click of a block face: on the client level, then the server level. */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        if (localPlayer != null) useItemOn(localPlayer, hand, hit);
        InteractionResult result = useItemOn(player, hand, hit);
        sync();
        return result;
    }

    /**
     * Unless sneaking with an item in hand, the block's useItemOn; on PASS_TO_DEFAULT with the main
     * hand, its useWithoutItem; if nothing consumed the click, the item's useOn.
     */
    public static InteractionResult useItemOn(Player p, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        ItemStack stack = p.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !p.getItemInHand(InteractionHand.MAIN_HAND).isEmpty() || !p.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        if (!(p.isShiftKeyDown() && holding)) {
            ItemInteractionResult r = state.useItemOn(stack, level, p, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, p, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(p, hand, hit));
    }

    /** Use in the air: the item's use, on the client, then on the server. */
    public InteractionResult useItem(InteractionHand hand) {
        if (localPlayer != null) useItem(localPlayer, hand);
        InteractionResult result = useItem(player, hand);
        sync();
        return result;
    }

    public static InteractionResult useItem(Player p, InteractionHand hand) {
        ItemStack stack = p.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.use(p.level(), p, hand);
        if (r.getObject() != stack) p.setItemInHand(hand, r.getObject());
        return r.getResult();
    }

    /** The player breaks a block: playerWillDestroy, then destroyBlock with drops (none in creative). */
    public boolean breakBlock(BlockPos pos) {
        boolean removed = breakBlock(player, pos);
        sync();
        return removed;
    }

    public static boolean breakBlock(Player p, BlockPos pos) {
        Level level = p.level();
        BlockState state = level.getBlockState(pos);
        state.getBlock().playerWillDestroy(level, pos, state, p);
        // Any non-creative break drops here; the game also requires the right tool when the block
        // needs one.
        return level.destroyBlock(pos, !p.isCreative(), p);
    }

    // ---- more players ----

    /** A second player joins the server; everyone starts tracking everyone. */
    public ServerPlayer join(String name) {
        ServerPlayer other = new ServerPlayer(server, serverLevel, new GameProfile(UUID.randomUUID(), name));
        other.moveTo(player.getX(), player.getY(), player.getZ(), 0, 0);
        for (ServerPlayer existing : server.getPlayerList().getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(existing, other));
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, existing));
        }
        server.getPlayerList().getPlayers().add(other);
        if (clientLevel != null) {
            Player rep = new Player(clientLevel, other.getGameProfile()) {};
            remotes.put(other, rep);
            clientLevel.players().add(rep);
        }
        sync();
        return other;
    }

    /** A payload from another player's client, encoded and decoded like the local client's. */
    public void sendFrom(ServerPlayer sender, CustomPacketPayload payload) {
        NetworkRegistry.sendToServer(sender, payload);
        sync();
    }

    public void logout(ServerPlayer p) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.getPlayerList().getPlayers().remove(p);
        Player rep = remotes.remove(p);
        if (rep != null) clientLevel.players().remove(rep);
    }

    /** Leaves the world: the players log out and both levels unload. */
    public void close() {
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) logout(p);
        if (clientLevel != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(clientLevel));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(serverLevel));
    }

    // ---- NetworkRegistry.Link ----

    @Override
    public ServerPlayer clientSender() {
        return localPlayer != null ? player : null;
    }

    @Override
    public Player clientPlayerOf(ServerPlayer p) {
        return p == player ? localPlayer : null;
    }
}
