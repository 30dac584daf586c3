// Stand-in for the Bukkit API: the loaded plug-ins by name, and the listeners they registered. A
// disabled plug-in's listeners receive no events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	public final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
	private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<Listener, JavaPlugin>();

	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.put(listener, plugin);
	}

	/** Calls each @EventHandler method of an enabled plug-in's listener that takes this event's type. */
	public void callEvent(Object event) throws ReflectiveOperationException {
		for (Map.Entry<Listener, JavaPlugin> entry : listeners.entrySet()) {
			for (Method method : entry.getKey().getClass().getMethods()) {
				if (entry.getValue().isEnabled() && method.isAnnotationPresent(EventHandler.class)
						&& method.getParameterTypes()[0].isInstance(event)) {
					method.invoke(entry.getKey(), event);
				}
			}
		}
	}
}
