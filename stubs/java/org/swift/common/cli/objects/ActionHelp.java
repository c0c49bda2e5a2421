/*
 * A small replacement for the common CLI library: the help of one action.
 */
package org.swift.common.cli.objects;

import org.apache.commons.lang.StringUtils;

public class ActionHelp
{
    protected final String name;
    protected final String description;
    protected final String required;
    protected final String optional;
    protected final String outputFormats;

    public ActionHelp(final String name, final String description, final String required, final String optional)
    {
        this(name, description, required, optional, "");
    }

    public ActionHelp(final String name, final String description, final String required, final String optional,
            final String outputFormats)
    {
        this.name = name;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.outputFormats = outputFormats;
    }

    /**
     * The help text, one line for each part that is given.
     */
    public String toString()
    {
        return name + " - " + description + "\n"
                + (StringUtils.isBlank(required) ? "" : "     Required parameters: " + required + "\n")
                + (StringUtils.isBlank(optional) ? "" : "     Optional parameters: " + optional + "\n")
                + (StringUtils.isBlank(outputFormats) ? "" : "     Output formats: " + outputFormats + "\n");
    }
}
