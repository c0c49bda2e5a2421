/*
 * Runs UpmClient.doWork in process, with System.out and System.err swapped for buffers, and
 * returns the exit code together with both captured texts. The original streams are restored in
 * finally even if doWork throws. Because these streams are global, tests using run cannot safely
 * run in parallel.
 */
package com.galdalin.upm.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.swift.common.cli.CliClient.ExitCode;

/**
 * Runs the client as main does and captures what it prints.
 */
abstract class CliTestSupport
{
    record Result(ExitCode code, String out, String err)
    {
    }

    static Result run(final String... args)
    {
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try
        {
            System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
            // Each call makes a new client, so no parsed parameters carry over from one run to the
            // next.
            final ExitCode code = new UpmClient().doWork(args);
            return new Result(code, outBytes.toString(StandardCharsets.UTF_8), errBytes.toString(StandardCharsets.UTF_8));
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
