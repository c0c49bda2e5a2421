/*
 * Stand-in for an Atlassian application with the Universal Plugin Manager (UPM) REST resource and
 * for the Atlassian Marketplace REST API, both on one port, so the client can be run and tested
 * here. Its state is loaded from a JSON file and kept in memory.
 * Start: java -cp target/upm-cli.jar standin.StandInServer PORT stubs/standin-data.json
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer
{
    static final String UPM = "/rest/plugins/1.0";
    static final String MARKETPLACE = "/rest/2/addons";
    static final String UPM_MEDIA_TYPE = "application/vnd.atl.plugins";
    static final Pattern DOWNLOAD = Pattern.compile("/download/plugins/([^/]+)/version/(\\d+)");

    private final HttpServer server;
    private final JSONObject users;
    private final JSONArray plugins;
    private final JSONObject licenses;
    private final JSONArray marketplace;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, String> pending = new HashMap<>();

    public StandInServer(final int port, final File data) throws Exception
    {
        final JSONObject state = (JSONObject) new JSONParser().parse(FileUtils.readFileToString(data, StandardCharsets.UTF_8));
        users = (JSONObject) state.get("users");
        plugins = (JSONArray) state.get("plugins");
        licenses = (JSONObject) state.get("licenses");
        marketplace = (JSONArray) state.get("marketplace");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(UPM, this::upm);
        server.createContext(MARKETPLACE, this::marketplace);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(final String[] args) throws Exception
    {
        final StandInServer standIn = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in UPM and Marketplace on port " + standIn.getPort() + ". Ctrl-C stops it.");
    }

    private void upm(final HttpExchange exchange) throws IOException
    {
        try
        {
            final String path = exchange.getRequestURI().getPath().substring(UPM.length());
            final String method = exchange.getRequestMethod();
            final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            // Only Basic credentials whose password matches the users map from the data file are
            // accepted here, while the host application in front of UPM also accepts its other
            // logins for this resource, such as a session cookie.
            if (!authorized(exchange))
            {
                send(exchange, 401, message("Client must be authenticated to access this resource."));
            }
            else if (!method.equals("GET") && !tokens.contains(query(exchange, "token")))
            {
                send(exchange, 403, message("Invalid or missing UPM token."));
            }
            else if (!method.equals("GET") && !type.startsWith(UPM_MEDIA_TYPE) && !type.startsWith("multipart/form-data"))
            {
                send(exchange, 415, message("Unsupported media type: " + type));
            }
            else if (path.isEmpty() || path.equals("/"))
            {
                if (method.equals("POST"))
                {
                    install(exchange, type);
                }
                else
                {
                    final String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    exchange.getResponseHeaders().set("upm-token", token);
                    final JSONObject list = new JSONObject();
                    list.put("plugins", plugins);
                    send(exchange, 200, list);
                }
            }
            else if (path.startsWith("/pending/") && pending.containsKey(path.substring(9)))
            {
                // A known task redirects at once to the add-on's resource with 303, because the
                // install has already finished; UPM answers a task that is still running with 200
                // and its status, and redirects only once the install is done.
                exchange.getResponseHeaders().set("Location", base(exchange) + UPM + "/" + pending.get(path.substring(9)) + "-key");
                send(exchange, 303, null);
            }
            else if (path.endsWith("-key/license"))
            {
                final String key = path.substring(1, path.length() - 12);
                JSONObject license = findPlugin(key) == null ? null : (JSONObject) licenses.get(key);
                if (license == null)
                {
                    license = new JSONObject();
                    license.put("pluginKey", key);
                    license.put("valid", false);
                    license.put("active", false);
                }
                send(exchange, 200, license);
            }
            else
            {
                plugin(exchange, method, path.endsWith("-key") ? findPlugin(path.substring(1, path.length() - 4)) : null);
            }
        }
        catch (final Exception exception)
        {
            send(exchange, 500, message(exception.toString()));
        }
    }

    private void plugin(final HttpExchange exchange, final String method, final JSONObject plugin) throws Exception
    {
        if (plugin == null)
        {
            send(exchange, 404, message("Add-on not found: " + exchange.getRequestURI().getPath()));
        }
        else if (method.equals("PUT"))
        {
            final JSONObject change = bodyJson(exchange);
            plugin.put("enabled", Boolean.parseBoolean(String.valueOf(change.get("enabled"))));
            send(exchange, 200, plugin);
        }
        else if (method.equals("DELETE"))
        {
            plugins.remove(plugin);
            send(exchange, 204, null);
        }
        else
        {
            send(exchange, 200, plugin);
        }
    }

    /**
     * Installs from a pluginUri or a multipart plugin file: at once, answered with a pending task.
     */
    private void install(final HttpExchange exchange, final String type) throws Exception
    {
        final JSONObject descriptor;
        String subCode = "upm.pluginInstall.error.descriptor.not.found";
        if (type.startsWith("multipart/form-data"))
        {
            descriptor = readArchive(multipartPart(body(exchange), type, "plugin"));
        }
        else
        {
            final String uri = String.valueOf(bodyJson(exchange).get("pluginUri"));
            final Matcher matcher = DOWNLOAD.matcher(uri);
            if (matcher.find())
            {
                descriptor = marketplaceDescriptor(matcher.group(1), matcher.group(2));
                subCode = "upm.pluginInstall.error.download.failed";
            }
            else
            {
                byte[] archive = null;
                try (InputStream in = new URL(uri).openStream())
                {
                    archive = IOUtils.toByteArray(in);
                }
                catch (final IOException exception)
                {
                    subCode = "upm.pluginInstall.error.download.failed";
                }
                descriptor = readArchive(archive);
            }
        }
        final JSONObject response = new JSONObject();
        final JSONObject status = new JSONObject();
        response.put("status", status);
        if (descriptor == null)
        {
            status.put("done", true);
            status.put("subCode", subCode);
        }
        else
        {
            plugins.remove(findPlugin((String) descriptor.get("key")));
            for (final String flag : new String[] {"enabled", "enabledByDefault", "userInstalled", "optional"})
            {
                descriptor.put(flag, true);
            }
            plugins.add(descriptor);
            final String id = String.valueOf(pending.size() + 1);
            pending.put(id, (String) descriptor.get("key"));
            status.put("done", false);
            final JSONObject links = new JSONObject();
            links.put("self", base(exchange) + UPM + "/pending/" + id);
            response.put("links", links);
        }
        send(exchange, 202, response);
    }

    /**
     * The add-on fields of the atlassian-plugin.xml or atlassian-connect.json in the archive, or
     * null when it has neither.
     */
    static JSONObject readArchive(final byte[] archive) throws Exception
    {
        if (archive == null)
        {
            return null;
        }
        final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
        {
            if (entry.getName().equals("atlassian-plugin.xml"))
            {
                final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip).getDocumentElement();
                final JSONObject descriptor = new JSONObject();
                descriptor.put("key", root.getAttribute("key"));
                descriptor.put("name", root.getAttribute("name"));
                descriptor.put("version", text(root, "version"));
                descriptor.put("description", text(root, "description"));
                final Element vendor = (Element) root.getElementsByTagName("vendor").item(0);
                if (vendor != null)
                {
                    descriptor.put("vendor", vendor(vendor.getAttribute("name"), vendor.getAttribute("url")));
                }
                return descriptor;
            }
            if (entry.getName().equals("atlassian-connect.json"))
            {
                final JSONObject connect = (JSONObject) new JSONParser().parse(IOUtils.toString(zip, StandardCharsets.UTF_8));
                final JSONObject descriptor = new JSONObject();
                for (final String field : new String[] {"key", "name", "version", "description"})
                {
                    descriptor.put(field, connect.get(field));
                }
                final JSONObject vendor = (JSONObject) connect.get("vendor");
                if (vendor != null)
                {
                    descriptor.put("vendor", vendor(vendor.get("name"), vendor.get("url")));
                }
                descriptor.put("remotable", true);
                return descriptor;
            }
        }
        return null;
    }

    private static String text(final Element root, final String tag)
    {
        final NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static JSONObject vendor(final Object name, final Object link)
    {
        final JSONObject vendor = new JSONObject();
        vendor.put("name", name);
        vendor.put("link", link);
        return vendor;
    }

    /**
     * The add-on fields of a Marketplace version, from the Marketplace data; nothing is fetched.
     */
    private JSONObject marketplaceDescriptor(final String key, final String buildNumber)
    {
        final JSONObject addon = findByField(marketplace, "key", key);
        final JSONObject version = addon == null ? null : findByField((JSONArray) addon.get("versions"), "buildNumber", buildNumber);
        if (version == null)
        {
            return null;
        }
        final JSONObject descriptor = new JSONObject();
        descriptor.put("key", key);
        descriptor.put("name", addon.get("name"));
        descriptor.put("version", version.get("name"));
        return descriptor;
    }

    /**
     * The content of the named part of a multipart body.
     */
    static byte[] multipartPart(final byte[] body, final String type, final String name)
    {
        final String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (final String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary)))
        {
            final int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\""))
            {
                return part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private void marketplace(final HttpExchange exchange) throws IOException
    {
        final String[] path = exchange.getRequestURI().getPath().substring(MARKETPLACE.length()).replaceFirst("^/", "").split("/");
        final JSONObject addon = findByField(marketplace, "key", path[0]);
        JSONObject found = path.length == 1 ? addon : null;
        if (addon != null && path.length > 2 && path[1].equals("versions"))
        {
            final JSONArray versions = (JSONArray) addon.get("versions");
            if (path[2].equals("latest"))
            {
                final String hosting = Objects.requireNonNullElse(query(exchange, "hosting"), "server");
                for (final Object version : versions)
                {
                    final JSONObject candidate = (JSONObject) version;
                    if (hosting.equals(candidate.get("hosting"))
                            && (found == null || (Long) candidate.get("buildNumber") > (Long) found.get("buildNumber")))
                    {
                        found = candidate;
                    }
                }
            }
            else if (path.length == 4)
            {
                // Any third segment other than build looks the version up by name, so
                // /versions/anything/1.0 finds version 1.0, whereas the Marketplace API serves
                // name lookups only under /versions/name/.
                found = findByField(versions, path[2].equals("build") ? "buildNumber" : "name", path[3]);
            }
        }
        send(exchange, found == null ? 404 : 200, found == null ? message("Not found.") : found);
    }

    private JSONObject findPlugin(final String key)
    {
        return findByField(plugins, "key", key);
    }

    private static JSONObject findByField(final JSONArray array, final String field, final String value)
    {
        for (final Object entry : array)
        {
            if (value.equals(String.valueOf(((JSONObject) entry).get(field))))
            {
                return (JSONObject) entry;
            }
        }
        return null;
    }

    private boolean authorized(final HttpExchange exchange)
    {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
        {
            return false;
        }
        final String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(users.get(credentials[0]));
    }

    private static String query(final HttpExchange exchange, final String name)
    {
        final String query = exchange.getRequestURI().getRawQuery();
        for (final String pair : query == null ? new String[0] : query.split("&"))
        {
            if (pair.startsWith(name + "="))
            {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String base(final HttpExchange exchange)
    {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static byte[] body(final HttpExchange exchange) throws IOException
    {
        return IOUtils.toByteArray(exchange.getRequestBody());
    }

    private static JSONObject bodyJson(final HttpExchange exchange) throws Exception
    {
        return (JSONObject) new JSONParser().parse(new String(body(exchange), StandardCharsets.UTF_8));
    }

    private static JSONObject message(final String text)
    {
        final JSONObject message = new JSONObject();
        message.put("message", text);
        return message;
    }

    private static void send(final HttpExchange exchange, final int code, final JSONObject json) throws IOException
    {
        final byte[] bytes = json == null ? new byte[0] : json.toJSONString().getBytes(StandardCharsets.UTF_8);
        // Every answer, UPM ones included, is labelled application/json, while UPM labels its
        // answers with its own application/vnd.atl.plugins media types.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
