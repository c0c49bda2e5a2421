/*
 * Tests the run family of actions, which turn a file, a CSV file, a list, an SQL query or the
 * add-on list into action lines. Each line runs as its own client call. The tests also cover
 * --dbTable storage. They check both the closing summary line and the resulting add-on state, read
 * back through getAddon. An in-memory H2 database named by DATABASE serves both as the SQL source
 * and as the table store.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.CliClient.ExitCode;

class RunActionsTest extends StandInTestSupport
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so tables
     * created by the client can still be queried. The database lasts for the whole JVM, so its
     * tables outlive a single test.
     */
    static final String DATABASE = "jdbc:h2:mem:runs;DB_CLOSE_DELAY=-1";

    @TempDir
    Path directory;

    Path file(final String name, final String content) throws IOException
    {
        return Files.writeString(directory.resolve(name), content);
    }

    /**
     * Returns the first column of each row, one per line, for comparison with strings such as
     * "5\n".
     */
    static String query(final String sql) throws SQLException
    {
        try (Connection connection = DriverManager.getConnection(DATABASE);
             ResultSet resultSet = connection.createStatement().executeQuery(sql))
        {
            final StringBuilder rows = new StringBuilder();
            while (resultSet.next())
            {
                rows.append(resultSet.getString(1)).append('\n');
            }
            return rows.toString();
        }
    }

    boolean enabled(final String addon)
    {
        // Matches getAddon's padded label text exactly.
        return upm("--action", "getAddon", "--addon", addon).out().contains("Enabled                  : Yes");
    }

    @Test
    void runTakesEachActionLineWithCommon() throws IOException
    {
        // The comment line and the blank line are skipped, so two actions run, and each gets
        // --addon from --common.
        final Path actions = file("actions.txt", "# disable, then show\n--action disableAddon\n\n--action getAddon\n");
        final Result result = upm("--action", "run", "--file", actions.toString(), "--common", "--addon com.example.paid-addon");
        assertEquals(ExitCode.SUCCESS, result.code(), result.err());
        assertTrue(result.out().contains("Enabled                  : No\n"), result.out());
        assertTrue(result.out().endsWith("Run completed successfully. 2 actions were successful.\n"), result.out());
    }

    @Test
    void runFromCsvNamesParametersByHeader() throws IOException
    {
        // Header names become parameter names. The empty regex cells are blank, so no --regex is
        // added, and the second row finds its add-on by display name.
        final Path csv = file("data.csv", "addon,regex\ncom.example.paid-addon,\nDisabled Add-on,\n");
        final Result result = upm("--action", "runFromCsv", "--file", csv.toString(), "--common", "--action getAddon");
        assertEquals(ExitCode.SUCCESS, result.code(), result.err());
        assertTrue(result.out().contains("Data for add-on 'Paid Add-on'") && result.out().contains("Data for add-on 'Disabled Add-on'"));
    }

    @Test
    void runFromListReplacesEntry()
    {
        // The space after the comma is trimmed from each entry before it replaces @entry@.
        final Result result = upm("--action", "runFromList", "--list", "com.example.disabled-addon, com.example.enabled-addon",
                "--common", "--action enableAddon --addon @entry@");
        assertTrue(result.out().contains("Add-on 'com.example.disabled-addon' enabled.\n"), result.out());
        assertTrue(result.out().contains("Add-on 'com.example.enabled-addon' already enabled. Request ignored.\n"));
        assertTrue(result.out().endsWith("2 actions were successful.\n"));
    }

    @Test
    void runFromSqlNamesParametersByColumnLabel() throws SQLException
    {
        try (Connection connection = DriverManager.getConnection(DATABASE))
        {
            // The column names are quoted so H2 keeps them in lower case. The column labels become
            // the --addon and --action parameters.
            connection.createStatement().execute("create table wanted as select * from (values ('com.example.enabled-addon', 'disableAddon')) as t(\"addon\", \"action\")");
        }
        final Result result = upm("--action", "runFromSql", "--url", DATABASE, "--sql", "select \"addon\", \"action\" from wanted");
        assertEquals(ExitCode.SUCCESS, result.code(), result.err());
        assertTrue(result.out().contains("Add-on 'com.example.enabled-addon' disabled."), result.out());
    }

    @Test
    void runFromAddonListUsesTheListFilters() throws IOException
    {
        // The regex selects two add-ons, and @addon@ is replaced with each one's key.
        Result result = upm("--action", "runFromAddonList", "--regex", ".*(Paid|Expired).*", "--common", "--action getAddon --addon @addon@");
        assertTrue(result.out().contains("Data for add-on 'Paid Add-on'") && result.out().contains("Data for add-on 'Expired Add-on'"));
        assertTrue(result.out().endsWith("2 actions were successful.\n"), result.out());

        // With --file, the file's lines run for each listed add-on, and the # line is a comment
        // that runs nothing. --limit 1 takes the first add-on, and --quiet leaves only the
        // action's own output.
        final Path lines = file("lines.txt", "--action disableAddon --addon @addon@\n# @addonName@ is done\n");
        result = upm("--action", "runFromAddonList", "--file", lines.toString(), "--limit", "1", "--quiet");
        assertEquals("Add-on 'com.example.enabled-addon' disabled.", result.out().trim());
    }

    @Test
    void dbTableStoresRowsAndReplacesThemByKey() throws SQLException
    {
        // The second pass checks that rows are replaced by key rather than added again: the counts
        // stay at 5 and 1.
        for (int i = 0; i < 2; i++)
        {
            assertEquals("5 add-ons in list. 5 rows stored in table addons.",
                    upm("--action", "getAddonList", "--dbTable", "addons", "--url", DATABASE).out().trim());
            assertEquals("Client information. 1 rows stored in table client_info.",
                    run("--action", "getClientInfo", "--dbTable", "client_info", "--url", DATABASE).out().trim());
        }
        assertEquals("5\n", query("select count(*) from addons"));
        assertEquals("Paid Add-on\n", query("select \"name\" from addons where \"key\" = 'com.example.paid-addon'"));
        // The CSV header "Client" is stored as the column client, since headers are lower-cased
        // and stripped of characters other than letters and digits.
        assertEquals("upm\n", query("select \"client\" from client_info"));
    }

    @Test
    void runStopsAtFailureUnlessContinueAndSimulateRunsNothing() throws IOException
    {
        // The second line fails because its add-on is missing, which puts one failure between two
        // good lines.
        final Path actions = file("actions.txt", "--action disableAddon --addon com.example.enabled-addon\n"
                + "--action getAddon --addon com.example.missing\n--action enableAddon --addon com.example.disabled-addon\n");
        // --simulate prints each line and counts it as good without running it, so enabled-addon
        // stays enabled.
        Result result = upm("--action", "run", "--file", actions.toString(), "--simulate");
        assertTrue(result.out().endsWith("Run completed successfully. 3 actions were successful.\n"), result.out());
        assertTrue(enabled("com.example.enabled-addon"));

        // Without --continue the run stops after the failing line, so the third line never enables
        // disabled-addon and the counts are 1 good and 1 bad.
        result = upm("--action", "run", "--file", actions.toString());
        assertEquals(ExitCode.FAILURE, result.code());
        assertTrue(result.err().endsWith("Run completed with 1 errors and 1 successful actions.\n"), result.err());
        assertTrue(!enabled("com.example.enabled-addon") && !enabled("com.example.disabled-addon"));

        // With --continue all three lines run. The first only reports that enabled-addon is
        // already disabled, which still counts as good, and the third line now enables
        // disabled-addon.
        result = upm("--action", "run", "--file", actions.toString(), "--continue");
        assertEquals(ExitCode.FAILURE, result.code());
        assertTrue(result.err().endsWith("Run completed with 1 errors and 2 successful actions.\n"), result.err());
        assertTrue(enabled("com.example.disabled-addon"));
    }
}
