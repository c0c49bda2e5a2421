/*
 * Runs the UPM client's add-on actions end to end against the local HTTP server that
 * StandInTestSupport starts fresh for each test. The tests check exit codes and the exact text
 * written to standard output and standard error. Most calls go through upm, which appends the
 * server and admin credentials; run is used directly where a test needs its own server or a wrong
 * password. Server state is rebuilt before every test, so changes such as disabling, installing or
 * uninstalling are only checked by later calls within the same test.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.CliClient.ExitCode;

import com.sun.net.httpserver.HttpServer;

class AddonActionsTest extends StandInTestSupport
{
    /**
     * A minimal plugin descriptor with a key, a name and a version. Tests write it into jars as
     * atlassian-plugin.xml, and uninstallAddonByDescriptorKey rewrites its key to name an
     * installed add-on.
     */
    static final String DESCRIPTOR = "<atlassian-plugin key=\"com.example.hello\" name=\"Hello Add-on\" plugins-version=\"2\">"
            + "<plugin-info><version>1.0.0</version></plugin-info></atlassian-plugin>";

    /**
     * JUnit gives each test a new empty directory here and deletes it afterwards, so files written
     * by one test never reach another.
     */
    @TempDir
    Path directory;

    static void assertSuccess(final Result result)
    {
        // Passing err as the assertion message makes a failing action show the client's error
        // text, not just the exit code.
        assertEquals(ExitCode.SUCCESS, result.code(), result.err());
    }

    /**
     * Writes a zip holding a single entry. Parent directories are created first so nested paths
     * such as target/hello-1.0.0.jar work, and a .zip name gives the same format.
     */
    static Path jar(final Path file, final String entry, final String content) throws IOException
    {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file)))
        {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes());
        }
        // The path is returned only after try-with-resources has closed the stream, which finishes
        // the archive; reading the file inside the block would see an incomplete zip.
        return file;
    }

    @Test
    void getAddonListGivesEnabledUserInstalledAddons()
    {
        // With no filters the test expects 5 add-ons, with disabled and system add-ons left out,
        // and the count line printed before the CSV header.
        final Result result = upm("--action", "getAddonList");
        assertSuccess(result);
        assertTrue(result.out().startsWith("5 add-ons in list\n\"Name\",\"Key\""), result.out());
        assertTrue(result.out().contains("\"Enabled Add-on\",\"com.example.enabled-addon\",\"1.2.0\""));
        assertFalse(result.out().contains("disabled-addon") || result.out().contains("system-addon"));
    }

    @Test
    void getAddonListFilters() throws IOException
    {
        // Both include switches together add two add-ons to the default five, and --limit 2 keeps
        // only the first two rows.
        assertTrue(upm("--action", "getAddonList", "--includeDisabled", "--includeSystem").out().startsWith("7 add-ons"));
        assertTrue(upm("--action", "getAddonList", "--limit", "2").out().startsWith("2 add-ons"));
        // The regex matches keys here, while later calls match display names such as Paid Add-on,
        // so the filter is expected to accept either. Output format 2 adds the license columns.
        final String paid = upm("--action", "getAddonList", "--regex", "com.example.(paid|expired)-addon", "--outputFormat", "2").out();
        assertTrue(paid.startsWith("2 add-ons"), paid);
        assertTrue(paid.contains(",\"Valid License\",\"Active License\",\"SEN\""));
        // The valid-through text ends in a date taken from the data, so only its prefix is
        // checked.
        assertTrue(paid.contains("\"Yes\",\"true\",\"true\",\"SEN-1000001\",\"License is valid through "), paid);
        assertTrue(paid.contains("\"License is not valid. Reason: EXPIRED. Add-on key is com.example.expired-addon.\""), paid);

        final Path file = directory.resolve("list.csv");
        assertTrue(upm("--action", "getAddonList", "--regex", "Paid Add-on", "--file", file.toString()).out().contains("written to file"));
        assertSuccess(upm("--action", "getAddonList", "--regex", "Enabled Add-on", "--file", file.toString(), "--append"));
        // The first write creates the file with a header and one row. The --append run is expected
        // to add only its data row, with no second header, giving exactly 3 lines.
        final String[] lines = Files.readString(file).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("\"Name\"") && lines[1].startsWith("\"Paid Add-on\"") && lines[2].startsWith("\"Enabled Add-on\""));
    }

    @Test
    void getAddonShowsFieldsVendorAndLicense()
    {
        // --addon accepts a display name as well as a key, and the output header shows the name.
        final Result result = upm("--action", "getAddon", "--addon", "Paid Add-on");
        assertSuccess(result);
        assertTrue(result.out().startsWith("Data for add-on 'Paid Add-on'\n"));
        assertTrue(result.out().contains("Vendor Name              : Example Inc.\n"));
        assertTrue(result.out().contains("License message          : License is valid through "));
        // An evaluation license gives the plain valid message with no through-date.
        assertTrue(upm("--action", "getAddon", "--addon", "com.example.evaluation-addon").out()
                .contains("License message          : License is valid.\n"));
    }

    @Test
    void enableAndDisableChangeTheState()
    {
        // Disabling drops the add-on from the default list, from 5 to 4 entries. Repeating the
        // request is reported as ignored rather than failing, and enableAddon behaves the same
        // way.
        assertEquals("Add-on 'com.example.enabled-addon' disabled.", upm("--action", "disableAddon", "--addon", "Enabled Add-on").out().trim());
        assertTrue(upm("--action", "getAddonList").out().startsWith("4 add-ons"));
        assertEquals("Add-on 'com.example.enabled-addon' already disabled. Request ignored.",
                upm("--action", "disableAddon", "--addon", "com.example.enabled-addon").out().trim());
        assertEquals("Add-on 'com.example.disabled-addon' enabled.", upm("--action", "enableAddon", "--addon", "com.example.disabled-addon").out().trim());
        assertEquals("Add-on 'com.example.disabled-addon' already enabled. Request ignored.",
                upm("--action", "enableAddon", "--addon", "com.example.disabled-addon").out().trim());
    }

    @Test
    void installAddonFromFileUrlAndMarketplace() throws IOException
    {
        // The jar sits under target/ of the prefix directory, which is where @default together
        // with --filePrefix is expected to find it.
        jar(directory.resolve("target/hello-1.0.0.jar"), "atlassian-plugin.xml", DESCRIPTOR);
        // --wait makes the output report the installed name, version and key, instead of only that
        // installation started, as the --url call below prints.
        Result result = upm("--action", "installAddon", "--file", "@default", "--filePrefix", directory.toString(), "--wait");
        assertSuccess(result);
        assertTrue(result.out().endsWith("Add-on 'Hello Add-on' installed with version 1.0.0. Add-on key is com.example.hello.\n"), result.out());

        // A zip holding atlassian-connect.json, given as a file: URL, exercises the --url path.
        // getAddon then reports the add-on as remotable.
        final Path connect = jar(directory.resolve("connect.zip"), "atlassian-connect.json", "{\"key\": \"com.example.connect\", \"name\": \"Connect\"}");
        assertEquals("Installation started for add-on.", upm("--action", "installAddon", "--url", connect.toUri().toString()).out().trim());
        assertTrue(upm("--action", "getAddon", "--addon", "com.example.connect").out().contains("Remotable                : Yes"));

        // Installing by key alone takes the latest version from the Marketplace found through the
        // marketplace.server property. The final line gives version name 1.1.0 and build number
        // 110.
        result = upm("--action", "installAddon", "--addon", "com.example.marketplace-addon", "--wait", "--quiet");
        assertTrue(result.out().endsWith("installed with version 1.1.0. Version number was 110. Add-on key is com.example.marketplace-addon.\n"), result.out());
        // No version is named 200 and the value is numeric, so VersionHelper falls back to the
        // build-number lookup, which installs 2.0.0-cloud.
        assertSuccess(upm("--action", "installAddon", "--addon", "com.example.marketplace-addon", "--version", "200"));
        assertTrue(upm("--action", "getAddon", "--addon", "com.example.marketplace-addon").out().contains("Version                  : 2.0.0-cloud\n"));
    }

    @Test
    void installAddonFromFileWhenTheServerAnswersNoContent() throws IOException
    {
        // Port 0 lets the system choose a free port. Every POST is answered 204 and every other
        // request 200, all with a upm-token header, and -1 means no response body, so the install
        // sees no JSON to read.
        final HttpServer noContent = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noContent.createContext("/", exchange -> {
            // The upload is read in full before answering, so the client finishes sending before
            // the exchange closes.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("upm-token", "token");
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 204 : 200, -1);
            exchange.close();
        });
        noContent.start();
        try
        {
            final Path hello = jar(directory.resolve("hello.jar"), "atlassian-plugin.xml", DESCRIPTOR);
            // Uses run rather than upm, so --server points at this server instead of the shared
            // one.
            final Result result = run("--action", "installAddon", "--file", hello.toString(), "--wait",
                    "--server", "http://localhost:" + noContent.getAddress().getPort(), "--user", "admin", "--password", "admin");
            assertSuccess(result);
            // With no content to parse, the install ends with the generic message, which has no
            // name, version or key.
            assertEquals("Add-on installed.", result.out().trim());
        }
        finally
        {
            // stop(0) closes at once, and it sits in finally so a failing assertion does not leave
            // the port bound.
            noContent.stop(0);
        }
    }

    @Test
    void uninstallAddonByDescriptorKey() throws IOException
    {
        // With @default, --addon takes its key from src/atlassian-plugin.xml under the prefix; the
        // key here is rewritten to that of an installed add-on.
        Files.createDirectories(directory.resolve("src"));
        Files.writeString(directory.resolve("src/atlassian-plugin.xml"), DESCRIPTOR.replace("com.example.hello", "com.example.paid-addon"));
        assertEquals("Add-on com.example.paid-addon uninstalled.",
                upm("--action", "uninstallAddon", "--addon", "@default", "--filePrefix", directory.toString()).out().trim());
        // Uninstalling the now-missing add-on with --continue gives an ignore note instead of an
        // error.
        assertEquals("Add-on 'com.example.paid-addon' not found. Ignore.",
                upm("--action", "uninstallAddon", "--addon", "com.example.paid-addon", "--continue").out().trim());
    }

    @Test
    void cloudLicenseMessages()
    {
        // doWork with getClientInfo loads the server and credentials into this client, so its
        // add-on helper can then be called directly.
        final UpmClient client = new UpmClient();
        client.doWork(new String[] {"--action", "getClientInfo", "--server", server(), "--user", "admin", "--password", "admin", "--quiet"});
        assertEquals("License is valid.", client.getAddonHelper().getCloudLicenseMessage("com.example.paid-addon", false));
        // An expired license still allows access for instances of up to 5 users, which the message
        // adds after the reason.
        assertEquals("License is not valid. Reason: EXPIRED. Add-on key is com.example.expired-addon. However, access is allowed for instances with 5 users or less.",
                client.getAddonHelper().getCloudLicenseMessage("com.example.expired-addon", false));
        // With the flag set to true, the expected message names the key with XXX appended and
        // reports it as not installed or inactive.
        assertEquals("License is not valid. Reason: Add-on is not installed or the license is inactive. Add-on key is com.example.paid-addonXXX.",
                client.getAddonHelper().getCloudLicenseMessage("com.example.paid-addon", true));

        // A client with the wrong password gets an administrator-access message instead of a
        // license state.
        final UpmClient stranger = new UpmClient();
        stranger.doWork(new String[] {"--action", "getClientInfo", "--server", server(), "--user", "admin", "--password", "wrong"});
        assertEquals("Not available. Reason: Administrator access is required to get license information.",
                stranger.getAddonHelper().getCloudLicenseMessage("com.example.paid-addon", false));
    }

    @Test
    void addonActionErrors() throws IOException
    {
        // A wrong password fails on the first request, and the 401 text appears on standard error.
        Result result = run("--action", "getAddonList", "--server", server(), "--user", "admin", "--password", "wrong");
        assertEquals(ExitCode.FAILURE, result.code());
        assertEquals("GET / failed with response code: 401. Client must be authenticated to access this resource.", result.err().trim());

        result = upm("--action", "getAddon", "--addon", "com.example.missing");
        assertEquals(ExitCode.FAILURE, result.code());
        assertEquals("Add-on 'com.example.missing' not found.", result.err().trim());

        // A jar with no descriptor is rejected in the same way whether it is given as a file or as
        // a file: URL, and the error carries the UPM message key.
        final Path empty = jar(directory.resolve("empty.jar"), "readme.txt", "no descriptor");
        for (final String source : new String[] {"--file", "--url"})
        {
            result = upm("--action", "installAddon", source, source.equals("--file") ? empty.toString() : empty.toUri().toString());
            assertEquals(ExitCode.FAILURE, result.code());
            assertEquals("UPM reported an error: upm.pluginInstall.error.descriptor.not.found.", result.err().trim());
        }

        // --wait alone names no source, so one of --url, --file or --addon is still required.
        result = upm("--action", "installAddon", "--wait");
        assertEquals(ExitCode.FAILURE, result.code());
        assertEquals("Missing required parameter: --url or --file or --addon.", result.err().trim());

        // "9.9" is not a version name and, because of its dot, is not numeric, so no build-number
        // lookup is tried and the version is reported missing.
        result = upm("--action", "installAddon", "--addon", "com.example.marketplace-addon", "--version", "9.9");
        assertEquals("Version '9.9' not found for add-on 'com.example.marketplace-addon'.", result.err().trim());
    }
}
