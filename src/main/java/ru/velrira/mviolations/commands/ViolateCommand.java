/*
 * Handles "/violate <player> <rule>". It rejects senders without permission, self-targeting,
 * targets holding the moderator permission in PermissionsEx and unknown rules, then queues an
 * asynchronous row insert. On completion it confirms to the sender and notifies the target if
 * online.
 */
package ru.velrira.mviolations.commands;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.velrira.mviolations.Main;
import ru.velrira.mviolations.data.ViolationType;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class ViolateCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("mViolations.violate")) {
            sender.sendMessage(ChatColor.RED + "У вас недостаточно прав.");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Укажите ник игрока.");
            return true;
        }
        String player = args[0];
        // Case-insensitive, so "Steve" and "steve" count as the same player.
        if (sender.getName().equalsIgnoreCase(player)) {
            sender.sendMessage(ChatColor.RED + "Вы не можете выдать нарушение себе.");
            return true;
        }
        // Checked before the rule argument is required, so a moderator target is refused even when
        // no rule is given.
        if (PermissionsEx.getUser(player).has("mViolations.violate")) {
            sender.sendMessage(ChatColor.RED + "Вы не можете выдать нарушение другому модератору.");
            return true;
        }
        if (args.length == 1) {
            sender.sendMessage(ChatColor.RED + "Укажите статью нарушения.");
            return true;
        }
        ViolationType type = ViolationType.getByName(args[1]);
        if (type == null) {
            sender.sendMessage(ChatColor.RED + "Статья нарушения не найдена.");
            return true;
        }
        // Senders lacking this permission create rows stored as unapproved, and the confirmation
        // says the violation awaits publication.
        boolean approved = sender.hasPermission("mViolations.violate.approved");
        // Bound values follow the column order; used always starts false. The generated id passed
        // to the callback is not used.
        Main.plugin.getSql().async().insert("INSERT INTO violations (player, type, warden, time, approved, used) VALUES (?, ?, ?, ?, ?, ?)",
                id -> {
                    sender.sendMessage(ChatColor.GREEN + "Нарушение выдано игроку " + player + (approved ? "." : " и ожидает публикации руководством."));
                    // Exact name match; an offline target gets no message, only the stored row.
                    Player target = Bukkit.getPlayerExact(player);
                    if (target != null)
                        target.sendMessage(ChatColor.RED + "Вам выдано нарушение по статье " + type.getRule() + ": " + type.getText());
                },player,type.getRule(),sender.getName(),System.currentTimeMillis(),approved,false);
        return true;
    }
}
