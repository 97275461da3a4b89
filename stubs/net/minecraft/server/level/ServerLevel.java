// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }

    public void advanceTime() {
        gameTime++;
    }

    @Override
    protected void blockChanged(BlockPos pos) {
        changed.add(pos);
    }

    /** Host: the positions changed since the last call, to send to clients. */
    public Set<BlockPos> takeChanged() {
        Set<BlockPos> out = new LinkedHashSet<>(changed);
        changed.clear();
        return out;
    }
}
