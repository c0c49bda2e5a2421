/*
 * A small replacement for the common CLI library: REST requests over HttpURLConnection, with
 * only the members its callers use.
 */
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;

public class DefaultRemoteHelper
{
    public enum RequestType
    {
        GET, PUT, POST, DELETE
    }

    public enum RequestContentType
    {
        UPM_INSTALLED("application/vnd.atl.plugins.installed+json"),
        UPM_PLUGIN("application/vnd.atl.plugins.plugin+json"),
        UPM_INSTALL_URI("application/vnd.atl.plugins.install.uri+json"),
        JSON("application/json"),
        ALL("*/*");

        private final String mediaType;

        RequestContentType(final String mediaType)
        {
            this.mediaType = mediaType;
        }
    }

    protected final DefaultRemoteClient client;
    protected final List<String> errors = new ArrayList<>();
    protected String responseData;
    protected URL responseUrl;

    public DefaultRemoteHelper(final DefaultRemoteClient client)
    {
        this.client = client;
    }

    public String getService()
    {
        return client.getDefaultServiceExtension();
    }

    public void restRequest(final RequestType type, final RequestContentType contentType, final String request,
            final String parameters, final String data) throws ClientException, RemoteRestException
    {
        restRequest(type, contentType, request, parameters, data, contentType, false);
    }

    /**
     * Sends the request to server + service + request + parameters and keeps the response.
     */
    public void restRequest(final RequestType type, final RequestContentType contentType, final String request,
            final String parameters, final String data, final RequestContentType acceptType, final boolean noCheck)
            throws ClientException, RemoteRestException
    {
        errors.clear();
        try
        {
            final URL url = new URL(client.getServer() + getService() + request + parameters);
            if (client.getVerbose())
            {
                client.getOut().println("request: " + type + " " + url);
            }
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(type.name());
            connection.setRequestProperty("Content-Type", contentType.mediaType);
            connection.setRequestProperty("Accept", acceptType.mediaType);
            if (!"anonymous".equals(client.getUser()))
            {
                final String basic = client.getUser() + ":" + client.getPassword();
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(basic.getBytes(StandardCharsets.UTF_8)));
            }
            if (noCheck)
            {
                connection.setRequestProperty("X-Atlassian-Token", "no-check");
            }
            if (data != null)
            {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int code = connection.getResponseCode();
            requestExitPoint(connection);
            if (code >= 400)
            {
                setErrorMessages(read(connection.getErrorStream()));
                handleBadResponseCode(code, type, request, true);
            }
            responseData = read(connection.getInputStream());
            responseUrl = connection.getURL();
            if (client.getDebug())
            {
                client.getOut().println("response: " + responseData);
            }
        }
        catch (final IOException exception)
        {
            throw new ClientException("Invalid request: " + CliUtils.hidePassword(exception.toString()));
        }
    }

    private static String read(final InputStream stream) throws IOException
    {
        if (stream == null)
        {
            return "";
        }
        try (stream)
        {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * Throws the exception for a bad response code, with the gathered error messages when asked.
     */
    public void handleBadResponseCode(final int code, final RequestType type, final String request, final boolean includeErrors)
            throws RemoteRestException
    {
        throw new RemoteRestException(type + " " + request + " failed with response code: " + code + "."
                + (includeErrors && !errors.isEmpty() ? " " + StringUtils.join(errors, " ") : ""));
    }

    /**
     * Hook called after each response.
     */
    protected void requestExitPoint(final HttpURLConnection connection)
    {
    }

    /**
     * Hook that gathers the messages of an error response through addError.
     */
    protected void setErrorMessages(final String errorData)
    {
    }

    protected void addError(final String message)
    {
        if (StringUtils.isNotBlank(message))
        {
            errors.add(message);
        }
    }

    public JSONObject getResponseJson() throws ClientException
    {
        return JsonUtils.getJson(responseData);
    }

    /**
     * The URL of the last response, after redirects.
     */
    public URL getResponseUrl()
    {
        return responseUrl;
    }
}
