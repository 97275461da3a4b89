// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

/** The integrated server: one level and its players. */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private ServerLevel overworld;

    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public void setOverworld(ServerLevel level) { this.overworld = level; }

    /** Host: one server tick of game time. */
    public void tickTime() {
        overworld.advanceTime();
    }
}
