/*
 * A small replacement for the common CLI library: date parsing and formatting, with only the
 * members their callers use.
 */
package org.swift.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.swift.common.cli.CliClient.ClientException;

public class DateFormatHelper
{
    /**
     * The form in which dates are kept as JSON text.
     */
    static final String JSON_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Null for a value that does not parse in the format.
     */
    public static Date getDateFromValue(final String value, final String format)
    {
        try
        {
            return value == null ? null : new SimpleDateFormat(format, Locale.ENGLISH).parse(value);
        }
        catch (final ParseException | IllegalArgumentException exception)
        {
            return null;
        }
    }

    public static String getDateAsString(final Date date, final String format) throws ClientException
    {
        try
        {
            return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
        }
        catch (final IllegalArgumentException exception)
        {
            throw new ClientException("Invalid date format: " + format + ".");
        }
    }

    /**
     * A date kept as JSON text for output; a value that is not such a date is returned as it is.
     */
    public String getJsonDateAsString(final String value, final boolean dateOnly)
    {
        final Date date = getDateFromValue(value, JSON_FORMAT);
        return date == null ? value : new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }
}
