/*
 * Counts, removes and hands out diamond items in a player's inventory. countDiamonds sums the
 * storage slots and the off hand. removeDiamonds drains the same places: the held main-hand stack
 * first, then the other storage slots in index order, then the off hand. giveOrDropDiamonds adds
 * new stacks and drops at the player's feet whatever does not fit.
 */
package dev.renbevio.diamondclaims.util;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class DiamondInventory {
    private DiamondInventory() {
    }

    /**
     * Storage contents include the hotbar, so the main-hand stack is counted once here; armor
     * slots are not part of the total.
     */
    public static int countDiamonds(Player player) {
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == Material.DIAMOND) {
                total += item.getAmount();
            }
        }
        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (offHand.getType() == Material.DIAMOND) {
            total += offHand.getAmount();
        }
        return total;
    }

    /**
     * Removes up to amount diamonds. If the player holds fewer, all of them are taken and the rest
     * is ignored; zero or negative amounts remove nothing.
     */
    public static void removeDiamonds(Player player, int amount) {
        int remaining = amount;
        PlayerInventory inventory = player.getInventory();

        int heldSlot = inventory.getHeldItemSlot();
        ItemStack mainHand = inventory.getItemInMainHand();
        if (mainHand.getType() == Material.DIAMOND && remaining > 0) {
            int removed = Math.min(mainHand.getAmount(), remaining);
            mainHand.setAmount(mainHand.getAmount() - removed);
            remaining -= removed;
            inventory.setItemInMainHand(mainHand.getAmount() <= 0 ? null : mainHand);
        }

        ItemStack[] storage = inventory.getStorageContents();
        for (int index = 0; index < storage.length && remaining > 0; index++) {
            // The held slot was already drained through the main hand above, so it is skipped
            // here.
            if (index == heldSlot) {
                continue;
            }
            ItemStack item = storage[index];
            if (item == null || item.getType() != Material.DIAMOND) {
                continue;
            }
            int removed = Math.min(item.getAmount(), remaining);
            item.setAmount(item.getAmount() - removed);
            remaining -= removed;
            if (item.getAmount() <= 0) {
                storage[index] = null;
            }
        }
        // Writes the modified array back so that emptied slots are cleared in the real inventory.
        inventory.setStorageContents(storage);

        ItemStack offHand = inventory.getItemInOffHand();
        if (offHand.getType() == Material.DIAMOND && remaining > 0) {
            int removed = Math.min(offHand.getAmount(), remaining);
            offHand.setAmount(offHand.getAmount() - removed);
            inventory.setItemInOffHand(offHand.getAmount() <= 0 ? null : offHand);
        }
    }

    public static void giveOrDropDiamonds(Player player, long amount) {
        if (amount <= 0) {
            return;
        }
        long remaining = amount;
        while (remaining > 0) {
            // Splits the amount into full stacks: with a max stack size of 64, an amount of 150
            // gives stacks of 64, 64 and 22.
            int stackAmount = (int) Math.min(Material.DIAMOND.getMaxStackSize(), remaining);
            ItemStack stack = new ItemStack(Material.DIAMOND, stackAmount);
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack);
            // addItem returns what it could not place; those items are dropped at the player's
            // location instead of being lost.
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
            remaining -= stackAmount;
        }
    }
}
