package com.galdalin.upm.cli.helpers;

import com.galdalin.upm.cli.UpmClient;

import java.net.HttpURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

/**
 * Remote helper that keeps the UPM token and extracts error messages from responses
 *
 */
public class RemoteHelper extends DefaultRemoteHelper
{
    protected final UpmClient client;

    public RemoteHelper(UpmClient client)
    {
        // The superclass is given the same client. Keeping the typed reference lets this class
        // reach UPM-specific calls such as setUpmToken.
        super(client);
        this.client = client;
    }

    /**
     * Stores the UPM token header of the response in the client
     */
    protected void requestExitPoint(final HttpURLConnection connection)
    {
        client.setUpmToken(connection.getHeaderField("upm-token"));
    }

    /**
     * Adds one or more error messages to the model
     * @param errorData JSON error response
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    protected void setErrorMessages(final String errorData)
    {
        try
        {
            final JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);

            // we support multiple error tags
            Object object = jsonResponse.get("errorMessages");
            if (object == null)
            {
                object = jsonResponse.get("errors");
            }
            if (object == null)
            {
                object = jsonResponse.get("message");
            }

            // An array is expected to hold objects, each with its own message field. A non-object
            // element makes the cast fail, which the catch below swallows. Messages added before
            // that element stay added.
            if (object instanceof JSONArray)
            {
                final JSONArray array = (JSONArray) object;
                if (array != null)
                {
                    for (final Object json : array)
                    {
                        final String message = JsonUtils.getString((JSONObject) json, "message");
                        addError(message);
                    }
                }
            }
            else if (object instanceof JSONObject)
            {
                // In this branch the message is read from the nested object found above.
                String message;

                message = JsonUtils.getString((JSONObject) object, "errors");
                if (message == null)
                {
                    message = JsonUtils.getString((JSONObject) object, "message");
                }

                addError(message);
            }
            else if (object instanceof String)
            {
                addError((String) object);
            }
        }
        catch (Exception ignore)
        {
            if (client.getDebug())
            {
                ignore.printStackTrace();
            }
        }
    }
}
