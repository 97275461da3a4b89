// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    private List<ItemStack> listFor(int slot) {
        return slot < items.size() ? items : slot < items.size() + armor.size() ? armor : offhand;
    }

    private int indexFor(int slot) {
        return slot < items.size() ? slot : slot < items.size() + armor.size() ? slot - items.size()
                : slot - items.size() - armor.size();
    }

    public ItemStack getItem(int slot) {
        return listFor(slot).get(indexFor(slot));
    }

    public void setItem(int slot, ItemStack stack) {
        listFor(slot).set(indexFor(slot), stack);
    }

    /** Puts the stack into the selected slot if empty, else the first empty slot; false if full. */
    public boolean add(ItemStack stack) {
        // Never merges with a matching stack, unlike the game, which tops up existing stacks first
        // and then fills the first free slot.
        int slot = items.get(selected).isEmpty() ? selected : items.indexOf(ItemStack.EMPTY);
        for (int i = 0; slot < 0 && i < items.size(); i++) {
            if (items.get(i).isEmpty()) slot = i;
        }
        if (slot < 0) return false;
        items.set(slot, stack);
        return true;
    }

    /** Adds the stack, or drops it at the player's feet when the inventory is full. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack)) player.drop(stack, false);
    }

    /** Ticks every stack the player carries. */
    public void tick() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty()) s.inventoryTick(player.level(), player, i, i == selected);
        }
    }
}
