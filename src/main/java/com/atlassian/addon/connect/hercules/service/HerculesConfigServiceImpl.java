/*
 * Validates and stores a tenant's attachment size limit and archive entry count, and serves each
 * tenant's settings from an in-memory cache. getConfig reads only the cache, and a miss loads the
 * stored row in its own JPA transaction through loadConfig. validateAndSave either rejects bad
 * fields on the form and returns it, or writes the row and then refreshes that tenant's cache
 * entry so later reads see the new values.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesPropertiesForm;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesConfiguration;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import play.data.Form;
import play.db.jpa.JPA;

@Singleton
public class HerculesConfigServiceImpl implements HerculesConfigService {
    /**
     * Keyed by tenant key and capped at 1000 entries, beyond which Guava evicts entries; the
     * service is a singleton, so one cache serves every caller.
     */
    final LoadingCache<String, Configuration> cache = CacheBuilder.newBuilder()
        .maximumSize(1000)
        .build(
            new CacheLoader<String, Configuration>() {
                public Configuration load(String tenantKey) throws Exception {
                    return loadConfig(tenantKey);
                }
            });

    @Override
    public Option<Form<HerculesPropertiesForm>> validateAndSave(String userId, final AcHost tenant, final Form<HerculesPropertiesForm> form) {
        final HerculesPropertiesForm properties = form.get();
        // The limit is stored in bytes as an int, so it must stay below 2048 MB.
        if (!isPositiveNumber(properties.attachmentMaxSize) || Integer.parseInt(properties.attachmentMaxSize) > Integer.MAX_VALUE / (1024 * 1024)) {
            form.reject("attachmentMaxSize", "Please enter maximum attachment size in number of MBs.");
        }
        if (!isPositiveNumber(properties.archiveMaxEntryCount)) {
            form.reject("archiveMaxEntryCount", "Please enter a number greater than or equal to 0.");
        }

        if (form.hasErrors()) {
            return Option.some(form);
        } else {
            JPA.withTransaction(new play.libs.F.Callback0() {
                @Override
                public void invoke() throws Throwable {
                    final HerculesConfiguration config = HerculesConfiguration.get(tenant.getKey());
                    // Example: "5" becomes 5 * 1048576 = 5242880 bytes; the cap checked above
                    // keeps this product inside int range.
                    config.attachmentMaxSize = Integer.parseInt(properties.attachmentMaxSize) * 1024 * 1024; // Convert to bytes
                    config.archiveMaxEntryCount = Integer.parseInt(properties.archiveMaxEntryCount);

                    JPA.em().merge(config);
                }
            });
            // Runs after withTransaction has returned, so the reload reads the committed row
            // rather than the old one.
            cache.refresh(tenant.getKey());
            return Option.none();
        }
    }

    @Override
    public Configuration getConfig(AcHost acHost) {
        // A failure in loadConfig reaches the caller wrapped by Guava in an unchecked exception.
        return cache.getUnchecked(acHost.getKey());
    }

    private Configuration loadConfig(final String tenantKey) {
        try {
            final HerculesConfiguration dbConfig = JPA.withTransaction(new play.libs.F.Function0<HerculesConfiguration>() {
                @Override
                public HerculesConfiguration apply() throws Throwable {
                    return HerculesConfiguration.get(tenantKey);
                }
            });
            return new Configuration(dbConfig.attachmentMaxSize, dbConfig.archiveMaxEntryCount);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Zero is accepted. isNumeric allows only digits, so signs and decimals fail, and toInt
     * returns -1 for digit strings too large for an int, which then fail the >= 0 test.
     */
    private boolean isPositiveNumber(String property) {
        return StringUtils.isNotBlank(property) && StringUtils.isNumeric(property) && NumberUtils.toInt(property, -1) >= 0;
    }

}
