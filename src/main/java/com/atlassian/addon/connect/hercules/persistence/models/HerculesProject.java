/*
 * Persists one tenant's configuration of a JIRA project through JPA. Its static helpers call
 * JPA.em(), so they run inside Play's JPA context. Every named query filters by tenant, so the
 * helpers only see rows of the given tenant. create and edit both copy the form and the chosen
 * sources through setFields, which also stamps updated. edit finds the existing row by JIRA
 * project id rather than by the entity id, then merges it.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesProjectForm;
import com.atlassian.fugue.Option;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import play.db.jpa.JPA;

/**
 * One configured JIRA project of a tenant: its pattern sources, groups and notification setting.
 */
@Entity
@Table(name="herc_project")
@NamedQueries(
        {
                // findAll has no ORDER BY, so rows come back in whatever order the database
                // returns them.
                @NamedQuery(
                        name = "HerculesProject.findAll",
                        query = "SELECT h FROM HerculesProject h where h.tenant = :tenant"
                ),
                @NamedQuery(
                        name = "HerculesProject.findById",
                        query = "SELECT h FROM HerculesProject h where h.tenant = :tenant AND h.id = :id"
                ),
                @NamedQuery(
                        name = "HerculesProject.findByProjectId",
                        query = "SELECT h FROM HerculesProject h where h.tenant = :tenant AND h.projectId = :projectId"
                )
        }
)
@Getter
@Setter
public class HerculesProject {

    // Ids come from the herc_project_seq database sequence.
    @Id
    @SequenceGenerator(name="herc_project_gen", sequenceName="herc_project_seq")
    @GeneratedValue(generator="herc_project_gen")
    public Long id;

    @Column(nullable = false)
    public String tenant;

    // JIRA's own project id, distinct from id; the helpers look rows up by either one.
    @Column(nullable = false)
    public Long projectId;

    // Copied from the form, where an empty string is the default.
    public String resultViewersGroup;

    public String resultCreatorsGroup;

    // Stamped by setFields on every create and every edit.
    public Date updated;

    public boolean sendNotifications;

    // A source can belong to many projects; this mapping has no cascade, so removing a project
    // leaves its sources in place.
    @ManyToMany
    public List<HerculesPatternSource> patternSources;

    // Removing a project removes its scanned items, and through them their matches and properties.
    @OneToMany(mappedBy = "project", cascade = CascadeType.REMOVE)
    public List<HerculesScannedItem> scannedItems;

    public static List<HerculesProject> findAll(String tenant) {
        return JPA.em().createNamedQuery("HerculesProject.findAll", HerculesProject.class)
                .setParameter("tenant", tenant)
                .getResultList();
    }

    public static Option<HerculesProject> findById(String tenant, Long id) {
        List<HerculesProject> resultList = JPA.em().createNamedQuery("HerculesProject.findById", HerculesProject.class)
                .setParameter("tenant", tenant)
                .setParameter("id", id)
                .getResultList();
        // Option.none(Class) gives a typed none for an empty result; when several rows match, the
        // first one is taken.
        return resultList.isEmpty() ? Option.<HerculesProject>none(HerculesProject.class) : Option.option(resultList.get(0));
    }

    public static Option<HerculesProject> findByProjectId(String tenant, Long projectId) {
        List<HerculesProject> resultList = JPA.em().createNamedQuery("HerculesProject.findByProjectId", HerculesProject.class)
                .setParameter("tenant", tenant)
                .setParameter("projectId", projectId)
                .getResultList();
        return resultList.isEmpty() ? Option.<HerculesProject>none(HerculesProject.class) : Option.option(resultList.get(0));
    }

    public static HerculesProject create(String tenant, HerculesProjectForm form, List<HerculesPatternSource> sources) {
        HerculesProject project = new HerculesProject();
        project.tenant = tenant;
        project.setFields(form, sources);
        // persist makes the new project managed, so it is written with the surrounding JPA
        // transaction.
        JPA.em().persist(project);
        return project;
    }

    // The row is found by the form's JIRA project id.
    public static HerculesProject edit(String tenant, HerculesProjectForm form, List<HerculesPatternSource> sources) {
        // The row is picked by form.projectId, and setFields writes that same value back, so an
        // edit cannot move a configuration to another JIRA project.
        HerculesProject project = findByProjectId(tenant, form.projectId).get();
        project.setFields(form, sources);
        return JPA.em().merge(project);
    }

    public static void remove(String tenant, Long id) {
        // An unknown id, or an id that belongs to another tenant, is ignored without error.
        Option<HerculesProject> project = findById(tenant, id);
        if (project.isDefined()) {
            JPA.em().remove(project.get());
        }
    }

    // Copies every form field, so a group left out of the request is stored as an empty string and
    // notifications as false.
    private void setFields(HerculesProjectForm form, List<HerculesPatternSource> sources) {
        projectId = form.projectId;
        resultViewersGroup = form.resultViewersGroup;
        resultCreatorsGroup = form.resultCreatorsGroup;
        sendNotifications = form.sendNotifications;
        patternSources = sources;
        updated = new Date();
    }
}
