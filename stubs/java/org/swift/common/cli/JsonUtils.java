/*
 * A small replacement for the common CLI library: reading JSON with json-simple, with only the
 * members their callers use.
 */
package org.swift.common.cli;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.swift.common.cli.CliClient.ClientException;

public class JsonUtils
{
    /**
     * An empty object for blank data.
     */
    public static JSONObject getJson(final String data) throws ClientException
    {
        if (StringUtils.isBlank(data))
        {
            return new JSONObject();
        }
        try
        {
            final Object json = new JSONParser().parse(data);
            if (json instanceof JSONObject)
            {
                return (JSONObject) json;
            }
        }
        catch (final ParseException exception)
        {
            // reported below
        }
        throw new ClientException("Invalid JSON object: " + StringUtils.abbreviate(data, 200));
    }

    public static JSONObject getJsonOrNull(final String data)
    {
        try
        {
            return StringUtils.isBlank(data) ? null : getJson(data);
        }
        catch (final ClientException exception)
        {
            return null;
        }
    }

    /**
     * The value at the key path, or null when missing.
     */
    private static Object getValue(final JSONObject json, final String... keys)
    {
        Object value = json;
        for (final String key : keys)
        {
            if (!(value instanceof JSONObject))
            {
                return null;
            }
            value = ((JSONObject) value).get(key);
        }
        return value;
    }

    /**
     * The text of the value at the key path (an object's JSON text), or null when missing.
     */
    public static String getString(final JSONObject json, final String... keys)
    {
        final Object value = getValue(json, keys);
        return value == null ? null : value.toString();
    }

    public static String getStringOrNull(final JSONObject json, final String... keys)
    {
        return StringUtils.trimToNull(getString(json, keys));
    }

    public static boolean getBoolean(final JSONObject json, final String key)
    {
        return Boolean.parseBoolean(getString(json, key));
    }

    public static Integer getIntegerOrNull(final JSONObject json, final String key)
    {
        final Object value = getValue(json, key);
        if (value instanceof Number)
        {
            return ((Number) value).intValue();
        }
        try
        {
            return value == null ? null : Integer.valueOf(value.toString().trim());
        }
        catch (final NumberFormatException exception)
        {
            return null;
        }
    }

    /**
     * An empty array when the key holds no array.
     */
    public static JSONArray getJsonArray(final JSONObject json, final String key)
    {
        final Object value = getValue(json, key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }
}
