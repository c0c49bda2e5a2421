/*
 * A small replacement for the common CLI library: text, CSV, URL and date utilities, with only
 * the members their callers use.
 */
package org.swift.common.cli;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.CliClient.ClientException;

public class CliUtils
{
    /**
     * ?name=value&... with URL-encoded values, or &name=value&... to continue a query string.
     */
    public static String generateParameterString(final Map<String, String> parameters, final boolean continueQuery)
    {
        final List<String> pairs = new ArrayList<>();
        for (final Map.Entry<String, String> entry : parameters.entrySet())
        {
            pairs.add(entry.getKey() + "=" + URLEncoder.encode(StringUtils.defaultString(entry.getValue()), StandardCharsets.UTF_8));
        }
        return pairs.isEmpty() ? "" : (continueQuery ? "&" : "?") + StringUtils.join(pairs, "&");
    }

    public static void verifyUrl(final String url) throws ClientException
    {
        try
        {
            new URL(url);
        }
        catch (final MalformedURLException exception)
        {
            throw new ClientException("Invalid url: " + url + ". " + exception.getMessage());
        }
    }

    public static String constructFileNameWithPrefix(final String prefix, final String name)
    {
        return StringUtils.isBlank(prefix) ? name : new File(prefix, name).getPath();
    }

    public static void sleep(final int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (final InterruptedException exception)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Masks the values of password parameters and settings.
     */
    public static String hidePassword(final String text)
    {
        return text == null ? null : text.replaceAll("(?i)(password[\"']?\\s*[=:]\\s*|--\\w*password\\s+)(\"[^\"]*\"|'[^']*'|[^\\s&,]+)", "$1*****");
    }

    public static void appendDoubleQuoteString(final StringBuilder builder, final Object value)
    {
        builder.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(final StringBuilder builder, final Object value)
    {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    public static void appendEmptyFields(final StringBuilder builder, final int count)
    {
        builder.append(StringUtils.repeat(",", count));
    }

    public static String getYesNo(final boolean value)
    {
        return value ? "Yes" : "No";
    }

    public static Calendar getCalendar(final long milliseconds)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return calendar;
    }

    public static String getCalendarAsString(final Calendar calendar, final String format) throws ClientException
    {
        return DateFormatHelper.getDateAsString(calendar.getTime(), format);
    }
}
