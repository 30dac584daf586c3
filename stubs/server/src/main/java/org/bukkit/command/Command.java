// Stand-in for the Bukkit API: a command that a plug-in's plugin.yml declares. The plug-in runs it
// unless another executor is set.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
	private final String name;
	public final JavaPlugin plugin;
	public CommandExecutor executor;

	public Command(String name, JavaPlugin plugin) {
		this.name = name;
		this.plugin = plugin;
		this.executor = plugin;
	}

	public String getName() {
		return name;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}
}
