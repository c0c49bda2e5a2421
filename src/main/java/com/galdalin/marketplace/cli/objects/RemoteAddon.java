package com.galdalin.marketplace.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;
import org.swift.common.entities.NameEntity;

/**
 * Contains the data for an add-on on the Marketplace
 *
 */
public class RemoteAddon extends NameEntity
{
    protected String key;

    public RemoteAddon(final JSONObject json)
    {
        super(json);
        // The key is taken from the "key" field of the JSON, apart from the name that NameEntity
        // reads.
        key = JsonUtils.getString(json, "key");
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Returns the Marketplace request path of the add-on with this key
     */
    public static String getRequest(final String key)
    {
        // The key is appended as it is, so "com.example.hello" gives "/addons/com.example.hello".
        return "/addons/" + key;
    }

    public String getRequest()
    {
        return getRequest(getKey());
    }
}
