// Stand-in for Paper's PlayerInteractEvent: a player clicks a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockEvent;

/**
 * Plain cancel flag; Paper's cancelling denies block and item use.
 */
public final class PlayerInteractEvent extends BlockEvent {
    private final Action action;

    public PlayerInteractEvent(Player player, Action action, Block clicked) {
        super(clicked, player);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return getBlock();
    }
}
