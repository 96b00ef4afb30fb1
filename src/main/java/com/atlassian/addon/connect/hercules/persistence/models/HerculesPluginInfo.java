/*
 * A JPA entity for table herc_plugin_info records one plugin seen on a HerculesScannedItem. It
 * holds the plugin's name, version, vendor, key, compatibility and whether it was user installed.
 * The class has only column mappings and accessors, with no queries of its own.
 */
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

@Entity
@Table(name = "herc_plugin_info")
public class HerculesPluginInfo {
    /**
     * Drawn from sequence herc_plugin_info_seq, so it stays null until the entity is persisted.
     */
    @Id
    @SequenceGenerator(name="herc_plugin_info_gen", sequenceName="herc_plugin_info_seq")
    @GeneratedValue(generator="herc_plugin_info_gen")
    public Long id;

    @Column(nullable=false)
    public String name;
    @Column(nullable=false)
    public String version;
    public String vendor;
    @Column(columnDefinition = "TEXT")
    public String vendorUrl;
    @Column(nullable=false)
    public String key;
    /**
     * Stored as the constant's name, so renaming a Compatibility constant leaves existing rows
     * unreadable, while reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable=false)
    public Compatibility compatibility;
    /**
     * Primitive boolean, so it defaults to false and can never be read as null.
     */
    public boolean userInstalled;
    /**
     * Many plugin rows can point at one scanned item; this table holds the foreign key.
     */
    @ManyToOne
    public HerculesScannedItem scannedItem;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return this.vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorUrl() {
        return this.vendorUrl;
    }

    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Compatibility getCompatibility() {
        return this.compatibility;
    }

    public void setCompatibility(Compatibility compatibility) {
        this.compatibility = compatibility;
    }

    public boolean getUserInstalled() {
        return this.userInstalled;
    }

    public void setUserInstalled(boolean userInstalled) {
        this.userInstalled = userInstalled;
    }

    public HerculesScannedItem getScannedItem() {
        return this.scannedItem;
    }

    public void setScannedItem(HerculesScannedItem scannedItem) {
        this.scannedItem = scannedItem;
    }

}
