package com.gmail.elamderek574.trustmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.profiles.ProfileService;

public class TrustManagerTest {
	/**
	 * The system property that UUIDFetcher reads for the service URL. It is JVM-wide, so every
	 * look-up in every test goes wherever it points.
	 */
	private static final String LOOK_UP = "trustmanager.profiles.url";
	private static HttpServer profiles;
	/**
	 * Each test gets a fresh, empty folder, so config.yml and the GroupManager data never carry
	 * over from another test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;

	@BeforeClass
	public static void startProfileService() throws Exception {
		profiles = ProfileService.start(0, Paths.get("../stubs/accounts.txt"));
		// The URL uses the port the HttpServer actually bound, read back from its address. The
		// path /profiles/minecraft is the part the look-up failure test swaps out.
		System.setProperty(LOOK_UP, "http://127.0.0.1:" + profiles.getAddress().getPort() + "/profiles/minecraft");
	}

	@AfterClass
	public static void stopProfileService() {
		// HttpServer.stop(0) waits no time for exchanges still in progress.
		profiles.stop(0);
	}

	/**
	 * Plug-ins are enabled only after all of them are loaded, and the lines run after that.
	 * Calling start a second time in one test builds a new server over the same folder, so the
	 * saved config from the first run is read again.
	 */
	private void start(boolean groupManager, String... lines) throws Exception {
		server = new Server(folder.getRoot());
		if (groupManager) {
			JavaPlugin.load(server, new File("../stubs/groupmanager/target/classes"));
		}
		JavaPlugin.load(server, new File("target/classes"));
		server.enable();
		run(lines);
	}

	/**
	 * Server.handle catches any exception and reports it to the console. A failure inside the
	 * plug-in therefore shows up as a wrong or missing message, not as a test error.
	 */
	private void run(String... lines) {
		for (String line : lines) {
			server.handle(line);
		}
	}

	/**
	 * Returns the live list of the online player, so it can be cleared. The name match ignores
	 * case and falls back to a prefix; if no online player matches, this throws.
	 */
	private List<String> said(String name) {
		return server.getPlayer(name).received;
	}

	/**
	 * Throws when the list is empty.
	 */
	private String last(List<String> received) {
		return received.get(received.size() - 1);
	}

	/**
	 * Besides command replies, this list holds the plug-in's log lines, such as "[INFO]
	 * [TrustManager] ...".
	 */
	private List<String> console() {
		return server.getConsoleSender().received;
	}

	private Path configFile() {
		return folder.getRoot().toPath().resolve("plugins/TrustManager/config.yml");
	}

	/**
	 * Re-read from disk on each call, so it shows only what the plug-in has actually saved. A
	 * missing file gives an empty config.
	 */
	private FileConfiguration saved() {
		return new FileConfiguration(configFile().toFile());
	}

	/**
	 * Worked example: user("Bob") is "users." followed by the UUID of "OfflinePlayer:Bob". The
	 * name is hashed as given, so "Bob" and "bob" give different keys.
	 */
	private String user(String name) {
		return "users." + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * substring(6) drops the "users." prefix and leaves the voter's UUID, giving the path
	 * users.<target uuid>.trusters.<voter uuid>. The result is null when the voter never voted.
	 */
	private String vote(String target, String voter) {
		return saved().getString(user(target) + ".trusters." + user(voter).substring(6));
	}

	/** Edits the saved config as an admin would, then reloads it. */
	private void edit(String from, String to) throws Exception {
		// The replacement is literal. If from does not occur, the file is written back unchanged
		// and only a later assertion fails. The plug-in rereads the file only through the reload
		// command.
		Files.writeString(configFile(), Files.readString(configFile()).replace(from, to));
		run("trustmgr reload");
	}

	@Test
	public void enableWritesTheConfigAndLoadsIt() throws Exception {
		start(true);
		assertTrue(Files.exists(configFile()));
		assertTrue(console().contains("[INFO] [TrustManager] Successfully loaded TrustManager config data."));
		// With the stub loaded, the warning about a missing GroupManager must not appear.
		assertFalse(console().toString().contains("Unable to detect GroupManager"));
	}

	@Test
	public void withoutGroupManagerEnableAndEachRankChangeWarn() throws Exception {
		start(false, "join Bob", "trustmgr handicap Bob 10");
		assertTrue(console().contains("[WARNING] [TrustManager] Unable to detect GroupManager on this server. "
				+ "TrustManager cannot function properly without it!"));
		assertTrue(console().contains("[WARNING] [TrustManager] A player was just promoted, but GroupManager was "
				+ "not detected. The player has not been promoted!"));
		assertEquals("TrustManager requires GroupManager in order to work! This server is not running a compatible "
				+ "version of GroupManager; please nag the server admin about it.", last(said("Bob")));
		// The rank is still saved as 2, because a handicap of 10 meets Member's threshold of 10.
		// Only the group change is skipped.
		assertEquals(2, saved().getInt(user("Bob") + ".rank"));
	}

	@Test
	public void aTabInTheConfigDisablesThePluginAtReloadAndAtEnable() throws Exception {
		start(true, "join Bob");
		// YAML does not allow tabs for indentation, so the reload fails and the plug-in disables
		// itself. Its commands then become unknown, because dispatchCommand ignores the commands
		// of a disabled plug-in.
		edit("  allow-distrust", "\tallow-distrust");
		assertTrue(console().contains("Encountered an error reading the config! Plugin will be disabled; please see "
				+ "the console."));
		run("as Bob trustview");
		assertEquals("Unknown command: trustview", last(said("Bob")));
		// The tab is still in the file, so this restart fails at enable and Alice's trustview is
		// unknown from the start.
		start(true, "join Alice", "as Alice trustview");
		assertTrue(console().contains("[SEVERE] [TrustManager] Encountered an error reading the config file!"));
		assertEquals(Arrays.asList("Unknown command: trustview"), said("Alice"));
	}

	@Test
	public void firstJoinCreatesRankOneWithHandicapZero() throws Exception {
		start(true, "join Bob");
		assertEquals(1, saved().getInt(user("Bob") + ".rank"));
		// getString turns any stored value into text, so this passes whether the handicap was
		// saved as a number or a string.
		assertEquals("0", saved().getString(user("Bob") + ".trusters.handicap"));
	}

	@Test
	public void trustUntrustAndDistrustStoreTheVoteAndTellBoth() throws Exception {
		start(true, "join Alice", "join Bob", "as Alice trust Bob");
		assertEquals("1", vote("Bob", "Alice"));
		assertEquals(Arrays.asList("You trusted Bob; they now have 1 trust."), said("Alice"));
		assertEquals(Arrays.asList("You gained Alice's trust! You now have 1 trust."), said("Bob"));
		run("as Alice untrust Bob");
		assertEquals("0", vote("Bob", "Alice"));
		assertEquals("You untrusted Bob; they now have 0 trust.", last(said("Alice")));
		assertEquals("You lost Alice's trust... You now have 0 trust.", last(said("Bob")));
		run("as Alice distrust Bob");
		assertEquals("-1", vote("Bob", "Alice"));
		assertEquals("You have been distrusted by Alice... You now have -1 trust.", last(said("Bob")));
	}

	@Test
	public void votesFromTheConsoleOnOneselfOrAgainstTheOptionsAreRefused() throws Exception {
		// "trust Bob" is typed without "as", so the console runs it.
		start(true, "join Alice", "join Bob", "trust Bob", "as Bob trust Bob");
		assertEquals("You must be logged in as a player to use this command. Please use '/trustmgr handicap' to "
				+ "change values from the console.", last(console()));
		assertEquals("You cannot trust yourself!", last(said("Bob")));
		edit("allow-distrust: true", "allow-distrust: false");
		run("as Alice distrust Bob");
		assertEquals("This command has been disabled by the server owner.", last(said("Alice")));
		// Alice and Bob are both rank 1, so with this option on, Bob is not lower and the vote is
		// refused without being stored.
		edit("vote-on-lower-ranks-only: false", "vote-on-lower-ranks-only: true");
		run("as Alice trust Bob");
		assertEquals("You can only vote on a player that is a lower rank than you.", last(said("Alice")));
		assertEquals(null, vote("Bob", "Alice"));
	}

	@Test
	public void aVoteThatReachesARankAnnouncesItAndAppliesTheGroup() throws Exception {
		// Worked example: handicap 9 plus Alice's +1 gives 10, which reaches Member's threshold of
		// 10.
		start(true, "join Alice", "join Bob", "trustmgr handicap Bob 9", "as Alice trust Bob");
		assertEquals(2, saved().getInt(user("Bob") + ".rank"));
		assertTrue(said("Alice").contains("Bob is now a trusted Member!"));
		assertEquals("You are now a Member.", last(said("Bob")));
		// This line is the GroupManager stub's reply to manuadd, so the group change is run as a
		// console command.
		assertEquals("Moved Bob to the group Member.", last(console()));
		File groups = new File(folder.getRoot(), "plugins/GroupManager/config.yml");
		assertEquals("Member", new FileConfiguration(groups).getString("users.Bob"));
	}

	@Test
	public void aDistrustedNewPlayerStaysAtTheLowestRank() throws Exception {
		start(true, "join Alice", "join Bob", "as Alice distrust Bob", "as Bob trustview");
		assertEquals(Arrays.asList("You distrusted Bob; they now have -1 trust."), said("Alice"));
		// Trust -1 is below Newcomer's 0, but Newcomer is the lowest rank, so Bob stays at rank 1.
		assertEquals(1, saved().getInt(user("Bob") + ".rank"));
		assertTrue(said("Bob").contains("Rank: Newcomer"));
	}

	@Test
	public void trustviewShowsTheOwnRankAndTheNextOrTopRank() throws Exception {
		start(true, "join Bob", "as Bob trustview");
		assertEquals(Arrays.asList("Trust info for Bob", "Rank: Newcomer", "Trust: 0",
				"You need 10 more trust points to reach the next rank!"), said("Bob"));
		run("trustmgr handicap Bob 30", "as Bob trustview");
		assertEquals("You have reached the highest rank on the server- congrats!", last(said("Bob")));
	}

	@Test
	public void trustviewOfAnOnlinePlayerShowsTheViewersVoteToOperatorsOnly() throws Exception {
		start(true, "join Alice", "join Bob", "as Alice trust Bob", "as Alice trustview Bob");
		assertEquals("You do not have permission to look at other players' trust data.", last(said("Alice")));
		// Clearing the list lets the next assertion compare it whole.
		said("Alice").clear();
		run("op Alice", "as Alice trustview Bob");
		assertEquals(Arrays.asList("Trust info for Bob", "Rank: Newcomer", "Trust: 1", "Your vote: Trusted (+1)",
				"They need 9 more trust points to reach the next rank!"), said("Alice"));
	}

	@Test
	public void trustmgrListsActionsVersionRanksAndReloads() throws Exception {
		start(true);
		// Only the console lines produced by the four commands below are compared.
		int from = console().size();
		run("trustmgr", "trustmgr version", "trustmgr listranks", "trustmgr reload");
		assertEquals(Arrays.asList("Choose an action: version,staff,handicap,listranks,reload",
				"TrustManager 1.2 Release Build #53", "For CB and Spigot 1.8 SNAPSHOT Builds", "by PluginAuthor",
				"There are 3 ranks on this server.", "Newcomer: 0 or more trust points",
				"Member: 10 or more trust points", "Veteran: 25 or more trust points",
				"Reloaded TrustManager config file."), console().subList(from, console().size()));
	}

	@Test
	public void handicapOfAnOnlinePlayerMovesTheRankAndRefusesANonNumber() throws Exception {
		start(true, "join Bob", "trustmgr handicap Bob 12");
		assertTrue(console().contains("You handicapped Bob's trust level by 12."));
		// 12 reaches Member's 10 but not Veteran's 25, so the rank is 2.
		assertEquals(2, saved().getInt(user("Bob") + ".rank"));
		run("trustmgr handicap Bob many");
		assertEquals("Error: invalid arguments. Check the syntax of your command.", last(console()));
		assertEquals("12", saved().getString(user("Bob") + ".trusters.handicap"));
	}

	@Test
	public void staffAreNotMovedByTrustUntilRemoved() throws Exception {
		start(true, "join Bob", "trustmgr staff add Bob");
		// Staff is rank 4, one above the three ranks that listranks shows.
		assertEquals(4, saved().getInt(user("Bob") + ".rank"));
		assertEquals(Arrays.asList("Bob has joined the staff.", "You are now staff, so votes no longer change your rank."),
				said("Bob"));
		run("trustmgr handicap Bob 12", "as Bob trustview");
		assertEquals(4, saved().getInt(user("Bob") + ".rank"));
		assertTrue(said("Bob").contains("Rank: Staff"));
		assertEquals("You are a member of staff, so your rank will not change because of votes, unless the admin "
				+ "changes it.", last(said("Bob")));
		run("trustmgr staff remove Bob");
		// On removal, the rank is worked out again from the trust of 12, so Bob becomes Member and
		// the group follows.
		assertEquals(2, saved().getInt(user("Bob") + ".rank"));
		File groups = new File(folder.getRoot(), "plugins/GroupManager/config.yml");
		assertEquals("Member", new FileConfiguration(groups).getString("users.Bob"));
	}

	@Test
	public void offlineVotesNeedTheOptionAndAnOperatorAndCountAtTheNextJoin() throws Exception {
		start(true, "join Alice", "join Bob", "trustmgr handicap Bob 9", "quit Bob", "as Alice trust Bob");
		assertEquals("You do not have permission to vote on offline players. Please wait until the player is on "
				+ "the server.", last(said("Alice")));
		run("op Alice", "as Alice trust Bob");
		assertEquals("1", vote("Bob", "Alice"));
		// Index 0 is the permission refusal from before the op. The trust of 10 is handicap 9 plus
		// Alice's vote.
		assertEquals(Arrays.asList("You trusted Bob (OFFLINE). Their trust is now 10",
				"Any change in rank will take effect the next time this player joins the server."),
				said("Alice").subList(1, 3));
		assertEquals(1, saved().getInt(user("Bob") + ".rank"));
		// The rank changes only when Bob joins. Quitting again makes the later votes offline ones.
		run("join Bob", "quit Bob");
		assertEquals(2, saved().getInt(user("Bob") + ".rank"));
		run("as Alice untrust Bob");
		assertEquals("0", vote("Bob", "Alice"));
		run("as Alice distrust Bob");
		assertEquals("-1", vote("Bob", "Alice"));
		edit("vote-on-offline-players: true", "vote-on-offline-players: false");
		run("as Alice trust Bob");
		assertEquals("Player Bob is not online. You can only vote on someone while they're online.", last(said("Alice")));
	}

	@Test
	public void trustviewOfAnOfflinePlayerForOperators() throws Exception {
		start(true, "join Alice", "join Bob", "as Alice distrust Bob", "quit Bob", "as Alice trustview Bob");
		assertEquals("You do not have permission to look at other players' trust data.", last(said("Alice")));
		int from = said("Alice").size();
		run("op Alice", "as Alice trustview Bob", "as Alice trustview Carol");
		// Trust -1 needs 11 more to reach 10. Carol never joined, so there is no data for her.
		assertEquals(Arrays.asList("Trust info for Bob", "Rank: Newcomer", "Trust: -1", "Your vote: Distrusted (-1)",
				"They need 11 more trust points to reach the next rank!", "That player has never played on this server.",
				"If you are an admin, you can type /trustmgr register Carol to register this player."),
				said("Alice").subList(from, said("Alice").size()));
	}

	@Test
	public void handicapOfAnOfflinePlayerCountsAtTheNextJoin() throws Exception {
		start(true, "join Bob", "quit Bob", "trustmgr handicap Bob 10");
		assertEquals("Player is not online, any change in rank will occur the next time they join the server.",
				last(console()));
		assertEquals("10", saved().getString(user("Bob") + ".trusters.handicap"));
		// The handicap is stored at once, but the rank waits for the next join.
		assertEquals(1, saved().getInt(user("Bob") + ".rank"));
		run("join Bob");
		assertEquals(2, saved().getInt(user("Bob") + ".rank"));
		run("trustmgr handicap Carol 5");
		assertEquals("No data on Carol could be found. Use /trustmgr register to add info about offline players.",
				last(console()));
	}

	@Test
	public void registerCreatesDataForAnAccountThatNeverJoinedOnce() throws Exception {
		start(true, "trustmgr register Carol");
		assertEquals("Successfully added offline user Carol to the server's trust log.", last(console()));
		assertEquals(1, saved().getInt(user("Carol") + ".rank"));
		// ops holds names, not online players, so Alice can be made op before she joins. "carol"
		// is voted in lower case, and the refusal that follows shows the vote landed on Carol's
		// existing record.
		run("op Alice", "join Alice", "as Alice trust carol", "trustmgr register Carol");
		assertEquals("You trusted carol (OFFLINE). Their trust is now 1", said("Alice").get(0));
		assertEquals("This user has played on the server before and already has trust info. Running this command "
				+ "would delete their existing data.", last(console()));
	}

	@Test
	public void aLookUpOfAnUnknownOrNewNameOrWithoutTheServiceIsRefused() throws Exception {
		// Zed is a name the profile service does not know. Dave gets a different refusal: he has
		// no data on this server.
		start(true, "op Alice", "join Alice", "as Alice trust Zed");
		assertEquals("That username did not match any Minecraft profiles. Did you spell it right?", last(said("Alice")));
		run("as Alice untrust Dave");
		assertEquals("That player has never played on this server.", last(said("Alice")));
		String url = System.getProperty(LOOK_UP);
		// Points the look-up at another path on the same server. The test expects the look-up to
		// fail and the plug-in to report an internal error.
		System.setProperty(LOOK_UP, url.replace("/profiles/minecraft", "/nowhere"));
		try {
			// The finally block restores the property even if run throws, since the property is
			// JVM-wide and would break the look-ups in later tests.
			run("as Alice distrust Dave");
		}
		finally {
			System.setProperty(LOOK_UP, url);
		}
		assertEquals("Failed to retrieve UUID due to an internal error. Please contact the server administrators.",
				last(said("Alice")));
	}
}
