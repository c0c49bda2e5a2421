package com.galdalin.upm.cli;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

/**
 * Starts the stand-in UPM and Marketplace with the sample state on a free port for each test.
 */
abstract class StandInTestSupport extends CliTestSupport
{
    StandInServer standIn;

    @BeforeEach
    void startStandIn() throws Exception
    {
        // Port 0 picks a free port. The state is reloaded for each test, so changes never carry
        // over.
        standIn = new StandInServer(0, new File("stubs/standin-data.json"));
        System.setProperty("marketplace.server", server());
    }

    @AfterEach
    void stopStandIn()
    {
        standIn.stop();
    }

    String server()
    {
        return "http://localhost:" + standIn.getPort();
    }

    /**
     * Runs the client against the stand-in as the admin user.
     */
    Result upm(final String... args)
    {
        // The six admin arguments go after the test's own arguments.
        final String[] all = Arrays.copyOf(args, args.length + 6);
        System.arraycopy(new String[] {"--server", server(), "--user", "admin", "--password", "admin"}, 0, all, args.length, 6);
        return run(all);
    }
}
