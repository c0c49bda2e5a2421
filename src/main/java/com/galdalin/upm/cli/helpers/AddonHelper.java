package com.galdalin.upm.cli.helpers;

import com.galdalin.marketplace.cli.objects.RemoteVersion;
import com.galdalin.upm.cli.UpmClient;
import com.galdalin.upm.cli.objects.RemoteAddon;
import com.galdalin.upm.cli.objects.RemoteLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.FileUtilities;
import org.swift.common.cli.HttpUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * The helper class for add-on methods.
 */
public class AddonHelper extends Helper {
    //
    // Class properties.
    //
    protected JSONObject addonJson;

    /**
     * Polling gives up after LOOP_MAX rounds of INTERVAL_SLEEP, so 90 × 2000 ms is about 3
     * minutes; raising either value lengthens the worst-case wait for an install.
     */
    static final int LOOP_MAX = 90; // 3 minutes @2000 per loop
    static final int INTERVAL_SLEEP = 2000; // 2 seconds

    static final String SERVER_ATLASSIAN_FILE = "atlassian-plugin.xml";
    static final String CONNECT_ATLASSIAN_FILE = "atlassian-connect.json";
    /**
     * Group 1 captures the key attribute of the atlassian-plugin element, wherever it stands
     * among the attributes. The first match in the file wins.
     */
    static final String SERVER_KEY_REGEX = "<atlassian-plugin\\s(?:[^>]*\\s)?key=\"([^\"]+)\"";
    /**
     * The spacing rule is strict: it needs exactly a colon, one or more spaces and a quote, so
     * "key":"x" with no space will not match.
     */
    static final String CONNECT_KEY_REGEX = "\"key\": +\"([^\"]+)";
    /**
     * This follows the same spacing rule as CONNECT_KEY_REGEX.
     */
    static final String CONNECT_BASE_URL_REGEX = "\"baseUrl\": +\"([^\"]+)";

    /**
     * Constructor
     *
     * @param client a valid client instance
     */
    public AddonHelper(UpmClient client) {
        super(client);
    }

    /**
     * Returns the plugin portion of the response.
     *
     * @return the plugin portion of the return JSON.
     * @throws ClientException       if an error occurs getting the data.
     * @throws RemoteRestException   if an error occurs getting the data.
     */
    public JSONObject getAddonJson() throws ClientException, RemoteRestException {
        // This lazy load means the installed list is fetched once per helper, so installs or
        // uninstalls made later through this helper do not show up in getRemoteAddonList.
        if (addonJson == null) {
            initialize();
        }

        return addonJson;
    }

    /**
     * Performs client or service initialization.
     *
     * @throws ClientException       if an error occurs getting the data.
     * @throws RemoteRestException   if an error occurs communicating with remote resource.
     */
    public void initialize() throws ClientException, RemoteRestException {
        // The guard makes repeated calls from getStandardParameters cost nothing after the first
        // successful fetch.
        if (addonJson == null) {
            String request = "/";
            remoteHelper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.UPM_INSTALLED, request, "", null);
            addonJson = remoteHelper.getResponseJson();
        }
    }

    /**
     * Returns the standard arguments as a map
     *
     * @return the standard arguments as a map
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    protected Map<String, String> getStandardParameters() throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();

        // initialize runs before the token is read, because the token returned by
        // client.getUpmToken comes from the installed-list request.
        initialize();
        parameters.put("token", client.getUpmToken());

        return parameters;
    }

    /**
     * Returns the standard arguments as a string
     *
     * @return the standard arguments as a string
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    protected String getStandardParametersAsString() throws ClientException, RemoteRestException {
        // The false flag is handed to CliUtils.generateParameterString together with the token
        // map.
        return CliUtils.generateParameterString(getStandardParameters(), false);
    }

    // ------------------------------------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * Method (API) to get a record and return as a string
     *
     * @param addon the add-on key or add-on name.
     * @return status message
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public String getAddon(String addon) throws ClientException, RemoteRestException {
        // This call throws ClientException when the add-on is not found, so remoteAddon is never
        // null below.
        RemoteAddon remoteAddon = getRemoteAddonWithDetails(addon);
        StringBuilder builder = new StringBuilder();
        remoteAddon.appendFormattedOutput(builder);
        if (remoteAddon.getLicense() != null) {
            remoteAddon.getLicense().appendFormattedOutput(builder, client.getDateFormatHelper());
        }
        String message = "Data for add-on '" + remoteAddon.getName() + "'";
        return client.standardFinishNew(message, builder.toString());
    }

    /**
     * Get remote add-on from name or key.
     *
     * @param addon the add-on key or add-on name.
     * @param throwException true if to throw an add-on not found exception.
     * @return The remote add-on details, or null if none and allowed.
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public RemoteAddon getRemoteAddon(String addon, boolean throwException) throws ClientException, RemoteRestException {
        // The name or key is compiled as a literal pattern, so regex characters in it are matched
        // as text. The list is capped at 1 entry and includes disabled and system add-ons, so only
        // the first full match on name or key is ever passed to find.
        RemoteAddon remoteAddon = RemoteAddon.find(addon,
                getRemoteAddonList(true, true, 1, Pattern.compile(addon, Pattern.LITERAL)));
        if (throwException && remoteAddon == null) {
            throw new ClientException("Add-on '" + addon + "' not found.");
        }
        return remoteAddon;
    }

    /**
     * Get remote detailed add-on from name or key.
     *
     * @param addon the add-on key or add-on name.
     * @return The remote details add-on details.
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public RemoteAddon getRemoteAddonWithDetails(String addon) throws ClientException, RemoteRestException {
        // The summary entry is only used for its request path. The detailed response then replaces
        // it completely, including the enabled and licensing flags.
        RemoteAddon remoteAddon = getRemoteAddon(addon, true);
        remoteHelper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.ALL,
                remoteAddon.getRequest(), getStandardParametersAsString(), null);
        remoteAddon = new RemoteAddon(remoteHelper.getResponseJson());
        if (remoteAddon.usesLicensing()) {
            addLicenseDetails(remoteAddon);
        }
        return remoteAddon;
    }

    /**
     * Load the license details from remote.
     *
     * @param remoteAddon the remote add-on details to add details to.
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    protected void addLicenseDetails(RemoteAddon remoteAddon) throws ClientException, RemoteRestException {
        // This overwrites any license already set on remoteAddon.
        remoteHelper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.ALL,
                remoteAddon.getLicenseRequest(), getStandardParametersAsString(), null);
        remoteAddon.setLicense(new RemoteLicense(remoteHelper.getResponseJson(), true));
    }

    /**
     * Enables or disables the add-on on remote.
     *
     * @param addon the add-on key or add-on name.
     * @param enable true to enable, false to disable.
     * @return a formatted string with result of operation
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public String enableOrDisableAddon(String addon, boolean enable) throws ClientException, RemoteRestException {
        String message;
        RemoteAddon remoteAddon = getRemoteAddon(addon, true);
        // If the add-on is already in the requested state, no request is sent and the call returns
        // a message instead of failing.
        if (remoteAddon.isEnabled() && enable) {
            message = "Add-on '" + remoteAddon.getKey() + "' already enabled. Request ignored.";
        }
        else if (!remoteAddon.isEnabled() && !enable) {
            message = "Add-on '" + remoteAddon.getKey() + "' already disabled. Request ignored.";
        }
        else {
            // The plugin resource path is the key followed by "-key", for example
            // "/com.example.addon-key".
            String request = "/" + remoteAddon.getKey() + "-key";
            JSONObject json = new JSONObject();
            // The enabled value is sent as the JSON string "true" or "false", not as a JSON
            // boolean.
            json.put("enabled", enable ? "true" : "false");
            remoteHelper.restRequest(
                    DefaultRemoteHelper.RequestType.PUT,
                    DefaultRemoteHelper.RequestContentType.UPM_PLUGIN,
                    request,
                    getStandardParametersAsString(),
                    json.toString(),
                    DefaultRemoteHelper.RequestContentType.JSON,
                    true);
            message = "Add-on '" + remoteAddon.getKey() + (enable ? "' enabled." : "' disabled.");
        }

        return message;
    }

    /**
     * Install add-on with built-in security level from client.
     *
     * @param url the remote path of the add-on to install.
     * @param file the local file to install
     * @param addon an add-on key to check the marketplace for the latest version
     * @param version specific version to install from marketplace
     * @param wait true to wait for install to complete
     * @return result message
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public String installAddon(String url, String file, String addon, String version, boolean wait) throws ClientException, RemoteRestException {
        String request = "/";
        String message;
        String versionNumberMessage = "";

        // If a specific add-on was used, check the marketplace for the requested or latest version.
        if (StringUtils.isNotBlank(addon) && StringUtils.isBlank(url) && StringUtils.isBlank(file)) {
            com.galdalin.marketplace.cli.objects.RemoteAddon remoteAddon = client.getMarketplaceClient()
                    .getAddonHelper().getRemoteAddon(null, addon, false);
            RemoteVersion remoteVersion;
            // When version is blank or "@latest" (in any case), the latest compatible version is
            // used instead of a specific one.
            if (!StringUtils.isBlank(version) && !version.equalsIgnoreCase("@latest")) {
                remoteVersion = client.getMarketplaceClient().getVersionHelper().getRemoteVersion(remoteAddon, version);
            }
            else { // get the latest version but must be based on Atlassian Cloud/Server version
                // Cloud is detected purely from the server host containing ".atlassian.net"; any
                // other host gets the latest Server-compatible version.
                boolean cloud = client.getServer().contains(".atlassian.net");
                remoteVersion = client.getMarketplaceClient().getVersionHelper().getLatestVersion(remoteAddon, cloud);
            }
            // The resolved version becomes a download url, so it goes through the same url install
            // path below.
            url = "https://marketplace.atlassian.com/download/plugins/" + remoteAddon.getKey() + "/version/" + remoteVersion.getVersionNumber();
            versionNumberMessage = " Version number was " + remoteVersion.getVersionNumber() + ".";
        }

        JSONObject json;
        // If url, need to post as JSON.
        if (StringUtils.isNotBlank(url)) {
            // The url is checked before anything is posted.
            CliUtils.verifyUrl(url);
            json = new JSONObject();
            json.put("pluginUri", url);
            remoteHelper.restRequest(
                    DefaultRemoteHelper.RequestType.POST,
                    DefaultRemoteHelper.RequestContentType.UPM_INSTALL_URI,
                    request,
                    getStandardParametersAsString(),
                    json.toString(),
                    DefaultRemoteHelper.RequestContentType.JSON,
                    true);
            json = remoteHelper.getResponseJson();
        }
        else { // file
            File addonFile;
            // If @default is used, have to determine name of the obr or jar just built.
            if (file.equalsIgnoreCase("@default")
                    || StringUtils.isNotBlank(client.getFilePrefix()) && StringUtils.endsWithIgnoreCase(file, "@default")) {
                addonFile = new File(findObrOrJarInTarget());
                client.getOut().println("Installing from " + addonFile.getAbsolutePath() + ".");
            }
            else { // not default
                addonFile = new File(file);
            }
            // The upload goes directly to the server through its own HTTP client, so the full
            // service path and the token query string are built here by hand.
            request = remoteHelper.getService() + request + getStandardParametersAsString();
            json = installAddonFromFile(request, addonFile, null);
        }

        // This runs before waiting, so an error reported in the initial install response fails
        // straight away without polling.
        checkInstallResponse(json);
        if (wait) {
            // If the response has no links.self, waitForInstallToComplete returns null and only
            // the generic message is given.
            String pendingUrl = JsonUtils.getString(json, "links", "self");
            RemoteAddon remoteAddon = waitForInstallToComplete(pendingUrl);
            if (remoteAddon == null) {
                message = "Add-on installed." ;
            }
            else {
                remoteAddon.debug();
                message = "Add-on '" + remoteAddon.getName() + "' installed with version " + remoteAddon.getVersion() + "." + versionNumberMessage + " Add-on key is " + remoteAddon.getKey() + ".";
            }
        }
        else {
            message = "Installation started for add-on.";
        }

        return message;
    }

    /**
     * Find obr or jar in just the target directory.
     *
     * @return Absolute path of obr or jar file.
     * @throws ClientException if an error occurs.
     */
    protected String findObrOrJarInTarget() throws ClientException {
        File directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), "./target"));
        // Only files directly in target are searched. The .obr files are tried first because the
        // jar search is a fallback.
        Collection<File> fileList = filesMatching(directory, Pattern.compile("(.+\\.obr)"), false);

        if (client.getDebug()) {
            client.getOut().println("directory: " + directory.getAbsolutePath());
            client.getOut().println("file list: " + fileList);
        }

        // If not found, try jar (not source).
        if (fileList.isEmpty()) {
            // The negative lookbehind skips "*-sources.jar", so for example "a-1.0.jar" matches
            // but "a-1.0-sources.jar" does not.
            fileList = filesMatching(directory, Pattern.compile("(.+(?<!-sources)\\.jar)"), false);
            if (client.getDebug()) {
                client.getOut().println("directory: " + directory.getAbsolutePath());
                client.getOut().println("file list: " + fileList);
            }
        }

        if (fileList.isEmpty()) {
            throw new ClientException("Unable to locate obr or jar file in target directory.");
        }

        // If several files match, the first one returned by the listing is used; that order is not
        // sorted.
        return fileList.iterator().next().getAbsolutePath();
    }


    /**
     * Iterate through file(s) to get the add-on key.
     *
     * @param connect true for connect add-on, otherwise server add-on
     * @return The add-on key from the atlassian-plugin.xml or atlassian-connect.json file, or null if none.
     * @throws ClientException if an error occurs reading a file.
     */
    protected String findAddonKeyFromAtlassianFile(boolean connect) throws ClientException {
        String addonKey = null;
        Pattern pattern = Pattern.compile(connect ? CONNECT_ATLASSIAN_FILE : SERVER_ATLASSIAN_FILE);
        File directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), "./target"));
        // Unlike the obr search, this search recurses below target.
        Collection<File> fileList = filesMatching(directory, pattern, true);

        if (client.getDebug()) {
            client.getOut().println("directory: " + directory.getAbsolutePath());
            client.getOut().println("file list: " + fileList);
        }

        // If not found, try using based directory.
        if (fileList.isEmpty()) {
            // The fallback searches the whole base directory recursively, which can be slow on
            // large trees.
            directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), "."));
            fileList = filesMatching(directory, pattern, true);
            if (client.getDebug()) {
                client.getOut().println("directory: " + directory.getAbsolutePath());
                client.getOut().println("file list: " + fileList);
            }
        }

        // Multiple files are most likely from different builds (with different ids).
        // However, do not throw an exception, just use the first one with a key.
        if (!fileList.isEmpty()) {
            // See if atlassian-plugin.xml (server) or atlassian-connect.json (cloud) has the plugin key.
            pattern = Pattern.compile(connect ? CONNECT_KEY_REGEX : SERVER_KEY_REGEX);
            // Files are tried in listing order until one yields a key, so a file with no key does
            // not stop the search.
            for (File file : fileList) {
                addonKey = matchFromFile(file, pattern);
                if (addonKey != null) {
                    break;
                }
            }
        }

        return addonKey;
    }

    /**
     * Find and return the pattern (group 1) in the given file.
     *
     * @param file the file to search
     * @param pattern the pattern to search for (containing a group with a ())
     * @return The text of the matched group inside the () or null if no match
     * @throws ClientException if an error occurs.
     */
    protected String matchFromFile(File file, Pattern pattern) throws ClientException {
        Matcher matcher;
        // The whole file is read into memory with the encoding option taken from the client.
        String fileContent = FileUtilities.getFileAsString(file, client.getString("encoding"));
        matcher = pattern.matcher(fileContent);
        if (matcher.find()) {
            // Group 1 must exist in the pattern, or group(1) throws.
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Gets the list of all files matching the pattern in the directory and, if requested, below.
     *
     * @param directory the directory to search.
     * @param pattern the Pattern to search for.
     * @param recurse true to recurse, otherwise just search directory.
     * @return the list of all matching files in the directory
     */
    public static Collection<File> filesMatching(final File directory, final Pattern pattern, boolean recurse) {
        // A missing path or a plain file gives an empty, mutable list instead of throwing.
        if (!directory.exists() || !directory.isDirectory()) {
            return new ArrayList<>();
        }
        return FileUtils.listFiles(
                directory,
                new IOFileFilter() {
                    public boolean accept(File file) {
                        // The pattern must match the whole file name, not just a substring of it.
                        return !file.isDirectory() && pattern.matcher(file.getName()).matches();
                    }
                    public boolean accept(File dir, String name) {
                        // Name-based acceptance is never used; listFiles calls the File-based
                        // accept overload.
                        return false;
                    }
                },
                recurse ? TrueFileFilter.INSTANCE : null);
    }

    /**
     * At this point, the add-on is being installed or already was installed. We now need
     * to wait until it is installed completely.
     *
     * @param pendingLink either "null" or something like:
     *                    "https://site.example/wiki/rest/plugins/1.0/pending/com.example.sample-plugin-key-1234567890123"
     * @return the remote add-on if found, otherwise null
     * @throws ClientException if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    protected RemoteAddon waitForInstallToComplete(String pendingLink) throws ClientException, RemoteRestException {
        String URL_INDICATOR = "/pending";
        RemoteAddon remoteAddon = null;

        // We can keep calling this pending URL until it is complete.
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        if (pendingLink != null && pendingLink.contains(URL_INDICATOR)) {
            // Only the path from "/pending" onward is requested, so the call goes through the
            // configured server base instead of the host in the link.
            String request = pendingLink.substring(pendingLink.indexOf(URL_INDICATOR));
            boolean done = false;
            if (!quiet) {
                client.getOut().print("Waiting for install to complete ");
            }
            // Each round sleeps before the request, so even an install that is already done waits
            // 2 seconds. The pendingLink checks in the condition never change inside the loop.
            for (int i=0; i < LOOP_MAX && !done && pendingLink != null && pendingLink.contains(URL_INDICATOR); i++) {
                CliUtils.sleep(INTERVAL_SLEEP);
                if (!quiet) {
                    client.getOut().print(".");
                }
                remoteHelper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.ALL, request, "", null);
                // UPM redirects the pending resource to the plugin resource when the install
                // finishes, so a final url without "/pending" means the response body describes
                // the installed add-on.
                done = !remoteHelper.getResponseUrl().toString().contains(URL_INDICATOR);
                if (done) { // non-pending
                    remoteAddon = new RemoteAddon(remoteHelper.getResponseJson());
                }
                if (!done) { // still pending
                    JSONObject json = remoteHelper.getResponseJson();
                    // An error in any pending poll throws and ends the wait straight away.
                    checkInstallResponse(json);
                    // If status.done is true but no redirect happened, the loop ends with
                    // remoteAddon still null, which gives the generic installed message.
                    done = "true".equals(JsonUtils.getString(json, "status", "done"));
                }
            } // end for loop

            if (!quiet) {
                client.getOut().println("");
            }
        }

        return remoteAddon;
    }

    /**
     * There are a few ways to write an error. So we can parse the various ways the error can be reported.
     *
     * @param json The json to check.
     * @throws RemoteRestException if an error occurs.
     * @throws ClientException if the response reports an error.
     */
    protected void checkInstallResponse(JSONObject json) throws RemoteRestException, ClientException {
        // In debug mode this prints the status.done value before the error checks.
        if (client.getDebug()) {
            String done = JsonUtils.getString(json, "status", "done");
            client.getOut().println("Are we done? " + done);
        }
        // The error checks run in a fixed order: an explicit errorMessage, then any subCode, then
        // a non-200 statusCode. The first one found decides the exception text.
        String errorMessage = JsonUtils.getStringOrNull(json, "status", "errorMessage");
        if (errorMessage != null) {
            throw new ClientException(errorMessage);
        }

        String subCode = JsonUtils.getStringOrNull(json, "status", "subCode");
        if (subCode != null) {
            // {
            //  "status": { "subCode": "5", "statusCode": "400"}
            //  "status": { "subCode": "13", "statusCode": "400"}
            // }
            throw new ClientException("UPM reported an error: " + subCode + ".");
        }

        String statusCode = JsonUtils.getStringOrNull(json, "status", "statusCode");
        // A missing statusCode passes; only a present value other than "200" fails.
        if (statusCode != null && !statusCode.equals("200")) {
            throw new ClientException("UPM reported an unexpected status: " + statusCode + ".");
        }
    }

    /**
     * Method (API) to uninstall an add-on.
     *
     * @param addon the add-on key or add-on name to uninstall.
     * @param doContinue true if continuing if remote add-on missing.
     * @return message with result of operation
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public String uninstallAddon(String addon, boolean doContinue) throws ClientException, RemoteRestException {
        // "@default" resolves the key from build files, trying the Server descriptor before the
        // Connect one.
        if (addon.equalsIgnoreCase("@default")) {
            addon = findAddonKeyFromAtlassianFile(false);
            if (addon == null) {
                addon = findAddonKeyFromAtlassianFile(true);
            }
            if (addon == null) {
                throw new ClientException("Unable to find an addon key.");
            }
        }
        // With doContinue set, getRemoteAddon returns null instead of throwing for a missing
        // add-on, so the uninstall becomes a no-op.
        RemoteAddon remoteAddon = getRemoteAddon(addon, !doContinue);
        String message;
        if (remoteAddon == null) { // doContinue must be true
            message = "Add-on '" + addon + "' not found. Ignore.";
        }
        else { // continue
            String request = "/" + remoteAddon.getKey() + "-key";
            remoteHelper.restRequest(
                    DefaultRemoteHelper.RequestType.DELETE,
                    DefaultRemoteHelper.RequestContentType.UPM_PLUGIN,
                    request, 
                    getStandardParametersAsString(), 
                    null, 
                    DefaultRemoteHelper.RequestContentType.JSON, 
                    true);
            message = "Add-on " + remoteAddon.getKey() + " uninstalled.";
        }
        return message;
    }

    /**
     * Installs an add-on from a local file.
     *
     * @param request the remote data RestRequest string
     * @param file the file to upload to remote to install
     * @param parameters the map containing arguments for the request.
     * @return json representing info about the installed add-on
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    protected JSONObject installAddonFromFile(String request, File file, Map<String, String> parameters) throws ClientException, RemoteRestException {
        String responseData = "";
        // The whole file is loaded into memory as the multipart "plugin" part.
        HttpEntity entity = HttpUtilities.getPostDataEntity("plugin", FileUtilities.getFileAsBytes(file), ContentType.DEFAULT_BINARY, file.getName(), null, client);
        String basic = client.getUser() + ":" + client.getPassword();
        // The bytes use the platform default charset, so non-ASCII credentials depend on where
        // this runs.
        String basicEncoding = new String(Base64.encodeBase64(basic.getBytes()));

        // Execute and get response
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpRequest = new HttpPost(client.getServer() + request);
        // This header turns off Atlassian XSRF checking for the multipart POST, which would
        // otherwise be refused.
        httpRequest.setHeader("X-Atlassian-Token", "no-check");
        httpRequest.setHeader("Authorization", "Basic " + basicEncoding);
        httpRequest.setEntity(entity);
        if (client.getVerbose()) {
            client.getOut().println("request: " + httpRequest.getRequestLine());
        }
        CloseableHttpResponse response = null;
        try { // post request
            response = httpClient.execute(httpRequest);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode >= 400) { // bad response
                // The handler throws, so responseData is never read after a bad response.
                remoteHelper.handleBadResponseCode(responseCode, DefaultRemoteHelper.RequestType.POST, request, false); // throws exception
            }
            else { // successful response (204 is no content)
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // On 204 there may be no entity; the body then stays empty.
                if (response.getEntity() != null) {
                    response.getEntity().writeTo(new PrintStream(outputStream));
                }
                responseData = outputStream.toString();
                if (client.getDebug()) {
                    client.getOut().println("\nresponse: " + responseData);
                }
            }
        }
        catch (IOException e) {
            if (client.getDebug()) {
                e.printStackTrace();
            }
            // Passwords are stripped from the exception text before it reaches the user.
            throw new ClientException("Invalid request: " + CliUtils.hidePassword(e.toString()));
        }
        finally { // close resources
            // Close failures are swallowed so they cannot mask the request result or exception.
            // The response is closed before the client.
            try {
                if (response != null) {
                    response.close();
                }
            }
            catch (IOException ignore) {
            }
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            }
            catch (IOException ignore2) {
            }
        }

        // An empty body parses from an empty string.
        return JsonUtils.getJson(responseData);
    }

    /**
     * Method (API) to return a list of the add-ons.
     *
     * @param includeDisabled true to include disabled add-ons in the list.
     * @param includeSystem   true to include system add-ons in the list.
     * @param limit           the maximum number of items in the list.
     * @param pattern         the pattern to use for matching.
     * @param outputFormat    the format to use for output
     * @return formatted output
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public String getAddonList(boolean includeDisabled, boolean includeSystem, int limit, Pattern pattern, int outputFormat) throws ClientException, RemoteRestException {
        List<RemoteAddon> list = getRemoteAddonList(includeDisabled, includeSystem, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // When appending to an existing file, the header is left out so it is not repeated in the
        // middle of the data.
        if (!client.isExistingFileWithAppend()) {
            RemoteAddon.appendCsvHeader(builder);
            // With outputFormat 2 or more, license columns are added, and each licensed add-on
            // costs one extra request.
            if (outputFormat > 1) {
                builder.append(",");
                RemoteLicense.appendCsvHeader(builder);
            }
            builder.append("\n");
        }

        for (RemoteAddon remoteAddon : list) {
            remoteAddon.appendCsv(builder);
            if (outputFormat > 1) { // get license
                if (remoteAddon.usesLicensing()) {
                    addLicenseDetails(remoteAddon);
                    if (remoteAddon.getLicense() != null) {
                        builder.append(",");
                        remoteAddon.getLicense().appendCsv(builder, client.getDateFormatHelper());
                    }
                    else { // no license
                        // Empty license columns keep each row aligned with the header.
                        RemoteLicense.appendCsvEmpty(builder);
                    }
                }
                else { // does not use licensing
                    RemoteLicense.appendCsvEmpty(builder);
                }
            }
            builder.append("\n");
        }
        String message = list.size() + " add-ons in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Processes action lines from the loaded file for each suitable add-on in the add-ons list and handles replacement parameters.
     *
     * @param includeDisabled true to include disabled add-ons in the list.
     * @param includeSystem   true to include system add-ons in the list.
     * @param limit           the maximum number of items in the list.
     * @param pattern         the pattern to use for matching.
     * @return formatted output
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public String runFromAddonList(boolean includeDisabled, boolean includeSystem, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        String lines = "";
        // See if we are using a file of commands or (possibly) a single command on the command line
        String file = client.getFileParameter();
        // With no file, lines is "", so lineArray holds one empty line and isActionLine decides
        // whether the command line supplies the action.
        boolean usingFile = ! file.equals("");
	    if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }
        String[] lineArray = lines.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteAddon> list = getRemoteAddonList(includeDisabled, includeSystem, limit, pattern);
        for (RemoteAddon remoteAddon : list) {
            // After the first failure, the remaining add-ons are skipped unless continue was
            // given. Lines already started for the current add-on still all run.
            if (tracking.noBad() || continueOnError) {
                // These replacement values are overwritten for each add-on, so the last add-on's
                // values stay in the shared map afterwards.
                client.getReplaceMap().put("addon", remoteAddon.getKey());
                client.getReplaceMap().put("addonName", remoteAddon.getName());
                for (String line : lineArray) {
                    line = client.findReplace(line.trim());
                    if (client.isActionLine(line, quiet, !usingFile)) {
                        line = client.updateLineWithCommon(line);
                        // findReplace runs again after the common options are added, so
                        // replacement values in those options get expanded too.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Method (API) to return a list of the add-ons.
     *
     * @param includeDisabled true to include disabled add-ons in the list.
     * @param includeSystem   true to include system add-ons in the list.
     * @param limit           the maximum number of items in the list.
     * @param pattern         the pattern to use for matching.
     * @return the list of matching remote add-ons
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    protected List<RemoteAddon> getRemoteAddonList(boolean includeDisabled, boolean includeSystem, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteAddon> list = new ArrayList<>();
        // A limit of zero or less returns an empty list without fetching anything.
        if (limit > 0) {
            JSONArray remoteAddonList = JsonUtils.getJsonArray(getAddonJson(), "plugins");
            for (Object obj : remoteAddonList) {
                if (obj instanceof JSONObject) {
                    RemoteAddon remoteAddon = new RemoteAddon((JSONObject) obj);
                    // Each filter passes when the add-on is in the preferred state or that filter
                    // is widened. The pattern must match the whole name or the whole key, and a
                    // null pattern matches all.
                    if ((remoteAddon.isEnabled() || includeDisabled && !remoteAddon.isEnabled())
                        && (remoteAddon.isUserInstalled() || includeSystem && !remoteAddon.isUserInstalled())
                        && (pattern == null || pattern.matcher(remoteAddon.getName()).matches() || pattern.matcher(remoteAddon.getKey()).matches())) {
                        list.add(remoteAddon);
                    }
                }
                // This is checked for every element, including non-object entries, so the list
                // stops as soon as it reaches the limit.
                if (list.size() >= limit) {
                    break;
                }
            }
        }

        return list;
    }

    /**
     * Get the license details from remote.
     *
     * @param remoteAddonKey the remote add-on key to access.
     * @return Remote license object
     * @throws ClientException     if an error occurs.
     * @throws RemoteRestException if an error occurs.
     */
    public RemoteLicense getLicense(String remoteAddonKey) throws ClientException, RemoteRestException {
        String request = "/" + remoteAddonKey + "-key/license";
        remoteHelper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.ALL, request, getStandardParametersAsString(), null);
        return new RemoteLicense(remoteHelper.getResponseJson(), false);
    }

    /**
     * Get the license message for remote.
     *
     * @param remoteAddonKey the remote add-on key to access.
     * @param doTesting true if this is for testing, which also adds a message to stdout
     * @return the license message
     */
    public String getCloudLicenseMessage(String remoteAddonKey, boolean doTesting) {
        String message;
        long start = 0;
        if (doTesting) {
            start = System.currentTimeMillis();
            client.setVerbose(true);
            // In testing mode "XXX" is appended to the key so the lookup targets a key that should
            // not exist, which exercises the failure path. Verbose output is also switched on for
            // the rest of the client's use.
            remoteAddonKey += "XXX";
        }
        try {
            RemoteLicense remoteLicense = getLicense(remoteAddonKey);
            message = remoteLicense.getLicenseMessage(client.getDateFormatHelper());
            // A missing maximum user count skips the small-instance note.
            if (!remoteLicense.isValid() && remoteLicense.isLicenseAvailable() && remoteLicense.getMaximumNumberOfUsers() != null) {
                if (remoteLicense.getMaximumNumberOfUsers() <= 5) {
                    message += " However, access is allowed for instances with 5 users or less.";
                }
            }
        } catch (RemoteRestException exception) {
            // A 401 is identified only by the message text containing "code: 401".
            if (exception.getMessage().contains("code: 401")) {
                message = "Not available. Reason: Administrator access is required to get license information.";
            } else {
                message = getUnexpectedExceptionMessage(exception, client.getDebug());
            }
        } catch (ClientException exception) {
            // Any ClientException here is reported as the connector being absent, whatever the
            // actual cause.
            message = "Instance does not have an enabled Acme Atlassian Add-ons - CLI Connector. " + (client.getDebug() ? exception.toString() : "");
        } catch (Exception exception) {
            message = getUnexpectedExceptionMessage(exception, client.getDebug());
        }
        if (doTesting) {
            client.getOut().println("\nCloud license checked with elapsed time: " + (System.currentTimeMillis() - start) + ", message: " + message);
        }
        return message;
    }

    /**
     * Get the standard message for unexpected exceptions. If in debug mode, it will show the underlying
     * ignored exception so we can track down issues.
     *
     * @param exception the exception to trap.
     * @param debug true if in debug mode
     * @return the exception message
     */
    protected String getUnexpectedExceptionMessage(Exception exception, boolean debug) {
        // The exception detail is added only in debug mode.
        return DefaultRemoteClient.getDefaultCloudLicenseMessage() + " Error accessing license." + (debug ? " Ignore license problem: " + exception.toString() : "");
    }
}
