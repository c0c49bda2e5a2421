/*
 * Holds a vendor's name (inherited from NameEntity), link and marketplace link read from JSON, and
 * writes them as three CSV columns or three labelled lines. RemoteAddon builds it from its nested
 * vendor JSON and calls these methods inside its own CSV and formatted output. The header,
 * appendCsv and appendCsvEmpty must therefore all keep the same three-column count.
 */
package com.galdalin.upm.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.NameEntity;

/**
 * Contains the data for a vendor
 *
 */
public class RemoteVendor extends NameEntity
{
    protected String url;
    protected String marketplaceUrl;

    /**
     * The constructor is package-private, so only classes in this package, such as RemoteAddon,
     * can build a vendor from JSON.
     */
    RemoteVendor(final JSONObject json)
    {
        super(json);

        // The JSON field "link" is stored in url, and "marketplaceLink" in marketplaceUrl.
        url = JsonUtils.getString(json, "link");
        marketplaceUrl = JsonUtils.getString(json, "marketplaceLink");
    }

    /**
     * Appends the CSV header
     */
    public static void appendCsvHeader(final StringBuilder builder)
    {
        builder.append("\"Vendor\",\"Vendor URL\",\"Vendor Marketplace URL\"");
    }

    /**
     * Appends the CSV fields
     */
    public void appendCsv(final StringBuilder builder)
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUrl());
        // The last column has no trailing comma. RemoteAddon adds the separator before the flag
        // columns.
        CliUtils.appendDoubleQuoteString(builder, getMarketplaceUrl());
    }

    /**
     * Appends empty CSV fields when no vendor is available
     */
    public static void appendCsvEmpty(final StringBuilder builder)
    {
        // Writes three blanks to match the three header columns. RemoteAddon uses it when an
        // add-on has no vendor.
        CliUtils.appendEmptyFields(builder, 3);
    }

    /**
     * Appends formatted output for this class
     *
     * @param builder the output string builder
     */
    public void appendFormattedOutput(final StringBuilder builder)
    {
        PrettyUtils.appendLine(builder, "Vendor Name", getName());
        PrettyUtils.appendLine(builder, "Vendor URL", getUrl());
        PrettyUtils.appendLine(builder, "Vendor Marketplace URL", getMarketplaceUrl());
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(final String link)
    {
        this.url = link;
    }

    public String getMarketplaceUrl()
    {
        return marketplaceUrl;
    }

    public void setMarketplaceUrl(final String marketplaceUrl)
    {
        this.marketplaceUrl = marketplaceUrl;
    }
}
