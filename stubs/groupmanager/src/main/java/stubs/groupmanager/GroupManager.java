// Stand-in for the GroupManager plug-in, a host program that is not rebuilt here: only its command
// manuadd PLAYER GROUP, which records the player's group under users in its config.yml.
package stubs.groupmanager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class GroupManager extends JavaPlugin {
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (args.length != 2) {
			sender.sendMessage("Usage: /manuadd PLAYER GROUP");
			return true;
		}
		getConfig().set("users." + args[0], args[1]);
		saveConfig();
		sender.sendMessage("Moved " + args[0] + " to the group " + args[1] + ".");
		return true;
	}
}
