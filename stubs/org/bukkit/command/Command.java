// Stand-in for Bukkit's Command, not the real API: the plugin only receives it.
package org.bukkit.command;

public class Command {
}
