/*
 * Boots the claims plugin: on enable it copies default data files into the plugin folder, builds
 * the message, bank, claim and player-data managers, loads them, then wires upkeep, the chunk
 * visualizer, the BlueMap hook, one shared command executor and the claim listener. Upkeep runs
 * once right away and then on a repeating scheduler task. On disable it stops the timer and hooks,
 * then writes claims, bank and player data to disk. The accessor methods hand these shared manager
 * instances to the other classes, which receive this plugin.
 */
package dev.renbevio.diamondclaims;

import dev.renbevio.diamondclaims.bank.BankManager;
import dev.renbevio.diamondclaims.claims.ClaimListener;
import dev.renbevio.diamondclaims.claims.ClaimManager;
import dev.renbevio.diamondclaims.commands.DiamondClaimsCommand;
import dev.renbevio.diamondclaims.hooks.BlueMapHook;
import dev.renbevio.diamondclaims.messages.MessageManager;
import dev.renbevio.diamondclaims.players.PlayerDataManager;
import dev.renbevio.diamondclaims.upkeep.UpkeepManager;
import dev.renbevio.diamondclaims.visual.ClaimVisualizer;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DiamondClaimsPlugin extends JavaPlugin {
    private ClaimManager claimManager;
    private BankManager bankManager;
    private MessageManager messageManager;
    private PlayerDataManager playerDataManager;
    private UpkeepManager upkeepManager;
    private BlueMapHook blueMapHook;
    private ClaimVisualizer claimVisualizer;
    /**
     * Handle to the repeating upkeep timer, kept so onDisable can cancel it. It stays null if
     * enabling never reached the scheduling step.
     */
    private BukkitTask upkeepTask;

    @Override
    public void onEnable() {
        // Each bundled file is copied only when absent, so files already edited on the server are
        // kept.
        saveResourceIfMissing("config.yml");
        saveResourceIfMissing("messages.yml");
        saveResourceIfMissing("claims.yml");
        saveResourceIfMissing("bank.yml");
        saveResourceIfMissing("players.yml");

        saveDefaultConfig();

        messageManager = new MessageManager(this);
        bankManager = new BankManager(this);
        claimManager = new ClaimManager(this);
        playerDataManager = new PlayerDataManager(this);

        // All four managers exist before any loads. Claims load last, after player data, and
        // upkeep is built only once claims and player data are in memory.
        messageManager.load();
        bankManager.load();
        playerDataManager.load();
        claimManager.load();

        upkeepManager = new UpkeepManager(this, claimManager, playerDataManager);
        claimVisualizer = new ClaimVisualizer(this, claimManager);
        blueMapHook = new BlueMapHook(this);
        blueMapHook.start();

        // A single executor serves all four command names, so it must branch on the command it
        // receives.
        DiamondClaimsCommand executor = new DiamondClaimsCommand(this);
        registerCommand("dclaim", executor);
        registerCommand("claim", executor);
        registerCommand("serverbank", executor);
        registerCommand("dclaimadmin", executor);

        getServer().getPluginManager().registerEvents(new ClaimListener(this, claimManager), this);

        // This immediate pass settles anything that fell due while the server was down, before the
        // first timed run 1200 ticks later; after that the timer repeats every 72000 ticks.
        upkeepManager.processAll();

        // First run after one minute, then every hour (in ticks).
        upkeepTask = getServer().getScheduler().runTaskTimer(this, () -> upkeepManager.processAll(), 20L * 60L, 20L * 60L * 60L);

        getLogger().info("DiamondClaims enabled.");
    }

    @Override
    public void onDisable() {
        // Every field is null-checked because onEnable may have stopped partway. The timer and
        // hooks are stopped before the final saves.
        if (upkeepTask != null) {
            upkeepTask.cancel();
        }
        if (blueMapHook != null) {
            blueMapHook.shutdown();
        }
        if (claimVisualizer != null) {
            claimVisualizer.shutdown();
        }
        if (claimManager != null) {
            claimManager.save();
        }
        if (bankManager != null) {
            bankManager.save();
        }
        if (playerDataManager != null) {
            playerDataManager.save();
        }
    }

    /**
     * Re-reads config and all stored data in the same order as onEnable, restarts the BlueMap hook
     * and runs an upkeep pass. The visualizer and the timer task are not rebuilt.
     */
    public void reloadPlugin() {
        reloadConfig();
        messageManager.load();
        bankManager.load();
        playerDataManager.load();
        claimManager.load();
        blueMapHook.start();
        upkeepManager.processAll();
    }

    public ClaimManager claims() {
        return claimManager;
    }

    public BankManager bank() {
        return bankManager;
    }

    public MessageManager messages() {
        return messageManager;
    }

    public PlayerDataManager players() {
        return playerDataManager;
    }

    public UpkeepManager upkeep() {
        return upkeepManager;
    }

    public BlueMapHook blueMap() {
        return blueMapHook;
    }

    public ClaimVisualizer visualizer() {
        return claimVisualizer;
    }

    private void registerCommand(String name, DiamondClaimsCommand executor) {
        PluginCommand command = getCommand(name);
        // A command absent from plugin.yml only logs a warning, so the other commands still
        // register.
        if (command == null) {
            getLogger().warning("Command missing from plugin.yml: " + name);
            return;
        }

        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void saveResourceIfMissing(String resourcePath) {
        if (!new File(getDataFolder(), resourcePath).exists()) {
            saveResource(resourcePath, false);
        }
    }
}
