/*
 * Builds an add-on record from a JSON object and renders it either as one CSV row or as labelled
 * text lines. The constructor reads the key, the version, an optional nested vendor and eight
 * boolean flags. The license field is never set by the constructor; it is filled only through
 * setLicense. appendCsvHeader and appendCsv must stay in step: both list name, key, version,
 * description, the vendor's three columns and then eight flag columns, in that order. The static
 * find looks up an add-on by name or key, and getRequest and getLicenseRequest build relative
 * request paths from the key.
 */
package com.galdalin.upm.cli.objects;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.NameEntity;

/**
 * Contains the data for an add-on in UPM
 *
 */
public class RemoteAddon extends NameEntity
{
    protected String key;
    protected String version;

    protected RemoteVendor vendor;
    protected RemoteLicense license;

    protected boolean enabled;
    protected boolean enabledByDefault;
    protected boolean userInstalled;
    protected boolean staticAddon;
    protected boolean optional;
    protected boolean unloadable;
    protected boolean remotable;
    protected boolean usesLicensing;

    public RemoteAddon(final JSONObject json)
    {
        super(json);

        key = JsonUtils.getString(json, "key");
        version = JsonUtils.getString(json, "version");

        // The vendor value is first read as a string and then parsed into JSON. When parsing
        // yields null, vendor stays null, and both output methods check for that case.
        final JSONObject vendorJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "vendor"));
        if (vendorJson != null)
        {
            vendor = new RemoteVendor(vendorJson);
        }

        setEnabled(JsonUtils.getBoolean(json, "enabled"));
        setEnabledByDefault(JsonUtils.getBoolean(json, "enabledByDefault"));
        setUserInstalled(JsonUtils.getBoolean(json, "userInstalled"));
        // The JSON field is named "static", which is a Java keyword, so it is stored in
        // staticAddon.
        setStaticAddon(JsonUtils.getBoolean(json, "static"));
        setOptional(JsonUtils.getBoolean(json, "optional"));
        setUnloadable(JsonUtils.getBoolean(json, "unloadable"));
        setRemotable(JsonUtils.getBoolean(json, "remotable"));
        setUsesLicensing(JsonUtils.getBoolean(json, "usesLicensing"));
    }

    /**
     * Appends the CSV header
     */
    public static void appendCsvHeader(final StringBuilder builder)
    {
        // "Description" ends with a comma here because the vendor header follows directly. The
        // comma after the vendor columns separates them from the eight flag columns.
        builder.append("\"Name\",\"Key\",\"Version\",\"Description\",");
        RemoteVendor.appendCsvHeader(builder);
        builder.append(",");
        // The last two headers, "Remoteable" and "Atlassian Paid", are filled from isRemotable and
        // usesLicensing, in that order.
        builder.append("\"Enabled\",\"Enabled By Default\",\"User Installed\",\"Static\",\"Optional\",\"Unloadable\",\"Remoteable\",\"Atlassian Paid\"");
    }

    /**
     * Appends the CSV row
     */
    public void appendCsv(final StringBuilder builder)
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVersion());
        // The description is written without a trailing comma. The vendor step that follows adds
        // its own separator.
        CliUtils.appendDoubleQuoteString(builder, getDescription());

        if (getVendor() != null)
        {
            builder.append(',');
            getVendor().appendCsv(builder);
        }
        else
        {
            // No comma is added in this branch. The vendor's three blank columns come entirely
            // from RemoteVendor.appendCsvEmpty, so the column count matches the header.
            RemoteVendor.appendCsvEmpty(builder);
        }

        builder.append(',');
        // The eight flags are written as yes/no text in the same order as the header. The last
        // flag omits the trailing comma, so the row does not end with a separator.
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isEnabled()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isEnabledByDefault()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isUserInstalled()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isStaticAddon()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isOptional()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isUnloadable()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isRemotable()));
        CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(usesLicensing()));
    }

    /**
     * Appends formatted output to the string builder
     *
     * @param builder the string builder
     */
    public void appendFormattedOutput(final StringBuilder builder)
    {
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Key", getKey());
        PrettyUtils.appendLine(builder, "Version", getVersion());
        PrettyUtils.appendLine(builder, "Description", getDescription());

        // Unlike the CSV row, formatted output simply leaves out the vendor lines when there is no
        // vendor.
        if (getVendor() != null)
        {
            getVendor().appendFormattedOutput(builder);
        }

        PrettyUtils.appendLine(builder, "Enabled", CliUtils.getYesNo(isEnabled()));
        PrettyUtils.appendLine(builder, "Enabled by default", CliUtils.getYesNo(isEnabledByDefault()));
        PrettyUtils.appendLine(builder, "User installed", CliUtils.getYesNo(isUserInstalled()));
        PrettyUtils.appendLine(builder, "Static", CliUtils.getYesNo(isStaticAddon()));
        PrettyUtils.appendLine(builder, "Optional", CliUtils.getYesNo(isOptional()));
        PrettyUtils.appendLine(builder, "Unloadable", CliUtils.getYesNo(isUnloadable()));
        PrettyUtils.appendLine(builder, "Remotable", CliUtils.getYesNo(isRemotable()));
        PrettyUtils.appendLine(builder, "Atlassian paid", CliUtils.getYesNo(usesLicensing()));
    }

    /**
     * Returns formatted output
     *
     * @return formatted output
     */
    public String getFormattedOutput()
    {
        final StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        return builder.toString();
    }

    /**
     * Returns the add-on that has the same name or key
     *
     * @param nameOrKey the add-on name or key to search for
     * @param addons the list of add-ons to search through
     *
     * @return the add-on with the search terms or null if not found
     */
    public static RemoteAddon find(final String nameOrKey, final List<? extends RemoteAddon> addons)
    {
        // A null list or a blank search term returns null without scanning.
        if (addons != null && StringUtils.isNotBlank(nameOrKey))
        {
            for (final RemoteAddon entry : addons)
            {
                // The comparison ignores case and checks the name before the key. For example,
                // "my-addon" matches an entry whose key is "My-Addon". The first match in list
                // order wins. equalsIgnoreCase returns false for a null name or key, so such
                // entries are skipped rather than causing a failure.
                if (nameOrKey.equalsIgnoreCase(entry.getName()) || nameOrKey.equalsIgnoreCase(entry.getKey()))
                {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Writes out the formatted version of this add-on
     */
    public void debug()
    {
        // Prints the formatted output to standard output rather than to a logger.
        System.out.println(getFormattedOutput());
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(final String key)
    {
        this.key = key;
    }

    public RemoteVendor getVendor()
    {
        return vendor;
    }

    public void setVendor(final RemoteVendor vendor)
    {
        this.vendor = vendor;
    }

    public RemoteLicense getLicense()
    {
        return license;
    }

    public void setLicense(final RemoteLicense license)
    {
        this.license = license;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(final String version)
    {
        this.version = version;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabledByDefault()
    {
        return enabledByDefault;
    }

    public void setEnabledByDefault(final boolean enabledByDefault)
    {
        this.enabledByDefault = enabledByDefault;
    }

    public boolean isUserInstalled()
    {
        return userInstalled;
    }

    public void setUserInstalled(final boolean userInstalled)
    {
        this.userInstalled = userInstalled;
    }

    public boolean isOptional()
    {
        return optional;
    }

    public void setOptional(final boolean optional)
    {
        this.optional = optional;
    }

    public boolean isUnloadable()
    {
        return unloadable;
    }

    public void setUnloadable(final boolean unloadable)
    {
        this.unloadable = unloadable;
    }

    public boolean isStaticAddon()
    {
        return staticAddon;
    }

    public void setStaticAddon(final boolean staticAddon)
    {
        this.staticAddon = staticAddon;
    }

    /**
     * This getter has no "is" prefix. It feeds the last CSV column and the last formatted line.
     */
    public boolean usesLicensing()
    {
        return usesLicensing;
    }

    public void setUsesLicensing(final boolean usesLicensing)
    {
        this.usesLicensing = usesLicensing;
    }

    public boolean isRemotable()
    {
        return remotable;
    }

    public void setRemotable(final boolean remotable)
    {
        this.remotable = remotable;
    }

    /**
     * Returns the add-on request key
     *
     * @return the add-on request key
     */
    public String getRequest()
    {
        // The path is built from the key alone. For example, key "com.example.plugin" gives
        // "/com.example.plugin-key".
        return "/" + getKey() + "-key";
    }

    /**
     * Returns the add-on request key for license queries, etc...
     *
     * @return the add-on request key for license queries, etc...
     */
    public String getLicenseRequest()
    {
        // The license path extends the add-on path. With the example key above, it gives
        // "/com.example.plugin-key/license".
        return getRequest() + "/license";
    }
}
