// Stand-in for the Bukkit API: a world. The server makes one World per name, so worlds compare by
// identity.
package org.bukkit;

public class World {
}
