/*
 * Manages when the BlueMap integration comes up and forwards claim marker updates to
 * BlueMapApiHook only once it is hooked; before that, those calls do nothing. Setup checks the
 * config flag and whether the BlueMap plugin is installed and enabled. It then registers a
 * one-time ready callback and tries to hook at once. If no API is available yet, a repeating task
 * retries every 100 ticks, up to six times. The fields apiHook and retryTask are the shared state
 * that every path checks to avoid hooking twice or running two retry timers.
 */
package dev.renbevio.diamondclaims.hooks;

import dev.renbevio.diamondclaims.DiamondClaimsPlugin;
import dev.renbevio.diamondclaims.claims.Claim;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class BlueMapHook {
    /**
     * With RETRY_DELAY_TICKS this allows about 600 ticks, about 30 seconds at 20 ticks per second,
     * before giving up.
     */
    private static final int MAX_RETRIES = 6;
    private static final long RETRY_DELAY_TICKS = 100L;

    private final DiamondClaimsPlugin plugin;
    private BlueMapApiHook apiHook;
    private BukkitTask retryTask;
    private int retries;
    /**
     * Never reset, not even by start, so "not installed" is logged at most once for this object.
     */
    private boolean missingLogged;
    private boolean exhaustedLogged;
    /**
     * Also never reset, so the BlueMap ready callback is registered once for the object's
     * lifetime.
     */
    private boolean callbackRegistered;

    public BlueMapHook(DiamondClaimsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Drops any previous hook and retry state before a fresh attempt, and only this entry point
     * allows retries to be scheduled.
     */
    public void start() {
        cancelRetry();
        apiHook = null;
        retries = 0;
        exhaustedLogged = false;
        attemptInitialize(true);
    }

    public boolean isActive() {
        return apiHook != null;
    }

    /**
     * True even before hooking if BlueMap is installed and enabled, since a ready callback or
     * retry may still hook it.
     */
    public boolean isReadyOrWaiting() {
        return isActive() || isBlueMapPluginPresent();
    }

    public String status() {
        if (!plugin.getConfig().getBoolean("bluemap.enabled", true)) {
            return "disabled";
        }
        if (isActive()) {
            return "enabled";
        }
        Plugin blueMapPlugin = plugin.getServer().getPluginManager().getPlugin("BlueMap");
        if (blueMapPlugin == null) {
            return "not installed";
        }
        return "unavailable";
    }

    /**
     * Makes a single attempt that never starts the retry timer, and reports whether the hook is
     * now active.
     */
    public boolean attemptInitializeNow() {
        attemptInitialize(false);
        return isActive();
    }

    public void rebuildAll(Collection<Claim> claims) {
        if (apiHook != null) {
            apiHook.rebuildAll(claims);
        }
    }

    public void refreshClaim(Claim claim) {
        if (apiHook != null) {
            apiHook.refreshClaim(claim);
        }
    }

    public void removeClaim(Claim claim) {
        if (apiHook != null) {
            apiHook.removeClaim(claim);
        }
    }

    /**
     * Only stops pending retries; an existing apiHook stays in place.
     */
    public void shutdown() {
        cancelRetry();
    }

    private void attemptInitialize(boolean scheduleRetries) {
        if (!plugin.getConfig().getBoolean("bluemap.enabled", true)) {
            plugin.getLogger().info("BlueMap integration is disabled in config.");
            return;
        }

        Plugin blueMapPlugin = plugin.getServer().getPluginManager().getPlugin("BlueMap");
        if (blueMapPlugin == null) {
            if (!missingLogged) {
                plugin.getLogger().info("BlueMap not installed; markers disabled.");
                missingLogged = true;
            }
            return;
        }

        if (!blueMapPlugin.isEnabled()) {
            scheduleRetryIfNeeded(scheduleRetries);
            return;
        }

        // Registered before tryHook, so if the API is not ready yet the onEnable callback can
        // still hook it later.
        registerReadyCallback();
        if (tryHook()) {
            return;
        }

        scheduleRetryIfNeeded(scheduleRetries);
    }

    private void registerReadyCallback() {
        if (callbackRegistered) {
            return;
        }
        try {
            // The callback is moved onto the server scheduler's main-thread task, and the check
            // skips it when tryHook or a retry has already hooked this API; the new API that a
            // BlueMap reload hands in is hooked again.
            BlueMapApiHook.onBlueMapReady(api -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (apiHook == null || !apiHook.wraps(api)) {
                    hook(api);
                }
            }));
            callbackRegistered = true;
        } catch (LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("Could not register BlueMap ready callback: " + exception.getMessage());
        }
    }

    private boolean tryHook() {
        try {
            Object api = BlueMapApiHook.currentApi().orElse(null);
            if (api == null) {
                return false;
            }
            hook(api);
            return true;
        } catch (LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("BlueMap API initialization failed; will retry if possible: " + exception.getMessage());
            return false;
        }
    }

    private void hook(Object api) {
        try {
            apiHook = new BlueMapApiHook(plugin, api);
            // Stops the retry timer as soon as the API wraps successfully, whichever path reached
            // it.
            cancelRetry();
            // Rebuilds from a copy of the claim collection rather than the collection itself.
            apiHook.rebuildAll(new ArrayList<>(plugin.claims().allClaims()));
            plugin.getLogger().info("BlueMap integration enabled.");
        } catch (LinkageError | RuntimeException exception) {
            // Reset so that isActive stays false if the constructor or the first rebuild throws.
            apiHook = null;
            plugin.getLogger().warning("BlueMap API hook failed: " + exception.getMessage());
        }
    }

    private void scheduleRetryIfNeeded(boolean scheduleRetries) {
        // Runs only for retry-enabled attempts, keeps a single timer, and skips it once hooked.
        if (!scheduleRetries || retryTask != null || apiHook != null) {
            return;
        }

        retryTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (apiHook != null) {
                cancelRetry();
                return;
            }
            // e.g. the sixth run sets retries to 6, fails to hook, cancels the timer and logs the
            // exhausted warning once.
            retries++;
            // Passes false so a retry never starts a second timer from inside the timer.
            attemptInitialize(false);
            if (apiHook != null) {
                cancelRetry();
                return;
            }
            if (retries >= MAX_RETRIES) {
                cancelRetry();
                if (!exhaustedLogged) {
                    plugin.getLogger().warning("BlueMap is installed but the API never became ready after " + MAX_RETRIES + " retries; claim markers are not available.");
                    exhaustedLogged = true;
                }
            }
        }, RETRY_DELAY_TICKS, RETRY_DELAY_TICKS);
    }

    private void cancelRetry() {
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    private boolean isBlueMapPluginPresent() {
        Plugin blueMapPlugin = plugin.getServer().getPluginManager().getPlugin("BlueMap");
        return blueMapPlugin != null && blueMapPlugin.isEnabled();
    }
}
