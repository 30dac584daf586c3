package com.gmail.elamderek574.worldnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldNotifierTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;

	@Before
	public void start() throws Exception {
		server = new Server(folder.getRoot());
		JavaPlugin.load(server, new File("target/classes"));
		server.enable();
		// After setup, Alice, Bob and Carol are in "world" and Dave is in "end".
		run("join Alice", "join Bob", "join Carol", "join Dave", "world Dave end");
		server.getOnlinePlayers().forEach(player -> player.received.clear());
	}

	private void run(String... lines) {
		for (String line : lines) {
			server.handle(line);
		}
	}

	private List<String> said(String name) {
		return server.getPlayer(name).received;
	}

	@Test
	public void enableLogsTheBannerAndWnTellsTheVersion() {
		assertTrue(server.getConsoleSender().received
				.contains("[INFO] [WorldNotifier] This server is running World Notifier v1.0 by ExampleAuthor"));
		run("as Alice wn", "as Alice wn version");
		assertEquals(Arrays.asList("World Notifier version 0.1 by ExampleAuthor",
				"World Notifier version 0.1 by ExampleAuthor"), said("Alice"));
	}

	@Test
	public void aMoveIsToldToTheWorldLeftAndTheWorldEntered() {
		// Alice and Bob stay in "world" and are told Carol left it. Dave, in "end", is told she
		// entered. The mover herself is told nothing.
		run("world Carol end");
		assertEquals(Arrays.asList("Carol has left this world."), said("Alice"));
		assertEquals(Arrays.asList("Carol has left this world."), said("Bob"));
		assertEquals(Arrays.asList("Carol has entered this world."), said("Dave"));
		assertEquals(Arrays.asList(), said("Carol"));
		// Nobody is in "nether", so only Dave, still in "end", hears of this move.
		run("world Carol nether");
		assertEquals(1, said("Alice").size());
		assertEquals(Arrays.asList("Carol has entered this world.", "Carol has left this world."), said("Dave"));
	}

	@Test
	public void disableSilencesEveryoneUntilEnable() {
		// One player's disable silences the messages for every player: Bob moving into Dave's
		// world gives Carol and Dave nothing.
		run("as Alice wn disable", "world Bob end");
		assertEquals(Arrays.asList("World change notifications disabled."), said("Alice"));
		assertEquals(Arrays.asList(), said("Carol"));
		assertEquals(Arrays.asList(), said("Dave"));
		// Another player can turn the messages back on for everyone. Bob moving from "end" to
		// "world" tells Carol he entered and Dave he left.
		run("as Carol wn enable", "world Bob world");
		assertEquals(Arrays.asList("World change notifications enabled.", "Bob has entered this world."), said("Carol"));
		assertEquals(Arrays.asList("Bob has left this world."), said("Dave"));
	}
}
