/*
 * Holds shared constants and looks up the application version. The version is read from a
 * classpath version.properties through a memoizing supplier, so the file is read at most once and
 * getVersion reuses that first result.
 */
package com.atlassian.addon.connect.hercules.util;

import com.atlassian.fugue.Option;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import play.Logger;

public final class Utils
{
    /**
     * The error logger used by the util classes, such as JsonParser.
     */
    public static final Logger.ALogger LOGGER = Logger.of("hercules");
    /**
     * How long a request to JIRA may take.
     */
    public static final long JIRA_TIMEOUT_MILLIS = 30000;
    /**
     * Suppliers.memoize runs the inner get on the first call and returns the cached string after
     * that.
     */
    public static final Supplier<String> VERSION = Suppliers.memoize(new Supplier<String>()
    {
        @Override
        public String get()
        {
            // getResourceAsStream returns null when the file is absent. Option turns that null
            // into none, so fold uses the empty Properties.
            Option<InputStream> versionPropStream = Option.option(getClass().getResourceAsStream("/version.properties"));
            Properties props = versionPropStream.fold(Suppliers.<Properties>ofInstance(new Properties()),
                    new Function<InputStream, Properties>()
                    {
                        @Override
                        public Properties apply(final InputStream input)
                        {
                            Properties props = new Properties();
                            try
                            {
                                props.load(input);
                            }
                            catch (IOException e)
                            {
                                LOGGER.error("Error loading version.properties", e);
                                // A read failure yields empty Properties, so the lookup falls back
                                // to the default version instead of failing.
                                return new Properties();
                            }
                            finally
                            {
                                // Closing in finally releases the stream whether loading succeeded
                                // or failed.
                                IOUtils.closeQuietly(input);
                            }
                            return props;
                        }
                    });

            String version = (String) props.get("current.version");
            // Fall back when the version is missing or an unresolved placeholder
            if (!StringUtils.isBlank(version) && !StringUtils.contains(version, "{"))
            {
                return version;
            }
            // Used when the property is absent or blank, or holds an unfiltered value such as
            // "${version}", which contains "{".
            return "1.0-SNAPSHOT";
        }
    });

    /**
     * Prevent instantiation.
     */
    private Utils()
    {
    }

    public static String getVersion()
    {
        return VERSION.get();
    }
}
