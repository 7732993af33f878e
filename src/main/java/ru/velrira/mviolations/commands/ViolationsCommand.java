/*
 * Handles a player command whose first argument picks a subcommand for listing, exporting,
 * approving and deleting rows of the violations table, or reloading the config. onCommand routes
 * each subcommand to its own public method. Those methods check a permission and validate
 * arguments, then pass a parameterised SQL statement and a result callback to the plugin's SQL
 * helper, and they reply to the sender from inside that callback. approve, approveall and delete
 * issue their change from within the first callback, so it runs only after the lookup has
 * confirmed its precondition. getTimeLeft formats a millisecond span as the Russian duration text
 * that load writes.
 */
package ru.velrira.mviolations.commands;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import ru.velrira.mapi.utils.Config;
import ru.velrira.mviolations.Main;
import ru.velrira.mviolations.data.ViolationType;

public class ViolationsCommand implements CommandExecutor
{
    /**
     * Picks the coarsest unit that fits, then shows each lower unit as a remainder of the next
     * larger whole unit. Units are truncated, never rounded. Example: 3_725_000 ms is 62 whole
     * minutes and 3725 seconds, so it gives "1 ч, 2 мин, 5 сек" (62 − 60 minutes, 3725 − 62·60
     * seconds).
     */
    public static String getTimeLeft(long time)
    {
        // Negative spans, such as a timestamp slightly in the future, are clamped and print as "0
        // сек".
        if (time < 0 )
        {
            time = 0;
        }
        String message;
        // Below one minute only seconds are shown, so 45_999 ms prints "45 сек".
        if (time < 60_000)
        {
            message = String.format("%d сек",
                    TimeUnit.MILLISECONDS.toSeconds(time));
        }
        else if (time < 3_600_000)
        {
            message = String.format("%d мин, %d сек",
                    TimeUnit.MILLISECONDS.toMinutes(time),
                    TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
            );
        }
        else if (time < 86_400_000)
        {
            message = String.format("%d ч, %d мин, %d сек",
                    TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                    TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
            );
        }
        else
        {
            // Days have no upper bucket, so very long spans keep growing the day count, e.g. 90
            // days prints "90 дн, 0 ч, 0 мин, 0 сек".
            message = String.format("%d дн, %d ч, %d мин, %d сек",
                    TimeUnit.MILLISECONDS.toDays(time),
                    TimeUnit.MILLISECONDS.toHours(time) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(time)),
                    TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                    TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
            );
        }
        return message;
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; every error is
     * reported by the subcommand itself.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        // A bare command behaves like "list" for the sender's own name.
        if (args.length == 0)
        {
            list(sender, command, label, args);
            return true;
        }
        // Matching is case-insensitive because the argument is lowercased first; the other
        // arguments pass through unchanged.
        switch (args[0].toLowerCase())
        {
            case "list":
                list(sender, command, label, args);
                break;
            case "load":
                load(sender, command, label, args);
                break;
            case "approve":
                approve(sender, command, label, args);
                break;
            case "approveall":
                approveall(sender, command, label, args);
                break;
            case "delete":
                delete(sender, command, label, args);
                break;
            case "reload":
                reload(sender, command, label, args);
                break;
            case "help":
                help(sender, command, label, args);
                break;
            default:
                unknown(sender, command, label, args);
                break;
        }
        return true;
    }

    /**
     * Anyone may list their own violations. Naming another player in args[1] requires the violate
     * permission, which also reveals point values and the point total.
     */
    public void list(CommandSender sender, Command command, String label, String[] args)
    {
        boolean others = sender.hasPermission("mViolations.violate");
        String name = sender.getName();
        if (args.length > 1)
        {
            if (!others)
            {
                sender.sendMessage(ChatColor.RED + "У вас недостаточно прав.");
                return;
            }
            name = args[1];
        }
        // The callback reads rows for the chosen name, sorted ascending by the used column.
        Main.plugin.getSql().async().select("SELECT * FROM violations WHERE player=? ORDER BY used", rs -> {
            int count = 0;
            int total = 0;
            while (rs.next())
            {
                // Rows whose type name no longer resolves are neither printed nor counted.
                ViolationType type = ViolationType.getByName(rs.getString("type"));
                if (type == null)
                {
                    continue;
                }
                // Used rows are grey with strikethrough, approved unused rows are yellow, and
                // pending ones are grey. A used row shows 0 points to viewers who can see points.
                sender.sendMessage(
                    (rs.getBoolean("used") ? (ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH) : (rs.getBoolean("approved") ? ChatColor.YELLOW : ChatColor.GRAY))
                    +
                            (others
                                ? (" < " + (rs.getBoolean("used") ? "0" : type.getPoints()) + " > ")
                                : " > ")
                    +
                            type.getRule() + ": " + type.getText()
                );
                // Only approved, unused rows feed count and total. A list holding only pending or
                // used rows therefore still ends with the empty message, even after printing them.
                if (!rs.getBoolean("used") && rs.getBoolean("approved"))
                {
                    total += type.getPoints();
                    count++;
                }
            }
            if (count == 0)
            {
                sender.sendMessage(ChatColor.RED + "Список нарушений пуст.");
            }
            else
            {
                sender.sendMessage(ChatColor.RED + " = " + count + " нарушений" + (others ? (" , " + total + " очков.") : "."));
            }
        }, name);
    }

    /**
     * Builds a fixed-width text table of every unapproved, unused violation and posts it over
     * HTTP. Each line of the reply is relayed to the sender.
     */
    public void load(CommandSender sender, Command command, String label, String[] args)
    {
        if (!sender.hasPermission("mViolations.manage"))
        {
            sender.sendMessage(ChatColor.RED + "У вас недостаточно прав.");
            return;
        }
        // The two trailing false arguments fill the approved and used placeholders in order.
        Main.plugin.getSql().async().select("SELECT * FROM violations WHERE approved=? AND used=?", rs -> {
            StringBuilder sb = new StringBuilder();
            // The body starts with "v=", so the whole table is sent as the value of a single form
            // field named v.
            sb.append("v=");
            int count = 0;
            // Column widths are 16, 48, 64 and 48 characters, left-aligned, with the moderator
            // column left unpadded. Longer values are not cut, so they push later columns right.
            sb.append(String.format("%1$-16s", "ID"));
            sb.append(String.format("%1$-48s", "Правило"));
            sb.append(String.format("%1$-64s", "Причина"));
            sb.append(String.format("%1$-48s", "Время"));
            sb.append("Модератор");
            sb.append("\n");
            while (rs.next())
            {
                // As in the list, rows whose type is no longer known are skipped.
                ViolationType type = ViolationType.getByName(rs.getString("type"));
                if (type == null)
                {
                    continue;
                }
                sb.append(String.format("%1$-16s", rs.getInt("id")));
                sb.append(String.format("%1$-48s", type.getRule()));
                sb.append(String.format("%1$-64s", type.getText()));
                // Shows the age of the record rather than a remaining time. A row stored 90_000 ms
                // ago prints "1 мин, 30 сек".
                sb.append(String.format("%1$-48s", getTimeLeft(System.currentTimeMillis() - rs.getLong("time"))));
                sb.append(rs.getString("warden"));
                sb.append("\n");
                count++;
            }

            // When nothing is pending, no HTTP request is made.
            if (count == 0)
            {
                sender.sendMessage(ChatColor.RED + "Список нарушений пуст.");
            }
            else
            {
                // Post the table to the paste service and relay its reply to the sender
                try
                {
                    URL url = new URL("http://paste.example/violations/paste.php");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("User-Agent", "mViolations");
                    con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                    con.setDoOutput(true);
                    try (OutputStream os = con.getOutputStream())
                    {
                        // Closing the output stream before reading the input stream completes the
                        // request body; getInputStream then sends the request and waits for the
                        // response.
                        os.write(sb.toString().getBytes());
                    }
                    try (InputStream is = con.getInputStream())
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        in.lines().forEach(sender::sendMessage);
                    }
                }
                catch (Exception e)
                {
                    // Any failure (connection, HTTP error status, I/O) is reported to the sender
                    // as the exception message only.
                    sender.sendMessage(e.getMessage());
                }
            }
        }, false, false);
    }

    public void approve(CommandSender sender, Command command, String label, String[] args)
    {
        if (!sender.hasPermission("mViolations.manage"))
        {
            sender.sendMessage(ChatColor.RED + "У вас недостаточно прав.");
            return;
        }
        if (args.length == 1)
        {
            sender.sendMessage(ChatColor.RED + "Укажите ID нарушения.");
            return;
        }
        // isDigits accepts only unsigned digit strings, so signs and empty text stop here. Digit
        // strings beyond int range still reach parseInt, which throws NumberFormatException.
        if (!NumberUtils.isDigits(args[1]))
        {
            sender.sendMessage(ChatColor.RED + "ID должен быть числовым.");
            return;
        }
        int id = Integer.parseInt(args[1]);
        // The lookup also requires used=false, so an already used violation is reported as not
        // found rather than as already approved.
        Main.plugin.getSql().async().select("SELECT * FROM violations WHERE id=? AND used=?", rs -> {
            if (!rs.next())
            {
                sender.sendMessage(ChatColor.RED + "Нарушение с таким ID не найдено.");
                return;
            }
            if (rs.getBoolean("approved"))
            {
                sender.sendMessage(ChatColor.RED + "Нарушение уже опубликовано.");
                return;
            }
            // The update repeats the used=false condition. The trailing values fill approved, id
            // and used in that order.
            Main.plugin.getSql().update("UPDATE violations SET approved=? WHERE id=? AND used=?", () -> {
                sender.sendMessage(ChatColor.GREEN + "Нарушение опубликовано.");
            }, true, id, false);
        }, id, false);
    }

    /**
     * Counts pending, unused rows first so the sender gets a specific reply when there is nothing
     * to approve, and the count can be quoted in the success message.
     */
    public void approveall(CommandSender sender, Command command, String label, String[] args)
    {
        if (!sender.hasPermission("mViolations.manage"))
        {
            sender.sendMessage(ChatColor.RED + "У вас недостаточно прав.");
            return;
        }
        Main.plugin.getSql().async().select("SELECT count(id) AS count FROM violations WHERE approved=? AND used=?", rs -> {
            if (!rs.next())
            {
                sender.sendMessage(ChatColor.RED + "Список нарушений пуст.");
                return;
            }
            // The count is taken before the update runs, so the reported number is what the lookup
            // saw.
            int count = rs.getInt("count");

            if (count == 0)
            {
                sender.sendMessage(ChatColor.RED + "Неопубликованных нарушений не найдено.");
            }
            else
            {
                // Approves every row that is unapproved and unused in one statement; the values
                // fill approved=true, then approved=false and used=false.
                Main.plugin.getSql().update("UPDATE violations SET approved=? WHERE approved=? AND used=?", () -> {
                    sender.sendMessage(ChatColor.GREEN + "Опубликовано " + count + " нарушений.");
                }, true, false, false);
            }
        }, false, false);
    }

    public void delete(CommandSender sender, Command command, String label, String[] args)
    {
        if (!sender.hasPermission("mViolations.manage"))
        {
            sender.sendMessage(ChatColor.RED + "У вас недостаточно прав.");
            return;
        }
        if (args.length == 1)
        {
            sender.sendMessage(ChatColor.RED + "Укажите ID нарушения.");
            return;
        }
        if (!NumberUtils.isDigits(args[1]))
        {
            sender.sendMessage(ChatColor.RED + "ID должен быть числовым.");
            return;
        }
        int id = Integer.parseInt(args[1]);
        // Unlike approve, this lookup does not filter on used, so a used row is found and then
        // refused explicitly below.
        Main.plugin.getSql().async().select("SELECT * FROM violations WHERE id=?", rs -> {
            if (!rs.next())
            {
                sender.sendMessage(ChatColor.RED + "Нарушение с таким ID не найдено.");
                return;
            }
            if (rs.getBoolean("used"))
            {
                sender.sendMessage(ChatColor.RED + "Нельзя удалить снятое нарушение.");
                return;
            }
            // Pending and approved rows alike are removed permanently once they pass the used
            // check.
            Main.plugin.getSql().delete("DELETE FROM violations WHERE id=?", () -> {
                sender.sendMessage(ChatColor.GREEN + "Нарушение удалено.");
            }, id);
        }, id);
    }

    /**
     * Shows only the lines the sender's permissions allow. The label is echoed so the text matches
     * the alias that was typed, while the violate command name stays fixed.
     */
    public void help(CommandSender sender, Command command, String label, String[] args)
    {
        if (sender.hasPermission("mViolations.violate"))
        {
            // Senders with violate.approved issue violations without confirmation, so their help
            // text omits the approval note.
            if (sender.hasPermission("mViolations.violate.approved"))
            {
                sender.sendMessage(ChatColor.YELLOW + "/violate [игрок] [правило] - Выдать игроку нарушение (без подтверждения).");
            }
            else
            {
                sender.sendMessage(ChatColor.YELLOW + "/violate [игрок] [правило] - Выдать игроку нарушение (нужно подтверждение руководства).");
            }
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " list [игрок] - Показать список нарушений игрока.");
        }
        else
        {
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " list - Показать список нарушений.");
        }
        if (sender.hasPermission("mViolations.manage"))
        {
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " load - Загрузить список неподтвержденных нарушений на сайт.");
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " delete [id] - Удалить нарушение с определенным ID.");
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " approve [id] - Подтвердить нарушение с определенным ID.");
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " approveall - Подтвердить все нарушения.");
        }
        if (sender.hasPermission("mViolations.admin"))
        {
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " reload - Перезагрузить конфиг плагина.");
        }
    }

    /**
     * Requires the admin permission, the same one that makes help show this subcommand. The config
     * is read again into Main.config before the plugin's reload is called.
     */
    public void reload(CommandSender sender, Command command, String label, String[] args)
    {
        if (!sender.hasPermission("mViolations.admin"))
        {
            sender.sendMessage(ChatColor.RED + "У вас недостаточно прав.");
            return;
        }
        Main.config = Config.get(Main.plugin, "config.yml");
        Main.plugin.reload();
        sender.sendMessage(ChatColor.GREEN + "Конфиг перезагружен.");
    }

    /**
     * Reached for any first argument outside the switch cases; the command still returns true.
     */
    public void unknown(CommandSender sender, Command command, String label, String[] args)
    {
        sender.sendMessage(ChatColor.RED + "Подкоманда не найдена.");
    }
}
