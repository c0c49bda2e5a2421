/*
 * Builds an add-on license record from a JSON object in two levels. The constructor always reads
 * the plugin key, the active and valid flags, the error text and the user limit. It reads the
 * remaining detail fields only when details are requested and the license counts as available.
 * Dates are normalized into one timestamp pattern at parse time, and they are turned into display
 * text later by the DateFormatHelper passed to the output methods. Both CSV and formatted output
 * depend on the availability flag, and CSV pads the missing columns so every row matches
 * appendCsvHeader. getLicenseMessage combines validity, expiry and error text into one sentence.
 */
package com.galdalin.upm.cli.objects;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Contains the license data for an add-on
 *
 */
public class RemoteLicense
{
    protected String key;
    protected String sen;
    protected String licenseTypeKey;
    protected String licenseKey;
    protected String createdDate;
    protected String expiryDate;
    protected String errorMessage;

    protected String organization;
    protected String contactEmail;

    protected Integer maximumNumberOfUsers;

    protected boolean licenseAvailable;
    protected boolean active;
    protected boolean valid;
    protected boolean evaluation;
    protected boolean nearlyExpired;
    protected boolean renewable;
    protected boolean autoRenewal;
    protected boolean upgradable;
    protected boolean subscribable;
    protected boolean subscription;

    /**
     * Equals the number of columns written after valid and active in the available branch of
     * appendCsv. Adding those two gives the header's 19 columns, which is why appendCsvEmpty
     * writes 17 + 2 blank fields.
     */
    protected static final int NUMBER_OF_LICENSE_FIELDS = 17;

    public RemoteLicense(final JSONObject json, final boolean hasDetails)
    {
        // The key comes from "pluginKey". getLicenseMessage includes it when the license is not
        // valid.
        key = JsonUtils.getString(json, "pluginKey");

        active = JsonUtils.getBoolean(json, "active");
        valid = JsonUtils.getBoolean(json, "valid");
        errorMessage = JsonUtils.getString(json, "error");

        maximumNumberOfUsers = JsonUtils.getIntegerOrNull(json, "maximumNumberOfUsers");

        // a license counts as available when it is active, valid or has a license type
        setLicenseAvailable(isActive() || isValid() ||
                JsonUtils.getStringOrNull(json, "licenseType") != null);

        // When hasDetails is false or no license is available, all detail strings stay null and
        // all detail flags stay false. createdDate and expiryDate are then null rather than "".
        if (hasDetails && isLicenseAvailable())
        {
            licenseTypeKey = JsonUtils.getString(json, "licenseTypeKey");

            // Starting from "" means a missing or unparseable creation date leaves an empty string
            // rather than null.
            createdDate = "";

            // A ClientException from either parse attempt or from reformatting is swallowed, which
            // leaves createdDate as "".
            try
            {
                final String dateString = JsonUtils.getStringOrNull(json, "creationDateString");

                Date date;

                // Two patterns are tried in order: a month name with day and a four-digit year,
                // then day/month name/two-digit year. Only when both return null does the date
                // stay unset.
                date = DateFormatHelper.getDateFromValue(dateString, "MMM dd, yyyy");
                if (date == null)
                {
                    date = DateFormatHelper.getDateFromValue(dateString, "dd/MMM/yy");
                }

                if (date != null)
                {
                    // Whichever pattern matched, the date is stored in one fixed pattern with
                    // milliseconds and a zone offset. The output methods therefore always receive
                    // the same format.
                    createdDate = DateFormatHelper.getDateAsString(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                }
            }
            catch (final CliClient.ClientException ignore)
            {

            }

            expiryDate = "";

            String expiry;

            // The maintenance expiry date is preferred. The subscription end date is read only
            // when the maintenance expiry date is absent.
            expiry = JsonUtils.getStringOrNull(json, "maintenanceExpiryDate");
            if (expiry == null)
            {
                expiry = JsonUtils.getStringOrNull(json, "subscriptionEndDate");
            }

            if (expiry != null)
            {
                try
                {
                    // The expiry text must be a whole number, which CliUtils.getCalendar turns
                    // into a calendar. Non-numeric text throws NumberFormatException. That
                    // exception, like ClientException, is swallowed and leaves expiryDate as "".
                    final Calendar calendar = CliUtils.getCalendar(Long.parseLong(expiry));
                    expiryDate = CliUtils.getCalendarAsString(calendar, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                }
                catch (final NumberFormatException | CliClient.ClientException ignore)
                {

                }
            }

            licenseTypeKey = JsonUtils.getString(json, "licenseTypeDescriptionKey");
            licenseKey = JsonUtils.getString(json, "rawLicense");
            sen = JsonUtils.getString(json, "supportEntitlementNumber");

            organization = JsonUtils.getString(json, "organizationName");
            contactEmail = JsonUtils.getString(json, "contactEmail");

            setEvaluation(JsonUtils.getBoolean(json, "evaluation"));
            setNearlyExpired(JsonUtils.getBoolean(json, "nearlyExpired"));

            setRenewable(JsonUtils.getBoolean(json, "renewable"));
            setAutoRenewal(JsonUtils.getBoolean(json, "autoRenewal"));
            setUpgradable(JsonUtils.getBoolean(json, "upgradable"));

            setSubscribable(JsonUtils.getBoolean(json, "subscribable"));
            setSubscription(JsonUtils.getBoolean(json, "subscription"));
        }
    }

    /**
     * Appends the CSV header for this license
     */
    public static void appendCsvHeader(final StringBuilder builder)
    {
        // The header has 19 columns: 10 in this first group and 9 in the next. appendCsv writes
        // them in this exact order.
        builder.append("\"Valid License\",\"Active License\",\"SEN\"," +
            "\"License Message\",\"License Error Message\",\"License Type\",\"License Key\",\"License Created Date\",\"License Expiry Date\"," +
            "\"Nearly Expired\","
        );

        builder.append("\"Organization\",\"Contact Email\",\"Maximum Users\"," +
            "\"Evaluation\",\"Renewable\",\"Auto Renewal\",\"Upgradable\",\"Subscribable\",\"Subscription\"");
    }

    /**
     * Appends the CSV row for this license
     */
    public void appendCsv(final StringBuilder builder, final DateFormatHelper helper)
    {
        // Valid and active are always written, even without a license. Active has no trailing
        // comma because the available branch adds its own comma, while the padding handles the
        // unavailable case.
        CliUtils.appendDoubleQuoteStringWithComma(builder, isValid());
        CliUtils.appendDoubleQuoteString(builder, isActive());

        if (isLicenseAvailable())
        {
            builder.append(',');

            CliUtils.appendDoubleQuoteStringWithComma(builder, getSen());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLicenseMessage(helper));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getErrorMessage());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLicenseTypeKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getLicenseKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getCreatedDate(helper));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getExpiryDate(helper));

            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isNearlyExpired()));

            CliUtils.appendDoubleQuoteStringWithComma(builder, getOrganization());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getContactEmail());
            // The maximum number of users is an Integer and can be null when the JSON lacks it or
            // details were skipped.
            CliUtils.appendDoubleQuoteStringWithComma(builder, getMaximumNumberOfUsers());
            CliUtils.appendDoubleQuoteStringWithComma(builder, isEvaluation());
            CliUtils.appendDoubleQuoteStringWithComma(builder, isRenewable());
            CliUtils.appendDoubleQuoteStringWithComma(builder, isAutoRenewal());
            CliUtils.appendDoubleQuoteStringWithComma(builder, isUpgradable());
            CliUtils.appendDoubleQuoteStringWithComma(builder, isSubscribable());
            CliUtils.appendDoubleQuoteString(builder, isSubscription());
        }
        else
        {
            // Writes the 17 blank columns so that an unavailable license still fills all 19 header
            // columns.
            CliUtils.appendEmptyFields(builder, NUMBER_OF_LICENSE_FIELDS);
        }
    }

    /**
     * Appends blank CSV fields for this license
     */
    public static void appendCsvEmpty(final StringBuilder builder)
    {
        // Used when there is no license object at all. It writes blanks for all 19 columns,
        // including valid and active.
        CliUtils.appendEmptyFields(builder, NUMBER_OF_LICENSE_FIELDS + 2);
    }

    /**
     * Appends formatted output for this license
     */
    public void appendFormattedOutput(final StringBuilder builder, final DateFormatHelper helper)
    {
        PrettyUtils.appendLine(builder, "License is valid", CliUtils.getYesNo(isValid()));
        PrettyUtils.appendLine(builder, "License is active", CliUtils.getYesNo(isActive()));

        // Without an available license, only the valid and active lines appear. No blank lines are
        // written in place of the details.
        if (isLicenseAvailable())
        {
            PrettyUtils.appendLine(builder, "SEN", getSen());
            PrettyUtils.appendLine(builder, "License message", getLicenseMessage(helper));
            PrettyUtils.appendLine(builder, "License error message", getErrorMessage());
            PrettyUtils.appendLine(builder, "License type", getLicenseTypeKey());
            PrettyUtils.appendLine(builder, "License key", getLicenseKey());
            PrettyUtils.appendLine(builder, "License created date", getCreatedDate(helper));
            PrettyUtils.appendLine(builder, "License expiry date", getExpiryDate(helper));
            // From here on, some lines pass raw booleans instead of yes/no text, so their
            // rendering is left to PrettyUtils.
            PrettyUtils.appendLine(builder, "Nearing expiry", isNearlyExpired());

            PrettyUtils.appendLine(builder, "Organization", getOrganization());
            PrettyUtils.appendLine(builder, "Contact email", getContactEmail());
            PrettyUtils.appendLine(builder, "Maximum users", getMaximumNumberOfUsers());

            PrettyUtils.appendLine(builder, "Evaluation", isEvaluation());
            PrettyUtils.appendLine(builder, "Renewable", isRenewable());
            PrettyUtils.appendLine(builder, "Auto renewal", isAutoRenewal());
            PrettyUtils.appendLine(builder, "Upgradable", isUpgradable());
            PrettyUtils.appendLine(builder, "Subscribable", isSubscribable());
            PrettyUtils.appendLine(builder, "Subscription", isSubscription());
        }
    }

    /**
     * Returns the license message
     *
     * @param helper the date format helper
     *
     * @return the license message
     */
    public String getLicenseMessage(final DateFormatHelper helper)
    {
        if (isValid())
        {
            // expiryDate is null when details were not parsed and "" when the license has no
            // expiry date; either way the message has no " through " part.
            return "License is valid" +
                (StringUtils.isBlank(getExpiryDate()) ? "" : " through " + getExpiryDate(helper)) + ".";
        }

        // An unavailable license gets the fixed reason instead of the error text. For example, an
        // available license with error "Expired" and key k gives "License is not valid. Reason:
        // Expired. Add-on key is k."
        return "License is not valid. Reason: " +
               (isLicenseAvailable() ? getErrorMessage() : "Add-on is not installed or the license is inactive.") +
               " Add-on key is " + key + ".";
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(final String key)
    {
        this.key = key;
    }

    public String getErrorMessage()
    {
        // Appends a period only to non-blank text that lacks one. For example, "Expired" becomes
        // "Expired.", while "Expired." is unchanged. Null or blank text is returned as it is.
        return StringUtils.isNotBlank(errorMessage) && !errorMessage.endsWith(".") ?
                errorMessage + "." : errorMessage;
    }

    public void setErrorMessage(final String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getLicenseTypeKey()
    {
        return licenseTypeKey;
    }

    public void setLicenseTypeKey(final String licenseTypeKey)
    {
        this.licenseTypeKey = licenseTypeKey;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public void setLicenseKey(final String licenseKey)
    {
        this.licenseKey = licenseKey;
    }

    public String getSen()
    {
        return sen;
    }

    public void setSen(final String sen)
    {
        this.sen = sen;
    }

    public String getCreatedDate()
    {
        return createdDate;
    }

    public String getCreatedDate(final DateFormatHelper helper)
    {
        // Converts the stored normalized text to display text through the helper. The false flag
        // is passed through unchanged, and how null or "" is handled depends on the helper.
        return helper.getJsonDateAsString(getCreatedDate(), false);
    }

    public void setCreatedDate(final String createdDate)
    {
        this.createdDate = createdDate;
    }

    public String getExpiryDate()
    {
        return expiryDate;
    }

    public String getExpiryDate(final DateFormatHelper helper)
    {
        // Works the same way as getCreatedDate(helper), but for the expiry date. getLicenseMessage
        // uses it for the " through " part.
        return helper.getJsonDateAsString(getExpiryDate(), false);
    }

    public void setExpiryDate(final String expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(final String organization)
    {
        this.organization = organization;
    }

    public String getContactEmail()
    {
        return contactEmail;
    }

    public void setContactEmail(final String contactEmail)
    {
        this.contactEmail = contactEmail;
    }

    public Integer getMaximumNumberOfUsers()
    {
        return maximumNumberOfUsers;
    }

    public void setMaximumNumberOfUsers(final Integer maximumNumberOfUsers)
    {
        this.maximumNumberOfUsers = maximumNumberOfUsers;
    }

    public boolean isLicenseAvailable()
    {
        return licenseAvailable;
    }

    public void setLicenseAvailable(final boolean licenseAvailable)
    {
        this.licenseAvailable = licenseAvailable;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(final boolean active)
    {
        this.active = active;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setValid(final boolean valid)
    {
        this.valid = valid;
    }

    public boolean isEvaluation()
    {
        return evaluation;
    }

    public void setEvaluation(final boolean evaluation)
    {
        this.evaluation = evaluation;
    }

    public boolean isNearlyExpired()
    {
        return nearlyExpired;
    }

    public void setNearlyExpired(final boolean nearlyExpired)
    {
        this.nearlyExpired = nearlyExpired;
    }

    public boolean isRenewable()
    {
        return renewable;
    }

    public void setRenewable(final boolean renewable)
    {
        this.renewable = renewable;
    }

    public boolean isAutoRenewal()
    {
        return autoRenewal;
    }

    public void setAutoRenewal(final boolean autoRenewal)
    {
        this.autoRenewal = autoRenewal;
    }

    public boolean isUpgradable()
    {
        return upgradable;
    }

    public void setUpgradable(final boolean upgradable)
    {
        this.upgradable = upgradable;
    }

    public boolean isSubscription()
    {
        return subscription;
    }

    public void setSubscription(final boolean subscription)
    {
        this.subscription = subscription;
    }

    public boolean isSubscribable()
    {
        return subscribable;
    }

    public void setSubscribable(final boolean subscribable)
    {
        this.subscribable = subscribable;
    }

    /**
     * Writes out the formatted version of this license
     */
    public void debugLog()
    {
        final StringBuilder builder = new StringBuilder();
        // Uses a fresh DateFormatHelper with its default settings and prints the output to
        // standard output.
        appendFormattedOutput(builder, new DateFormatHelper());
        System.out.println(builder.toString());
    }
}
