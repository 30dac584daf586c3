/*
 * Bukkit plugin that messages other online players when someone moves between worlds, with a "wn"
 * command to switch these messages on and off. onEnable wires up the command and listener, and a
 * shared enabled flag is read by the world-change handler and changed by the command.
 */
package com.gmail.elamderek574.worldnotifier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldNotifier extends JavaPlugin implements Listener {
    /**
     * Starts true in onEnable; only the enable and disable subcommands change it.
     */
    private boolean enabled;
    
    public void onEnable() {
        getLogger().info("This server is running World Notifier v1.0 by ExampleAuthor");
        getCommand("wn").setExecutor(this);
        // Registering this instance is what makes onPlayerChangedWorld receive events.
        getServer().getPluginManager().registerEvents(this, this);
        enabled = true;
    }
    
    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent evt) {
        World fromWorld = evt.getFrom();
        Player player = evt.getPlayer();
        
        for (Player other : Bukkit.getOnlinePlayers()) {
            // The moving player is skipped, and while disabled the loop sends nothing.
            if (!other.equals(player) && enabled) {
                // Players still in the old world are told the player left; only players in the new
                // world are told the player entered.
                if (other.getWorld().equals(fromWorld)) {
                    other.sendMessage(ChatColor.GREEN + player.getName() + ChatColor.GOLD + " has left this world.");
                } else if (other.getWorld().equals(player.getWorld())) {
                    other.sendMessage(ChatColor.GREEN + player.getName() + ChatColor.YELLOW + " has entered this world.");
                }
            }
        }
        
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
        if (cmd.getName().equalsIgnoreCase("wn")) {
            // Each subcommand check is a separate if, so an unknown argument gets no reply.
            if (args.length == 0 || args[0].equals("version")) {
                // return plugin info
                sender.sendMessage("World Notifier version 0.1 by ExampleAuthor");
            }
            if (args.length > 0 && args[0].equals("disable")) {
                // disable notifications
                enabled = false;
                sender.sendMessage("World change notifications disabled.");
            }
            if (args.length > 0 && args[0].equals("enable")) {
                // enable notifications
                enabled = true;
                sender.sendMessage("World change notifications enabled.");
            }
        }
        // Returning true means Bukkit never shows the command's usage text.
        return true;
    }
}
