/*
 * Handles the player, bank and admin chat commands for chunk claims paid in diamonds, plus tab
 * completion for them. onCommand picks a handler by command name, and each handler checks
 * permissions and arguments before calling the claim, bank, player-data, upkeep and BlueMap
 * services reached through the plugin. Every change to the claim store is followed by a matching
 * BlueMap refresh or removal, so the web map stays in step with the store. Player-facing text is
 * looked up by key in the message manager with %placeholder% pairs, and notable changes are also
 * written to the server log. Handlers return true even on failure, so Bukkit never prints its own
 * usage line except for an unknown command name.
 */
package dev.renbevio.diamondclaims.commands;

import dev.renbevio.diamondclaims.DiamondClaimsPlugin;
import dev.renbevio.diamondclaims.bank.BankManager;
import dev.renbevio.diamondclaims.claims.Claim;
import dev.renbevio.diamondclaims.claims.ClaimKey;
import dev.renbevio.diamondclaims.claims.ClaimManager;
import dev.renbevio.diamondclaims.claims.ClaimType;
import dev.renbevio.diamondclaims.messages.MessageManager;
import dev.renbevio.diamondclaims.util.DiamondInventory;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DiamondClaimsCommand implements CommandExecutor, TabCompleter {
    /**
     * Offered by tab completion for the first /dclaim argument; the aliases "show", "showclaim",
     * "visualize" and "visualise" all lead to the same handler in handleDClaim.
     */
    private static final List<String> DCLAIM_SUBCOMMANDS = List.of(
            "claim", "unclaim", "unclaimall", "info", "list", "map", "show", "showclaim", "visualize", "visualise", "nearby", "trust", "untrust", "trustlist", "upkeep", "balance", "credits",
            "version"
    );
    /**
     * Second-argument suggestions after /dclaim upkeep; "deposit", "add" and "prepay" are the
     * names isUpkeepDepositAlias accepts.
     */
    private static final List<String> UPKEEP_SUBCOMMANDS = List.of("pay", "deposit", "add", "prepay", "balance", "credits");
    /**
     * Only suggestions; depositUpkeep takes any positive whole number up to Integer.MAX_VALUE.
     */
    private static final List<String> UPKEEP_AMOUNT_SUGGESTIONS = List.of("8", "16", "32", "64");
    private static final List<String> SERVERBANK_SUBCOMMANDS = List.of("balance", "add", "remove", "set");
    /**
     * Tab-completion list only; handleAdmin matches each of these by hand, together with a
     * required argument count.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of(
            "reload", "upkeepcheck", "bluemaprebuild", "deleteplayerclaims", "giveupkeep", "takeupkeep",
            "claimfor", "unclaim", "info", "setowner", "serverclaim", "serverunclaim",
            "serverclaimradius", "serverunclaimradius", "serverclaims", "serversetspawnclaims"
    );
    /**
     * The trailing 'z' prints a zone name, so values must carry a zone, which is why formatDate
     * converts to a ZonedDateTime first.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    private final DiamondClaimsPlugin plugin;

    public DiamondClaimsCommand(DiamondClaimsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The name from the command's registration is used, not the typed label, so aliases of one
        // command all reach the same case; returning false for any other name lets Bukkit show
        // that command's usage text.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "dclaim" -> handleDClaim(sender, args);
            case "claim" -> handleClaimAlias(sender);
            case "serverbank" -> handleServerBank(sender, args);
            case "dclaimadmin" -> handleAdmin(sender, args);
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Each branch below needs both the command name and the exact argument count; completion
        // always applies to the last argument, which is the one being typed.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            if (name.equals("dclaim")) return matching(DCLAIM_SUBCOMMANDS, args[0]);
            if (name.equals("serverbank")) return matching(SERVERBANK_SUBCOMMANDS, args[0]);
            if (name.equals("dclaimadmin")) return matching(ADMIN_SUBCOMMANDS, args[0]);
        }
        // Player-name completion draws on every player the server has seen, not only those online,
        // matching what findCachedPlayer can resolve.
        if (name.equals("dclaimadmin") && args.length == 2 && List.of("deleteplayerclaims", "giveupkeep", "takeupkeep", "claimfor", "setowner").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(cachedPlayerNames(), args[1]);
        }
        if (name.equals("dclaimadmin") && args.length == 3 && List.of("giveupkeep", "takeupkeep").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(List.of("1", "2", "8", "64"), args[2]);
        }
        if (name.equals("dclaimadmin") && args.length == 2 && List.of("serverclaimradius", "serverunclaimradius", "serversetspawnclaims").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(List.of("0", "1", "2", "3", "5", "8"), args[1]);
        }
        if (name.equals("dclaim") && args.length == 2 && args[0].equalsIgnoreCase("upkeep")) {
            return matching(UPKEEP_SUBCOMMANDS, args[1]);
        }
        if (name.equals("dclaim") && args.length == 3 && args[0].equalsIgnoreCase("upkeep") && args[1].equalsIgnoreCase("pay")) {
            return matching(List.of("all"), args[2]);
        }
        if (name.equals("dclaim") && args.length == 3 && args[0].equalsIgnoreCase("upkeep") && isUpkeepDepositAlias(args[1])) {
            return matching(UPKEEP_AMOUNT_SUGGESTIONS, args[2]);
        }
        if (name.equals("serverbank") && args.length == 2 && List.of("add", "remove", "set").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(List.of("1", "8", "64"), args[1]);
        }
        // Trust completion offers online players only, though trust itself also accepts offline
        // players that have a stored name.
        if (name.equals("dclaim") && args.length == 2 && args[0].equalsIgnoreCase("trust")) {
            return matching(plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        // Untrust completion lists the names already in the sender's trust map; console senders
        // get nothing here and fall through to the empty list.
        if (name.equals("dclaim") && args.length == 2 && args[0].equalsIgnoreCase("untrust") && sender instanceof Player player) {
            return matching(new ArrayList<>(claims().trustedPlayers(player.getUniqueId()).values()), args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * The subcommand is matched case-insensitively; nearly every branch goes through withPlayer,
     * so console senders get the only-players message and never reach the handler, while "version"
     * also works from the console.
     */
    private boolean handleDClaim(CommandSender sender, String[] args) {
        if (args.length == 0) {
            messages().send(sender, "usage-dclaim");
            return true;
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "claim" -> withPlayer(sender, this::claim);
            case "unclaim" -> withPlayer(sender, this::unclaim);
            case "unclaimall" -> withPlayer(sender, this::unclaimAll);
            case "info" -> withPlayer(sender, this::info);
            case "list" -> withPlayer(sender, this::list);
            case "map" -> withPlayer(sender, this::map);
            case "show", "showclaim", "visualize", "visualise" -> withPlayer(sender, this::showClaim);
            case "nearby" -> withPlayer(sender, this::nearby);
            // The lambdas hand on the full args array, so trust, untrust and upkeep index from
            // args[1] themselves.
            case "trust" -> withPlayer(sender, player -> trust(player, args));
            case "untrust" -> withPlayer(sender, player -> untrust(player, args));
            case "trustlist" -> withPlayer(sender, this::trustList);
            case "upkeep" -> withPlayer(sender, player -> upkeep(player, args));
            case "balance", "credits" -> withPlayer(sender, this::balance);
            case "version" -> version(sender);
            default -> {
                messages().send(sender, "unknown-command");
                yield true;
            }
        };
    }

    /**
     * /claim is a shortcut for /dclaim claim and ignores any arguments.
     */
    private boolean handleClaimAlias(CommandSender sender) {
        return withPlayer(sender, this::claim);
    }

    private boolean showClaim(Player player) {
        if (!has(player, "diamondclaims.use")) return true;
        plugin.visualizer().show(player);
        return true;
    }

    private boolean nearby(Player player) {
        if (!has(player, "diamondclaims.use")) return true;
        plugin.visualizer().showNearby(player);
        return true;
    }

    private boolean handleServerBank(CommandSender sender, String[] args) {
        // Showing the balance needs no permission and works with no argument; only the changing
        // subcommands below need diamondclaims.admin.
        if (args.length == 0 || args[0].equalsIgnoreCase("balance")) {
            messages().send(sender, "bank-balance",
                    "%balance%", String.valueOf(bank().balance()),
                    "%claim_total%", String.valueOf(bank().totalClaimDiamonds()),
                    "%upkeep_total%", String.valueOf(bank().totalUpkeepDiamonds()),
                    "%refund_total%", String.valueOf(bank().totalRefunds()),
                    "%manual_adjustments%", String.valueOf(bank().manualAdminAdjustments()));
            return true;
        }
        if (!sender.hasPermission("diamondclaims.admin")) {
            messages().send(sender, "no-permission");
            return true;
        }
        if (args.length != 2) {
            messages().send(sender, "usage-serverbank");
            return true;
        }
        // Zero, negative and non-numeric amounts are rejected here, so "set 0" cannot empty the
        // bank through this command.
        Long amount = parsePositiveLong(args[1]);
        if (amount == null) {
            messages().send(sender, "invalid-amount");
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                bank().addManual(amount, senderName(sender));
                messages().send(sender, "bank-added", "%amount%", String.valueOf(amount), "%balance%", String.valueOf(bank().balance()));
            }
            case "remove" -> {
                // On a failed removal only the current balance is shown and the success message is
                // skipped.
                if (!bank().removeManual(amount, senderName(sender))) {
                    messages().send(sender, "bank-insufficient", "%balance%", String.valueOf(bank().balance()));
                    return true;
                }
                messages().send(sender, "bank-removed", "%amount%", String.valueOf(amount), "%balance%", String.valueOf(bank().balance()));
            }
            case "set" -> {
                bank().setManual(amount, senderName(sender));
                messages().send(sender, "bank-set", "%balance%", String.valueOf(bank().balance()));
            }
            default -> messages().send(sender, "usage-serverbank");
        }
        return true;
    }

    /**
     * One permission gate covers every admin subcommand; each branch then needs an exact argument
     * count, so a known name with the wrong count falls through to the usage message at the end.
     */
    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("diamondclaims.admin")) {
            messages().send(sender, "no-permission");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadPlugin();
            messages().send(sender, "reloaded");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("upkeepcheck")) {
            int expired = plugin.upkeep().processAll();
            messages().send(sender, "upkeep-check-complete", "%expired%", String.valueOf(expired));
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("bluemaprebuild")) {
            // A BlueMap integration that is not yet active gets one try at starting up now, and
            // the second isActive check decides whether a full rebuild is possible.
            if (!plugin.blueMap().isActive()) {
                plugin.blueMap().attemptInitializeNow();
            }
            if (plugin.blueMap().isActive()) {
                plugin.blueMap().rebuildAll(claims().allClaims());
                messages().send(sender, "bluemap-marker-refreshed");
            } else {
                messages().send(sender, "bluemap-not-ready");
            }
            return true;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("deleteplayerclaims")) {
            OfflinePlayer target = findCachedPlayer(args[1]);
            if (target == null) {
                messages().send(sender, "player-not-found");
                return true;
            }
            // Iterates over a copy, so removing claims inside the loop cannot change the list
            // being walked; no refunds are paid on this path.
            List<Claim> ownedClaims = new ArrayList<>(claims().claimsOwnedBy(target.getUniqueId()));
            for (Claim claim : ownedClaims) {
                claims().removeClaim(claim.key());
                plugin.blueMap().removeClaim(claim);
            }
            // targetName falls back to the typed name when the offline player has no stored name.
            plugin.getLogger().info(senderName(sender) + " deleted " + ownedClaims.size() + " claim(s) owned by " + targetName(target, args[1]) + ".");
            messages().send(sender, "admin-deleteplayerclaims", "%player%", targetName(target, args[1]), "%count%", String.valueOf(ownedClaims.size()));
            return true;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("giveupkeep")) {
            return changeUpkeepCredit(sender, args, true);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("takeupkeep")) {
            return changeUpkeepCredit(sender, args, false);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("claimfor")) {
            return adminClaimFor(sender, args[1]);
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("unclaim")) {
            return adminUnclaim(sender);
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("info")) {
            return adminInfo(sender);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("setowner")) {
            return adminSetOwner(sender, args[1]);
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("serverclaim")) {
            return adminServerClaim(sender);
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("serverunclaim")) {
            return adminServerUnclaim(sender);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("serverclaimradius")) {
            return adminServerClaimRadius(sender, args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("serverunclaimradius")) {
            return adminServerUnclaimRadius(sender, args[1]);
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("serverclaims")) {
            return adminServerClaims(sender);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("serversetspawnclaims")) {
            return adminServerSetSpawnClaims(sender, args[1]);
        }
        messages().send(sender, "usage-admin");
        return true;
    }

    /**
     * Checks run in order: permissions, chunk already taken, claim cap, payment; nothing is
     * charged until all of them pass.
     */
    private boolean claim(Player player) {
        if (!has(player, "diamondclaims.use") || !has(player, "diamondclaims.claim")) return true;
        ClaimKey key = ClaimKey.from(player.getLocation());
        Claim existing = claims().getClaim(key).orElse(null);
        if (existing != null) {
            messages().send(player, "already-claimed", "%owner%", existing.ownerName());
            return true;
        }

        // A configured cap of 0 (or any negative value, clamped to 0) turns the limit off, since
        // the count check only runs when maxClaims > 0.
        int maxClaims = Math.max(0, plugin.getConfig().getInt("claim.max-claims-default", 25));
        if (maxClaims > 0 && claims().countClaims(player.getUniqueId()) >= maxClaims) {
            messages().send(player, "max-claims", "%max%", String.valueOf(maxClaims));
            return true;
        }

        // With a cost of 0 the diamond branch always wins, even with no diamonds, and
        // removeDiamonds is asked for 0.
        int cost = Math.max(0, plugin.getConfig().getInt("claim.cost-diamonds", 8));
        int diamonds = DiamondInventory.countDiamonds(player);
        long credit = plugin.players().credit(player.getUniqueId());
        // Inventory diamonds are preferred; stored credit is only used when they fall short.
        boolean paidWithDiamonds = diamonds >= cost;
        // Payment is never split: with cost 8, 5 diamonds and 10 credit the claim goes on credit
        // alone; with 5 diamonds and 6 credit it is refused.
        boolean paidWithCredit = !paidWithDiamonds && credit >= cost;

        if (!paidWithDiamonds && !paidWithCredit) {
            messages().send(player, "claim-not-enough-diamonds-or-credits",
                    "%cost%", String.valueOf(cost),
                    "%diamonds%", String.valueOf(diamonds),
                    "%credits%", String.valueOf(credit));
            return true;
        }
        // Only the diamond path adds to the bank and the diamonds-spent total here; credit was
        // already recorded in both when depositUpkeep created it.
        if (paidWithDiamonds) {
            DiamondInventory.removeDiamonds(player, cost);
            bank().addClaimDiamonds(cost);
            plugin.players().addDiamondsSpent(player.getUniqueId(), player.getName(), cost);
        } else {
            plugin.players().takeCredit(player.getUniqueId(), player.getName(), cost);
        }

        long now = System.currentTimeMillis();
        // A new player claim is first due one full upkeep period from now, and its price is stored
        // so refund can later pay back a percentage of it.
        claims().addClaim(new Claim(key, ClaimType.PLAYER, player.getUniqueId(), player.getName(), now, now + upkeepPeriodMillis(), cost, null, null));
        // The claim is fetched back from the manager so BlueMap draws whatever the store actually
        // kept; if nothing is found the map refresh is skipped.
        Claim created = claims().getClaim(key).orElse(null);
        plugin.players().get(player);
        plugin.players().addClaimMade(player.getUniqueId(), player.getName());
        if (created != null) {
            plugin.blueMap().refreshClaim(created);
        }
        plugin.getLogger().info(player.getName() + " claimed " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + " for " + cost + (paidWithDiamonds ? " physical diamond(s)." : " stored credit."));
        messages().send(player, paidWithDiamonds ? "claim-success-diamonds" : "claim-success-credits",
                "%cost%", String.valueOf(cost),
                "%credit%", String.valueOf(plugin.players().credit(player.getUniqueId())));
        return true;
    }

    /**
     * Owners and holders of diamondclaims.admin may remove a claim; only the owner gets a refund.
     */
    private boolean unclaim(Player player) {
        if (!has(player, "diamondclaims.use") || !has(player, "diamondclaims.unclaim")) return true;
        ClaimKey key = ClaimKey.from(player.getLocation());
        Claim claim = claims().getClaim(key).orElse(null);
        if (claim == null) {
            messages().send(player, "not-claimed");
            return true;
        }
        if (!claim.isOwner(player.getUniqueId()) && !player.hasPermission("diamondclaims.admin")) {
            messages().send(player, "not-owner");
            return true;
        }
        // The claim object was captured before removal, so BlueMap and the log still have its
        // owner and price after it leaves the store.
        claims().removeClaim(key);
        plugin.blueMap().removeClaim(claim);
        // An admin removing someone else's claim pays out nothing, so the owner gets no diamonds
        // and the bank balance is left alone.
        long refunded = claim.isOwner(player.getUniqueId()) ? refund(player, claim) : 0L;
        plugin.getLogger().info(player.getName() + " unclaimed " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + " owned by " + claim.ownerName() + ". Refund: " + refunded + " diamond(s).");
        messages().send(player, "claim-removed", "%refund%", String.valueOf(refunded));
        return true;
    }

    private boolean unclaimAll(Player player) {
        if (!has(player, "diamondclaims.use") || !has(player, "diamondclaims.unclaim")) return true;
        long refunded = 0L;
        // Works on a copy of the owner's claims and adds up each per-claim refund; a player with
        // no claims gets a count and refund of 0.
        List<Claim> ownedClaims = new ArrayList<>(claims().claimsOwnedBy(player.getUniqueId()));
        for (Claim claim : ownedClaims) {
            claims().removeClaim(claim.key());
            plugin.blueMap().removeClaim(claim);
            refunded += refund(player, claim);
        }
        plugin.getLogger().info(player.getName() + " unclaimed all claims. Count: " + ownedClaims.size() + ", refund: " + refunded + " diamond(s).");
        messages().send(player, "claims-removed-all", "%count%", String.valueOf(ownedClaims.size()), "%refund%", String.valueOf(refunded));
        return true;
    }

    /**
     * Owner, type, location and the sender's credit are always shown; creation time and upkeep
     * lines appear only for a claimed chunk, and upkeep detail only for its owner on a player
     * claim.
     */
    private boolean info(Player player) {
        if (!has(player, "diamondclaims.use")) return true;
        ClaimKey key = ClaimKey.from(player.getLocation());
        Claim claim = claims().getClaim(key).orElse(null);
        messages().send(player, "info-header");
        if (claim == null) {
            messages().send(player, "info-unclaimed-owner");
        } else {
            messages().send(player, "info-owner", "%owner%", claim.ownerName());
            messages().send(player, "info-type", "%type%", claim.isServerClaim() ? messages().raw("info-type-server") : messages().raw("info-type-player"));
        }
        messages().send(player, "info-location", "%world%", key.world(), "%chunk_x%", String.valueOf(key.chunkX()), "%chunk_z%", String.valueOf(key.chunkZ()));

        long credit = plugin.players().credit(player.getUniqueId());
        messages().send(player, "info-upkeep-credit", "%credit%", String.valueOf(credit));
        if (claim != null) {
            messages().send(player, "info-created", "%created%", formatDate(claim.createdAt()));
            if (claim.isServerClaim()) {
                messages().send(player, "info-no-upkeep");
            } else if (claim.isOwner(player.getUniqueId())) {
                messages().send(player, "info-next-upkeep", "%next_due%", formatDate(claim.nextUpkeepDueAt()));
                messages().send(player, "info-upkeep-status", "%status%", plugin.upkeep().claimStatus(claim));
                // The covered check compares the sender's whole credit with one chunk's upkeep
                // cost: credit 3 against a cost of 2 is covered, credit 1 is not.
                long needed = upkeepNeededForClaim(claim);
                messages().send(player, credit >= needed ? "info-upkeep-covered" : "info-upkeep-not-covered", "%needed%", String.valueOf(needed), "%credit%", String.valueOf(credit));
            }
        }
        return true;
    }

    private boolean list(Player player) {
        if (!has(player, "diamondclaims.use")) return true;
        List<Claim> owned = claims().claimsOwnedBy(player.getUniqueId());
        if (owned.isEmpty()) {
            messages().send(player, "list-empty");
            return true;
        }
        // LinkedHashMap keeps worlds in the order their first claim appears in the owned list, so
        // the output follows the manager's order.
        Map<String, List<String>> byWorld = new LinkedHashMap<>();
        for (Claim claim : owned) {
            byWorld.computeIfAbsent(claim.key().world(), ignored -> new ArrayList<>())
                    .add(claim.key().chunkX() + "," + claim.key().chunkZ());
        }
        messages().send(player, "list-header");
        for (Map.Entry<String, List<String>> entry : byWorld.entrySet()) {
            messages().send(player, "list-world", "%world%", entry.getKey(), "%claims%", String.join("; ", entry.getValue()));
        }
        return true;
    }

    /**
     * Draws a square of (2 * radius + 1) chunks per side around the player's chunk, one chat line
     * per row; radius 5 gives 11 rows of 11 characters and 120 claim lookups.
     */
    private boolean map(Player player) {
        if (!has(player, "diamondclaims.use")) return true;
        ClaimKey center = ClaimKey.from(player.getLocation());
        // A negative configured radius is clamped to 0, which draws only the player's own '*'
        // cell.
        int radius = Math.max(0, plugin.getConfig().getInt("map.radius", 5));
        messages().send(player, "map-header", "%radius%", String.valueOf(radius));
        // '*' = player position, '.' = unclaimed, 'O' = own claim, 'X' = claimed by someone else
        for (int z = center.chunkZ() - radius; z <= center.chunkZ() + radius; z++) {
            StringBuilder row = new StringBuilder();
            for (int x = center.chunkX() - radius; x <= center.chunkX() + radius; x++) {
                if (x == center.chunkX() && z == center.chunkZ()) {
                    row.append('*');
                    continue;
                }
                // Only the player's current world is looked up, whatever worlds their other claims
                // are in.
                Claim claim = claims().getClaim(new ClaimKey(center.world(), x, z)).orElse(null);
                if (claim == null) row.append('.');
                else if (claim.isOwner(player.getUniqueId())) row.append('O');
                else row.append('X');
            }
            messages().send(player, "map-row", "%row%", row.toString());
        }
        messages().send(player, "map-legend");
        return true;
    }

    private boolean trust(Player player, String[] args) {
        if (!has(player, "diamondclaims.use")) return true;
        if (args.length != 2) {
            messages().send(player, "usage-trust");
            return true;
        }
        // The target may be offline as long as the server has seen them; an unknown name gives
        // player-not-found.
        OfflinePlayer trustedPlayer = findCachedPlayer(args[1]);
        if (trustedPlayer == null) {
            messages().send(player, "player-not-found");
            return true;
        }
        if (trustedPlayer.getUniqueId().equals(player.getUniqueId())) {
            messages().send(player, "trust-self");
            return true;
        }
        // The stored name falls back to the text typed when the offline record has no name, and
        // that name is what untrust and tab completion later match against.
        String trustedName = trustedPlayer.getName() == null ? args[1] : trustedPlayer.getName();
        claims().trust(player.getUniqueId(), trustedPlayer.getUniqueId(), trustedName);
        messages().send(player, "trust-added", "%player%", trustedName);
        return true;
    }

    private boolean untrust(Player player, String[] args) {
        if (!has(player, "diamondclaims.use")) return true;
        if (args.length != 2) {
            messages().send(player, "usage-untrust");
            return true;
        }
        // Matching is case-insensitive and stops at the first entry that fits; the success message
        // repeats the text typed, not the stored name.
        Map<UUID, String> trustedPlayers = claims().trustedPlayers(player.getUniqueId());
        UUID trustedId = null;
        // The argument may be either the trusted player's UUID or their name.
        for (Map.Entry<UUID, String> entry : trustedPlayers.entrySet()) {
            if (entry.getKey().toString().equalsIgnoreCase(args[1]) || entry.getValue().equalsIgnoreCase(args[1])) {
                trustedId = entry.getKey();
                break;
            }
        }
        // Both a match in the map and a true result from untrust are needed for the success
        // message; either failing gives trust-not-found.
        if (trustedId != null && claims().untrust(player.getUniqueId(), trustedId)) {
            messages().send(player, "trust-removed", "%player%", args[1]);
            return true;
        }
        messages().send(player, "trust-not-found");
        return true;
    }

    private boolean trustList(Player player) {
        if (!has(player, "diamondclaims.use")) return true;
        // Only stored names are shown, in the map's own order, joined by commas.
        List<String> trustedNames = new ArrayList<>(claims().trustedPlayers(player.getUniqueId()).values());
        if (trustedNames.isEmpty()) {
            messages().send(player, "trustlist-empty");
            return true;
        }
        messages().send(player, "trustlist-header", "%players%", String.join(", ", trustedNames));
        return true;
    }

    /**
     * Routes upkeep subcommands: "pay" with no further argument or with "all", a deposit alias
     * with exactly one amount, or "balance"/"credits" with nothing after; anything else gives the
     * usage message.
     */
    private boolean upkeep(Player player, String[] args) {
        if (!has(player, "diamondclaims.use")) return true;
        if (args.length == 1) {
            messages().send(player, "upkeep-usage");
            return true;
        }
        if (args[1].equalsIgnoreCase("pay")) {
            if (args.length == 2) return payDueUpkeep(player);
            if (args.length == 3 && args[2].equalsIgnoreCase("all")) return payAllUpkeep(player);
            messages().send(player, "upkeep-usage");
            return true;
        }
        // A deposit alias with a missing or extra argument reports an invalid amount rather than
        // general usage.
        if (isUpkeepDepositAlias(args[1])) {
            if (args.length != 3) {
                messages().send(player, "upkeep-deposit-invalid-amount");
                return true;
            }
            return depositUpkeep(player, args[2]);
        }
        if (args.length == 2 && (args[1].equalsIgnoreCase("balance") || args[1].equalsIgnoreCase("credits"))) {
            return balance(player);
        }
        messages().send(player, "upkeep-usage");
        return true;
    }

    /**
     * Reached from both /dclaim balance and /dclaim upkeep balance, and needs diamondclaims.upkeep
     * rather than diamondclaims.use.
     */
    private boolean balance(Player player) {
        if (!has(player, "diamondclaims.upkeep")) return true;

        long credit = plugin.players().credit(player.getUniqueId());
        int claimsOwned = claims().countClaims(player.getUniqueId());
        long claimCost = Math.max(0L, plugin.getConfig().getLong("claim.cost-diamonds", 8L));
        long upkeepCost = Math.max(0L, plugin.getConfig().getLong("upkeep.cost-diamonds-per-chunk", 2L));
        // int times long gives a long; with 3 claims at 2 diamonds each a cycle costs 6.
        long upkeepCycleTotal = claimsOwned * upkeepCost;
        // Division by zero is avoided by reporting 0 when the cost or cycle total is 0; with
        // credit 20 and claim cost 8 this gives 2 affordable claims, and with a cycle of 6 it
        // gives 3 covered cycles.
        long affordableClaims = claimCost <= 0 ? 0 : credit / claimCost;
        long coveredCycles = upkeepCycleTotal <= 0 ? 0 : credit / upkeepCycleTotal;

        messages().send(player, "balance-header");
        messages().send(player, "balance-credit", "%credit%", String.valueOf(credit));
        messages().send(player, "balance-claims-owned", "%claims%", String.valueOf(claimsOwned));
        messages().send(player, "balance-claim-cost", "%cost%", String.valueOf(claimCost));
        messages().send(player, "balance-claims-affordable", "%claims%", String.valueOf(affordableClaims));
        messages().send(player, "balance-upkeep-cost", "%cost%", String.valueOf(upkeepCost));
        messages().send(player, "balance-upkeep-cycle-total", "%total%", String.valueOf(upkeepCycleTotal));
        messages().send(player, "balance-upkeep-covered-cycles", "%cycles%", String.valueOf(coveredCycles));
        if (claimsOwned == 0) {
            messages().send(player, "balance-no-claims");
        }
        return true;
    }

    /**
     * Works from the console too, since it uses no player data; the BlueMap line reports the
     * integration's own status string.
     */
    private boolean version(CommandSender sender) {
        messages().send(sender, "version-name", "%name%", plugin.getDescription().getName(), "%version%", plugin.getDescription().getVersion());
        messages().send(sender, "version-platform", "%platform%", "Paper 1.21.11");
        messages().send(sender, "version-bluemap", "%status%", plugin.blueMap().status());
        return true;
    }

    private boolean depositUpkeep(Player player, String rawAmount) {
        if (!has(player, "diamondclaims.upkeep")) return true;
        Long amount = parsePositiveLong(rawAmount);
        // Amounts above Integer.MAX_VALUE are refused because inventory removal takes an int; the
        // Long is unboxed for the comparisons below.
        if (amount == null || amount > Integer.MAX_VALUE) {
            messages().send(player, "upkeep-deposit-invalid-amount");
            return true;
        }
        int diamonds = DiamondInventory.countDiamonds(player);
        // The inventory is checked before anything is removed, so a short inventory changes
        // nothing.
        if (diamonds < amount) {
            messages().send(player, "upkeep-deposit-not-enough-diamonds", "%amount%", String.valueOf(amount), "%have%", String.valueOf(diamonds));
            return true;
        }
        // A deposit turns diamonds into credit one for one: the bank's upkeep total, the player's
        // credit and the player's diamonds-spent total all rise by the same amount.
        DiamondInventory.removeDiamonds(player, amount.intValue());
        bank().addUpkeepDiamonds(amount);
        plugin.players().addCredit(player.getUniqueId(), player.getName(), amount);
        plugin.players().addDiamondsSpent(player.getUniqueId(), player.getName(), amount);
        long credit = plugin.players().credit(player.getUniqueId());
        plugin.getLogger().info(player.getName() + " deposited " + amount + " diamond(s) as advance upkeep credit. New credit: " + credit + ".");
        messages().send(player, "upkeep-deposit-success", "%amount%", String.valueOf(amount), "%credit%", String.valueOf(credit));
        // The deposit still goes through with no claims owned; the player only gets a warning
        // afterwards.
        if (claims().countClaims(player.getUniqueId()) == 0) {
            messages().send(player, "upkeep-deposit-no-claims-warning");
        }
        return true;
    }

    private boolean payDueUpkeep(Player player) {
        return payDueClaims(player, plugin.upkeep().dueClaims(player.getUniqueId()));
    }

    private boolean payAllUpkeep(Player player) {
        return payDueClaims(player, claims().claimsOwnedBy(player.getUniqueId()));
    }

    /**
     * Credit is used first and the inventory covers the rest; the check at the top runs before any
     * change, so a refused payment leaves credit, inventory and due dates as they were.
     */
    private boolean payDueClaims(Player player, List<Claim> dueClaims) {
        if (dueClaims.isEmpty()) {
            messages().send(player, "upkeep-no-due-claims", "%credit%", String.valueOf(plugin.players().credit(player.getUniqueId())));
            return true;
        }
        // Example: 10 due with 4 credit uses all 4 credit and charges 6 diamonds; with 12 credit
        // it uses 10 credit and charges none.
        long dueAmount = plugin.upkeep().dueAmount(dueClaims);
        long availableCredit = plugin.players().credit(player.getUniqueId());
        // Stored credit covers as much as it can; the remainder is charged from the inventory.
        long creditUsed = Math.min(availableCredit, dueAmount);
        long diamondsCharged = dueAmount - creditUsed;
        int availableDiamonds = DiamondInventory.countDiamonds(player);
        // Guarding against Integer.MAX_VALUE makes the later int cast in removeDiamonds exact.
        if (diamondsCharged > Integer.MAX_VALUE || availableDiamonds < diamondsCharged) {
            messages().send(player, "upkeep-not-enough-credit-or-diamonds",
                    "%due%", String.valueOf(dueAmount),
                    "%credit%", String.valueOf(availableCredit),
                    "%needed%", String.valueOf(diamondsCharged),
                    "%have%", String.valueOf(availableDiamonds));
            return true;
        }
        if (diamondsCharged > 0) {
            DiamondInventory.removeDiamonds(player, (int) diamondsCharged);
            bank().addUpkeepDiamonds(diamondsCharged);
            plugin.players().addDiamondsSpent(player.getUniqueId(), player.getName(), diamondsCharged);
        }
        if (creditUsed > 0) {
            plugin.players().takeCredit(player.getUniqueId(), player.getName(), creditUsed);
        }
        // Due dates are renewed only after both charges are taken; a returned next due time of 0
        // or less is shown as "unknown".
        long nextDue = plugin.upkeep().renewDueClaims(dueClaims);
        long remainingCredit = plugin.players().credit(player.getUniqueId());
        plugin.getLogger().info(player.getName() + " paid upkeep for " + dueClaims.size() + " claim(s). Due: " + dueAmount + ", credit used: " + creditUsed + ", diamonds charged: " + diamondsCharged + ", remaining credit: " + remainingCredit + ".");
        messages().send(player, diamondsCharged > 0 ? "upkeep-paid-with-credit-and-diamonds" : "upkeep-paid-with-credit",
                "%due%", String.valueOf(dueAmount),
                "%claims%", String.valueOf(dueClaims.size()),
                "%credit_used%", String.valueOf(creditUsed),
                "%diamonds_charged%", String.valueOf(diamondsCharged),
                "%remaining_credit%", String.valueOf(remainingCredit),
                "%next_due%", nextDue <= 0L ? "unknown" : formatDate(nextDue));
        messages().send(player, "upkeep-credit-balance", "%credit%", String.valueOf(remainingCredit));
        return true;
    }

    /**
     * Shared by giveupkeep and takeupkeep; the target may be offline and the amount must be a
     * positive whole number.
     */
    private boolean changeUpkeepCredit(CommandSender sender, String[] args, boolean give) {
        OfflinePlayer target = findCachedPlayer(args[1]);
        if (target == null) {
            messages().send(sender, "player-not-found");
            return true;
        }
        Long amount = parsePositiveLong(args[2]);
        if (amount == null) {
            messages().send(sender, "invalid-amount");
            return true;
        }
        String name = targetName(target, args[1]);
        if (give) {
            plugin.players().addCredit(target.getUniqueId(), name, amount);
            messages().send(sender, "admin-giveupkeep", "%player%", name, "%amount%", String.valueOf(amount), "%credit%", String.valueOf(plugin.players().credit(target.getUniqueId())));
        } else {
            // The message reports the value takeCredit returns, not the amount asked for.
            long removed = plugin.players().takeCredit(target.getUniqueId(), name, amount);
            messages().send(sender, "admin-takeupkeep", "%player%", name, "%amount%", String.valueOf(removed), "%credit%", String.valueOf(plugin.players().credit(target.getUniqueId())));
        }
        return true;
    }

    /**
     * Claims the chunk the admin stands in for another player, charging nobody and leaving the
     * bank alone.
     */
    private boolean adminClaimFor(CommandSender sender, String playerName) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        OfflinePlayer target = findCachedPlayer(playerName);
        if (target == null) {
            messages().send(sender, "player-not-found");
            return true;
        }
        ClaimKey key = ClaimKey.from(admin.getLocation());
        Claim existing = claims().getClaim(key).orElse(null);
        if (existing != null) {
            messages().send(sender, "already-claimed", "%owner%", existing.ownerName());
            return true;
        }
        long now = System.currentTimeMillis();
        String name = targetName(target, playerName);
        // The stored price is 0, so refund later pays nothing for this claim whatever the refund
        // percent; the admin's id and name fill the last two fields.
        claims().addClaim(new Claim(key, ClaimType.PLAYER, target.getUniqueId(), name, now, now + upkeepPeriodMillis(), 0L, admin.getUniqueId(), admin.getName()));
        claims().getClaim(key).ifPresent(claim -> plugin.blueMap().refreshClaim(claim));
        // Counts toward the target's claims-made total even though the target paid nothing.
        plugin.players().addClaimMade(target.getUniqueId(), name);
        plugin.getLogger().info(senderName(sender) + " claimed " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + " for " + name + ".");
        messages().send(sender, "admin-claimfor", "%player%", name, "%world%", key.world(), "%chunk_x%", String.valueOf(key.chunkX()), "%chunk_z%", String.valueOf(key.chunkZ()));
        return true;
    }

    private boolean adminUnclaim(CommandSender sender) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        ClaimKey key = ClaimKey.from(admin.getLocation());
        Claim claim = claims().getClaim(key).orElse(null);
        if (claim == null) {
            messages().send(sender, "not-claimed");
            return true;
        }
        claims().removeClaim(key);
        plugin.blueMap().removeClaim(claim);
        plugin.getLogger().info(senderName(sender) + " admin-unclaimed " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + " owned by " + claim.ownerName() + ".");
        messages().send(sender, "admin-unclaim", "%owner%", claim.ownerName(), "%world%", key.world(), "%chunk_x%", String.valueOf(key.chunkX()), "%chunk_z%", String.valueOf(key.chunkZ()));
        return true;
    }

    /**
     * Gives admins the raw fields, including the owner's UUID ("none" for a null owner) and stored
     * price; server claims show "none" for next due.
     */
    private boolean adminInfo(CommandSender sender) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        ClaimKey key = ClaimKey.from(admin.getLocation());
        Claim claim = claims().getClaim(key).orElse(null);
        if (claim == null) {
            messages().send(sender, "not-claimed");
            return true;
        }
        messages().send(sender, "admin-info",
                "%owner%", claim.ownerName(),
                "%owner_uuid%", claim.ownerId() == null ? "none" : claim.ownerId().toString(),
                "%type%", claim.type().name(),
                "%world%", key.world(),
                "%chunk_x%", String.valueOf(key.chunkX()),
                "%chunk_z%", String.valueOf(key.chunkZ()),
                "%created%", formatDate(claim.createdAt()),
                "%next_due%", claim.isServerClaim() ? "none" : formatDate(claim.nextUpkeepDueAt()),
                "%original_price%", String.valueOf(claim.originalClaimPrice()));
        return true;
    }

    /**
     * The original claim was read before setOwner, so the log and message can still name the
     * previous owner.
     */
    private boolean adminSetOwner(CommandSender sender, String playerName) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        OfflinePlayer target = findCachedPlayer(playerName);
        if (target == null) {
            messages().send(sender, "player-not-found");
            return true;
        }
        ClaimKey key = ClaimKey.from(admin.getLocation());
        Claim claim = claims().getClaim(key).orElse(null);
        if (claim == null) {
            messages().send(sender, "not-claimed");
            return true;
        }
        String name = targetName(target, playerName);
        claims().setOwner(key, target.getUniqueId(), name);
        claims().getClaim(key).ifPresent(updated -> plugin.blueMap().refreshClaim(updated));
        plugin.players().get(target.getUniqueId(), name);
        plugin.getLogger().info(senderName(sender) + " changed claim owner at " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + " from " + claim.ownerName() + " to " + name + ".");
        messages().send(sender, "admin-setowner", "%old_owner%", claim.ownerName(), "%new_owner%", name);
        return true;
    }

    private boolean adminServerClaim(CommandSender sender) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        // Radius 0 makes createServerClaims handle only the admin's own chunk; the counts tell
        // whether it was created or skipped.
        RadiusResult result = createServerClaims(admin, ClaimKey.from(admin.getLocation()), 0);
        messages().send(sender, "server-claim-created",
                "%world%", admin.getWorld().getName(),
                "%chunk_x%", String.valueOf(admin.getLocation().getChunk().getX()),
                "%chunk_z%", String.valueOf(admin.getLocation().getChunk().getZ()),
                "%claimed%", String.valueOf(result.changed()),
                "%skipped%", String.valueOf(result.skipped()));
        return true;
    }

    private boolean adminServerUnclaim(CommandSender sender) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        ClaimKey key = ClaimKey.from(admin.getLocation());
        Claim claim = claims().getClaim(key).orElse(null);
        // Player claims are never removed by this command, even though the chunk is claimed.
        if (claim == null || !claim.isServerClaim()) {
            messages().send(sender, "server-claim-not-found");
            return true;
        }
        claims().removeClaim(key);
        plugin.blueMap().removeClaim(claim);
        plugin.getLogger().info(senderName(sender) + " removed server claim at " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + ".");
        messages().send(sender, "server-claim-removed", "%world%", key.world(), "%chunk_x%", String.valueOf(key.chunkX()), "%chunk_z%", String.valueOf(key.chunkZ()));
        return true;
    }

    /**
     * Radius 0 covers one chunk, radius 2 covers 25; a negative or non-numeric radius is refused.
     */
    private boolean adminServerClaimRadius(CommandSender sender, String rawRadius) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        Integer radius = parseRadius(rawRadius);
        if (radius == null) {
            messages().send(sender, "invalid-radius");
            return true;
        }
        RadiusResult result = createServerClaims(admin, ClaimKey.from(admin.getLocation()), radius);
        messages().send(sender, "server-claim-radius-complete", "%radius%", String.valueOf(radius), "%claimed%", String.valueOf(result.changed()), "%skipped%", String.valueOf(result.skipped()));
        return true;
    }

    private boolean adminServerUnclaimRadius(CommandSender sender, String rawRadius) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        Integer radius = parseRadius(rawRadius);
        if (radius == null) {
            messages().send(sender, "invalid-radius");
            return true;
        }
        // Only server claims inside the square are removed; empty chunks and player claims count
        // as skipped.
        RadiusResult result = removeServerClaims(ClaimKey.from(admin.getLocation()), radius);
        messages().send(sender, "server-unclaim-radius-complete", "%radius%", String.valueOf(radius), "%removed%", String.valueOf(result.changed()), "%skipped%", String.valueOf(result.skipped()));
        return true;
    }

    /**
     * Needs no player sender and reads every server claim across all worlds, grouped by world in
     * the order they appear.
     */
    private boolean adminServerClaims(CommandSender sender) {
        List<Claim> serverClaims = claims().serverClaims();
        if (serverClaims.isEmpty()) {
            messages().send(sender, "server-claims-empty");
            return true;
        }
        Map<String, List<String>> byWorld = new LinkedHashMap<>();
        for (Claim claim : serverClaims) {
            byWorld.computeIfAbsent(claim.key().world(), ignored -> new ArrayList<>())
                    .add(claim.key().chunkX() + "," + claim.key().chunkZ());
        }
        messages().send(sender, "server-claims-header", "%count%", String.valueOf(serverClaims.size()));
        for (Map.Entry<String, List<String>> entry : byWorld.entrySet()) {
            messages().send(sender, "server-claims-world", "%world%", entry.getKey(), "%claims%", String.join("; ", entry.getValue()));
        }
        return true;
    }

    private boolean adminServerSetSpawnClaims(CommandSender sender, String rawRadius) {
        if (!(sender instanceof Player admin)) {
            messages().send(sender, "only-players");
            return true;
        }
        Integer radius = parseRadius(rawRadius);
        if (radius == null) {
            messages().send(sender, "invalid-radius");
            return true;
        }
        // The square is centred on the spawn chunk of the world the admin is in, not on the admin.
        Location spawn = admin.getWorld().getSpawnLocation();
        ClaimKey center = new ClaimKey(admin.getWorld().getName(), spawn.getChunk().getX(), spawn.getChunk().getZ());
        RadiusResult result = createServerClaims(admin, center, radius);
        messages().send(sender, "server-spawn-claims-complete", "%world%", center.world(), "%radius%", String.valueOf(radius), "%claimed%", String.valueOf(result.changed()), "%skipped%", String.valueOf(result.skipped()));
        return true;
    }

    /**
     * Walks every chunk of a (2 * radius + 1) square and creates a server claim in each free one;
     * each claim is stored, drawn on BlueMap and logged one at a time.
     */
    private RadiusResult createServerClaims(Player admin, ClaimKey center, int radius) {
        int claimed = 0;
        int skipped = 0;
        // Read once before the loop, so one run uses a single setting throughout.
        boolean overwritePlayers = plugin.getConfig().getBoolean("server-claims.allow-overwrite-player-claims", false);
        for (int x = center.chunkX() - radius; x <= center.chunkX() + radius; x++) {
            for (int z = center.chunkZ() - radius; z <= center.chunkZ() + radius; z++) {
                ClaimKey key = new ClaimKey(center.world(), x, z);
                Claim existing = claims().getClaim(key).orElse(null);
                // Existing server claims are always kept; player claims only when overwriting is disabled.
                if (existing != null && (existing.isServerClaim() || !overwritePlayers)) {
                    skipped++;
                    continue;
                }
                long now = System.currentTimeMillis();
                // Server claims have no owner id, a display name from config, a due time of 0 and
                // a price of 0; info and adminInfo test isServerClaim to show no upkeep for them.
                Claim claim = new Claim(key, ClaimType.SERVER, null, serverOwnerName(), now, 0L, 0L, admin.getUniqueId(), admin.getName());
                claims().addClaim(claim);
                plugin.blueMap().refreshClaim(claim);
                plugin.getLogger().info(admin.getName() + " created server claim at " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + ".");
                claimed++;
            }
        }
        return new RadiusResult(claimed, skipped);
    }

    /**
     * Same square walk as createServerClaims, but it deletes only server claims and counts every
     * other chunk as skipped.
     */
    private RadiusResult removeServerClaims(ClaimKey center, int radius) {
        int removed = 0;
        int skipped = 0;
        for (int x = center.chunkX() - radius; x <= center.chunkX() + radius; x++) {
            for (int z = center.chunkZ() - radius; z <= center.chunkZ() + radius; z++) {
                ClaimKey key = new ClaimKey(center.world(), x, z);
                Claim claim = claims().getClaim(key).orElse(null);
                if (claim == null || !claim.isServerClaim()) {
                    skipped++;
                    continue;
                }
                claims().removeClaim(key);
                plugin.blueMap().removeClaim(claim);
                plugin.getLogger().info("Removed server claim at " + key.world() + " " + key.chunkX() + "," + key.chunkZ() + ".");
                removed++;
            }
        }
        return new RadiusResult(removed, skipped);
    }

    /**
     * Returns 0 when the configured percent is 0 or less; above 100 the percent is capped at 100.
     */
    private long refund(Player player, Claim claim) {
        double refundPercent = Math.max(0.0D, plugin.getConfig().getDouble("claim.refund-percent", 0.0D));
        if (refundPercent <= 0.0D) return 0L;
        // Example: a price of 8 at 50% asks for round(8 * 0.5) = 4; at 150% it asks for the full
        // 8.
        long requestedRefund = Math.max(0L, Math.round(claim.originalClaimPrice() * (Math.min(100.0D, refundPercent) / 100.0D)));
        // Only the amount the bank returns is given to the player and reported to the caller.
        long refunded = bank().refund(requestedRefund);
        DiamondInventory.giveOrDropDiamonds(player, refunded);
        return refunded;
    }

    /**
     * Console senders get only-players and true, so Bukkit prints no usage text for them.
     */
    private boolean withPlayer(CommandSender sender, PlayerAction action) {
        if (sender instanceof Player player) return action.run(player);
        messages().send(sender, "only-players");
        return true;
    }

    /**
     * Sends no-permission as a side effect of a failed check, so callers just return when it gives
     * false.
     */
    private boolean has(Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        messages().send(player, "no-permission");
        return false;
    }

    /**
     * Zero, negatives and anything that is not a whole number in long range give null.
     */
    private Long parsePositiveLong(String raw) {
        try {
            long amount = Long.parseLong(raw);
            return amount > 0L ? amount : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Unlike amounts, 0 is a valid radius and means the centre chunk alone.
     */
    private Integer parseRadius(String raw) {
        try {
            int radius = Integer.parseInt(raw);
            return radius >= 0 ? radius : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private String serverOwnerName() {
        return plugin.getConfig().getString("server-claims.display-name", "Server");
    }

    /**
     * An online player with this exact name is tried first, then every offline record with a
     * stored name, compared case-insensitively; the first match wins and null means unknown.
     */
    private OfflinePlayer findCachedPlayer(String name) {
        Player onlinePlayer = plugin.getServer().getPlayerExact(name);
        if (onlinePlayer != null) return onlinePlayer;
        for (OfflinePlayer offlinePlayer : plugin.getServer().getOfflinePlayers()) {
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(name)) {
                return offlinePlayer;
            }
        }
        return null;
    }

    /**
     * Offline names come first, then online names not already listed; the duplicate check is
     * case-sensitive.
     */
    private List<String> cachedPlayerNames() {
        List<String> names = new ArrayList<>();
        for (OfflinePlayer offlinePlayer : plugin.getServer().getOfflinePlayers()) {
            if (offlinePlayer.getName() != null) names.add(offlinePlayer.getName());
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!names.contains(player.getName())) names.add(player.getName());
        }
        return names;
    }

    private String targetName(OfflinePlayer player, String fallback) {
        return player.getName() == null ? fallback : player.getName();
    }

    private String senderName(CommandSender sender) {
        return sender instanceof Player player ? player.getName() : sender.getName();
    }

    /**
     * Uses the server's default time zone, so the same instant can print differently on hosts in
     * other zones.
     */
    private String formatDate(long epochMillis) {
        return DATE_FORMATTER.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /**
     * A configured period below 1 day becomes 1 day; the default of 7 days gives 604,800,000 ms.
     */
    private long upkeepPeriodMillis() {
        return Math.max(1L, plugin.getConfig().getLong("upkeep.period-days", 7L)) * 24L * 60L * 60L * 1000L;
    }

    /**
     * Gives the configured per-chunk upkeep cost, default 2, never below 0.
     */
    private long upkeepNeededForClaim(Claim claim) {
        return Math.max(0L, plugin.getConfig().getLong("upkeep.cost-diamonds-per-chunk", 2L));
    }

    private boolean isUpkeepDepositAlias(String subcommand) {
        return subcommand.equalsIgnoreCase("deposit") || subcommand.equalsIgnoreCase("add") || subcommand.equalsIgnoreCase("prepay");
    }

    /**
     * Case-insensitive prefix match that keeps the list's order; an empty prefix returns every
     * value.
     */
    private List<String> matching(List<String> values, String prefix) {
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix))
                .toList();
    }

    /**
     * Looked up from the plugin on every call, never cached in a field.
     */
    private ClaimManager claims() {
        return plugin.claims();
    }

    private BankManager bank() {
        return plugin.bank();
    }

    private MessageManager messages() {
        return plugin.messages();
    }

    @FunctionalInterface
    private interface PlayerAction {
        boolean run(Player player);
    }

    /**
     * changed counts claims created or removed and skipped counts chunks left alone; the two add
     * up to the square's size.
     */
    private record RadiusResult(int changed, int skipped) {
    }
}
