// Stand-in for Paper's PluginManager: the plug-ins by name, their permission defaults, and the
// @EventHandler methods of registered listeners, called for each event of their parameter type.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    /**
     * Makes a plug-in known by its name, with the permission defaults its plugin.yml declares.
     */
    public void addPlugin(Plugin plugin, Map<String, Map<String, Object>> permissions) {
        plugins.put(plugin.getName(), plugin);
        permissions.forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.getOrDefault("default", "op"))));
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * "true", "false", "op" or "not op"; "op" for a permission no plug-in declares.
     */
    public String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + handler.getKey(), exception);
                }
            }
        }
    }
}
