/*
 * Uses one shared Jackson ObjectMapper to write objects as JSON text and to read JSON streams into
 * a class or a generic type. A failure while writing is logged and returns null. A failure while
 * reading is logged and rethrown as IllegalArgumentException.
 */
package com.atlassian.addon.connect.hercules.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class JsonParser
{
    private static final ObjectMapper INSTANCE = new ObjectMapper();

    public static String format(Object o)
    {
        StringWriter out = new StringWriter();
        try {
            INSTANCE.writeValue(out, o);
        } catch (IOException e) {
            Utils.LOGGER.error("Error formatting object as JSON.", e);
            // Callers receive null instead of an exception, so they must check the result before
            // using it.
            return null;
        }
        return out.toString();
    }

    public static <T> T parse(InputStream in, Class<T> type)
    {
        try {
            return INSTANCE.readValue(in, type);
        } catch (IOException e) {
            Utils.LOGGER.error("Error parsing JSON object of type '" + type + "'", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The TypeReference form keeps generic parameters such as List<PluginInfo>, which a Class
     * argument cannot express.
     */
    public static <T> T parse(InputStream in, TypeReference<T> ref)
    {
        try {
            return INSTANCE.readValue(in, ref);
        } catch (IOException e) {
            Utils.LOGGER.error("Error parsing JSON object of type '" + ref + "'", e);
            throw new IllegalArgumentException(e);
        }
    }

}
