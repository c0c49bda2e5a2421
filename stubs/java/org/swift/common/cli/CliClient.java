/*
 * A small replacement for the common CLI library: the base of a command-line client, with only
 * the members its callers use. Parameters are parsed with JSAP.
 */
package org.swift.common.cli;

import com.martiansoftware.jsap.CommandLineTokenizer;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * Parses the parameters, runs the action and finishes its output.
 */
public abstract class CliClient
{
    public static class ClientException extends Exception
    {
        public ClientException(final String message)
        {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException
    {
        public InvalidActionClientException(final String message)
        {
            super(message);
        }
    }

    public static class RemoteRestException extends Exception
    {
        public RemoteRestException(final String message)
        {
            super(message);
        }
    }

    public enum ExitCode
    {
        SUCCESS(0),
        FAILURE(1);

        private final int value;

        ExitCode(final int value)
        {
            this.value = value;
        }

        public int value()
        {
            return value;
        }
    }

    /**
     * The JDBC settings of runFromSql and --dbTable.
     */
    public record DatabaseParameters(String url, String user, String password)
    {
        public Connection getConnection() throws SQLException
        {
            return DriverManager.getConnection(url, user, password);
        }
    }

    protected final JSAP jsap = new JSAP();
    protected JSAPResult jsapResult;
    protected String user;
    protected Boolean verbose;
    protected CliClient clonedFrom;
    protected Map<String, String> replaceMap = new HashMap<>();
    protected DateFormatHelper dateFormatHelper;

    public abstract String getClientName();

    public abstract CliClient getNewClient();

    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    protected void addActionHelp(final List<ActionHelp> list)
    {
    }

    /**
     * Null for an action this client does not have.
     */
    protected ActionHelp getActionHelp(final String action)
    {
        return null;
    }

    /**
     * Comma-separated key columns for --dbTable rows of the action.
     */
    protected String getDefaultDbTableKeys(final String action)
    {
        return "";
    }

    /**
     * Parses the arguments and runs the action; errors go to standard error.
     */
    public ExitCode doWork(final String[] args)
    {
        try
        {
            addParameters();
            jsapResult = jsap.parse(args);
            if (!jsapResult.success())
            {
                final List<String> messages = new ArrayList<>();
                for (final Iterator<?> iterator = jsapResult.getErrorMessageIterator(); iterator.hasNext(); )
                {
                    messages.add(String.valueOf(iterator.next()));
                }
                throw new ClientException(StringUtils.join(messages, " ") + " Use --help for more information.");
            }
            if (jsapResult.userSpecified("help"))
            {
                getOut().println(getHelp());
                return ExitCode.SUCCESS;
            }
            final String action = getRequiredString("action");
            if (getActionHelp(action) == null)
            {
                throw new InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
            }
            final String result = handleRequest(action);
            if (StringUtils.isNotEmpty(result))
            {
                getOut().println(result);
            }
            return ExitCode.SUCCESS;
        }
        catch (final ClientException | RemoteRestException exception)
        {
            System.err.println(CliUtils.hidePassword(exception.getMessage()));
            if (getDebug())
            {
                exception.printStackTrace();
            }
            return ExitCode.FAILURE;
        }
    }

    protected String getHelp()
    {
        final StringBuilder builder = new StringBuilder("Usage: ").append(getClientName()).append(' ')
                .append(jsap.getUsage()).append("\n\n").append(jsap.getHelp()).append("\nActions:\n\n");
        final List<ActionHelp> list = new ArrayList<>();
        addActionHelp(list);
        for (final ActionHelp help : list)
        {
            if (help != null)
            {
                builder.append(help).append('\n');
            }
        }
        return builder.toString();
    }

    protected void addParameters()
    {
        addOption("action", "Requested operation to perform.");
        addOption("server", "Server URL.");
        addOption("user", "User name for remote access.");
        addOption("password", "User password for remote access.");
        addOption("file", "Path to file based content or result output.");
        register(new FlaggedOption("encoding").setLongFlag("encoding").setDefault("UTF-8").setHelp("Character encoding of files."));
        addIntegerOption("outputFormat", "Specify output format for an action.", 1);
        addOption("url", "Add-on url, or the JDBC URL of a database.");
        addOption("common", "Common parameters added to each action of a run.");
        addOption("list", "Comma separated list of entries for runFromList.");
        addOption("sql", "SQL select statement used to generate a run script.");
        addOption("dbUser", "Database user name.");
        addOption("dbPassword", "Database user password.");
        addOption("dbTable", "Database table name to store the rows of a list.");
        addOption("filePrefix", "Prefix for file names that are not absolute.");
        addSwitch("help", "Prints this help message.");
        addSwitch("debug", "Requests detail debug output.");
        addSwitch("verbose", "Requests verbose output.");
        addSwitch("quiet", "Limit some output messages.");
        addSwitch("continue", "Continue processing even after errors are encountered.");
        addSwitch("simulate", "Simulate running actions: log the action that would be taken.");
        addSwitch("append", "Append to the existing file.");
    }

    protected void addOption(final String name, final String help)
    {
        register(new FlaggedOption(name).setLongFlag(name).setHelp(help));
    }

    protected void addIntegerOption(final String name, final String help, final int defaultValue)
    {
        register(new FlaggedOption(name).setLongFlag(name).setStringParser(JSAP.INTEGER_PARSER)
                .setDefault(String.valueOf(defaultValue)).setHelp(help));
    }

    protected void addSwitch(final String name, final String help)
    {
        register(new Switch(name).setLongFlag(name).setHelp(help));
    }

    private void register(final Parameter parameter)
    {
        try
        {
            jsap.registerParameter(parameter);
        }
        catch (final JSAPException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    public JSAPResult getJsapResult()
    {
        return jsapResult;
    }

    public void setJsapResult(final JSAPResult jsapResult)
    {
        this.jsapResult = jsapResult;
    }

    public String getString(final String name)
    {
        return jsapResult.getString(name);
    }

    public String getStringOrNull(final String name)
    {
        return StringUtils.trimToNull(getString(name));
    }

    public String getRequiredString(final String name) throws ClientException
    {
        verifyRequired(name);
        return getString(name);
    }

    /**
     * At least one of the parameters must be given.
     */
    public void verifyRequired(final String... names) throws ClientException
    {
        for (final String name : names)
        {
            if (StringUtils.isNotBlank(getString(name)))
            {
                return;
            }
        }
        throw missing(names);
    }

    private static ClientException missing(final String... names)
    {
        return new ClientException("Missing required parameter: --" + StringUtils.join(names, " or --") + ".");
    }

    public void verifyRequiredServer() throws ClientException
    {
        if (StringUtils.isBlank(getServer()))
        {
            throw missing("server");
        }
    }

    public void verifyRequiredPassword() throws ClientException
    {
        if (StringUtils.isBlank(getPassword()))
        {
            throw missing("password");
        }
    }

    /**
     * A client cloned for a run line takes the value from its origin unless the line gives one.
     */
    private boolean inherits(final String name)
    {
        return clonedFrom != null && !jsapResult.userSpecified(name);
    }

    public String getServer()
    {
        return StringUtils.stripEnd(inherits("server") ? clonedFrom.getServer() : getString("server"), "/");
    }

    public String getUser()
    {
        return user != null ? user : inherits("user") ? clonedFrom.getUser() : getString("user");
    }

    public void setUser(final String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return inherits("password") ? clonedFrom.getPassword() : getString("password");
    }

    public void cloneClient(final CliClient client)
    {
        clonedFrom = client;
    }

    public String getFilePrefix()
    {
        return getString("filePrefix");
    }

    public String getFileParameter()
    {
        final String file = getString("file");
        return file == null ? "" : CliUtils.constructFileNameWithPrefix(getFilePrefix(), file);
    }

    public Pattern getRegexPattern() throws ClientException
    {
        final String regex = getStringOrNull("regex");
        try
        {
            return regex == null ? null : Pattern.compile(regex);
        }
        catch (final PatternSyntaxException exception)
        {
            throw new ClientException("Invalid regex: " + exception.getMessage());
        }
    }

    public boolean getDebug()
    {
        return jsapResult != null && jsapResult.userSpecified("debug");
    }

    public boolean getVerbose()
    {
        return verbose != null ? verbose : jsapResult.userSpecified("verbose");
    }

    public void setVerbose(final boolean verbose)
    {
        this.verbose = verbose;
    }

    public PrintStream getOut()
    {
        return System.out;
    }

    public DateFormatHelper getDateFormatHelper()
    {
        if (dateFormatHelper == null)
        {
            dateFormatHelper = new DateFormatHelper();
        }
        return dateFormatHelper;
    }

    public String getFileAsString(final String file, final String encoding) throws ClientException
    {
        return FileUtilities.getFileAsString(new File(file), encoding);
    }

    public boolean isExistingFileWithAppend()
    {
        return jsapResult.userSpecified("append") && new File(getFileParameter()).exists();
    }

    /**
     * The message and the data, or the data written to --file and a message saying so.
     */
    public String standardFinishNew(final String message, final String data) throws ClientException
    {
        final String file = getFileParameter();
        if (file.isEmpty())
        {
            return message + "\n" + data;
        }
        try
        {
            FileUtils.writeStringToFile(new File(file), data, getString("encoding"), jsapResult.userSpecified("append"));
        }
        catch (final IOException exception)
        {
            throw new ClientException("Unable to write file " + file + ": " + exception.getMessage());
        }
        return message + " written to file: " + file;
    }

    /**
     * Finishes a CSV list; with --dbTable its rows are stored in that table instead.
     */
    public String standardFinishNew(final String message, final boolean hasData, final StringBuilder csv) throws ClientException
    {
        if (!hasData)
        {
            return message;
        }
        final String table = getStringOrNull("dbTable");
        if (table != null)
        {
            return message + ". " + updateTable(table, csv.toString()) + " rows stored in table " + table + ".";
        }
        return standardFinishNew(message, csv.toString());
    }

    /**
     * Stores the rows in the table, replacing stored rows with the same key column values.
     */
    protected int updateTable(final String table, final String csv) throws ClientException
    {
        try (CSVParser parser = parseCsv(csv);
             Connection connection = getDatabaseParameters().getConnection())
        {
            final List<String> columns = new ArrayList<>();
            for (final String header : parser.getHeaderNames())
            {
                columns.add('"' + header.toLowerCase().replaceAll("[^a-z0-9]", "") + '"');
            }
            final List<Integer> keys = new ArrayList<>();
            for (final String key : StringUtils.split(getDefaultDbTableKeys(getString("action")), ','))
            {
                keys.add(columns.indexOf('"' + key.trim() + '"'));
            }
            try (Statement statement = connection.createStatement())
            {
                statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + StringUtils.join(columns, " VARCHAR, ") + " VARCHAR)");
            }
            final List<String> conditions = new ArrayList<>();
            for (final int key : keys)
            {
                conditions.add(columns.get(key) + " = ?");
            }
            int count = 0;
            try (PreparedStatement delete = keys.isEmpty() ? null
                    : connection.prepareStatement("DELETE FROM " + table + " WHERE " + StringUtils.join(conditions, " AND "));
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (" + StringUtils.join(columns, ", ")
                         + ") VALUES (" + StringUtils.repeat("?", ", ", columns.size()) + ")"))
            {
                for (final CSVRecord record : parser)
                {
                    if (delete != null)
                    {
                        for (int i = 0; i < keys.size(); i++)
                        {
                            delete.setString(i + 1, record.get(keys.get(i)));
                        }
                        delete.executeUpdate();
                    }
                    for (int i = 0; i < columns.size(); i++)
                    {
                        insert.setString(i + 1, record.get(i));
                    }
                    count += insert.executeUpdate();
                }
            }
            return count;
        }
        catch (final IOException | SQLException exception)
        {
            throw new ClientException("Unable to store rows in table " + table + ": " + exception.getMessage());
        }
    }

    /**
     * CSV text whose first row names the columns.
     */
    private static CSVParser parseCsv(final String csv) throws IOException
    {
        return CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(new StringReader(csv));
    }

    public String getClientInfo() throws ClientException
    {
        final Package info = getClass().getPackage();
        final StringBuilder csv = new StringBuilder("\"Client\",\"Version\",\"Name\"\n");
        CliUtils.appendDoubleQuoteStringWithComma(csv, getClientName());
        CliUtils.appendDoubleQuoteStringWithComma(csv, info.getImplementationVersion());
        CliUtils.appendDoubleQuoteString(csv, info.getImplementationTitle());
        return standardFinishNew("Client information", true, csv.append('\n'));
    }

    protected ActionHelp actionHelpForGetClientInfo()
    {
        return new ActionHelp("getClientInfo", "Get information about this client.", "", "file, append, dbTable");
    }

    protected ActionHelp actionHelpForRun()
    {
        return new ActionHelp("run", "Run actions from a file, one action per line. Lines starting with # are comments.",
                "file", "common, continue, simulate, quiet, encoding");
    }

    protected ActionHelp actionHelpForRunFromCsv()
    {
        return new ActionHelp("runFromCsv", "Run an action for each row of a CSV file. The header row names the parameters.",
                "file", "common, continue, simulate, quiet, encoding");
    }

    protected ActionHelp actionHelpForRunFromList()
    {
        return new ActionHelp("runFromList", "Run an action for each entry of a comma separated list. @entry@ in common is replaced by the entry.",
                "list, common", "continue, simulate, quiet");
    }

    protected ActionHelp actionHelpForRunFromSql()
    {
        return new ActionHelp("runFromSql", "Run an action for each row of an SQL query. Column labels name the parameters.",
                "sql, url", "dbUser, dbPassword, common, continue, simulate, quiet");
    }

    public DatabaseParameters getDatabaseParameters() throws ClientException
    {
        return new DatabaseParameters(getRequiredString("url"), getString("dbUser"), getString("dbPassword"));
    }

    protected void runFromSetUp()
    {
        replaceMap = new HashMap<>();
    }

    public Map<String, String> getReplaceMap()
    {
        return replaceMap;
    }

    /**
     * Replaces each @name@ of the replace map by its value.
     */
    public String findReplace(String line)
    {
        for (final Map.Entry<String, String> entry : replaceMap.entrySet())
        {
            line = line.replace("@" + entry.getKey() + "@", StringUtils.defaultString(entry.getValue()));
        }
        return line;
    }

    /**
     * Blank lines and # comments are no actions, but a blank line is one for --common when asked.
     */
    public boolean isActionLine(final String line, final boolean quiet, final boolean useCommonWhenBlank)
    {
        if (StringUtils.isBlank(line))
        {
            return useCommonWhenBlank && StringUtils.isNotBlank(getString("common"));
        }
        return !line.trim().startsWith("#");
    }

    public String updateLineWithCommon(final String line)
    {
        final String common = getString("common");
        return StringUtils.isBlank(common) ? line : line + " " + common;
    }

    /**
     * Runs one action line with a new client; true on success.
     */
    public boolean doSingleRunLine(final String line, final boolean quiet, final boolean simulate)
    {
        if (!quiet)
        {
            getOut().println((simulate ? "Simulate: " : "Run: ") + CliUtils.hidePassword(line));
        }
        return simulate || getNewClient().doWork(CommandLineTokenizer.tokenize(line)) == ExitCode.SUCCESS;
    }

    public String getRunActionCompletionMessage(final TrackingCounts tracking, final boolean quiet) throws ClientException
    {
        if (!tracking.noBad())
        {
            throw new ClientException("Run completed with " + tracking.getBad() + " errors and "
                    + tracking.getGood() + " successful actions.");
        }
        return quiet ? "" : "Run completed successfully. " + tracking.getGood() + " actions were successful.";
    }

    /**
     * Runs the lines; the first failure stops the run unless continuing.
     */
    protected String runLines(final List<String> lines, final boolean doContinue, final boolean quiet, final boolean simulate) throws ClientException
    {
        final TrackingCounts tracking = new TrackingCounts();
        for (final String line : lines)
        {
            if (!tracking.noBad() && !doContinue)
            {
                break;
            }
            if (doSingleRunLine(line, quiet, simulate))
            {
                tracking.addGood();
            }
            else
            {
                tracking.addBad();
            }
        }
        return getRunActionCompletionMessage(tracking, quiet);
    }

    public String run(final boolean doContinue, final boolean quiet, final boolean simulate) throws ClientException
    {
        final List<String> lines = new ArrayList<>();
        for (final String line : getFileAsString(getRequiredFile(), getString("encoding")).split("\n"))
        {
            if (isActionLine(line, quiet, false))
            {
                lines.add(updateLineWithCommon(line.trim()));
            }
        }
        return runLines(lines, doContinue, quiet, simulate);
    }

    private String getRequiredFile() throws ClientException
    {
        verifyRequired("file");
        return getFileParameter();
    }

    /**
     * Adds --name "value" for a value that is not blank.
     */
    private static void appendParameter(final StringBuilder line, final String name, final String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            line.append(" --").append(name).append(" \"").append(value).append('"');
        }
    }

    public String runFromCsv(final boolean doContinue, final boolean quiet, final boolean simulate) throws ClientException
    {
        final List<String> lines = new ArrayList<>();
        final String csv = getFileAsString(getRequiredFile(), getString("encoding"));
        try (CSVParser parser = parseCsv(csv))
        {
            for (final CSVRecord record : parser)
            {
                final StringBuilder line = new StringBuilder();
                for (final Map.Entry<String, String> entry : record.toMap().entrySet())
                {
                    appendParameter(line, entry.getKey(), entry.getValue());
                }
                lines.add(updateLineWithCommon(line.toString()));
            }
        }
        catch (final IOException | IllegalArgumentException exception)
        {
            throw new ClientException("Invalid CSV file: " + exception.getMessage());
        }
        return runLines(lines, doContinue, quiet, simulate);
    }

    public String runFromList(final boolean doContinue, final boolean quiet, final boolean simulate) throws ClientException
    {
        final List<String> lines = new ArrayList<>();
        for (final String entry : StringUtils.split(getRequiredString("list"), ','))
        {
            replaceMap.put("entry", entry.trim());
            lines.add(findReplace(updateLineWithCommon("")));
        }
        return runLines(lines, doContinue, quiet, simulate);
    }

    public String runFromSql(final DatabaseParameters database, final boolean doContinue, final boolean quiet, final boolean simulate) throws ClientException
    {
        final List<String> lines = new ArrayList<>();
        try (Connection connection = database.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(getRequiredString("sql")))
        {
            final ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next())
            {
                final StringBuilder line = new StringBuilder();
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                {
                    appendParameter(line, metaData.getColumnLabel(i), resultSet.getString(i));
                }
                lines.add(updateLineWithCommon(line.toString()));
            }
        }
        catch (final SQLException exception)
        {
            throw new ClientException("SQL error: " + exception.getMessage());
        }
        return runLines(lines, doContinue, quiet, simulate);
    }
}
