/*
 * Runs add-on management actions from the command line against a remote application's REST
 * service, with argument parsing, connection checks and help output supplied by the base client
 * class. main turns an empty argument list into a help request, runs doWork and exits with the
 * resulting code. handleRequest maps the action name to an Action constant. It answers
 * GETCLIENTINFO at once and checks server and password for everything else, then passes the parsed
 * options to the base run methods or to a cached AddonHelper. getActionHelp builds the help entry
 * for each action, and addParameters registers the add-on options that handleRequest reads.
 */
package com.galdalin.upm.cli;

import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.upm.cli.helpers.AddonHelper;
import com.galdalin.upm.cli.helpers.RemoteHelper;

import java.util.List;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.objects.ActionHelp;

/**
 * Performs add-on management operations against an Atlassian application.
 *
 */
public class UpmClient extends DefaultRemoteClient
{
    protected RemoteHelper remoteHelper;
    protected AddonHelper addonHelper;
    protected MarketplaceClient marketplaceClient;
    /**
     * Service path that getDefaultServiceExtension returns for this client.
     */
    static final String DEFAULT_SERVICE = "/rest/plugins/1.0";
    protected String upmToken;

    public RemoteHelper getRemoteHelper()
    {
        // The cast throws ClassCastException if the base class holds a helper of any other type.
        return (RemoteHelper) super.getRemoteHelper();
    }

    protected RemoteHelper getNewRemoteHelper()
    {
        // The assignment and the return yield the same instance, so the field always holds the
        // most recently created helper.
        return (remoteHelper = new RemoteHelper(this));
    }

    public String getDefaultServiceExtension()
    {
        return DEFAULT_SERVICE;
    }

    /**
     * Get the Marketplace CLI client.
     */
    public MarketplaceClient getMarketplaceClient()
    {
        // Built on first use and then reused; it shares this client's parsed arguments and always
        // runs as the anonymous user.
        if (marketplaceClient == null)
        {
            marketplaceClient = new MarketplaceClient();
            marketplaceClient.setJsapResult(getJsapResult());
            marketplaceClient.setUser("anonymous");
        }
        return marketplaceClient;
    }

    public AddonHelper getAddonHelper()
    {
        // Created once and handed this client, so every action shares one helper and its view of
        // the parsed options.
        if (addonHelper == null)
        {
            addonHelper = new AddonHelper(this);
        }
        return addonHelper;
    }

    public String getUpmToken()
    {
        return upmToken;
    }

    public void setUpmToken(String upmToken)
    {
        this.upmToken = upmToken;
    }

    public static void main(String[] args)
    {
        //Default to showing help when no arguments are given
        if (args == null || args.length == 0)
        {
            // Rewriting the arguments lets doWork print help instead of failing on a missing
            // action.
            args = new String[] {"--help"};
        }

        ExitCode code = new UpmClient().doWork(args);
        // The process exit status is the numeric value of the returned ExitCode.
        System.exit(code.value());
    }

    public CliClient getNewClient()
    {
        UpmClient client = new UpmClient();
        // Each new client is a fresh UpmClient initialised from this one through cloneClient.
        client.cloneClient(this);
        return client;
    }

    /**
     * This client's name.
     */
    public String getClientName()
    {
        return "upm";
    }

    /**
     * Add action help text.
     */
    protected void addActionHelp(List<ActionHelp> list)
    {
        // Adds one entry per constant, NOTFOUND included; that constant falls to the default
        // branch of getActionHelp(Action), so null is added for it.
        for (Action action : Action.values())
        {
            // toString gives the upper-case constant name, which toAction maps back to the same
            // constant.
            list.add(getActionHelp(action.toString()));
        }
    }

    /**
     * Get action help for the action specified.
     */
    protected ActionHelp getActionHelp(String action)
    {
        // Names are upper-cased before matching, so "getAddon" and "GETADDON" give the same entry;
        // an unknown name maps to NOTFOUND and gives null.
        return getActionHelp(Action.toAction(action));
    }

    /**
     * All available actions for this client.
     */
    protected enum Action
    {
        /**
         * Constant names are the action names upper-cased; NOTFOUND stands for any name that
         * matches none of them.
         */
        GETCLIENTINFO,
        RUN,
        RUNFROMSQL,
        RUNFROMCSV,
        RUNFROMLIST,
        RUNFROMADDONLIST,
        INSTALLADDON,
        UNINSTALLADDON,
        GETADDON,
        ENABLEADDON,
        DISABLEADDON,
        GETADDONLIST,
        NOTFOUND;

        private static Action toAction(String string)
        {
            try
            {
                // The name is upper-cased, so "getAddonList" as the help spells it matches; null or
                // unmatched names throw and fall through to NOTFOUND rather than failing.
                return valueOf(string.toUpperCase());

            }
            catch (Exception exception)
            {
                return NOTFOUND;
            }
        }
    }

    /**
     * Handle the action specified.
     */
    public String handleRequest(String actionString) throws ClientException, RemoteRestException
    {
        //Unknown action strings map to NOTFOUND
        Action action = Action.toAction(actionString);
        // Checked before the server and password checks, so client info can be shown without any
        // connection arguments.
        if (action.equals(Action.GETCLIENTINFO))
        {
            return getClientInfo();
        }

        // Every other action, an unknown one included, must pass these checks before the switch
        // decides what to do with it.
        verifyRequiredServer();
        verifyRequiredPassword();
        //A server and password is now required for all actions below here
        switch (action)
        {
            case RUN:
            {
                // Each run variant and runFromAddonList calls this set-up first; the single add-on
                // actions do not.
                runFromSetUp();
                // continue, quiet and simulate are switches, so only their presence on the command
                // line matters.
                return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            }
            case RUNFROMSQL:
            {
                runFromSetUp();
                return runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            }
            case RUNFROMCSV:
            {
                runFromSetUp();
                return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            }
            case RUNFROMLIST:
            {
                runFromSetUp();
                return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            }
            case RUNFROMADDONLIST:
            {
                runFromSetUp();
                // Uses the same filters as getAddonList but takes no outputFormat, since it runs
                // an action per add-on instead of printing a list.
                return getAddonHelper().runFromAddonList(
                        jsapResult.userSpecified("includeDisabled"),
                        jsapResult.userSpecified("includeSystem"),
                        jsapResult.getInt("limit"),
                        getRegexPattern());
            }
            case INSTALLADDON:
            {
                // The help text lists these three as alternatives: url, file or addon.
                verifyRequired("url", "file", "addon");
                // version is passed as null when it is not given; the help text states that an
                // add-on key then defaults to @latest.
                return getAddonHelper().installAddon(getString("url"), getFileParameter(), getString("addon"), getStringOrNull("version"), jsapResult.userSpecified("wait"));
            }
            case UNINSTALLADDON:
            {
                // The continue switch is passed through, so the helper decides how a failed
                // uninstall is reported.
                return getAddonHelper().uninstallAddon(getRequiredString("addon"), jsapResult.userSpecified("continue"));
            }
            case GETADDON:
            {
                return getAddonHelper().getAddon(getRequiredString("addon"));
            }
            case ENABLEADDON:
            {
                // Enabling and disabling share one helper method, with the boolean choosing the
                // direction.
                return getAddonHelper().enableOrDisableAddon(getRequiredString("addon"), true);
            }
            case DISABLEADDON:
            {
                return getAddonHelper().enableOrDisableAddon(getRequiredString("addon"), false);
            }
            case GETADDONLIST:
            {
                // outputFormat is read as an int; the help text gives 1 for basic output and 2 for
                // license output.
                return getAddonHelper().getAddonList(
                        jsapResult.userSpecified("includeDisabled"),
                        jsapResult.userSpecified("includeSystem"),
                        jsapResult.getInt("limit"),
                        getRegexPattern(),
                        jsapResult.getInt("outputFormat"));
            }
            default:
            {
                // Only NOTFOUND reaches this branch; the message repeats the string as the user
                // typed it, not the upper-cased form.
                throw new InvalidActionClientException("Invalid action specified: " + actionString + ".  Use --help for more information.");
            }

        }
    }

    /**
     * Get the action help for the action specified
     */
    protected ActionHelp getActionHelp(Action action)
    {
        // The run variants and client info reuse help builders inherited from the base class; the
        // add-on actions build their entries here.
        switch (action)
        {
            case RUN:
            {
                return actionHelpForRun();
            }
            case RUNFROMSQL:
            {
                return actionHelpForRunFromSql();
            }
            case RUNFROMCSV:
            {
                return actionHelpForRunFromCsv();
            }
            case RUNFROMLIST:
            {
                return actionHelpForRunFromList();

            }
            case RUNFROMADDONLIST:
            {
                // Nothing is required; the optional names match the filters that handleRequest
                // passes for this action.
                return new ActionHelp("runFromAddonList",
                "Run an action for each addon matching " +
                "the same filtering options as with getAddonList.",
                "", "includeDisabled, includeSystem, regex, limit");
            }
            case INSTALLADDON:
            {
                return new ActionHelp("installAddon",
                        "Install an add-on using a url or file or Marketplace add-on key. If an add-on key is used, a version is needed " +
                        "and will default to @latest if it is not provided. It is user's responsibility to ensure version is compatible " +
                        "with the application. " +
                        "If @default is used for the file parameter, an attempt will be made to find an obr or jar file within the current directory hierarchy.",
                        "url or file or addon", "wait, version");
            }
            case UNINSTALLADDON:
            {
                return new ActionHelp("uninstallAddon",
                        "Uninstall the add-on. If @default is specified, an attempt will be made to find an appropriate value by looking for an Atlassian add-on descriptor " +
                        "file with the value specified.",
                        "addon", "continue");
            }
            case GETADDON:
            {
                return new ActionHelp("getAddon",
                        "Get information for an installed add-on.",
                        "addon", "");
            }
            case ENABLEADDON:
            {
                return new ActionHelp("enableAddon",
                        "Enable an add-on.",
                        "addon", "");
            }
            case DISABLEADDON:
            {
                return new ActionHelp("disableAddon",
                        "Disable an add-on.",
                        "addon", "");
            }
            case GETADDONLIST:
            {
                // The fifth argument describes the outputFormat values that handleRequest passes
                // to getAddonList.
                return new ActionHelp("getAddonList",
                        "Get a list of installed add-ons with regex filtering on name or key. By default, only enabled, user installed add-ons are included.",
                        "", "includeDisabled, includeSystem, regex, limit", "1 - basic, 2 - license");
            }
            case GETCLIENTINFO:
            {
                return actionHelpForGetClientInfo();
            }
            default:
            {
                // Reached only for NOTFOUND, so callers of this method can receive null.
                return null;
            }
        }
    }

    /**
     * Get the default DB table keys for the action specified
     */
    protected String getDefaultDbTableKeys(String action)
    {
        // A null action throws NullPointerException at toUpperCase before toAction can map it to
        // NOTFOUND; "getAddonList" becomes GETADDONLIST and gives "key".
        switch (Action.toAction(action.toUpperCase()))
        {
            case GETADDONLIST:
            {
                return "key";
            }
            case GETCLIENTINFO:
            {
                return "client,version,name";
            }
            default:
            {
                // Actions with no listed keys, unknown names among them, get an empty key list.
                return "";
            }
        }
    }

    /**
     * Adds the default parameters plus the add-on specific options and switches.
     *
     */
    protected void addParameters()
    {
        // The base options are registered first, and the add-on options below are added to them.
        super.addParameters();

        addOption("addon", "Add-on key. In some cases, add-on name can be used as well.");
        addOption("version", "Add-on version name or number that uniquely identifies a specific Marketplace version.");
        addOption("regex", "Regular expression for including matching content.");
        // The default of Integer.MAX_VALUE means no limit unless the user sets one.
        addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);

        // These switches are read through userSpecified in handleRequest, so they take no value.
        addSwitch("wait", "Wait for operation to finish processing before completing action.");
        addSwitch("includeDisabled", "To include disabled add-ons in list.");
        addSwitch("includeSystem", "To include system add-ons in add-on list.");

    } //addParameters

    /**
     * Get the limit parameter.
     */
    public int getLimitParameter()
    {
        // Returns the same value that handleRequest passes as the list limit, which is
        // Integer.MAX_VALUE when limit is not given.
        return jsapResult.getInt("limit");
    }

}
