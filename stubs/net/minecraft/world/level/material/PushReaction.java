// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world.level.material;

/**
 * Lacks the game's IGNORE and PUSH_ONLY.
 */
public enum PushReaction { NORMAL, DESTROY, BLOCK }
