// Stand-in for Mojang's profile look-up service, which cannot be reached here: a small HTTP server on
// 127.0.0.1 that answers POST /profiles/minecraft for the accounts named in a text file, one a line.
// Each id is the offline-mode UUID of the name, as the stand-in server gives a joining player.
package stubs.profiles;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class ProfileService {
	/** Arguments: PORT ACCOUNTS-FILE. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
	}

	/** Answers a JSON array of names with the known ones as {"id", "name"}; anything else gets 400. */
	public static HttpServer start(int port, Path accounts) throws IOException {
		List<String> names = Files.readAllLines(accounts);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/profiles/minecraft", exchange -> {
			JsonArray answer = new JsonArray();
			int status = 200;
			try {
				JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
				for (JsonElement asked : body.getAsJsonArray()) {
					for (String name : names) {
						if (name.equalsIgnoreCase(asked.getAsString())) {
							JsonObject profile = new JsonObject();
							profile.addProperty("id", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
									.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
							profile.addProperty("name", name);
							answer.add(profile);
						}
					}
				}
			}
			catch (RuntimeException e) {
				status = 400;
			}
			byte[] reply = (status == 200 ? answer.toString() : "{\"error\":\"expected a JSON array of names\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return server;
	}
}
