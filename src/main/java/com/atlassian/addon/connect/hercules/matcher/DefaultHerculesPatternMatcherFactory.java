/*
 * Chooses the matchers for a scan item. Issue descriptions get a CommentMatcher, and items wrapped
 * in FixedTypeItemDecorator go straight to the factory named by their type. Every other item is
 * treated as an attachment: it is filtered by an ignore list, then offered to the registered
 * attachment factories. The constructor fills ALL_FACTORIES with eight factories and
 * ENABLED_FACTORIES with those flagged as enabled; nothing else writes to these maps. Static
 * helpers classify file names as ignorable, text or rotated logs.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.matcher.compressed.BZip2MatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.compressed.GZipMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.RarMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.TarBZMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.TarGZMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.TarMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.ZipMatcherFactory;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.scanitem.FixedTypeItemDecorator;
import com.atlassian.addon.connect.hercules.scanitem.IssueDescriptionScanItem;
import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

@Singleton
public class DefaultHerculesPatternMatcherFactory implements HerculesPatternMatcherFactory {

    /**
     * Extensions are lower-cased before lookup, so entries here must be lower case to match.
     */
    private static final Set<String> IGNORABLE_EXTENSIONS = Sets.newHashSet("mf", "jpg", "jpeg", "png", "gif", "tiff", "tif", "bmp", "mov", "avi", "cert", "class", "wav", "doc", "docx", "rtf", "ppt", "xls", "pptx", "xlsx", "pdf");

    /**
     * Compared against the whole name exactly and case-sensitively, unlike the extension check.
     */
    private static final Set<String> IGNORABLE_FILES = Sets.newHashSet("entities.xml", "activeobjects.xml");

    private static final Set<String> TEXT_FILE_EXTENSIONS = Sets.newHashSet("log", "txt", "out", "err", "xml"); 

    private static final String ENABLE_TYPE_SUPPORT_PREFIX = "enable_type_support: ";

    /**
     * Keyed by getTypeName(), so a second factory with the same type name replaces the first.
     * HashMap iteration order is not registration order, so when several factories support one
     * file, which one is tried first is not fixed by this list.
     */
    private final Map<String, AttachmentMatcherFactory> ALL_FACTORIES = new HashMap<String, AttachmentMatcherFactory>();

    private final Map<String, AttachmentMatcherFactory> ENABLED_FACTORIES = new HashMap<String, AttachmentMatcherFactory>();


    @Inject
    public DefaultHerculesPatternMatcherFactory(Configuration configuration, SisyphusPropertyMatcher propertyMatcher) {
        // The last two factories start disabled. A FixedTypeItemDecorator naming one of their
        // types still reaches them, because that path reads ALL_FACTORIES. Automatic detection,
        // however, stops with a warning when one of them claims a file.
        addAttachmentMatcherFactory(new TextAttachmentMatcherFactory(configuration, propertyMatcher), configuration, true);
        addAttachmentMatcherFactory(new GZipMatcherFactory(configuration, propertyMatcher), configuration, true);
        addAttachmentMatcherFactory(new BZip2MatcherFactory(configuration, propertyMatcher), configuration, true);
        addAttachmentMatcherFactory(new ZipMatcherFactory(configuration, propertyMatcher), configuration, true);
        addAttachmentMatcherFactory(new RarMatcherFactory(configuration, propertyMatcher), configuration, true);
        addAttachmentMatcherFactory(new TarMatcherFactory(configuration, propertyMatcher), configuration, true);
        addAttachmentMatcherFactory(new TarBZMatcherFactory(configuration, propertyMatcher), configuration, false);
        addAttachmentMatcherFactory(new TarGZMatcherFactory(configuration, propertyMatcher), configuration, false);
    }


    private void addAttachmentMatcherFactory(AttachmentMatcherFactory factory, Configuration configuration, boolean enabledByDefault) {
        ALL_FACTORIES.put(factory.getTypeName(), factory);
        if (enabledByDefault) {
            ENABLED_FACTORIES.put(factory.getTypeName(), factory);
        }
    }

    public Collection<HerculesPatternMatcher> createMatcher(SisyphusPatternSource patternSource, ScanItem scanItem) {
        
        // The checks run in this order, ahead of the cast below; any other ScanItem type that is
        // not an AttachmentScanItem throws ClassCastException at that cast.
        if (scanItem instanceof IssueDescriptionScanItem) {
            return Collections.<HerculesPatternMatcher>singleton(new CommentMatcher((IssueDescriptionScanItem) scanItem, patternSource));
        }
        
        if (scanItem instanceof FixedTypeItemDecorator) {
            FixedTypeItemDecorator fixedTypeScanItem = (FixedTypeItemDecorator) scanItem;
            // This path checks neither ENABLED_FACTORIES nor the ignore list, so a fixed type
            // reaches disabled factories and ignorable names alike.
            AttachmentMatcherFactory factory = ALL_FACTORIES.get(fixedTypeScanItem.getFactoryType());
            if (factory != null) {
                return factory.createMatcher(patternSource, fixedTypeScanItem.getScanItem());
            } else {
                Utils.LOGGER.error("Item " + fixedTypeScanItem.getFullName() + " is unsupported. Type '" + fixedTypeScanItem.getFactoryType() + "' is unknown.");
                return Collections.emptyList();
            }
        }
        
        AttachmentScanItem attachmentItem = (AttachmentScanItem) scanItem;
        if (isIgnorableFile(attachmentItem.getName())) {
            if (Utils.LOGGER.isDebugEnabled()) Utils.LOGGER.debug("File " + attachmentItem.getName() + " is IGNORABLE type");
            return Collections.emptyList();
        }
        

        // If the first supporting factory found is disabled, the search ends with an empty result,
        // even when a later enabled factory would also support the file. An enabled factory that
        // returns null or empty lets the loop try the remaining factories.
        for (AttachmentMatcherFactory factory : ALL_FACTORIES.values()) {
            if (factory.isAttachmentSupported(attachmentItem)) {
                if (!ENABLED_FACTORIES.containsKey(factory.getTypeName())) {
                    Utils.LOGGER.warn("File " + attachmentItem.getName() + " is unsupported. Type '" + factory.getTypeName() + "' is currently disabled.");
                    return Collections.emptyList();
                } else {
                    Collection<HerculesPatternMatcher> matchers = factory.createMatcher(patternSource, attachmentItem);
                    if (matchers != null && !matchers.isEmpty()) {
                        return matchers;
                    }
                }
            }
        }
        
        if (Utils.LOGGER.isDebugEnabled()) Utils.LOGGER.debug("File " + attachmentItem.getName() + " is UNSUPPORTED type");
        return Collections.emptyList();
    }

    /**
     * Returns the live key set of ALL_FACTORIES, disabled types included; it is a view, so
     * removing from it removes the factory.
     */
    public Set<String> getAvailableMatcherTypes() {
        return ALL_FACTORIES.keySet();
    }


    /**
     * For example, "photo.JPG" has extension "JPG", which is lower-cased to "jpg" and so ignored.
     * "entities.xml" is ignored by full name even though its extension is absent from the ignore
     * list.
     */
    public static boolean isIgnorableFile(String name) {
        String extension = FilenameUtils.getExtension(name);
        return IGNORABLE_FILES.contains(name) || IGNORABLE_EXTENSIONS.contains(extension.toLowerCase());
    }


    /**
     * For example, "catalina.out" passes by extension. "server.log.1" has extension "1", so it
     * passes only through isRotatedLog.
     */
    public static boolean isTextFileType(String entryName) {
        String extension = FilenameUtils.getExtension(entryName);
        if (TEXT_FILE_EXTENSIONS.contains(extension.toLowerCase())) return true;
        if (isRotatedLog(entryName)) return true;
        return false;
    }
    
    /**
     * Requires the name, a dot, one of the text extensions, one or more of '.', '-', '_' or space,
     * then digits to the end. "jira.log.3" and "app.log-12" match, while "app.log" does not, since
     * a numeric suffix is required. The match is case-sensitive, so "APP.LOG.1" fails.
     */
    public static boolean isRotatedLog(String entryName) {
        if (StringUtils.isBlank(entryName)) return false;
        for (String ext : TEXT_FILE_EXTENSIONS) {
            if (entryName.matches(".+\\." + ext + "[\\.\\-_ ]+\\d+$")) return true;
        }
        return false;
    }


    /**
     * Only enabled types count here, even though createMatcher accepts any registered type through
     * a FixedTypeItemDecorator.
     */
    public boolean isTypeSupported(String type) {
        return ENABLED_FACTORIES.containsKey(type);
    }


    /**
     * Unlike createMatcher, this returns the first supporting factory whether or not it is
     * enabled, and null when none supports the item.
     */
    public AttachmentMatcherFactory getMatcherFactory(AttachmentScanItem scanItem) {
        for (AttachmentMatcherFactory factory : ALL_FACTORIES.values()) {
            if (factory.isAttachmentSupported(scanItem)) {
                return factory;
            }
        }
        return null;
    }
}
