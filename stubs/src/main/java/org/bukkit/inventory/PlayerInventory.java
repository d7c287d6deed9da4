// Stand-in for Paper's PlayerInventory: 36 storage slots (hotbar 0 to 8), the held slot as main
// hand, and the off hand. An empty hand reads as an AIR stack, as on Paper.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class PlayerInventory {
    private ItemStack[] storage = new ItemStack[36];
    private ItemStack offHand;
    private int heldSlot;

    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    public void setStorageContents(ItemStack[] items) {
        storage = items.clone();
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public ItemStack getItemInMainHand() {
        return orAir(storage[heldSlot]);
    }

    public void setItemInMainHand(ItemStack item) {
        storage[heldSlot] = item;
    }

    public ItemStack getItemInOffHand() {
        return orAir(offHand);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    /**
     * Fills stacks of the same type up to the stack size, then empty slots; returns what did not
     * fit, by the index of the argument it came from.
     */
    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            Material type = items[index].getType();
            int remaining = items[index].getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < storage.length && remaining > 0; slot++) {
                    ItemStack stack = storage[slot];
                    if (pass == 0 ? stack == null || stack.getType() != type : stack != null) {
                        continue;
                    }
                    if (stack == null) {
                        stack = storage[slot] = new ItemStack(type, 0);
                    }
                    int moved = Math.min(remaining, type.getMaxStackSize() - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                leftovers.put(index, new ItemStack(type, remaining));
            }
        }
        return leftovers;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
