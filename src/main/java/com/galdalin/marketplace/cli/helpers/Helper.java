package com.galdalin.marketplace.cli.helpers;

import com.galdalin.marketplace.cli.MarketplaceClient;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

/**
 * The parent class for all Marketplace helper classes.
 */
public class Helper {
    protected MarketplaceClient client;
    protected DefaultRemoteHelper remoteHelper;

    /**
     * Constructor
     *
     * @param client a valid client instance
     */
    Helper(MarketplaceClient client) {
        this.client = client;
        // Taken once, so this helper keeps using the remote helper the client had when the helper
        // was made.
        this.remoteHelper = client.getRemoteHelper();
    }

    /**
     * Get a Marketplace resource.
     *
     * @param request the resource path below the service.
     * @param parameters the query string.
     * @return the resource, or null if the Marketplace does not have it.
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error other than not found occurs.
     */
    protected JSONObject getJsonOrNullIfNotFound(String request, String parameters) throws ClientException, RemoteRestException {
        try {
            remoteHelper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, request, parameters, null);
        }
        catch (RemoteRestException exception) {
            // A 404 is recognized only from the message text. Any other failure is rethrown
            // unchanged.
            if (exception.getMessage().contains("code: 404")) {
                return null;
            }
            throw exception;
        }
        // The return value of the request is ignored. The body is read back from the remote
        // helper, so this must follow the request.
        return remoteHelper.getResponseJson();
    }
}
