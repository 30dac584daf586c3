// Stand-in for the Bukkit API: an online player, with the offline-mode UUID of its name. An operator
// holds every permission, other players none.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private final UUID id;
	public World world;

	public Player(String name, World world) {
		super(name);
		this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.world = world;
	}

	public UUID getUniqueId() {
		return id;
	}

	public World getWorld() {
		return world;
	}

	@Override
	public boolean hasPermission(String permission) {
		return Bukkit.getServer().ops.contains(getName());
	}
}
