package com.galdalin.marketplace.cli.helpers;

import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteAddon;
import com.galdalin.marketplace.cli.objects.RemoteVersion;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;

/**
 * The helper class for Marketplace add-on version methods.
 */
public class VersionHelper extends Helper {

    /**
     * Constructor
     *
     * @param client a valid client instance
     */
    public VersionHelper(MarketplaceClient client) {
        super(client);
    }

    /**
     * Get a version of the add-on by version name or, failing that, by build number.
     *
     * @param addon the Marketplace add-on.
     * @param version the version name or build number.
     * @return the version.
     * @throws ClientException     if the add-on has no such version.
     * @throws RemoteRestException if an error occurs.
     */
    public RemoteVersion getRemoteVersion(RemoteAddon addon, String version) throws ClientException, RemoteRestException {
        // The value is looked up by name first, and by build number only if that misses and it is
        // all digits. "1.1.0" or "9.9" is tried by name alone; "200" is tried by name and then by
        // build.
        JSONObject json = getJsonOrNullIfNotFound(addon.getRequest() + "/versions/name/" + version, "");
        if (json == null && StringUtils.isNumeric(version)) {
            json = getJsonOrNullIfNotFound(addon.getRequest() + "/versions/build/" + version, "");
        }
        if (json == null) {
            throw new ClientException("Version '" + version + "' not found for add-on '" + addon.getKey() + "'.");
        }
        return new RemoteVersion(json);
    }

    /**
     * Get the latest version of the add-on for Cloud or for Server.
     *
     * @param addon the Marketplace add-on.
     * @param cloud true for the latest Cloud version, false for the latest Server version.
     * @return the version.
     * @throws ClientException     if the add-on has no version for that hosting.
     * @throws RemoteRestException if an error occurs.
     */
    public RemoteVersion getLatestVersion(RemoteAddon addon, boolean cloud) throws ClientException, RemoteRestException {
        String hosting = cloud ? "cloud" : "server";
        // Unlike the other lookups, this query string carries its own "?", giving "?hosting=cloud"
        // or "?hosting=server".
        JSONObject json = getJsonOrNullIfNotFound(addon.getRequest() + "/versions/latest", "?hosting=" + hosting);
        // A hosting with no version answers 404, which comes back as null.
        if (json == null) {
            throw new ClientException("No " + hosting + " version found for add-on '" + addon.getKey() + "'.");
        }
        return new RemoteVersion(json);
    }
}
