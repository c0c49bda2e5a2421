/*
 * Checks client behaviour that needs no server: the help text, client info, and argument errors.
 * Errors are expected on standard error together with a failure exit code. The class extends
 * CliTestSupport directly, so no server starts, and actions that need one fail on missing
 * parameters.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient.ExitCode;

class UpmClientTest extends CliTestSupport
{
    @Test
    void helpListsParametersAndEveryAction()
    {
        final Result result = run("--help");
        assertEquals(ExitCode.SUCCESS, result.code());
        assertTrue(result.out().contains("--server <server>"));
        for (final String action : new String[] {"getClientInfo", "run", "runFromSql", "runFromCsv", "runFromList",
                "runFromAddonList", "installAddon", "uninstallAddon", "getAddon", "enableAddon", "disableAddon", "getAddonList"})
        {
            // Each action is matched at the start of a line followed by " - ", the form the help
            // entries use.
            assertTrue(result.out().contains("\n" + action + " - "), action);
        }
    }

    @Test
    void getClientInfoGivesTheClientRow()
    {
        final Result result = run("--action", "getClientInfo");
        assertEquals(ExitCode.SUCCESS, result.code());
        // The first column of the data row is the client name, upm.
        assertTrue(result.out().contains("\"Client\",\"Version\",\"Name\"\n\"upm\","), result.out());
    }

    @Test
    void errorsGoToStandardErrorWithAFailureCode()
    {
        Result result = run("--action", "foo");
        assertEquals(ExitCode.FAILURE, result.code());
        assertEquals("Invalid action specified: foo.  Use --help for more information.", result.err().trim());

        result = run("--action", "getAddonList");
        assertEquals(ExitCode.FAILURE, result.code());
        assertEquals("Missing required parameter: --server.", result.err().trim());

        // Only the server is given, so the missing password is what gets reported, not a
        // connection error.
        result = run("--action", "getAddonList", "--server", "http://localhost:1");
        assertEquals(ExitCode.FAILURE, result.code());
        assertEquals("Missing required parameter: --password.", result.err().trim());

        // JSAP cannot convert "many" to an integer, so the run fails during argument parsing,
        // before any action starts.
        result = run("--action", "getAddon", "--limit", "many");
        assertEquals(ExitCode.FAILURE, result.code());
        assertTrue(result.err().startsWith("Unable to convert 'many' to an Integer."), result.err());
    }
}
