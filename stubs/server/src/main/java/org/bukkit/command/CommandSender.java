// Stand-in for the Bukkit API: whoever runs a command. This class itself is the console, which holds
// every permission. What a sender receives is kept in received and printed, without its § codes.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class CommandSender {
	private final String name;
	public final List<String> received = new ArrayList<String>();

	public CommandSender(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(String permission) {
		return true;
	}

	public void sendMessage(String message) {
		String text = message.replaceAll("\u00a7.", "");
		received.add(text);
		System.out.println(this instanceof Player ? "[" + name + "] " + text : text);
	}
}
