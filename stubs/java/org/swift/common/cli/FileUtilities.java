/*
 * A small replacement for the common CLI library: reading files, with only the members their
 * callers use.
 */
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.swift.common.cli.CliClient.ClientException;

public class FileUtilities
{
    public static String getFileAsString(final File file, final String encoding) throws ClientException
    {
        try
        {
            return FileUtils.readFileToString(file, encoding);
        }
        catch (final IOException exception)
        {
            throw unreadable(file, exception);
        }
    }

    public static byte[] getFileAsBytes(final File file) throws ClientException
    {
        try
        {
            return FileUtils.readFileToByteArray(file);
        }
        catch (final IOException exception)
        {
            throw unreadable(file, exception);
        }
    }

    private static ClientException unreadable(final File file, final IOException exception)
    {
        return new ClientException("Unable to read file " + file.getAbsolutePath() + ": " + exception.getMessage());
    }
}
