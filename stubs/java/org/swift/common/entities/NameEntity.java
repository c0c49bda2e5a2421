/*
 * A small replacement for the common CLI library: an entity with the name and description of its
 * JSON.
 */
package org.swift.common.entities;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

public class NameEntity
{
    protected String name;
    protected String description;

    public NameEntity(final JSONObject json)
    {
        name = JsonUtils.getString(json, "name");
        description = JsonUtils.getString(json, "description");
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
}
