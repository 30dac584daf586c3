// Stand-in for the Bukkit API: the base of a plug-in. load() reads its plugin.yml from its own jar
// or folder and creates its main class; its data folder is plugins/NAME, with its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin implements CommandExecutor {
	private Server server;
	private URLClassLoader loader;
	private File configFile;
	private FileConfiguration config;
	private Logger logger;
	private boolean enabled;

	/** Loads the plug-in in file, a jar or a folder, with a class loader of its own. */
	@SuppressWarnings("unchecked")
	public static JavaPlugin load(Server server, File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, JavaPlugin.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor()
				.newInstance();
		plugin.server = server;
		plugin.loader = loader;
		plugin.configFile = new File(server.folder, "plugins/" + name + "/config.yml");
		plugin.logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				server.getConsoleSender().sendMessage("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
			}
		};
		Map<String, Object> commands = (Map<String, Object>) description.get("commands");
		for (String command : commands.keySet()) {
			server.commands.put(command.toLowerCase(), new Command(command, plugin));
		}
		server.getPluginManager().plugins.put(name, plugin);
		return plugin;
	}

	public void onEnable() {
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public Command getCommand(String name) {
		return server.commands.get(name.toLowerCase());
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Enabling runs onEnable, which may disable the plug-in again. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			onEnable();
		}
	}

	/** Copies the jar's config.yml into the data folder when none is there yet. */
	public void saveDefaultConfig() {
		if (!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			try (InputStream in = loader.findResource("config.yml").openStream()) {
				Files.copy(in, configFile.toPath());
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		config = new FileConfiguration(configFile);
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		}
		catch (IOException e) {
			logger.severe("Could not save " + configFile + ": " + e);
		}
	}
}
