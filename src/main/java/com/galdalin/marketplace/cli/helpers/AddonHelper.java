package com.galdalin.marketplace.cli.helpers;

import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteAddon;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;

/**
 * The helper class for Marketplace add-on methods.
 */
public class AddonHelper extends Helper {

    /**
     * Constructor
     *
     * @param client a valid client instance
     */
    public AddonHelper(MarketplaceClient client) {
        super(client);
    }

    /**
     * Get a Marketplace add-on by key.
     *
     * @param application the application the add-on is for; the Marketplace finds an add-on by
     *                    key alone, so it is not sent.
     * @param addon the add-on key.
     * @param allowMissing true to return null for an add-on the Marketplace does not have.
     * @return the add-on, or null if missing and allowed.
     * @throws ClientException     if the add-on is missing and that is not allowed.
     * @throws RemoteRestException if an error occurs.
     */
    public RemoteAddon getRemoteAddon(String application, String addon, boolean allowMissing) throws ClientException, RemoteRestException {
        // Only the key is part of the request, so an add-on is the same for any application. The
        // empty string sends no query.
        JSONObject json = getJsonOrNullIfNotFound(RemoteAddon.getRequest(addon), "");
        if (json == null && !allowMissing) {
            throw new ClientException("Add-on '" + addon + "' not found on the Marketplace.");
        }
        // Null comes back only when the add-on is missing and allowMissing is true.
        return json == null ? null : new RemoteAddon(json);
    }
}
