/*
 * A small replacement for the common CLI library: multipart request bodies with httpmime, with
 * only the members their callers use.
 */
package org.swift.common.cli;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class HttpUtilities
{
    /**
     * A multipart body with the data as the named file part and the fields as text parts.
     */
    public static HttpEntity getPostDataEntity(final String name, final byte[] data, final ContentType contentType,
            final String fileName, final Map<String, String> fields, final CliClient client)
    {
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create().addBinaryBody(name, data, contentType, fileName);
        if (fields != null)
        {
            fields.forEach(builder::addTextBody);
        }
        if (client.getVerbose())
        {
            client.getOut().println("upload: " + fileName + " (" + data.length + " bytes)");
        }
        return builder.build();
    }
}
