// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
