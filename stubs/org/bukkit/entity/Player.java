package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player: a sender who is online.
 */
public interface Player extends CommandSender {
}
