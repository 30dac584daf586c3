// Stand-in for the Bukkit API: a whole config file, read and written as YAML through SnakeYAML. A
// file that is not valid YAML throws.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
	/**
	 * Bukkit's FileConfiguration is abstract and has no constructor taking a file; this one reads
	 * the file itself, and a missing file gives an empty config.
	 */
	public FileConfiguration(File file) {
		super(read(file));
	}

	private static Map<String, Object> read(File file) {
		if (!file.exists()) {
			return new LinkedHashMap<String, Object>();
		}
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			Map<String, Object> map = new Yaml().load(reader);
			return map == null ? new LinkedHashMap<String, Object>() : map;
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = Files.newBufferedWriter(file.toPath())) {
			new Yaml(options).dump(map, writer);
		}
	}
}
