package com.galdalin.marketplace.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;
import org.swift.common.entities.NameEntity;

/**
 * Contains the data for a version of a Marketplace add-on
 *
 */
public class RemoteVersion extends NameEntity
{
    /**
     * The build number, which identifies the version in download links.
     */
    protected String versionNumber;

    public RemoteVersion(final JSONObject json)
    {
        super(json);
        // This comes from "buildNumber", not from the version name. Version 1.1.0 has build 110.
        versionNumber = JsonUtils.getString(json, "buildNumber");
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }
}
