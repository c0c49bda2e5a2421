/*
 * A small replacement for the common CLI library: formatted output, with only the members its
 * callers use.
 */
package org.swift.common.cli;

public class PrettyUtils
{
    public static void appendLine(final StringBuilder builder, final String label, final Object value)
    {
        builder.append(String.format("%-25s: %s%n", label, value == null ? "" : value));
    }
}
