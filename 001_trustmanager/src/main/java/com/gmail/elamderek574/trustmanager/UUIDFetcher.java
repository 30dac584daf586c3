package com.gmail.elamderek574.trustmanager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Looks up the UUIDs of player names at the profile service. The system property
 * trustmanager.profiles.url points it at another service than Mojang's.
 */
public class UUIDFetcher implements Callable<Map<String, UUID>> {
	private final List<String> names;

	public UUIDFetcher(List<String> names) {
		this.names = names;
	}

	/**
	 * Returns the UUIDs keyed by the names as they were passed, matched ignoring case. A name the
	 * service does not know is absent. An unreachable service or a status other than 200 throws.
	 */
	@Override
	public Map<String, UUID> call() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("trustmanager.profiles.url",
				"https://api.mojang.com/profiles/minecraft")).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new Gson().toJson(names).getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != 200) {
			throw new IOException("The profile service answered " + connection.getResponseCode());
		}
		Map<String, UUID> uuids = new HashMap<String, UUID>();
		try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			for (JsonElement element : JsonParser.parseReader(in).getAsJsonArray()) {
				JsonObject profile = element.getAsJsonObject();
				String id = profile.get("id").getAsString();
				for (String name : names) {
					if (name.equalsIgnoreCase(profile.get("name").getAsString())) {
						uuids.put(name, UUID.fromString(id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")));
					}
				}
			}
		}
		return uuids;
	}
}
