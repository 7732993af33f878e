/*
 * Each test builds a fresh Server in target/server after deleting its config.yml, and empties the
 * violations table through a JDBC connection of its own. It then types command lines and compares
 * what senders were told, and the rows left in the table, with fixed expectations. The connection
 * is opened once and lazily from Main.config, so it can exist only after the first Server has
 * enabled the plug-in. One paste service serves the whole class through the JVM proxy settings,
 * and its pastes accumulate from test to test.
 */
package ru.velrira.mviolations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import paste.PasteService;
import ru.velrira.mviolations.commands.ViolationsCommand;
import ru.velrira.mviolations.data.ViolationType;

/**
 * Runs the plug-in in the stand-in server on MariaDB, as the players of permissions.yml below type its commands; the
 * console has every permission.
 */
class ViolationsTest {
    /**
     * Relative to the working directory; permissions.yml and the plug-in's data folder
     * plugins/mViolations both live under it.
     */
    static final File FOLDER = new File("target/server");
    /**
     * Deleted before every test so each enable starts without a leftover file; reload edits it in
     * place.
     */
    static final Path CONFIG = FOLDER.toPath().resolve("plugins/mViolations/config.yml");
    /**
     * The reply expected whenever a sender lacks the permission a command needs.
     */
    static final String DENIED = "§cУ вас недостаточно прав.";
    /**
     * Shared by all tests, so paste numbers keep growing; load predicts the next one from
     * pastes.size().
     */
    static PasteService paste;
    /**
     * Opened in the first start and kept for the whole class; used only for direct SQL beside the
     * plug-in.
     */
    static Connection db;
    Server server;

    @BeforeAll
    static void startPaste() throws Exception {
        // Files.writeString does not create parent folders, so the folder must exist first.
        Files.createDirectories(FOLDER.toPath());
        // Moder and Moder2 may only issue violations; Manager may also issue approved ones and
        // manage; Bob and Alice hold nothing.
        Files.writeString(FOLDER.toPath().resolve("permissions.yml"), "Moder: [mViolations.violate]\nModer2: [mViolations.violate]\n"
                + "Manager: [mViolations.violate, mViolations.violate.approved, mViolations.manage]\n");
        // Port 0 lets the system pick a free port, read back on the next lines.
        paste = new PasteService(0);
        // JVM-wide, so the plug-in's HTTP requests go through the paste service without knowing
        // its port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + paste.server.getAddress().getPort());
    }

    @BeforeEach
    void start() throws Exception {
        Files.deleteIfExists(CONFIG);
        // Enabling the plug-in happens inside the constructor, so Main.config is loaded by the
        // time it returns.
        server = new Server(FOLDER);
        // Main.config is only loaded once a Server exists, which is why the connection cannot be
        // opened in startPaste.
        if (db == null) {
            db = DriverManager.getConnection("jdbc:mariadb://" + Main.config.getString("mysql.host"),
                    Main.config.getString("mysql.username"), Main.config.getString("mysql.password"));
        }
        // TRUNCATE also resets MariaDB's AUTO_INCREMENT, so ids start at 1 in every test, as the
        // expected rows and "approve 1" assume.
        sql("TRUNCATE violations");
    }

    @AfterEach
    void stop() throws Exception {
        // Server.stop drains pending asynchronous work before disabling, so no write spills into
        // the next test.
        server.stop();
    }

    static void sql(String sql) throws SQLException {
        // Runs beside the plug-in; this is consistent only because each type call returns after
        // the plug-in's queued tasks have run.
        db.createStatement().execute(sql);
    }

    /**
     * One line per row, ordered by id, so a whole table compares as a single list.
     */
    static List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery("SELECT * FROM violations ORDER BY id");
        while (rs.next()) {
            rows.add(rs.getInt("id") + " " + rs.getString("player") + " " + rs.getString("type") + " " + rs.getString("warden")
                    + " approved=" + rs.getBoolean("approved") + " used=" + rs.getBoolean("used"));
        }
        return rows;
    }

    /**
     * Server.type drains asynchronous work after each line, so the lines run strictly in turn and
     * their messages join in order.
     */
    List<String> type(String... lines) throws Exception {
        List<String> told = new ArrayList<>();
        for (String line : lines) {
            told.addAll(server.type(line));
        }
        return told;
    }

    @Test
    void enableWritesConfigCreatesTableAndLoadsRules() throws Exception {
        // Stops the server from start so the disable message is the last one told.
        server.stop();
        assertEquals("CONSOLE: [mViolations] Плагин выключен.", server.told.get(server.told.size() - 1));
        // Dropping the table and deleting the config forces the next enable to recreate both.
        sql("DROP TABLE violations");
        Files.delete(CONFIG);
        server = new Server(FOLDER);
        assertTrue(server.told.get(0).matches("CONSOLE: \\[mViolations\\] Плагин включен\\. \\(§e\\d+ ms§a\\)"));
        assertTrue(Files.exists(CONFIG));
        // rows() would throw on a missing table, so an empty list proves the table was recreated.
        assertEquals(List.of(), rows());
        assertEquals("Реклама сторонних серверов", ViolationType.getByName("1.2").getText());
    }

    @Test
    void violate() throws Exception {
        // Bob types first only to come online so he can be told of his violation; subList(1, 3)
        // skips his own reply.
        assertEquals(List.of("Moder: §aНарушение выдано игроку Bob и ожидает публикации руководством.",
                "Bob: §cВам выдано нарушение по статье 1.1: Оскорбление игроков"), type("Bob /violations", "Moder /violate Bob 1.1").subList(1, 3));
        // Alice never typed, so she is offline and only the issuer is told; Manager's violation is
        // approved at once.
        assertEquals(List.of("Manager: §aНарушение выдано игроку Alice."), type("Manager /violate Alice 2.1"));
        assertEquals(List.of("1 Bob 1.1 Moder approved=false used=false", "2 Alice 2.1 Manager approved=true used=false"), rows());
    }

    @Test
    void violateChecks() throws Exception {
        // The self check ignores case ("moder" against Moder), and Moder2 is refused though
        // offline, since permissions come from permissions.yml.
        assertEquals(List.of("Bob: " + DENIED, "Moder: §cУкажите ник игрока.", "Moder: §cВы не можете выдать нарушение себе.",
                "Moder: §cВы не можете выдать нарушение другому модератору.", "Moder: §cУкажите статью нарушения.",
                "Moder: §cСтатья нарушения не найдена."),
                type("Bob /violate Alice 1.1", "Moder /violate", "Moder /violate moder 1.1", "Moder /violate Moder2 1.1",
                        "Moder /violate Bob", "Moder /violate Bob 9.9"));
        assertEquals(List.of(), rows());
    }

    @Test
    void list() throws Exception {
        // Ids 1 and 3 are approved (issued by Manager), id 2 is pending (issued by Moder).
        type("Manager /violate Bob 1.1", "Moder /violate Bob 1.2", "Manager /violate Bob 2.1");
        sql("UPDATE violations SET used=1 WHERE id=1");
        // The count of 1 covers only 2.1: pending 1.2 is gray and used 1.1 is struck through; the
        // used row is listed last.
        assertEquals(List.of("Bob: §7 > 1.2: Реклама сторонних серверов", "Bob: §e > 2.1: Использование читов",
                "Bob: §7§m > 1.1: Оскорбление игроков", "Bob: §c = 1 нарушений."), type("Bob /violations"));
        // Total points 10 come from 2.1 alone; counting pending 1.2 would have given 15.
        assertEquals(List.of("Moder: §7 < 5 > 1.2: Реклама сторонних серверов", "Moder: §e < 10 > 2.1: Использование читов",
                "Moder: §7§m < 0 > 1.1: Оскорбление игроков", "Moder: §c = 1 нарушений , 10 очков."), type("Moder /violations list Bob"));
    }

    @Test
    void listChecks() throws Exception {
        assertEquals(List.of("Bob: " + DENIED, "Bob: §cСписок нарушений пуст."), type("Bob /violations list Alice", "Bob /violations list"));
        type("Manager /violate Bob 1.1");
        // 7.7 is no configured rule, so a row that names it is left out of the list.
        sql("UPDATE violations SET type='7.7'");
        assertEquals(List.of("Moder: §cСписок нарушений пуст."), type("Moder /violations list Bob"));
    }

    @Test
    void load() throws Exception {
        // Rows: 1 Bob pending, 2 Bob approved, 3 Alice pending, 4 Alice pending, whose rule is
        // then made unknown.
        type("Moder /violate Bob 1.1", "Manager /violate Bob 1.2", "Moder /violate Alice 2.1", "Moder /violate Alice 1.2");
        sql("UPDATE violations SET type='7.7' WHERE id=4");
        // The paste service numbers pastes from 1 by list size, so this post gets the next number.
        String address = "http://localhost:" + paste.server.getAddress().getPort() + "/violations/" + (paste.pastes.size() + 1);
        assertEquals(List.of("Manager: " + address), type("Manager /violations load"));
        String[] lines = paste.pastes.get(paste.pastes.size() - 1).split("\n");
        // A header plus rows 1 and 3: the approved row 2 and row 4 with its unknown rule are left
        // out.
        assertEquals(3, lines.length);
        String header = lines[0];
        // Cutting the header at its own title offsets checks the titles and their order.
        assertEquals(List.of("ID", "Правило", "Причина", "Время", "Модератор"), columns(header, header));
        List<String> first = columns(header, lines[1]);
        List<String> second = columns(header, lines[2]);
        // The time varies, so it is removed and matched by pattern; the non-short-circuit & makes
        // both remove calls run.
        assertTrue(first.remove(3).matches("\\d+ сек") & second.remove(3).matches("\\d+ сек"));
        assertEquals(List.of("1", "1.1", "Оскорбление игроков", "Moder"), first);
        assertEquals(List.of("3", "2.1", "Использование читов", "Moder"), second);
    }

    /**
     * Splits a fixed-width row at the offsets where each title starts in the header; the last
     * column runs to the row's end. Each title must occur in the header and the row must reach the
     * last title's offset, or substring throws.
     */
    static List<String> columns(String header, String row) {
        int[] at = {0, header.indexOf("Правило"), header.indexOf("Причина"), header.indexOf("Время"), header.indexOf("Модератор"), row.length()};
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            columns.add(row.substring(at[i], at[i + 1]).trim());
        }
        return columns;
    }

    @Test
    void loadChecks() throws Exception {
        assertEquals(List.of("Moder: " + DENIED), type("Moder /violations load"));
        type("Manager /violate Bob 1.1");
        // The only violation is already approved, and load lists only unapproved ones.
        assertEquals(List.of("Manager: §cСписок нарушений пуст."), type("Manager /violations load"));
        type("Moder /violate Bob 1.1");
        String port = System.getProperty("http.proxyPort");
        // Binding and then closing a free port gives one where nothing listens, so the proxy
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            // The exception's message is told to the sender as it stands.
            assertEquals(List.of("Manager: Connection refused"), type("Manager /violations load"));
        } finally {
            // Restored in finally so later tests still reach the paste service.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    void timeLeft() {
        // Input is in milliseconds; units above the largest nonzero one are left out.
        assertEquals("5 сек", ViolationsCommand.getTimeLeft(5_000));
        assertEquals("2 мин, 5 сек", ViolationsCommand.getTimeLeft(125_000));
        assertEquals("1 ч, 2 мин, 5 сек", ViolationsCommand.getTimeLeft(3_725_000));
        // 90,125 s = 86,400 (1 day) + 3,600 (1 h) + 120 (2 min) + 5 s.
        assertEquals("1 дн, 1 ч, 2 мин, 5 сек", ViolationsCommand.getTimeLeft(90_125_000));
        // Negative input clamps to zero.
        assertEquals("0 сек", ViolationsCommand.getTimeLeft(-5_000));
    }

    @Test
    void approve() throws Exception {
        type("Moder /violate Bob 1.1");
        assertEquals(List.of("Manager: §aНарушение опубликовано."), type("Manager /violations approve 1"));
        assertEquals(List.of("1 Bob 1.1 Moder approved=true used=false"), rows());
    }

    @Test
    void approveChecks() throws Exception {
        // Id 1 is approved; id 2 is pending and then marked used.
        type("Manager /violate Bob 1.1", "Moder /violate Bob 1.2");
        sql("UPDATE violations SET used=1 WHERE id=2");
        String notFound = "Manager: §cНарушение с таким ID не найдено.";
        // "-1" counts as non-numeric, and the used row 2 is treated as not found rather than
        // approvable.
        assertEquals(List.of("Moder: " + DENIED, "Manager: §cУкажите ID нарушения.", "Manager: §cID должен быть числовым.", notFound,
                notFound, "Manager: §cНарушение уже опубликовано."),
                type("Moder /violations approve 2", "Manager /violations approve", "Manager /violations approve -1",
                        "Manager /violations approve 9", "Manager /violations approve 2", "Manager /violations approve 1"));
        // None of the refused commands changed a row.
        assertEquals(List.of("1 Bob 1.1 Manager approved=true used=false", "2 Bob 1.2 Moder approved=false used=true"), rows());
    }

    @Test
    void approveAll() throws Exception {
        type("Moder /violate Bob 1.1", "Moder /violate Bob 1.2", "Manager /violate Bob 2.1", "Moder /violate Alice 2.1");
        // Row 4 is pending but used, so approveall skips it and publishes only rows 1 and 2.
        sql("UPDATE violations SET used=1 WHERE id=4");
        assertEquals(List.of("Manager: §aОпубликовано 2 нарушений."), type("Manager /violations approveall"));
        assertEquals(List.of("1 Bob 1.1 Moder approved=true used=false", "2 Bob 1.2 Moder approved=true used=false",
                "3 Bob 2.1 Manager approved=true used=false", "4 Alice 2.1 Moder approved=false used=true"), rows());
    }

    @Test
    void approveAllChecks() throws Exception {
        // Only an approved violation exists, so there is nothing to publish.
        type("Manager /violate Bob 1.1");
        assertEquals(List.of("Moder: " + DENIED, "Manager: §cНеопубликованных нарушений не найдено."),
                type("Moder /violations approveall", "Manager /violations approveall"));
    }

    @Test
    void delete() throws Exception {
        type("Moder /violate Bob 1.1", "Moder /violate Bob 1.2");
        assertEquals(List.of("Manager: §aНарушение удалено."), type("Manager /violations delete 1"));
        // Remaining ids are not renumbered.
        assertEquals(List.of("2 Bob 1.2 Moder approved=false used=false"), rows());
    }

    @Test
    void deleteChecks() throws Exception {
        type("Moder /violate Bob 1.1");
        // A used violation is refused at the last check, after permission and id checks pass.
        sql("UPDATE violations SET used=1");
        assertEquals(List.of("Moder: " + DENIED, "Manager: §cУкажите ID нарушения.", "Manager: §cID должен быть числовым.",
                "Manager: §cНарушение с таким ID не найдено.", "Manager: §cНельзя удалить снятое нарушение."),
                type("Moder /violations delete 1", "Manager /violations delete", "Manager /violations delete x",
                        "Manager /violations delete 9", "Manager /violations delete 1"));
        assertEquals(1, rows().size());
    }

    @Test
    void reload() throws Exception {
        // The rule key is quoted in the file; its name uses a dot, so after reload rule 1.2 is
        // known as 3.1.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("'1/2'", "'3/1'"));
        assertEquals(List.of("Moder: " + DENIED), type("Moder /violations reload"));
        // A refused reload leaves the loaded rules as they were, although the file has already
        // changed.
        assertEquals("Реклама сторонних серверов", ViolationType.getByName("1.2").getText());
        assertEquals(List.of("CONSOLE: §aКонфиг перезагружен."), type("/violations reload"));
        assertEquals(null, ViolationType.getByName("1.2"));
        assertEquals("Реклама сторонних серверов", ViolationType.getByName("3.1").getText());
    }

    @Test
    void help() throws Exception {
        // Help lists only the commands the sender may use.
        assertEquals(List.of("Bob: §e/violations list - Показать список нарушений."), type("Bob /violations help"));
        assertEquals(List.of("Moder: §e/violate [игрок] [правило] - Выдать игроку нарушение (нужно подтверждение руководства).",
                "Moder: §e/violations list [игрок] - Показать список нарушений игрока."), type("Moder /violations help"));
        List<String> manager = type("Manager /violations help");
        // Manager lacks the reload line that the console, holding every permission, gets as its
        // seventh.
        assertEquals(6, manager.size());
        assertEquals("Manager: §e/violate [игрок] [правило] - Выдать игроку нарушение (без подтверждения).", manager.get(0));
        assertEquals("CONSOLE: §e/violations reload - Перезагрузить конфиг плагина.", type("/violations help").get(6));
    }

    @Test
    void unknownSubcommand() throws Exception {
        assertEquals(List.of("Bob: §cПодкоманда не найдена."), type("Bob /violations anything-else"));
    }
}
