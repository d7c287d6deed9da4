/*
 * Protects claimed chunks: breaking, placing and right-click use of a block in a claimed chunk are
 * cancelled, with a message naming the owner, unless ClaimManager.isTrusted lets the player in
 * (the owner and players the owner trusts; nobody for server claims) or the player holds
 * diamondclaims.admin. Unclaimed chunks are left alone.
 */
package dev.renbevio.diamondclaims.claims;

import dev.renbevio.diamondclaims.DiamondClaimsPlugin;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public final class ClaimListener implements Listener {
    private final DiamondClaimsPlugin plugin;
    private final ClaimManager claimManager;

    public ClaimListener(DiamondClaimsPlugin plugin, ClaimManager claimManager) {
        this.plugin = plugin;
        this.claimManager = claimManager;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (denied(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (denied(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null && denied(event.getPlayer(), event.getClickedBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Tells the player whose chunk it is when the answer is no.
     */
    private boolean denied(Player player, Block block) {
        Claim claim = claimManager.getClaim(ClaimKey.from(block.getLocation())).orElse(null);
        if (claim == null || claimManager.isTrusted(claim, player.getUniqueId()) || player.hasPermission("diamondclaims.admin")) {
            return false;
        }
        plugin.messages().send(player, "claim-protected", "%owner%", claim.ownerName());
        return true;
    }
}
