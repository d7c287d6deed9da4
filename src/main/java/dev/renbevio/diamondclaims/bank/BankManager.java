/*
 * Holds the server bank's diamond balance and running totals by source, persisted in bank.yml in
 * the plugin data folder. Each mutating method updates memory and then saves the whole state at
 * once, so the file tracks every change. load replaces the in-memory values with what is on disk.
 * Claim, upkeep and manual deposits raise both the balance and their own total. Refunds and manual
 * removals lower the balance.
 */
package dev.renbevio.diamondclaims.bank;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class BankManager {
    private final JavaPlugin plugin;
    private final File bankFile;

    private long balance;
    private long totalClaimDiamonds;
    private long totalUpkeepDiamonds;
    private long totalRefunds;
    private long manualAdminAdjustments;

    public BankManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.bankFile = new File(plugin.getDataFolder(), "bank.yml");
    }

    public void load() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(bankFile);
        // The balance and the three source totals are clamped at zero when read. Manual
        // adjustments stay signed, because removals and set-downs subtract from them.
        this.balance = Math.max(0L, config.getLong("balance", 0L));
        // When total-claim-diamonds is absent, the value under total-collected-from-claims is used
        // instead, and 0 if neither key exists.
        this.totalClaimDiamonds = Math.max(0L, config.getLong("total-claim-diamonds", config.getLong("total-collected-from-claims", 0L)));
        this.totalUpkeepDiamonds = Math.max(0L, config.getLong("total-upkeep-diamonds", 0L));
        this.totalRefunds = Math.max(0L, config.getLong("total-refunds", 0L));
        this.manualAdminAdjustments = config.getLong("manual-admin-adjustments", 0L);
    }

    public void save() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("balance", balance);
        config.set("total-claim-diamonds", totalClaimDiamonds);
        config.set("total-upkeep-diamonds", totalUpkeepDiamonds);
        config.set("total-refunds", totalRefunds);
        config.set("manual-admin-adjustments", manualAdminAdjustments);

        try {
            saveSafely(config);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save bank.yml", exception);
        }
    }

    public long balance() {
        return balance;
    }

    public long totalClaimDiamonds() {
        return totalClaimDiamonds;
    }

    public long totalUpkeepDiamonds() {
        return totalUpkeepDiamonds;
    }

    public long totalRefunds() {
        return totalRefunds;
    }

    public long manualAdminAdjustments() {
        return manualAdminAdjustments;
    }

    public void addClaimDiamonds(long amount) {
        // Zero or negative amounts return early, without changing anything or writing the file.
        if (amount <= 0L) {
            return;
        }
        balance += amount;
        totalClaimDiamonds += amount;
        save();
    }

    public void addUpkeepDiamonds(long amount) {
        if (amount <= 0L) {
            return;
        }
        balance += amount;
        totalUpkeepDiamonds += amount;
        save();
    }

    public void addManual(long amount, String actorName) {
        if (amount <= 0L) {
            return;
        }
        balance += amount;
        manualAdminAdjustments += amount;
        plugin.getLogger().info(actorName + " manually added " + amount + " diamonds to the DiamondClaims server bank.");
        save();
    }

    public boolean removeManual(long amount, String actorName) {
        // A removal larger than the balance is refused outright, not clipped. For example, with a
        // balance of 5, removing 6 returns false and nothing changes.
        if (amount <= 0L || amount > balance) {
            return false;
        }
        balance -= amount;
        manualAdminAdjustments -= amount;
        plugin.getLogger().info(actorName + " manually removed " + amount + " diamonds from the DiamondClaims server bank.");
        save();
        return true;
    }

    public void setManual(long amount, String actorName) {
        long newBalance = Math.max(0L, amount);
        // The change is booked as a signed delta so the adjustments total stays consistent. With a
        // balance of 10, setting 4 gives a delta of -6, and a negative target is first raised to
        // 0.
        long delta = newBalance - balance;
        balance = newBalance;
        manualAdminAdjustments += delta;
        plugin.getLogger().info(actorName + " manually set the DiamondClaims server bank balance to " + newBalance + " diamonds.");
        save();
    }

    public long refund(long requestedAmount) {
        if (requestedAmount <= 0L) {
            return 0L;
        }
        // Pays out only what the bank holds. A request for 10 against a balance of 3 returns 3 and
        // leaves 0, so callers must use the return value.
        long refunded = Math.min(requestedAmount, balance);
        balance -= refunded;
        totalRefunds += refunded;
        save();
        return refunded;
    }

    private void saveSafely(YamlConfiguration config) throws IOException {
        File parent = bankFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // The data goes to a sibling .tmp file first and is then moved over bank.yml, so a failed
        // write leaves the previous file intact. An atomic move is tried first, and a plain
        // replacing move is used if that throws.
        File tempFile = new File(parent, bankFile.getName() + ".tmp");
        config.save(tempFile);
        try {
            Files.move(tempFile.toPath(), bankFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            Files.move(tempFile.toPath(), bankFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
