package com.atlassian.addon.connect.hercules.persistence.models;

import com.atlassian.addon.connect.hercules.service.model.sisyphus.Compatibility;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Entity for table herc_plugin_info, one row per plugin recorded against a scanned item. name,
 * version, key and compatibility are required columns. vendor and vendorUrl may be null.
 */
@play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
@Entity
@Table(name = "herc_plugin_info")
public class HerculesPluginInfo {
    @Id
    @SequenceGenerator(name="herc_plugin_info_gen", sequenceName="herc_plugin_info_seq")
    @GeneratedValue(generator="herc_plugin_info_gen")
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public Long id;

    @Column(nullable=false)
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String name;
    @Column(nullable=false)
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String version;
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String vendor;
    /**
     * TEXT, so it is not limited to the default string column length that vendor uses.
     */
    @Column(columnDefinition = "TEXT")
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String vendorUrl;
    @Column(nullable=false)
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String key;
    /**
     * Stored as the enum constant name, so renaming a Compatibility constant makes existing rows
     * unreadable. Reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable=false)
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public Compatibility compatibility;
    /**
     * A primitive, so it defaults to false when not set.
     */
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public boolean userInstalled;
    /**
     * Owning side of the relation. Many plugin rows can point at the same scanned item.
     */
    @ManyToOne
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public HerculesScannedItem scannedItem;

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public Long getId() {
        return this.id;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setId(Long id) {
        this.id = id;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getName() {
        return this.name;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setName(String name) {
        this.name = name;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getVersion() {
        return this.version;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setVersion(String version) {
        this.version = version;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getVendor() {
        return this.vendor;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getVendorUrl() {
        return this.vendorUrl;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getKey() {
        return this.key;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setKey(String key) {
        this.key = key;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public Compatibility getCompatibility() {
        return this.compatibility;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setCompatibility(Compatibility compatibility) {
        this.compatibility = compatibility;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public boolean getUserInstalled() {
        return this.userInstalled;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setUserInstalled(boolean userInstalled) {
        this.userInstalled = userInstalled;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public HerculesScannedItem getScannedItem() {
        return this.scannedItem;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setScannedItem(HerculesScannedItem scannedItem) {
        this.scannedItem = scannedItem;
    }

}
