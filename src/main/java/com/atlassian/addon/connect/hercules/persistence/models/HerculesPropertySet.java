/*
 * Stores a set's properties as a map in the herc_property table, keyed by the prop_name column,
 * and points each set back to its HerculesScannedItem.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import com.google.common.collect.Maps;

import lombok.Getter;
import lombok.Setter;

/**
 * One titled set of properties found in a scanned item, such as the JVM details of an application.xml.
 */
@Entity
@Table(name="herc_property_set")
@Getter
@Setter
public class HerculesPropertySet {

    @Id
    @SequenceGenerator(name="herc_property_set_gen", sequenceName="herc_property_set_seq")
    @GeneratedValue(generator="herc_property_set_gen")
    public Long id;

    public String title;

    /**
     * The TEXT column lets long values fit. Because names are map keys, a name occurs at most once
     * per set, and a second value under the same name replaces the first.
     */
    @ElementCollection
    @CollectionTable(name = "herc_property")
    @MapKeyColumn(name = "prop_name")
    @Column(name = "prop_value", columnDefinition = "TEXT")
    public Map<String, String> properties = Maps.newHashMap();

    @ManyToOne
    public HerculesScannedItem scannedItem;
}
