package com.galdalin.marketplace.cli;

import com.galdalin.marketplace.cli.helpers.AddonHelper;
import com.galdalin.marketplace.cli.helpers.VersionHelper;

import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;

/**
 * Reads add-ons and their versions from the Atlassian Marketplace REST API.
 *
 */
public class MarketplaceClient extends DefaultRemoteClient
{
    protected AddonHelper addonHelper;
    protected VersionHelper versionHelper;
    static final String DEFAULT_SERVICE = "/rest/2";
    static final String DEFAULT_SERVER = "https://marketplace.atlassian.com";

    public String getDefaultServiceExtension()
    {
        return DEFAULT_SERVICE;
    }

    /**
     * The Marketplace is at the system property marketplace.server, not at the --server of the
     * parsed arguments.
     */
    public String getServer()
    {
        return StringUtils.stripEnd(System.getProperty("marketplace.server", DEFAULT_SERVER), "/");
    }

    public AddonHelper getAddonHelper()
    {
        // Created on first use and then kept for the life of this client.
        if (addonHelper == null)
        {
            addonHelper = new AddonHelper(this);
        }
        return addonHelper;
    }

    public VersionHelper getVersionHelper()
    {
        if (versionHelper == null)
        {
            versionHelper = new VersionHelper(this);
        }
        return versionHelper;
    }

    public String getClientName()
    {
        return "marketplace";
    }

    /**
     * The new client starts with no helpers of its own; they are created again on its first use.
     */
    public CliClient getNewClient()
    {
        MarketplaceClient client = new MarketplaceClient();
        client.cloneClient(this);
        return client;
    }

    /**
     * This client is used through its helpers and has no actions of its own.
     */
    public String handleRequest(String actionString) throws ClientException
    {
        // Every action given to this client fails here, with the same message the base client
        // gives for an unknown action.
        throw new InvalidActionClientException("Invalid action specified: " + actionString + ".  Use --help for more information.");
    }
}
