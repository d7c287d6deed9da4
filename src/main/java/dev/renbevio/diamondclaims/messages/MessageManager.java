/*
 * Reads the player-facing texts from messages.yml in the plugin folder and sends them. Each text
 * may hold '&' colour codes, which come out as '§' codes, and %placeholder% names that the caller
 * fills through key and value pairs. send puts the configured prefix in front; a key missing from
 * the file is shown as the key itself.
 */
package dev.renbevio.diamondclaims.messages;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageManager {
    private final JavaPlugin plugin;
    private YamlConfiguration messages = new YamlConfiguration();

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public void send(CommandSender sender, String key, String... pairs) {
        sender.sendMessage(raw("prefix") + formatNoPrefix(key, pairs));
    }

    public String raw(String key) {
        return messages.getString(key, key).replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    /**
     * Pairs alternate placeholder and value: "%owner%", "Alice", "%world%", "world".
     */
    public String formatNoPrefix(String key, String... pairs) {
        String text = raw(key);
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            text = text.replace(pairs[index], pairs[index + 1]);
        }
        return text;
    }
}
