/*
 * Holds each tenant's scan limits: a maximum attachment size and a maximum archive entry count.
 * get() returns the tenant's first stored row, or creates, stores and returns a default row when
 * the tenant has none. findById looks a row up by tenant and id together and wraps the result in
 * an Option.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

import com.atlassian.fugue.Option;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import play.db.jpa.JPA;

@Entity
@Table(name="herc_config")
@NamedQueries(
        {
                @NamedQuery(
                        name = "HerculesConfiguration.get",
                        query = "SELECT h FROM HerculesConfiguration h where h.tenant = :tenant"
                ),
                @NamedQuery(
                        name = "HerculesConfiguration.findById",
                        query = "SELECT h FROM HerculesConfiguration h where h.tenant = :tenant and h.id = :id"
                )
        }
)
@Getter
@Setter
public class HerculesConfiguration {

    @Id
    @SequenceGenerator(name="herc_config_gen", sequenceName="herc_config_seq")
    @GeneratedValue(generator="herc_config_gen")
    public Long id;

    @Column(nullable = false)
    public String tenant;

    @Column(nullable = false)
    public int attachmentMaxSize;

    @Column(nullable = false)
    public int archiveMaxEntryCount;

    // Both conditions must match, so an id that belongs to another tenant yields none.
    public static Option<HerculesConfiguration> findById(String tenant, Long id) {
        List<HerculesConfiguration> resultList = JPA.em().createNamedQuery("HerculesConfiguration.findById", HerculesConfiguration.class)
                .setParameter("tenant", tenant)
                .setParameter("id", id)
                .getResultList();
        // Only the first row is used if the query returns several.
        return resultList.isEmpty() ? Option.<HerculesConfiguration>none(HerculesConfiguration.class) : Option.option(resultList.get(0));
    }

    // Reading the configuration can write to the database, because a missing row is created here.
    public static HerculesConfiguration get(String tenant) {
        List<HerculesConfiguration> resultList = JPA.em().createNamedQuery("HerculesConfiguration.get", HerculesConfiguration.class)
                .setParameter("tenant", tenant)
                .getResultList();
        // No stored row for this tenant, so a default row is created and persisted.
        if (resultList.size() == 0) {
            return createDefault(tenant);
        }
        return resultList.get(0);
    }

    public static HerculesConfiguration createDefault(String tenant) {
        HerculesConfiguration config = new HerculesConfiguration();
        config.tenant = tenant;
        // The default is 20 * 1024 * 1024 = 20,971,520.
        config.attachmentMaxSize = 20 * 1024 * 1024;
        config.archiveMaxEntryCount = 30;

        JPA.em().persist(config);
        // Flushing forces the insert so the sequence-generated id is assigned. The refresh then
        // reloads the row as the database stored it.
        JPA.em().flush();
        JPA.em().refresh(config);

        return config;
    }
}
