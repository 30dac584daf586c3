/*
 * Runs a player-voted ranking system: players trust (+1), untrust (0) or distrust (-1) one
 * another, and each vote is stored in the plugin config at users.<target UUID>.trusters.<voter
 * UUID>. A player's trust is the sum of every value under trusters, including an admin-set
 * handicap, and expectedRankValue maps that sum onto the ranks.r<i> point thresholds. Rank numbers
 * 1..numberOfRanks come from votes, while numberOfRanks+1 marks staff and is left alone by
 * updateRank. Each change is saved at once, and rank changes reach GroupManager through a console
 * manuadd command: right away for online players, and on the next join for offline ones.
 */
package com.gmail.elamderek574.trustmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin object is both the command executor for all five commands and the join listener. It
 * keeps no fields: all state lives in the FileConfiguration returned by getConfig.
 */
public final class TrustManager extends JavaPlugin implements Listener {
	public void onEnable() {
		getLogger().info("Enabling TrustManager v1.2");

		// This is only a warning, so the plugin still enables; each later GroupManager call checks
		// for the plugin again before dispatching.
		if (getServer().getPluginManager().getPlugin("GroupManager") == null) {
			getLogger()
					.warning("Unable to detect GroupManager on this server. TrustManager cannot function properly without it!");
		}
		// getCommand returns null for a name not declared in plugin.yml. All five commands route
		// to onCommand, which tells them apart by cmd.getName().
		getCommand("trust").setExecutor(this);
		getCommand("untrust").setExecutor(this);
		getCommand("distrust").setExecutor(this);
		getCommand("trustview").setExecutor(this);
		getCommand("trustmgr").setExecutor(this);
		// Registers onPlayerJoin so each joining player gets a data entry and a rank recheck.
		getServer().getPluginManager().registerEvents(this, this);
		try {
			// saveDefaultConfig writes the bundled config.yml only when none exists yet. The read
			// after it forces the config to load, so an exception from loading lands in the catch
			// below.
			saveDefaultConfig();
			Integer check = getConfig().getInt("users.ThisIsAUUID.rank");
			// getInt yields a primitive that is boxed here, so check is never null and the success
			// line is logged whenever reading did not throw.
			if (check != null) {
				getLogger().info("Successfully loaded TrustManager config data.");
			}
		}
		catch (Exception e) {
			getLogger().severe("Encountered an error reading the config file!");
			getLogger()
					.severe("TrustManager will be disabled to prevent terrible things from happening. If you edited the config.yml file manually, you probably made an error or used a TAB, which YAML hates with a passion. Please stop your server and correct the problem.");
			// Disabling stops the plugin instead of running votes against a config that could not
			// be read.
			setEnabled(false);
		}
	}

	@Override
	public boolean onCommand(final CommandSender sender, Command cmd, String label, String[] args) {
		// One config object serves the whole call. Each write path edits it in memory and then
		// calls saveConfig before replying, so later reads and the file agree.
		final FileConfiguration config = getConfig();
		// trust, untrust and distrust share one flow and differ only in the stored vote (1, 0 or
		// -1), the message colour and, for distrust, the allow-distrust switch. The blocks are
		// separate ifs, so after a vote branch control falls through to the final return true.
		if (cmd.getName().equalsIgnoreCase("trust")) {
			if (args.length == 1) {
				final Player target = Bukkit.getPlayer(args[0]);
				// Console is refused because the vote is keyed by the sender's UUID and the rank
				// check casts sender to Player; console changes to trust go through /trustmgr
				// handicap instead.
				if (!(sender instanceof Player)) {
					sender.sendMessage(ChatColor.RED
							+ "You must be logged in as a player to use this command. Please use '/trustmgr handicap' to change values from the console.");
					return true;
				}
				// Bukkit.getPlayer returns null when no online player matches args[0], which sends
				// the vote down the offline path.
				if (target == null) {
					boolean v = config.getBoolean("options.vote-on-offline-players");
					// Offline voting needs both the option and the trustmanager.trust.offline
					// permission. When the option is off, its message is shown even if the
					// permission is held.
					if (!v || !sender.hasPermission("trustmanager.trust.offline")) {
						if (!v) {
							sender.sendMessage(ChatColor.RED + "Player " + args[0]
									+ " is not online. You can only vote on someone while they're online.");
							return true;
						}

						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to vote on offline players. Please wait until the player is on the server.");
						return true;

					}
					// Player is definitely offline at this point.
					UUIDFetcher uf = new UUIDFetcher(Arrays.asList(args[0]));
					// UUIDFetcher.call() runs directly on the command's thread, and the result is
					// read back using args[0] as the key. Any exception ends the command with a
					// generic reply and a logged stack trace.
					Map<String, UUID> response = null;
					try {
						response = uf.call();
					}
					catch (Exception e1) {
						sender.sendMessage("Failed to retrieve UUID due to an internal error. Please contact the server administrators.");
						getLogger().severe("Exception while running UUIDFetcher");
						e1.printStackTrace();
						return true;
					}
					UUID id = response.get(args[0]);

					// NON-FATAL error, usually because names were spelled
					// incorrectly
					if (id == null) {
						sender.sendMessage(ChatColor.RED
								+ "That username did not match any Minecraft profiles. Did you spell it right?");
						return true;
					}

					// A resolved UUID with no users entry has never been set up here, and getTrust
					// would have no trusters section to sum.
					if (!dataExistsFor(id)) {
						sender.sendMessage(ChatColor.RED + "That player has never played on this server.");
						return true;
					}
					// Is the user voting for someone of the same or a higher
					// rank than themself?
					if (getRankNumber(id) >= getRankNumber((Player) sender)
							&& config.getBoolean("options.vote-on-lower-ranks-only")) {
						// Reached when vote-on-lower-ranks-only is on and the target's rank number
						// is not below the sender's. For example, a rank 3 voter may vote on rank
						// 2 but not on another rank 3. A staff voter holds numberOfRanks+1 and so
						// outranks every voted rank.
						sender.sendMessage(ChatColor.RED
								+ "You can only vote on a player that is a lower rank than you.");
						return true;

					}
					// The voter's UUID is the key, so each voter holds one slot per target and a
					// new vote replaces the old one. Trusting and then distrusting moves that slot
					// from +1 to -1, which lowers the sum by 2.
					String configpath = "users." + id + ".trusters."
							+ Bukkit.getPlayer(sender.getName()).getUniqueId().toString();
					config.set(configpath, 1);
					saveConfig();
					sender.sendMessage(ChatColor.GREEN + "You trusted " + ChatColor.BLUE + args[0]
							+ " (OFFLINE)" + ChatColor.GREEN + ". Their trust is now " + getTrust(id));
					// There is no updateRank here because it needs an online Player; onPlayerJoin
					// recomputes the rank from the stored votes when the target next joins.
					sender.sendMessage(ChatColor.GRAY
							+ "Any change in rank will take effect the next time this player joins the server.");
				}
				else {
					// Player is definitely online at this point.

					if (target.getName().equals(sender.getName())) {
						// Self-votes are blocked by comparing names. The offline path has no such
						// check because there the sender is online and the target is not.
						sender.sendMessage(ChatColor.RED + "You cannot trust yourself!");
						return true;

					}
					// Is the user voting for someone of the same or a higher
					// rank than themself?
					if (getRankNumber(target) >= getRankNumber((Player) sender)
							&& config.getBoolean("options.vote-on-lower-ranks-only")) {
						sender.sendMessage(ChatColor.RED
								+ "You can only vote on a player that is a lower rank than you.");
						return true;
					}
					// Uses the same path layout as the offline branch, users.<target
					// UUID>.trusters.<sender UUID>, so both paths write the same slot.
					String targetIDString = target.getUniqueId().toString();
					String senderIDString = Bukkit.getPlayer(sender.getName()).getUniqueId().toString();
					String configPath = "users." + targetIDString + ".trusters." + senderIDString;
					config.set(configPath, 1);
					saveConfig();
					// getTrust runs after config.set, so the reported total already includes this
					// vote.
					sender.sendMessage(ChatColor.GREEN + "You trusted " + args[0] + "; they now have " + getTrust(target)
							+ " trust.");
					target.sendMessage(ChatColor.GREEN + "You gained " + sender.getName() + "'s trust! You now have "
							+ getTrust(target) + " trust.");
					// Recomputes the target's rank from the new sum. If the rank moved, this
					// broadcasts and syncs GroupManager; staff targets are left unchanged.
					updateRank(target);
				}
			}
			else {
				sender.sendMessage(ChatColor.RED + "ERROR: Usage: /trust [player]");
			}
		}
		// Same flow as trust, but it writes 0. The voter's entry stays in the file as a neutral
		// vote rather than being removed, and trustview later reports it as Neutral (0).
		if (cmd.getName().equalsIgnoreCase("untrust")) {
			if (args.length == 1) {
				final Player target = Bukkit.getPlayer(args[0]);
				if (!(sender instanceof Player)) {
					sender.sendMessage(ChatColor.RED
							+ "You must be logged in as a player to use this command. Please use '/trustmgr handicap' to change values from the console.");
					return true;
				}
				if (target == null) {
					boolean v = config.getBoolean("options.vote-on-offline-players");
					if (!v || !sender.hasPermission("trustmanager.trust.offline")) {
						if (!v) {
							sender.sendMessage(ChatColor.RED + "Player " + args[0]
									+ " is not online. You can only vote on someone while they're online.");
							return true;
						}

						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to vote on offline players. Please wait until the player is on the server.");
						return true;

					}
					// Player is definitely offline at this point.
					UUIDFetcher uf = new UUIDFetcher(Arrays.asList(args[0]));
					Map<String, UUID> response = null;
					try {
						response = uf.call();
					}
					catch (Exception e1) {
						sender.sendMessage("Failed to retrieve UUID due to an internal error. Please contact the server administrators.");
						getLogger().severe("Exception while running UUIDFetcher");
						e1.printStackTrace();
						return true;
					}
					UUID id = response.get(args[0]);

					// NON-FATAL error, usually because names were spelled
					// incorrectly
					if (id == null) {
						sender.sendMessage(ChatColor.RED
								+ "That username did not match any Minecraft profiles. Did you spell it right?");
						return true;
					}

					if (!dataExistsFor(id)) {
						sender.sendMessage(ChatColor.RED + "That player has never played on this server.");
						return true;
					}
					// Is the user voting for someone of the same or a higher
					// rank than themself?
					if (getRankNumber(id) >= getRankNumber((Player) sender)
							&& config.getBoolean("options.vote-on-lower-ranks-only")) {
						sender.sendMessage(ChatColor.RED
								+ "You can only vote on a player that is a lower rank than you.");
						return true;

					}
					String configpath = "users." + id + ".trusters."
							+ Bukkit.getPlayer(sender.getName()).getUniqueId().toString();
					// Zero cancels any earlier +1 or -1 from this voter while keeping their key
					// under trusters.
					config.set(configpath, 0);
					saveConfig();
					sender.sendMessage(ChatColor.YELLOW + "You untrusted " + ChatColor.BLUE + args[0] + " (OFFLINE)"
							+ ChatColor.YELLOW + ". Their trust is now " + getTrust(id));
					sender.sendMessage(ChatColor.GRAY
							+ "Any change in rank will take effect the next time this player joins the server.");
				}
				else {
					// Player is definitely online at this point.

					if (target.getName().equals(sender.getName())) {
						sender.sendMessage(ChatColor.RED + "You cannot trust yourself!");
						return true;

					}
					// Is the user voting for someone of the same or a higher
					// rank than themself?
					if (getRankNumber(target) >= getRankNumber((Player) sender)
							&& config.getBoolean("options.vote-on-lower-ranks-only")) {
						sender.sendMessage(ChatColor.RED
								+ "You can only vote on a player that is a lower rank than you.");
						return true;
					}
					String targetIDString = target.getUniqueId().toString();
					String senderIDString = Bukkit.getPlayer(sender.getName()).getUniqueId().toString();
					String configPath = "users." + targetIDString + ".trusters." + senderIDString;
					config.set(configPath, 0);
					saveConfig();
					sender.sendMessage(ChatColor.YELLOW + "You untrusted " + args[0] + "; they now have "
							+ getTrust(target) + " trust.");
					target.sendMessage(ChatColor.YELLOW + "You lost " + sender.getName()
							+ "'s trust... You now have " + getTrust(target) + " trust.");
					// Demotion can happen here: if the new sum falls below the current threshold,
					// updateRank moves the target down and runs the same messages and GroupManager
					// call as a promotion.
					updateRank(target);
				}
			}
			else {
				sender.sendMessage(ChatColor.RED + "ERROR: Usage: /untrust [player]");
			}
		}
		// Same flow again, this time storing -1.
		if (cmd.getName().equalsIgnoreCase("distrust")) {
			if (args.length == 1) {
				final Player target = Bukkit.getPlayer(args[0]);
				if (!(sender instanceof Player)) {
					sender.sendMessage(ChatColor.RED
							+ "You must be logged in as a player to use this command. Please use '/trustmgr handicap' to change values from the console.");
					return true;
				}

				// Check if the server owner allows distrust or not
				if (!config.getBoolean("options.allow-distrust")) {
					// Reached when options.allow-distrust is false. The check sits after the
					// console check and before any lookup, so with distrust disabled UUIDFetcher
					// is never called for it.
					sender.sendMessage(ChatColor.RED + "This command has been disabled by the server owner.");
					return true;
				}
				if (target == null) {
					boolean v = config.getBoolean("options.vote-on-offline-players");
					if (!v || !sender.hasPermission("trustmanager.trust.offline")) {
						if (!v) {
							sender.sendMessage(ChatColor.RED + "Player " + args[0]
									+ " is not online. You can only vote on someone while they're online.");
							return true;
						}

						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to vote on offline players. Please wait until the player is on the server.");
						return true;

					}
					// Player is definitely offline at this point.
					UUIDFetcher uf = new UUIDFetcher(Arrays.asList(args[0]));
					Map<String, UUID> response = null;
					try {
						response = uf.call();
					}
					catch (Exception e1) {
						sender.sendMessage("Failed to retrieve UUID due to an internal error. Please contact the server administrators.");
						getLogger().severe("Exception while running UUIDFetcher");
						e1.printStackTrace();
						return true;
					}
					UUID id = response.get(args[0]);

					// NON-FATAL error, usually because names were spelled
					// incorrectly
					if (id == null) {
						sender.sendMessage(ChatColor.RED
								+ "That username did not match any Minecraft profiles. Did you spell it right?");
						return true;
					}

					if (!dataExistsFor(id)) {
						sender.sendMessage(ChatColor.RED + "That player has never played on this server.");
						return true;
					}
					// Is the user voting for someone of the same or a higher
					// rank than themself?
					if (getRankNumber(id) >= getRankNumber((Player) sender)
							&& config.getBoolean("options.vote-on-lower-ranks-only")) {
						sender.sendMessage(ChatColor.RED
								+ "You can only vote on a player that is a lower rank than you.");
						return true;

					}
					String configpath = "users." + id + ".trusters."
							+ Bukkit.getPlayer(sender.getName()).getUniqueId().toString();
					// -1 subtracts from the sum: with handicap 0 and votes +1, +1 and -1, the
					// trust is 1.
					config.set(configpath, -1);
					saveConfig();
					sender.sendMessage(ChatColor.GOLD + "You distrusted " + ChatColor.BLUE + args[0] + " (OFFLINE)"
							+ ChatColor.GOLD + ". Their trust is now " + getTrust(id));
					sender.sendMessage(ChatColor.GRAY
							+ "Any change in rank will take effect the next time this player joins the server.");
				}
				else {
					// Player is definitely online at this point.

					if (target.getName().equals(sender.getName())) {
						sender.sendMessage(ChatColor.RED + "You cannot trust yourself!");
						return true;

					}
					// Is the user voting for someone of the same or a higher
					// rank than themself?
					if (getRankNumber(target) >= getRankNumber((Player) sender)
							&& config.getBoolean("options.vote-on-lower-ranks-only")) {
						sender.sendMessage(ChatColor.RED
								+ "You can only vote on a player that is a lower rank than you.");
						return true;
					}
					String targetIDString = target.getUniqueId().toString();
					String senderIDString = Bukkit.getPlayer(sender.getName()).getUniqueId().toString();
					String configPath = "users." + targetIDString + ".trusters." + senderIDString;
					config.set(configPath, -1);
					saveConfig();
					sender.sendMessage(ChatColor.GOLD + "You distrusted " + args[0] + "; they now have "
							+ getTrust(target) + " trust.");
					target.sendMessage(ChatColor.GOLD + "You have been distrusted by " + sender.getName()
							+ "... You now have " + getTrust(target) + " trust.");
					// Like the other vote commands, this can lower the target's rank through
					// updateRank.
					updateRank(target);
				}
			}
			else {
				sender.sendMessage(ChatColor.RED + "ERROR: Usage: /distrust [player]");
			}
		}

		/*
		 * ---------------------------------------------------------------------------------------
		 */
		if (cmd.getName().equalsIgnoreCase("trustview")) {
			// With no argument the sender views their own data, which needs a Player to read rank
			// and trust from.
			if (args.length == 0) {

				if (!(sender instanceof Player)) {
					sender.sendMessage(ChatColor.RED
							+ "ERROR: You must specify a player when using this command from the console.");
					return true;
				}
				int rank = getRankNumber((Player) sender);
				ChatColor c = null;

				// Rank numbers above numberOfRanks belong to staff, so they take the staff colour
				// through getChatColor(-1).
				if (rank <= numberOfRanks()) {
					c = getChatColor(rank);
				}
				else {
					c = getChatColor(-1);
					// user is staff
				}

				// Holds the next rank's points minus current trust. At rank 2 with ranks.r3.points
				// = 25 and trust 12, this gives 13. Top-rank and staff players print a different
				// line below, so the value is not shown for them.
				Integer trustNeeded;
				try {
					// Next rank- current trust

					trustNeeded = getConfig().getInt("ranks.r" + (rank + 1) + ".points")
							- getTrust((Player) sender);

				}
				catch (Exception e) {
					// trustNeeded is printed only in the final else branch; a null here would
					// print as the text null.
					trustNeeded = null;
				}

				sender.sendMessage(ChatColor.GREEN + "Trust info for " + sender.getName());
				sender.sendMessage(ChatColor.GREEN + "Rank: " + c + getRankName((Player) sender));
				sender.sendMessage(ChatColor.GREEN + "Trust: " + c + getTrust((Player) sender));
				// Equal to numberOfRanks means the top voted rank; anything larger is the staff
				// slot.
				if (rank == numberOfRanks()) {
					sender.sendMessage(ChatColor.GREEN
							+ "You have reached the highest rank on the server- congrats!");
				}
				else if (rank > numberOfRanks()) {
					sender.sendMessage(ChatColor.YELLOW
							+ "You are a member of staff, so your rank will not change because of votes, unless the admin changes it.");
				}
				else {
					sender.sendMessage(ChatColor.GREEN + "You need " + c + trustNeeded + ChatColor.GREEN
							+ " more trust points to reach the next rank!");
				}

			}
			else if (args.length == 1) {
				// Console may view anyone; players need trustmanager.view.others to look at
				// someone else.
				if (sender instanceof Player && !sender.hasPermission("trustmanager.view.others")) {
					sender.sendMessage(ChatColor.RED
							+ "You do not have permission to look at other players' trust data.");
					return true;
				}
				// An offline name also needs trustmanager.view.offline and is resolved through
				// UUIDFetcher, as in the vote commands.
				if (Bukkit.getPlayer(args[0]) == null) {
					// Not an online player, so the UUID has to be looked up
					if (sender.hasPermission("trustmanager.view.offline")) {

						UUIDFetcher uf = new UUIDFetcher(Arrays.asList(args[0]));
						Map<String, UUID> response = null;
						try {
							response = uf.call();
						}
						catch (Exception e1) {
							sender.sendMessage("Failed to retrieve UUID due to an internal error. Please contact the server administrators.");
							getLogger()
									.severe("Exception while running UUIDFetcher! Please report this to the plugin author!");
							e1.printStackTrace();
							return true;
						}
						UUID id = response.get(args[0]);
						if (id == null) {
							sender.sendMessage(ChatColor.RED
									+ "That username did not match any Minecraft profiles. Did you spell it right?");
							return true;
						}
						// Unregistered players get a hint pointing to /trustmgr register, which
						// creates the rank 1 entry this view needs.
						if (!dataExistsFor(id)) {
							sender.sendMessage(ChatColor.RED + "That player has never played on this server.");
							sender.sendMessage(ChatColor.GOLD + "If you are an admin, you can type "
									+ ChatColor.WHITE + "/trustmgr register " + args[0] + ChatColor.GOLD
									+ " to register this player.");
							return true;
						}
						int rank = getRankNumber(id);
						ChatColor c = null;

						if (rank <= numberOfRanks()) {
							c = getChatColor(rank);
						}
						else {
							c = getChatColor(-1);
							// user is staff
						}

						Integer trustNeeded;
						try {
							// Next rank- current trust

							trustNeeded = getConfig().getInt("ranks.r" + (rank + 1) + ".points")
									- getTrust(id);

						}
						catch (Exception e) {
							trustNeeded = null;
						}

						sender.sendMessage(ChatColor.GREEN + "Trust info for " + args[0]);
						sender.sendMessage(ChatColor.GREEN + "Rank: " + c + getRankName(id));
						sender.sendMessage(ChatColor.GREEN + "Trust: " + c + getTrust(id));
						// Shows the viewer's own stored vote on this player. The three checks
						// match the three values the vote commands write; any other stored value
						// prints no vote line.
						if (sender instanceof Player) {
							if (config.getInt("users." + id + ".trusters."
									+ ((Player) sender).getUniqueId().toString()) == 1) {
								sender.sendMessage(ChatColor.GREEN + "Your vote: " + ChatColor.DARK_GREEN
										+ "Trusted (+1)");
							}
							if (config.getInt("users." + id + ".trusters."
									+ ((Player) sender).getUniqueId().toString()) == 0) {
								sender.sendMessage(ChatColor.GREEN + "Your vote: " + ChatColor.GRAY + "Neutral (0)");
							}
							if (config.getInt("users." + id + ".trusters."
									+ ((Player) sender).getUniqueId().toString()) == -1) {
								sender.sendMessage(ChatColor.GREEN + "Your vote: " + ChatColor.RED
										+ "Distrusted (-1)");
							}
						}
						if (rank == numberOfRanks()) {
							sender.sendMessage(ChatColor.GREEN
									+ "Player has reached the highest rank on the server.");
						}
						else if (rank > numberOfRanks()) {
							sender.sendMessage(ChatColor.YELLOW
									+ "Player is a member of staff, so their rank will not change because of votes, unless the admin changes it.");
						}
						else {
							sender.sendMessage(ChatColor.GREEN + "They need " + c + trustNeeded + ChatColor.GREEN
									+ " more trust points to reach the next rank!");
						}

					}
					else {
						sender.sendMessage(ChatColor.RED
								+ "You do not have permission to view offline players' trust.");
						return true;
					}

				}
				else {
					// safe, player is online and has permission.
					int rank = getRankNumber(Bukkit.getPlayer(args[0]));
					ChatColor c = null;

					if (rank <= numberOfRanks()) {
						c = getChatColor(rank);
					}
					else {
						c = getChatColor(-1);
						// user is staff
					}

					Integer trustNeeded;
					try {
						// Next rank- current trust

						trustNeeded = getConfig().getInt("ranks.r" + (rank + 1) + ".points")
								- getTrust(Bukkit.getPlayer(args[0]));

					}
					catch (Exception e) {
						trustNeeded = null;
					}

					// Bukkit.getPlayer is called again for each line; this branch was entered
					// because it returned an online player.
					sender.sendMessage(ChatColor.GREEN + "Trust info for " + Bukkit.getPlayer(args[0]).getName());
					sender.sendMessage(ChatColor.GREEN + "Rank: " + c + getRankName(Bukkit.getPlayer(args[0])));
					sender.sendMessage(ChatColor.GREEN + "Trust: " + c + getTrust(Bukkit.getPlayer(args[0])));
					if (sender instanceof Player) {
						if (config.getInt("users." + Bukkit.getPlayer(args[0]).getUniqueId().toString()
								+ ".trusters." + ((Player) sender).getUniqueId().toString()) == 1) {
							sender.sendMessage(ChatColor.GREEN + "Your vote: " + ChatColor.DARK_GREEN
									+ "Trusted (+1)");
						}
						if (config.getInt("users." + Bukkit.getPlayer(args[0]).getUniqueId().toString()
								+ ".trusters." + ((Player) sender).getUniqueId().toString()) == 0) {
							sender.sendMessage(ChatColor.GREEN + "Your vote: " + ChatColor.GRAY + "Neutral (0)");
						}
						if (config.getInt("users." + Bukkit.getPlayer(args[0]).getUniqueId().toString()
								+ ".trusters." + ((Player) sender).getUniqueId().toString()) == -1) {
							sender.sendMessage(ChatColor.GREEN + "Your vote: " + ChatColor.RED
									+ "Distrusted (-1)");
						}
					}
					if (rank == numberOfRanks()) {
						sender.sendMessage(ChatColor.GREEN + "Player has reached the highest rank on the server.");
					}
					else if (rank > numberOfRanks()) {
						sender.sendMessage(ChatColor.YELLOW
								+ "Player is a member of staff, so their rank will not change because of votes, unless the admin changes it.");
					}
					else {
						sender.sendMessage(ChatColor.GREEN + "They need " + c + trustNeeded + ChatColor.GREEN
								+ " more trust points to reach the next rank!");
					}
				}

			}
			else {
				// More than one argument is rejected.
				sender.sendMessage(ChatColor.RED + "Syntax error: too many arguments!");
			}
			// trustview always returns true, so Bukkit never adds its usage text for this command.
			return true;

			// ---------------------------------------------------------------------------------------
		}
		// Admin subcommands are chosen by args[0] and the argument count: version, handicap,
		// staff, reload, listranks and register. This method checks no permission for them.
		if (cmd.getName().equalsIgnoreCase("trustmgr")) {
			if (args.length == 0) {
				sender.sendMessage(ChatColor.RED + "Choose an action: version,staff,handicap,listranks,reload");
			}
			else if (args.length == 1 && args[0].equals("version")) {
				sender.sendMessage(ChatColor.GREEN + "TrustManager 1.2 Release Build #53");
				sender.sendMessage(ChatColor.GREEN + "For CB and Spigot 1.8 SNAPSHOT Builds");
				sender.sendMessage(ChatColor.GREEN + "by PluginAuthor");
			}

			else {
				// The handicap is stored as one more entry under trusters, so getTrust adds it to
				// the vote sum: handicap 5 with votes summing 3 gives trust 8. It replaces any
				// earlier handicap rather than adding to it.
				if (args.length == 3 && args[0].equals("handicap")) {
					try {
						// A non-numeric amount throws NumberFormatException into the outer catch,
						// which returns false so Bukkit also prints the command's usage.
						int h = Integer.parseInt(args[2]);
						Player p = Bukkit.getPlayer(args[1]);
						if (p != null) {
							config.set("users." + p.getUniqueId().toString() + ".trusters.handicap", h);
							saveConfig();
							sender.sendMessage(ChatColor.GREEN + "You handicapped " + p.getName()
									+ "'s trust level by " + args[2] + ".");
							// Online targets are re-ranked at once; offline ones wait for their
							// next join.
							updateRank(p);
							return true;
						}
						// If we're here, it means the player is offline.
						// This means UUIDFetcher is needed.
						sender.sendMessage(ChatColor.BLUE
								+ "Player is not online. UUID is being retrieved from Mojang...");
						UUIDFetcher uf = new UUIDFetcher(Arrays.asList(args[1]));
						Map<String, UUID> response = null;
						try {
							response = uf.call();
						}
						catch (Exception e1) {
							sender.sendMessage("Failed to retrieve UUID due to an internal error. Please see the console.");
							getLogger().severe("Exception while running UUIDFetcher");
							e1.printStackTrace();
							return true;
						}
						UUID id = response.get(args[1]);
						if (id == null) {
							// no need for a fatal error, the user could've
							// spelled the name wrong and needs to be told.
							sender.sendMessage(ChatColor.RED + "Failed to retrieve UUID.");
							sender.sendMessage(ChatColor.RED
									+ "The username did not match any Minecraft profiles. Did you spell it right?");
							return true;
						}

						// An offline target must already have an entry, which /trustmgr register
						// can create.
						if (!dataExistsFor(id)) {
							sender.sendMessage(ChatColor.RED
									+ "No data on "
									+ args[1]
									+ " could be found. Use /trustmgr register to add info about offline players.");
							return true;
						}
						config.set("users." + id + ".trusters.handicap", h);
						saveConfig();
						sender.sendMessage(ChatColor.GREEN + "You handicapped " + args[1]
								+ "'s trust level by " + args[2] + ".");
						sender.sendMessage(ChatColor.GRAY
								+ "Player is not online, any change in rank will occur the next time they join the server.");
						return true;

					}
					catch (Exception e) {
						sender.sendMessage("Error: invalid arguments. Check the syntax of your command.");
						return false;
					}
				}
				// staff add and staff remove work only on online players, because setRank and
				// doGroupManagerApply take a Player.
				if (args.length == 3 && args[0].equals("staff")) {
					Player p = Bukkit.getPlayer(args[2]);
					if (p != null) {
						if (args[1].equals("add")) {
							// numberOfRanks()+1 is the staff slot. updateRank skips that slot, so
							// votes no longer move this player.
							setRank(p, (numberOfRanks() + 1));
							sender.sendMessage(ChatColor.GREEN + "You promoted " + ChatColor.BLUE + p.getName()
									+ ChatColor.GREEN + " to staff. Trust voting will not affect their rank.");
							String b = config.getString("ranks.staff.broadcast-message");
							String m = config.getString("ranks.staff.player-message");
							if (getServer().getPluginManager().getPlugin("GroupManager") != null) {
								Bukkit.getServer().dispatchCommand(
										Bukkit.getConsoleSender(),
										"manuadd " + p.getName() + " "
												+ config.getString("ranks.staff.group-id"));
							}
							else {
								getLogger()
										.warning(
												"A player was just promoted, but GroupManager was not detected. The player has not been promoted!");
								getServer()
										.broadcastMessage(
												ChatColor.GOLD
														+ "TrustManager requires GroupManager in order to work! This server is not running a compatible version of GroupManager; please nag the server admin about it.");
							}
							// The value none turns off each message. The broadcast puts the
							// player's name directly before the configured text with no separator,
							// so the text must supply its own leading space.
							if (!b.equals("none")) {
								getServer().broadcastMessage(
										getChatColor(-1) + p.getName() + b);
							}
							if (!m.equals("none")) {
								p.sendMessage(getChatColor(-1) + m);
							}

						}
						else if (args[1].equals("remove")) {
							// Removing staff writes the rank the current trust earns and then
							// applies that rank's group-id; no rank-up messages are sent. An
							// args[1] other than add or remove does nothing and sends no reply.
							setRank(p, expectedRankValue(getTrust(p)));
							doGroupManagerApply(p, getRankNumber(p));
							sender.sendMessage(ChatColor.GREEN + "You removed " + ChatColor.BLUE + p.getName()
									+ ChatColor.GREEN
									+ " from staff. They will be moved to the appropriate rank for their amount of trust.");
						}
					}
					else {
						sender.sendMessage("Player " + args[2] + " is not online.");
						return true;
					}

				}
				else {
					if (args.length == 1 && args[0].equals("reload")) {
						try {
							// reloadConfig rereads config.yml from disk. Earlier changes are
							// already on disk because every write path calls saveConfig.
							reloadConfig();
							sender.sendMessage(ChatColor.GREEN + "Reloaded TrustManager config file.");
						}
						catch (Exception e) {
							sender.sendMessage(ChatColor.RED
									+ "Encountered an error reading the config! Plugin will be disabled; please see the console.");
							getLogger().severe("Encountered an error reading the config file!");
							getLogger()
									.severe("TrustManager will be disabled to prevent terrible things from happening. If you edited the config.yml file manually, you probably made an error or used a TAB, which YAML hates with a passion. Please stop your server and correct the problem.");
							setEnabled(false);
						}
					}
					else {
						// Lists ranks.r1 to ranks.r<numberOfRanks> in numeric order, each in its
						// own colour.
						if (args.length == 1 && args[0].equals("listranks")) {
							sender.sendMessage(ChatColor.GREEN + "There are " + ChatColor.BLUE + numberOfRanks()
									+ ChatColor.GREEN + " ranks on this server.");
							for (int i = 1; i <= numberOfRanks(); i++) {
								sender.sendMessage(getChatColor(i) + config.getString("ranks.r" + i + ".name") + ": "
										+ config.getString("ranks.r" + i + ".points")
										+ " or more trust points");
							}
							// Returning false makes Bukkit send the command's usage text after the
							// list.
							return false;

						}
						else if (args.length == 2 && args[0].equals("register")) {
							// register creates an entry for a player who has never joined, keyed
							// by the UUID from UUIDFetcher, so that offline votes and handicaps
							// can target them.
							UUIDFetcher uf = new UUIDFetcher(Arrays.asList(args[1]));
							Map<String, UUID> response = null;
							try {
								response = uf.call();
							}
							catch (Exception e1) {
								sender.sendMessage("Failed to retrieve UUID due to an internal error. Please see the console.");
								getLogger().severe("Exception while running UUIDFetcher");
								e1.printStackTrace();
								return true;
							}
							UUID id = response.get(args[1]);
							if (id == null) {
								// no need for a fatal error, the user could've
								// spelled the name wrong and needs to be told.
								sender.sendMessage(ChatColor.RED + "Failed to retrieve UUID.");
								sender.sendMessage(ChatColor.RED
										+ "The username did not match any Minecraft profiles. Did you spell it right?");
								return true;
							}
							// An existing entry is left untouched, since writing rank 1 over it
							// would reset the player's rank and handicap.
							if (dataExistsFor(id)) {
								sender.sendMessage(ChatColor.RED
										+ "This user has played on the server before and already has trust info. Running this command would delete their existing data.");
								return true;

							}
							// Writes the same starting data as createData: rank 1 and a zero
							// handicap, so the trusters section exists for getTrust.
							getConfig().set("users." + id + ".rank", 1);
							getConfig().set("users." + id + ".trusters.handicap", 0);
							saveConfig();
							getLogger().info(
									"Created a trust log for offline player: " + args[1] + " with UUID "
											+ id.toString());
							sender.sendMessage(ChatColor.GREEN + "Successfully added offline user "
									+ ChatColor.BLUE + args[1] + ChatColor.GREEN + " to the server's trust log.");

						}
						else {

							sender.sendMessage(ChatColor.RED
									+ "Syntax error: Check your arguments count and spelling.");
						}
					}
				}
			}

		}
		// end of onCommand method

		return true;
	}

	/**
	 * Runs on each join. A first-time player gets a fresh entry, and then updateRank applies any
	 * trust change recorded while they were offline, such as offline votes or a handicap set from
	 * console.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent evt) {
		if (!dataExistsFor(evt.getPlayer())) {
			// user does not already have data, so create it
			createData(evt.getPlayer());
		}
		updateRank(evt.getPlayer());
	}

	/**
	 * Counts the top-level keys under ranks that start with r, so the staff section is not
	 * counted: keys r1, r2, r3 and staff give 3. Callers read ranks.r1 through ranks.r<count>, so
	 * ranks must be numbered from r1 without gaps.
	 */
	public int numberOfRanks() {
		FileConfiguration config = getConfig();
		ConfigurationSection cs = config.getConfigurationSection("ranks");
		int count = 0;
		for (String key : cs.getKeys(false)) {
			if (key.startsWith("r")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Scans the users section for a key equal to the player's UUID string. Both overloads need a
	 * users section to exist.
	 */
	public boolean dataExistsFor(Player p) {
		FileConfiguration config = getConfig();
		String userid = p.getUniqueId().toString();
		ConfigurationSection cs = config.getConfigurationSection("users");
		for (String key : cs.getKeys(false)) {
			if (key.equals(userid)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * UUID form of the check above, used for offline players resolved through UUIDFetcher.
	 */
	public boolean dataExistsFor(UUID id) {
		FileConfiguration config = getConfig();
		String userid = id.toString();
		ConfigurationSection cs = config.getConfigurationSection("users");
		for (String key : cs.getKeys(false)) {
			if (key.equals(userid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums every entry under users.<uuid>.trusters, which holds each voter's vote plus the
	 * handicap: handicap 2 with votes 1, 1 and -1 gives 3. Each value is read as a string and
	 * parsed, so a non-integer entry throws NumberFormatException.
	 */
	public int getTrust(Player p) {
		FileConfiguration config = getConfig();
		ArrayList<Integer> counts = new ArrayList<Integer>();
		int sum = 0;
		String userid = p.getUniqueId().toString();
		ConfigurationSection cs = config.getConfigurationSection("users." + userid + ".trusters");
		for (String key : cs.getKeys(false)) {
			counts.add(Integer.parseInt(config.getString("users." + userid + ".trusters." + key)));
		}
		for (int i = 0; i < counts.size(); i++) {
			sum += counts.get(i);
		}
		return sum;

	}
	
	/**
	 * Same sum for a player known only by UUID; string concatenation puts the UUID's toString form
	 * into the path.
	 */
	public int getTrust(UUID userid) {
		FileConfiguration config = getConfig();
		ArrayList<Integer> counts = new ArrayList<Integer>();
		int sum = 0;
		ConfigurationSection cs = config.getConfigurationSection("users." + userid + ".trusters");
		for (String key : cs.getKeys(false)) {
			counts.add(Integer.parseInt(config.getString("users." + userid + ".trusters." + key)));
		}
		for (int i = 0; i < counts.size(); i++) {
			sum += counts.get(i);
		}
		return sum;

	}

	/**
	 * Returns the stored rank number: 1..numberOfRanks for voted ranks, numberOfRanks+1 for staff.
	 */
	public int getRankNumber(Player p) {
		return getConfig().getInt("users." + p.getUniqueId().toString() + ".rank");
	}

	public String getRankName(Player p) {
		int ranknum = getConfig().getInt("users." + p.getUniqueId().toString() + ".rank");
		// The staff slot reads its name from ranks.staff; every other number reads
		// ranks.r<n>.name.
		if (ranknum == numberOfRanks() + 1) {
			// if it's numberOfRanks +1, they're staff
			return getConfig().getString("ranks.staff.name");
		}
		return getConfig().getString("ranks.r" + ranknum + ".name");
	}
	
	public int getRankNumber(UUID id) {
		return getConfig().getInt("users." + id.toString() + ".rank");
	}

	public String getRankName(UUID id) {
		int ranknum = getConfig().getInt("users." + id.toString() + ".rank");
		if (ranknum == numberOfRanks() + 1) {
			// if it's numberOfRanks +1, they're staff
			return getConfig().getString("ranks.staff.name");
		}
		return getConfig().getString("ranks.r" + ranknum + ".name");
	}

	/**
	 * Staff are skipped before any change. Nothing is written when the stored rank already matches
	 * what the trust earns, so repeated calls send no repeat messages.
	 */
	public void updateRank(Player p) {
		int currentRank = getRankNumber(p);
		int correctRank = expectedRankValue(getTrust(p));
		if (currentRank == numberOfRanks() + 1) {
			// if it's numberOfRanks +1, they're staff
			getLogger().info("Rank not updated: Player " + p.getName() + " is staff.");
			return;
		}
		// A stored value above the staff slot is logged and set to 1. currentRank still holds the
		// old value, so the comparison below differs and the earned rank is then written over it.
		if (currentRank > numberOfRanks() + 1) {
			getLogger().warning(
					"User " + p.getName() + " has an unknown rank value! Changing to default.");
			setRank(p, 1);
		}
		if (currentRank == correctRank) {
			return;
		}
		// Order matters: the rank is saved first, then the messages use the new rank's text and
		// colour, then GroupManager gets that rank's group-id.
		setRank(p, correctRank);
		doUpdateMessages(p, correctRank);
		doGroupManagerApply(p, correctRank);
	}

	/**
	 * Writes and saves at once without touching GroupManager, so callers that need the group
	 * changed must also call doGroupManagerApply.
	 */
	public void setRank(Player p, int r) {
		FileConfiguration config = getConfig();
		String targetIDString = p.getUniqueId().toString();

		config.set("users." + targetIDString + ".rank", r);
		saveConfig();

	}

	/**
	 * Returns the highest rank i (1..numberOfRanks) whose ranks.r<i>.points is at or below x.
	 * Thresholds are expected to rise with i, since a later matching rank overwrites an earlier
	 * one. With r1=0, r2=10 and r3=25, trust 12 gives 2 and trust 30 gives 3. If x is below every
	 * threshold the result is 1, the lowest rank.
	 */
	public int expectedRankValue(int x) {
		FileConfiguration config = getConfig();
		int result = 1;

		for (int i = 1; i <= numberOfRanks(); i++) {
			int y = config.getInt("ranks.r" + i + ".points");
			if (x >= y) {
				result = i;
			}
		}
		return result;

	}

	/**
	 * Starts a player at rank 1 with a handicap entry of 0, so the trusters section exists and
	 * getTrust has something to sum. onPlayerJoin then calls updateRank, which places the player
	 * by their trust of 0.
	 */
	public void createData(Player p) {
		FileConfiguration config = getConfig();
		String targetIDString = p.getUniqueId().toString();
		config.set("users." + targetIDString + ".rank", 1);
		config.set("users." + targetIDString + ".trusters.handicap", 0);
		saveConfig();
		getLogger().info("Creating a trust log for new player " + p.getName());
	}

	// Broadcasts rank up message and tells the player they ranked up.
	public void doUpdateMessages(Player p, int r) {
		FileConfiguration config = getConfig();
		String playerName = p.getName();
		// Both texts come from ranks.r<r>, and the value none suppresses each one. The broadcast
		// is the player's name followed directly by the configured text.
		String bmessage = config.getString("ranks.r" + r + ".broadcast-message");
		if (!bmessage.equals("none")) {
			getServer().broadcastMessage(getChatColor(r) + playerName + bmessage);
		}
		String pmessage = config.getString("ranks.r" + r + ".player-message");
		if (!pmessage.equals("none")) {
			p.sendMessage(getChatColor(r) + pmessage);
		}
	}

	/**
	 * Maps a configured number from 0 to 14 onto the chat colours in Minecraft's colour-code
	 * order. r of -1 reads the staff colour instead of a rank's, and any number outside 0 to 14
	 * gives WHITE.
	 */
	public ChatColor getChatColor(int r) {
		FileConfiguration config = getConfig();
		int id = 0xF;

		if (r != -1) {
			id = config.getInt("ranks.r" + r + ".color");
		}
		else {
			id = config.getInt("ranks.staff.color");
		}

		if (id == 0) {
			return ChatColor.BLACK;
		}
		if (id == 1) {
			return ChatColor.DARK_BLUE;
		}
		if (id == 2) {
			return ChatColor.DARK_GREEN;
		}
		if (id == 3) {
			return ChatColor.DARK_AQUA;
		}
		if (id == 4) {
			return ChatColor.DARK_RED;
		}
		if (id == 5) {
			return ChatColor.DARK_PURPLE;
		}
		if (id == 6) {
			return ChatColor.GOLD;
		}
		if (id == 7) {
			return ChatColor.GRAY;
		}
		if (id == 8) {
			return ChatColor.DARK_GRAY;
		}
		if (id == 9) {
			return ChatColor.BLUE;
		}
		if (id == 10) {
			return ChatColor.GREEN;
		}
		if (id == 11) {
			return ChatColor.AQUA;
		}
		if (id == 12) {
			return ChatColor.RED;
		}
		if (id == 13) {
			return ChatColor.LIGHT_PURPLE;
		}
		if (id == 14) {
			return ChatColor.YELLOW;
		}
		return ChatColor.WHITE;
	}

	/**
	 * Moves the player into the GroupManager group configured as ranks.r<r>.group-id by running
	 * manuadd as the console. It is also used for demotions and staff removal, not only
	 * promotions. Without GroupManager the rank stays saved in the config, but no group changes
	 * and a warning is broadcast.
	 */
	public void doGroupManagerApply(Player p, int r) {
		FileConfiguration config = getConfig();
		if (getServer().getPluginManager().getPlugin("GroupManager") != null) {
			Bukkit.getServer().dispatchCommand(
					Bukkit.getConsoleSender(),
					"manuadd " + p.getName() + " "
							+ config.getString("ranks.r" + r + ".group-id"));
		}
		else {
			getLogger().warning(
					"A player was just promoted, but GroupManager was not detected. The player has not been promoted!");
			getServer()
					.broadcastMessage(
							ChatColor.GOLD
									+ "TrustManager requires GroupManager in order to work! This server is not running a compatible version of GroupManager; please nag the server admin about it.");
		}
	}
}
