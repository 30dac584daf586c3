// Stand-in for the Minecraft server, a host program that is not rebuilt here. It loads every jar in
// plugins/, enables them, then reads lines from standard input:
//   join NAME | quit NAME | op NAME | deop NAME | world NAME WORLD | as NAME COMMAND [ARGS...] | stop
// Any other line is a command run by the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	public final File folder;
	public final Map<String, Command> commands = new HashMap<String, Command>();
	public final Set<String> ops = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	private final PluginManager pluginManager = new PluginManager();
	private final CommandSender console = new CommandSender("CONSOLE");
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<String, World> worlds = new HashMap<String, World>();

	/** A server whose plug-ins keep their data under folder/plugins. */
	public Server(File folder) {
		this.folder = folder;
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		Arrays.sort(jars);
		for (File jar : jars) {
			JavaPlugin.load(server, jar);
		}
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && server.handle(line); line = in.readLine()) {
		}
		for (JavaPlugin plugin : server.pluginManager.plugins.values()) {
			plugin.setEnabled(false);
		}
	}

	public void enable() {
		for (JavaPlugin plugin : pluginManager.plugins.values()) {
			plugin.setEnabled(true);
		}
	}

	/** Runs one typed line; false means stop. */
	public boolean handle(String line) {
		String[] words = line.trim().split("\\s+", 3);
		try {
			switch (words[0]) {
			case "stop":
				return false;
			case "join":
				Player player = new Player(words[1], world("world"));
				players.put(words[1].toLowerCase(), player);
				pluginManager.callEvent(new PlayerJoinEvent(player));
				break;
			case "quit":
				players.remove(words[1].toLowerCase());
				break;
			case "op":
				ops.add(words[1]);
				break;
			case "deop":
				ops.remove(words[1]);
				break;
			case "world":
				Player mover = players.get(words[1].toLowerCase());
				World from = mover.world;
				mover.world = world(words[2]);
				pluginManager.callEvent(new PlayerChangedWorldEvent(mover, from));
				break;
			case "as":
				run(players.get(words[1].toLowerCase()), words[2]);
				break;
			default:
				run(console, line.trim());
			}
		}
		catch (Exception e) {
			console.sendMessage("An internal error occurred while running '" + line + "': " + e);
			e.printStackTrace();
		}
		return true;
	}

	private void run(CommandSender sender, String commandLine) {
		if (!dispatchCommand(sender, commandLine)) {
			sender.sendMessage("Unknown command: " + commandLine);
		}
	}

	private World world(String name) {
		return worlds.computeIfAbsent(name, key -> new World());
	}

	/** Runs an enabled plug-in's command as sender; false when there is none. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null || !command.plugin.isEnabled()) {
			return false;
		}
		command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		return true;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	/** The online player of that name ignoring case, else one whose name starts with it. */
	public Player getPlayer(String name) {
		if (players.containsKey(name.toLowerCase())) {
			return players.get(name.toLowerCase());
		}
		for (Player player : players.values()) {
			if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
				return player;
			}
		}
		return null;
	}

	public void broadcastMessage(String message) {
		for (Player player : players.values()) {
			player.sendMessage(message);
		}
		console.sendMessage(message);
	}
}
