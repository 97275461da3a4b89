// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's copy of the level, kept in step by the host from the server's changes. */
public class ClientLevel extends Level {
    private final List<Player> players = new ArrayList<>();

    public ClientLevel() {
        super(true);
    }

    @Override
    public List<Player> players() {
        return players;
    }

    /** Host: the client's clock follows the server's. */
    public void setGameTime(long time) {
        this.gameTime = time;
    }
}
