/*
 * A small replacement for the common CLI library: a client of a remote REST service, with only
 * the members its callers use.
 */
package org.swift.common.cli;

import org.json.simple.JSONObject;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public abstract class DefaultRemoteClient extends CliClient
{
    private DefaultRemoteHelper defaultRemoteHelper;

    /**
     * The service path below the server URL.
     */
    public abstract String getDefaultServiceExtension();

    /**
     * Created once through getNewRemoteHelper.
     */
    public DefaultRemoteHelper getRemoteHelper()
    {
        if (defaultRemoteHelper == null)
        {
            defaultRemoteHelper = getNewRemoteHelper();
        }
        return defaultRemoteHelper;
    }

    protected DefaultRemoteHelper getNewRemoteHelper()
    {
        return new DefaultRemoteHelper(this);
    }

    /**
     * The lead sentence of a message for a license whose state is unknown.
     */
    public static String getDefaultCloudLicenseMessage()
    {
        return "License state is unknown.";
    }

    public JSONObject getJsonWithVerboseLogging(final String data) throws ClientException
    {
        if (getVerbose())
        {
            getOut().println("response: " + data);
        }
        return JsonUtils.getJson(data);
    }
}
