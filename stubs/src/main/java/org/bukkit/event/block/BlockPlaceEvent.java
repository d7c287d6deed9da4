// Stand-in for Paper's BlockPlaceEvent: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BlockPlaceEvent extends BlockEvent {
    public BlockPlaceEvent(Block placed, Player player) {
        super(placed, player);
    }
}
